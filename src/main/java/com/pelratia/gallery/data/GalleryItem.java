/*
 * One media entry or calendar cell: its MediaStore id, date parts, folder, file path, rotation and
 * an optional decoded thumbnail.
 */
package com.pelratia.gallery.data;

import android.graphics.Bitmap;

public class GalleryItem {
	public long id;
	public Bitmap bitmap;
	public boolean selected;
	public boolean disabled;
	public boolean isSquareImage;

	// yyyy-MM-dd
	public String date;
	public String formattedDate;
	public int year, month, day;

	public String bucketID;
	public String bucketDisplayName;

	public String path;
	public String filename;
	public int rotation;
}
