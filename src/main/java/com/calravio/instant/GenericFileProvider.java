/*
 * Empty subclass of the support-library FileProvider; it inherits all content-URI file sharing
 * behaviour unchanged.
 */
package com.calravio.instant;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
