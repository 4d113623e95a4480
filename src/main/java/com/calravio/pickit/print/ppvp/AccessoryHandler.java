/*
 * Manages a single static USB accessory connection (a USBData) for the whole app, with every
 * static method serialized on one shared lock. registerPermission must run first to obtain the
 * UsbManager. checkAccessories then inspects the attached accessory, asks for permission or opens
 * it, and tears the link down when nothing is attached. stop() records when it ran so that
 * reopening is held off for two seconds. The activity part only hands its work to a Handler on
 * resume, then finishes.
 */
package com.calravio.pickit.print.ppvp;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;

public class AccessoryHandler extends PickitActivity {
    public static UsbManager mUsbManager;
    public static PendingIntent mPermissionIntent;
    public static boolean waitingForPermission = false;
    public static boolean permissionSet = false;
    /**
     * Wall-clock millis of the last stop(); checkAccessories refuses to reopen until more than
     * 2000 ms have passed since then.
     */
    public static long lastStoppedTime = 0;
    /**
     * Shared monitor guarding usbData and mUsbManager across every static entry point.
     */
    static Object lock = new Object();
    static USBData usbData;
    /**
     * Posted to by onResume: relaunches the gallery screen only when the app reports it is no
     * longer active, then always finishes this activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("test", "ACCESSORY HANDLER: " + PickitApplication.stillActive() + " " + PrintService.isBusy() + " " + PickitApplication.getActivityVisible());
            try {
                if (!PickitApplication.stillActive()) {
                    PickitApplication.startActivityWithGallery(AccessoryHandler.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    };

    /**
     * Clears the running flag, then closes and stops the connection. Any exception, including one
     * from a null usbData, is swallowed, so the reference reset and the timestamp always happen.
     */
    public static void stop() {
        synchronized (lock) {
            try {
                usbData.running = false;
                usbData.close();

                usbData.stop();

            } catch (Exception e) {
            }
            usbData = null;
            lastStoppedTime = System.currentTimeMillis();
        }
    }


    /**
     * Acts only when there is no live connection. It stops any stale USBData, then builds a fresh
     * one on the accessory's file descriptor, starts it and re-enables DeviceButtonListener. It is
     * called with lock already held, and Java monitors are reentrant, so the nested synchronized
     * block does not block.
     */
    private static void openAccessory(UsbAccessory accessory) {
        synchronized (lock) {
            if (usbData == null || usbData.running == false) {
                try {
                    Log.d("test", "openAccessory: " + accessory);
                    if (usbData != null) {
                        usbData.stop();
                    }
                    usbData = null;

                    System.gc();

                    usbData = new USBData();
                    usbData.pfd = mUsbManager.openAccessory(accessory);
                    usbData.start();

                    DeviceButtonListener.resumeListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the UsbManager only while no connection and no manager exist. Until this runs,
     * checkAccessories fails on a null mUsbManager and just prints the exception.
     */
    public static void registerPermission(Context context) {
        synchronized (lock) {
            try {
                if ((usbData == null) && (mUsbManager == null)) {
                    mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * Only the first listed accessory is considered. A null or empty list calls stop(). The
     * manufacturer must exactly match one of the accepted strings (case-sensitive); a null
     * manufacturer throws and ends in the catch.
     */
    public static void checkAccessories(Context context, boolean tryToOpen) {
        synchronized (lock) {

            try {
                UsbAccessory[] accessories = mUsbManager.getAccessoryList();
                int accessoryCount = ((accessories == null) ? 0 : accessories.length);
                if (accessoryCount > 0) {

                    Log.d("test", "found accessory" + accessories[0]);
                    if ((accessories[0].getManufacturer().compareTo(P2PService.manufacturer) == 0) ||
                            (accessories[0].getManufacturer().compareTo("Calravio") == 0) ||
                            (accessories[0].getManufacturer().compareTo("VuPoint") == 0) ||
                            (accessories[0].getManufacturer().compareTo("SharperImage") == 0) ||
                            (accessories[0].getManufacturer().compareTo("Sharper Image") == 0)) {
                        if (mUsbManager.hasPermission(accessories[0])) {
                            if (tryToOpen == true) {
                                // Example: stop() at 10000 ms and a check at 11500 ms gives 1500,
                                // which is not over 2000, so the accessory is not opened until a
                                // check after 12000 ms.
                                if (System.currentTimeMillis() - lastStoppedTime > 2000) {
                                    Log.d("test", "Permission exists!!");
                                    openAccessory(accessories[0]);
                                }
                            }
                        } else {
                            Log.d("test", "Waiting for permission...");
                            // Without permission, the system prompt is raised using
                            // mPermissionIntent; the connection is opened on a later check once
                            // permission is granted.
                            mUsbManager.requestPermission(accessories[0], mPermissionIntent);
                        }
                    } else {
                        Log.d("test", "This is not the accessory we are looking for?");
                    }
                } else {
                    stop();
                }


            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "Accessory handler activity");
        // Defers the relaunch-or-finish decision to the handler instead of doing it inline here.
        handler.sendEmptyMessage(0);
    }

    /**
     * True only while a USBData exists and its own running flag is still set.
     */
    public static boolean running() {
        synchronized (lock) {
            if ((usbData != null) && (usbData.running == true))
                return true;
            else return false;
        }
    }

    /**
     * Locks both the class and lock. Unlike stop(), this keeps the usbData reference and leaves
     * lastStoppedTime untouched.
     */
    public static synchronized void close() {
        synchronized (lock) {
            Log.d("test", "AccessoryHandler close()");
            if (usbData != null)
                usbData.close();
        }
    }

    /**
     * Any failure, including a null usbData, is swallowed, so callers cannot tell whether the
     * connection was attempted.
     */
    public static synchronized void connectToServer() {
        synchronized (lock) {
            try {
                usbData.connectToServer();
            } catch (Exception e) {

            }
        }
    }
}
