/*
 * Loads large images as bitmaps small enough to fit in memory. openImage decodes a file path and
 * retries with a larger sample size after each OutOfMemoryError. getResizedBitmap reads the bounds
 * first, decodes with a power-of-two sample sized against maxSize, and caps the longer side at
 * 2048. getScaledAndRotatedBitmap resolves a file path, reads the EXIF orientation, loads through
 * getBitmap or getResizedBitmap, and draws the result scaled and upright onto a new bitmap.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LargeImageOpener
  {
   /**
    * Ceiling for the sample sizes openImage tries; with 16 it makes at most 15 attempts, from 2 to
    * 16.
    */
   private int maxSampleSize=16; 
   public LargeImageOpener(Context context)
    {
    } 
   
   public int getMaxSampleSize()
    {
     return maxSampleSize;
    }
   public void setMaxSampleSize(int maxSampleSize)
    {
     this.maxSampleSize=maxSampleSize;
    }
   public Bitmap openImage(Uri contentUri)
    {
     Bitmap bm=null;
     // Starts at 2, so this path never decodes at full size, and it steps by one rather than
     // doubling.
     int sampleSize=2; //start val
     boolean shouldResample=true;
     //increase the sample size until the image fits in memory
     while(shouldResample&&sampleSize<=this.maxSampleSize)
      {
       try
        {
         bm=openSampledImage(contentUri,sampleSize);
         shouldResample=false;
        }
       catch(OutOfMemoryError oomEx)
        {
         sampleSize+=1;
        }
       catch(Exception ex)
        {
         // Any failure other than running out of memory returns null at once. If every size up to
         // the ceiling runs out of memory, bm stays null. decodeFile returns null when it cannot
         // decode, which also ends the loop with null.
         return null;
        }
      }
     return bm;
    }
   private Bitmap openSampledImage(Uri contentUri, int sampleSize)
     throws Exception
    {
     BitmapFactory.Options options=new BitmapFactory.Options();
     options.inSampleSize=sampleSize;
     return openImageWithOptions(contentUri,options);
    }
   private Bitmap openImageWithOptions(Uri contentUri,
     BitmapFactory.Options options)
     throws Exception
    {
     // The URI's path is read as a plain file path.
     return BitmapFactory.decodeFile(contentUri.getPath(), options);
    }

	public static Bitmap getResizedBitmap(Context context, File image, int maxSize) {
		return getResizedBitmap(context, Uri.fromFile(image), maxSize);
	}

	public static Bitmap getResizedBitmap(Context context, Uri image, int maxSize) {
       int inWidth = 0;
       int inHeight = 0;
       InputStream in;
       InputStream in1;
       // Tries the content resolver first and falls back to opening the URI's path as a file;
       // returns null if both fail.
       try {
           in = context.getContentResolver().openInputStream(image);
       } catch (Exception e) {
           try {
               in = new FileInputStream(image.getPath());
           } catch (FileNotFoundException e1) {
               return null;
           }
       }

       // Decode image size
       BitmapFactory.Options options = new BitmapFactory.Options();
       options.inJustDecodeBounds = true;
       // The bounds-only decode reads no pixels but uses up the stream, which is why the stream is
       // closed and reopened below.
       BitmapFactory.decodeStream(in, new Rect(), options);

       if(options.outWidth == -1 || options.outHeight == -1)
       {
           try { in.close(); } catch (IOException e) { }
           return null;
       }

       // save width and height
       inWidth = options.outWidth;
       inHeight = options.outHeight;

       // Decode full-size bitmap
       try {
           in.close();
           in1 = context.getContentResolver().openInputStream(image);
       } catch (Exception e) {
           try {
               in1 = new FileInputStream(image.getPath());
           } catch (FileNotFoundException e1) {
               return null;
           }
       }
       options = new BitmapFactory.Options();
       int roundedSize=1;
       if(inHeight>maxSize || inWidth>maxSize)
       {
           // Picks the power of two nearest the needed shrink. For 4000x3000 with maxSize 1000,
           // the ratio is 0.25 and its log base 0.5 is 2, giving sample 4 and 1000x750. Rounding
           // can stay above maxSize: a 1400 px side gives exponent 0.49, which rounds to 0 and
           // keeps 1400.
           roundedSize = (int) Math.pow(2 , (int) Math.round(Math.log(maxSize / (double)Math.max(inHeight, inWidth)) / Math.log(0.5)));
       }
       Log.d("test", "Rescaling "+roundedSize+" ("+inWidth+","+inHeight+")"+"("+maxSize+")");
       options.inSampleSize=roundedSize;
       options.inScaled=true;
       Bitmap roughBitmap = BitmapFactory.decodeStream(in1, new Rect(), options);
       try { in1.close(); } catch (IOException e) { }

       //extra safety check to avoid out of memory errors: limit to 2048 pixels
       if(roughBitmap.getWidth() > 2048 || roughBitmap.getHeight() > 2048)
       {
           try {
               float scaleRatio = 2048.0f / (roughBitmap.getWidth() > roughBitmap.getHeight() ? roughBitmap.getWidth() : roughBitmap.getHeight());
               Bitmap correctedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * scaleRatio), (int) (roughBitmap.getHeight() * scaleRatio), true);
               // The rough bitmap is recycled only after the scaled copy exists; if scaling fails,
               // the rough one is returned.
               roughBitmap.recycle();
               return correctedBitmap;
           }catch (Exception ex)
           {
               ex.printStackTrace();
               return roughBitmap;
           }catch (Error ex1)
           {
               ex1.printStackTrace();
               return roughBitmap;
           }

       }

       else
       {
           return roughBitmap;
       }
   }

	/**
	 * Reads the MediaStore DATA column for the URI, which needs ctx to be an Activity for
	 * managedQuery. Any failure, including the cast or a missing column, falls back to the URI's
	 * own path.
	 */
	public static String getRealPathFromURI(Context ctx, Uri contentUri) {
		String path="";
		try
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor =((Activity) ctx).managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
	
			path=cursor.getString(column_index);
		}
		catch (Exception e) {
			path=contentUri.getPath();
		}
		return path;
	}

	/**
	 * Decodes at full resolution and gives null on I/O errors; an OutOfMemoryError reaches the
	 * caller, and getScaledAndRotatedBitmap catches it.
	 */
	public static Bitmap getBitmap(Context ctx, Uri filePath)
	{
		Bitmap bitmap=null;
        try {
            FileInputStream in = new FileInputStream(filePath.getPath());
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
	}

	public static Bitmap getScaledAndRotatedBitmap(Context ctx, Uri filePath, int scaledWidth, int scaledHeight, boolean isThumb)
	{
		int rotation=0;
		String capturedImageFilePath=null;
		try
		{
			capturedImageFilePath=getRealPathFromURI(ctx, filePath);
		}
		catch(Exception ex)
		{
			capturedImageFilePath=filePath.getPath();
		}

		// Stays 0 when the tag is missing or not a number, which means no rotation.
		int orientation = 0;

		try
		{
			ExifInterface exif=new ExifInterface(capturedImageFilePath);
			String orientString=exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation=Integer.parseInt(orientString);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// EXIF values 3 and 4 map to 180 degrees, 5 and 6 to 90, and 7 and 8 to -90.
		if (orientation==3||orientation==4) rotation=180;
		else if (orientation==5||orientation==6) rotation=90;
		else if (orientation==7||orientation==8) rotation=-90;
		
		Bitmap bitmap=null;
		try
        {
        	// Thumbnails are decoded against the larger target side. Full images decode whole and
        	// fall back to the resized path if memory runs out.
        	if(isThumb)
        		bitmap=getResizedBitmap(ctx, filePath, scaledWidth >scaledHeight? scaledWidth : scaledHeight);
        	else
        		bitmap=getBitmap(ctx, filePath);
        }
        catch (OutOfMemoryError oe)
        {
        	oe.printStackTrace();
        	bitmap=getResizedBitmap(ctx, filePath, scaledWidth >scaledHeight? scaledWidth : scaledHeight);
        }
		if (bitmap == null) {
			return null;
		}
		
		float ratioX = scaledWidth / (float) bitmap.getWidth();
	    float ratioY = scaledHeight / (float) bitmap.getHeight();
	    
	    // Orientations above 4 are drawn turned a quarter, so the target width is compared with
	    // the source height and the target height with the source width.
	    if(orientation>4)
	    {
	    	ratioX = scaledWidth / (float) bitmap.getHeight();
	    	ratioY = scaledHeight / (float) bitmap.getWidth();
	    }
	    
	    // The larger ratio makes the image cover both target sides, so one side may overshoot. A
	    // 4000x3000 bitmap into 800x800 gives scale 0.267 and 1067x800, with the 0.5 rounding to
	    // the nearest pixel.
	    float scale = (ratioX > ratioY) ? ratioX : ratioY;
	    int scaledWidth1 = (int) (scale * bitmap.getWidth() + 0.5D);
	    int scaledHeight1 = (int) (scale * bitmap.getHeight() + 0.5D);
	    
	    if(orientation>4){
	    	scaledWidth1 = (int) (scale * bitmap.getHeight() + 0.5D);
	        scaledHeight1 = (int) (scale * bitmap.getWidth() + 0.5D);
	    }
	    
	    Bitmap scaledBitmap;
	    // Thumbnails use RGB_565, which has two bytes per pixel and no alpha; full images keep
	    // ARGB_8888.
	    if(!isThumb)
	    	scaledBitmap = Bitmap.createBitmap(scaledWidth1, scaledHeight1, Bitmap.Config.ARGB_8888);
	    else
	    	scaledBitmap=Bitmap.createBitmap(scaledWidth1, scaledHeight1, Bitmap.Config.RGB_565);
	    
	    Canvas canvas = new Canvas(scaledBitmap);
	    Paint paint=new Paint();
	    paint.setFilterBitmap(true);
	    paint.setAntiAlias(true);
	    paint.setDither(false);
        Matrix m= new Matrix();
        m.reset();
        m.setScale(scale,scale);
        // Rotating about the origin moves the image into negative coordinates. For 90 degrees it
        // is shifted right by the output width, for 180 degrees both ways, and for -90 degrees
        // down by the output height.
        if(rotation!=0)
        {
        	//rotate image to correct orientation
        	m.postRotate(rotation, 0, 0);
        	
        	//move back to positive region
        	if(rotation>0) 
        	{
        		if(rotation>=180)
        			m.postTranslate(scaledWidth1, scaledHeight1);
        		else
        			m.postTranslate(scaledWidth1, 0);     
        	}
        	else 
        	{
        		m.postTranslate(0, scaledHeight1);     
        	}
        }
 
        canvas.drawBitmap(bitmap, m, paint);
        // The decoded source is recycled here, so the caller holds only the returned bitmap.
        bitmap.recycle();
        return scaledBitmap;
	}
 }
