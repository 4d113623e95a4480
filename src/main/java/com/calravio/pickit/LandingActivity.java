/*
 * Runs the app's home screen: it sets process-wide printer settings, starts the printer services,
 * wires every menu button, and keeps the printer status area current. In onCreate the static
 * fields of P2PService, PrintController and Constants are written before the services start, and
 * permissions are checked in one batch. Between onResume and onPause the activity is registered
 * with P2PService, whose messages drive the printerFound state in deviceListChangedHandler. After
 * each such message, checkMiniShotButton and checkConnectedDevice redraw the shutter and printer
 * icon. Photos reach PreviewActivity from share intents and CameraPreviewActivity from the camera,
 * and the camera path relies on tempFile kept across recreation.
 */
package com.calravio.pickit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.ActionCapture.ActionCapture;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.AutoResizeTextView;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.gallery.GalleryScrollActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click and touch listener for every wired view; onClick matches the status views by
 * identity and all other views by id.
 */
public class LandingActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Request code for the batched permission request in checkPermissions;
	 * onRequestPermissionsResult matches on it.
	 */
	public static final int MULTIPLE_PERMISSIONS = 10;

	/**
	 * Request code for the camera capture started from onClick, and also one of the codes handled
	 * in onRequestPermissionsResult.
	 */
	private static final int TAKE_PHOTO_CODE = 1;

	/**
	 * Parallel to items: index i of this array is the package launched for label i in
	 * showConnectApps, and selectedPackage (0 to 2) indexes it in startConnect, so the two arrays
	 * must keep the same order and length.
	 */
	final String[] packageNames = {
			"com.wantu.activity",
			"cn.jingling.motu.photowonder",
			"com.niksoftware.snapseed",
		    "com.dhqsolutions.enjoyphoto"};

	/**
	 * Labels shown by showConnectApps, in the same order as packageNames.
	 */
	final String[] items = {
			    "FotoRus",
			    "Photo Wonder",
			    "Snapseed",
		        "Photo Effects Pro"
			};

	List<Object> bluetoothList;
    List<P2PService.PrinterDevice> printerDeviceList;
	List<Object> p2pList;
	Button buttonConnectionStatus, buttonConnectionStatusBack;
	TextView textViewConnectionStatus;
	WifiManager wifi;
	/**
	 * Values of printerFound; onResume and a pick in the printer dialog reset it to UNKNOWN so the
	 * next device-list message works it out again.
	 */
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	/**
	 * Counts down once per device-list message; it limits how often the status text and hint are
	 * redrawn while the state stays NOTFOUND or MULTIPLEFOUND. It is reset to 5 in onResume and on
	 * entering NOTFOUND, and to 3 on entering MULTIPLEFOUND.
	 */
	int searchRetries = 5;

	ViewPager pager = null;
	VideoView video = null;
	ImageView comingSoonView = null;
	/**
	 * Assigned by MenuAdapter when page 0 is inflated, so it stays null until the pager builds
	 * that page.
	 */
	LinearLayout minishotButton;
	ImageView minishotButtonImage;

	RelativeLayout connectAppsLayout;
	/**
	 * Index into packageNames that onClick sets and the OK button built by startConnect reads.
	 */
	int selectedPackage = 0;

	ToolTipRelativeLayout toolTipRelativeLayout;
	ToolTipView myToolTipView;
	/**
	 * While non-null, deviceListChangedHandler ignores messages; the dismiss listener in
	 * showConnectApps sets it back to null.
	 */
	AlertDialog alert;

	boolean showingForFirstTime = true;
	boolean wifiOffAlreadyShown = true;

	/**
	 * Starts true and is only ever cleared, by any denied result in onRequestPermissionsResult, so
	 * one denial keeps it false for the rest of this instance's life.
	 */
	boolean appPermissionsGranted = true;

	/**
	 * Static, so it outlives a recreated activity in the same process; onSaveInstanceState and
	 * onCreate also carry its path through the saved bundle.
	 */
	private static File tempFile;

	/**
	 * While false, the camera button uses the system capture intent instead of launching the
	 * external package.
	 */
	boolean useLollicam = false;

	Animation scaleAnimation = null;

	Animation fade, fadeOut;

	/**
	 * Zero means no "not found" period is being timed; checkConnectedDevice stores the time of the
	 * first miss here and clears it when a printer is shown.
	 */
	long lastConnectedCheckedTime = 0L;

	/**
	 * Requested together by checkPermissions; P2PService is started only once all of them are
	 * granted.
	 */
	String[] permissions = new String[] {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * Collects every permission not yet granted and asks for all of them in one request under
	 * MULTIPLE_PERMISSIONS. It returns false whenever anything was requested, because the answer
	 * arrives later in onRequestPermissionsResult. It returns true only when all four are already
	 * granted.
	 */
	private boolean checkPermissions() {
		int result;
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p:permissions) {
			result = ContextCompat.checkSelfPermission(this, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
			return false;
		}
		return true;
	}
	 /**
	  * The order matters here: the static settings are written before either service is started,
	  * and handleIntent runs only after all views and animations it may touch exist.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			setContentView(com.calravio.instant.R.layout.activity_landing);
			// Restores the capture file path saved by onSaveInstanceState, so onActivityResult
			// finds the photo if the process was killed while the camera app was open.
			if (savedInstanceState != null && savedInstanceState.containsKey("tempFile")) {
				tempFile = new File(savedInstanceState.getString("tempFile"));
			}

			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());

			// These are static fields, so every screen in the process sees these values; they are
			// written before P2PService and PrintService are started below.
			P2PService.printerType = 0;
			P2PService.brandName = "Instant";
			P2PService.brandName1 = "Square";
			P2PService.brandName2 = "Dock";
			P2PService.useAccessoryMode = true;
			P2PService.disableWifiWidi = true;
			P2PService.useBluetoothMode = true;
			Constants.appPrinterType = 1;
			Constants.PRINT_WIDTH = 896;
			Constants.PRINT_HEIGHT = 896;
			PrintController.FIRMWARE_MAJOR_VERSION_MRVL = 4;
			PrintController.FIRMWARE_MINOR_VERSION_MRVL = 6;
			PrintController.FIRMWARE_MRVL_CHECKSUM = 0;
			PrintController.FIRMWARE_MAJOR_VERSION_MRVL_3 = 4;
			PrintController.FIRMWARE_MINOR_VERSION_MRVL_3 = 6;
			PrintController.FIRMWARE_MRVL_CHECKSUM_3 = 54570;
			PrintController.FIRMWARE_MAJOR_VERSION_MRVL_4 = 4;
			PrintController.FIRMWARE_MINOR_VERSION_MRVL_4 = 6;
			PrintController.FIRMWARE_MRVL_CHECKSUM_4 = 49470;
			// The same name is used for the preferences file and the key, and an unset value falls
			// back to 1.
			int printerType = getSharedPreferences(Constants.PRINTER_TYPE_PREFS, Context.MODE_PRIVATE).getInt(Constants.PRINTER_TYPE_PREFS, 1);
			Constants.setPrinterType(printerType);

			Constants.setMaxCopies(5);
			DeviceButtonListener.listenOnWiFiAlso = true;

			buttonConnectionStatus = (Button) findViewById(com.calravio.instant.R.id.connectionStatusButton);
			buttonConnectionStatusBack = (Button) findViewById(com.calravio.instant.R.id.connectionStatusButtonBack);
			textViewConnectionStatus = (TextView) findViewById(com.calravio.instant.R.id.textview_connection);
			textViewConnectionStatus.setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.infoButton).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.helpButton).setOnClickListener(this);


	        pager = (ViewPager)findViewById(com.calravio.instant.R.id.viewPager);
			// MenuAdapter reports a single page, so the pager shows only the first button layout.
			pager.setAdapter(new MenuAdapter());

			video = (VideoView) findViewById(com.calravio.instant.R.id.videoPlayer);

			connectAppsLayout = (RelativeLayout)findViewById(com.calravio.instant.R.id.layout_connect_apps);
			findViewById(com.calravio.instant.R.id.textview_connect_cancel).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_facebook).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_instagram).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_googlephoto).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_fotorus).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_photowonder).setOnClickListener(this);
			findViewById(com.calravio.instant.R.id.layout_connect_snapseed).setOnClickListener(this);

			// P2PService starts at once only when every permission is already granted; otherwise
			// onRequestPermissionsResult starts it after the user answers. PrintService starts in
			// either case.
			if (checkPermissions()) {
				Log.d("test", "STARTING BT");
				startService(new Intent(this, P2PService.class));
			}

			startService(new Intent(this, PrintService.class));

			// Unpacks each named asset archive into the cache on every creation of the activity;
			// the last call passes an extra false argument.
			Utils.unpackZipToCache(this, "stickers");
			Utils.unpackZipToCache(this, "frames");
			Utils.unpackZipToCache(this, "collage");
			Utils.unpackZipToCache(this, "birthday");
			Utils.unpackZipToCache(this, "christmas");
			Utils.unpackZipToCache(this, "newyr");
			Utils.unpackZipToCache(this, "backgrounds");
			Utils.unpackZipToCache(this, "borders");
			Utils.unpackZipToCache(this, "filteroverlayimages");
			Utils.unpackZipToCache(this, "bizCards");
			Utils.unpackZipToCache(this, "events");
			Utils.unpackZipToCache(this, "stickit", false);

			fade = AnimationUtils.loadAnimation(this, R.anim.fade);
			fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_once);
			// Keeps the status text at the animation's final state once the fade finishes, rather
			// than snapping back.
			fadeOut.setFillAfter(true);

			// Touches on the tooltip layout and on the container go to onTouch, which uses the
			// first touch only to dismiss a shown tooltip.
			toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(com.calravio.instant.R.id.activity_main_tooltipRelativeLayout);
			toolTipRelativeLayout.setOnTouchListener(this);
			myToolTipView = null;
			alert = null;
			findViewById(com.calravio.instant.R.id.container).setOnTouchListener(this);

			// Handles the launching intent here; intents that arrive while the activity exists
			// come through onNewIntent instead.
			handleIntent(getIntent());
			// May open WelcomeActivity above this screen on the first launch.
			checkFirstTime();

			try {
				// Print out the key hash
				PackageInfo info = getPackageManager().getPackageInfo(
						  getPackageName(),
						  PackageManager.GET_SIGNATURES);
				// A new digest is made for each signing certificate so hashes are not mixed; each
				// is logged Base64-encoded, and any exception is swallowed so startup goes on.
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
				    md.update(signature.toByteArray());
				    Log.i("test",
				      "printHashKey() Hash Key: " + new String(Base64.encode(md.digest(), 0)));
				}
			} catch (Exception e) {
			}

			// The handler's handleMessage has no body, so this message has no effect.
			BTPermissionCheckHandler.sendEmptyMessage(0);

			View cameraButton = findViewById(com.calravio.instant.R.id.cameraButton);
			View galleryButton = findViewById(com.calravio.instant.R.id.galleryButton);
			View miniShotButton = findViewById(com.calravio.instant.R.id.miniShotButton);
			View connectButton = findViewById(com.calravio.instant.R.id.connectButton);
			View productButton = findViewById(com.calravio.instant.R.id.productButton);

			cameraButton.setOnClickListener(this);
			galleryButton.setOnClickListener(this);
			miniShotButton.setOnClickListener(this);
			connectButton.setOnClickListener(this);
			productButton.setOnClickListener(this);

			// Translucent white background (alpha 0x40 of 0xFF); the two gradients differ only in
			// which pair of the four radii is 30, so the camera and product buttons get opposite
			// corners rounded.
			GradientDrawable gradient = new GradientDrawable();
			gradient.setColor(0x40FFFFFF);
			Utils.setCornerRadius(gradient, 30.0f, 30.0f, 0.0f, 0.0f);

			// A failure here is swallowed and leaves the button's default background.
			try {
				cameraButton.setBackground(gradient);
			} catch (Exception e) {
			}

			GradientDrawable gradient1 = new GradientDrawable();
			gradient1.setColor(0x40FFFFFF);
			Utils.setCornerRadius(gradient1, 0.0f, 0.0f, 30.0f, 30.0f);

			try {
				productButton.setBackground(gradient1);
			} catch (Exception e) {
			}

			// Pulses from 100% to 110% about the view's centre, one second each way, reversing
			// forever. checkConnectedDevice reuses this instance and treats "icon has an
			// animation" as "already showing the searching state".
			scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setDuration(1000);
			scaleAnimation.setRepeatCount(Animation.INFINITE);
			scaleAnimation.setRepeatMode(Animation.REVERSE);

			ImageView mImageView = (ImageView)findViewById(com.calravio.instant.R.id.connectionIcon);
			mImageView.startAnimation(scaleAnimation);
			mImageView.setOnClickListener(this);

	 		// Shown on every creation, not just the first, and it cannot be cancelled.
	 		showNewAppAvailable();

	 		// Set last, after the settings are written and the services are started.
	 		P2PService.appInitializationDone = true;
	    }

	 	/**
	 	 * Shows WelcomeActivity only when the flag is absent. The flag is written first with
	 	 * commit, which is synchronous, so a crash inside the welcome screen still counts as the
	 	 * first launch being done.
	 	 */
	 	void checkFirstTime() {
	 		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	 		boolean firstTimeOpened = preferences.getBoolean("first_time_opened", false);
	 		if(!firstTimeOpened) {
	 		    // This is the first time opening the app
	 		    /** Mark this as not opening the next time */
	 		    SharedPreferences.Editor edit = preferences.edit();
	 		    edit.putBoolean("first_time_opened", true);
	 		    edit.commit(); // applies changes synchronously

	 		    //Starting WelcomeActivity
				Intent intent = new Intent(this, WelcomeActivity.class);
	 			startActivity(intent);
	 			overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
	 		}
	 	}
	    @Override
		public void onClick(View v) {
			// The status views are matched by identity first; their ids match no case below, so
			// the switch does nothing further for them.
			if (v == myToolTipView || v == buttonConnectionStatus || v == textViewConnectionStatus) {
				// In the multi-printer state, a tap lists the candidates. Each p2pList entry may
				// be a WifiP2pDevice or a P2PService.PrinterDevice: the first cast is tried, and a
				// ClassCastException falls through to the second. Names are added in p2pList
				// order, which showDialog relies on to map a tapped row back to its device.
				if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
					List<String> deviceNames = new ArrayList<>();
					for (Object dev: p2pList) {
						try {
							WifiP2pDevice pd = (WifiP2pDevice)dev;
							deviceNames.add(pd.deviceName);
						} catch (Exception ex) {
							P2PService.PrinterDevice pd = (P2PService.PrinterDevice)dev;
							deviceNames.add(pd.deviceName);
						}
					}
					showDialog(this, deviceNames);
					if (myToolTipView != null) {
						myToolTipView.remove();
					}
					myToolTipView = null;
				} else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
					//show help here
					Intent intent = new Intent(this, HelpActivity.class);
					startActivity(intent);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
				}
			}
			switch (v.getId()) {
				case com.calravio.instant.R.id.cameraButton:
					// Opens the external camera app if it is installed; otherwise its store page,
					// trying the market: scheme first and falling back to the web URL when no app
					// handles it.
					if (useLollicam) {
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.calravio.lollicam");
						if (launchIntent != null) {
							launchIntent.setData(Uri.parse("com.calravio.instant"));
							startActivity(launchIntent);
						} else {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.calravio.lollicam")));
							} catch (android.content.ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.calravio.lollicam")));
							}					
						}
					} else {
						// The system camera writes into tempFile through a FileProvider content
						// Uri. The authority string must match a provider the app declares, or
						// getUriForFile throws. tempFile is kept in a static field and in the
						// saved state so that onActivityResult can open the result.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						tempFile = getTempFile(this);
						Uri fromFile = FileProvider.getUriForFile(this,"com.calravio.instant.GenericFileProvider",tempFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,fromFile );
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivityForResult(intent,TAKE_PHOTO_CODE);
						overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					}
					break;

				case com.calravio.instant.R.id.connectButton:
					connectAppsLayout.setVisibility(View.VISIBLE);
					break;

				// Both the connection icon and the help button open HelpActivity.
				case com.calravio.instant.R.id.connectionIcon:
				case com.calravio.instant.R.id.helpButton:
					Intent testIntent = new Intent(this, HelpActivity.class);
					startActivity(testIntent);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					break;

				case com.calravio.instant.R.id.diyButton:
					showComingSoon(v);
					break;

				case com.calravio.instant.R.id.galleryButton:
					Intent galleryIntent = new Intent(this, GalleryActivity.class);
					startActivity(galleryIntent);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					break;

				case com.calravio.instant.R.id.infoButton:
					Intent i = new Intent(this, InfoActivity.class);
					startActivity(i);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					break;

				case com.calravio.instant.R.id.layout_videoPlayer:
					video.stopPlayback();
					findViewById(com.calravio.instant.R.id.layout_videoPlayer).setVisibility(View.GONE);
					break;

				// MiniShot capture opens only when a print controller exists and the printer
				// reports a camera; otherwise a toast explains it. Any exception is only printed.
				case com.calravio.instant.R.id.miniShotButton:
					try {
						if (DeviceButtonListener.getPrintController() == null || !PrintController.cameraAvailable) {
							Toast.makeText(this, getApplicationContext().getString(R.string.minishot_only), Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, ActionCapture.class);
							startActivity(intent);
							overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case com.calravio.instant.R.id.productButton:
					Intent productIntent = new Intent(this, ProductActivity.class);
					startActivity(productIntent);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					break;

				case com.calravio.instant.R.id.shopButton:
					Intent shopIntent = new Intent(this, WebViewActivity.class);
					// WebViewActivity reads the page address from the "url" extra.
					shopIntent.putExtra("url", "http://shop.example/mw/goods/list.asp?gnb=4&cate=338");
					startActivity(shopIntent);
					overridePendingTransition(com.calravio.instant.R.anim.slide_up, com.calravio.instant.R.anim.slide_down);
					break;

				case com.calravio.instant.R.id.stickitButton:
					showComingSoon(v);
					break;

				case com.calravio.instant.R.id.textview_connect_cancel:
					connectAppsLayout.setVisibility(View.GONE);
					break;
				
				// These three entries only show the coming-soon bubble above the tapped view.
				case com.calravio.instant.R.id.layout_connect_facebook:
					showComingSoon(v);
					break;
				case com.calravio.instant.R.id.layout_connect_instagram:
					showComingSoon(v);
					break;
				case com.calravio.instant.R.id.layout_connect_googlephoto:
					showComingSoon(v);
					break;
				// Each of these three cases stores its index into packageNames (0, 1 or 2) before
				// startConnect builds the dialog that reads it; index 3 is reachable only from
				// showConnectApps.
				case com.calravio.instant.R.id.layout_connect_fotorus:
					selectedPackage = 0;
					startConnect();
					break;
				case com.calravio.instant.R.id.layout_connect_photowonder:
					selectedPackage = 1;
					startConnect();
					break;
				case com.calravio.instant.R.id.layout_connect_snapseed:
					selectedPackage = 2;
					startConnect();
					break;
					
				default:
					break;
			}
		}

	 	/**
	 	 * Uses the first available device's batteryLevel, replaced by the static
	 	 * PrintController.batteryLevel when that device is on Bluetooth. The ranges share their
	 	 * end points, so the earlier branch wins: 700 gives battery_20, 710 gives battery_30, and
	 	 * 725 gives battery_50. A value of zero or less matches no branch and leaves the old
	 	 * background. With no devices nothing changes, and any exception is only printed.
	 	 */
	 	void setBatteryIcon() {
			try {
				if (P2PService.availableDevices.size() > 0) {
					int batteryPercent = P2PService.availableDevices.get(0).batteryLevel;
					try {
						if (P2PService.availableDevices.get(0).connectionType == P2PService.CONNECTION_TYPE_BT) {
							DeviceButtonListener.getPrintController();
							batteryPercent = PrintController.batteryLevel;
						}
					} catch (Exception e) {

					}
					buttonConnectionStatus.clearAnimation();
					if (batteryPercent > 0 && batteryPercent <= 700) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_20);
					} else if (batteryPercent >= 700 && batteryPercent <= 710) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_30);
					} else if (batteryPercent >= 710 && batteryPercent <= 720) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_40);
					} else if (batteryPercent >= 720 && batteryPercent <= 730) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_50);
					} else if (batteryPercent >= 730 && batteryPercent <= 740) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_60);
					} else if (batteryPercent >= 740 && batteryPercent <= 750) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_70);				
					} else if (batteryPercent >= 750 && batteryPercent <= 765) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_80);
					} else if (batteryPercent >= 765 && batteryPercent <= 780) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_90);
					} else if (batteryPercent >= 780 && batteryPercent <= 785) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_100);
					} else if (batteryPercent >= 785) {
						buttonConnectionStatus.setBackgroundResource(com.calravio.instant.R.drawable.battery_100);
					}
					buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
					
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}

		/**
		 * Ends the whole process immediately, not just this activity.
		 */
		void forceExit() {
			Log.d("test", "Force exit");
			System.exit(0);
		}
		@Override
	    protected void onResume() {
	    	//Checking closeonresume
	    	if (PickitApplication.closeOnResume) {
				Log.d("test", "Calling System.exit in LandingActivity...");
	    		PickitApplication.closeOnResume = false;
	    		Handler handler = new Handler();
	    		handler.postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    				forceExit();
	    			}
	    		}, 500);
	    	}

	    	super.onResume();
	    	findViewById(com.calravio.instant.R.id.layout_videoPlayer).setVisibility(View.GONE);

			// Each resume restarts the status logic from UNKNOWN with a fresh retry count and
			// blank text, so the next device-list message redraws everything.
			printerFound = PRINTER_FIND_STATUS_UNKNOWN;
			searchRetries = 5;
			textViewConnectionStatus.setText("");

	    	// Paired with the unregister in onPause, so device-list messages reach this activity
	    	// only while it is in the foreground.
	    	P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
	    	try {
			// If devices are already known, the "found" text and battery icon show at once, though
			// printerFound stays UNKNOWN until the first handler message.
			if (P2PService.availableDevices.size() > 0) {
				textViewConnectionStatus.setText(R.string.printer_found);
		  		textViewConnectionStatus.startAnimation(fadeOut);
				setBatteryIcon();
			}
	    	} catch (Exception e) {
	    		
	    	}
			// The handler passed here has an empty handleMessage, so any reply from the update
			// check is dropped.
			Utils.checkUpdateAvailable(this, new Handler() {
				@Override
				public void handleMessage(Message msg) {

				}
			});

			// Redraws the shutter and printer icon from the state just reset, before any message
			// arrives.
			checkMiniShotButton();
			checkConnectedDevice();

	    }

	    @Override
	    protected void onPause() {
	    	P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
	    	super.onPause();
	    }

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// the camera app may outlive this process: keep the photo's file for onActivityResult
			if (tempFile != null) {
				outState.putString("tempFile", tempFile.getPath());
			}
		}
		@Override
		public void onDestroy() {
			Log.d("test", "Minishot onDestroy");
			super.onDestroy();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == RESULT_OK && requestCode == TAKE_PHOTO_CODE) {
				File capturedFile = tempFile;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(tempFile)));
				try {
					String fileUri = Uri.fromFile(capturedFile).toString();
					Intent previewIntent = new Intent();
					previewIntent.setClass(this, CameraPreviewActivity.class);
					previewIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, fileUri);
					startActivity(previewIntent);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		}

	  /**
	   * Builds the pager pages; with a count of 1 only position 0 is inflated. Every button on a
	   * page forwards clicks to the activity's onClick.
	   */
	  class MenuAdapter extends PagerAdapter {
	        @Override
	        public int getCount() {
	            return 1;
	        }
	 
	        @Override
	        public Object instantiateItem(ViewGroup container, int position) {
				LayoutInflater inflater = LayoutInflater.from(LandingActivity.this);
				if (position == 0) {
					View menuView = inflater.inflate(com.calravio.instant.R.layout.layout_buttons_1, null);
					menuView.findViewById(com.calravio.instant.R.id.cameraButton).setOnClickListener(LandingActivity.this);
					menuView.findViewById(com.calravio.instant.R.id.galleryButton).setOnClickListener(LandingActivity.this);
					menuView.findViewById(com.calravio.instant.R.id.connectButton).setOnClickListener(LandingActivity.this);
					menuView.findViewById(com.calravio.instant.R.id.productButton).setOnClickListener(LandingActivity.this);
					// Keeps references to the MiniShot button and its image from the inflated
					// page.
					minishotButton = (LinearLayout) menuView.findViewById(com.calravio.instant.R.id.miniShotButton);
					minishotButtonImage = (ImageView) minishotButton.findViewById(com.calravio.instant.R.id.miniShotButtonImage);
					menuView.findViewById(com.calravio.instant.R.id.miniShotButton).setOnClickListener(LandingActivity.this);
	                container.addView(menuView);
	                return menuView;
				} else {
					View menuView = inflater.inflate(com.calravio.instant.R.layout.layout_buttons_2, null);
					menuView.findViewById(com.calravio.instant.R.id.stickitButton).setOnClickListener(LandingActivity.this);
					menuView.findViewById(com.calravio.instant.R.id.diyButton).setOnClickListener(LandingActivity.this);
					menuView.findViewById(com.calravio.instant.R.id.shopButton).setOnClickListener(LandingActivity.this);
	                container.addView(menuView);
	                return menuView;
				}
	        }
	 
	        @Override
	        public void destroyItem(View container, int position, Object object) {
	            ((ViewPager) container).removeView((View) object);
	        }
	 
	        @Override
	        public boolean isViewFromObject(View view, Object object) {
	            return view == object;
	        }
	    }

	  /**
	   * Recomputes the status on each P2PService message, in this priority: available devices,
	   * then a failed connection, then a connection in progress, then candidate printers, then
	   * none. In the not-found state, once entered with searchRetries 5, the next four empty
	   * messages leave it alone and the fifth redraws it. Multi-printer uses 3 instead of 5 in the
	   * same way. Every path except the early return ends by refreshing the shutter and icon.
	   */
	  Handler deviceListChangedHandler = new Handler() {
		 @SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			 try {
				//Lets skip if we are showing dialog
				 if (alert != null) {
					 return;
				 }

		     	// Stores the service's list in a field; checkConnectedDevice reads element 0 of it
		     	// for the printer name.
		     	printerDeviceList = P2PService.availableDevices;
		    	boolean foundDevices = (printerDeviceList != null && printerDeviceList.size() > 0);
		    	if (foundDevices) {
					// The text and tooltip change only on the transition into FOUND; the battery
					// icon refreshes on every message.
					if (printerFound != PRINTER_FIND_STATUS_FOUND) {
						printerFound = PRINTER_FIND_STATUS_FOUND;
						textViewConnectionStatus.setText(R.string.printer_found);
						textViewConnectionStatus.setAnimation(null);
						if (myToolTipView != null) {
							myToolTipView.remove();
							myToolTipView = null;
						}
					}

					setBatteryIcon();
				} else if (P2PService.cannotConnect) {
					P2PService.cannotConnect = false;

					Utils.showLollipopAlert(LandingActivity.this);

				} else if (P2PService.widiConnectionInProgress) {
					// Shows which device the connection is going to, taking the name from
					// P2PService.
					String statusMsg = getString(com.calravio.instant.R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName;
		    		textViewConnectionStatus.setText(statusMsg);
		    		textViewConnectionStatus.startAnimation(fadeOut);
					if (myToolTipView != null) {
						myToolTipView.remove();
						myToolTipView = null;
					}
				} else if (P2PService.p2pList.size() > 0) {
					searchRetries--;
					p2pList = P2PService.p2pList;
					if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && searchRetries > 0) {

					} else {
						printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
						searchRetries = 3;
						String textMsg = getString(com.calravio.instant.R.string.select_printer);
						textViewConnectionStatus.setText(textMsg);
				    	textViewConnectionStatus.startAnimation(fadeOut);
						// Puts the brand name set in onCreate into the hint's device-name pattern.
						textMsg = getString(com.calravio.instant.R.string.multiple_connect_hint).replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
				    	showToolTip(textMsg, com.calravio.instant.R.id.connectionStatusButton);
					}
				} else if (P2PService.p2pList.size() > 0) {
					searchRetries--;
					p2pList = P2PService.p2pList;
					if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && searchRetries > 0) {

					} else {
						printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
						searchRetries = 3;
						String textMsg = getString(com.calravio.instant.R.string.multiple_printers_available);
						textViewConnectionStatus.setText(textMsg);
				    	textViewConnectionStatus.startAnimation(fadeOut);
				    	textMsg = getString(com.calravio.instant.R.string.multiple_connect_hint).replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
				    	showToolTip(textMsg, com.calravio.instant.R.id.connectionStatusButton);
					}
		    	} else {
		    		// Nothing found: the first miss after any other state redraws at once, and
		    		// later misses redraw only when the countdown reaches zero.
		    		searchRetries--;
		    		if (printerFound == PRINTER_FIND_STATUS_NOTFOUND && searchRetries > 0) {    			
		    			
		    		} else {
		    			printerFound = PRINTER_FIND_STATUS_NOTFOUND;
		    			searchRetries = 5;
			    		String textMsg = getString(com.calravio.instant.R.string.no_printers_found) + getString(R.string.no_printers_click);
			    		textViewConnectionStatus.setText(textMsg);
				    	// The Wi-Fi hint is followed by a fixed password in brackets and then
				    	// given the brand name in the same way as above.
				    	textMsg = getString(com.calravio.instant.R.string.connect_to_wifi_hint) + " (PWD: 12345678)";
				    	textMsg = textMsg.replace("Direct-Pickit-xxxx", "Direct-"+P2PService.brandName+"-xxxx");
				    	showToolTip(textMsg, com.calravio.instant.R.id.connectionStatusButton);
		    		}
		    	}
				checkMiniShotButton();
				checkConnectedDevice();
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 return;
		}

	  };

	  /**
	   * Removes the coming-soon bubble after its delay; the null check makes it a no-op once
	   * showComingSoon has already swapped the bubble out.
	   */
	  private Runnable comingSoonCloser = new Runnable() {

		  @Override
		  public void run() {
			  if (comingSoonView != null) {
				  RelativeLayout layout = (RelativeLayout) findViewById(com.calravio.instant.R.id.container);
				  layout.removeView(comingSoonView);
				  comingSoonView = null;
			  }

		  }

	  };
	  
	  /**
	   * The single OK button opens another installed package, or its store page through market:
	   * with a web fallback. The dialog is not stored in alert, so status messages keep updating
	   * while it is shown.
	   */
	  void showNewAppAvailable() {
		  new AlertDialog.Builder(this)
	        .setCancelable(false)
	        .setMessage(getString(R.string.new_app_available))
	        .setPositiveButton("OK", new DialogInterface.OnClickListener()  {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.calravio.kodak.photoprinter");

					if (launchIntent != null) {
						startActivity(launchIntent);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.calravio.kodak.photoprinter")));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.calravio.kodak.photoprinter")));
						}					
					}
				}
	          })
	          .setIcon(android.R.drawable.ic_dialog_alert)
	          .show();
	  }	  
	  /**
	   * Plays a video bundled as a raw resource through an android.resource Uri and shows its
	   * layout. onBackPressed and a tap on layout_videoPlayer stop it and hide the layout.
	   */
	  void setupVideoPlayer() {
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(video);
						
			Uri video1 = Uri.parse("android.resource://" + this.getPackageName() + "/" + com.calravio.instant.R.raw.directprinting);
	        video.setVideoURI(video1);
	        video.requestFocus();
	        video.start();
	        findViewById(com.calravio.instant.R.id.layout_videoPlayer).setVisibility(View.VISIBLE);
	        if (myToolTipView != null) {
	        	myToolTipView.remove();
	        }
	        myToolTipView = null;
	  }

		// Tooltips are not shown
		private void showToolTip(String textMessage, int targetViewId) {
	    }

	    /**
	     * Adds getLeft of the view and of each ancestor until the parent is the root view. For
	     * example, left 10 inside a parent at 20 that sits directly under the root gives 30. Every
	     * ancestor up to the root must be a View for the cast.
	     */
	    private int getRelativeLeft(View myView) {
	        if (myView.getParent() == myView.getRootView())
	            return myView.getLeft();
	        else
	            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	    }

	    /**
	     * Same walk as getRelativeLeft, summing getTop instead.
	     */
	    private int getRelativeTop(View myView) {
	        if (myView.getParent() == myView.getRootView())
	            return myView.getTop();
	        else
	            return myView.getTop() + getRelativeTop((View) myView.getParent());
	    }
	    
	    /**
	     * Shows an 80 dp square image centred on v horizontally and just above it vertically. At
	     * density 2 the width is 160 px; a view at x 100 with width 200 and window y 500 gets a
	     * left margin of 100 + 100 - 80 = 120 and a top margin of 500 - 160 = 340. A previous
	     * bubble is removed first, so only one shows, and comingSoonCloser removes it after 1000
	     * ms.
	     */
	    void showComingSoon(View v) {
	    	int dpValue = 80; // size in dips
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.getResources().getDisplayMetrics());
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
	    	RelativeLayout layout = (RelativeLayout) findViewById(com.calravio.instant.R.id.container);
	    	if (comingSoonView != null) {
	    		layout.removeView(comingSoonView);
	    		comingSoonView = null;
	    	}
	    	if (comingSoonView == null) {
		    	comingSoonView = new ImageView(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
				int[] l = new int[2];
				v.getLocationInWindow(l);
				params.setMargins(((int)v.getX() + v.getWidth()/2) - width/2 , l[1]-width, 0, 0);
		    	comingSoonView.setLayoutParams(params);
		    	comingSoonView.setImageResource(com.calravio.instant.R.drawable.coming_soon);
		    	layout.addView(comingSoonView);
		    	layout.requestLayout();
		    	(new Handler()).postDelayed(comingSoonCloser, 1000);
	    	}
	    }
		/**
		 * Rows follow the order of the names list, which onClick builds in p2pList order, so the
		 * tapped position selects the same device in p2pList. Picking one starts the connection
		 * and resets printerFound to UNKNOWN, so the next message recomputes the status. The
		 * footer swaps both spellings of a placeholder word for the brand name.
		 */
		private void showDialog(Activity activity, List<String> listAdapter) {
			ArrayAdapter<String> listAdapterStr = new ArrayAdapter<>(activity, com.calravio.instant.R.layout.item_dialog_printer, com.calravio.instant.R.id.text1, listAdapter);
			final Dialog dialog = new Dialog(activity);

			View dialogView = activity.getLayoutInflater().inflate(com.calravio.instant.R.layout.dialog_printer_list, null);
			AutoResizeTextView autoResizeTextView = (AutoResizeTextView) dialogView.findViewById((R.id.tv_printer_list_footer));
			String txtFooter = (getString(com.calravio.instant.R.string.printer_mac_address_hint)).replace("Cube", P2PService.brandName).replace("cube", P2PService.brandName);
			autoResizeTextView.setText(txtFooter);
			ListView list_view_add_to_project = (ListView) dialogView.findViewById(com.calravio.instant.R.id.printer_list);
			list_view_add_to_project.setAdapter(listAdapterStr);

			list_view_add_to_project.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					P2PService.startConnection(p2pList.get(position));
					printerFound = PRINTER_FIND_STATUS_UNKNOWN;
					dialog.dismiss();
				}
			});

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			dialog.show();

		}

	    /**
	     * Back first closes the connect-apps panel, then stops a playing video, and only when
	     * neither is showing falls through to the default behaviour.
	     */
	    @Override
	    public void onBackPressed()
	    {
	    	if (connectAppsLayout.getVisibility() == View.VISIBLE) {
	    		connectAppsLayout.setVisibility(View.GONE);
	    		return;
	    	}
	        if (video.isPlaying())
	        {
	            video.stopPlayback();
	            findViewById(com.calravio.instant.R.id.layout_videoPlayer).setVisibility(View.GONE);
	        }
	        else
	        {
	            super.onBackPressed();
	        }
	    }

		/**
		 * Returns a path in a folder named by the app_name string at the root of external storage,
		 * creating only that one folder level. The name has one-second resolution, so two calls in
		 * the same second return the same path.
		 */
		private File getTempFile(Context context){
			File dir = new File(Environment.getExternalStorageDirectory(), context.getString(com.edmodo.cropper.R.string.app_name));
			if (!dir.exists())
			{
				dir.mkdir();
			}

			String name = DateFormat.format("ddMMMyyyy_hhmmss", new Date()).toString();
			return new File(dir, name+".jpg");
		}

	    /**
	     * Lists the labels from items. A tap launches packageNames at the same position, or opens
	     * its store page when it is not installed. Dismissing the dialog sets alert back to null.
	     */
	    void showConnectApps() {
	    	final Dialog dialog = new Dialog(this);
	        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        dialog.setContentView(R.layout.dialog_connect);
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					alert = null;
				}
			});

	        ListView list = (ListView) dialog.findViewById(R.id.connectAppList);
	        List<String> listArray = new ArrayList<String>();
	        
	        listArray.addAll(Arrays.asList(items));
	        ArrayAdapter<String> adapter  = new ArrayAdapter<String>(this, com.calravio.instant.R.layout.connect_app_row, listArray);
	        list.setAdapter(adapter);
	        
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageNames[position]);

					if (launchIntent != null) {
						startActivity(launchIntent);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNames[position])));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[position])));
						}					
					}
				}
	        });
	        dialog.show();
	    }
	    
	    /**
	     * Shows a non-cancellable message whose hint has a placeholder name replaced by the
	     * app_name string. The OK handler reads selectedPackage when tapped, not when the dialog
	     * is built. It dismisses first, then launches the package or opens its store page.
	     */
	    void startConnect() {
	    	final Dialog dialog = new Dialog(this);
	        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        dialog.setContentView(com.calravio.instant.R.layout.dialog_connect_message);
	       
	        TextView text = (TextView)dialog.findViewById(com.calravio.instant.R.id.textview_dialog_connect);
	        
	        String hint = getString(R.string.connect_apps_hint).replace("PicKit Sticker", getString(com.edmodo.cropper.R.string.app_name));
	        text.setText(hint);
	        
	        text = (TextView)dialog.findViewById(com.calravio.instant.R.id.imageview_dialog_connect_message_ok);
	        text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageNames[selectedPackage]);

					if (launchIntent != null) {
						startActivity(launchIntent);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNames[selectedPackage])));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[selectedPackage])));
						}					
					}
				}
	        });
	        
	        dialog.setCancelable(false);
	        dialog.show();	        
	    }

		/**
		 * Returning true swallows the touch that dismisses a tooltip; returning false lets touches
		 * pass on when no tooltip is shown.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (myToolTipView != null) {
				myToolTipView.remove();
				myToolTipView = null;
				return true;
			}
			return false;
		}
		
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Three routes: an NFC NDEF intent toasts the first record of the first message, decoded with
	 * the default charset, assuming both exist; a ShowGallery extra opens the gallery with
	 * load_type 3; anything else goes to startIntent.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Log.d("test", "New intent: "+action +", "+intent);
		if ( NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ) {
         Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
         NdefMessage message = (NdefMessage) messages[0];
                 NdefRecord record = message.getRecords()[0];         
                 String str = new String(record.getPayload());
                 Log.d("test", "TAG DISCOVERED: "+str);
         Toast.makeText(this, "Found NFC: "+str, Toast.LENGTH_SHORT).show();

	      }
		else if (intent.getBooleanExtra("ShowGallery", false)) {
			Intent previewIntent = new Intent();
			previewIntent.setClass(this, GalleryScrollActivity.class);
			previewIntent.putExtra("load_type", 3);
            startActivity(previewIntent);			
		} else {
			startIntent(intent);
		}
	}
	
	 void startIntent(Intent intent) {
		 Log.d("test", "LANDINGACTIVITY: START INTENT "+intent);
		 String shareUri = null;
		 try {
			// Get intent, action and MIME type
			String action = intent.getAction();
			String type = intent.getType();
			if (type != null) {
				if (Intent.ACTION_SEND.equals(action)) {
					Log.d("test", "LANDINGACTIVITY: ACTION_SEND");
			    if (type.startsWith("image/")) {
					Uri val = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					   Log.d("test", "LANDINGACTIVITY: INTENT image/"+val);
					// Uris from the external camera package are resolved to a real path and
					// rebuilt under the public DCIM folder. A real path of
					// /storage/x/DCIM/Camera/a.jpg keeps "Camera/a.jpg", the text after "DCIM/",
					// and appends it to the public DCIM path.
					if (val.toString().contains("com.calravio.lollicam")) {
						Uri value = Uri.parse(LargeImageOpener.getRealPathFromURI(this, val));
						String environment = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
						Log.d("test", "ENVIRONMENT: "+environment+"::"+value);
						shareUri = environment + "/"+value.toString().substring(value.toString().indexOf("DCIM/")+5);
						val = Uri.parse(shareUri);
					} else if (!val.toString().startsWith("file:///")) {
						Log.d("test", "Received file "+val);
						InputStream is = getContentResolver().openInputStream(val);
						File file = File.createTempFile("preview", ".jpg");
						file.deleteOnExit();
						try {
							FileOutputStream out = new FileOutputStream(file);

							Utils.copyFile(is, out);
							out.close();
							val = Uri.fromFile(file);
							Log.d("test", "Created temp file: "+val);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Uri value = Uri.parse(LargeImageOpener.getRealPathFromURI(this, val));
						String environment = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
						Log.d("test", "ENVIRONMENT: "+environment+"::"+value);
						// File Uris are rebuilt under the public DCIM folder only when the path
						// contains "DCIM/"; otherwise the real path is used unchanged.
						shareUri = value.toString().contains("DCIM/") ? environment + "/"+value.toString().substring(value.toString().indexOf("DCIM/")+5) : value.toString();
						val = Uri.parse(shareUri);
					}
				    Intent previewIntent = new Intent(this, PreviewActivity.class);
					previewIntent.setData(val);
					startActivity(previewIntent);
					this.overridePendingTransition(com.calravio.instant.R.anim.slide_in_right, com.calravio.instant.R.anim.slide_out_left);
			        Log.d("test", "RECEIVED INTENT: "+val +" "+intent);
			    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }

	/**
	 * Does nothing if the layout has no connection icon. When the state is FOUND and a print
	 * controller exists, it shows the first device's name, stops the pulse, and picks an image
	 * from the printer type, camera flag and sub-model. Otherwise it pulses the Bluetooth icon and
	 * changes the message once 15 s have passed since the first miss. A first miss at time t and a
	 * later call at t + 16000 show the "not found" text.
	 */
	void checkConnectedDevice() {
		final TextView messageView = (TextView) findViewById(com.calravio.instant.R.id.connectionMessage);
		final ImageView iconView = (ImageView) findViewById(com.calravio.instant.R.id.connectionIcon);
		if (iconView != null) {
			boolean none = true;
			try {
				PrintController printController = DeviceButtonListener.getPrintController();
				if (printerFound == PRINTER_FIND_STATUS_FOUND && printController != null) {
					messageView.setText(printerDeviceList.get(0).deviceName);

					iconView.setAnimation(null);
					// Types 22 to 29, and type 12, use the 2-inch images, so type 25 lands here;
					// types 30 to 39 and 40 to 49 take the next branches. A type outside all three
					// ranges keeps the previous image but still counts as connected.
					if (((PrintController.connectedPrinterType > 21) && (PrintController.connectedPrinterType < 30)) ||
							(PrintController.connectedPrinterType == 12)) {
						if (PrintController.cameraAvailable) {
							if (PrintController.subModel == 1) { //C210R
								iconView.setImageResource(com.calravio.instant.R.drawable.c210r);
							} else {
								iconView.setImageResource(com.calravio.instant.R.drawable.p2inch_camera);
							}
						} else {
							if (PrintController.subModel == 1) { //P210R
								iconView.setImageResource(com.calravio.instant.R.drawable.p210r);
							} else {
								iconView.setImageResource(com.calravio.instant.R.drawable.p2inch_printer);
							}

						}

						buttonConnectionStatus.setVisibility(View.VISIBLE);
					} else if ((PrintController.connectedPrinterType >= 30) && (PrintController.connectedPrinterType < 40)) {
						if (PrintController.cameraAvailable) {
							if (PrintController.subModel == 1) { //C300R
								iconView.setImageResource(com.calravio.instant.R.drawable.c300r);
							} else {
								iconView.setImageResource(com.calravio.instant.R.drawable.p3inch_modern_camera);
							}
						} else {
							if (PrintController.subModel == 1) { //P300R
								iconView.setImageResource(com.calravio.instant.R.drawable.p300r);
							} else {
								iconView.setImageResource(com.calravio.instant.R.drawable.p3inch_modern_printer);
							}
						}

						buttonConnectionStatus.setVisibility(View.VISIBLE);
					} else if ((PrintController.connectedPrinterType >= 40) && (PrintController.connectedPrinterType < 50)) {
						// For the 4-inch range the choice rests on sub-model alone (2 or 18, then
						// 1, then any other), and the status button is hidden, unlike the other
						// two ranges.
						if (PrintController.subModel == 2 || PrintController.subModel == 18) {
							iconView.setImageResource(com.calravio.instant.R.drawable.p450bt);
						} else if (PrintController.subModel == 1) { //P460R
							iconView.setImageResource(com.calravio.instant.R.drawable.p460r);
						} else {
							iconView.setImageResource(com.calravio.instant.R.drawable.p4inch_dock);
						}
						buttonConnectionStatus.setVisibility(View.INVISIBLE);
					}
					none = false;
					try {
						// Clearing the time makes the next miss start a fresh 15-second period.
						lastConnectedCheckedTime = 0;
					} catch (Exception e) {

					}
				}
			} catch (Exception ex) {

			}
			// Also reached when any exception above was swallowed, so an error shows the searching
			// state.
			if (none) {
				long currTime = System.currentTimeMillis();
				if (lastConnectedCheckedTime == 0) {
					lastConnectedCheckedTime = currTime;
				}

				// The animation check stops the pulse restarting, and the image being reset, on
				// every call while searching.
				if (iconView.getAnimation() == null) {
					iconView.setImageResource(com.calravio.instant.R.drawable.icon_bluetooth);
					iconView.startAnimation(scaleAnimation);
					buttonConnectionStatus.setVisibility(View.INVISIBLE);
				}

				if (currTime - lastConnectedCheckedTime > 15000) {
					messageView.setText(getString(R.string.printer_not_found_check_bt));
				} else {
					messageView.setText(getString(R.string.looking_for_printer));
				}
			}
		}
	}

	/**
	 * The shutter looks active only when the state is FOUND, a print controller exists and the
	 * printer has a camera. Otherwise the text turns opaque amber (0xFFFEB800). If an exception
	 * occurs, the same colour is used with alpha 0, which makes the text invisible.
	 */
	void checkMiniShotButton() {
		TextView miniShotButtonText = (TextView)findViewById(com.calravio.instant.R.id.shutterIconText);
		ImageView miniShotButtonImage = (ImageView)findViewById(com.calravio.instant.R.id.shutterIcon);
		try {
			PrintController printController = DeviceButtonListener.getPrintController();
			if (printerFound == PRINTER_FIND_STATUS_FOUND && printController != null && PrintController.cameraAvailable) {
				miniShotButtonText.setTextColor(Color.BLACK);
				miniShotButtonImage.setImageResource(com.calravio.instant.R.drawable.icon_shutter);
			} else {
				miniShotButtonText.setTextColor(0xFFFEB800);
				miniShotButtonImage.setImageResource(com.calravio.instant.R.drawable.icon_no_shutter);
			}
		} catch (Exception ex) {
			miniShotButtonText.setTextColor(0x00FEB800);
			miniShotButtonImage.setImageResource(com.calravio.instant.R.drawable.icon_no_shutter);
		}
	}
	
	/**
	 * Under TAKE_PHOTO_CODE the service starts when the first result is granted. Under
	 * MULTIPLE_PERMISSIONS any denial clears appPermissionsGranted. Then P2PService starts
	 * whenever that flag is still true, so a granted TAKE_PHOTO_CODE result issues two start
	 * commands to the one service.
	 */
	@Override
	public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {
		switch (RC) {
			case TAKE_PHOTO_CODE:
				if (PResult.length > 0 && PResult[0] == PackageManager.PERMISSION_GRANTED) {
					//Bluetooth Permission granted
					Log.d("test", "BT Permission granted");
					startService(new Intent(this, P2PService.class));
				}
				break;
			case MULTIPLE_PERMISSIONS:
				if (PResult.length > 0) {
					for (int p : PResult) {
						if (p == PackageManager.PERMISSION_DENIED) {
							appPermissionsGranted = false;
						}
					}
				}
				break;
		}
		if (appPermissionsGranted) {
			//Bluetooth Permission granted
			Log.d("test", "BT Permission granted");
			startService(new Intent(this, P2PService.class));
		}
	}

	/**
	 * The message sent from onCreate arrives here and is ignored.
	 */
	Handler BTPermissionCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	}
