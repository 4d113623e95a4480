/*
 * Starts a background print controller automatically when P2PService reports exactly one suitable
 * printer. It reacts to P2PService device-list changes and device button events, which both go to
 * the same handler. A controller starts only if listening is enabled, the app is visible,
 * PrintService is idle and no controller is running. pauseListening force-stops the controller and
 * blocks new starts until resumeListening, which AccessoryHandler calls after opening an
 * accessory. getInstance must have run before the static accessors that use the singleton.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.List;

public class DeviceButtonListener {
    public static boolean listenOnWiFiAlso = false;
    static DeviceButtonListener deviceButtonListener;
    /**
     * Static so pause and resume work before any instance exists; starts out enabled.
     */
    static boolean isListening = true;
    List<P2PService.PrinterDevice> printerDeviceList;
    List<P2PService.PrinterDevice> printerList;
    Object lock = new Object();
    PickitActivity activity = null;
    PrintController pc = null;
    PrintJob job;
    Context context;
    /**
     * Every guard returns silently, and all exceptions are swallowed, so a skipped event is simply
     * retried on the next list change or button press.
     */
    Handler deviceListChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                synchronized (lock) {
                    if (P2PService.useAccessoryMode || P2PService.useBluetoothMode || listenOnWiFiAlso) {
                        if (!isListening)
                            return;
                        if (!PickitApplication.getActivityVisible())
                            return;
                        if (PrintService.isBusy())
                            return;

                        printerDeviceList = P2PService.availableDevices;
                        if ((pc == null) || (pc.isRunning() == false)) {
                            // Example: a list holding one USB printer starts a controller; two
                            // printers start nothing; a single Wi-Fi printer starts one only when
                            // listenOnWiFiAlso is set.
                            if (printerDeviceList.size() == 1 && (printerDeviceList.get(0).connectionType == P2PService.CONNECTION_TYPE_USB || printerDeviceList.get(0).connectionType == P2PService.CONNECTION_TYPE_BT || listenOnWiFiAlso)) {
                                Log.d("test", "Opening print controller...");
                                // The same job object is reused across controllers; only its
                                // address, device and connection type are overwritten.
                                if (job == null)
                                    job = new PrintJob();
                                job.address = printerDeviceList.get(0).address;
                                job.bluetoothDevice = printerDeviceList.get(0).bluetoothDevice;
                                job.connectionType = printerDeviceList.get(0).connectionType;
                                try {
                                    pc = new PrintController(context, job, printControllerHandler, null);
                                    pc.ignoreFirmware = true;
                                    pc.start();
                                } catch (Exception e) {
                                    // A failed construction or start leaves pc null so that the
                                    // next event tries again.
                                    pc = null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Given to each controller as its message target; every message is ignored.
     */
    public Handler printControllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Creates the job and registers for list changes only when a USB, Bluetooth or Wi-Fi listening
     * mode is on.
     */
    private DeviceButtonListener(Context context) {
        this.context = context;
        if (P2PService.useAccessoryMode || P2PService.useBluetoothMode || listenOnWiFiAlso) {
            job = new PrintJob();
            P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
        }
    }

    /**
     * The singleton holds the application context, while the latest activity is kept for button
     * callbacks. Each call registers the same handler for both list changes and button presses.
     */
    public static DeviceButtonListener getInstance(PickitActivity activity) {
        if (deviceButtonListener == null) {
            deviceButtonListener = new DeviceButtonListener(activity.getApplicationContext());
        }
        deviceButtonListener.activity = activity;
        P2PService.registerDeviceListChangeHandler(deviceButtonListener.deviceListChangedHandler);
        P2PService.registerDeviceButtonHandler(deviceButtonListener.deviceListChangedHandler);
        return deviceButtonListener;
    }

    /**
     * Stops and drops any running controller before blocking new starts.
     */
    public static void pauseListening() {
        if (deviceButtonListener != null) {
            if (deviceButtonListener.pc != null) {
                deviceButtonListener.pc.forceStop();
                deviceButtonListener.pc = null;
            }
        }
        isListening = false;
    }

    public static void resumeListening() {
        isListening = true;
    }

    /**
     * Forwards a printer button press to the most recently registered activity; failures are only
     * printed.
     */
    public static void notifyEasyButtonPressed() {
        if (deviceButtonListener != null && deviceButtonListener.activity != null) {
            try {
                deviceButtonListener.activity.printButtonPressedEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws NullPointerException if getInstance has never run; isActive behaves the same way.
     */
    public static PrintController getPrintController() {
        return deviceButtonListener.pc;
    }

    public static boolean isActive() {
        if (deviceButtonListener.pc != null && deviceButtonListener.pc.readyforFileGet)
            return true;
        return false;
    }

    /**
     * Tolerates a missing singleton or controller, since each step's exception is caught. It sets
     * the controller's forceCloseBTSocket flag before force-stopping it, then drops it.
     */
    public static void forceStop() {

        try {
            if (deviceButtonListener.pc != null) {
                deviceButtonListener.pc.forceCloseBTSocket = true;
                deviceButtonListener.pc.forceStop();
            }
        } catch (Exception e) {

        }
        try {
            deviceButtonListener.pc = null;
        } catch (Exception e) {

        }

    }


}
