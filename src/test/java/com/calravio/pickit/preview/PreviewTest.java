/*
 * Robolectric tests that drive PreviewActivity through loading, saving, sharing and printing a
 * generated photo, and through each editor it opens (filters, adjust, rotate, crop), checking the
 * image it shows afterwards by sampling pixels. Each editor test runs the same sequence:
 * startPreview loads the photo, openEditor captures the request Intent and stops the preview, the
 * editor is built from that Intent, and returnResult delivers the editor's result and restarts the
 * preview. Tests share static state, namely P2PService.availableDevices, PrintService.printService
 * and its queue, and the one photo.jpg file that photo() rewrites. Worker threads are awaited with
 * waitUntil, which polls and drains the main looper.
 */
package com.calravio.pickit.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.preview.adjust.AdjustActivity;
import com.calravio.pickit.preview.edit.EditCropActivity;
import com.calravio.pickit.preview.edit.EditRotateActivity;
import com.calravio.pickit.preview.filter.FiltersActivity;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	/**
	 * The four quarter colours are far apart in every channel that tells them apart, so a pixel
	 * still matches its quarter after JPEG compression and scaling under assertColor's tolerance
	 * of 10 per channel.
	 */
	static final int RED = Color.rgb(230, 20, 20), GREEN = Color.rgb(20, 200, 20), BLUE = Color.rgb(20, 20, 230),
			YELLOW = Color.rgb(240, 230, 20);

	/** E1: the photo is shown at the print aspect; save, share and print hand on print-sized JPEGs. */
	@Test
	@SuppressWarnings("unchecked")
	public void previewShowsSavesSharesAndPrints() throws Exception {
		// A 1200x1600 portrait photo.
		ActivityController<PreviewActivity> pc = startPreview(photo(1200, 1600));
		PreviewActivity preview = pc.get();
		View view = preview.findViewById(R.id.imageview_preview);
		// Whatever the photo's shape, the view's layout size must have the print aspect, within
		// 0.01.
		assertEquals(Constants.PRINT_WIDTH / (float) Constants.PRINT_HEIGHT,
				view.getLayoutParams().width / (float) view.getLayoutParams().height, 0.01f);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.imageview_area_portrait).getVisibility());
		Bitmap shown = shown(preview);
		assertEquals(Constants.PRINT_HEIGHT, shown.getHeight());
		// Red in the top-left corner and yellow in the bottom-right show that the preview bitmap
		// has all four quarters in place.
		assertColor(RED, shown.getPixel(10, 10));
		assertColor(YELLOW, shown.getPixel(shown.getWidth() - 10, shown.getHeight() - 10));

		preview.findViewById(R.id.btn_preview_download).performClick();
		waitUntil(() -> preview.progressBar.getVisibility() == View.GONE);
		assertEquals(preview.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The count of one holds only if the app's folder held no file before this save.
		File[] saved = new File(Environment.getExternalStorageDirectory(), preview.getString(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		assertPrintJpeg(BitmapFactory.decodeFile(saved[0].getPath()));

		preview.findViewById(R.id.btn_preview_share).performClick();
		// Sharing prepares the file before starting the chooser, so the test waits for the started
		// Intent.
		waitUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.calravio.instant.GenericFileProvider", stream.getAuthority());
		// The share stream is a content Uri, read back through the ContentResolver to check the
		// JPEG it serves.
		InputStream in = preview.getContentResolver().openInputStream(stream);
		assertPrintJpeg(BitmapFactory.decodeStream(in));
		in.close();

		// a printer turns up as P2PService reports it; the print job goes into PrintService's queue
		P2PService.PrinterDevice printer = Robolectric.buildService(P2PService.class).get().new PrinterDevice();
		printer.deviceName = "Pickit-1234";
		printer.address = InetAddress.getLoopbackAddress();
		P2PService.availableDevices.add(printer);
		// The private static set of handlers is reached by reflection. Each handler gets an empty
		// message 0 to announce the new device, and idling the main looper runs them so the print
		// button can enable.
		Field handlers = P2PService.class.getDeclaredField("deviceListChangedHandlers");
		handlers.setAccessible(true);
		for (Handler h : (Set<Handler>) handlers.get(null)) {
			h.sendEmptyMessage(0);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View print = preview.findViewById(R.id.btn_preview_print);
		assertTrue(print.isEnabled());
		// with the print service stopped the job cannot be queued: "Error", the progress hides, no PrintStatus
		PrintService.printService = null;
		print.performClick();
		waitUntil(() -> preview.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, preview.progressBar.getVisibility());
		assertNull(shadowOf(preview).peekNextStartedActivity());
		// The queue is emptied first so that the poll below sees only this click's job.
		PrintService.getPrintQueue().clear();
		PrintService.printService = Robolectric.buildService(PrintService.class).get();
		print.performClick();
		waitUntil(() -> shadowOf(preview).peekNextStartedActivity() != null);
		assertEquals(PrintStatus.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// The job must ask for one copy, target the fake printer's address and point at a
		// print-sized JPEG.
		PrintJob job = PrintService.getPrintQueue().poll();
		assertEquals(1, job.numCopies);
		assertEquals(printer.address, job.address);
		assertPrintJpeg(BitmapFactory.decodeFile(job.fileName));
		// The static device list outlives this test, so the fake printer is removed.
		P2PService.availableDevices.clear();
	}

	/** E2: the hearts overlay, at the slider's 50%, is blended into the image the preview shows next. */
	@Test
	public void overlayFilterIsBlendedIntoReturnedImage() throws Exception {
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
		Utils.unpackZipToCache(RuntimeEnvironment.getApplication(), "filteroverlayimages");
		ActivityController<FiltersActivity> fc = Robolectric.buildActivity(FiltersActivity.class, request).setup();
		FiltersActivity filters = fc.get();
		// This tap comes before the window has focus, so the filters are not loaded yet and the
		// tap must change nothing.
		filters.findViewById(R.id.imageview_filters_hearts).performClick(); // before the loader ran: nothing happens
		// Window focus starts the filters' loading, which the progress bar tracks.
		fc.windowFocusChanged(true);
		waitUntil(() -> filters.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
		filters.findViewById(R.id.imageview_filters_hearts).performClick();
		waitUntil(() -> filters.findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
		// Choosing an overlay puts the strength slider at 50.
		assertEquals(50, ((SeekBar) filters.findViewById(R.id.seekBar_filters)).getProgress());
		filters.findViewById(R.id.btn_titlebar_apply).performClick();
		Bitmap shown = returnResult(pc, fc);

		Bitmap hearts = BitmapFactory.decodeFile(filters.getCacheDir() + "/filteroverlayimages/hearts.png");
		assertEquals(hearts.getWidth(), shown.getWidth());
		// Scans row by row over x 330 to 630 for the first heart pixel with alpha of at least 200.
		// That strip is the top of the right half, the green quarter, because the shown width
		// equals the overlay's. The loop has no bound, so an overlay with no such pixel ends in
		// getPixel throwing.
		int x = 330, y = 0;
		while (Color.alpha(hearts.getPixel(x, y)) < 200) { // a heart in the green quarter
			x = x < 630 ? x + 1 : 330;
			y += x == 330 ? 1 : 0;
		}
		// the heart over the photo (by its alpha), laid over the photo at 50%
		int heart = hearts.getPixel(x, y);
		// The blend weight is the heart's alpha times the 50% strength mapped onto 0..255 with
		// integer division: 50 * 255 / 100 = 127. An opaque heart pixel thus gives a = 255/255 *
		// 127/255 ≈ 0.498, about half heart and half green.
		float a = Color.alpha(heart) / 255f * (50 * 255 / 100) / 255f;
		assertColor(Color.rgb(Math.round(Color.red(heart) * a + Color.red(GREEN) * (1 - a)),
				Math.round(Color.green(heart) * a + Color.green(GREEN) * (1 - a)),
				Math.round(Color.blue(heart) * a + Color.blue(GREEN) * (1 - a))), shown.getPixel(x, y));
		// At (630, 5) the overlay is expected to be transparent, leaving plain green.
		assertColor(GREEN, shown.getPixel(630, 5));
	}

	/** E3: a brightness change applied: the preview shows the image AdjustActivity wrote for it. */
	@Test
	public void adjustReturnsItsImageToPreview() throws Exception {
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_level, R.id.btn_adjust_sub, AdjustActivity.class);
		ActivityController<AdjustActivity> ac = Robolectric.buildActivity(AdjustActivity.class, request).setup();
		ac.windowFocusChanged(true);
		AdjustActivity adjust = ac.get();
		View progress = adjust.findViewById(R.id.progress_preview_adjust_brightness);
		waitUntil(() -> progress.getVisibility() == View.GONE);
		SeekBar brightness = adjust.findViewById(R.id.seekBar_brightness);
		// A press and release at three quarters of the bar's width moves brightness above its
		// middle value of 50.
		float x = brightness.getWidth() * 3 / 4f;
		brightness.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		brightness.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		waitUntil(() -> progress.getVisibility() == View.GONE);
		assertTrue(brightness.getProgress() > 50);
		adjust.findViewById(R.id.btn_titlebar_apply).performClick();
		// Apply hands the work to a worker, so the activity is still open, with its progress
		// visible.
		assertFalse(adjust.isFinishing()); // the apply works on a worker, its progress showing
		assertEquals(View.VISIBLE, progress.getVisibility());
		Bitmap shown = returnResult(pc, ac);
		// The preview now reads the temp preview file that the editor wrote.
		assertEquals(Utils.getTempPreviewFilePath(adjust), pc.get().originalUri.getPath());
		assertEquals(Constants.PRINT_WIDTH, shown.getWidth());
		assertColor(RED, shown.getPixel(10, 10));
		assertColor(YELLOW, shown.getPixel(shown.getWidth() - 10, shown.getHeight() - 10));
	}

	/** E4: right, right, left, flip horizontal: the preview shows the photo turned right and mirrored. */
	@Test
	public void rotateAndFlipReturnTurnedImage() throws Exception {
		// Right, right, left is one net quarter turn clockwise, followed by a horizontal mirror.
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_edit, R.id.btn_edit_rotate, EditRotateActivity.class);
		ActivityController<EditRotateActivity> rc = Robolectric.buildActivity(EditRotateActivity.class, request).setup();
		EditRotateActivity rotate = rc.get();
		waitUntil(() -> rotate.findViewById(R.id.progress_preview_edit_rotate).getVisibility() == View.GONE);
		rotate.findViewById(R.id.radio_edit_rotate_right).performClick();
		rotate.findViewById(R.id.radio_edit_rotate_right).performClick();
		rotate.findViewById(R.id.radio_edit_rotate_left).performClick();
		rotate.findViewById(R.id.radio_edit_flip_h).performClick();
		rotate.findViewById(R.id.btn_titlebar_apply).performClick();
		Bitmap shown = returnResult(pc, rc);
		assertEquals(Constants.PRINT_HEIGHT, shown.getHeight());
		// The 640x1024 portrait becomes landscape after a quarter turn, so width/height = 1024/640
		// = 1.6.
		assertEquals(1024 / 640f, shown.getWidth() / (float) shown.getHeight(), 0.01f);
		// turned right, the left column (red over blue) is the top row (blue, red); mirrored: red, blue
		assertColor(RED, shown.getPixel(10, 10));
		assertColor(BLUE, shown.getPixel(shown.getWidth() - 10, 10));
		// Turning right puts yellow at the bottom-left and green at the bottom-right, and the
		// mirror swaps them, so green is bottom-left.
		assertColor(GREEN, shown.getPixel(10, shown.getHeight() - 10));
	}

	/** E5: crop at 16:9: the preview shows the middle band of the photo in that ratio. */
	@Test
	public void cropReturnsImageOfChosenRatio() throws Exception {
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_edit, R.id.btn_edit_crop, EditCropActivity.class);
		ActivityController<EditCropActivity> cc = Robolectric.buildActivity(EditCropActivity.class, request).setup();
		EditCropActivity crop = cc.get();
		waitUntil(() -> crop.findViewById(R.id.progress_preview_edit_crop).getVisibility() == View.GONE);
		crop.findViewById(R.id.imageview_edit_crop_16_9).performClick();
		// Idling lets the new crop ratio take effect before apply reads it.
		shadowOf(Looper.getMainLooper()).idle();
		crop.findViewById(R.id.btn_titlebar_apply).performClick();
		Bitmap shown = returnResult(pc, cc);
		assertEquals(16 / 9f, shown.getWidth() / (float) shown.getHeight(), 0.01f);
		// Worked example: at 16:9 the band of a 640x1024 photo is 640x360, spanning y 332 to 692
		// across the halfway line at 512. Its top-left therefore lies in red and its bottom-right
		// in yellow.
		assertColor(RED, shown.getPixel(10, 10));
		assertColor(YELLOW, shown.getPixel(shown.getWidth() - 10, shown.getHeight() - 10));
	}

	/** E1: an editor closed without applying leaves the preview on its image. */
	@Test
	public void cancelledCropLeavesPreviewImage() throws Exception {
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_edit, R.id.btn_edit_crop, EditCropActivity.class);
		ActivityController<EditCropActivity> cc = Robolectric.buildActivity(EditCropActivity.class, request).setup();
		waitUntil(() -> cc.get().findViewById(R.id.progress_preview_edit_crop).getVisibility() == View.GONE);
		// A square ratio is picked and then discarded by closing, so the shown image keeps the
		// full print size with green at the top-right.
		cc.get().findViewById(R.id.imageview_edit_crop_square).performClick();
		cc.get().findViewById(R.id.btn_titlebar_close).performClick();
		Bitmap shown = returnResult(pc, cc);
		assertEquals(Constants.PRINT_WIDTH, shown.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, shown.getHeight());
		assertColor(GREEN, shown.getPixel(shown.getWidth() - 10, 10));
	}

	/** Save of an image framed in the view (as for Lollicam shares) re-renders it at print size on a worker thread. */
	@Test
	public void framedImageIsSavedAtPrintSize() throws Exception {
		PreviewActivity preview = startPreview(photo(1200, 1600)).get();
		// Marking the view as touched sends the save down the path that re-renders the framed
		// view.
		preview.imageView.wasTouchedByUser = true;
		preview.findViewById(R.id.btn_preview_download).performClick();
		waitUntil(() -> preview.progressBar.getVisibility() == View.GONE);
		assertEquals(preview.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), preview.getString(R.string.app_name)).listFiles();
		assertPrintJpeg(BitmapFactory.decodeFile(saved[0].getPath()));
	}

	/** FiltersActivity's GPU-filter apply hands back the file it names (it was written under Pictures/). */
	@Test
	public void gpuFilterReturnsItsImageToPreview() throws Exception {
		ActivityController<PreviewActivity> pc = startPreview(photo(640, 1024));
		Intent request = openEditor(pc, R.id.btn_preview_level, R.id.btn_preview_filter, FiltersActivity.class);
		ActivityController<FiltersActivity> fc = startFilters(request);
		fc.get().findViewById(R.id.imageview_filters_sepia).performClick();
		fc.get().findViewById(R.id.btn_titlebar_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After apply and a looper idle, the filter is still working, so the activity stays open
		// with its progress showing.
		assertFalse(fc.get().isFinishing()); // the apply works on a worker, its progress showing
		assertEquals(View.VISIBLE, fc.get().findViewById(R.id.progress_preview_filters).getVisibility());
		Bitmap shown = returnResult(pc, fc);
		assertEquals(Utils.getTempPreviewFilePath(fc.get()), pc.get().originalUri.getPath());
		assertEquals(Constants.PRINT_WIDTH, shown.getWidth());
		assertColor(GREEN, shown.getPixel(shown.getWidth() - 10, 10));
	}

	/** E4, E5 with a large photo: crop and rotate are up, their progress showing, while a worker loads the photo. */
	@Test
	public void largePhotoLoadsWhileCropAndRotateShow() throws Exception {
		// A 4000x3000 photo is large enough that its loading can be seen in progress.
		Intent intent = new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, photo(4000, 3000));
		int[] progressIds = {R.id.progress_preview_edit_crop, R.id.progress_preview_edit_rotate};
		Class<?>[] editors = {EditCropActivity.class, EditRotateActivity.class};
		for (int i = 0; i < 2; i++) {
			// Recycling the shared bitmap before each editor makes that editor load the photo
			// itself.
			Utils.recycleSharedBitmap();
			ActivityController<? extends Activity> c =
					Robolectric.buildActivity(editors[i].asSubclass(Activity.class), intent).create();
			shadowOf(Looper.getMainLooper()).idle();
			View progress = c.get().findViewById(progressIds[i]);
			assertEquals(View.VISIBLE, progress.getVisibility());
			c.start().resume().visible();
			waitUntil(() -> progress.getVisibility() == View.GONE);
			assertFalse(c.get().isFinishing());
		}
	}

	/** A photo that cannot be read: crop and rotate say "Error" and close, adjust closes; none crashes or keeps its spinner. */
	@Test
	public void unreadablePhotoClosesEditors() throws Exception {
		// No shown code writes this file, so its path has no readable image behind it.
		File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg");
		Intent intent = new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, gone.getPath());
		Utils.recycleSharedBitmap();
		for (Class<?> editor : new Class<?>[] {EditCropActivity.class, EditRotateActivity.class}) {
			// Toasts are reset so the error checked below belongs to this editor.
			ShadowToast.reset();
			Activity a = Robolectric.buildActivity(editor.asSubclass(Activity.class), intent).setup().get();
			waitUntil(a::isFinishing);
			assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
		ActivityController<AdjustActivity> ac = Robolectric.buildActivity(AdjustActivity.class, intent).setup();
		// Adjust begins loading only once its window has focus. For adjust, only that it finishes
		// is checked.
		ac.windowFocusChanged(true);
		waitUntil(ac.get()::isFinishing);
	}

	// --- helpers

	/** A JPEG of four coloured quarters: red, green over blue, yellow. */
	static String photo(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		int[] colours = {RED, GREEN, BLUE, YELLOW};
		Paint p = new Paint();
		for (int i = 0; i < 4; i++) {
			p.setColor(colours[i]);
			// Quarter i goes to column i % 2 and row i / 2. For w=640 and h=1024, i=3 (yellow)
			// fills (320, 512) to (640, 1024).
			c.drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
		}
		// Every call rewrites the same photo.jpg, so only the latest photo exists.
		final File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Quality 95 still shifts colours slightly, which assertColor's tolerance absorbs.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getPath();
	}

	/** PreviewActivity as the gallery starts it, with the image loaded. */
	static ActivityController<PreviewActivity> startPreview(String path) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
		// The preview takes the path under CAMERA_CAPTURE_FILE_URI. Editors started directly in
		// the tests take it under TEMP_IMAGE_FILE_URI.
		intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path);
		ActivityController<PreviewActivity> pc = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
		// The photo loads off the main thread, and the hidden progress bar marks it loaded.
		waitUntil(() -> pc.get().progressBar.getVisibility() == View.GONE);
		return pc;
	}

	/** FiltersActivity with its thumbnails and image loaded (the overlays unpacked as LandingActivity does). */
	static ActivityController<FiltersActivity> startFilters(Intent request) throws Exception {
		Utils.unpackZipToCache(RuntimeEnvironment.getApplication(), "filteroverlayimages");
		ActivityController<FiltersActivity> fc = Robolectric.buildActivity(FiltersActivity.class, request).setup();
		fc.windowFocusChanged(true);
		waitUntil(() -> fc.get().findViewById(R.id.progress_preview_filters).getVisibility() == View.GONE);
		return fc;
	}

	static Bitmap shown(PreviewActivity preview) {
		// The shown image is expected to be a BitmapDrawable. Any other drawable makes this cast
		// throw.
		return ((BitmapDrawable) preview.imageView.getDrawable()).getBitmap();
	}

	/** Opens the popup, taps the editor's button; returns the Intent PreviewActivity started for result. */
	static Intent openEditor(ActivityController<PreviewActivity> pc, int popupButton, int editorButton, Class<?> editor) {
		PreviewActivity preview = pc.get();
		preview.findViewById(popupButton).performClick();
		preview.popupWindow.getContentView().findViewById(editorButton).performClick();
		// This call takes the recorded for-result start off the queue, so the next call returns
		// the following one.
		ShadowActivity.IntentForResult request = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		assertEquals(Constants.LAUNCHING_FILTERS_ACTIVITY, request.requestCode);
		// The preview is paused and stopped, as when an editor covers it, so that returnResult's
		// restart and resume follow a real lifecycle.
		pc.pause().stop();
		return request.intent;
	}

	/**
	 * Hands the finished editor's result back to PreviewActivity, which comes back to the front; the editor is
	 * destroyed after that, as Android does. Returns the image PreviewActivity shows then.
	 */
	static Bitmap returnResult(ActivityController<PreviewActivity> pc, ActivityController<? extends Activity> ec)
			throws Exception {
		Activity editor = ec.get();
		waitUntil(editor::isFinishing);
		PreviewActivity preview = pc.get();
		// The result arrives with an Intent naming the editor's class, carrying the editor's own
		// result code and data.
		shadowOf(preview).receiveResult(new Intent(preview, editor.getClass()), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		pc.restart().resume();
		waitUntil(() -> preview.progressBar.getVisibility() == View.GONE && preview.imageView.getDrawable() != null);
		// The editor is destroyed only after the preview shows its image. The isRecycled check
		// below then catches an editor whose teardown recycles the bitmap the preview is still
		// showing.
		ec.pause().stop().destroy();
		Bitmap shown = shown(preview);
		assertFalse(shown.isRecycled());
		return shown;
	}

	/** A print-sized JPEG of the middle of the photo. */
	static void assertPrintJpeg(Bitmap b) {
		assertNotNull(b);
		assertEquals(Constants.PRINT_WIDTH, b.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, b.getHeight());
		assertColor(RED, b.getPixel(10, 10));
		assertColor(GREEN, b.getPixel(b.getWidth() - 10, 10));
	}

	/**
	 * Alpha is ignored. For expected RED (230, 20, 20), an actual (222, 28, 15) passes, while a
	 * difference of 11 in any channel fails.
	 */
	static void assertColor(int expected, int actual) {
		int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
		int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
		for (int i = 0; i < 3; i++) {
			assertTrue(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
					Math.abs(e[i] - a[i]) <= 10);
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 400 rounds of a looper idle and a 25 ms sleep, so a condition gets
		// at least ten seconds. Sleeping lets worker threads progress, and idling runs whatever
		// they posted to the main thread.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One last idle and check, so a condition met only in the final round still passes, and a
		// timeout fails here.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}
