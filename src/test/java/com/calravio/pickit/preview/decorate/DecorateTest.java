/*
 * Drives the sticker, text, brush and frame editors end to end under Robolectric. Each test writes
 * a solid-coloured JPEG and opens PreviewActivity on it, then taps through its popup to capture
 * the Intent for the editor. It builds that editor, plays touch and click sequences, presses apply
 * and decodes the file named in the result Intent. Pixel checks scale view coordinates by the
 * ratio of result size to view size and match colours within a tolerance. Work the editors run off
 * the main thread is awaited through waitFor, which alternates draining the main Looper with short
 * sleeps. Tests share static state: the cache directory, Constants.currentPrinterModel, Utils'
 * shared bitmap and the default uncaught-exception handler, which two tests swap and restore.
 */
package com.calravio.pickit.preview.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.preview.PreviewActivity;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** E6-E9: the decorate screens, each opened from PreviewActivity's popups, run on a photo and applied. */
@RunWith(RobolectricTestRunner.class)
public class DecorateTest {

	/**
	 * Colour of every pixel in the photo from writePhoto; checks compare against it with near(),
	 * since JPEG compression shifts channels slightly.
	 */
	static final int PHOTO = Color.rgb(40, 80, 120);

	/**
	 * Robolectric's application for the current test; its cache directory holds the photo and the
	 * unpacked asset folders.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** E6: two stickers added, one scaled and deleted, the other moved; apply draws it where it shows on screen. */
	@Test
	public void stickersArePlacedMovedScaledDeletedAndApplied() throws Exception {
		// The sticker screen reads its images from the unpacked stickers folder; without it the
		// screen closes with a message, as the missing-assets test checks.
		unpack("stickers");
		StickerActivity a = Robolectric.buildActivity(StickerActivity.class,
				startFromPreview(R.id.btn_preview_decoration, R.id.btn_decorate_sticker, StickerActivity.class))
				.setup().windowFocusChanged(true).get();
		LinearLayout footer = a.findViewById(R.id.layout_decorate_footer);
		// Stickers load off the main thread, so nothing is tapped until the footer has two
		// children and the progress bar is hidden.
		waitFor(() -> footer.getChildCount() == 2 && a.progressBar.getVisibility() == View.GONE);

		((LinearLayout) footer.getChildAt(0)).getChildAt(0).performClick();
		// The first footer button opens a popup holding one button per sticker; the unpacked set
		// yields two.
		LinearLayout buttons = a.stickerPopupWindow.getContentView().findViewById(R.id.layout_popup_sticker);
		assertEquals(2, buttons.getChildCount());
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(1).performClick();
		// Drains the main-thread work posted by the two clicks before the sticker list is read.
		idle();
		assertEquals(2, a.stickers.size());
		// Each sticker object keeps its view and source file in fields that are read by reflection
		// through field().
		View kept = field(a.stickers.get(0), "imageView");
		View deleted = field(a.stickers.get(1), "imageView");
		// Each sticker is identified in the result by the colour at the centre of its source
		// image, which bounds() searches for later.
		int keptColor = centerColor(field(a.stickers.get(0), "imagePath"));
		int deletedColor = centerColor(field(a.stickers.get(1), "imagePath"));

		// Selecting the second sticker makes the scale handle and closeView act on it rather than
		// on the first.
		touch(deleted, MotionEvent.ACTION_UP, 0, 0); // select
		int[] loc = new int[2];
		deleted.getLocationOnScreen(loc);
		// Centre of the selected sticker on screen; the drag on the scale handle goes from 50 to
		// 80 pixels past it on each axis, away from the centre.
		int cx = loc[0] + deleted.getWidth() / 2, cy = loc[1] + deleted.getHeight() / 2;
		touch(a.scaleView, MotionEvent.ACTION_DOWN, cx + 50, cy + 50);
		touch(a.scaleView, MotionEvent.ACTION_MOVE, cx + 80, cy + 80);
		touch(a.scaleView, MotionEvent.ACTION_UP, cx + 80, cy + 80);
		idle();
		// The outward drag must have made the selected sticker wider than the untouched one.
		assertTrue(deleted.getWidth() > kept.getWidth());
		// closeView removes the selected sticker, so its colour must be absent from the result.
		a.closeView.performClick();
		assertEquals(1, a.stickers.size());

		touch(kept, MotionEvent.ACTION_UP, 0, 0);
		// Drags the kept sticker 60 pixels right and 120 down, after the preceding up event
		// selected it.
		touch(kept, MotionEvent.ACTION_DOWN, 100, 100);
		touch(kept, MotionEvent.ACTION_MOVE, 160, 220);
		touch(kept, MotionEvent.ACTION_UP, 160, 220);
		touch(a.layoutImageView, MotionEvent.ACTION_DOWN, 1, 1); // unselect
		idle();
		// Draws the kept sticker's view into a bitmap of its own size, so bounds() finds its
		// coloured area in view coordinates.
		Bitmap onScreen = Bitmap.createBitmap(kept.getWidth(), kept.getHeight(), Bitmap.Config.ARGB_8888);
		kept.draw(new Canvas(onScreen));
		Rect shown = bounds(onScreen, keptColor);
		// Offsets by the difference between the sticker's and the photo view's left and top, so
		// the box is relative to the photo as shown.
		shown.offset(kept.getLeft() - a.imageView.getLeft(), kept.getTop() - a.imageView.getTop());

		a.findViewById(R.id.btn_titlebar_apply).performClick();
		// Apply ends with the activity finishing, so the test waits for isFinishing instead of
		// reading the result at once.
		waitFor(a::isFinishing);
		Bitmap result = resultImage(a);
		// Result pixels per displayed photo pixel; e.g., a 640-wide result shown 320 wide gives 2,
		// so a drawn centre at x 300 maps back to 150 on screen.
		float ratio = (float) result.getWidth() / a.imageView.getWidth();
		Rect drawn = bounds(result, keptColor);
		// Centres must agree within 3 screen pixels and the width within 4, leaving room for
		// scaling rounding and JPEG edges.
		assertEquals(shown.exactCenterX(), drawn.exactCenterX() / ratio, 3);
		assertEquals(shown.exactCenterY(), drawn.exactCenterY() / ratio, 3);
		assertEquals(shown.width(), drawn.width() / ratio, 4);
		assertTrue(bounds(result, deletedColor).isEmpty());
		// The corner pixel keeps the photo colour, so the sticker is drawn onto the photo rather
		// than over the whole image.
		assertTrue(near(result.getPixel(5, 5), PHOTO));
	}

	/**
	 * E7: a label typed (after a touch while the screen loads), given a font and a colour, edited again, moved and edited
	 * where it was moved to; an emptied label stays unselected; apply draws the text.
	 */
	@Test
	public void textLabelIsTypedStyledEditedAndApplied() throws Exception {
		// The controller is kept so the test can touch the screen after setup() but before window
		// focus is given.
		ActivityController<TextActivity> tc = Robolectric.buildActivity(TextActivity.class,
				startFromPreview(R.id.btn_preview_decoration, R.id.btn_decorate_text, TextActivity.class)).setup();
		touch(tc.get().layoutImageView, MotionEvent.ACTION_DOWN, 5, 5); // a touch before the photo and the popup are there
		touch(tc.get().layoutImageView, MotionEvent.ACTION_UP, 5, 5);
		// Window focus arrives only after the early touch, which must not have thrown.
		TextActivity a = tc.windowFocusChanged(true).get();
		// The popup and the photo appear asynchronously; both are awaited before the label and
		// buttons are used.
		waitFor(() -> a.textPopupWindow != null && a.progressBar.getVisibility() == View.GONE);
		// Once loading ends, the first child of layoutImageView is the label being edited.
		TextView label = (TextView) a.layoutImageView.getChildAt(0);
		ButtonWithText addEdit = a.findViewById(R.id.btn_decorate_text);

		a.editText.setText("Hi");
		a.fontButton.performClick();
		idle();
		// Row 1 of the font list is checked by its text, then clicked through performItemClick
		// with position and id 1.
		TextView row = (TextView) a.fontView.getChildAt(1);
		assertEquals("Sans-serif bold", row.getText().toString());
		a.fontView.performItemClick(row, 1, 1);
		a.colorButton.performClick();
		idle();
		// A tap at 80% of the picker's width on its top row; the assertion below needs red above
		// 240 and green and blue below 40.
		touch(a.colorPicker, MotionEvent.ACTION_DOWN, a.colorPicker.getWidth() * 0.8f, 1);
		touch(a.colorPicker, MotionEvent.ACTION_UP, a.colorPicker.getWidth() * 0.8f, 1);
		int color = label.getCurrentTextColor();
		assertTrue(Color.red(color) > 240 && Color.green(color) < 40 && Color.blue(color) < 40);
		// The font row picked earlier must have made the label's typeface bold.
		assertTrue(label.getTypeface().isBold());
		// Enter confirms the label, after which the add/edit button's text switches to
		// R.string.edit_text.
		pressEnter(a);
		assertEquals(a.getString(R.string.edit_text), addEdit.getText());

		addEdit.performClick(); // edit again: the field holds what was typed, the cursor at its end
		assertEquals("Hi", a.editText.getText().toString());
		// Reopening puts the cursor after the two typed characters, so the insert appends the
		// exclamation mark.
		assertEquals(2, a.editText.getSelectionStart());
		a.editText.getText().insert(a.editText.getSelectionStart(), "!");
		pressEnter(a);
		// Compared after trim(), so whitespace around the label's text does not matter.
		assertEquals("Hi!", label.getText().toString().trim());

		touch(label, MotionEvent.ACTION_DOWN, 100, 100);
		// Drags the label 150 pixels straight down.
		touch(label, MotionEvent.ACTION_MOVE, 100, 250);
		touch(label, MotionEvent.ACTION_UP, 100, 250);
		idle();
		// Read after the move has been laid out, for comparison with the top after the next edit.
		int top = label.getTop();
		addEdit.performClick(); // edited again where it was moved to, above the popup: it stays there
		pressEnter(a);
		assertEquals(top, label.getTop());
		touch(a.layoutImageView, MotionEvent.ACTION_DOWN, 1, 1); // unselect
		idle();
		// Box of the first label relative to the photo view, scaled up later to check where its
		// text lands in the result.
		Rect labelRect = new Rect(label.getLeft(), label.getTop(), label.getRight(), label.getBottom());
		labelRect.offset(-a.imageView.getLeft(), -a.imageView.getTop());

		addEdit.performClick(); // a second label, typed and emptied again
		a.editText.setText("x");
		// The field is typed into and then emptied, so Enter confirms a label with no text.
		a.editText.setText("");
		pressEnter(a);
		// Both labels stay in textItems, the emptied one included, while rotateView is off the
		// view tree and the button is back to add_text.
		assertEquals(2, a.textItems.size());
		assertNull(a.rotateView.getParent());
		assertEquals(a.getString(R.string.add_text), addEdit.getText());

		a.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFor(a::isFinishing);
		Bitmap result = resultImage(a);
		float ratio = (float) result.getWidth() / a.imageView.getWidth();
		// Searches the result for the picked text colour; a box over 20 pixels each way rules out
		// a few stray pixels.
		Rect drawn = bounds(result, color);
		assertTrue(drawn.width() > 20 && drawn.height() > 20);
		// The drawn text's top-left and bottom-right corners, scaled back by ratio, must both fall
		// inside the label's on-screen box.
		assertTrue(labelRect.contains((int) (drawn.left / ratio), (int) (drawn.top / ratio)));
		assertTrue(labelRect.contains((int) (drawn.right / ratio), (int) (drawn.bottom / ratio)));
	}

	/** E8: strokes in a picked colour and width, undo twice, redo once, erase across; apply keeps exactly what remains. */
	@Test
	public void brushStrokesUndoRedoEraseAndApply() throws Exception {
		BrushActivity a = Robolectric.buildActivity(BrushActivity.class,
				startFromPreview(R.id.btn_preview_decoration, R.id.btn_decorate_brush, BrushActivity.class))
				.setup().windowFocusChanged(true).get();
		View canvasView = a.findViewById(R.id.canvasImage);
		// The drawing canvas is created asynchronously; strokes made before it exists would have
		// nothing to draw into.
		waitFor(() -> a.canvas != null && a.progressBar.getVisibility() == View.GONE);

		a.findViewById(R.id.color_picker).performClick();
		idle();
		touch(a.colorPickerView, MotionEvent.ACTION_DOWN, a.colorPickerView.getWidth() * 0.8f, 1);
		touch(a.colorPickerView, MotionEvent.ACTION_UP, a.colorPickerView.getWidth() * 0.8f, 1);
		// After the colour popup is dismissed, the test waits for the canvas view to be enabled
		// before drawing.
		a.textPopupWindow.dismiss();
		waitFor(canvasView::isEnabled);

		a.findViewById(R.id.brush_size).performClick();
		idle();
		SeekBar bar = a.popupWindow.getContentView().findViewById(R.id.brushSizeSeekbar);
		// X at 20% of the track between the paddings; e.g., width 300 with paddings 20 and 20
		// gives 20 + 0.2 * 260 = 72, and the progress there must fall between 15 and 25.
		float x = bar.getPaddingLeft() + 0.2f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		int width = bar.getProgress();
		assertTrue(width >= 15 && width <= 25);
		a.popupWindow.dismiss();

		// Three strokes at heights 80, 160 and 240; two undos remove 240 and then 160, and the
		// redo restores 160, leaving 80 and 160.
		stroke(canvasView, 30, 80, 190, 80);
		stroke(canvasView, 30, 160, 190, 160);
		stroke(canvasView, 30, 240, 190, 240);
		a.findViewById(R.id.btn_brush_undo).performClick();
		// Each undo or redo is followed by a wait for the canvas view to be enabled again before
		// the next click.
		waitFor(canvasView::isEnabled);
		a.findViewById(R.id.btn_brush_undo).performClick();
		waitFor(canvasView::isEnabled);
		a.findViewById(R.id.btn_brush_redo).performClick();
		waitFor(canvasView::isEnabled);
		a.findViewById(R.id.eraser).performClick();
		// With the eraser on, a vertical stroke at x 110 crosses both remaining strokes.
		stroke(canvasView, 110, 40, 110, 300);

		a.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFor(a::isFinishing);
		Bitmap result = resultImage(a);
		// Separate horizontal and vertical scales from view to result, since the two need not
		// share an aspect ratio.
		float rx = (float) result.getWidth() / canvasView.getWidth(), ry = (float) result.getHeight() / canvasView.getHeight();
		int red = Color.rgb(255, 0, 0);
		// Half the brush width; e.g., a width of 20 gives 10, so y 87 must still be red and y 93
		// already photo, the 3-pixel margin absorbing antialiasing and JPEG.
		int half = width / 2;
		// Stroke pixels use nearish, the looser tolerance, since the picked colour is only
		// required to be close to pure red.
		assertTrue(nearish(result.getPixel((int) (60 * rx), (int) (80 * ry)), red));
		assertTrue(nearish(result.getPixel((int) (60 * rx), (int) (160 * ry)), red));
		assertTrue(nearish(result.getPixel((int) (60 * rx), (int) ((80 + half - 3) * ry)), red));
		assertTrue(near(result.getPixel((int) (60 * rx), (int) ((80 + half + 3) * ry)), PHOTO));
		assertTrue(near(result.getPixel((int) (60 * rx), (int) (240 * ry)), PHOTO)); // undone
		assertTrue(near(result.getPixel((int) (110 * rx), (int) (80 * ry)), PHOTO)); // erased, as wide as the brush
		// The erased band is likewise checked just inside and just outside its half width.
		assertTrue(near(result.getPixel((int) ((110 + half - 3) * rx), (int) (160 * ry)), PHOTO));
		assertTrue(nearish(result.getPixel((int) ((110 + half + 3) * rx), (int) (160 * ry)), red));
	}

	/**
	 * E9: a background, then a border (corner + edge images) around the photo, which is panned inside the frame;
	 * apply draws the photo where it was panned to. Opened after a square-printer session, whose inset must not stay.
	 */
	@Test
	public void frameBackgroundBorderAndPannedPhotoAreApplied() throws Exception {
		unpack("borders");
		unpack("backgrounds");
		// Built once through PreviewActivity and reused for both frame screens below.
		Intent intent = startFromPreview(R.id.btn_preview_templates, R.id.btn_decorate_frame, FrameActivity.class);
		int model = Constants.currentPrinterModel;
		// Model 3 holds only while a frame screen is created and destroyed; the previous model is
		// restored before the screen under test is built.
		Constants.currentPrinterModel = 3;
		Robolectric.buildActivity(FrameActivity.class, intent).create().destroy();
		Constants.currentPrinterModel = model;

		FrameActivity a = Robolectric.buildActivity(FrameActivity.class, intent).setup().windowFocusChanged(true).get();
		// Waits for the image bitmap, the photo drawable, the hidden progress bar and both asset
		// lists at two items each.
		waitFor(() -> a.image != null && a.actualImageView.getDrawable() != null && a.progressBar.getVisibility() == View.GONE
				&& a.backgrounds.size() == 2 && a.borders.size() == 2);
		a.findViewById(R.id.btn_frame_background).performClick();
		// Background and border items share one popup layout; index 1 here picks the second
		// background, index 0 below the first border.
		popupItem(a.popupWindow, 1).performClick();
		waitFor(() -> a.progressBar.getVisibility() == View.GONE);
		a.findViewById(R.id.btn_frame_border).performClick();
		popupItem(a.popupWindow, 0).performClick();
		waitFor(() -> a.progressBar.getVisibility() == View.GONE);
		idle();

		View photo = a.actualImageView;
		touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
		touch(photo, MotionEvent.ACTION_MOVE, 140, 100);
		touch(photo, MotionEvent.ACTION_UP, 140, 100);
		// Index 2 of Matrix.getValues is the horizontal translation; the 40-pixel drag must move
		// it past 30.
		float shownLeft = values(a.actualImageView.getMatrix())[2]; // photo's left edge in the view, after the pan
		assertTrue(shownLeft > 30);

		a.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFor(a::isFinishing);
		Bitmap result = resultImage(a);
		// The applied frame is 1280 by 2048, twice the 640 by 1024 photo each way.
		assertEquals(1280, result.getWidth());
		assertEquals(2048, result.getHeight());
		// Expected colour of the border images; the checks below sample a corner and each edge a
		// few pixels from the outside.
		int border = Color.rgb(183, 28, 28);
		assertTrue(near(result.getPixel(5, 5), border));          // corner
		assertTrue(near(result.getPixel(640, 3), border));        // top edge
		assertTrue(near(result.getPixel(640, 2044), border));     // bottom edge
		assertTrue(near(result.getPixel(3, 1000), border));       // left edge
		assertTrue(near(result.getPixel(1276, 1000), border));    // right edge
		// isBackground accepts two colours, so these spots pass on either.
		assertTrue(isBackground(result.getPixel(640, 55)));       // between border and photo
		assertTrue(isBackground(result.getPixel(1225, 1000)));
		// Maps the on-screen left edge into result pixels, scaling by 1140 over the view width and
		// adding 70; e.g., shownLeft 40 in a 570-wide view gives 70 + 80 = 150.
		int photoLeft = 70 + Math.round(shownLeft * 1140f / photo.getWidth());
		// Six pixels to each side of that edge must be background and photo, which fails unless
		// the pan was carried into the result.
		assertTrue(isBackground(result.getPixel(photoLeft - 6, 1000))); // left of the panned photo
		assertTrue(near(result.getPixel(photoLeft + 6, 1000), PHOTO));
		assertTrue(near(result.getPixel(1205, 1000), PHOTO));
	}

	/** When the asset folders are missing, Sticker and Frame say so and close (their check runs on a worker thread). */
	@Test
	public void missingStickersOrFramesShowMessageAndClose() throws Exception {
		// The Intent here carries only the photo URI and is not built through PreviewActivity.
		File photo = writePhoto();
		Intent intent = new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, Uri.fromFile(photo).toString());
		StickerActivity sticker = Robolectric.buildActivity(StickerActivity.class, intent).setup().windowFocusChanged(true).get();
		waitFor(sticker::isFinishing);
		// ShadowToast reports the latest toast, so each screen's message is checked right after it
		// finishes.
		assertEquals("Stickers not loaded", ShadowToast.getTextOfLatestToast());
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class, intent).setup().windowFocusChanged(true).get();
		waitFor(frame::isFinishing);
		assertEquals("Frames not loaded", ShadowToast.getTextOfLatestToast());
	}

	/** E8: undo tapped twice quickly, the first redraw still running: no failure, the canvas keeps just the strokes left. */
	@Test
	public void quickUndosRedrawTheStrokesLeft() throws Exception {
		BrushActivity a = Robolectric.buildActivity(BrushActivity.class,
				startFromPreview(R.id.btn_preview_decoration, R.id.btn_decorate_brush, BrushActivity.class))
				.setup().windowFocusChanged(true).get();
		View canvasView = a.findViewById(R.id.canvasImage);
		waitFor(() -> a.canvas != null && a.progressBar.getVisibility() == View.GONE);
		// Strokes at y 20, 45, ..., 245, each made of 59 move events, so replaying them on undo
		// lasts long enough for the second undo to overlap.
		for (int y = 20; y <= 245; y += 25) { // ten long strokes: a redraw takes a while
			touch(canvasView, MotionEvent.ACTION_DOWN, 10, y);
			for (int x = 13; x < 190; x += 3) {
				touch(canvasView, MotionEvent.ACTION_MOVE, x, y);
			}
			touch(canvasView, MotionEvent.ACTION_UP, 190, y);
		}
		// Exceptions on worker threads never reach the test thread, so a default handler collects
		// them; the list is copy-on-write because any thread may add to it.
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		try {
			a.findViewById(R.id.btn_brush_undo).performClick();
			// A short pause so the second undo lands while the first redraw is still running.
			Thread.sleep(30);
			a.findViewById(R.id.btn_brush_undo).performClick();
			// The canvas bitmap is read by reflection; hScale and vScale map view coordinates into
			// it.
			Bitmap canvas = field(a, "canvasBitmap");
			int x = (int) (100 * a.hScale);
			// The strokes at 245 and 220 must be cleared while the one at 195 stays, with the view
			// enabled again.
			waitFor(() -> Color.alpha(canvas.getPixel(x, (int) (245 * a.vScale))) == 0
					&& Color.alpha(canvas.getPixel(x, (int) (220 * a.vScale))) == 0
					&& Color.alpha(canvas.getPixel(x, (int) (195 * a.vScale))) > 0 && canvasView.isEnabled());
			Thread.sleep(500); // the second redraw, if it ran alongside, has ended
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing the list's text puts any collected exception into the failure message.
		assertEquals("[]", failures.toString());
	}

	/** E9: background icons tapped quickly one after another: no failure, the frame shows the last one tapped. */
	@Test
	public void quickBackgroundTapsShowTheLast() throws Exception {
		unpack("borders");
		unpack("backgrounds");
		FrameActivity a = Robolectric.buildActivity(FrameActivity.class,
				startFromPreview(R.id.btn_preview_templates, R.id.btn_decorate_frame, FrameActivity.class))
				.setup().windowFocusChanged(true).get();
		waitFor(() -> a.image != null && a.progressBar.getVisibility() == View.GONE && a.backgrounds.size() == 2);
		a.findViewById(R.id.btn_frame_background).performClick();
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		// Reference image for the last tap: i runs 0 to 5, so the final click is on index 1,
		// checked against bg_02.png.
		Bitmap last = BitmapFactory.decodeFile(app.getCacheDir() + "/backgrounds/bg_02.png");
		try {
			// Six taps alternate between the two backgrounds with no wait in between.
			for (int i = 0; i < 6; i++) {
				popupItem(a.popupWindow, i % 2).performClick();
			}
			// until the last background shows and no loader thread (FrameActivity's runnables) runs any more
			waitFor(() -> a.image.getPixel(600, 1000) == last.getPixel(600 % last.getWidth(), 1000 % last.getHeight())
					&& Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
					.anyMatch(frame -> frame.getClassName().startsWith(FrameActivity.class.getName() + "$"))));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals("[]", failures.toString());
		assertEquals(View.GONE, a.progressBar.getVisibility());
		// Once every loader thread has ended, the pixel must still match, so no earlier load
		// replaced the last one.
		assertEquals(last.getPixel(600 % last.getWidth(), 1000 % last.getHeight()), a.image.getPixel(600, 1000));
	}

	/** A photo that cannot be read: brush, text, stickers and frames say "Error" and close instead of crashing. */
	@Test
	public void unreadablePhotoClosesDecorators() throws Exception {
		unpack("stickers");
		unpack("borders");
		unpack("backgrounds");
		// Names a file that is never written, passed as a plain path rather than a URI.
		Intent intent = new Intent().putExtra(Constants.TEMP_IMAGE_FILE_URI, new File(app.getCacheDir(), "gone.jpg").getPath());
		// Releases the bitmap Utils shares, so each screen has to read the missing file itself.
		Utils.recycleSharedBitmap();
		for (Class<?> screen : new Class<?>[] {BrushActivity.class, TextActivity.class, StickerActivity.class, FrameActivity.class}) {
			ShadowToast.reset();
			Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().windowFocusChanged(true).get();
			waitFor(a::isFinishing);
			assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
			// Each screen must both show the error toast and finish with RESULT_CANCELED.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}

	// ---------------------------------------------------------------------------------------------------------

	/** Opens PreviewActivity on a photo, taps the popup button and the item in it; returns the Intent it started. */
	Intent startFromPreview(int popupButton, int itemButton, Class<?> expected) throws Exception {
		// A fresh photo file backs every call, so each editor starts from the solid-colour image.
		Intent i = new Intent(app, PreviewActivity.class).setData(Uri.fromFile(writePhoto()));
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, i).setup().windowFocusChanged(true).get();
		idle();
		preview.findViewById(popupButton).performClick();
		// The latest popup shown by the application is the one the popup button just opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(itemButton).performClick();
		// Under Robolectric the editor is only recorded, not started; its Intent is returned for
		// the test to build the editor from.
		ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/**
	 * Writes a 640 by 1024 JPEG filled with PHOTO to photo.jpg in the cache, overwriting the file
	 * on each call.
	 */
	File writePhoto() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Bitmap b = Bitmap.createBitmap(640, 1024, Bitmap.Config.ARGB_8888);
		b.eraseColor(PHOTO);
		FileOutputStream out = new FileOutputStream(photo);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return photo;
	}

	/**
	 * Unzips the named asset folder into the cache through Utils, then waits for the marker file
	 * named after the app's versionName to appear.
	 */
	void unpack(String name) throws Exception {
		Utils.unpackZipToCache(app, name, true);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		File ver = new File(app.getCacheDir(), name + "/" + version + ".ver");
		waitFor(ver::exists);
	}

	/**
	 * Requires RESULT_OK and a result path equal to Utils.getTempPreviewFilePath, then decodes
	 * that file and fails if it does not decode.
	 */
	Bitmap resultImage(Activity a) {
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		String path = sa.getResultIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI);
		assertEquals(Utils.getTempPreviewFilePath(a), path);
		Bitmap b = BitmapFactory.decodeFile(path);
		assertNotNull(b);
		return b;
	}

	/**
	 * The frame's background and border popups use the layout_popup_sticker container too, so one
	 * helper reaches items in any of them.
	 */
	static View popupItem(PopupWindow popup, int index) {
		return ((LinearLayout) popup.getContentView().findViewById(R.id.layout_popup_sticker)).getChildAt(index);
	}

	static float[] values(android.graphics.Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	/**
	 * True for either of the two background colours, within near()'s tolerance.
	 */
	static boolean isBackground(int p) {
		return near(p, Color.rgb(149, 117, 205)) || near(p, Color.rgb(209, 196, 233));
	}

	/**
	 * Each of red, green and blue must differ by less than 12, alpha ignored; e.g., against PHOTO,
	 * rgb(51, 80, 120) passes and rgb(52, 80, 120) fails.
	 */
	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	/**
	 * The same check with a limit of 40, used for stroke pixels whose colour is picked by touch.
	 */
	static boolean nearish(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	/** Bounding box of the pixels near the colour (empty if none). */
	static Rect bounds(Bitmap b, int color) {
		// Stays null until the first matching pixel, so a bitmap without one yields an empty Rect.
		Rect r = null;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (near(b.getPixel(x, y), color)) {
					if (r == null) {
						r = new Rect(x, y, x + 1, y + 1);
					}
					r.union(x, y);
				}
			}
		}
		return r == null ? new Rect() : r;
	}

	/**
	 * Middle pixel of a sticker's source image, used as that sticker's signature colour in the
	 * result.
	 */
	static int centerColor(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * A down event, ten evenly spaced moves ending at the end point, then an up event; e.g., from
	 * x 30 to 190 each move advances 16 pixels.
	 */
	static void stroke(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/**
	 * Sends only a key-down for Enter, then drains the main looper so the edit's effects are
	 * visible.
	 */
	static void pressEnter(TextActivity a) {
		a.editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Down time and event time are both now, with meta state 0; the event is dispatched
	 * synchronously and recycled afterwards.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Reads a field declared directly on the object's runtime class, private or not, cast
	 * unchecked to whatever type the caller assigns.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * Condition polled by waitFor; an exception thrown from it fails the test.
	 */
	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds, draining the main looper each
	 * round so callbacks posted from worker threads run; a final drain and check then fails with
	 * "timed out".
	 */
	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 200 && !c.ok(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", c.ok());
	}

	/**
	 * Runs the work already queued on the main looper without waiting for other threads.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
