/*
 * Reports whether an image file counts as portrait. It trusts an EXIF orientation above 4 and
 * otherwise compares the decoded width and height.
 */
package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * Square images count as landscape here.
	 */
	public static boolean isPortraitImage(Context context, String selectedImage)
	{
		return isPortraitImage(context, selectedImage, false);
	}
	public static boolean isPortraitImage(Context context, String selectedImage, boolean portraitIfSquare)
	{
		boolean isPortrait=false;
		int orientation=0;
		try
		{
			ExifInterface exif=new ExifInterface(selectedImage);
			orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// Orientations 0 to 4 keep the stored axes, so only the bounds are decoded; for
			// example, 3000x4000 gives portrait.
			if(orientation<=4)
			{
				InputStream in=null;
				try
				{
					in=context.getContentResolver().openInputStream(Uri.fromFile(new File(selectedImage)));
				}
				catch(FileNotFoundException ex0)
				{
					ex0.printStackTrace();
					// A file that cannot be opened counts as portrait.
					return true;
				}
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeStream(in, new Rect(), options);
				in.close();
				// Bounds that cannot be decoded come back as -1 and count as landscape.
				if(options.outWidth==-1||options.outHeight==-1)
				{
					isPortrait=false;
				}
				else
				{
					if(options.outWidth!=options.outHeight)
					{
						if(options.outWidth<options.outHeight)
							isPortrait=true;
						else
							isPortrait=false;
					}
					else isPortrait=portraitIfSquare;
				}
			}
			else if(orientation>4)
			{
				isPortrait=true;
			}
		}
		catch (Exception ex)
		{
			// Any other failure gives false.
			ex.printStackTrace();
		}
		return isPortrait;
	}
}
