package com.calravio.pickit.other;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Keeps the printer id ("MacId") that P2PService gives it for the sales track, in its prefs.
 * Nothing is sent: the sales track stays pending (salesTrackBoolean false).
 */
public class SalesTrackService extends Service {
	public static String sharedPrefsName = "sales_track";
	public static String salesTrackBoolean = "sales_track_sent";
	public static String cachedSalesTrackString = "sales_track_mac_id";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("MacId") != null) {
			SharedPreferences.Editor editor = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE).edit();
			editor.putString(cachedSalesTrackString, intent.getStringExtra("MacId"));
			editor.commit();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
