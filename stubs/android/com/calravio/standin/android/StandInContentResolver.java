// Stands in for the host's ContentResolver on one point where Robolectric's differs from Android: Android throws
// FileNotFoundException ("No content provider") when asked to open a Uri without a scheme (a plain path), and the app
// then falls back to a FileInputStream; Robolectric hands out a stream that fails on read. Registered for every run
// (shadows= in robolectric.properties); every other Uri is opened as Robolectric does.
package com.calravio.standin.android;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.io.InputStream;

@Implements(ContentResolver.class)
public class StandInContentResolver extends ShadowContentResolver {
	@Implementation
	@Override
	protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
		if (uri.getScheme() == null) throw new FileNotFoundException("No content provider: " + uri);
		return super.openInputStream(uri);
	}
}
