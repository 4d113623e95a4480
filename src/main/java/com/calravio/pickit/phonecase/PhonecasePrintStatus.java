/*
 * Shows the progress of the first job in the print service queue and builds a preview of the image
 * being printed. The service posts status codes to printStatusHandler. Code 2 opens a firmware
 * update prompt. Any other code makes updatePrintingStatus pick the head job and pass the code to
 * handler, which refreshes at once for 0 and otherwise after 20 seconds. The preview can be built
 * only after the first layout pass records bottomView's size, and it is rebuilt whenever the job
 * reports a new colour component. When the queue is empty, the print notification is removed.
 */
package com.calravio.pickit.phonecase;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.BitmapUtils;
import com.calravio.pickit.common.BitmapUtils.RequestSizeOptions;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

public class PhonecasePrintStatus extends PickitActivity implements OnClickListener {

	ButtonWithText closeButton, printButton, applyButton;
	String phonePath = "crop.png";
	RelativeLayout progressBar;
	TextView phonecasePrintStatus;
	ImageView printPreviewView, bottomView, topView, precutView, finalView, finalViewBase, precutViewBase; 
	/**
	 * Size of bottomView from the first pre-draw, and the print area derived from it in
	 * preparePreviewBitmap; these stay zero until layout is measured.
	 */
	int finalHeight = 0, finalWidth = 0, printPreviewHeight = 0, printPreviewWidth = 0;

	/**
	 * Decoded job image, full-size preview canvas and resized print image; a non-null printBitmap
	 * marks the one-time setup as done.
	 */
	Bitmap original, printPreviewBitmap, printBitmap = null;

	boolean firmwareUpdating = false, receivedUnrecoverableError = false;

	/**
	 * Snapshot of the print queue; only its first entry is used, as selectedJob.
	 */
	Object[] jobs;
	PrintJob selectedJob = null;
	/**
	 * Colour component last reported by the job, -1 until one is seen; only 0 and 1 alter pixels
	 * in the preview.
	 */
	int currentComponent = -1;
	/**
	 * Set once layout is measured, so that updateForJob may build the preview.
	 */
	boolean readyToPrepare = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_phonecase_printstatus);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		printButton = (ButtonWithText) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);

		((TextView) findViewById(R.id.textview_titlebar_text)).setText("");

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		phonecasePrintStatus = (TextView) findViewById(R.id.textview_phonecase_printstatus);

		printPreviewView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_printpreview);

		bottomView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_bottom);
		topView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_printpreview_top);

		precutView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_precut);
		precutViewBase = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_precut_base);

		finalView = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_finalview);
		finalViewBase = (ImageView) findViewById(R.id.imageview_phonecase_printingstatus_finalview_base);

		bottomView.getViewTreeObserver().addOnPreDrawListener(
				new OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Runs once: the listener removes itself, stores the measured size and
						// returns true so this frame still draws.
						bottomView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						finalHeight = bottomView.getMeasuredHeight();
						finalWidth = bottomView.getMeasuredWidth();
						Log.d("test", "Height: " + finalHeight + " Width: "
								+ finalWidth);
						
						readyToPrepare = true;
						return true;
					}
				});
		
		// Paired with the unregister in onDestroy; the first call with 0 shows the current state
		// without the 20-second delay.
		PrintService.registerPrintStatusHandler(printStatusHandler);
		updatePrintingStatus(0);
	}

	Handler printStatusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Code 2 asks for confirmation of a firmware update; every other code goes through the
			// queue check.
			if (msg.what == 2) {
				showConfirmUpdateAlert();
			} else {
				updatePrintingStatus(msg.what);
			}
		}
	};

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_titlebar_close:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the prompt again on return to the activity while the service still waits for
		// confirmation.
		if (PrintService.isWaitingForFirmwareUpdateConfirmation())
			showConfirmUpdateAlert();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrintService.unRegisterPrintStatusHandler(printStatusHandler);
	}

	/**
	 * Starts the slide-down animation on v and makes it visible.
	 */
	public static void slideDown(final View v) {
		Animation a = AnimationUtils.loadAnimation(v.getContext(),
				R.anim.phonecase_printslidedown);
		v.startAnimation(a);
		v.setVisibility(View.VISIBLE);

	}

	void showConfirmUpdateAlert() {
		firmwareUpdating = true;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_connect_message);
		TextView tv = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
		tv.setText(getString(R.string.new_firmware_availabe) + "\r\n\r\n"
				+ getString(R.string.new_firmware_availabe_extra));
		try {

			TextView okButton = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					dialog.dismiss();
					PrintService.doFirmwareUpdateContinue();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Not cancelable, so the prompt closes only through the OK button, which lets the service
		// continue the update.
		dialog.setCancelable(false);
		dialog.show();
	}

	public void updatePrintingStatus(int messageType) {
		try {
			// A failure reading the queue is handled like an empty queue.
			jobs = PrintService.getPrintQueue().toArray();
		} catch (Exception e) {
			jobs = null;
		}

		// Only the head of the queue is tracked; the code goes on to handler, which delays
		// non-zero codes.
		if (jobs != null && jobs.length > 0) {
			selectedJob = ((PrintJob) jobs[0]);
			handler.sendEmptyMessage(messageType);
			return;
		}

		if (firmwareUpdating)
			firmwareUpdating = false;

		// With the queue empty, the service notification is hidden and cancelled unless an
		// unrecoverable error was received.
		if (!firmwareUpdating && !receivedUnrecoverableError) {
			if (PrintService.printService != null)
				PrintService.printService.hideNotification();

			try {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(PrintService.notificationID);
			} catch (Exception e) {
			}
		}
	}
	

	public void updateForJob(PrintJob job) {
		String printStatus = PrintService.getStatusTextForJob(PhonecasePrintStatus.this, job);

		this.phonecasePrintStatus.setText(printStatus);
		
		// In status 3, currentData[7] names the component being printed and a change rebuilds the
		// preview; a too-short array throws into the empty catch and leaves the preview as it was.
		if(job.statusParam1 == 3){
			try{
			int component = job.currentData[7];
			
				if(currentComponent != component){
					currentComponent = component;
					preparePreviewBitmap();
				}
		
			}
		catch(Exception e){
			
		}
		}
		
		// Builds the preview on the first status that arrives after layout; later calls reuse
		// original.
		if(original == null && readyToPrepare)
			preparePreviewBitmap();
		
		Log.d("test", "Updating job status: " + printStatus + " " + job.currentStatus + " " + job.statusParam1);
	}
	
	

	void preparePreviewBitmap(){

		// Nothing can be sized before the pre-draw listener has measured bottomView.
		if(finalWidth == 0 || finalHeight == 0)
			return;
		
		if(printBitmap == null){
			
			if(original == null){
				// Landscape images are turned 90 degrees so that the longer side is vertical.
				original = BitmapFactory.decodeFile(selectedJob.fileName);
				if(original.getWidth() > original.getHeight())
					original = BitmapUtils.rotateImage(original, 90);
			}

			printPreviewBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
			// Print area is the view height divided by 1.2, with a 3:4 width; a 1200-pixel-tall
			// view gives 1000 high and 750 wide.
			printPreviewHeight = (int)((float)finalHeight / 1.2f);
			printPreviewWidth = (printPreviewHeight * 3) / 4;

			printBitmap = BitmapUtils.getResizedImage(original,
					printPreviewWidth, printPreviewHeight, RequestSizeOptions.RESIZE_EXACT);
			topView.setImageBitmap(printBitmap);
			precutView.setImageBitmap(printBitmap);

			try{
				Bitmap base = BitmapFactory.decodeFile(getApplicationContext()
						.getCacheDir() + "/crop.png");

				base = BitmapUtils.getResizedImage(base, printPreviewWidth, printPreviewHeight, RequestSizeOptions.RESIZE_FIT);
				// Offsets centre the fitted crop image on the print image and are clamped at zero
				// when the crop is larger.
				int dx = (printBitmap.getWidth() - base.getWidth()) / 2;
				if(dx < 0) dx = 0;
				int dy = (printBitmap.getHeight() - base.getHeight()) / 2;
				if(dy < 0) dy = 0;

				for (int x = 0; x < base.getWidth(); x++) {
					for (int y = 0; y < base.getHeight(); y++) {
						int p = base.getPixel(x, y);
						// Fully transparent crop pixels take the print image's pixel at the
						// centred position, so the image shows through the cut-out.
						if ((p & 0xFF000000) == 0) {
							base.setPixel(x, y, printBitmap.getPixel(x + dx, y + dy));
						}
					}
				}
				finalViewBase.setImageBitmap(base);
			}
			catch(Exception e){
			}
			
			precutViewBase.setImageResource(R.drawable.paper_clipping_area); 

			progressBar.setVisibility(View.GONE);
		}

		if(currentComponent > -1){

			// Print image is centred horizontally in the full-width canvas and starts at the top.
			int phonecaseStartX = (finalWidth - printPreviewWidth) / 2;
			for (int x = 0; x < printPreviewWidth; x++) {
				for (int y = 0; y < printPreviewHeight; y++) {
					int componentVal = printBitmap.getPixel(x, y);
					if (currentComponent == 0) {
						// For component 0 the three steps keep the low (blue) byte and set alpha,
						// red and green to 0xFF: 0xFF123456 gives 0x56, then 0x56 - 0x100 =
						// 0xFFFFFF56.
						componentVal = ~componentVal & 0xFF;
						componentVal = 0xFF - componentVal;
						componentVal = componentVal - 0x100;
					}
					else if (currentComponent == 1) {
						// Component 1 keeps green and blue and forces alpha and red, so 0xFF123456
						// becomes 0xFFFF3456; other components copy the pixel unchanged.
						componentVal = ~componentVal & 0xFFFF;
						componentVal = 0xFFFF - componentVal;
						componentVal = componentVal - 0x10000;
					}
					printPreviewBitmap.setPixel(phonecaseStartX + x, y, componentVal);
				}
			}
			printPreviewView.setImageBitmap(printPreviewBitmap);
			// Replays the slide-down animation each time the preview is redrawn.
			slideDown(printPreviewView);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Code 0 refreshes the status text now; any other code starts a thread that sleeps 20
			// seconds and then posts 0, so each non-zero status is shown only after that delay.
			if(msg.what == 0){
				if(selectedJob != null)
					updateForJob(selectedJob);
				return;
			}
			
			new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						Thread.sleep(20 * 1000);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
					}
				}}).start();
		}
	};

}
