/*
 * Keeps one shared Bluetooth RFCOMM link to a printer whose name contains one of P2PService's
 * brand names. The constructor registers a receiver that sorts discovered matching devices into a
 * bonded list and a static unbonded list. Callers poll checkAndConnectToDevice: it first tries
 * every bonded match, then bonds with a chosen printer and restarts discovery, or, once a device
 * is remembered, only reconnects its socket. busyConnecting is raised during each connect attempt,
 * and while it is set, polling returns early and no connected device is reported. destroy
 * unregisters the receiver and clears the singleton.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTHandler {
    /**
     * Static so it can be read without an instance; filled by the receiver and emptied whenever
     * discovery is restarted.
     */
    public static ArrayList<BluetoothDevice> unBondedDevices = new ArrayList<BluetoothDevice>();
    static BTHandler btHandler = null;
    /**
     * The standard Serial Port Profile service UUID used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Set<BluetoothDevice> pairedDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket = null;
    private BluetoothDevice connectedBluetoothDevice = null;
    private Object lock = new Object();
    /**
     * Raised only for the length of a connect attempt and cleared in finally. It makes isBusy
     * true, makes checkAndConnectToDevice return immediately and makes getConnectedBluetoothDevice
     * return null.
     */
    private boolean busyConnecting = false;
    /**
     * Discovered devices that were already bonded when found and whose names match a brand name.
     */
    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();
    /**
     * Only ACTION_FOUND is acted on; the other registered actions are merely logged. Devices
     * without a name are ignored, and devices in the bonding state fall into neither list.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d("test", "BT: OnReceive " + intent);
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                try {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.d("test", "BTDevice found: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());
                        if (device.getName() != null && (device.getName().contains(P2PService.brandName) || device.getName().contains(P2PService.brandName1) || device.getName().contains(P2PService.brandName2))) {

                            // Remove-then-add keeps one entry per device (BluetoothDevice equality
                            // is by address) and moves a rediscovered device to the end.
                            if (availableDevices.contains(device)) {
                                availableDevices.remove(device);
                            }
                            availableDevices.add(device);
                        }
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        Log.d("test", "BTDevice available: " + device.getName() + " - " + device.getBluetoothClass() + ": " + device.getBondState() + ": " + device.getType() + ": " + device.getAddress());
                        if (device.getName() != null && (device.getName().contains(P2PService.brandName) || device.getName().contains(P2PService.brandName1) || device.getName().contains(P2PService.brandName2))) {
                            if (unBondedDevices.contains(device)) {
                                unBondedDevices.remove(device);
                            }
                            unBondedDevices.add(device);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    Context context;

    /**
     * Keeps the context for unregistering in destroy. Discovery starts here only for brand names
     * beginning with "Hi". With no adapter, startDiscovery throws; getBtHandler swallows that and
     * leaves btHandler null.
     */
    private BTHandler(Context context) {

        Log.d("test", "Creating BT handler");
        this.context = context;
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        if (P2PService.brandName.startsWith("Hi")) {
            bluetoothAdapter.startDiscovery();
        }
    }

    public static boolean isBusy() {
        if (btHandler != null) {
            return btHandler.busyConnecting;
        } else {
            return false;
        }
    }

    /**
     * Disables and re-enables the adapter with 500 ms pauses, blocking the caller for at least a
     * second. It does nothing if the adapter is already off.
     */
    public static void toggleBluetooth() {
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Log.d("test", "Toggling BT");
                BluetoothAdapter.getDefaultAdapter().disable();
                Thread.sleep(500);
                BluetoothAdapter.getDefaultAdapter().enable();
                Thread.sleep(500);
            } else {
                Log.d("test", "BT disabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null whenever P2PService is inactive, even if an instance exists. Otherwise it
     * creates the singleton lazily and swallows construction failures, which leave the result
     * null.
     */
    public static BTHandler getBtHandler(Context context) {
        if (P2PService.isActive() == false) {
            return null;
        }
        try {
            if (btHandler == null) {

                btHandler = new BTHandler(context);
            }
        } catch (Exception e) {
        }
        return btHandler;
    }

    public void cancelDiscovery() {
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Each teardown step is guarded on its own, so a null socket or an unregistered receiver does
     * not stop the rest. Clearing btHandler makes the next getBtHandler build a fresh instance.
     */
    public void destroy() {
        Log.d("test", "Destroying BT handler");

        try {
            bluetoothSocket.close();
        } catch (Exception e) {

        }
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
        btHandler = null;
        bluetoothSocket = null;
        connectedBluetoothDevice = null;
    }

    public ArrayList<BluetoothDevice> getAvailableDevices() {
        return availableDevices;
    }

    /**
     * If close throws, including on a null socket, the field keeps its old value.
     */
    public void closeSocket() {
        try {
            Log.d("test", "Closing bluetooth socket");
            bluetoothSocket.close();
            bluetoothSocket = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reconnects the remembered device when its socket is missing or disconnected. If the device
     * is no longer bonded, or anything fails (including a null connectedBluetoothDevice hitting
     * the log line), both the socket and the device are forgotten, so the next poll searches
     * again.
     */
    void connectBluetoothSocket() {
        try {
            if ((bluetoothSocket == null) || (bluetoothSocket.isConnected() == false)) {
                Log.d("test", "Connecting bluetooth socket..." + connectedBluetoothDevice.getName());


                if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    busyConnecting = true;
                    bluetoothSocket = connectedBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

                    // Blocks the calling thread until the link is up or an IOException ends the
                    // attempt.
                    bluetoothSocket.connect();
                    Log.d("test", "Bluetooth socket connected...");
                } else {
                    bluetoothSocket = null;
                    connectedBluetoothDevice = null;
                }

            }
        } catch (Exception e) {
            Log.d("test", "Could not connect to socket");
            bluetoothSocket = null;
            connectedBluetoothDevice = null;
        } finally {
            // Runs on every path, including the one where the socket was already connected and
            // nothing was attempted.
            busyConnecting = false;
        }
    }

    /**
     * Unlike connectBluetoothSocket, the device is remembered only after connect() succeeds. On
     * failure the half-open socket is closed, both fields are cleared and the adapter reference is
     * fetched again.
     */
    void openSocketForDevice(BluetoothDevice device) {
        try {
            busyConnecting = true;
            Log.d("test", "Opening bluetooth socket...");


            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

                bluetoothSocket.connect();
                connectedBluetoothDevice = device;
                Log.d("test", "Bluetooth socket connected...");
            } else {
                bluetoothSocket = null;
                connectedBluetoothDevice = null;
            }
        } catch (Exception e) {
            Log.d("test", "Could not connect to socket");
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (Exception e2) {

                }
            }
            e.printStackTrace();
            bluetoothSocket = null;
            connectedBluetoothDevice = null;


            // Refetching the default adapter replaces the stored reference before the next
            // attempt.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } finally {
            busyConnecting = false;
        }
    }

    /**
     * Returns at once while another connect is in progress. Example: with two bonded matching
     * printers, the first is tried; if its connect fails, bluetoothSocket is null and the loop
     * tries the second, stopping at the first success.
     */
    public void checkAndConnectToDevice() {
        String name;
        String address;
        if (busyConnecting == true)
            return;
        if ((connectedBluetoothDevice == null) || (connectedBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
            pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                name = device.getName();
                address = device.getAddress();

                Log.d("test", "BT Device found: " + name + ", " + address + ": " + device.getBluetoothClass() + ": " + device.getUuids());
                if (name != null && (name.contains(P2PService.brandName) || name.contains(P2PService.brandName1) || name.contains(P2PService.brandName2))) {
                    Log.d("test", "BT Device found: " + name + ", " + address + ": " + device.getBondState());
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        openSocketForDevice(device);
                        if (bluetoothSocket != null)
                            break;
                    }
                }
            }

            // No bonded printer could be connected. Only a discovered device whose name contains
            // P2PService.specificPrinter is considered. Bonding is started if the device is
            // neither bonding nor bonded, with a 3 s wait, and the loop stops after the first such
            // name match.
            if (connectedBluetoothDevice == null) {
                Log.d("test", "Available devices: " + availableDevices.size());
                for (BluetoothDevice device : availableDevices) {
                    try {

                        name = device.getName();
                        Log.d("test", "BT Device available: " + name + ", " + device.getAddress());
                        if (name != null && P2PService.specificPrinter != null && name.contains(P2PService.specificPrinter)) {
                            Log.d("test", "Auto bonding with device: " + name + " " + P2PService.specificPrinter);
                        } else {
                            continue;
                        }
                        if ((device.getBondState() != BluetoothDevice.BOND_BONDING) && (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                            device.createBond();
                            Thread.sleep(3000);
                        }
                        break;
                    } catch (Exception e) {
                    }
                }

                // Restarting discovery empties both lists so they refill with fresh ACTION_FOUND
                // results.
                if (P2PService.brandName.startsWith("Hi")) {
                    if (bluetoothAdapter.isDiscovering() == false) {
                        Log.d("test", "Starting discovery...");
                        availableDevices.clear();
                        unBondedDevices.clear();
                        bluetoothAdapter.startDiscovery();
                    }
                }
            }


        } else {

            // A device is remembered, so only its socket is re-established, and only if it is gone
            // or has dropped.
            if (bluetoothSocket == null) {
                if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                    connectBluetoothSocket();
            } else if (bluetoothSocket.isConnected() == false) {
                connectBluetoothSocket();
            }
        }

    }

    /**
     * May block while connecting. It still returns null when no device is remembered or the
     * connect fails.
     */
    public BluetoothSocket getBluetoothSocket() {
        if (bluetoothSocket == null)
            connectBluetoothSocket();
        return bluetoothSocket;
    }

    /**
     * Reports the device only while its socket is connected and no connect attempt is in progress.
     */
    public BluetoothDevice getConnectedBluetoothDevice() {
        if (busyConnecting == true)
            return null;
        if (bluetoothSocket != null && bluetoothSocket.isConnected() == true)
            return connectedBluetoothDevice;
        else return null;

    }
}
