/*
 * Tracks in static, process-wide state whether any screen of the app is in the foreground. It runs
 * a poll every 5 seconds on the handler's thread that turns print job errors and firmware upgrade
 * results into modal dialogs on the current screen. Each screen is expected to call
 * activityResumed when it resumes and activityPaused when it pauses. Resume records the screen,
 * restarts the services when needed and schedules the poll; pause cancels the poll and clears the
 * screen. stillActive and getActivityVisible tell other code whether the app still counts as in
 * use, and a busy print service always counts. exitApp sets closeOnResume, so screens resumed
 * afterwards finish at once while it stays set.
 */
package com.calravio.pickit.application;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.AccessoryHandler;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

/**
 * Every member is static, so the state outlives single screens and is shared by all of them for
 * the life of the process.
 */
public class PickitApplication extends Application {

  public static boolean applicationActive;

  // how long after the last pause the app still counts as active (ms)
  public static int activeTimeout = 30*1000;
  /**
   * Set by exitApp; while true, activityResumed finishes each resuming screen right after channel
   * setup and skips the rest.
   */
  public static boolean closeOnResume;

  /**
   * Both flags are set elsewhere and consumed by the poll: a failure shows on the next tick, while
   * a success waits one extra delay first; each is cleared once consumed.
   */
  public static boolean showUpgradeSuccess;
  public static boolean showUpgradeFail;

  /**
   * True only between a resume and the next pause of a screen that is not AccessoryHandler; the
   * poll does work and reschedules itself only while this holds.
   */
  private static boolean activityVisible;
  static long lastPauseTime;
  static long lastVisibleTime;

  /**
   * showingDialog stops the error branch from stacking a second dialog; the button handlers reset
   * it when they dismiss.
   */
  static Dialog dialog;
  static boolean showingDialog;
  /**
   * new Handler() binds to the looper of the thread that initializes this class; the runnable
   * builds views, so that has to be the main thread.
   */
  static Handler timerHandler = new Handler ();
  /**
   * First half of a two-tick handshake for the success dialog, so the wait is done by reposting
   * instead of blocking the thread.
   */
  static boolean upgradeSuccessWaited;

  static DeviceButtonListener deviceButtonListener;

  /**
   * Null from a pause until the next resume; every dialog is built on it.
   */
  public static PickitActivity currentActivity;

    // polls the current print job and upgrade flags every 5 seconds while an activity is visible
    static Runnable timerRunnable = new Runnable() {
       @Override
      public void run() {
           // When no screen is visible the run ends without reposting, so the loop stays stopped
           // until activityResumed posts it again.
           if (activityVisible) {
               PrintJob printJob = PrintService.getCurrentJob();
               if (printJob != null) {
                   // Only a status reply that reports one of the two error states opens a dialog;
                   // other statuses leave any open dialog as it is, except status 3 below.
                   if (printJob.currentStatus == PrintController.PPVP_CMD_STATUS && (printJob.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR || printJob.statusParam1 == PrintController.PPVP_STATE_UNRECOVERABLE_ERROR)) {
                       if (!showingDialog) {
                           showingDialog = true;
                           String statusText = PrintService.getStatusTextForJob(currentActivity, printJob);
                           dialog = new Dialog(currentActivity);
                           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                           dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                           dialog.setContentView(R.layout.dialog_connect_message);
                           try {
                               TextView textViewConnect = ((TextView) dialog.findViewById(R.id.textview_dialog_connect));
                               textViewConnect.setText(statusText);

                               TextView imageViewDialogOk = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);

                               // A recoverable error also offers Cancel and a shop link; an
                               // unrecoverable one offers only OK.
                               if (printJob.statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR) {
                                   try {
                                       TextView imageViewDialogCancel = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_cancel);
                                       imageViewDialogCancel.setVisibility(View.VISIBLE);
                                       imageViewDialogCancel.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               dialog.dismiss();
                                               dialog = null;
                                               showingDialog = false;
                                               // Cancel tells the print service to abort after the
                                               // dialog state is cleared, so the next tick can open
                                               // a new dialog.
                                               PrintService.sendCancel();
                                           }
                                       });
                                   } catch (Exception e) {

                                   }
                                   try {
                                       dialog.findViewById(R.id.relativelayout_dialog_shop).setOnClickListener(new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v) {
                                               dialog.dismiss();
                                               dialog = null;
                                               showingDialog = false;
                                               String url = Constants.shopURL;
                                               Intent i = new Intent(Intent.ACTION_VIEW);
                                               i.setData(Uri.parse(url));
                                               currentActivity.startActivity(i);
                                           }
                                       });

                                       // If the layout has no shop view, the call above throws
                                       // first, so the ribbon and paper hint is appended only when
                                       // the link exists.
                                       textViewConnect.setText(statusText + currentActivity.getString(R.string.printacase_ribbon_paper_error));
                                   } catch (Exception e) {

                                   }

                                   // With this second parameter the OK button is hidden, which
                                   // leaves Cancel and the shop link as the only ways out.
                                   if (printJob.statusParam2 == 41)
                                       imageViewDialogOk.setVisibility(View.GONE);
                               }
                               // OK asks the print service to resume the job.
                               imageViewDialogOk.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       dialog.dismiss();
                                       dialog = null;
                                       showingDialog = false;
                                       PrintService.sendResume();
                                   }
                               });

                               // Not cancelable, so Back or a touch outside cannot close it and
                               // one of the buttons must be pressed.
                               dialog.setCancelable(false);

                               dialog.show();
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   }
                   else if (printJob.currentStatus == 3) {
                       if (showingDialog && dialog != null) {
                           dialog.dismiss();
                           dialog = null;
                           showingDialog = false;
                       }
                   }
               }

               if (showUpgradeSuccess) {
                   // the printer restarts first: come back after the wait (the UI thread must not sleep)
                   if (!upgradeSuccessWaited) {
                       upgradeSuccessWaited = true;
                       // Example: the flag is seen at t=0, the rerun is posted for 12000 ms, or
                       // 2000 ms in Bluetooth mode, and the return skips the normal 5 s repost, so
                       // only one run is pending. If a pause cancels it, the flag stays set and
                       // the next resume shows the dialog on its first tick.
                       if (!P2PService.useBluetoothMode)
                           timerHandler.postDelayed(this, 12000);
                       else
                           timerHandler.postDelayed(this, 2000);
                       return;
                   }
                   upgradeSuccessWaited = false;
                   showUpgradeSuccess = false;
                   Log.d("test", "showing firmware success dialog");

                   // The upgrade result replaces any dialog already on screen.
                   if (showingDialog && dialog != null) {
                       dialog.dismiss();
                       dialog = null;
                       showingDialog = false;
                   }
                   if (!showingDialog) {
                       showingDialog = true;
                       String statusText = PrintService.getStatusTextForJob(currentActivity, printJob);
                       dialog = new Dialog(currentActivity);
                       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                       dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                       dialog.setContentView(R.layout.dialog_connect_message);

                       TextView textViewConnect = ((TextView) dialog.findViewById(R.id.textview_dialog_connect));
                       textViewConnect.setText(statusText);

                       try {
                           TextView imageViewDialogOk = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
                           // OK exits the app instead of resuming anything.
                           imageViewDialogOk.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   showingDialog = false;
                                   exitApp();
                                   dialog.dismiss();
                               }
                           });

                           dialog.setCancelable(false);

                           dialog.show();
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
               if (showUpgradeFail) {
                   showUpgradeFail = false;

                   Log.d("test", "showing firmware fail dialog");

                   if (showingDialog && dialog != null) {
                       dialog.dismiss();
                       dialog = null;
                       showingDialog = false;
                   }
                   if (!showingDialog) {
                       showingDialog = true;
                       dialog = new Dialog(currentActivity);
                       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                       dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                       dialog.setContentView(R.layout.dialog_connect_message);
                       ((TextView) dialog.findViewById(R.id.textview_dialog_connect)).setText("Update failed: Connection Lost");
                       try {
                           ((TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok)).setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   showingDialog = false;
                                   dialog.dismiss();
                               }
                           });
                           dialog.setCancelable(false);

                           dialog.show();
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }
               // Normal cadence: one run every 5 s for as long as a screen is visible.
               timerHandler.postDelayed(this, 5000);
           }
        }
    };

  /**
   * Static, so channel setup runs once per process no matter how many screens resume.
   */
  static boolean channelsInitialized = false;

  public static void activityResumed(PickitActivity activity) {

      Log.d("test", "activityResumed: "+closeOnResume);

      if (!channelsInitialized) {

          // Runs before the closeOnResume check, so the channel exists even for a screen that
          // closes at once.
          initChannels(activity);
          channelsInitialized = true;
      }

    if (closeOnResume) {
        activity.finish();
        return;
    }

      // Both services are restarted together when the P2P service reports that it is no longer
      // active.
      if (!P2PService.isActive()) {
          Log.d("test", "P2PService not active anymore...");

          activity.startService(new Intent(activity, P2PService.class));
          activity.startService(new Intent(activity, PrintService.class));
      }

      // Each resume starts with an empty device list.
      P2PService.availableDevices.clear();

      deviceButtonListener = DeviceButtonListener.getInstance(activity);


    currentActivity = activity;

      // The loop is posted only when coming from a non-visible state, and removeCallbacks first
      // ensures at most one pending run.
      if (!activityVisible) {
          timerHandler.removeCallbacks(timerRunnable);
          timerHandler.postDelayed(timerRunnable, 5000);
      }

      Log.d("test", ":::" + PickitApplication.currentActivity.getClass() + ":" + AccessoryHandler.class);

      // Example: on an AccessoryHandler resume the loop is still posted, but activityVisible stays
      // false, so that first run returns without doing anything.
      if (PickitApplication.currentActivity.getClass() != AccessoryHandler.class) {
          activityVisible = true;
      } else {
          Log.d("test", "Activity not actually  visible");
      }

      lastVisibleTime = System.currentTimeMillis();


    Log.d("test", "resumed");
  }

  public static void activityPaused() {
      // Stops the poll before clearing the screen reference, so no pending run builds a dialog on
      // a screen that is going away.
      timerHandler.removeCallbacks(timerRunnable);
      activityVisible = false;
      // a screen that closes takes its dialog along: the next screen can show one (an error's comes back by itself)
      if (showingDialog && dialog != null && currentActivity != null && currentActivity.isFinishing()) {
          dialog.dismiss();
          dialog = null;
          showingDialog = false;
      }

      currentActivity = null;

    lastPauseTime = System.currentTimeMillis();

    Log.d("test", "paused");
  }

  /**
   * Example with nothing printing: after a pause at t=0, a query at 20000 ms gives 20000 ≤ 30000,
   * so true; at 31000 ms it gives false. A visible screen counts only once more than 1000 ms has
   * passed since its resume; before that, the pause window decides.
   */
  public static boolean stillActive() {

      if (PrintService.isBusy())
          return true;

      long time = System.currentTimeMillis();

      if (activityVisible && (time - lastVisibleTime) > 1000) {
          return true;
      }


    return time - lastPauseTime <= activeTimeout;
  }


  /**
   * Opens LandingActivity by component name with ShowGallery false. REORDER_TO_FRONT brings a
   * running instance forward rather than stacking a new one.
   */
  public static void startActivityWithGallery(Context context) {
      Intent i = new Intent();
      i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      i.setAction(Intent.ACTION_VIEW);
      i.putExtra("ShowGallery", false);
      i.setComponent(ComponentName.unflattenFromString(context.getPackageName() + "/com.calravio.pickit.LandingActivity"));
      context.startActivity(i);
  }

  public static boolean getActivityVisible() {
      // Unlike stillActive, this has no grace period: visible now or printing now.
      return activityVisible || PrintService.isBusy() ;
  }

  public static void exitApp() {
      Log.d("test", "Exiting app...");
      // A failure to cancel the print notification is ignored, so the flag and the finish still
      // happen.
      try {
          ((NotificationManager)currentActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PrintService.notificationID);
      } catch (Exception e) {

      }

      closeOnResume = true;
      currentActivity.finish();
  }

  static void initChannels(Context context) {
      // Notification channels exist only from API 26, and earlier versions post without them.
      if (Build.VERSION.SDK_INT < 26) {
          return;
      }

      Log.d("test", "Initializing channels");
      NotificationManager notificationManager =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


      // Low importance keeps the printing notification silent; posting to this id needs the
      // channel to exist first.
      NotificationChannel channel = new NotificationChannel("printing", "printing",
              NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("printing");
      notificationManager.createNotificationChannel(channel);
  }
}
