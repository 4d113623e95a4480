/*
 * Robolectric tests walk through the home screen and the screens it opens. Each test builds an
 * activity from a launch, share or result Intent, clicks views, drains the main Looper, then
 * checks the next started activity or service, the latest dialog, saved preferences or written
 * files. The helpers start the home screen with storage, camera and location permissions granted,
 * optionally past the first-run intro. They also poll a condition for up to ten seconds, find
 * views by their text, and draw pictures whose red top and blue bottom show whether an image came
 * out upright. Some tests serve HTTP from a local ServerSocket or set static fields by reflection.
 */
package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.instant.R;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.common.lazylist.ImageLoader;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.search.SearchSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** H1: the launcher opens the home screen, starts both services and unpacks the asset zips. */
	@Test
	public void startShowsHomeStartsServicesAndUnpacksAssets() throws Exception {
		// Grants the runtime permissions before setup, so the home screen goes straight to
		// starting its services.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LandingActivity home = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
		// Runs the tasks that setup posted to the main thread before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		TextView status = home.findViewById(com.calravio.instant.R.id.connectionMessage);
		assertEquals(home.getString(com.calravio.instant.R.string.looking_for_printer), status.getText().toString());
		assertTrue(home.findViewById(com.calravio.instant.R.id.cameraButton).isShown());
		assertTrue(home.findViewById(com.calravio.instant.R.id.galleryButton).isShown());

		// Started services are read in start order: P2PService first, then PrintService.
		Intent p2pIntent = shadowOf(app).getNextStartedService();
		assertEquals(P2PService.class.getName(), p2pIntent.getComponent().getClassName());
		assertEquals(PrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// no printer around: the service's search reports none, the status line says so and tapping it opens the help
		ServiceController<P2PService> p2p = Robolectric.buildService(P2PService.class, p2pIntent).create();
		TextView line = home.findViewById(R.id.textview_connection);
		String none = home.getString(R.string.no_printers_found) + home.getString(R.string.no_printers_click);
		// The status line changes after the search ends, so the test idles the main Looper between
		// polls, for up to ten seconds.
		waitFor(() -> {
			idle();
			return none.contentEquals(line.getText());
		});
		// Pins the default English text, so a change to either string shows up here.
		assertEquals("No printers found. Tap here for help.", none);
		line.performClick();
		nextActivity(home, HelpActivity.class);
		p2p.destroy();

		// One JSON file checked from each unpacked asset archive in the cache directory.
		String[] unpacked = {"birthday/birthday.json", "bizCards/biz_cards.json", "borders/borders.json",
				"filteroverlayimages/filterOverlayImages.json", "collage/collage_id_photo/idphoto.json", "events/events.json"};
		for (String path : unpacked) {
			File f = new File(app.getCacheDir(), path);
			// The files may appear after setup returns, so each is polled for up to 100 × 50 ms =
			// 5 s.
			for (int i = 0; i < 100 && !f.exists(); i++) {
				Thread.sleep(50);
			}
			assertTrue(path, f.exists());
		}
	}

	/** H1 without permissions: they are asked for; the answer starts the printer search only if it grants every one. */
	@Test
	public void printerSearchStartsOnlyWithEveryPermission() {
		Application app = RuntimeEnvironment.getApplication();
		// Skips the intro as startHome(false) does, but grants no permissions, so the home screen
		// asks for them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_opened", true).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
				{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}};
		// Each round builds a fresh home screen, so the request is made again.
		for (int[] answer : answers) {
			LandingActivity home = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
			// The second requested permission must be the camera, the one the first round denies.
			String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
			assertEquals(Manifest.permission.CAMERA, asked[1]);
			// Empties the record of started services, so the check after the answer sees only what
			// the answer started.
			while (shadowOf(app).getNextStartedService() != null) {
				// the services started before the answer
			}
			// Arrays.copyOf pads with zeros and PERMISSION_GRANTED is 0: {GRANTED, DENIED} grants
			// everything but the camera, and {GRANTED, GRANTED} grants every permission asked.
			home.onRequestPermissionsResult(LandingActivity.MULTIPLE_PERMISSIONS, asked, Arrays.copyOf(answer, asked.length));
			Intent started = shadowOf(app).getNextStartedService();
			// P2PService must start exactly when every answer is a grant.
			assertEquals(answer[1] == PackageManager.PERMISSION_GRANTED, started != null
					&& P2PService.class.getName().equals(started.getComponent().getClassName()));
		}
	}

	/** H2: the first start opens the 4-page intro; begin shows the pager, the dots follow the page; skip closes; once only. */
	@Test
	public void firstRunShowsWelcomeOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// firstRun true leaves the first-run flag unset, so the home screen starts the intro.
		LandingActivity home = startHome(true);
		Intent welcomeIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		ViewPager pager = welcome.findViewById(R.id.welcome_viewpager);
		// The pager stays hidden until Begin is tapped.
		assertFalse(pager.isShown());
		byText(welcome, "Begin").performClick();
		assertTrue(pager.isShown());
		assertTrue(welcome.findViewById(R.id.welcome_tabdots).isShown());
		assertEquals(4, pager.getAdapter().getCount());
		// Pages count from 0, so page 2 must fill the third dot and leave the first empty.
		pager.setCurrentItem(2);
		idle();
		assertEquals(R.drawable.welcome_tab_dot_filled, drawableId(welcome, R.id.welcome_tabdot3));
		assertEquals(R.drawable.welcome_tab_dot_empty, drawableId(welcome, R.id.welcome_tabdot1));
		byText(welcome, "Skip").performClick();
		assertTrue(welcome.isFinishing());

		// A second launch after Skip must start no intro.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LandingActivity again = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
		idle();
		Intent next;
		while ((next = shadowOf(again).getNextStartedActivity()) != null) {
			// Implicit Intents have no component, so a null one counts as not the intro.
			assertFalse(WelcomeActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
		}
	}

	/** H3: help text with the brand, system settings; info shows the version, test print previews testimage.jpg, repair firmware. */
	@Test
	public void helpAndInfoScreens() throws Exception {
		LandingActivity home = startHome(false);
		home.findViewById(R.id.helpButton).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextActivity(home, HelpActivity.class)).setup().get();
		// The help text must name the expected printer brand and not the other one.
		String text = ((TextView) help.findViewById(R.id.help_text_2)).getText().toString();
		assertTrue(text, text.contains("Kodak Instant printer"));
		assertFalse(text, text.contains("AGFAPHOTO"));
		byText(help, "Settings").performClick();
		// The settings button must start the system settings screen for a result.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(help).getNextStartedActivityForResult().intent.getAction());

		home.findViewById(R.id.infoButton).performClick();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextActivity(home, InfoActivity.class)).setup().get();
		assertEquals("Current version: 1.0", ((TextView) info.findViewById(R.id.textview_info_version)).getText().toString());

		byText(info, "Test print").performClick();
		Intent testPrint = nextActivity(info, PreviewActivity.class);
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, testPrint).setup().get();
		Bitmap shown = waitForBitmap((ImageView) preview.findViewById(R.id.imageview_preview));
		Bitmap asset = BitmapFactory.decodeStream(preview.getAssets().open("testimage.jpg"));
		// The preview may be scaled, so only the aspect ratio is compared, within 0.02.
		assertEquals((float) asset.getWidth() / asset.getHeight(), (float) shown.getWidth() / shown.getHeight(), 0.02f);

		// without a printer: "no printers found"; with a printer that is not a Rockchip one: "not supported"
		byText(info, "Repair firmware").performClick();
		// No controller is set yet, so repair must answer with the no-printer message.
		assertEquals(info.getString(R.string.no_printers_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reflection reaches the private controller field of the listener's static instance, so a
		// controller can be put in place.
		Field pc = DeviceButtonListener.class.getDeclaredField("pc");
		pc.setAccessible(true);
		Field listener = DeviceButtonListener.class.getDeclaredField("deviceButtonListener");
		listener.setAccessible(true);
		pc.set(listener.get(null), new PrintController(info, new PrintJob(), null, null));
		// With this printer type set, repair must answer not supported, as asserted below.
		PrintController.actualPrinterType = 31;
		byText(info, "Repair firmware").performClick();
		assertEquals(info.getString(R.string.repair_firmware_not_supported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clears the controller again, so later tests see no printer.
		pc.set(listener.get(null), null);
	}

	/** H4: a JPEG shared into the app (content:// and file://) opens in PreviewActivity. */
	@Test
	public void sharedJpegOpensInPreview() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The same red-over-blue JPEG is shared two ways: as a stream the content resolver serves,
		// and as a file in the public Pictures folder.
		File jpeg = new File(app.getCacheDir(), "shared.jpg");
		writeJpeg(photo(300, 450), jpeg);
		Uri content = Uri.parse("content://com.example.gallery/images/7");
		// The app then reads this URI's bytes through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(jpeg));

		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		File inPictures = new File(pictures, "shared.jpg");
		writeJpeg(photo(300, 450), inPictures);

		for (Uri shared : new Uri[] {content, Uri.fromFile(inPictures)}) {
			// ACTION_SEND aimed at the home screen, the way a share from another app arrives.
			Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)
					.setClass(app, LandingActivity.class);
			LandingActivity home = startHome(false, send);
			Intent previewIntent = nextActivity(home, PreviewActivity.class);
			PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
			Bitmap shown = waitForBitmap((ImageView) preview.findViewById(R.id.imageview_preview));
			// Red near the top and blue near the bottom show the picture upright, neither turned
			// nor flipped.
			assertTrue(shared.toString(), isRed(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 10)));
			assertTrue(shared.toString(), isBlue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 9 / 10)));
			// Clears the static shared-image state, so the second URI is not served the first
			// one's bitmap.
			Utils.recycleSharedBitmap();
			Utils.sharedBitmapUri = null;
		}
	}

	/** H5: FotoRus / Photo Wonder / Snapseed confirm, then launch the app or its store page; Facebook shows "coming soon". */
	@Test
	public void connectAppsOverlay() {
		Application app = RuntimeEnvironment.getApplication();
		// Registering a launcher activity makes the package manager report this editing app as
		// installed; the other two stay uninstalled.
		ComponentName snapseed = new ComponentName("com.niksoftware.snapseed", "com.niksoftware.snapseed.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(snapseed);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(snapseed, launcher);

		LandingActivity home = startHome(false);
		home.findViewById(R.id.connectButton).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_connect_apps).getVisibility());

		home.findViewById(R.id.layout_connect_fotorus).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		String hint = ((TextView) confirm.findViewById(R.id.textview_dialog_connect)).getText().toString();
		assertTrue(hint, hint.contains("share them to Pickit"));
		// Confirming for an app that is not installed opens its store page.
		confirm.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.wantu.activity", store.getDataString());

		home.findViewById(R.id.layout_connect_photowonder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		assertEquals("market://details?id=cn.jingling.motu.photowonder", shadowOf(home).getNextStartedActivity().getDataString());

		home.findViewById(R.id.layout_connect_snapseed).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		// For the installed app, confirming launches its component directly.
		Intent launched = shadowOf(home).getNextStartedActivity();
		assertEquals(snapseed, launched.getComponent());

		ViewGroup container = home.findViewById(R.id.container);
		// The coming-soon image is added as one more child of the container and removes itself
		// later.
		int children = container.getChildCount();
		home.findViewById(R.id.layout_connect_facebook).performClick();
		assertEquals(children + 1, container.getChildCount());
		assertEquals(R.drawable.coming_soon, shadowOf(((ImageView) container.getChildAt(children)).getDrawable()).getCreatedFromResId());
		// Runs the delayed main-thread tasks of the next 1.1 s; after that the image must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertEquals(children, container.getChildCount());
	}

	/** H6: the product button opens ProductActivity, whose buttons open their URLs; search settings load and save. */
	@Test
	public void productAndSearchSettings() {
		LandingActivity home = startHome(false);
		home.findViewById(R.id.productButton).performClick();
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, nextActivity(home, ProductActivity.class)).setup().get();
		byText(product, "M1").performClick();
		Intent web = nextActivity(product, WebViewActivity.class);
		assertEquals("http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png", web.getStringExtra("url"));
		WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// The web screen's WebView is the first child of its content view and must load the URL it
		// was given.
		WebView view = (WebView) ((ViewGroup) webView.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

		SharedPreferences prefs = home.getSharedPreferences(SearchSettingsActivity.searchSettingsFile, Activity.MODE_PRIVATE);
		// Stored choices the settings screen must show: the first box unchecked, the second
		// checked.
		prefs.edit().putBoolean("google", false).putBoolean("imgur", true).commit();
		RuntimeEnvironment.setQualifiers("+xhdpi"); // a high-density screen: the title bar's labels keep their size
		ActivityController<SearchSettingsActivity> controller = Robolectric.buildActivity(SearchSettingsActivity.class,
				new Intent(home, SearchSettingsActivity.class)).setup();
		SearchSettingsActivity settings = controller.get();
		// getTextSize and getDimension both return pixels, so equality at xhdpi shows the label
		// size is applied once and not scaled again.
		assertEquals(settings.getResources().getDimension(R.dimen.action_btn_font_size),
				((TextView) byText(settings, settings.getString(R.string.cancel))).getTextSize(), 0.5f);
		assertFalse(((CheckBox) settings.findViewById(R.id.checkbox_search_settings_google)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_search_settings_imgur)).isChecked());
		// Ticking a third box and then pausing must save it and keep the stored choices.
		settings.findViewById(R.id.checkbox_search_settings_baidu).performClick();
		controller.pause();
		assertTrue(prefs.getBoolean("baidu", false));
		assertTrue(prefs.getBoolean("imgur", false));
		assertFalse(prefs.getBoolean("google", true));
	}

	/** H7: preparePrint1 turns JPEG (also EXIF-rotated), PNG and GIF into a print-sized JPEG with the picture upright. */
	@Test
	public void preparePrintWritesPrintSizedJpeg() throws Exception {
		LandingActivity home = startHome(false);
		File dir = home.getCacheDir();
		// Four inputs: a plain portrait JPEG, the same picture stored turned with an EXIF tag to
		// turn it back, a PNG and a small GIF.
		File portrait = new File(dir, "portrait.jpg");
		writeJpeg(photo(600, 900), portrait);
		File rotated = new File(dir, "rotated.jpg");
		// rotate makes a 900 × 600 picture; ORIENTATION_ROTATE_90 tells readers to turn it back to
		// portrait.
		writeJpeg(rotate(photo(600, 900)), rotated);
		ExifInterface exif = new ExifInterface(rotated.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		File png = new File(dir, "picture.png");
		try (OutputStream out = new FileOutputStream(png)) {
			photo(600, 900).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File gif = new File(dir, "picture.gif");
		writeGif(photo(120, 180), gif);

		for (File in : new File[] {portrait, rotated, png, gif}) {
			File out = new File(dir, "print-" + in.getName() + ".jpg");
			// getOrientation supplies each file's orientation, so the rotated JPEG must also come
			// out upright.
			Utils.preparePrint1(in.getAbsolutePath(), out.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT,
					Utils.getOrientation(in.getAbsolutePath()), Constants.sharpenMethod);
			Bitmap print = BitmapFactory.decodeFile(out.getAbsolutePath());
			assertNotNull(in.getName(), print);
			// Every input, whatever its size, must produce exactly the print size.
			assertEquals(in.getName(), Constants.PRINT_WIDTH, print.getWidth());
			assertEquals(in.getName(), Constants.PRINT_HEIGHT, print.getHeight());
			assertTrue(in.getName(), isRed(print.getPixel(print.getWidth() / 2, print.getHeight() / 10)));
			assertTrue(in.getName(), isBlue(print.getPixel(print.getWidth() / 2, print.getHeight() * 9 / 10)));
		}
		// A missing file must give null, not an exception.
		assertNull(LargeImageOpener.getScaledAndRotatedBitmap(home, Uri.fromFile(new File(dir, "missing.jpg")),
				Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false));
	}

	/** The case screens' picture loader: a download cut off midway keeps no picture; its cache check leaves no file open. */
	@Test
	public void imageLoaderDropsCutDownloadAndChecksCloseTheirFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File jpeg = new File(app.getCacheDir(), "cut.jpg");
		writeJpeg(photo(300, 450), jpeg);
		byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
		// Loopback server with a backlog of 1 and a 20 s accept timeout, so a loader that never
		// connects fails the test instead of hanging it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(20000);
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.jpg";
			ImageView view = new ImageView(app);
			new ImageLoader(app).DisplayImage(url, view);
			try (Socket asked = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(asked.getInputStream()));
				// Reads request lines up to the blank line that ends the headers.
				while (!request.readLine().isEmpty()) {
					// the request's lines
				}
				OutputStream out = asked.getOutputStream();
				// Announces one chunk of the full length, sends half of it and closes the socket,
				// so the body ends early.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ Integer.toHexString(bytes.length) + "\r\n").getBytes("US-ASCII"));
				out.write(bytes, 0, bytes.length / 2); // the connection drops halfway
			}
			// Polls until the view no longer shows R.drawable.empty.
			waitFor(() -> {
				idle();
				return shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.empty;
			});
			assertEquals(R.drawable.image_item_unavailable, shadowOf(view.getDrawable()).getCreatedFromResId());
			// No cache file named by the URL's hash may remain from the cut download.
			assertFalse(new File(new File(app.getCacheDir(), "lazylist"), String.valueOf(url.hashCode())).exists());
		}
		// its cache check, run for each picture shown again
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertTrue(com.calravio.pickit.common.lazylist.Utils.imageFileIsOK(jpeg));
		}
		// Open descriptors are counted through /proc/self/fd before and after; if each check left
		// one open, 20 checks would add 20, and the limit of fewer than 10 extra leaves room for
		// unrelated ones.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	/** H8: the store check fails quietly when the store does not answer; the "new app available" dialog sends the store Intent. */
	@Test
	public void updateCheckFailsQuietlyAndNewAppDialogOpensStore() throws Exception {
		// The store URL comes from a system property; its old value is kept for the finally block.
		String storeUrl = System.getProperty("pickit.store.url");
		try (ServerSocket store = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			store.setSoTimeout(20000);
			// Points the update check at the local server.
			System.setProperty("pickit.store.url", "http://127.0.0.1:" + store.getLocalPort() + "/store/apps/details");
			LandingActivity home = startHome(false);
			try (Socket asked = store.accept()) {
				String request = new BufferedReader(new InputStreamReader(asked.getInputStream())).readLine();
				// The request must ask for this app's id.
				assertTrue(request, request.contains("/store/apps/details?id=com.calravio.instant"));
				// Answers 404 with an empty body and closes the connection.
				asked.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			}
			// Waits until no thread has org.jsoup frames on its stack, which marks the end of the
			// check's fetch.
			waitFor(() -> {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement e : stack) {
						if (e.getClassName().startsWith("org.jsoup")) {
							return false;
						}
					}
				}
				return true;
			});
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(home.getString(R.string.new_app_available), shadowOf(dialog).getMessage().toString());
			// The failed check must store no latest version and must not close the home screen.
			assertFalse(home.getSharedPreferences("app_update", Activity.MODE_PRIVATE).contains("app_latest_version"));
			assertFalse(home.isFinishing());

			// The positive button must open the store page.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent market = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.calravio.kodak.photoprinter", market.getDataString());
		} finally {
			// Restores the property, clearing it if it was unset, so later tests see the earlier
			// value.
			if (storeUrl == null) {
				System.clearProperty("pickit.store.url");
			} else {
				System.setProperty("pickit.store.url", storeUrl);
			}
		}
	}

	/**
	 * K1: the camera button asks for a photo through the FileProvider; the preview shows it with the print area
	 * (portrait, landscape; a square photo fits inside; a square printer shows its border frame); edit opens it.
	 */
	@Test
	public void cameraPhotoShowsPrintAreaAndOpensEditor() throws Exception {
		LandingActivity home = startHome(false);
		// Four cases: portrait, landscape, square, and portrait again after a square printer type
		// is set.
		int[][] sizes = {{600, 900}, {900, 600}, {700, 700}, {600, 900}};
		// In case k, photoViews[k] must show the photo and areas[k] must be the only visible print
		// area.
		int[] photoViews = {R.id.camera_preview_page_imageview, R.id.camera_preview_page_imageview,
				R.id.camera_preview_page_imageview_fitinside_portrait, R.id.camera_preview_page_imageview_polaroid_square};
		int[] areas = {R.id.camera_preview_page_imageview_portrait, R.id.camera_preview_page_imageview_landscape,
				R.id.camera_preview_page_layout_fitinside_portrait, R.id.camera_preview_page_layout_polaroid_square};
		for (int k = 0; k < sizes.length; k++) {
			// From case 3 on, the printer type stays set.
			if (k == 3) {
				Constants.setPrinterType(30); // a square printer reported its type
			}
			// the photo's file is named by the second: one photo per second
			String before = android.text.format.DateFormat.format("ddMMMyyyy_hhmmss", new java.util.Date()).toString();
			// Waits, for up to ten seconds, until the formatted time moves on to the next second.
			waitFor(() -> !before.equals(android.text.format.DateFormat.format("ddMMMyyyy_hhmmss", new java.util.Date()).toString()));
			home.findViewById(R.id.cameraButton).performClick();
			ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
			Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertEquals("content://com.calravio.instant.GenericFileProvider", output.getScheme() + "://" + output.getAuthority());
			// Writes the photo through the FileProvider URI as the camera app would, then reports
			// RESULT_OK.
			try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
				photo(sizes[k][0], sizes[k][1]).compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);

			Intent previewIntent = nextActivity(home, CameraPreviewActivity.class);
			String fileUri = previewIntent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
			assertTrue(fileUri, fileUri.startsWith("file://"));
			CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, previewIntent).setup().visible().get();
			// Idles the main Looper between polls until the progress view is gone, which marks the
			// end of loading.
			waitFor(() -> {
				idle();
				return preview.findViewById(R.id.progress_preview).getVisibility() == View.GONE;
			});
			idle();
			ImageView photoView = preview.findViewById(photoViews[k]);
			assertTrue("case " + k, photoView.isShown());
			Bitmap shown = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
			assertTrue("case " + k, isRed(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 10)));
			assertTrue("case " + k, isBlue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 9 / 10)));
			for (int a = 0; a < areas.length; a++) {
				// Exactly one print area, the one for case k, is shown.
				assertEquals("case " + k + " area " + a, a == k, preview.findViewById(areas[a]).isShown());
			}
			if (k < 2) { // the print area overlay takes the photo's shape
				View area = preview.findViewById(areas[k]);
				// Portrait and landscape overlays must match the photo's aspect ratio within 0.02.
				assertEquals((float) shown.getWidth() / shown.getHeight(), (float) area.getWidth() / area.getHeight(), 0.02f);
			} else if (k == 3) { // the square printer's border frames the photo
				assertTrue(((ViewGroup.MarginLayoutParams) photoView.getLayoutParams()).topMargin > 0);
			}

			preview.findViewById(R.id.btn_titlebar_edit).performClick();
			Intent edit = nextActivity(preview, PreviewActivity.class);
			// The editor receives the plain file path of the same photo.
			assertEquals(Uri.parse(fileUri).getPath(), edit.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
		}

		// the app's process ends while the camera app is in front: the home screen made anew takes the photo
		ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class, home.getIntent()).setup();
		controller.get().findViewById(R.id.cameraButton).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		Bundle state = new Bundle();
		// Saves state and stops the activity the way the system does before ending the process.
		controller.pause().saveInstanceState(state).stop();
		Field tempFile = LandingActivity.class.getDeclaredField("tempFile");
		tempFile.setAccessible(true);
		// Clears the static file field, as it would be in a new process.
		tempFile.set(null, null);
		LandingActivity again = Robolectric.buildActivity(LandingActivity.class, home.getIntent()).setup(state).get();
		// Delivers the original capture's request code to the rebuilt activity.
		shadowOf(again).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		String photo = nextActivity(again, CameraPreviewActivity.class).getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
		// The photo's file name must come back from the saved Bundle.
		assertEquals(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment(), Uri.parse(photo).getLastPathSegment());
	}

	// ---- helpers ----

	private static LandingActivity startHome(boolean firstRun) {
		Application app = RuntimeEnvironment.getApplication();
		// Uses the package's launch Intent, as the launcher does.
		return startHome(firstRun, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Grants the four runtime permissions, marks the intro as seen unless firstRun is true, then
	 * builds, sets up and idles the home screen.
	 */
	private static LandingActivity startHome(boolean firstRun, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (!firstRun) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_opened", true).commit();
		}
		LandingActivity home = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
		idle();
		return home;
	}

	/**
	 * Takes the next Intent the activity started and asserts that it targets expected; each call
	 * uses up one Intent.
	 */
	private static Intent nextActivity(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 200 times, 50 ms apart (about ten seconds), then asserts once more so a timeout
	 * fails as "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * Idles the main Looper on each try so posted updates land, until the view holds a
	 * BitmapDrawable.
	 */
	private static Bitmap waitForBitmap(ImageView view) throws Exception {
		waitFor(() -> {
			idle();
			return view.getDrawable() instanceof BitmapDrawable;
		});
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static View byText(Activity activity, String text) {
		View v = byText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}

	/**
	 * Searches depth-first in child order and returns the first TextView (buttons included) whose
	 * text equals text, or null; contentEquals also matches styled text.
	 */
	private static View byText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads, through the drawable's Robolectric shadow, which resource it was made from.
	 */
	private static int drawableId(Activity activity, int viewId) {
		Drawable d = ((ImageView) activity.findViewById(viewId)).getDrawable();
		return shadowOf(d).getCreatedFromResId();
	}

	/** A picture with a red top half and a blue bottom half. */
	private static Bitmap photo(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.RED);
		// With an odd height the colour border falls mid-pixel; checks at 10 % and 90 % of the
		// height stay clear of it.
		c.drawRect(0, 0, w, h / 2f, p);
		p.setColor(Color.BLUE);
		c.drawRect(0, h / 2f, w, h, p);
		return b;
	}

	/** The picture as a camera lying on its side stores it (turned 90 degrees counter-clockwise). */
	private static Bitmap rotate(Bitmap b) {
		android.graphics.Matrix m = new android.graphics.Matrix();
		// A 600 × 900 input comes out 900 × 600.
		m.postRotate(-90);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	private static void writeJpeg(Bitmap b, File f) throws Exception {
		try (OutputStream out = new FileOutputStream(f)) {
			// Quality 95 keeps red and blue close enough to pure for isRed and isBlue.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** A GIF with a 4-colour palette (red, blue, white, black), LZW codes kept at 3 bits by a clear code every 2 pixels. */
	private static void writeGif(Bitmap b, File f) throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		gif.write("GIF89a".getBytes("US-ASCII"));
		int w = b.getWidth(), h = b.getHeight();
		gif.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) 0x81, 0, 0});
		gif.write(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, 0, 0, 0});
		gif.write(new byte[] {0x2C, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, 2});
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int acc = 0, bits = 0, n = 0;
		// One slot per pixel, one per pair of pixels and one for the end code; an odd pixel count
		// needs w*h/2 + 1 pair codes, hence the + 2.
		int[] codes = new int[w * h + w * h / 2 + 2];
		int k = 0;
		for (int i = 0; i < w * h; i++) {
			if (i % 2 == 0) {
				codes[k++] = 4;
			}
			int px = b.getPixel(i % w, i / w);
			// Index 0 for pixels whose red is above 128, otherwise 1.
			codes[k++] = Color.red(px) > 128 ? 0 : 1;
		}
		codes[k++] = 5;
		for (int i = 0; i < k; i++) {
			// Packs 3-bit codes low bits first: codes 4, 0, 1 fill 9 bits as 4 + 0×8 + 1×64 = 68,
			// so byte 68 is written and 1 bit stays pending.
			acc |= codes[i] << bits;
			bits += 3;
			while (bits >= 8) {
				data.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		// Writes the last partial byte.
		if (bits > 0) {
			data.write(acc & 0xff);
		}
		byte[] bytes = data.toByteArray();
		// Splits the packed data into blocks of at most 255 bytes, each led by its length.
		for (int off = 0; off < bytes.length; off += 255) {
			n = Math.min(255, bytes.length - off);
			gif.write(n);
			gif.write(bytes, off, n);
		}
		gif.write(0);
		gif.write(0x3B);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(gif.toByteArray());
		}
	}

	/**
	 * Loose limits absorb JPEG and scaling error while still telling red from blue.
	 */
	private static boolean isRed(int c) {
		return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
	}

	private static boolean isBlue(int c) {
		return Color.blue(c) > 200 && Color.green(c) < 60 && Color.red(c) < 60;
	}
}
