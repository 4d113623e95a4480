/*
 * Static helpers for preparing images for printing and for the screens around that. A native
 * routine does the image preparation, and a Java wrapper first re-encodes GIF and WebP files to
 * JPEG for it. Other helpers copy and read files and streams, extract asset zips into the cache
 * and mark them with a version file, and size views to a print aspect ratio. Others show
 * resolution-warning dialogs and check the store page for a newer app version. Shared state lives
 * in static fields: one cached bitmap keyed by its URI, and a flag that stops the update dialog
 * from being stacked.
 */
package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.print.ppvp.P2PService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every member is static; the only mutable state is the shared-bitmap pair and the update-dialog
 * flag below.
 */
public class Utils {
	static {
		// Runs when the class is first initialized, so if the native library can't be loaded, even
		// the pure-Java helpers in this class become unusable.
		System.loadLibrary("ImageProcessing");
	}

	/**
	 * Implemented in the native library loaded above; preparePrint1 passes its int result straight
	 * through to its caller.
	 */
	public static native int preparePrint(String filename, String outFileName, int width, int height, int orientation, int sharpenMethod);

	/**
	 * GIF and WebP are detected only by file suffix in all-lowercase or all-uppercase, so a
	 * mixed-case suffix such as ".Gif" goes straight to the native call. Matching files are
	 * decoded with BitmapFactory and re-encoded as JPEG at quality 95 before being handed to
	 * preparePrint.
	 */
	public static int preparePrint1(String filename, String outFileName, int width, int height, int orientation, int sharpenMethod)
	{
		// The temp name is fixed, so each conversion overwrites the previous one in the current
		// activity's cache directory.
		String tmpFile = PickitApplication.currentActivity.getCacheDir() + "/temp.jpg";

		if (filename.endsWith("gif") || filename.endsWith("GIF") || filename.endsWith("webp") || filename.endsWith("WEBP")) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(filename);
				FileOutputStream fos = new FileOutputStream(tmpFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
				bos.flush();
				bos.close();
				fos.close();
				// The decoded pixels are no longer needed once the JPEG is written, so they are
				// freed before the native call runs.
				bitmap.recycle();
				return preparePrint(tmpFile, outFileName, width, height, orientation, sharpenMethod);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				return preparePrint(filename, outFileName, width, height, orientation, sharpenMethod);
			}
			catch(Exception e) {}
		}
		// Reached only after an exception was caught in either branch.
		return 0;
	}

	/**
	 * Falls back to 1 when the file can't be opened, or when the orientation tag is absent or not
	 * numeric, since parsing a missing value throws and is caught.
	 */
	public static int getOrientation(String filePath) {
		int orientation = 1;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}
		catch(Exception e) {}

		return orientation;
	}

	public static String dateToMonthYearString(Date date) {
		// The output holds only two-digit month and day joined by a hyphen, with no year; the
		// fixed locale keeps the digits the same on any device.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.UK);
		return sdf.format(date);
	}

	public static String dateToDayMonthYearToString(Date date) {
		// Two-digit month, then day, then four-digit year, hyphen separated, using the same fixed
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.UK);
		return sdf.format(date);
	}

	/**
	 * Returns the theme's actionBarSize converted to pixels with the current display metrics. It
	 * stays at 96 raw pixels on releases before Honeycomb or when the theme doesn't resolve the
	 * attribute.
	 */
	public static int getActionBarSize(Context context) {
		int actionBarSize = 96;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TypedValue typedValue = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) { 
				int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics()); 
				actionBarSize = actionBarHeight;
			} 
		}

		return actionBarSize;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed, so the caller
	 * keeps ownership of both.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Transfers the whole source channel from offset 0 in one transferTo call, then closes both
	 * streams.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
	    FileChannel fromChannel = fromFile.getChannel();
	    FileChannel toChannel = toFile.getChannel();
	    fromChannel.transferTo(0, fromChannel.size(), toChannel);
	    fromFile.close();
	    toFile.close();
	}

	public static void copyFile(File src, File dst) throws IOException {
	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream = new FileOutputStream(dst);
	    // The static types here are FileInputStream and FileOutputStream, so this resolves to the
	    // channel overload, which closes both files.
	    copyFile(inStream, outStream);
	}

	public static byte[] readFile(String filespec) throws IOException {
		return readFile(new File(filespec));
	}

	public static byte[] readFile(File file) throws IOException {
		return readFile(new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * Reads one byte at a time while available() reports more than zero, then closes the stream
	 * and returns what was collected.
	 */
	public static byte[] readFile(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (is.available() > 0) {
			bos.write(is.read());
		}
		is.close();
		return bos.toByteArray();
	}

	public static String getTempPreviewFilePath(Context context) {
		return context.getCacheDir() + "/" + Constants.PREVIEW_FILE_NAME;
	}

	public static String getTempCollageFilePath(Context context) {
		return context.getCacheDir() + "/" + Constants.COLLAGE_FILE_NAME;
	}
	
	/**
	 * Works on a plain file too: the loop is skipped and the file itself is deleted. For a
	 * directory, its contents are removed depth first so that the final delete targets an empty
	 * directory. Return values of delete are ignored.
	 */
	public static void deleteDirectoryRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            if(child.isDirectory()) {
	            	deleteDirectoryRecursive(child);
	            }
	            else {
	            	child.delete();
	            }
	        }
	    }

	    fileOrDirectory.delete();
	}

	public static void unpackZipToCache(final Context context, final String zipName) {
		unpackZipToCache(context, zipName, false);
	}

	/**
	 * Writes every non-directory entry to destFile joined with the entry name, creating parent
	 * directories as needed. Entries are read in order with 1024-byte chunks; any exception
	 * propagates to the caller, and the context argument isn't used.
	 */
	public static void unpackZipToCache(Context context, InputStream zipFile, String destFile) throws Exception {
	    ZipInputStream in = new ZipInputStream(zipFile);
	    
	    while (true) {
	        ZipEntry entry = in.getNextEntry();
	        if (entry == null)
	        	break;
	        if (entry.isDirectory()) {
	        	// Directory entries are skipped, because the mkdirs call for each file's parent
	        	// creates whatever directories are needed.
	        	in.closeEntry();
	        	continue;
	        }
	
	        byte[] tmp = new byte[1024];
	        File outFile = new File(destFile + File.separator + entry.getName()); 
	        outFile.getParentFile().mkdirs();
	        Log.d("test", "ZIP ENTRY: " + outFile.getAbsolutePath());
	        FileOutputStream fos = new FileOutputStream(outFile);
	
	        int size = 0;
			while ((size = in.read(tmp, 0, tmp.length)) != -1) {
	            fos.write(tmp, 0, size);
			}
			fos.close();
			in.closeEntry();
		}
	}

	/**
	 * Target is cacheDir/zipName. An existing folder is kept only when not forced and a marker
	 * named after the current versionName with ".ver" exists; otherwise it is deleted and
	 * extraction starts. Extraction runs on a new thread, so this returns before the files exist.
	 */
	public static void unpackZipToCache(final Context context, final String zipName, boolean force) {
		try {
			boolean unpack = true;
			final File to = new File(context.getCacheDir() + File.separator + zipName);
	    	final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			//check if folder exists
			if(to.exists()) {
				if(!force) {
					//check if version file exists
					File verFile = new File(to.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");
					// The marker is written only after a complete extraction, so a folder left by
					// an interrupted run has no marker and is deleted and extracted again.
					if(verFile.exists()) {
						unpack = false;
					}
					else {
						deleteDirectoryRecursive(to);
					}
				}
				else {
					deleteDirectoryRecursive(to);
				}
			}

			//unpack zip
			if (unpack) {
				final Thread showSplashThread = new Thread(new Runnable() {
					public void run() {
						try {
							// The asset is looked up as zipName plus ".zip".
							InputStream in = context.getAssets().open(zipName + ".zip");
						 	unpackZipToCache(context, in, to.getAbsolutePath());

						 	//write version file to keep track of version
						 	File verFile = new File(to.getAbsolutePath() + File.separator + pInfo.versionName + ".ver");
						 	FileOutputStream friendlyVer = new FileOutputStream(verFile);
						 	// The marker's content is a single zero byte; only its existence is
						 	// checked.
						 	friendlyVer.write(0);
						 	friendlyVer.close();
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});

				showSplashThread.start();
			}
		}
		catch(Exception e) {
			// Failures such as the package lookup are only logged, and nothing is extracted.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the direction of the vector from start to end in degrees, in atan2's range of -180
	 * to 180. For example, (0,0) to (0,10) gives 90 and (0,0) to (-10,0) gives 180.
	 */
	public static double angleBetweenLinesInDegrees(Point firstLine_start, Point firstLine_end) {
	    return Math.toDegrees(Math.atan2(firstLine_end.y - firstLine_start.y, firstLine_end.x - firstLine_start.x));
	}

	/**
	 * Uses the platform default charset and appends "\n" after every line, so CRLF input comes out
	 * with LF and any non-empty result ends with a newline. Closing the reader also closes the
	 * given stream.
	 */
	public static String getStringFromStream(InputStream is) throws Exception {
	    StringBuilder sb = new StringBuilder();
	    String line = "";
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    while ((line = reader.readLine()) != null) {
	        sb.append(line).append("\n");
	    }
	    reader.close();

	    return sb.toString();
	}
	
	public static String getStringFromFile(String filename) throws Exception {
	    File f = new File(filename); 
	    FileInputStream fin = new FileInputStream(f);
	    String ret = getStringFromStream(fin);
	    fin.close();
	    return ret;
	}

	/**
	 * The difference isn't normalized. If p1 lies at 170 degrees and p2 at -170 degrees around the
	 * center, the result is -340 rather than 20.
	 */
	public static double calcRotationAngleInDegrees(Point centerPt,Point p1,Point p2) {
	    double angle1 = angleBetweenLinesInDegrees(centerPt, p1);
	    double angle2 = angleBetweenLinesInDegrees(centerPt, p2);
	    return angle2 - angle1;
	}
	
	/**
	 * Builds a matrix mapping a square of side round(70 / density) onto the image rectangle,
	 * scaled uniformly and centered. At density 2 the side is 35; for a 200x100 image the scale is
	 * min(200/35, 100/35) ≈ 2.857, giving a width of 100 that is offset by 50 on x.
	 */
	public static Matrix setMatrixScaling(Context context, int image_width, int image_height) {
		Matrix mtx = new Matrix();
    	int dWidthInDp = Math.round(70 / context.getResources().getDisplayMetrics().density);
    	RectF drawableRect = new RectF(0f, 0f, image_width, image_height);
    	RectF viewRect = new RectF(0, 0, dWidthInDp, dWidthInDp);
    	mtx.setRectToRect(viewRect, drawableRect, Matrix.ScaleToFit.CENTER);
    	return mtx;
	}

	/**
	 * Fits the view inside the visible window frame minus the toolbar, bottom bar and padding.
	 * aspectRatio is width over height in portrait and height over width in landscape. Example:
	 * 1080x1920 visible, bars of 150 each and padding 40 give 1040x1580. With ratio 0.75 in
	 * portrait, 1185 is too wide, so the size becomes 1040x1387. In landscape it is 1040x780.
	 */
	public static void resizeViewAccodingToOrientation(Activity act, View view, boolean isPortrait, float aspectRatio, int toolbarSize, int bottombarSize, int padding) {
		Rect rect = new Rect();
		Window window = act.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int left = rect.left;
		int right = rect.right;
		int width = right - left;
		int top = rect.top;
		int bottom = rect.bottom;
		int height = bottom - top;
		
		int finalWidth = width - padding;
		int finalHeight = height - (toolbarSize + bottombarSize + padding);
		int newWidth = (int) Math.ceil(finalHeight * aspectRatio);
		int newHeight;

		if(isPortrait) {
			if(newWidth <= finalWidth) {
				newHeight = finalHeight;
			}
			else {
				// too wide for the available area, fit to width instead
				newWidth = finalWidth;
				// ceil rounds up, so the height can exceed the exact ratio by up to one pixel.
				newHeight = (int) Math.ceil(finalWidth / aspectRatio);
			}
		}
		else {
			newWidth = finalWidth;
			// Landscape always fills the available width and doesn't check the result against the
			// available height.
			newHeight = (int) Math.ceil(finalWidth * aspectRatio);
		}

		Log.d("test", "resizeImageViewAccodingToImage: " + newWidth + ", " + newHeight + ", " + width + ", " + height + ", " + aspectRatio);

		if(view != null) {
			// Only LinearLayout and RelativeLayout parameters are resized; a view under any other
			// parent keeps its size but still has its padding cleared.
			if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				params.width = newWidth;
				params.height = newHeight;
				view.setLayoutParams(params);
			}
			else if(view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params.width = newWidth;
				params.height = newHeight;
				view.setLayoutParams(params);
			}

			view.setPadding(0, 0, 0, 0);
		}
	}

	public static void resizeViewAccodingToOrientation(Activity act, View view, boolean isPortrait, float aspectRatio) {
		// getDimension returns pixels as a float, and the casts drop any fraction.
		int toolbarSize = (int) act.getResources().getDimension(R.dimen.top_bar_size);
		int bottombarSize = (int) act.getResources().getDimension(R.dimen.bottom_bar_size);
		int padding = (int) act.getResources().getDimension(R.dimen.preview_image_padding);
		resizeViewAccodingToOrientation(act, view, isPortrait, aspectRatio, toolbarSize, bottombarSize, padding);
	}
	
	public static void resizeViewAccodingToOrientation(Activity act, View view, boolean isPortrait) {
		// Both constants are cast to float before dividing so the ratio isn't truncated by integer
		// division.
		resizeViewAccodingToOrientation(act, view, isPortrait, (float) Constants.PRINT_WIDTH / (float) Constants.PRINT_HEIGHT);
	}

	public static void resizeViewAccodingToImage(Activity act, View imageView, Uri selectedImage) {
		// Portrait detection uses the URI's path component, so it depends on ImageUtils being able
		// to read that path.
		boolean isImagePortrait = ImageUtils.isPortraitImage(act, selectedImage.getPath());
		resizeViewAccodingToOrientation(act, imageView, isImagePortrait);
	}

	/**
	 * Normalizes the ratio to short side over long side. 4000x3000 gives 1.333, which is treated
	 * as landscape and becomes 0.75. A square image counts as portrait with a ratio of 1.
	 */
	public static void resizeViewAccodingToImage(Activity act, View imageView, int imgWidth, int imgHeight) {
		float aspectRatio = (float)imgWidth / (float)imgHeight;
		boolean isPortrait = true;
		
		if(imgWidth > imgHeight) {
			isPortrait = false;
			aspectRatio = 1f / aspectRatio;
		}
		
		resizeViewAccodingToOrientation(act, imageView, isPortrait, aspectRatio);
	}
	
	/**
	 * Caches one bitmap for one URI across screens. A call with a different URI recycles the old
	 * bitmap, so any reference still held to it becomes unusable.
	 */
	public static Uri sharedBitmapUri = null;
	public static Bitmap sharedBitmap = null;
	/**
	 * A null uri keeps the last URI, so the current bitmap is returned, or it is reloaded if it
	 * was recycled. The bitmap is loaded at print size and made mutable; any Exception or Error,
	 * such as running out of memory, leaves null.
	 */
	public static Bitmap getSharedBitmap(Context context, Uri uri) {
		// Catches a bitmap recycled elsewhere so that it is reloaded instead of being returned.
		if(sharedBitmap != null && sharedBitmap.isRecycled()) {
			Log.d("test", "getSharedBitmap bitmap was recycled");
			sharedBitmap = null;
		}

		if(uri != null) {
			if(sharedBitmapUri != null && uri.equals(sharedBitmapUri)) {
				Log.d("test", "getSharedBitmap reusing same bitmap");
			}
			else if(sharedBitmap != null) {
				Log.d("test", "getSharedBitmap recycling current bitmap");
				sharedBitmap.recycle();
				sharedBitmap = null;
			}

			// The URI is stored even if the following load fails, so a later call with a null uri
			// retries the same image.
			sharedBitmapUri = uri;
		}

		if(sharedBitmap == null && sharedBitmapUri != null) {
			try {
		        sharedBitmap = LargeImageOpener.getScaledAndRotatedBitmap(context, sharedBitmapUri, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false);
		        Log.d("test", "Shared bitmap size: " + sharedBitmap.getWidth() + ", " + sharedBitmap.getHeight() + ", " + Constants.PRINT_WIDTH + ", " + Constants.PRINT_HEIGHT);
		        sharedBitmap = BitmapUtils.convertToMutable(context, sharedBitmap);
			}
			catch(Exception e) {
				e.printStackTrace();
				sharedBitmap = null;
			}
			catch(Error e) {
				e.printStackTrace();
				sharedBitmap = null;
			}
		}

		return sharedBitmap;
	}

	/**
	 * Leaves sharedBitmapUri set, so the next getSharedBitmap call with a null uri reloads the
	 * image from it.
	 */
	public static void recycleSharedBitmap() {
		if(sharedBitmap != null && !sharedBitmap.isRecycled()) {
			Log.d("test", "getSharedBitmap bitmap was recycled");
			sharedBitmap.recycle();
			sharedBitmap = null;
		}
	}

	/**
	 * Swaps to pushID on press and back to pullID on release or cancel. Returning false leaves the
	 * event unconsumed, so the view's own click handling still runs.
	 */
	public static void setPushPullBackgroundResourceForView(final View targetView, final int pullID, final int pushID) {
		targetView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					targetView.setBackgroundResource(pushID);
					break;
				case MotionEvent.ACTION_UP:
					targetView.setBackgroundResource(pullID);
					break;
				case MotionEvent.ACTION_CANCEL:
					targetView.setBackgroundResource(pullID);
					break;
				default:
					
				}
				
				return false;
			}
		});
	}
	
	/**
	 * From Honeycomb on, it uses the view's rotation property. Earlier releases get a rotation
	 * animation whose start and end are both the angle, pivoting on the view's center and kept
	 * after it ends by fillAfter.
	 */
	public static void setViewRotation(View view, float angle) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setRotation(angle);
		}
		else {
    		RotateAnimation animation = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    		animation.setFillAfter(true);
			view.setAnimation(animation);
		}
	}
	
	/**
	 * Looks up the MediaStore row with the given _ID and returns its DATA column, which is a file
	 * path. It returns null when there is no row or when any exception occurs, including a null
	 * cursor.
	 */
	public static String getUriFromImageID(Context context, long imageId) {
		String imageLocation = null;
	    try {
	        ContentResolver cr = context.getContentResolver();
	        String[] THUMB_IMAGE_COLUMNS = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
	        String WHERE_CLAUSE = MediaStore.Images.ImageColumns._ID + "=?";
	        String[] WHERE_ARGS = { "" + imageId };
	        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, THUMB_IMAGE_COLUMNS, WHERE_CLAUSE, WHERE_ARGS, null);
	        if (cursor.moveToNext()) {
	            imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
	        }
	        cursor.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return imageLocation;
	}
	
	/**
	 * Both buttons dismiss the dialog; the positive one also launches the system Wi-Fi network
	 * picker action.
	 */
	public static void showLollipopAlert(final Context context) {
		new AlertDialog.Builder(context)
		.setTitle(context.getResources().getString(R.string.cannot_connect))
		.setMessage(context.getResources().getString(R.string.lollipop_problem))
		.setNegativeButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
		.setPositiveButton(R.string.settings_title, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			    }
			})
		.setIcon(android.R.drawable.ic_dialog_alert).show();
	}
	
	/**
	 * Returns null if the asset is missing or decoding fails, including on an Error such as
	 * running out of memory.
	 */
	public static Bitmap getBitmapFromAssets(Context context, String file) {
		try {
			InputStream is = context.getAssets().open(file);
			return BitmapFactory.decodeStream(is);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		catch(Error e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Prevents a second update dialog while one is pending. It is set right before showing and
	 * cleared only by the Update button, since the dialog can't be cancelled otherwise.
	 */
	static boolean updateAlertAlreadyShown = false;
	/**
	 * Compares the stored latest version with the installed versionName, both parsed as floats. A
	 * name such as "1.2.3" fails to parse and the error is silently ignored, so no dialog appears.
	 * As floats, "1.10" is 1.1, which is lower than "1.9".
	 */
	static void checkAndShowNewVersionDialog(final Context context, final Handler hourglassOffHandler) {
		try {
			if(updateAlertAlreadyShown == false) {
    			SharedPreferences sp = context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    	    	float appLatestVersion = sp.getFloat("app_latest_version", 0.0f);
    	    	float appCurrentVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    	    	Log.d("test", "Version found: " + appLatestVersion + ", " +  appCurrentVersion);
    	    	if(appLatestVersion > appCurrentVersion) {
    	    		// The dialog is built on the given handler's thread, which lets the background
    	    		// check in checkUpdateAvailable trigger it.
    	    		hourglassOffHandler.post(new Runnable() {
    					@Override
    					public void run() {
    			    		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			    		View v = inflater.inflate(R.layout.new_version, null);
    			    		
    			    		TextView noteText = (TextView) v.findViewById(R.id.text);
    			    		noteText.setMovementMethod(LinkMovementMethod.getInstance());
    			    		builder.setTitle(context.getString(R.string.new_version_available));
    			    		builder.setView(v);
    			    		builder.setCancelable(false);
    			    		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
    			    		    public void onClick(DialogInterface dialog, int which1) {
    			    		    	updateAlertAlreadyShown = false;
    			    				Uri uri = Uri.parse("market://details?id=" + context.getApplicationInfo().packageName);
    			    				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			    				context.startActivity(intent);
    			    		    }
    			    		});

    			    		updateAlertAlreadyShown = true;
    			    		builder.show();
    					}
    				});
    	    	}
			}
		}
		catch(Error e){}
		catch(Exception e) {}
	}

	/**
	 * The first check uses the value saved by an earlier run, so a known update is offered at
	 * once. The thread then fetches the store page, saves the parsed version and checks again. If
	 * no version text is found, parsing the empty string throws, the saved value is left alone and
	 * no second check runs.
	 */
	public static void checkUpdateAvailable(final Context context, final Handler hourglassOffHandler) {
		checkAndShowNewVersionDialog(context, hourglassOffHandler);


    	//getting latest version from the server in background
        Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String newVersion = "";
					Log.d("test", "Checking url: https://play.google.com/store/apps/details?id=" + context.getApplicationInfo().packageName + "&hl=en");
            		// Get document about app from market
            		Document doc = Jsoup.connect(System.getProperty("pickit.store.url", "https://play.google.com/store/apps/details") + "?id=" + context.getApplicationInfo().packageName + "&hl=en")
            		                     .timeout(30000)
            		                     .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
            		                     .referrer("http://www.google.com")
            		                     .get();
                    
            		if (doc != null) {
            		    Elements versionElements = doc.getElementsContainingOwnText("Current Version");
            		    Log.d("test", "New version element: " + versionElements);
            		    // newVersion ends up as the text of the last sibling of the last element
            		    // whose own text contains "Current Version"; earlier values are
            		    // overwritten.
            		    for (Element versionElement : versionElements) {
            		    	if (versionElement.siblingElements() != null) {
            		    		Elements sibElemets = versionElement.siblingElements();

            		    		for (Element sibElemet : sibElemets) {
            		    			newVersion = sibElemet.text();
            		    		}
            		    	}
            		    }
            		}
                    
            		Log.d("test", "New version string: " + newVersion);
            		float appLatestVersion = Float.parseFloat(newVersion);
    	    	    SharedPreferences sp = context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    	            SharedPreferences.Editor spe = sp.edit();
    	            spe.putFloat("app_latest_version", appLatestVersion);
    	            // commit writes synchronously, which is acceptable here because this runs off
    	            // the calling thread.
    	            spe.commit();
        			checkAndShowNewVersionDialog(context, hourglassOffHandler);
            	}
            	catch(Exception e) {}
				catch(Error e) {}
        }
        });
        
        t.start();
	}

	/**
	 * Returns the body only for HTTP 200, read as lines with "\n" appended to each. Any other
	 * status or any exception gives null.
	 */
	public static String getStringFromUrl(String urlString) {
		URL url = null;

		// Create URL
		try {
			Log.d("test", "Getting string from url: " + urlString);
			url = new URL(urlString);
			HttpURLConnection httpConnection = null;
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			System.out.println("Response Code: " + httpConnection.getResponseCode());
			if(httpConnection.getResponseCode() == 200) {
				InputStream in = httpConnection.getInputStream();
				return getStringFromStream(in);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Buffers the entire 200 response in memory in 1024-byte reads until end of stream; any other
	 * status or any exception returns null.
	 */
	public static byte[] getDataFromUrl(String urlString) {
		URL url = null;
		// Create URL
		try {
			url = new URL(urlString);
			HttpURLConnection httpConnection = null;
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			System.out.println("Response Code: " + httpConnection.getResponseCode());
			if(httpConnection.getResponseCode() == 200) {
				BufferedInputStream bis = new BufferedInputStream(httpConnection.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int bytesRead;
				while((bytesRead = bis.read(data)) >= 0) {
					baos.write(data, 0, bytesRead);
				}

				return baos.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null if the asset can't be opened or read.
	 */
	public static String getStringFromAssetFile(Context context, String fileName) {
		try {
			InputStream is = context.getAssets().open(fileName);
			return getStringFromStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static void goToUrl(Activity activity, String url) {
		// The string is parsed as-is; startActivity throws ActivityNotFoundException when no app
		// handles the URI.
		Uri uri = Uri.parse(url);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	/**
	 * Returns 40 lowercase hex characters of the SHA-1 of the UTF-8 bytes. If hashing fails, it
	 * returns the decimal String.hashCode instead.
	 */
	public static String makeSHA1Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();
			byte[] buffer = input.getBytes("UTF-8");
			md.update(buffer);
			byte[] digest = md.digest();
	
			String hexStr = "";
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 and dropping the first character zero-pads each byte. For example,
				// 0x0a becomes "10a" and then "0a".
				hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}
	
			return hexStr;
		} catch (Exception e) {
			return input.hashCode() + "";
		}
	}
	
	/**
	 * The argument goes to InetAddress.getByName, so it must be a host name or a literal address.
	 * The lookup runs on a new thread that is joined at once, so the caller still blocks until it
	 * finishes.
	 */
	public static boolean isInternetAvailable(final String url) {
		// A one-element array lets the anonymous Runnable write a result the enclosing method can
		// read.
		final boolean[] connected = {false};
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Reached only when the lookup returns without throwing, which is what
						// sets the result to true.
						if(!InetAddress.getByName(url).equals("")) {
					    	connected[0] = true;
					    }
				    } catch (Exception e) {
				    	
				    }
				}
			});

			t.start();
			t.join();
		}
		catch(Exception e) {
			
		}

		return connected[0];

	}
	
	/**
	 * Reads the size from EXIF, falling back to decoding only the image bounds. The short side is
	 * checked against PRINT_WIDTH and the long side against PRINT_HEIGHT; square images take the
	 * landscape branch. If it is too small, a non-cancelable dialog with a single OK button shows
	 * both sizes in the same orientation.
	 */
	public static void showLowResolutionWarningIfApplicable(Context context, Uri uri) {
		int photo_width = 0;
		int photo_height = 0;

		try {
			String path = "";
			try {
				path = LargeImageOpener.getRealPathFromURI(context, uri);
			}
			catch(Exception e) {
				// When the real-path lookup throws, the URI's own path component is tried instead.
				path = uri.getPath();
			}
	        ExifInterface exif = new ExifInterface(path);
	        photo_width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
	        photo_height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(photo_width == 0 || photo_height == 0) {
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    bmOptions.inJustDecodeBounds = true;
		    // This lookup isn't inside a try, so its exception reaches the caller. If decoding
		    // fails, outWidth and outHeight are -1, which triggers the warning.
		    BitmapFactory.decodeFile(LargeImageOpener.getRealPathFromURI(context, uri), bmOptions);
		    photo_width = bmOptions.outWidth;
		    photo_height = bmOptions.outHeight;
		}

		boolean lowResolution = false;
	    
	    if(photo_width < photo_height) {
	    	if(photo_width < Constants.PRINT_WIDTH || photo_height < Constants.PRINT_HEIGHT) {
	    		lowResolution = true;
	    	}
    	}
    	else {
	    	if(photo_height < Constants.PRINT_WIDTH || photo_width < Constants.PRINT_HEIGHT) {
	    		lowResolution = true;
	    	}
    	}
	    
	    if(lowResolution) {
		    String required_res = context.getString(R.string.minimum_required_resolution);
		    String selected_res = context.getString(R.string.selected_photo_resolution);
		    String warning = "";
		    if(photo_width < photo_height) {
		    	warning = required_res + ": " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT + "\n" + selected_res + " " + photo_width + "x" + photo_height;		    	
	    	}
	    	else {
	    		warning = required_res + ": " + Constants.PRINT_HEIGHT + "x" + Constants.PRINT_WIDTH + "\n" + selected_res + " " + photo_height + "x" + photo_width;
	    	}

		    warning += "\n\n" + context.getString(R.string.print_resolution_warning1);
		    warning += "\n\n" + context.getString(R.string.print_resolution_warning2);
		    // For this brand, the whole message, sizes included, is replaced by the brand's own
		    // three paragraphs.
		    if(P2PService.brandName.equalsIgnoreCase("eprie")) {
			    warning = context.getString(R.string.eprie_only_resolution_message1);
			    warning += "\n\n" + context.getString(R.string.eprie_only_resolution_message2);
			    warning += "\n\n" + context.getString(R.string.eprie_only_resolution_message3);
		    }

			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_resolution_warning);
			TextView text = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
			text.setText(context.getString(R.string.warning) + "\r\n\r\n" + warning);
		    // If a button view is missing, the exception is only logged and the dialog is still
		    // shown.
		    try {
		    	TextView img = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
		    	img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
				    	dialog.dismiss();
					}
				});
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
			
			dialog.setCancelable(false);
			dialog.show();
	    }
	}
	
	/**
	 * Same check and dialog as above, plus a Cancel button. Returns true when the dialog is shown;
	 * the handler then gets message 0 for OK or 1 for Cancel. Returns false when the resolution is
	 * sufficient, and then no message is sent.
	 */
	public static boolean showLowResolutionWarningIfApplicableWithCancel(Context context, Uri uri, final Handler handler) {
		int photo_width = 0;
		int photo_height = 0;

		try {
			String path = "";
			try {
				path = LargeImageOpener.getRealPathFromURI(context, uri);
			}
			catch(Exception e) {
				path = uri.getPath();
			}
	        ExifInterface exif = new ExifInterface(path);
	        photo_width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
	        photo_height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(photo_width == 0 || photo_height == 0) {
		    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    bmOptions.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(LargeImageOpener.getRealPathFromURI(context, uri), bmOptions);
		    photo_width = bmOptions.outWidth;
		    photo_height = bmOptions.outHeight;
		}

		boolean lowResolution = false;
	    
	    if(photo_width < photo_height) {
	    	if(photo_width < Constants.PRINT_WIDTH || photo_height < Constants.PRINT_HEIGHT) {
	    		lowResolution = true;
	    	}
    	}
    	else {
	    	if(photo_height < Constants.PRINT_WIDTH || photo_width < Constants.PRINT_HEIGHT) {
	    		lowResolution = true;
	    	}
    	}
	    
	    if(lowResolution) {
		    String required_res = context.getString(R.string.minimum_required_resolution);
		    String selected_res = context.getString(R.string.selected_photo_resolution);
		    String warning = "";
		    if(photo_width < photo_height) {
		    	warning = required_res + ": " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT + "\n" + selected_res + " " + photo_width + "x" + photo_height;		    	
	    	}
	    	else {
	    		warning = required_res + ": " + Constants.PRINT_HEIGHT + "x" + Constants.PRINT_WIDTH + "\n" + selected_res + " " + photo_height + "x" + photo_width;
	    	}

		    warning += "\n\n" + context.getString(R.string.print_resolution_warning1);
		    warning += "\n\n" + context.getString(R.string.print_resolution_warning2);
		    if(P2PService.brandName.equalsIgnoreCase("eprie")) {
			    warning = context.getString(R.string.eprie_only_resolution_message1);
			    warning += "\n\n" + context.getString(R.string.eprie_only_resolution_message2);
			    warning += "\n\n" + context.getString(R.string.eprie_only_resolution_message3);
		    }

			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_resolution_warning);
			TextView text = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
			text.setText(context.getString(R.string.warning) + "\r\n\r\n" + warning);
		    try {
		    	TextView img = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
		    	img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						handler.sendEmptyMessage(0);
				    	dialog.dismiss();
					}
				});

		    	TextView img1 = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_cancel);
		    	// The cancel button is made visible here, so the layout can keep it hidden for the
		    	// single-button variant above.
		    	img1.setVisibility(View.VISIBLE);
		    	img1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						handler.sendEmptyMessage(1);
				    	dialog.dismiss();
					}
				});
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    }
			
			dialog.setCancelable(false);
			dialog.show();
			
			return true;
	    }
	    else {
	    	return false;
	    }
	}
	
	/**
	 * Shows a short toast, then shows it again every 1000 ms until duration milliseconds pass and
	 * once more at the end, keeping it visible longer than a single short toast.
	 */
	public static void showToastForDuration(Context context, String msg, int duration) {
	    final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	    toast.show();
	    new CountDownTimer(duration, 1000) {
	        public void onTick(long millisUntilFinished) {toast.show();}
	        public void onFinish() {toast.show();}
	    }.start();
	}
	
	/**
	 * setCornerRadii takes eight values: an x and y pair for top-left, top-right, bottom-right and
	 * bottom-left in that order. Each pair repeats one radius, so every corner is circular.
	 */
	public static void setCornerRadius(GradientDrawable shape, float topLeft, float topRight, float bottomRight, float bottomLeft) {
    	shape.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft});
	}
	
	/**
	 * One radius is applied to all four corners.
	 */
	public static void setCornerRadius(GradientDrawable shape, float topRightLeftBottom) {
    	shape.setCornerRadius(topRightLeftBottom);
	}
}
