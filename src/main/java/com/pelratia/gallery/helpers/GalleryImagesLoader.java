/*
 * Queries the MediaStore off the main thread and hands the result back. doInBackground reads the
 * image or video table newest first, turns each row into a GalleryItem with its date split and
 * formatted, and filters the rows by folder or day. onPostExecute then replaces the contents of
 * the caller's list, records the video paths in the static videoPath list and signals the caller's
 * handler. The caller should read its list only after that message.
 */
package com.pelratia.gallery.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.pelratia.gallery.data.GalleryItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Loads the media list from the MediaStore.
 * Load types: 0 all, 1 one item per folder, 2 the folder with BUCKET_ID == parameter,
 * 3 the day with date (yyyy-MM-dd) == parameter.
 * The list passed in gets the result, then the handler gets message 0.
 */
public class GalleryImagesLoader extends AsyncTask<Void, Void, List<GalleryItem>> {
	// path of each loaded video, in the order of the list
	public static List<String> videoPath = new ArrayList<String>();

	Context context;
	List<GalleryItem> images;
	Handler handler;
	int type;
	String parameter;
	boolean isVideo;

	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter) {
		this(context, images, handler, type, parameter, false);
	}

	public GalleryImagesLoader(Context context, List<GalleryItem> images, Handler handler, int type, String parameter, boolean isVideo) {
		// With the application context, the running task holds no activity.
		this.context = context.getApplicationContext();
		this.images = images;
		this.handler = handler;
		this.type = type;
		this.parameter = parameter;
		this.isVideo = isVideo;
	}

	@Override
	protected List<GalleryItem> doInBackground(Void... params) {
		List<GalleryItem> items = new ArrayList<GalleryItem>();
		Cursor cursor = null;
		try {
			Uri uri;
			String[] projection;
			if (isVideo) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.BUCKET_ID,
						MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
			} else {
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION};
			}
			String selection = null;
			String[] selectionArgs = null;
			// Only the folder filter goes into the query; the one-per-folder and one-day filters
			// run on the rows in the loop.
			if (type == 2) {
				selection = MediaStore.Images.Media.BUCKET_ID + "=?";
				selectionArgs = new String[]{parameter};
			}

			// Newest first: type 1 relies on this order to keep each folder's newest item.
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (cursor != null) {
				HashSet<String> buckets = new HashSet<String>();
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				Calendar calendar = Calendar.getInstance();
				while (cursor.moveToNext()) {
					GalleryItem item = new GalleryItem();
					item.id = cursor.getLong(0);
					item.path = cursor.getString(1);
					item.bucketID = cursor.getString(3);
					item.bucketDisplayName = cursor.getString(4);
					// Only the image projection has a sixth column, the orientation; videos keep
					// rotation 0.
					if (!isVideo)
						item.rotation = cursor.getInt(5);

					calendar.setTimeInMillis(cursor.getLong(2));
					item.year = calendar.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, so 1 is added to get months 1 to 12.
					item.month = calendar.get(Calendar.MONTH) + 1;
					item.day = calendar.get(Calendar.DAY_OF_MONTH);
					// Locale.US keeps ASCII digits, so in any locale the string matches a day
					// parameter and parses with a yyyy-MM-dd pattern.
					item.date = String.format(Locale.US, "%04d-%02d-%02d", item.year, item.month, item.day);
					item.formattedDate = dateFormat.format(calendar.getTime());

					// HashSet.add returns false for a folder already seen, so only the folder's
					// first row, the newest, is kept.
					if (type == 1) {
						// the newest item of each folder stands for it
						if (!buckets.add(item.bucketID))
							continue;
					} else if (type == 3) {
						if (!item.date.equals(parameter))
							continue;
					}
					items.add(item);
				}
			}
		} catch (Exception e) {
			// After a failure, the rows read so far are still returned and delivered.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<GalleryItem> items) {
		// Runs on the main thread; the caller's list object stays the same, so adapters that hold
		// it see the new rows.
		images.clear();
		images.addAll(items);
		if (isVideo) {
			// Static and shared by every loader, so the last video load decides its contents.
			videoPath.clear();
			for (GalleryItem item : items)
				videoPath.add(item.path);
		}
		handler.sendEmptyMessage(0);
	}
}
