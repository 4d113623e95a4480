/*
 * Keeps a shared list of reachable printers up to date. A background loop polls a USB accessory,
 * Wi-Fi and Wi-Fi Direct scans, or Bluetooth, depending on static mode flags. The loop in
 * DeviceDiscoveryThread drives checkForDevices, checkWiDi and checkForBTDevices. Each of these
 * rebuilds or merges entries in availableDevices, ages them out through correctDeviceList, and
 * signals registered list-change handlers with an empty message. Wi-Fi Direct discovery results
 * come back through the handler field, which filters peers and calls startConnection when exactly
 * one matches. Most state is static and shared with other classes through the single live instance
 * in p2pService, so onCreate must run before any scan uses it.
 */
package com.calravio.pickit.print.ppvp;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.other.SalesTrackService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class P2PService extends Service{

	public static int printerType=20;
	/**
	 * Shared printer list read by the UI and written by the discovery thread and scan threads;
	 * writers in this class lock on the list itself before changing it.
	 */
	public static List<PrinterDevice> availableDevices = new ArrayList<P2PService.PrinterDevice>();
	/**
	 * Wi-Fi Direct peers that passed the name filter in handler; it is replaced on each discovery
	 * message and cleared when a connection succeeds, fails or is cancelled.
	 */
	public static List<Object> p2pList = new ArrayList<Object>();
	/**
	 * Held as Object and cast to P2PReceiver or BroadcastReceiver where used; it stays null while
	 * disableWifiWidi is true and after destroyP2PReceiver, and the discovery loop recreates it
	 * when it finds it null.
	 */
	public static Object p2pReceiver;
	/**
	 * The one active instance; onCreate returns early while it is set, so a second creation starts
	 * no second discovery thread, and onDestroy clears it.
	 */
	public static P2PService p2pService;
	
	public static final int WIDI_CONNECTED=1;
	public static final int WIDI_NOTCONNECTED=2;
	public static final int WIDI_CANCELLED=3;
	/**
	 * DISCOVERY_DONE shares the value 0 with the first branch of handler, which is the branch that
	 * filters discovered peers.
	 */
	public static final int DISCOVERY_DONE =0;
	public static final int CONNECTION_TYPE_WIFI=0;
	public static final int CONNECTION_TYPE_WIDI=1;
	/**
	 * USB entries age out after two correctDeviceList passes, all other connection types after
	 * six.
	 */
	public static final int CONNECTION_TYPE_USB=2;
	public static final int CONNECTION_TYPE_BT=3;
	static final int RECONNECTION_DELAY = 0;
	/**
	 * Milliseconds a Wi-Fi Direct connect may run before checkForDevices cancels it.
	 */
	static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Only one button handler is kept; each registerDeviceButtonHandler call replaces the previous
	 * one.
	 */
	private static Handler deviceButtonHandler;

    public static String brandName="Cube";
    public static String manufacturer ="Calravio";
    public static String brandName1 ="Kodak";
    public static String brandName2 ="Kodak";

	private final IBinder mBinder = new LocalBinder ();


    private static HashSet<Handler> nfcTapHandlers = new HashSet<Handler>(); 
    /**
     * Copy-on-write so the discovery and scan threads can iterate and send messages while UI code
     * registers or unregisters handlers, without a ConcurrentModificationException.
     */
    private static Set<Handler> deviceListChangedHandlers = new CopyOnWriteArraySet<Handler>();
    DeviceDiscoveryThread discoveryThread;
    /**
     * Starts at -1; handler sets it to 0 or to the current time after a connect result, and
     * discovery messages are acted on only while the current time minus this value is positive.
     */
    static long reconnectTime = -1;
    /**
     * When non-null, the peer filter in handler accepts only device names containing this text,
     * instead of the fixed list of name fragments.
     */
    static String specificPrinter = null;
    static boolean isLollipop = false;
    public static boolean widiConnectionInProgress;
    public static String connectingP2PDeviceName;
	public static boolean cannotConnect=false;
    static long connectStartTime;
    public static boolean widiConnectionCheckInProgress=false;
    /**
     * Counts discovery-loop passes; checkWiDi runs only after more than five passes since the
     * receiver was created or the app went inactive.
     */
    static int firstTime=0;
    public static boolean sendYupixSalesTrack = false;
    static String lastYupixSalesMac = null;
    /**
     * Mode flags are read on every loop pass, so changing them takes effect on the next pass. By
     * default only USB accessory mode is on.
     */
    public static boolean useAccessoryMode = true;
    public static boolean disableWifiWidi = true;
    public static boolean useBluetoothMode = false;
    public static BTHandler btHandler = null;
    /**
     * onCreate waits a bounded time for this to become true before registering anything.
     */
    public static boolean appInitializationDone=false;
    /**
     * The discovery loop runs only while this is true.
     */
    private static boolean serviceActive = false;
	
    @Override
    public void onCreate() {
    	
    	// Returning here also skips setting serviceActive and starting a thread, so the existing
    	// instance keeps running unchanged.
    	if (p2pService != null)
    		return;
    	
    	p2pService = this;
        serviceActive = true;
        // SDK 21 and later; startConnection uses this flag to refuse certain peers.
        if (Build.VERSION.SDK_INT>20)
        {
        	isLollipop = true;
        }
        
        // At most 10 waits of 100 ms, so roughly one second; setup continues even if
        // initialization never finishes.
        int count = 10;
        
        while ((appInitializationDone==false)&&(count>0))
        {
        	try
        	{
        		Log.d("test", "Waiting for app to initialize");
        		Thread.sleep(100);
        		count--;
        	} catch (Exception e){}
        }
        
        if (useAccessoryMode == true)
            AccessoryHandler.registerPermission(p2pService);
         
        // intentFilter is an instance field initialized at construction, so its actions can be
        // added here before the receiver is registered.
        if (disableWifiWidi == false) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            createP2PReceiver();
        }

        try
        {
            // Both archives are unpacked into the cache at service start, and any failure is
            // ignored so discovery still starts.
            Utils.unpackZipToCache(this,"birthday3");
            Utils.unpackZipToCache(this,"christmas3");
        }
        catch (Exception e)
        {

        }

        discoveryThread = new DeviceDiscoveryThread();
        discoveryThread.start();
        
        // The Bluetooth handler is created up front here; checkForBTDevices also creates it lazily
        // if it is still null.
        if (useBluetoothMode)
        	btHandler = BTHandler.getBtHandler(this);        
    }


    /**
     * Registers the Wi-Fi Direct receiver only on API 17 and later, and resets firstTime so
     * checkWiDi waits another six passes. Exceptions and Errors are swallowed, which leaves
     * p2pReceiver null so the loop tries again on its next pass.
     */
    void createP2PReceiver()
    {
    	if (android.os.Build.VERSION.SDK_INT>=17)
    	{
        try
        {
            p2pReceiver = new P2PReceiver(this);
            registerReceiver((BroadcastReceiver) p2pReceiver, intentFilter);
            firstTime = 0;
        } catch (Exception e)
        {
        } catch (Error e)
        {
        }
    	}
    }
    
    /**
     * Unregisters and tears down the receiver; p2pReceiver is nulled even when that fails, so the
     * loop will build a fresh one once the app is active again.
     */
    void destroyP2PReceiver()
    {
    	try
    	{
	        if (p2pReceiver != null)
	        {
                unregisterReceiver((BroadcastReceiver) p2pReceiver);
                ((P2PReceiver)p2pReceiver).destroy();
	        }
            
    	}   catch (Exception e)
    	{
    		e.printStackTrace();
    	} catch (Error e)
    	{
    		e.printStackTrace();
    	}
        p2pReceiver = null;
    }
    
     @Override
    public void onDestroy() {
        // Cleared first so the discovery loop exits at its next check, after at most its current
        // sleep.
        serviceActive = false;

        Log.d("P2PService", "Destroy called");
        try
        {
            if (btHandler != null)
            {
            	btHandler.destroy();
            	btHandler = null;
            }
        }
        catch (Exception e)
        {

        }

        destroyP2PReceiver();


        // Clearing the instance lets a later onCreate set up the service again instead of
        // returning early.
        p2pService = null;
    }

    public static boolean isActive()
    {
        return serviceActive;
    }
    
    private final IntentFilter intentFilter = new IntentFilter();
    public boolean checkInProgress=false;
    public boolean doCheckForDevices =true;
	
 
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, and the start intent is not
        // used.
        return START_NOT_STICKY;
    }
    
    /**
     * Paces discovery. Each pass sleeps 500 ms, and counter re-enables doCheckForDevices every
     * second pass. For example, counter goes 0→1 on one pass and 1→2→0 on the next, which sets the
     * flag again, so a scan runs about once a second.
     */
    public class DeviceDiscoveryThread extends Thread {
    	
    	public void run()
    	{
    		
    		int counter = 0;
    		
    		while( serviceActive )
    		{

                if (PickitApplication.stillActive() == true)
                {
                    // Rebuilds the receiver when it was torn down during an inactive period.
                    if ((p2pReceiver == null)&&(disableWifiWidi==false))
                    {
                        createP2PReceiver();
                    }
                            
                    if ( doCheckForDevices)	{
                        if (useAccessoryMode == true)
                        {
                            AccessoryHandler.checkAccessories(p2pService, true);

                            // While an accessory is attached, the list is replaced with one USB
                            // entry that uses the local host address, device type 2 and battery
                            // value 800.
                            if (AccessoryHandler.running())
                            {
                                synchronized (availableDevices) {
                                    try
                                    {
                                        availableDevices.clear();
                                        PrinterDevice pd = new PrinterDevice();
                                        pd.address = InetAddress.getLocalHost();
                                        pd.deviceName = getApplicationContext().getString(R.string.connected);
                                        pd.connectionType = CONNECTION_TYPE_USB;
                                        pd.deviceType = 2;

                                        pd.p2pDevice = null;
                                        pd.batteryLevel = 800;
                                        pd.life = 0;
                                        // The stored printer type is only changed when it differs,
                                        // so an unchanged printer causes no update.
                                        if (Constants.currentPrinterType != pd.deviceType)
                                            Constants.setConnectedPrinterType(pd.deviceType);

                                        availableDevices.add(pd);
                                    }
                                    catch (Exception e) { }
                                }
                            }

                            // The fresh USB entry has life 0 and leaves this call with life 1, so
                            // it survives; it is rebuilt on every pass while the accessory stays
                            // attached.
                            correctDeviceList();
                            for (Handler h : deviceListChangedHandlers) {
                                h.sendEmptyMessage(0);
                            }
                            try
                            {
                                // An extra two-second pause on top of the loop's own 500 ms while
                                // an accessory is attached.
                                Thread.sleep(2000);

                            } catch (Exception e) {}

                        }

                        // Wireless and Bluetooth checks run only when no USB accessory is active.
                        if (AccessoryHandler.running() == false) {

                            if (disableWifiWidi == false) {
                                // Wi-Fi Direct discovery is held back for the first six passes
                                // after the receiver was created.
                                if (firstTime >5)
                                    checkWiDi();
                                else
                                    firstTime++;
                            }

                            // Cleared so the wireless scan is not repeated until counter sets the
                            // flag again.
                            doCheckForDevices = false;

                            try {
                                // checkInProgress is set for the length of a checkForDevices call,
                                // and a scan is skipped while it is true.
                                if (checkInProgress == false)
                                {
                                    if (disableWifiWidi == false) {
                                        p2pService.checkForDevices();
                                    }
                                    if (useBluetoothMode == true)
                                    {
                                        checkForBTDevices();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    counter++;
                    if (counter>1)
                    {
                        counter = 0;
                        doCheckForDevices = true;
                    }
                }
                else
                {
                        // App inactive: the pass counter is reset and the receiver is released,
                        // with a one-second pause after tearing it down.
                        firstTime = 0;
                        if ((p2pReceiver != null)&&(PickitApplication.stillActive()==false))
                        {
                            destroyP2PReceiver();
                            try {
                            Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                            e.printStackTrace();
                                    }
                        }

                        // With the app in the background and nothing printing, the button listener
                        // is stopped, which ends the Bluetooth printer session.
                        if ((btHandler != null)&&(PickitApplication.stillActive() == false)&&(PrintService.printInProgress() == false))
                        {
                            Log.d("test", "Pickit app not active?");
                            try
                            {
                                if (DeviceButtonListener.isActive() == true)
                                    DeviceButtonListener.forceStop();
                            }
                            catch (final Exception e)	{ }
                        }
                }
                
                try {
                        Thread.sleep(500);
                } catch (InterruptedException e) {
                        e.printStackTrace();
                }
    		}
    	}
    }
    
	/**
	 * Lets clients in the same process that bind to the service reach the instance directly.
	 */
	public class LocalBinder extends Binder {
		P2PService getService() {
            return P2PService.this;
        }
	}

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    
    
	/**
	 * One entry in the printer list. life counts correctDeviceList passes since the device was
	 * last seen, and batteryLevel 800 is used wherever no level was reported or it could not be
	 * parsed. toString returns deviceName, so list widgets display the name.
	 */
	public class PrinterDevice 
	{
		public String deviceName;
		public int batteryLevel=0;
		public WifiP2pDevice p2pDevice;

		public InetAddress address= null;
		public BluetoothDevice bluetoothDevice = null;
		public int deviceType=0;
		int life=0;
		public int connectionType = 0;
		
		public String toString()
		{
			return deviceName;
		}
	}
	
	/**
	 * Ages every entry by one. A non-USB entry is removed when life passes 5, that is on the sixth
	 * call without being seen again; a USB entry is removed on the second call. Scanners reset
	 * life to 0 for devices they still see.
	 */
	void correctDeviceList()
	{
		synchronized (availableDevices)
		{
			for (Iterator<PrinterDevice> it = availableDevices.iterator(); it.hasNext();) {
				PrinterDevice d = it.next();
				d.life++;
				
				if (((d.connectionType != CONNECTION_TYPE_USB)&&(d.life > 5))||
						((d.connectionType == CONNECTION_TYPE_USB)&&(d.life>1)))
						 it.remove();
			}
		}
	}

	/**
	 * Returns the first entry whose name matches ignoring case, or null. It takes no lock itself;
	 * addDevicesFromWiFiHandler calls it from inside the caller's lock on availableDevices.
	 */
	PrinterDevice getDeviceInList(String deviceName)
	{
		for (PrinterDevice d : availableDevices)
		{
			if (d.deviceName.equalsIgnoreCase(deviceName))
				return d;
		}
		
		return null;
	}
	
	/**
	 * Merges one scanner's results into the list. Each name string is "name,type,battery", paired
	 * by index with printerAddressList. For example "P1,3,75" gives name P1, type 3 and battery
	 * 75, while plain "P1" gives type 0 and battery 800 because the missing fields throw and are
	 * caught. A device already listed only has its battery updated. Every device reported here
	 * gets life reset to 0. wdi marks the entries as Wi-Fi Direct.
	 */
	void addDevicesFromWiFiHandler(WiFiHandler wf, boolean wdi)
	{	
		for (int i = 0; i<wf.printerNameList.size(); i++)
		{
			PrinterDevice pd = getDeviceInList(wf.printerNameList.get(i).split(",")[0]);
			if (pd == null)
			{	
				pd = new PrinterDevice();
				pd.address = wf.printerAddressList.get(i);
				String pn = wf.printerNameList.get(i);
				String s[] = pn.split(",");
				pd.deviceName = s[0];
				pd.connectionType = CONNECTION_TYPE_WIFI;	
				if (wdi)
					pd.connectionType = CONNECTION_TYPE_WIDI;	
				
	                try
	                {
	                	pd.deviceType = Integer.parseInt(s[1]);
	                } catch (Exception e)
	                {
	                  	pd.deviceType = 0;
	                }

	                try
	                {
	                        pd.batteryLevel = Integer.parseInt(s[2]);
	                } catch (Exception e)
	                {
	                        pd.batteryLevel = 800;
	                }
	                
	            	try
					{
						// Only the case of this substring changes; because lookups ignore case, a
						// later report with the original casing still finds this entry.
						pd.deviceName = pd.deviceName.replace("ePrie", "eprie");
					} catch (Exception e)
					{
					}
	                availableDevices.add(pd);
			}
			else
			{
				String pn = wf.printerNameList.get(i);
				String s[] = pn.split(",");
                try
                {
                        pd.batteryLevel = Integer.parseInt(s[2]);
                } catch (Exception e)
                {
                        pd.batteryLevel = 800;
                }
			}
			pd.life = 0;
		}
	}
	
	/**
	 * Runs Wi-Fi Direct peer discovery on its own thread. Calls made while
	 * widiConnectionCheckInProgress is set do nothing.
	 */
	public void checkWiDi()
	{
		if (widiConnectionCheckInProgress == false)
		{
			Thread t = new Thread(new Runnable(){

				@Override
				public void run() {
					
					
					if (disableWifiWidi == true)
						return;
					
					widiConnectionCheckInProgress = true;
					try
					{
						{
							// Discovery runs only when not already in a group and no connect is
							// underway.
							if  ( (((P2PReceiver) p2pReceiver).getGroupOwnerAddress()==null))
							{
								
								if ((((P2PReceiver) p2pReceiver).isConnectionInProgress() == false)
                                        &&(((P2PReceiver) p2pReceiver).getGroupOwnerAddress() == null))
								{
									
									((P2PReceiver) p2pReceiver).startDiscovery();
                                    // Polls every 100 ms for up to 15 s, that is 150 polls, then
                                    // tells handler to filter whatever peers were found.
                                    int timeout = 15000;

									
									while((((P2PReceiver) p2pReceiver).getDiscoveryStatus()==true)&&(timeout>0))
									{
										timeout-= 100;
										Thread.sleep(100);
									}
									handler.sendEmptyMessage(DISCOVERY_DONE);
									// The flag stays set for another second, which delays the next
									// discovery.
									Thread.sleep(1000);
								}
							}

						}	
					}
					catch (final Exception e) {
						e.printStackTrace();
					} catch (Error e)
					{
						e.printStackTrace();
						
					}
					// Reached after any exception as well, because both catches fall through, so
					// the guard is always released.
					widiConnectionCheckInProgress = false;
				}
				
			});
			
			t.start();

		}
	}

	/**
	 * Keeps the list in step with the Bluetooth printer. While the button listener is active or
	 * the print service is busy, the list is rebuilt from the current connection, using the print
	 * controller's type and battery, and no new connection is attempted. Otherwise stale Bluetooth
	 * entries are dropped, a connection is attempted, and the list is replaced only if a device is
	 * then connected. All exceptions are swallowed.
	 */
	public void checkForBTDevices()
	{
		try

		{
			if (btHandler == null)
			{
				btHandler = BTHandler.getBtHandler(this);
			}
			
			if ((DeviceButtonListener.isActive() == true) || PrintService.isBusy())
			{
				synchronized(availableDevices)
				{
					BluetoothDevice btd = btHandler.getConnectedBluetoothDevice();
					availableDevices.clear();
						PrinterDevice pd = new PrinterDevice();
						pd.bluetoothDevice = btd;
						pd.deviceName = btd.getName();
                        if (brandName.startsWith("Hi"))
                            pd.deviceName = pd.deviceName.replace("Kodak Instant", "Hi-Print 2×3");
                        pd.connectionType = CONNECTION_TYPE_BT;
                        pd.deviceType = DeviceButtonListener.getPrintController().printerType;
                        pd.p2pDevice = null;
                        pd.batteryLevel = DeviceButtonListener.getPrintController().batteryLevel;
                        pd.life = 0;

                        availableDevices.add(pd);
						
					// The new entry leaves with life 1 and so survives this aging step.
					correctDeviceList();
					
					if (Constants.currentPrinterType != pd.deviceType)
						Constants.setConnectedPrinterType(pd.deviceType);
					
					for (Handler h : deviceListChangedHandlers) {
						h.sendEmptyMessage(0);
					}
				
				}
				return;
				
			}
				
				if (availableDevices.size()>0)
				{
					for (Iterator<PrinterDevice> it = availableDevices.iterator(); it.hasNext();)
					{
						PrinterDevice pds = it.next();
						if (pds.connectionType == CONNECTION_TYPE_BT)
							it.remove();
					}
				}

			// Runs after stale Bluetooth entries are removed, so a lost printer disappears even
			// when reconnecting fails.
			btHandler.checkAndConnectToDevice();

				BluetoothDevice btd = btHandler.getConnectedBluetoothDevice();
				
				if (btd != null)
				{
					// Clears the flag that startConnection set on its bonding path once a device
					// is actually connected.
					widiConnectionInProgress = false;
					synchronized (availableDevices) {
						
						availableDevices.clear();
						PrinterDevice pd = new PrinterDevice();
						pd.bluetoothDevice = btd;
						pd.deviceName = btd.getName();
                        if (brandName.startsWith("Hi"))
                            pd.deviceName = pd.deviceName.replace("Kodak Instant", "Hi-Print 2×3");
                        pd.connectionType = CONNECTION_TYPE_BT;
                        // Taken from the current type, so the comparison below leaves the stored
                        // type as it is on this path.
                        pd.deviceType = Constants.currentPrinterType;
                        pd.p2pDevice = null;
                        pd.batteryLevel = 800;
                        pd.life = 0;

                        availableDevices.add(pd);
						correctDeviceList();
						
						if (Constants.currentPrinterType != pd.deviceType)
							Constants.setConnectedPrinterType(pd.deviceType);
						
					// This path notifies only the button handler, not the list-change handlers.
					if (deviceButtonHandler != null)
					{
						Log.d("test", "P2PService: DeviceButtonListener.sendEmptyMessage");
						deviceButtonHandler.sendEmptyMessage(0);
					}
					}
			
				}			
		}
		catch (Exception e)
		{
			
		}
		
		
	}

    /**
     * Takes either a WifiP2pDevice or a PrinterDevice. For a PrinterDevice the first cast throws
     * ClassCastException, and the catch block starts Bluetooth bonding instead. Either path marks
     * a connection as in progress.
     */
    public static void startConnection(Object o)
    {
        try
        {
            Log.d("test", "Start connection to: " + ((WifiP2pDevice) o).primaryDeviceType);

			cannotConnect = false;
			
			// On SDK 21+ a peer whose primary device type ends in "5" is refused, and
			// cannotConnect is left true for the caller to check.
			if ((isLollipop) && (((WifiP2pDevice) o).primaryDeviceType.endsWith("5")))
			{
				cannotConnect = true;
				return;
			}
			
            connectingP2PDeviceName = ((WifiP2pDevice) o).deviceName;
            ((P2PReceiver) p2pReceiver).startConnect((WifiP2pDevice) o);

            // checkForDevices uses this time to cancel the connect after CONNECTION_TIMEOUT.
            connectStartTime = System.currentTimeMillis();

            widiConnectionInProgress = true;
         }
        catch (Exception e)
        {
            PrinterDevice pd = ((PrinterDevice)o);
            Log.d("test", "Start connection to: " + pd.deviceName);
            pd.bluetoothDevice.createBond();
            connectingP2PDeviceName = pd.deviceName;
            widiConnectionInProgress = true;

        }

    }

	boolean widiConnected=false;
	
	/**
	 * A no-argument Handler runs on the looper of the thread that constructs the service. It
	 * handles three cases: discovery finished, connect finished, and connect cancelled.
	 */
	public Handler handler = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{

            if ((msg.what==0)&&(p2pReceiver!=null))
            {
                // Starting from -1 or 0 this is positive at once; after a failed connect it
                // becomes positive again as soon as the clock moves on.
                if ((System.currentTimeMillis()-reconnectTime)>0)
                {
                    p2pList = new ArrayList<Object>();
                    P2PReceiver p2r = ((P2PReceiver)p2pReceiver);

                    if (p2r.peers.size() > 0)
                    {
		                for (WifiP2pDevice p : p2r.peers)
                        {
                            if (specificPrinter != null)
                            {
                                if (p.deviceName.contains(specificPrinter))
                                    p2pList.add(p);
                            } else  {
                                if (p.deviceName.contains(brandName) || (p.deviceName.contains("Pickit")) || (p.deviceName.contains("Cube")) || (p.deviceName.contains ("Kodak")) || (p.deviceName.contains("SkyMall")) || (p.deviceName.contains("ePrie")))
                                    p2pList.add(p);
                            }
                        }


                        // A connection starts automatically only when exactly one peer matches;
                        // with none or several, p2pList is left for others to choose from.
                        if (p2pList.size() == 1) {
                            startConnection(p2pList.get(0));
                        }
                    }

                }
            }
			else if ((msg.what==WIDI_CONNECTED)||(msg.what==WIDI_NOTCONNECTED))
			{
				// Success or failure empties the lists and sets doCheckForDevices so the next loop
				// pass rescans.
				p2pList.clear();
	    		
	    		synchronized (availableDevices) {
		    		availableDevices.clear();
				}
				
		    	widiConnectionInProgress = false;
		    	doCheckForDevices = true;

                // reconnectTime goes to 0 on success or when it was -1; otherwise a failure
                // records the current time. For example, a first failure turns -1 into 0, and a
                // second failure stores the current time.
                if (( msg.what==WIDI_NOTCONNECTED)&&(reconnectTime>=0))
                    reconnectTime = System.currentTimeMillis();
                else
                    reconnectTime=0;

				
				if (msg.what==WIDI_CONNECTED)
				{
					widiConnected = true;
					
				}
				else
				{
					widiConnected = false;
					
				}
			}
            else if (msg.what==WIDI_CANCELLED)
            {
                widiConnected = false;

                p2pList.clear();
                synchronized (availableDevices) {
                    availableDevices.clear();
                }

                widiConnectionInProgress = false;
            }
		}
	};

	

	/**
	 * Runs two scans in parallel on a fresh WiFiHandler each. t1 scans without an address. t2
	 * either cancels a Wi-Fi Direct connect older than 30 s or, when in a group, scans the group
	 * owner's address. Both threads are joined before results are merged under the list lock.
	 * Afterwards the first printer's type is saved and sales tracking is handled; entries are then
	 * aged and listeners notified. It runs synchronously on the calling thread.
	 */
	public void checkForDevices()
	{
		try
		{

            if (disableWifiWidi == true)
                    return;

			Log.d("test", "checkForDevices");
			checkInProgress = true;
			
			final WiFiHandler wf1 = new WiFiHandler((WifiManager)P2PService.p2pService.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			final WiFiHandler wf2 = new WiFiHandler((WifiManager)P2PService.p2pService.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
			
			Thread t1 = new Thread(new Runnable(){
				
				@Override
				public void run() {
					
					try
					{
						wf1.start(P2PService.p2pService, null);
						
					} catch (Exception e)
					{
					} catch (Error e)
					{
					}

					
				}
				
			});
			
			Thread t2 = new Thread(new Runnable(){
				
				@Override
				public void run() {
					try
					{
						if (p2pReceiver != null)
							if (widiConnectionInProgress)
							{
								if ((System.currentTimeMillis() - connectStartTime) > CONNECTION_TIMEOUT)
                                {
									((P2PReceiver)p2pReceiver).cancelConnect();
								}
							}
							else if ((((P2PReceiver)p2pReceiver).getGroupOwnerAddress())!=null)
								wf2.start(P2PService.p2pService, ((P2PReceiver)p2pReceiver).getGroupOwnerAddress());

					} catch (Exception e)
					{
						e.printStackTrace();
					} catch (Error e)
					{
					}
				}
			});
			
			t1.start();
			t2.start();

			t1.join();
			t2.join();
			
			synchronized (availableDevices)
			{
				// Wi-Fi Direct results go in first; plain Wi-Fi results are added only while not
				// connected over Wi-Fi Direct.
				addDevicesFromWiFiHandler(wf2, true);

				if ((availableDevices.size() < 0) || (widiConnected == false))
					addDevicesFromWiFiHandler(wf1, false);
			}

			// The first listed printer's type becomes current and is saved, using the same
			// constant as both the preferences file name and the key.
			if (availableDevices.size() > 0)
            {
                PrinterDevice pr = availableDevices.get(0);
                Constants.currentPrinterType = pr.deviceType;
                //Save printer type
                SharedPreferences sharedPrefsPrinterType = getSharedPreferences(Constants.PRINTER_TYPE_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor printerTypeEditor = sharedPrefsPrinterType.edit();
                printerTypeEditor.putInt(Constants.PRINTER_TYPE_PREFS, pr.deviceType);
                printerTypeEditor.commit();

                // Sent at most once per distinct device name, and only until the tracking flag in
                // preferences is set. The last four characters of the name go out as MacId. For a
                // name shorter than four characters, substring throws, and the outer catch skips
                // the rest of this pass.
                if (sendYupixSalesTrack == true)
                {
                    if (!pr.deviceName.equals(lastYupixSalesMac))
                    {
                        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
                        if (sharedPrefs.getBoolean(SalesTrackService.salesTrackBoolean, false) == false)
                        {
                            lastYupixSalesMac = pr.deviceName;
                            int s=pr.deviceName.length()-4;
                            String macId = pr.deviceName.substring(s);
                            Intent i = new Intent(getApplicationContext(), SalesTrackService.class);
                            i.putExtra("MacId", macId);
                            getApplicationContext().startService(i);
                        }
                    }
                }
            }
            else
            {
                // With no printer listed, a cached tracking record that has not been sent yet is
                // resent. If tracking is already flagged as sent, tracking is switched off.
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
                if (sendYupixSalesTrack == true)
                {

                    sharedPrefs = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
                    if (sharedPrefs.getBoolean(SalesTrackService.salesTrackBoolean, false) == false)
                    {
                        String cachedStatString = sharedPrefs.getString(SalesTrackService.cachedSalesTrackString, null);
                        if (cachedStatString != null)
                        {
                            Intent i = new Intent(getApplicationContext(), SalesTrackService.class);
                            getApplicationContext().startService(i);
                        }
                    }
                    else
                    {
                        //Disable sales track
                        P2PService.sendYupixSalesTrack = false;
                    }
                }
            }

			// Aging runs after the merge, so entries just seen leave with life 1 and unseen ones
			// move closer to removal.
			correctDeviceList();
			for (Handler h : deviceListChangedHandlers) {
				h.sendEmptyMessage(0);
			}
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached after any exception too, so a failed scan never blocks the next one.
		checkInProgress=false;
	}
	
	 /**
	  * The contains check matches what the set already does with duplicates.
	  */
	 public static void registerDeviceListChangeHandler(final Handler handler) {
		 	if(!deviceListChangedHandlers.contains(handler))
		 		deviceListChangedHandlers.add(handler);                
	 }
	 
	 public static void registerDeviceButtonHandler(final Handler handler){
		 deviceButtonHandler = handler;
	 }
	 
	 public static void unRegisterDeviceListChangeHandler(final Handler handler) {
	     deviceListChangedHandlers.remove(handler);
	 }
	 
    public static  void registerNFCTapHandler(final Handler handler) {
        synchronized (nfcTapHandlers) {
            nfcTapHandlers.add(handler);
        }
	 }

    public static  void unRegisterNFCTapHandler(final Handler handler) {
        synchronized (nfcTapHandlers) {
            nfcTapHandlers.remove(handler);
        }
	 }
       
    /**
     * Passing null brings back the default name-fragment filter for peers.
     */
    public static void changeSpecificPrinter(String pName)
    {
    	try 
    	{
        	specificPrinter = pName;
		} catch (Exception e)
		{
		}
    	
    }
	
	/**
	 * Listeners are notified while the list lock is still held.
	 */
	public static void resetDevices()
	{
		synchronized (availableDevices) {
			availableDevices.clear();
			for (Handler h : deviceListChangedHandlers) {
				h.sendEmptyMessage(0);
			}
		}
	}

    /**
     * Reads a static field of PrintController and returns -1 when the button listener is inactive
     * or the read throws.
     */
    public static int getFirmwareMajorVersion()
    {

    	try
    	{
    		
    	
	    	if ((DeviceButtonListener.isActive()==true))
	    	{
	    		DeviceButtonListener.getPrintController();
	    		return PrintController.firmwareMajorVersion;
	    	}
    	} catch (final Exception e)
    	{
    		e.printStackTrace();
    	}
	    	
    	return -1;
    	
    }

    public static int getFirmwareMinorVersion()
    {

        try
        {


            if ((DeviceButtonListener.isActive()==true))
            {
                DeviceButtonListener.getPrintController();
                return PrintController.firmwareMinorVersion;
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
        }

        return -1;

    }

    /**
     * Returns -1 unless the button listener is active.
     */
    public static int getPrinterType()
    {

        try
        {


            if ((DeviceButtonListener.isActive()==true))
            {
                DeviceButtonListener.getPrintController();
                return PrintController.printerType;
            }
        } catch (final Exception e)
        {
            e.printStackTrace();
        }

        return -1;

    }

    /**
     * Sets doGetStats on the controller, then polls every millisecond for up to 2000 iterations,
     * about two seconds or longer, for stats to appear, blocking the caller meanwhile. The result
     * is taken and the field cleared, so the next call waits for fresh stats. Returns null on
     * timeout or when the listener is inactive.
     */
    public static PrinterStats getStats()
    {

    	PrinterStats retValue = null;
    	try
    	{
    		
    	
	    	if ((DeviceButtonListener.isActive()==true))
	    	{
	    		PrintController pc = DeviceButtonListener.getPrintController();
	    		pc.doGetStats = 1;
	    		int count = 2000;
	    		
	    		do
	    		{
	    			count--;
	    			Thread.sleep(1);
	    		} while ((pc.stats == null)&&(count > 0));
	    		
	    		retValue = pc.stats;
	    		pc.stats = null;
	    		
	    		return retValue;
	    		
	    	}
    	} catch (final Exception e)
    	{
    		e.printStackTrace();
    	}
	    	
    	return retValue;
    	
    }

    /**
     * Asks for a Wi-Fi transport network and, once it is available, binds the whole process to it,
     * so sockets use Wi-Fi even when mobile data is the default route. The callback unregisters
     * itself after the first network. It needs a current activity for the system service and does
     * nothing before Lollipop.
     */
    public static void checkWiFiOverData()
    {
        Log.d("test", "Switching network mode");
        try {
            if (PickitApplication.currentActivity == null)
                return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;




            final ConnectivityManager manager = (ConnectivityManager) PickitApplication.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);


            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // On M and later this uses the instance method; on API 21 and 22 it uses the
                    // older static call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        manager.bindProcessToNetwork(network);
                     else
                        ConnectivityManager.setProcessDefaultNetwork(network);

                    manager.unregisterNetworkCallback(this);
                }
            });
        } catch (Exception e) {
        }
    }

     /**
      * Undoes checkWiFiOverData by binding the process to null, which restores default routing; it
      * needs a current activity and does nothing before Lollipop.
      */
     public static void resetWifiOverData()
    {
            try {

                if (PickitApplication.currentActivity == null)
                    return;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    ConnectivityManager conMgr = (ConnectivityManager)PickitApplication.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    conMgr.bindProcessToNetwork(null);
                }
                 else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ConnectivityManager.setProcessDefaultNetwork(null);

            }
            catch (Exception e)
            {

            }


    }

}
