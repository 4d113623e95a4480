/*
 * Drives three of the app's screen flows under Robolectric against local servers whose addresses
 * go into system properties: a Facebook album and photo picked and handed to PreviewActivity, then
 * logout; a phone case model and a server picture composed on the case, printed and followed
 * through its passes; and a picture found by image search put on the case. The two case tests
 * share one case server and one search server, which startCaseServer creates once and keeps in
 * static fields. Screen work finishes asynchronously, so each check goes through waitFor, which
 * idles the main looper and polls until a value appears. Colours are compared per channel with a
 * tolerance because JPEG compression shifts them.
 */
package com.calravio.pickit.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Paint;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.phonecase.CustomAdapter;
import com.calravio.pickit.phonecase.Phonecase;
import com.calravio.pickit.phonecase.PhonecaseImageSelect;
import com.calravio.pickit.phonecase.PhonecasePrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.stubs.CaseServer;
import com.calravio.stubs.FacebookGraphServer;
import com.calravio.stubs.ImageSearchServer;
import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * Created at the start of the album test and stopped only at its end, so a failing assertion
	 * leaves it running.
	 */
	static FacebookGraphServer graphServer;

	/** F1: login, albums (paged), an album's photos (paged), apply -> PreviewActivity with the photo, logout. */
	@Test
	public void facebookAlbumPhotoToPreviewAndLogout() throws Exception {
		// Each subfolder is one album and its files are the album's photos; Beach's three photos
		// differ in size and colour so the one picked can be recognised in the preview file.
		File photos = Files.createTempDirectory("graph").toFile();
		writeImage(new File(photos, "Beach/1.jpg"), 200, 150, Color.RED, 0);
		writeImage(new File(photos, "Beach/2.jpg"), 120, 160, Color.GREEN, 0);
		writeImage(new File(photos, "Beach/3.jpg"), 100, 100, Color.BLUE, 0);
		writeImage(new File(photos, "Garden/1.jpg"), 80, 80, Color.YELLOW, 0);
		writeImage(new File(photos, "Pets/1.jpg"), 80, 80, Color.CYAN, 0);
		writeImage(new File(photos, "Snow/1.jpg"), 80, 80, Color.MAGENTA, 0);
		graphServer = new FacebookGraphServer(photos, 2);
		// Both properties must be set before the activity is built, because the app reads them
		// while it starts.
		System.setProperty("facebook.graph.url", graphServer.url());
		System.setProperty("facebook.host", "127.0.0.1");

		ActivityController<FacebookAlbumActivity> controller = Robolectric.buildActivity(FacebookAlbumActivity.class)
				.setup();
		final FacebookAlbumActivity activity = controller.get();
		// No token: the login button shows, and the first opening presses it (the SDK stand-in signs in at once)
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		// A token right after setup shows that login already ran while the activity was being set
		// up.
		assertNotNull(AccessToken.getCurrentAccessToken());
		// The SDK's login screen comes and goes
		controller.pause().resume();

		// gridOf is null until the album fragment has a view, and the count reaches 4 only once
		// every album has been loaded.
		final GridView albumGrid = waitFor(() -> {
			GridView g = gridOf(activity);
			return g != null && g.getAdapter().getCount() == 4 ? g : null;
		});
		// After login the login button is gone and the title bar's apply button has become a
		// logout button.
		assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(activity.getString(R.string.logout), ((ButtonWithText) activity.findViewById(R.id.btn_titlebar_apply)).getText());
		assertEquals("Beach", activity.albums.albums.get(0).name);
		assertEquals("Snow", activity.albums.albums.get(3).name);
		// Album covers: each album's first photo
		final ImageView beachCover = coverOf(albumGrid, 0);
		// Pixel (10, 10) lies well inside each cover; assertColor allows for JPEG drift.
		assertColor(Color.RED, ((BitmapDrawable) beachCover.getDrawable()).getBitmap().getPixel(10, 10));
		final ImageView snowCover = coverOf(albumGrid, 3);
		assertColor(Color.MAGENTA, ((BitmapDrawable) snowCover.getDrawable()).getBitmap().getPixel(10, 10));

		// Opening an album puts its name in the title bar and shows a new grid of its photos.
		albumGrid.performItemClick(null, 0, 0);
		assertEquals("Beach", ((TextView) activity.findViewById(R.id.textview_titlebar_text)).getText().toString());
		GridView photoGrid = waitFor(() -> {
			GridView g = gridOf(activity);
			// The photo grid must be a different GridView from the album grid, so this check
			// cannot pass on the old page.
			return g != albumGrid && g != null && g.getAdapter().getCount() == 3 ? g : null;
		});
		// The photo page hides the album grid: Snow's cover (under the photo grid's empty fourth cell) is not seen
		waitFor(() -> coverOf(gridOf(activity), 2));
		// screenPixelAt reads the composited screen, so the colour there is whatever covers Snow's
		// cover, not the cover itself.
		assertFalse(near(Color.MAGENTA, screenPixelAt(activity, snowCover)));
		// Position 1 is Beach/2.jpg (120 x 160, green); selecting it turns the title button from
		// logout into apply.
		photoGrid.performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.apply), ((ButtonWithText) activity.findViewById(R.id.btn_titlebar_apply)).getText());

		// Apply writes the picked photo to the cache preview file and starts PreviewActivity with
		// that path.
		activity.findViewById(R.id.btn_titlebar_apply).performClick();
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		String path = preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
		assertEquals(new File(activity.getCacheDir(), Constants.PREVIEW_FILE_NAME).getPath(), path);
		Bitmap picked = BitmapFactory.decodeFile(path);
		// The full 120 x 160 size shows the photo itself was saved, not its grid thumbnail; (60,
		// 80) is its center.
		assertEquals(120, picked.getWidth());
		assertEquals(160, picked.getHeight());
		assertColor(Color.GREEN, picked.getPixel(60, 80));

		// Back to the grid: the button is "logout" again; logout clears the token and closes
		activity.onBackPressed();
		// Back on the album grid the same button logs out again.
		activity.findViewById(R.id.btn_titlebar_apply).performClick();
		assertNull(AccessToken.getCurrentAccessToken());
		assertTrue(activity.isFinishing());
		// Reached only when every assertion above passed.
		graphServer.stop();
	}

	/**
	 * Shared by both case tests and set only once per test JVM; the search test also needs
	 * caseFolder to look up the id of crop.png.
	 */
	static CaseServer caseServer;
	static File caseFolder;

	/**
	 * The case server stand-in with its phones and pictures, and the image-search engines' stand-in with the pictures
	 * they find: one each per run, as Phonecase and SearchFragment read their addresses once.
	 */
	static void startCaseServer() throws Exception {
		// A second call keeps the servers and properties from the first, so the test order does
		// not matter.
		if (caseServer != null) {
			return;
		}
		caseFolder = Files.createTempDirectory("cases").toFile();
		// Only the first model has case, total and crop pictures; the other two have just a case
		// picture.
		writeImage(new File(caseFolder, "phones/iPhone 6/case.png"), 60, 120, Color.GRAY, 0);
		writeImage(new File(caseFolder, "phones/iPhone 6/total.png"), 60, 120, Color.LTGRAY, 0);
		// The case mask: an opaque black frame, 30 px wide, around a transparent window
		writeImage(new File(caseFolder, "phones/iPhone 6/crop.png"), 300, 480, Color.BLACK, 30);
		writeImage(new File(caseFolder, "phones/iPhone 7/case.png"), 60, 120, Color.DKGRAY, 0);
		writeImage(new File(caseFolder, "phones/Galaxy S5/case.png"), 60, 120, Color.DKGRAY, 0);
		writeImage(new File(caseFolder, "categories/Flowers/rose.jpg"), 400, 600, Color.MAGENTA, 0);
		writeImage(new File(caseFolder, "categories/Flowers/tulip.jpg"), 400, 600, ORANGE, 0);
		writeImage(new File(caseFolder, "categories/Pets/cat.jpg"), 400, 600, Color.BLUE, 0);
		// Each pair is a kind and a model name; the model list test expects two models of the
		// CaseServer.IPHONE kind, in the order given, and one of the ANDROID kind.
		caseServer = new CaseServer(caseFolder, Arrays.asList(new String[] {CaseServer.IPHONE, "iPhone 6"},
				new String[] {CaseServer.ANDROID, "Galaxy S5"}, new String[] {CaseServer.IPHONE, "iPhone 7"}));
		// The app adds its own request paths after this base address.
		System.setProperty("phonecase.server.url", caseServer.url() + "/KodakPrintaCase/");

		File found = Files.createTempDirectory("search").toFile();
		// Two of the three file names contain the word the search test types, and that test
		// expects exactly two results.
		writeImage(new File(found, "red_flower.jpg"), 300, 400, Color.RED, 0);
		writeImage(new File(found, "blue_sky.jpg"), 300, 400, Color.BLUE, 0);
		writeImage(new File(found, "flower_field.jpg"), 300, 400, Color.GREEN, 0);
		// The app appends its search word after "q=".
		System.setProperty("search.url.google", new ImageSearchServer(found).url() + "/search?tbm=isch&q=");
	}

	/**
	 * Opaque orange (red 255, green 128, blue 0); its green channel is 127 or 128 away from both
	 * RED and YELLOW, so near() tells them apart.
	 */
	static final int ORANGE = 0xFFFF8000;

	/**
	 * A printer connects, as P2PService makes it known: it sets the printer type, lists the device and tells the
	 * device-list handlers. PrintService is there without its print thread (which hands jobs to the printer).
	 */
	@SuppressWarnings("unchecked")
	static void connectPrinter(int deviceType) throws Exception {
		// PrinterDevice is an inner class and needs a P2PService instance to be created, so a
		// service is built only for that.
		P2PService.PrinterDevice printer = Robolectric.buildService(P2PService.class).get().new PrinterDevice();
		printer.deviceName = "Printer Dock";
		printer.deviceType = deviceType;
		// The printer type is set before the device is listed, so handlers that react to the list
		// already see it.
		Constants.setConnectedPrinterType(deviceType);
		P2PService.availableDevices.add(printer);
		// deviceListChangedHandlers is a private static set; get(null) reads the static value, and
		// each handler in it at this moment gets message 0.
		Field handlers = P2PService.class.getDeclaredField("deviceListChangedHandlers");
		handlers.setAccessible(true);
		for (Handler h : (Set<Handler>) handlers.get(null)) {
			h.sendEmptyMessage(0);
		}
		// The posted messages run only when the main looper is idled, so the screens have updated
		// by the time this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** F2: phone model from the case server, a server picture on the case, print, the print status passes. */
	@Test
	public void printaCaseServerPictureOnCasePrintedAndFollowed() throws Exception {
		startCaseServer();
		// Gives the print button a service to queue into; the status part of the test later uses
		// its printControllerHandler.
		PrintService.printService = Robolectric.buildService(PrintService.class).get();

		final Phonecase phonecase = Robolectric.buildActivity(Phonecase.class).setup().get();
		final ListView phones = phonecase.findViewById(R.id.mobile_list);
		// The list first shows the two models of the CaseServer.IPHONE kind; androidSelected and
		// iphoneSelected switch the kind, and the last switch restores it.
		waitFor(() -> phones.getAdapter() != null && phones.getAdapter().getCount() == 2 ? phones : null);
		assertEquals("iPhone 6", ((CustomAdapter) phones.getAdapter()).getText(0));
		assertEquals("iPhone 7", ((CustomAdapter) phones.getAdapter()).getText(1));
		phonecase.androidSelected(null);
		assertEquals("Galaxy S5", ((CustomAdapter) phones.getAdapter()).getText(0));
		phonecase.iphoneSelected(null);
		// Picking a model shows the confirm button and loads the model's 60 x 120 case picture
		// into the preview.
		phones.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, phonecase.findViewById(R.id.textview_phonecase_confirm).getVisibility());
		final ImageView casePreview = phonecase.findViewById(R.id.imageview_phonecase_selectphone);
		// (the loader shows a placeholder until the 60 x 120 case picture is there)
		Bitmap phoneCase = waitFor(() -> shown(casePreview) != null && shown(casePreview).getWidth() == 60 ? shown(casePreview) : null);
		// (30, 60) is the center of the 60 x 120 case picture.
		assertColor(Color.GRAY, phoneCase.getPixel(30, 60));

		phonecase.findViewById(R.id.textview_phonecase_confirm).performClick();
		Intent next = shadowOf(phonecase).getNextStartedActivity();
		// Built with the intent that confirm started, so the chosen model's name reaches the next
		// screen.
		final PhonecaseImageSelect select = Robolectric.buildActivity(PhonecaseImageSelect.class, next).setup().get();
		// Called after setup, so any handler the new screen added to the device-list set receives
		// the message.
		connectPrinter(40);
		View fragment = select.findViewById(R.id.frameLayoutImages);
		assertEquals("iPhone 6", ((TextView) fragment.findViewById(R.id.textview_phoncase_name)).getText().toString());
		final AdapterView<?> categories = fragment.findViewById(R.id.phonecase_category_list);
		waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2 ? categories : null);
		// Category 0 is Flowers with two pictures; picture 1 is the orange tulip, as the colour
		// checks below confirm.
		categories.performItemClick(null, 0, 0);
		final GridView pictures = fragment.findViewById(R.id.gridview_phonecase);
		waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 2 ? pictures : null);
		pictures.performItemClick(null, 1, 1);

		// The tulip on the case: the frame of crop.png over the picture, fitted to the print and centered
		final ImageView preview = waitFor(() -> {
			// The preview view may not exist yet, so null is polled like a missing picture.
			ImageView v = select.findViewById(R.id.imageview_phonecase_preview);
			return v != null && shown(v) != null ? v : null;
		});
		Bitmap onCase = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertEquals(Constants.PRINT_WIDTH, onCase.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, onCase.getHeight());
		assertColor(ORANGE, onCase.getPixel(onCase.getWidth() / 2, onCase.getHeight() / 2));
		// The 300 x 480 mask is scaled to the print height and centered horizontally; the
		// multiplication runs before the integer division. For example, a 640 x 1024 bitmap gives
		// 1024 * 300 / 480 = 640, so frameLeft = 0.
		int frameLeft = (onCase.getWidth() - onCase.getHeight() * 300 / 480) / 2;
		// Twenty pixels in lies inside the black band, which is 30 px at the mask's 480 px height
		// and wider once scaled up.
		assertColor(Color.BLACK, onCase.getPixel(frameLeft + 20, onCase.getHeight() / 2));
		// The downloaded mask is kept at its own 300 px width, and its center (150, 240) is the
		// transparent window.
		Bitmap crop = BitmapFactory.decodeFile(new File(select.getCacheDir(), "crop.png").getPath());
		assertEquals(300, crop.getWidth());
		assertEquals(0, Color.alpha(crop.getPixel(150, 240)));

		// Print: the job is queued with the picture at print size, then the status screen opens
		assertTrue(select.findViewById(R.id.btn_titlebar_print).isEnabled());
		select.findViewById(R.id.btn_titlebar_print).performClick();
		// Printing may finish after the click returns, so the started activity is polled.
		Intent status = waitFor(() -> shadowOf(select).getNextStartedActivity());
		assertEquals(PhonecasePrintStatus.class.getName(), status.getComponent().getClassName());
		// Exactly one job shows the click queued one print.
		assertEquals(1, PrintService.getPrintQueue().size());
		PrintJob job = PrintService.getPrintQueue().peek();
		assertEquals(new File(select.getCacheDir(), "phonecase_print.jpg").getPath(), job.fileName);
		Bitmap printed = BitmapFactory.decodeFile(job.fileName);
		assertEquals(Constants.PRINT_WIDTH, printed.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, printed.getHeight());
		assertColor(ORANGE, printed.getPixel(printed.getWidth() / 2, printed.getHeight() / 2));

		// The printer's colour passes, as PrintService forwards them: each pass slides down over the bottom view
		PhonecasePrintStatus statusScreen = Robolectric.buildActivity(PhonecasePrintStatus.class, status).setup().get();
		TextView statusText = statusScreen.findViewById(R.id.textview_phonecase_printstatus);
		ImageView passView = statusScreen.findViewById(R.id.imageview_phonecase_printingstatus_printpreview);
		// The job's status fields are set by hand; the loop then changes only byte 7 of
		// currentData, writing the pass index 0 to 3, and before each check it sends a message to
		// printControllerHandler and idles the looper.
		job.currentStatus = 4;
		job.statusParam1 = 3;
		job.statusParam2 = 1;
		job.currentData = new byte[8];
		int[] passNames = {R.string.printing_yellow, R.string.printing_magenta, R.string.printing_cyan, R.string.printing_overcoat};
		// The colour expected at one third of the pass picture's height: yellow after the first
		// pass, the print's orange after each later pass.
		int[] passColors = {Color.YELLOW, ORANGE, ORANGE, ORANGE};
		for (int pass = 0; pass < 4; pass++) {
			job.currentData[7] = (byte) pass;
			PrintService.printService.printControllerHandler.sendEmptyMessage(0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(statusScreen.getString(passNames[pass]) + " 1/1", statusText.getText().toString());
			assertEquals(View.VISIBLE, passView.getVisibility());
			Bitmap passBitmap = ((BitmapDrawable) passView.getDrawable()).getBitmap();
			assertColor(passColors[pass], passBitmap.getPixel(passBitmap.getWidth() / 2, passBitmap.getHeight() / 3));
		}
		// The finished case: crop.png's frame with the print in its window
		Bitmap finalCase = ((BitmapDrawable) ((ImageView) statusScreen.findViewById(
				R.id.imageview_phonecase_printingstatus_finalview_base)).getDrawable()).getBitmap();
		// The final picture has the print's orange at its center and the black frame two pixels in
		// from its left edge.
		assertColor(ORANGE, finalCase.getPixel(finalCase.getWidth() / 2, finalCase.getHeight() / 2));
		assertColor(Color.BLACK, finalCase.getPixel(2, finalCase.getHeight() / 2));
		// A different status value followed by one more message must make the screen show the
		// success text.
		job.statusParam1 = 6;
		PrintService.printService.printControllerHandler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(statusScreen.getString(R.string.success), statusText.getText().toString());
	}

	/** F2's image-search tab: the engines' results pages (stand-in) for a word, a found picture on the case. */
	@Test
	public void printaCaseSearchTabPictureOnCase() throws Exception {
		startCaseServer();
		// This test opens the image select screen directly, so the crop picture's id is set here.
		Phonecase.phoneCaseCropImage = caseServer.idOf(new File(caseFolder, "phones/iPhone 6/crop.png"));

		final PhonecaseImageSelect select = Robolectric.buildActivity(PhonecaseImageSelect.class).setup().get();
		select.findViewById(R.id.phonecase_google).performClick();
		// Idling lets the tab switch run before the search field is used.
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) select.findViewById(R.id.edittext_phonecase_search)).setText("flower");
		select.findViewById(R.id.btn_phonecase_search).performClick();
		final GridView results = select.findViewById(R.id.gridview_phonecase_search);
		// The wait ends at the first result; the next line then requires exactly two.
		waitFor(() -> results.getAdapter().getCount() > 0 ? results : null);
		assertEquals(2, results.getAdapter().getCount());
		// Result 1 is the red picture, and the case frame is drawn over it as in the server
		// picture test.
		results.performItemClick(null, 1, 1);
		final ImageView preview = waitFor(() -> {
			ImageView v = select.findViewById(R.id.imageview_phonecase_preview);
			return v != null && shown(v) != null ? v : null;
		});
		Bitmap onCase = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertColor(Color.RED, onCase.getPixel(onCase.getWidth() / 2, onCase.getHeight() / 2));
		int frameLeft = (onCase.getWidth() - onCase.getHeight() * 300 / 480) / 2;
		assertColor(Color.BLACK, onCase.getPixel(frameLeft + 10, onCase.getHeight() / 2));
	}

	/**
	 * Writes a one-colour image and creates its folders. With frame > 0 the image is cleared to
	 * transparent and its border stroked 2 * frame wide; the stroke is centered on the edge, so a
	 * band frame px wide shows inside. Example: 300 x 480 with frame 30 gives a 240 x 420
	 * transparent window. Only PNG keeps that transparency.
	 */
	static void writeImage(File file, int width, int height, int color, int frame) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		if (frame > 0) {
			bitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * frame);
			canvas.drawRect(0, 0, width, height, paint);
		}
		FileOutputStream out = new FileOutputStream(file);
		// The file extension picks the format; quality 95 only matters for JPEG.
		bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
	}

	/** The cover of the grid's cell at position, once loaded. */
	static ImageView coverOf(final GridView grid, final int position) throws Exception {
		// position is a child index, which matches the adapter position only while the grid's
		// first visible item is 0.
		return waitFor(() -> {
			View cell = grid.getChildAt(position);
			ImageView iv = cell == null ? null : (ImageView) cell.findViewById(R.id.imageview_item_search_result);
			return iv != null && shown(iv) != null ? iv : null;
		});
	}

	/** The picture an ImageView shows (null while it shows none). */
	static Bitmap shown(ImageView view) {
		// A placeholder that is not a BitmapDrawable, or no drawable at all, gives null, so
		// callers keep polling.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The colour the screen shows at the center of the view. */
	static int screenPixelAt(FacebookAlbumActivity activity, View view) {
		// Draws the whole window into one bitmap, so the result is the colour on top at that spot,
		// not the view's own content.
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	/**
	 * Null until the album fragment is attached with a view; callers poll it with waitFor.
	 */
	static GridView gridOf(FacebookAlbumActivity activity) {
		if (activity.albumFragment == null || activity.albumFragment.getView() == null) {
			return null;
		}
		return (GridView) activity.albumFragment.getView().findViewById(R.id.gridview_facebook);
	}

	/** Idles the main looper until the value is there (at most 10 s). */
	static <T> T waitFor(Callable<T> value) throws Exception {
		// 200 rounds with a 50 ms sleep each give about 10 s; idling before each check lets posted
		// work run first. An exception thrown by the callable ends the wait at once.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static void assertColor(int expected, int actual) {
		// The message shows both colours as 8-digit hex ARGB.
		assertTrue(String.format("%08x vs %08x", expected, actual), near(expected, actual));
	}

	/**
	 * Each of red, green and blue must differ by less than 24; alpha is ignored. For example,
	 * ORANGE against YELLOW differs by 127 in green, so they are not near.
	 */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
	}
}
