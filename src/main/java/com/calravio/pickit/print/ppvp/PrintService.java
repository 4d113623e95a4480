/*
 * Runs the app's print queue as an Android service. Static methods let callers add, remove or
 * purge jobs. A PrintThread started in onCreate polls checkPrintQueue every 500 ms; that method
 * runs the head job through a PrintController and blocks until the controller thread ends. The
 * controller reports progress to printControllerHandler, which forwards each message code to every
 * registered status handler and refreshes the notification. Job state sits in static fields shared
 * by the polling thread and callers, and the static methods that use printService need onCreate to
 * have run first.
 */
package com.calravio.pickit.print.ppvp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.print.PrintStatus;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class PrintService extends Service
{
	/**
	 * Returned from onBind, so bound clients can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set in onCreate and cleared in onDestroy; static methods reach the handler and system
	 * services through it.
	 */
	public static PrintService printService;
	/**
	 * The head is the job being printed. It stays queued until checkPrintQueue finishes it, so the
	 * queue size includes the running job.
	 */
	private static Queue<PrintJob> printQueue = new LinkedList<PrintJob>();
	/**
	 * Reassigned from peek on every poll, so it is null whenever the queue is empty.
	 */
	private static PrintJob currentJob = null;
	private static boolean serviceActive = false;
	/**
	 * A set, so registering the same handler twice still delivers each message to it once.
	 */
	private static HashSet<Handler> printStatusHandlers = new HashSet<Handler>();
	private static boolean printIsInProgress;
	/**
	 * Non-null while a controller runs. After a job it is kept if more jobs are queued, so isBusy
	 * stays true between back-to-back jobs.
	 */
	private static PrintController pc = null;
	private static boolean waitingForFirmwareUpdateConfirmation = false;
	private static boolean updatingFirmware = false;
	
	public static boolean isWaitingForFirmwareUpdateConfirmation()
	{
		return waitingForFirmwareUpdateConfirmation;
	}
	
	/**
	 * True from controller creation until the queue drains or a job fails, not only while data is
	 * moving.
	 */
	public static boolean isBusy()
	{
		if (pc != null)
			return true;
		return false;
	}
	
	/**
	 * Marks updatingFirmware before resuming, so checkPrintQueue keeps waiting after the
	 * controller thread ends. Without a controller it only clears the waiting flag.
	 */
	public static void doFirmwareUpdateContinue()
	{
		Log.d("test", "Continuing firmware update...");
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
		{
			updatingFirmware = true;
			pc.resumeFirmwareUpdate();
		}
	}
	
	/**
	 * Declining ends the controller with forceStop. updatingFirmware is left as it was.
	 */
	public static void stopFirmwareUpdateContinue()
	{
		waitingForFirmwareUpdateConfirmation = false;
		if (pc != null)
			pc.forceStop();
	}
	
	/**
	 * Built with the no-argument Handler constructor, so messages are handled on the looper of the
	 * thread that created the service.
	 */
	public Handler printControllerHandler = new Handler() 
    {
    	@Override
        public void handleMessage(Message msg)
        {
    		// The flag is set before handlers are notified, so a handler reacting to code 2
    		// already sees isWaitingForFirmwareUpdateConfirmation return true.
    		if (msg.what == 2)
    			waitingForFirmwareUpdateConfirmation = true;
    		
    		// Only the message code is forwarded; arg1, arg2 and obj are dropped.
    		for (Handler h : printStatusHandlers)
    		{
    			h.sendEmptyMessage(msg.what);
    		}
    		
    		showNotification();
        }
    };
	
	/**
	 * checkPrintQueue blocks for a whole job, so the 500 ms sleep only spaces polls while idle or
	 * between jobs. Any exception ends the loop for good.
	 */
	public class PrintThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while (serviceActive)
				{
					checkPrintQueue();
					Thread.sleep(500);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	} 
	
	// Lets clients bound to the service get at the service instance directly.
	public class LocalBinder extends Binder
	{
		PrintService getService()
		{
			// Return this instance so clients can call public methods
			return PrintService.this;
		}
	}
	
	public static void registerPrintStatusHandler(Handler phandler)
	{
		printStatusHandlers.add(phandler);
	}

	public static void unRegisterPrintStatusHandler(Handler phandler)
	{
		printStatusHandlers.remove(phandler);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * The instance is published before the thread starts, because checkPrintQueue needs
	 * printService for the power manager and the handler.
	 */
	@Override
	public void onCreate()
	{
		printService = this;
		serviceActive = true;
		Utils.unpackZipToCache(this, "collage_3inch");
		Utils.unpackZipToCache(this, "collage_4inch");
		// Run continuously
		PrintThread pt = new PrintThread();
		pt.start();
		serviceActive = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("PrintService", "Received start id " + startId + ": " + intent);

		// Not recreated by the system if it gets killed
		return START_NOT_STICKY;
	}

	/**
	 * Asks the controller to stop and joins it before clearing the queue. serviceActive false ends
	 * the PrintThread loop at its next check.
	 */
	@Override
	public void onDestroy()
	{
		Log.d("PrintService", "Destroy called");
		try
		{
			if (pc != null)
			{
				pc.stopThread = true;
				pc.join();
				pc = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		printQueue.clear();
		hideNotification();
		printService = null;
		serviceActive = false;
	}
	
	public static boolean printInProgress()
	{
		return printIsInProgress;
	}
	
	/**
	 * For the running job, only the reference is cleared and the controller told to stop;
	 * checkPrintQueue takes the job off the queue after the join. Message 0 refreshes listeners
	 * and the notification.
	 */
	public static void removePrintJob(PrintJob job)
	{
		try {
			if (job == currentJob) {
				currentJob = null;
				if (pc != null) {
					pc.stopThread = true;
				}
			} else {
				printQueue.remove(job);
			}
			printService.printControllerHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the queue, including the running job, and asks the controller to stop. Any exception
	 * is ignored.
	 */
	public static void purgeAllJobs()
	{
		try
		{
			printQueue.clear();
			currentJob = null;
			if (pc != null)
				pc.stopThread = true;
			printService.printControllerHandler.sendEmptyMessage(0);
		} catch (Exception e)
		{}
	}
	
	/**
	 * Any nonzero specialModeFlag becomes specialMode 10; zero stays 0. Device address, connection
	 * type and Bluetooth device are copied into the job.
	 */
	public static void addPrintJob(String pathName, int numCopies, P2PService.PrinterDevice pd, int specialModeFlag)
	{
		PrintJob pj = new PrintJob();
		
		pj.fileName = pathName;
		pj.numCopies = numCopies;
		pj.address = pd.address;
		pj.connectionType = pd.connectionType;
		pj.bluetoothDevice = pd.bluetoothDevice;
		if (specialModeFlag != 0)
		{
			pj.specialMode = 10;
		}
		else
		{
			pj.specialMode = 0;
		}
		
		printQueue.add(pj);
		// Message 0 makes the notification show the new queue count.
		printService.printControllerHandler.sendEmptyMessage(0);
		Log.d("test", "adding job to queue " + pathName + ", " + numCopies + ", " + pd.address);
	}
	
	/**
	 * With no controller, the null dereference is caught, so the call does nothing.
	 */
	public static void sendResume()
	{
		try
		{
			pc.sendResume = true;
		} catch (Exception e)
		{
			// Failure, not printing
		}
	}

	public static void sendCancel()
	{
		try
		{
			pc.forceStop();
		} catch (Exception e)
		{
			// Failure, not printing
		}
	}
	
	/**
	 * Returns the live queue itself, which the polling thread also changes.
	 */
	public static Queue<PrintJob> getPrintQueue()
	{
		return printQueue;
	}
	
	public static PrintJob getCurrentJob()
	{
		return currentJob;
	}

	/**
	 * One fixed id, so notify replaces the previous notification and cancel removes it.
	 */
	public static final int notificationID = 56065;
	
	/**
	 * Hidden when nothing is queued or running. The title counts queued jobs, showing at least 1.
	 */
	@SuppressWarnings("deprecation")
	public void showNotification() {
		try
		{
			String statusText;
			if (currentJob == null && printQueue.size() == 0) {
				hideNotification();
				return;
			}
			statusText = getStatusTextForJob(this, currentJob);
			int numQueue = printQueue.size();
			if (numQueue == 0)
				numQueue = 1;
			NotificationCompat.Builder notification = new NotificationCompat.Builder(
					this, "printing").setSmallIcon(R.drawable.icon)
					.setContentTitle(
							getString(R.string.app_name) + ": " + numQueue + " " + getString(R.string.prints_in_queue))
					.setContentText(statusText).setOngoing(true)
					.setAutoCancel(false);
			
			// On the last job, a success status turns the notification into a dismissible "all
			// done" one. A failure while reading the job, such as a null currentJob, ends the same
			// way.
			if (printQueue.size() == 0) {
				try {
					if (currentJob.currentStatus == PrintController.PPVP_CMD_STATUS
							&& currentJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS) {
						notification
								.setContentTitle(
										getString(R.string.app_name) + ": " + getString(R.string.all_prints_done));
						notification.setOngoing(false).setAutoCancel(true);
					}
				} catch (Exception e)
				{
					// Suppress
					notification
							.setContentTitle(
									getString(R.string.app_name) + ": " + getString(R.string.all_prints_done));
					notification.setOngoing(false).setAutoCancel(true);
				}
			}
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, PrintStatus.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id allows updating the notification later on.
			mNotificationManager.notify(notificationID, notification.build());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void hideNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}
	
	/**
	 * Starts from the plain "printing" text and returns it for a null job or unmatched codes.
	 * currentStatus picks the command; for the status command, statusParam1 picks the state.
	 */
	public static String getStatusTextForJob(Context activity, PrintJob pj)
	{
		String statusText = activity.getString(R.string.printing);
		if (pj != null)
		{
			switch (pj.currentStatus)
			{
			case PrintController.PPVP_CMD_STATUS:
				// Print job state, detailed by statusParam1
				switch (pj.statusParam1)
				{
				case PrintController.PPVP_STATE_WAITING_FOR_JOB:
					statusText = activity.getString(R.string.starting_print);
					break;
				case PrintController.PPVP_STATE_WAITING_FOR_DATA:
					statusText = activity.getString(R.string.transferring);
					break;
				case PrintController.PPVP_STATE_PRINTING:
					// Printing job in progress
					statusText = activity.getString(R.string.printing) + " " + pj.statusParam2 + "/" + pj.numCopies;
					try
					{
						// Byte 7 of currentData picks the pass text: 0 yellow, 1 magenta, 2 cyan,
						// 3 overcoat, anything else yellow. If the array is missing or too short,
						// the plain text stays, e.g. statusParam2 2 and numCopies 3 give "printing
						// 2/3".
						if (pj.currentData[7] == (byte)0)
							statusText = activity.getString(R.string.printing_yellow) + " " + pj.statusParam2 + "/" + pj.numCopies;
						else if (pj.currentData[7] == (byte)1)
							statusText = activity.getString(R.string.printing_magenta) + " " + pj.statusParam2 + "/" + pj.numCopies;
						else if (pj.currentData[7] == (byte)2)
							statusText = activity.getString(R.string.printing_cyan) + " " + pj.statusParam2 + "/" + pj.numCopies;
						else if (pj.currentData[7] == (byte)3)
							statusText = activity.getString(R.string.printing_overcoat) + " " + pj.statusParam2 + "/" + pj.numCopies;
						else
							statusText = activity.getString(R.string.printing_yellow) + " " + pj.statusParam2 + "/" + pj.numCopies;
						
						Log.d("test", "Printing: " + activity.getString(R.string.printing) + " " + pj.statusParam2 + "/" + pj.numCopies + ":" + pj.currentData[7]);
					} catch (Exception e)
					{
						// Failed to determine status, out of bounds, etc.
						
					}
					break;
				case PrintController.PPVP_STATE_RECOVERABLE_ERROR:
					// statusParam2 holds the error code and statusParam3 refines codes 20 and 40.
					// Some branches append to the "Error: " prefix, others replace it. An unlisted
					// code gives "Error: " plus the restart text.
					statusText = activity.getString(R.string.error) + ": ";
					Log.d("test", "Error: " + pj.currentStatus + ", " + pj.statusParam1 + ", " + pj.statusParam2 + ", " + pj.statusParam3);
					if (pj.statusParam2 == 3 || pj.statusParam2 == 1)
						statusText = activity.getString(R.string.replace_cartridge);
					else if (pj.statusParam2 == 4 || pj.statusParam2 == 27)
					{
						statusText += activity.getString(R.string.paper_jammed) + ". " + activity.getString(R.string.restart_printer);
					}
					else if (pj.statusParam2 == 20)
					{
						if (pj.statusParam3 == 2)
						{
							statusText = activity.getString(R.string.pickup_failed_error);
						}else
						{
							statusText = activity.getString(R.string.replace_cartridge);
						}
					}
					else if (pj.statusParam2 == 21)
					{
						statusText = activity.getString(R.string.replace_cassette);
					}
					else if (pj.statusParam2 == 22)
					{
						statusText = activity.getString(R.string.insert_cartridge);
					}
					else if (pj.statusParam2 == 23)
					{
						statusText = activity.getString(R.string.insert_cassette);
					}
					else if (pj.statusParam2 == 28)
					{
						statusText = activity.getString(R.string.replace_cartridge);
					}
					else if (pj.statusParam2 == 41)
					{
						statusText = activity.getString(R.string.battery_low);
					}
					else if (pj.statusParam2 == 42)
					{
						statusText += activity.getString(R.string.temperature_error);
					}
					else if (pj.statusParam2 == 40)
					{
						if (pj.statusParam3 == 0)
						{
							statusText = activity.getString(R.string.paper_tray_not_empty);
						} else
						{
							statusText = activity.getString(R.string.paper_tray_not_empty_confirm);
						}
					}
					else
					{
						statusText += activity.getString(R.string.restart_printer);
					}
					break;
				case PrintController.PPVP_STATE_UNRECOVERABLE_ERROR:
					statusText = activity.getString(R.string.error) + ": " + activity.getString(R.string.restart_printer) + ". Make sure cartridge is inserted fully.";
					break;
				case PrintController.PPVP_STATE_PRINT_SUCCESS:
					// Success
					statusText = activity.getString(R.string.success);
					break;
				// Literal statusParam1 values with their own texts.
				case 9:
				case 11:
					statusText = activity.getString(R.string.insert_pano_cartridge);
					break;
				case 10:
					statusText = activity.getString(R.string.replace_cartridge);
					break;
				}
				break;
			case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
				// Float division, then truncated: 512 of 2048 gives 25%. A zero total does not
				// throw; the result casts to 0 or Integer.MAX_VALUE.
				float pct2t = (float)pj.dataTransferred / pj.dataTotalSize * 100;
				statusText = activity.getString(R.string.transferring) + " (" + (int)pct2t + "%)";
				break;
			case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:
				float pct2 = (float)pj.dataTransferred / pj.dataTotalSize * 100;
				// extraInfo is appended directly after the firmware text, with no separator.
				statusText = activity.getString(R.string.updating_firmware) + pj.extraInfo + ". " + activity.getString(R.string.transferring) + " (" + (int)pct2 + "%)";
				break;
			case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
				// A statusParam1 of 1 shows success plus the restart text; any other value still
				// reads as updating.
				if (pj.statusParam1 == 1)
				{
					statusText = activity.getString(R.string.success) + ", " + activity.getString(R.string.restart_printer);
				} else
				{
					statusText = activity.getString(R.string.updating_firmware);
				}
				
				break;
			case PrintController.PPVP_CMD_PREHEATING:
				// Only the comparison of statusParam1 with statusParam2 decides between the two
				// texts.
				if (pj.statusParam1 > pj.statusParam2)
					statusText = activity.getString(R.string.temperature_high);
				else
					statusText = activity.getString(R.string.printing_warming_up);
				break;
			}
		}
		return statusText;
	}

	/**
	 * Ends checkPrintQueue's post-job wait loop at its next one-second check.
	 */
	public static void updateFinished()
	{
		updatingFirmware = false;
	}

	/**
	 * Does nothing and returns true when the queue is empty. Otherwise it pauses the button
	 * listener, holds a partial wake lock for the whole job and runs the controller synchronously.
	 */
	public static boolean checkPrintQueue()
	{
		PowerManager.WakeLock wakeLock = null;
		try
    	{
			currentJob = printQueue.peek();
			if (currentJob != null)
			{
				printIsInProgress = true;
				DeviceButtonListener.pauseListening();
				PowerManager mgr = (PowerManager) printService.getSystemService(Context.POWER_SERVICE);
			    wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			    wakeLock.acquire();
			    Thread.sleep(200);
				Log.d("test", "printing " + currentJob.fileName + ", " + currentJob.numCopies + ", " + currentJob.address);
				byte[] d = Utils.readFile(currentJob.fileName);
				// Pad short print data to the minimum size
				if (d.length < 0x8400)
				{
					byte[] d2 = new byte[0x8400];
					System.arraycopy(d, 0, d2, 0, d.length);
					d = d2;
					d2 = null;
				}
				pc = new PrintController(printService, currentJob, printService.printControllerHandler, d);
				pc.start();
				pc.join();
				// After the controller ends, a running firmware update is awaited for up to 1200
				// seconds, or 600 over Bluetooth, checking once per second.
				int waitCount = 1200;
				try
				{
					if (currentJob.connectionType == P2PService.CONNECTION_TYPE_BT)
						waitCount = 600;
				} catch (Exception e)
				{
					
				}
				while (updatingFirmware && waitCount > 0)
				{
					Thread.sleep(1000);
					waitCount--;
				}
				// The listener resumes only if the update finished within the wait.
				if (!updatingFirmware)
					DeviceButtonListener.resumeListening();
				updatingFirmware = false;
				try
				{
					// Skipped when removePrintJob or purgeAllJobs cleared currentJob during the
					// job.
					if (currentJob != null)
					{
						new File(currentJob.fileName).delete();
						currentJob = null;
					}
				} catch (Exception e)
				{
				}
				try
				{
					// If the queue was emptied meanwhile, remove throws and the catch still clears
					// pc.
					printQueue.remove();
					if (printQueue.isEmpty())
						pc = null;
					printService.printControllerHandler.sendEmptyMessage(0);
				} catch (Exception e)
				{
					pc = null;
				}
				wakeLock.release();
				printIsInProgress = false;
			}
			return true;	
    	} catch (Exception e)
    	{
    		// On failure, cleanup releases the wake lock, deletes the job file, drops the job,
    		// clears the controller and resumes the button listener. PrintThread ignores the false
    		// result.
    		e.printStackTrace();
    		if (wakeLock != null)
    			wakeLock.release();
    		if (currentJob != null)
			{
    			new File(currentJob.fileName).delete();
    			printQueue.remove(currentJob);
				currentJob = null;
				printService.printControllerHandler.sendEmptyMessage(0);
			}
			pc = null;
    		printIsInProgress = false;
    		DeviceButtonListener.resumeListening();
    		return false;
    	}
	}
}
