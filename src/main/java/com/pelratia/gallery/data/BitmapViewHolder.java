package com.pelratia.gallery.data;

import android.widget.ImageView;

/**
 * Binds a cell's views to the item whose thumbnail the worker should load.
 */
public class BitmapViewHolder {
	public ImageView imageView;
	public ImageView selectView;
	public ImageView videoIconImageView;
	/**
	 * Compared again on the UI thread, so a thumbnail for a reused cell is dropped.
	 */
	public long id;
	public int position;
	// set for videos, null for images
	public String videoPath;
}
