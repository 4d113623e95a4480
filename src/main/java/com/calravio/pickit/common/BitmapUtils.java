package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils {

	public static final int FLIP_HORIZONTAL = 1;
	public static final int FLIP_VERTICAL = 2;

	public enum RequestSizeOptions {
		RESIZE_FIT,
		RESIZE_EXACT
	}

	/**
	 * Returns a mutable copy of the bitmap. The pixels go through a memory mapped file in the cache
	 * folder, so that the original can be recycled before the copy is allocated.
	 */
	public static Bitmap convertToMutable(Context context, Bitmap imgIn) {
		if (imgIn.isMutable()) {
			return imgIn;
		}
		File file = null;
		RandomAccessFile randomAccessFile = null;
		try {
			file = File.createTempFile("mutable", ".tmp", context.getCacheDir());
			randomAccessFile = new RandomAccessFile(file, "rw");

			int width = imgIn.getWidth();
			int height = imgIn.getHeight();
			Bitmap.Config type = imgIn.getConfig();
			if (type == null) {
				type = Bitmap.Config.ARGB_8888;
			}

			FileChannel channel = randomAccessFile.getChannel();
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, (long) imgIn.getRowBytes() * height);
			imgIn.copyPixelsToBuffer(map);
			imgIn.recycle();

			imgIn = Bitmap.createBitmap(width, height, type);
			map.position(0);
			imgIn.copyPixelsFromBuffer(map);

			channel.close();
			randomAccessFile.close();
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException ce) {
			}
			if (file != null) {
				file.delete();
			}
			// no file to go through: a plain mutable copy
			if (!imgIn.isMutable()) {
				imgIn = imgIn.copy(imgIn.getConfig() != null ? imgIn.getConfig() : Bitmap.Config.ARGB_8888, true);
			}
		}
		return imgIn;
	}

	public static Bitmap rotateImage(Bitmap source, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	public static Bitmap flipImage(Bitmap source, int type) {
		Matrix matrix = new Matrix();
		if (type == FLIP_HORIZONTAL) {
			matrix.preScale(-1.0f, 1.0f);
		} else if (type == FLIP_VERTICAL) {
			matrix.preScale(1.0f, -1.0f);
		} else {
			return source;
		}
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Saves the bitmap as the temporary preview image and returns its path.
	 */
	public static String saveBitmapImage(Context context, Bitmap bitmap) throws IOException {
		String path = Utils.getTempPreviewFilePath(context);
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The shared bitmap may have been read from this same file: make the next load read it again
		Utils.sharedBitmapUri = null;
		return path;
	}

	/**
	 * RESIZE_EXACT scales to exactly width x height; RESIZE_FIT keeps the aspect ratio and fits
	 * the image inside width x height.
	 */
	public static Bitmap getResizedImage(Bitmap bitmap, int width, int height, RequestSizeOptions options) {
		if (options == RequestSizeOptions.RESIZE_EXACT) {
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		float scale = Math.max(bitmap.getWidth() / (float) width, bitmap.getHeight() / (float) height);
		return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
	}
}
