/*
 * Shows a live image stream from a connected device and lets the user pull a still image from it,
 * save it as a JPEG and open it in the preview screen. onResume and onPause start and stop the
 * embedded stream view. Each button method posts code 999 or 998 to the handler, which calls
 * getDataFromPrinter with "1" or "0". That method stops the stream, shows the progress overlay and
 * sets the handler as the print controller's file-system handler before asking for the file. Later
 * messages on the same handler decide the outcome: code 1 saves pc.usbFileData, while code 3 and
 * any other code show a toast and restart the stream.
 */
package com.calravio.pickit.ActionCapture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActionCapture extends PickitActivity {

	ActionCaptureView actionCaptureView;
	RelativeLayout progressBar = null;
	PrintController pc = null;
	boolean lockButtons = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_action_capture);

		actionCaptureView = new ActionCaptureView(this);

		RelativeLayout vg = (RelativeLayout) findViewById(R.id.layout_action_capture);
		new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		vg.addView(actionCaptureView);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		actionCaptureView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		actionCaptureView.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && back_key_control_flag) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set while a transfer is in progress so that onKeyDown swallows Back; every handler branch
	 * except 999 and 998 clears it again.
	 */
	static boolean back_key_control_flag;

	/**
	 * Rotates by angle degrees. For 180 the width and height stay the same and the image is turned
	 * upside down; filter false means no smoothing.
	 */
	public static Bitmap rotate(Bitmap bitmapOrg, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(),
				bitmapOrg.getHeight(), matrix, false);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Codes 999 and 998 come from the buttons, while the other codes reach this handler
			// once getDataFromPrinter has set it as pc.fileSystemHandler. Exceptions from the
			// request are swallowed so that lockButtons is still cleared.
			if (msg.what == 999) {
				// CAPTURE IMAGE
				try {
					if (DeviceButtonListener.isActive()){
						getDataFromPrinter("1");
					}
					else{
						Toast.makeText(ActionCapture.this, "Lost connection", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e1) {
				}
				lockButtons = false;
			} else if (msg.what == 998) {
				// DOWNLOAD IMAGE
				try {
					if (DeviceButtonListener.isActive()){
						getDataFromPrinter("0");
					}
					else{
						Toast.makeText(ActionCapture.this, "Lost connection", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
				lockButtons = false;
			} else if (msg.what == 1) {
				try {
					// Decodes the received bytes, turns them the right way up, then enlarges by
					// 1.5, e.g. 640x480 becomes 960x720. The unscaled bitmap is recycled once the
					// scaled copy exists.
					Bitmap bmp = rotate(BitmapFactory.decodeByteArray(
							pc.usbFileData, 0, pc.usbFileData.length), 180);
					int newWidth = (int) (bmp.getWidth() * 1.5);
					int newHeight = (int) (bmp.getHeight() * 1.5);
					Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight,
							true);
					bmp.recycle();
					String fileName;
					// The name is the current time as year_month_day_hour_minute_second.jpg.
					fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
							.format(new Date()) + ".jpg";
					String path = Environment.getExternalStorageDirectory()
							+ File.separator + getString(R.string.app_name);
					File fullFile = new File(path + File.separator + fileName);
					Log.d("test", "Saving to:"
							+ fullFile.getAbsolutePath());
					// Creates the folder named after the app on external storage if it is absent,
					// before the stream is opened.
					fullFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(fullFile);
					scaledBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					scaledBmp.recycle();
					try {
						// Asks the media scanner to index the new file so other apps can see it; a
						// failure here is ignored and does not stop the preview from opening.
						MediaScannerConnection.scanFile(ActionCapture.this,
								new String[] { fullFile.toString() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path,
											Uri uri) {
										Log.i("ExternalStorage", "Scanned "
												+ path + ":");
										Log.i("ExternalStorage", "-> uri="
												+ uri);
									}
								});
					} catch (Exception e) {
					}

					progressBar.setVisibility(RelativeLayout.GONE);

					// Passes PreviewActivity the saved path and a flag that asks it to show the
					// save-success notice.
					Intent launchNextActivity = new Intent();
					launchNextActivity.setClass(ActionCapture.this,
							PreviewActivity.class);
					launchNextActivity.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,
							fullFile.getAbsolutePath());
					launchNextActivity.putExtra(Constants.CAMERA_CAPTURE_SHOW_SAVE_SUCCESS,
							true);
					startActivity(launchNextActivity);
					back_key_control_flag = false;
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after both success and failure, so Back and the overlay are released either
				// way.
				back_key_control_flag = false;
				progressBar.setVisibility(RelativeLayout.GONE);
			} else if (msg.what == 3) {
				Toast.makeText(ActionCapture.this, "Lost connection", Toast.LENGTH_LONG).show();
				// Restarts the stream that getDataFromPrinter paused.
				actionCaptureView.resume();
				back_key_control_flag = false;
				progressBar.setVisibility(RelativeLayout.GONE);
			} else {
				Toast.makeText(ActionCapture.this, "No image to download", Toast.LENGTH_LONG).show();
				actionCaptureView.resume();
				back_key_control_flag = false;
				progressBar.setVisibility(RelativeLayout.GONE);
			}
		}
	};

	/**
	 * parameter goes unchanged to fileSystemGet: "1" from the capture button and "0" from the
	 * download button. The stream thread is joined first, so it has stopped before the transfer
	 * begins.
	 */
	public void getDataFromPrinter(String parameter) {
		Log.d("test", "Button clicked");
		progressBar.setVisibility(RelativeLayout.VISIBLE);
		back_key_control_flag = true;

		try {
			actionCaptureView.pause();

			// 2 * 1024 * 1024 = 2,097,152 bytes, given as the expected size of a file with an
			// empty name.
			int RECEIVE_BUFFER_SIZE = (1024 * 1024 * 2);
			pc = DeviceButtonListener.getPrintController();
			if (pc != null) {
				pc.fileSystemMode = true;
				pc.fileSystemHandler = handler;
				pc.ignoreTimeout = true;
				Log.d("test", "Getting Image");
				PrintController.CalravioFile newFile = pc.new CalravioFile();
				newFile.filename = "";
				newFile.size = RECEIVE_BUFFER_SIZE;
				pc.fileSystemGet(parameter, newFile, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void doCapture(View view) {
		// Refuses while the print service is busy. Otherwise it posts 999 rather than calling
		// directly, so the request runs from the handler.
		if (PrintService.isBusy()) {
			Toast.makeText(this, getString(
					R.string.printer_is_busy), Toast.LENGTH_LONG).show();
		} else {
			if (!lockButtons) {
				handler.sendEmptyMessage(999);
			}
		}
	}

	public void getImageData(View view) {
		if (PrintService.isBusy()) {
			Toast.makeText(this, getString(
					R.string.printer_is_busy), Toast.LENGTH_LONG).show();
		} else {
			if (!lockButtons) {
				handler.sendEmptyMessage(998);
			}
		}
	}
}
