// Stands in for the system's media provider (MediaStore, authority "media"), which Robolectric lacks: it keeps the
// rows a test gives it (images and videos, one in-memory SQLite table each, with MediaStore's column names), answers
// the app's MediaStore queries on content://media/external/{images,video}/media[/<id>] with their projection,
// selection and sort order, and opens thumbnails the way MediaStore.*.Thumbnails.getThumbnail asks for them
// (openTypedAssetFile "image/*"): the image file itself, or a JPEG of a video's first frame.
package com.calravio.pickit.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		String columns = "(_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, bucket_id INTEGER, "
				+ "bucket_display_name TEXT, orientation INTEGER, mime_type TEXT)";
		db.execSQL("CREATE TABLE images " + columns);
		db.execSQL("CREATE TABLE video " + columns);
		return true;
	}

	/** A row for an image file; its folder is its bucket, as MediaStore makes it. Returns its _ID. */
	public long addImage(File file, long dateTaken, int orientation) {
		return add("images", file, dateTaken, orientation, "image/jpeg");
	}

	/** A row for a video file. Returns its _ID. */
	public long addVideo(File file, long dateTaken) {
		return add("video", file, dateTaken, 0, "video/mp4");
	}

	private long add(String table, File file, long dateTaken, int orientation, String mimeType) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.MediaColumns.BUCKET_ID, file.getParentFile().getAbsolutePath().toLowerCase().hashCode());
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		values.put(MediaStore.MediaColumns.ORIENTATION, orientation);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		return db.insert(table, null, values);
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Any Uri that is not video, audio included, reads the images table; MediaStore keeps
		// audio in a table of its own.
		return segments.size() > 1 && segments.get(1).equals("video") ? "video" : "images";
	}

	private static String id(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = id(uri);
		if (id != null)
			selection = "_id=" + id + (selection == null ? "" : " AND (" + selection + ")");
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return table(uri).equals("video") ? "video/mp4" : "image/jpeg";
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String id = id(uri);
		Cursor c = id == null ? null : db.query(table(uri), new String[]{"_data"}, "_id=" + id, null, null, null, null);
		if (c == null || !c.moveToFirst())
			throw new FileNotFoundException(uri.toString());
		File file = new File(c.getString(0));
		c.close();
		if (table(uri).equals("video")) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getAbsolutePath());
				Bitmap frame = retriever.getFrameAtTime();
				if (frame == null)
					throw new FileNotFoundException("no frame in " + file);
				File thumb = new File(getContext().getCacheDir(), "videothumb" + id + ".jpg");
				FileOutputStream out = new FileOutputStream(thumb);
				frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				file = thumb;
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			} finally {
				try {
					retriever.release();
				} catch (IOException ignored) {
				}
			}
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and gives null, unlike MediaStore, which adds the row and returns its
		// content Uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and reports 0 rows, unlike MediaStore.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, unlike MediaStore.
		return 0;
	}
}
