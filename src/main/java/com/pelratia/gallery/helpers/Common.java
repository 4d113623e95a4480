/*
 * Static helpers for the gallery: rotating a view on old and new API levels, finding a file path
 * for a content URI, and decoding a downsampled bitmap from a file.
 */
package com.pelratia.gallery.helpers;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class Common {
	public static int MAX_MULTI_SELECT = 10;
	public static int currentPrinterModel = 2;

	public static void setViewRotation(View view, float angle) {
		// Before Honeycomb a view has no setRotation, so a rotate animation from angle to angle
		// around the view's centre, kept after it ends, shows the turn instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setRotation(angle);
		} else {
			RotateAnimation animation = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setFillAfter(true);
			view.setAnimation(animation);
		}
	}

	public static String getRealPathFromURI(ContentResolver contentResolver, Uri contentUri) {
		String path;
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = contentResolver.query(contentUri, proj, null, null, null);
			// A null cursor, a missing column or an empty result throws somewhere in these lines,
			// and the catch falls back to the URI's own path.
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(columnIndex);
		} catch (Exception e) {
			path = contentUri.getPath();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return path;
	}

	// decodes the file sampled down to about the screen size
	public static Bitmap getThumbnail(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// A bounds-only decode leaves a non-positive width or height when the file cannot be read
		// as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int size = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Doubles the sample size while one more halving would still reach the longer screen side:
		// a 4000 px image on a 1920 px screen gets 2 and decodes at 2000 px.
		while (size / (sampleSize * 2) >= maxSize)
			sampleSize *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
