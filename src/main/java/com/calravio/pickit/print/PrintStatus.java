/*
 * Shows the print queue as a swipeable carousel of job previews with bullet indicators, a status
 * line and one action button. PrintService pushes status codes into printStatusHandler, which is
 * registered in onCreate and unregistered in onDestroy. Code 2 asks the user to confirm a firmware
 * update. Every other code goes to updatePrintingStatus, which reloads the queue and rebuilds the
 * pages when the queue changed; otherwise it asks handler to redraw the selected job. The button's
 * current label decides whether a click resumes, removes a job, ends a firmware update or closes
 * the screen.
 */
package com.calravio.pickit.print;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.OnSwipeTouchListener;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("RtlHardcoded")
public class PrintStatus extends PickitActivity implements OnClickListener {

	/**
	 * Every bullet button gets this same id so onClick can tell bullets apart from layout buttons;
	 * each bullet's page index travels in its tag instead.
	 */
	static final int BUTTON_FLIPPER_BULLET = 1000;

	ViewFlipper flipper;
	LinearLayout bulletLayout;
	int buttonSize = 16;
	int buttonMargin = 0;
	/**
	 * Previous queue snapshot, compared element by element with the new one; starting as null
	 * makes the first non-empty queue always build the pages.
	 */
	Object[] lastJobs = null;
	List<Button> bullets = new ArrayList<Button>();
	PrintJob selectedJob = null;
	/**
	 * Index shared by bullets, jobs and the flipper's displayed child; changeItemSelected keeps
	 * the three in step.
	 */
	int currentItemSelected = 0;
	Button buttonCancel;
	TextView textView;
	/**
	 * Set while the firmware confirmation is in play, so the action button ends the update and
	 * purges jobs; cleared when an empty queue is seen.
	 */
	boolean firmwareUpdating = false;
	/**
	 * Nothing shown here clears it, so after one unrecoverable error an empty queue no longer
	 * shows the all-prints-done label.
	 */
	boolean receivedUnrecoverableError = false;
	Object[] jobs;
	/**
	 * Kept so repeated success statuses do not stack a second dialog while one is still showing.
	 */
	Dialog updateSuccessDialog = null;

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			// Message 0 means redraw now; the isFinishing check stops a late refresh from touching
			// a closing activity.
			if (msg.what == 0) {
				if (selectedJob != null && !isFinishing()) {
					updateForJob(selectedJob);
				}
			} else {
				// refresh the selected job again after a delay
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(20000);
							handler.sendEmptyMessage(0);
						} catch (Exception ex) {

						}
					}
				}).start();
			}
		}

	};

	/**
	 * The dialog cannot be cancelled, so the update continues only through the OK view, which
	 * dismisses it and calls doFirmwareUpdateContinue.
	 */
	void showConfirmUpdateAlert() {
		firmwareUpdating = true;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_connect_message);
		TextView ediText_dialog = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
		String str = getString(R.string.new_firmware_availabe) + "\r\n\r\n" + getString(R.string.new_firmware_availabe_extra);
		ediText_dialog.setText(str);
		try {
			TextView ok = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					PrintService.doFirmwareUpdateContinue();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		dialog.setCancelable(false);
		dialog.show();
	}

	Handler printStatusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other codes become the status argument of updatePrintingStatus, where 0 gives an
			// immediate redraw and any other value a delayed one.
			if (msg.what == 2) {
				showConfirmUpdateAlert();
			} else {
				updatePrintingStatus(msg.what);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on while the user watches print progress.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_print_status);

		ButtonWithText btn = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btn.setOnClickListener(this);
		btn = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btn.setVisibility(View.GONE);

		TextView titleView = (TextView) findViewById(R.id.textview_titlebar_text);
		titleView.setText(R.string.print_status);

		buttonSize = (int) getResources().getDimension(R.dimen.flipper_bullet_size);
		buttonMargin = (int) getResources().getDimension(R.dimen.flipper_bullet_space);
		bulletLayout = (LinearLayout) findViewById(R.id.layout_bullets_print_status);
		flipper = (ViewFlipper) findViewById(R.id.viewflipper_print_status);
		// Swipes only turn pages when there is more than one job, and animations are set on every
		// swipe because bullet taps clear them.
		flipper.setOnTouchListener(new OnSwipeTouchListener(this) {

			@Override
			public void onSwipeRight() {
				if (flipper.getChildCount() > 1) {
					flipper.setInAnimation(PrintStatus.this, R.anim.slide_in_left);
					flipper.setOutAnimation(PrintStatus.this, R.anim.slide_out_right);
					flipper.showPrevious();
					changeItemSelected();
				}
			}

			@Override
			public void onSwipeLeft() {
				if (flipper.getChildCount() > 1) {
					flipper.setInAnimation(PrintStatus.this, R.anim.slide_in_right);
					flipper.setOutAnimation(PrintStatus.this, R.anim.slide_out_left);
					flipper.showNext();
					changeItemSelected();
				}
			}
		});
		buttonCancel = (Button) findViewById(R.id.button_print_status_cancel);
		buttonCancel.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.textview_print_status);
		// Registered before the first refresh so pushes arriving from now on are received.
		PrintService.registerPrintStatusHandler(printStatusHandler);
		// Status 0 makes the initial redraw immediate rather than delayed.
		updatePrintingStatus(0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the confirmation again whenever the activity resumes while the service is still
		// waiting for it.
		if (PrintService.isWaitingForFirmwareUpdateConfirmation()) {
			showConfirmUpdateAlert();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrintService.unRegisterPrintStatusHandler(printStatusHandler);
	}

	/**
	 * The label is reset to Cancel first and then changed by job state. Example: a status command
	 * in recoverable error with param2 40 and param3 1 gives OK, param2 41 keeps Cancel, and any
	 * other param2 gives Resume.
	 */
	public void updateForJob(PrintJob job) {
		String status = PrintService.getStatusTextForJob(this, job);
		textView.setText(status);
		buttonCancel.setText(getString(R.string.cancel));
		// A firmware-update status with param1 of 1 clears the text and hides the button; the
		// dialog block below shows it again with the success label.
		if (job.currentStatus == PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS && job.statusParam1 == 1) {
			textView.setText("");
			buttonCancel.setVisibility(View.GONE);
		} else {
			if (job.currentStatus == PrintController.PPVP_CMD_STATUS) {
				if (job.statusParam1 == PrintController.PPVP_STATE_PRINTING) {
					buttonCancel.setVisibility(View.GONE);
				} else {
					buttonCancel.setVisibility(View.VISIBLE);
					if (job.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR) {
						if (job.statusParam2 == 41) {

						} else if (job.statusParam2 == 40 && job.statusParam3 == 1) {
							buttonCancel.setText(getString(R.string.ok));
						} else {
							buttonCancel.setText(getString(R.string.resume_print));
						}
					} else if (job.statusParam1 == PrintController.PPVP_STATE_UNRECOVERABLE_ERROR) {
						receivedUnrecoverableError = true;
					}
				}
			} else {
				// For other command codes the button hides once the status text contains 100%, and
				// also while preheating.
				if (status.contains("100%")) {
					buttonCancel.setVisibility(View.GONE);
				} else {
					if (job.currentStatus == PrintController.PPVP_CMD_PREHEATING) {
						buttonCancel.setVisibility(View.GONE);
					} else {
						buttonCancel.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// The same firmware-update condition, plus a check that no success dialog is already
		// showing, keeps each success report to one dialog.
		if (job.currentStatus == PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS && job.statusParam1 == 1 && (updateSuccessDialog == null || !updateSuccessDialog.isShowing())) {
			final Dialog dialog = updateSuccessDialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_connect_message);
			TextView ediText_dialog = (TextView) dialog.findViewById(R.id.textview_dialog_connect);
			String str = getString(R.string.update_successful) + "\r\n\r\n" + getString(R.string.turn_on_printer);
			ediText_dialog.setText(str);
			try {
				TextView ok = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirming success ends the update in the service and closes this
						// screen.
						dialog.dismiss();
						PrintService.updateFinished();
						finish();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			dialog.show();
			buttonCancel.setText(getString(R.string.success));
			buttonCancel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one page: the job image with a print-area outline stacked on top, plus a bullet whose
	 * tag is the page index.
	 */
	void addItem(PrintJob job, Integer tag) {
		RelativeLayout layout = new RelativeLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);

		ImageView imageView = new ImageView(this);
		ImageView areaView = new ImageView(this);

		// Square mode uses one square outline whatever the image orientation; otherwise
		// orientation and printer model choose among four outlines.
		if (ScrollViewFragment.squarePrinterMode) {
			imageView.setLayoutParams(params);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageURI(Uri.parse(job.fileName));

			areaView.setLayoutParams(params);
			areaView.setScaleType(ScaleType.FIT_CENTER);
			areaView.setImageResource(R.drawable.print_area_square);
		} else {
			imageView.setLayoutParams(params);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageURI(Uri.parse(job.fileName));

			areaView.setLayoutParams(params);
			areaView.setScaleType(ScaleType.FIT_CENTER);
			if (ImageUtils.isPortraitImage(this, job.fileName)) {
				if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
					areaView.setImageResource(R.drawable.print_area_portrait);
				} else {
					areaView.setImageResource(R.drawable.print_area_portrait_2inch);
				}
			} else {
				if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
					areaView.setImageResource(R.drawable.print_area_landscape);
				} else {
					areaView.setImageResource(R.drawable.print_area_landscape_2inch);
				}

			}
		}
		layout.addView(imageView);
		layout.addView(areaView);
		flipper.addView(layout);

		LinearLayout.LayoutParams lpBullet = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		lpBullet.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		Button buttonBullet = new Button(this);
		buttonBullet.setLayoutParams(lpBullet);
		buttonBullet.setBackgroundResource(R.drawable.bullet_unselected);
		buttonBullet.setId(BUTTON_FLIPPER_BULLET);
		buttonBullet.setTag(tag);
		buttonBullet.setOnClickListener(this);
		bullets.add(buttonBullet);
		bulletLayout.addView(buttonBullet);
	}

	/**
	 * Unmarks the old bullet, marks the one at the flipper's displayed child, takes the job at
	 * that index and posts 0 for an immediate redraw. Any exception, such as an index outside
	 * bullets or jobs, skips the remaining steps silently.
	 */
	void changeItemSelected() {
		try {
			bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_unselected);
			currentItemSelected = flipper.getDisplayedChild();
			bullets.get(currentItemSelected).setBackgroundResource(R.drawable.bullet_selected);
			selectedJob = (PrintJob) jobs[currentItemSelected];
			handler.sendEmptyMessage(0);
		} catch (Exception ex) {

		}
	}

	public void updatePrintingStatus(int status) {
		try {
			// The queue is copied to an array; any exception here counts as an empty queue.
			jobs = PrintService.getPrintQueue().toArray();
		} catch (Exception e) {
			jobs = null;
		}
		if (jobs == null || jobs.length <= 0) {
			// Clearing the flag here means the next check depends only on
			// receivedUnrecoverableError.
			if (firmwareUpdating) {
				firmwareUpdating = false;
			}
			if (!firmwareUpdating && !receivedUnrecoverableError) {
				//show all prints done message
				if (PrintService.printService != null) {
					PrintService.printService.hideNotification();
				}
				textView.setText("");
				buttonCancel.setVisibility(View.VISIBLE);
				buttonCancel.setText(getString(R.string.all_prints_done));
				try {
					NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					m.cancel(PrintService.notificationID);
				} catch (Exception ex) {

				}
			}
		} else {
			// Same jobs in the same order keep the existing pages, so the carousel position
			// survives refreshes.
			if (!Arrays.equals(lastJobs, jobs)) {
				bulletLayout.removeAllViews();
				bullets.clear();
				flipper.removeAllViews();
				int count = 0;
				for (Object job : jobs) {
					addItem((PrintJob) job, count);
					count++;
				}
				// A rebuilt queue always returns the selection to the first page.
				currentItemSelected = 0;
				changeItemSelected();
				lastJobs = jobs;
			} else {
				// Unchanged queue: re-read the job at the current index and forward the status, 0
				// redrawing now and anything else after the delay.
				selectedJob = (PrintJob) jobs[currentItemSelected];
				handler.sendEmptyMessage(status);
			}
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Bullet taps jump straight to the page with no animation.
		if (id == BUTTON_FLIPPER_BULLET) {
			Integer index = (Integer) v.getTag();
			flipper.setInAnimation(null);
			flipper.setOutAnimation(null);
			flipper.setDisplayedChild(index);
			changeItemSelected();
		}
		if (id == R.id.btn_titlebar_close) {
			finish();
		}

		if (id == R.id.button_print_status_cancel) {
			// During a firmware update the button ends the update and purges every queued job.
			if (firmwareUpdating) {
				PrintService.updateFinished();
				PrintService.purgeAllJobs();
			} else {
				if (jobs != null && jobs.length > 0) {
					// The label set by updateForJob chooses the action: Resume or OK sends resume
					// and hides the button until the next redraw.
					if (buttonCancel.getText().equals(getString(R.string.resume_print)) || buttonCancel.getText().equals(getString(R.string.ok))) {
						PrintService.sendResume();
						buttonCancel.setText(getString(R.string.cancel));
						buttonCancel.setVisibility(View.GONE);
					} else {
						if (buttonCancel.getVisibility() == View.VISIBLE) {
							Log.d("test", "Removing: " + currentItemSelected);
							try {
								// For the first page the service's current job is removed rather
								// than the snapshot entry; failures while removing are ignored.
								if (currentItemSelected == 0 && PrintService.getCurrentJob() != null) {
									PrintService.removePrintJob(PrintService.getCurrentJob());
								} else {
									PrintService.removePrintJob((PrintJob) jobs[currentItemSelected]);
								}
							} catch (Exception ex) {

							}
						}
					}
				} else {
					// With an empty queue the button reads all prints done, so clicking it clears
					// the notification and closes the screen.
					try {
						NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						m.cancel(PrintService.notificationID);
					} catch (Exception ex) {

					}
					finish();
				}
			}
		}

	}

}
