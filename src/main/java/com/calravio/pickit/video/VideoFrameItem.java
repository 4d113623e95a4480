/*
 * Pairs a frame's position with its decoded bitmap for caching.
 */
package com.calravio.pickit.video;

import android.graphics.Bitmap;

public class VideoFrameItem {
	public long position;
	public Bitmap bitmap;
}
