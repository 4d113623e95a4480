package com.calravio.pickit.preview.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.preview.edit.collage.CollageIDPhotoSelectActivity;
import com.calravio.pickit.preview.edit.collage.CollageLayoutActivity;
import com.calravio.pickit.preview.edit.collage.CollageMainActivity;
import com.calravio.pickit.preview.templates.BizCardEditActivity;
import com.calravio.pickit.preview.templates.BizCardSelectActivity;
import com.calravio.pickit.preview.templates.GreetingSelectActivity;
import com.calravio.pickit.preview.templates.GreetingsEditActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collages, ID photos, greeting cards and business cards, each started from PreviewActivity's popups (E10-E13). */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

	Application app = RuntimeEnvironment.getApplication();
	PreviewActivity preview;
	ShadowActivity.IntentForResult fromPreview;

	@Before
	public void setUp() {
		// the printer model LandingActivity sets by default (640x1024 prints; collage/birthday sets, business cards)
		Constants.setPrinterType(1);
		// the picks of the collage cells live in a static array that outlives the screens
		CollageLayoutActivity.imagelist = new String[4];
		// GreetingsEditActivity renders its card on a worker thread with View.setAnimation: as on a device, that only
		// sets the animation (Robolectric's own animation runner would need a Looper on that thread)
		ShadowView.setUseRealViewAnimations(true);
	}

	/** E10: a fixed 2-picture collage on a frames background, one cell picked from the gallery, then the other layout. */
	@Test
	public void fixedCollageHasEachPictureInItsCellOnTheBackground() throws Exception {
		CollageMainActivity main = openCollageMain(jpeg("red.jpg", 600, 900, Color.RED, Color.RED));
		File blue = jpeg("blue.jpg", 900, 600, Color.BLUE, Color.BLUE);
		main.findViewById(R.id.btn_edit_collage_bg).performClick();
		ViewGroup frames = latestPopup().getContentView().findViewById(R.id.layout_popup_window_collage_frame);
		// Child 1 is the second frame in the popup.
		frames.getChildAt(1).performClick(); // frame_02: 64x64, rows 0-15 light blue, 16-31 pale blue, again
		main.findViewById(R.id.btn_edit_collage_fixed).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_edit_collage_fixed_2page).performClick();
		CollageLayoutActivity layout = openLayout(main);
		pick(layout, blue);
		ViewGroup templates = layout.findViewById(R.id.layout_edit_collage_bottom);
		((ViewGroup) templates.getChildAt(1)).getChildAt(0).performClick(); // the other 2-picture layout: two columns
		idle();
		applyLayout(layout);

		Bitmap out = applyCollageMain(main, toLayout);
		assertEquals(640, out.getWidth());
		assertEquals(1024, out.getHeight());
		assertColor(Color.BLUE, out.getPixel(166, 512)); // left column: the pick
		assertColor(Color.RED, out.getPixel(473, 512)); // right column: the photo
		// around the cells the frame's tile repeats at its own size
		assertEquals(0xff4fc3f7, out.getPixel(320, 10));
		assertEquals(0xffb3e5fc, out.getPixel(320, 20));
		assertEquals(0xff4fc3f7, out.getPixel(320, 1000));
		// Applying the collage resets the shared picks.
		assertArrayEquals("the next collage starts empty", new String[4], CollageLayoutActivity.imagelist);
	}

	/** E11: an ID-photo sheet: the photo fills every cell and a pan in one cell is mirrored to all. */
	@Test
	public void idPhotoSheetMirrorsThePanToEveryCell() throws Exception {
		CollageMainActivity main = openCollageMain(jpeg("half.jpg", 600, 800, Color.RED, Color.GREEN));
		main.findViewById(R.id.btn_edit_collage_photoid).performClick();
		ShadowActivity.IntentForResult toSelect = started(main, CollageIDPhotoSelectActivity.class);
		CollageIDPhotoSelectActivity select = Robolectric.buildActivity(CollageIDPhotoSelectActivity.class, toSelect.intent).setup().get();
		GridView grid = select.findViewById(R.id.Grid_edit_collage_idphotoselect);
		// Up to 100 turns of 20 ms, about 2 s, for the size grid's loader to add its items.
		for (int i = 0; i < 100 && grid.getChildCount() < 2; i++) {
			Thread.sleep(20);
			idle();
		}
		// Position 1 and id 1 are passed together, as the grid's adapter would for the second
		// item.
		grid.performItemClick(grid.getChildAt(1), 1, 1); // 2.5 x 3 cm: four 300x360 cells
		CollageLayoutActivity layout = openLayout(select);
		ViewGroup cells = layout.findViewById(R.id.layout_collage_fragment_main);
		List<View> photos = new ArrayList<View>();
		for (int i = 0; i < cells.getChildCount(); i++) {
			if (cells.getChildAt(i) instanceof ZoomableImageView) {
				photos.add(cells.getChildAt(i));
			}
		}
		assertEquals(4, photos.size());
		View first = photos.get(0);
		// Drags from the cell's centre to a quarter of its width, which pans the photo left by a
		// quarter of a cell.
		drag(first, first.getWidth() / 2f, first.getHeight() / 2f, first.getWidth() / 4f, first.getHeight() / 2f);
		layout.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFinishing(layout);
		shadowOf(select).receiveResult(toLayout.intent, Activity.RESULT_OK, null);
		assertTrue(select.isFinishing());

		Bitmap out = applyCollageMain(main, toSelect);
		assertEquals(Color.WHITE, out.getPixel(2, 2));
		// the photo's red/green edge sat at each cell's centre; panned left by a quarter of a cell, in every cell
		int[][] centres = {{163, 281}, {476, 281}, {163, 742}, {476, 742}};
		for (int[] c : centres) {
			assertColor(Color.GREEN, out.getPixel(c[0] - 30, c[1]));
			assertColor(Color.RED, out.getPixel(c[0] - 120, c[1]));
			assertColor(Color.GREEN, out.getPixel(c[0] + 60, c[1]));
			// An exact check, since the empty part is drawn white and does not come from the JPEG.
			assertEquals(Color.WHITE, out.getPixel(c[0] + 120, c[1])); // the cell's right quarter, left empty by the pan
		}
	}

	/** A touch moved a free layer last in its collage, so its delete cleared another cell's pick and the layout came
	 *  back with the pictures swapped. */
	@Test
	public void freeCollageCellKeepsItsOwnPickAfterATouch() throws Exception {
		CollageLayoutActivity layout = openFreeLayout();
		pick(layout, jpeg("blue.jpg", 900, 600, Color.BLUE, Color.BLUE)); // into the upper cell; the photo is in the lower
		ViewGroup cells = layout.findViewById(R.id.layout_collage_fragment_main);
		View upper = null;
		for (int i = 0; i < cells.getChildCount(); i++) {
			View v = cells.getChildAt(i);
			// Every layer carries the same id, so the one with the smallest top is taken as the
			// upper cell.
			if (v.getId() == 1003 && (upper == null || v.getTop() < upper.getTop())) { // CollageFragment.IMAGE_BUTTON_ID
				upper = v;
			}
		}
		drag(upper, 10, 10, 10, 10); // a touch that shows its handles
		// findViewById returns the first match; only the touched layer is expected to show its
		// handles.
		cells.findViewById(1000).performClick(); // its delete handle
		ViewGroup templates = layout.findViewById(R.id.layout_edit_collage_bottom);
		((ViewGroup) templates.getChildAt(1)).getChildAt(0).performClick(); // the other layout, and back
		((ViewGroup) templates.getChildAt(0)).getChildAt(0).performClick();
		idle();

		Bitmap out = applyLayout(layout);
		// An emptied cell leaves fully transparent pixels in the layout's output.
		assertEquals(0, Color.alpha(out.getPixel(243, 307))); // the upper cell, emptied
		assertColor(Color.RED, out.getPixel(396, 716)); // the photo, in the lower one
	}

	/** The turn handle of a free layer measured the drag on the screen about a centre in the layout's coordinates. */
	@Test
	public void freeCollageLayerTurnsWithItsHandle() throws Exception {
		CollageLayoutActivity layout = openFreeLayout();
		ViewGroup cells = layout.findViewById(R.id.layout_collage_fragment_main);
		View photo = cells.findViewById(1003); // the lower layer, turned 5 degrees
		drag(photo, 10, 10, 10, 10);
		View handle = cells.findViewById(1004); // CollageFragment.ROTATE_BUTTON_ID, at its upper right corner
		int[] at = new int[2];
		cells.getLocationOnScreen(at);
		// The layer's centre on screen is the cells' screen position plus the middle of the
		// layer's box in its parent.
		float cx = at[0] + (photo.getLeft() + photo.getRight()) / 2f, cy = at[1] + (photo.getTop() + photo.getBottom()) / 2f;
		handle.getLocationOnScreen(at);
		float hx = at[0] + handle.getWidth() / 2f - cx, hy = at[1] + handle.getHeight() / 2f - cy;
		// the handle dragged a quarter turn about the layer's centre, touched through the window as a finger does
		View window = layout.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + hx, cy + hy, 0));
		float x = 0, y = 0;
		// Rotates the handle's offset about the centre by i times pi/8, so the fourth move is a
		// quarter turn. Screen y grows downward, so a positive angle turns clockwise, as a
		// positive View rotation does: 5 + 90 = 95 degrees, within 2.
		for (int i = 1; i <= 4; i++) {
			double a = Math.PI / 8 * i;
			x = (float) (cx + hx * Math.cos(a) - hy * Math.sin(a));
			y = (float) (cy + hx * Math.sin(a) + hy * Math.cos(a));
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals(95f, photo.getRotation(), 2f);
	}

	/** Back from the collage screen kept the chosen background for the next collage. */
	@Test
	public void collageBackgroundIsDroppedOnBack() throws Exception {
		File red = jpeg("red.jpg", 600, 900, Color.RED, Color.RED);
		CollageMainActivity first = openCollageMain(red);
		first.findViewById(R.id.btn_edit_collage_bg).performClick();
		((ViewGroup) latestPopup().getContentView().findViewById(R.id.layout_popup_window_collage_frame)).getChildAt(1).performClick();
		latestPopup().dismiss();
		first.onBackPressed();
		assertTrue(first.isFinishing());

		CollageMainActivity main = openCollageMain(red);
		main.findViewById(R.id.btn_edit_collage_fixed).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_edit_collage_fixed_2page).performClick();
		applyLayout(openLayout(main)); // two rows: the photo in the lower, the upper left empty
		Bitmap out = applyCollageMain(main, toLayout);
		// White at the top means the frame chosen in the first session did not carry over.
		assertEquals(Color.WHITE, out.getPixel(320, 10));
		assertEquals(Color.WHITE, out.getPixel(320, 262));
	}

	/** An ID-photo size whose icon is missing from the cache crashed the size grid. */
	@Test
	public void idPhotoGridShowsASizeWithoutItsIcon() throws Exception {
		unpack("collage");
		// delete returns true only if the file existed, so this also checks that the icon name is
		// in the unpacked zip.
		assertTrue(new File(app.getCacheDir(), "collage/collage_id_photo/idphoto_30x40.png").delete());
		CollageIDPhotoSelectActivity select = Robolectric.buildActivity(CollageIDPhotoSelectActivity.class).setup().get();
		GridView grid = select.findViewById(R.id.Grid_edit_collage_idphotoselect);
		waitForChildren(grid, 2);
		assertEquals("3 x 4 cm", ((TextView) grid.getChildAt(0).findViewById(R.id.IdProofName)).getText().toString());
	}

	/** Apply on a template picker while its loader thread still read the templates took from the list being filled. */
	@Test
	public void templatePickersApplyOnlyOnceTheTemplatesShow() throws Exception {
		unpack("birthday");
		unpack("bizCards");
		applyWhileLoading(GreetingSelectActivity.class, "birthday/birthday.json", R.id.viewflipper_template_greeting, GreetingsEditActivity.class);
		applyWhileLoading(BizCardSelectActivity.class, "bizCards/biz_cards.json", R.id.viewflipper_template_bizcard, BizCardEditActivity.class);
	}

	/** Opens the picker on a pipe (a slow card) that gives it the template JSON only when the test writes it. */
	void applyWhileLoading(Class<? extends Activity> picker, String json, int flipper, Class<?> edit) throws Exception {
		File source = new File(app.getCacheDir(), json);
		File pipe = new File(source.getParentFile(), "slow.json");
		// Needs a system with mkfifo on the path; waitFor returns the exit code, and 0 means the
		// pipe was made next to the real JSON.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Activity select = Robolectric.buildActivity(picker, new Intent().putExtra(Constants.JSON_FILE, pipe.getPath())).setup().get();
		select.findViewById(R.id.btn_titlebar_apply).performClick();
		// While the loader is still blocked on the pipe there are no templates, so Apply must
		// start nothing yet.
		assertNull(shadowOf(select).getNextStartedActivityForResult());
		// Opening a FIFO for writing blocks until a reader opens it, so this waits for the
		// picker's loader to open the file. The loader's read then blocks until the bytes are
		// written, and close gives it end of file.
		FileOutputStream os = new FileOutputStream(pipe);
		os.write(Files.readAllBytes(source.toPath()));
		os.close();
		waitForChildren((ViewGroup) select.findViewById(flipper), 2);
		select.findViewById(R.id.btn_titlebar_apply).performClick();
		started(select, edit);
	}

	/** E12: a birthday card, swiped to the second (landscape) template: the photo in the hole, the overlay on top. */
	@Test
	public void greetingCardHasThePhotoInItsHoleUnderTheOverlay() throws Exception {
		GreetingsEditActivity edit = openGreetingEdit(true);
		edit.findViewById(R.id.btn_titlebar_apply).performClick();
		// The result is still checked only once the screen finishes, after both taps.
		edit.findViewById(R.id.btn_titlebar_apply).performClick(); // a second tap while the card is written

		Bitmap out = greetingResult(edit);
		assertEquals(1024, out.getWidth());
		assertEquals(640, out.getHeight());
		assertEquals(0xffe91e63, out.getPixel(20, 600)); // the card
		// the hole (640x420 about (512,290), turned 5 degrees) holds the photo, red left and green right of centre
		assertColor(Color.RED, out.getPixel(400, 290));
		assertColor(Color.GREEN, out.getPixel(620, 290));
		assertEquals(0xffffc107, out.getPixel(512, 570)); // the overlay
	}

	/** GreetingsEditActivity loaded the card again on every window focus change, dropping the user's pan. */
	@Test
	public void greetingKeepsThePanWhenTheWindowLosesAndRegainsFocus() throws Exception {
		GreetingsEditActivity edit = openGreetingEdit(false); // birthday 1: a 480x600 hole at (80,200)
		ViewGroup card = edit.findViewById(R.id.layoutimageview);
		int children = card.getChildCount();
		View photo = null;
		for (int i = 0; i < children; i++) {
			if (card.getChildAt(i) instanceof ZoomableImageView) {
				photo = card.getChildAt(i);
			}
		}
		drag(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, photo.getWidth() * 3 / 4f, photo.getHeight() / 2f);
		// Losing and regaining focus in turn, as when a dialog or notification shade covers the
		// window.
		edit.onWindowFocusChanged(false);
		edit.onWindowFocusChanged(true);
		// Nothing signals that a reload did not happen, so the test waits a fixed 0.5 s for any
		// reload to show before counting the layers.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			idle();
		}
		// A reload would rebuild the card's layers. The pan check after Apply covers the case
		// where the count stays the same.
		assertEquals(children, card.getChildCount());
		edit.findViewById(R.id.btn_titlebar_apply).performClick();

		Bitmap out = greetingResult(edit);
		// the red/green edge moved from the hole's centre (320) right by a quarter of the hole (120)
		assertColor(Color.RED, out.getPixel(400, 500));
		assertColor(Color.GREEN, out.getPixel(480, 500));
	}

	/** GreetingsEditActivity started with no template chosen (its process restored on it) crashed in onCreate. */
	@Test
	public void greetingEditWithoutATemplateCloses() {
		GreetingSelectActivity.selectedTemplate = null;
		// setup runs the whole create, start and resume cycle. With no template the screen must
		// end up finishing.
		assertTrue(Robolectric.buildActivity(GreetingsEditActivity.class, new Intent()).setup().get().isFinishing());
	}

	/** E13: a business card filled through its tabs' dialogs: the photo in its frame and a QR code of the vCard. */
	@Test
	public void businessCardHasTheTextsAndAQrCodeOfTheVCard() throws Exception {
		BizCardEditActivity edit = openBizCardEdit(false);
		ViewGroup card = edit.findViewById(R.id.layoutimageview);
		assertTrue(texts(card).contains("Address 1\nAddress 2\nBiz card pincode"));
		ViewGroup tabs = edit.findViewById(R.id.bottom_bar_layout);
		fillTab(tabs, "Biz card name", "Jane Doe");
		fillTab(tabs, "Biz card job", "Engineer", "Research");
		fillTab(tabs, "Biz card company", "Acme");
		fillTab(tabs, "Address", "12 Main St", "Springfield", "12345");
		fillTab(tabs, "Biz card phone", "+1 555 0100");
		fillTab(tabs, "Biz card email", "jane@acme.example");
		fillTab(tabs, "Biz card website", "acme.example");
		assertTrue(texts(card).contains("12 Main St\nSpringfield\n12345"));
		edit.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFinishing(edit);

		Bitmap out = resultFromSelect(edit);
		assertEquals(1024, out.getWidth());
		assertEquals(640, out.getHeight());
		assertEquals(0xffeceff1, out.getPixel(600, 20)); // the card
		assertColor(Color.RED, out.getPixel(100, 190)); // the photo fills its 240x300 frame at (40,40)
		assertColor(Color.GREEN, out.getPixel(220, 190));
		assertTrue(hasPixel(out, 320, 50, 300, 64, 0xff212121)); // the name's text
		// the 160x160 code layer at (840,400), seen as a phone camera sees the printed card: at four times the size
		Bitmap code = Bitmap.createScaledBitmap(Bitmap.createBitmap(out, 840, 400, 160, 160), 640, 640, true);
		int[] qr = new int[640 * 640];
		code.getPixels(qr, 0, 640, 0, 0, 640, 640);
		// RGBLuminanceSource takes the ARGB ints as getPixels returns them, row by row with a
		// stride of 640.
		Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(640, 640, qr))),
				Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		// vCard lines end in CRLF, and the two-line title is stored with an escaped \n inside one
		// TITLE line.
		assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jane Doe\r\nFN:Jane Doe\r\nORG:Acme\r\nTITLE:Engineer\\nResearch\r\n"
				+ "TEL;TYPE=WORK,VOICE:+1 555 0100\r\nADR;TYPE=WORK:;;12 Main St;Springfield;12345\r\n"
				+ "EMAIL;TYPE=WORK,INTERNET:jane@acme.example\r\nURL;TYPE=WORK,INTERNET:acme.example\r\nEND:VCARD\r\n",
				decoded.getText());
		// as a phone reads it into a contact
		AddressBookParsedResult contact = (AddressBookParsedResult) ResultParser.parseResult(decoded);
		assertEquals("Jane Doe", contact.getNames()[0]);
		// The parser turns the escaped \n back into a real newline.
		assertEquals("Engineer\nResearch", contact.getTitle());
		assertEquals("+1 555 0100", contact.getPhoneNumbers()[0]);
	}

	/** The ID dialog's Cancel left the ID without its "ID No. " prefix, so the next opening cut a character off. */
	@Test
	public void idCardDialogKeepsTheIdAfterCancel() throws Exception {
		BizCardEditActivity edit = openBizCardEdit(true);
		ViewGroup tabs = edit.findViewById(R.id.bottom_bar_layout);
		fillTab(tabs, "Biz card id", "1234");
		tab(tabs, "Biz card id").performClick();
		// Cancel after a filled value must leave it as it was for the next opening.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		tab(tabs, "Biz card id").performClick();
		assertEquals("1234", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_bizcard_dialog)).getText().toString());
	}

	// helpers

	ShadowActivity.IntentForResult started(Activity from, Class<?> expected) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	void openPreview(File photo) {
		preview = Robolectric.buildActivity(PreviewActivity.class,
				new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photo.getPath())).setup().get();
		idle();
	}

	/**
	 * Set by openLayout and read by the tests when the result goes back to CollageMainActivity, so
	 * a layout must be opened first.
	 */
	ShadowActivity.IntentForResult toLayout;

	/** Opens the collage editor that the screen started and waits for its cells. */
	CollageLayoutActivity openLayout(Activity from) throws InterruptedException {
		toLayout = started(from, CollageLayoutActivity.class);
		CollageLayoutActivity layout = Robolectric.buildActivity(CollageLayoutActivity.class, toLayout.intent).setup().get();
		waitForChildren((ViewGroup) layout.findViewById(R.id.layout_collage_fragment_main), 2);
		return layout;
	}

	/** Opens the editor of a free 2-picture collage on a red portrait photo. */
	CollageLayoutActivity openFreeLayout() throws Exception {
		CollageMainActivity main = openCollageMain(jpeg("red.jpg", 600, 900, Color.RED, Color.RED));
		main.findViewById(R.id.btn_edit_collage_free).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_edit_collage_free_2page).performClick();
		return openLayout(main);
	}

	/** Taps the empty cell's add button (CollageFragment.ADD_BUTTON_ID) and picks the photo in the gallery. */
	void pick(CollageLayoutActivity layout, File photo) {
		layout.findViewById(R.id.layout_collage_fragment_main).findViewById(1001).performClick();
		ShadowActivity.IntentForResult toGallery = started(layout, GalleryActivity.class);
		// Without this extra the gallery would not return a selection to the caller.
		assertTrue(toGallery.intent.getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false));
		// what GalleryActivity's pick mode returns (doReturnResult)
		shadowOf(layout).receiveResult(toGallery.intent, Activity.RESULT_OK,
				new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photo.getPath()));
		idle();
	}

	/** Applies the collage editor and returns the collage it wrote for CollageMainActivity. */
	Bitmap applyLayout(CollageLayoutActivity layout) throws InterruptedException {
		layout.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFinishing(layout);
		assertEquals(Activity.RESULT_OK, shadowOf(layout).getResultCode());
		// Decodes the temp collage file; this returns null if Apply wrote nothing there.
		return BitmapFactory.decodeFile(Utils.getTempCollageFilePath(app));
	}

	/** Starts PreviewActivity on the photo and opens the collage screen from its edit popup. */
	CollageMainActivity openCollageMain(File photo) throws Exception {
		unpack("collage");
		unpack("frames");
		openPreview(photo);
		preview.findViewById(R.id.btn_preview_edit).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_edit_collage).performClick();
		fromPreview = started(preview, CollageMainActivity.class);
		ActivityController<CollageMainActivity> c = Robolectric.buildActivity(CollageMainActivity.class, fromPreview.intent).setup();
		// Made before the focus change for the same reason: the photo is set from the worker
		// thread's message, and the watch compares against what was shown before it.
		ImageViewWatch shown = new ImageViewWatch(c.get().findViewById(R.id.imageview_collage));
		c.windowFocusChanged(true); // loads the photo and the frames on a worker thread
		shown.waitForNewImage();
		return c.get();
	}

	/** Hands the collage editor's result to CollageMainActivity, applies it and returns the image PreviewActivity gets. */
	Bitmap applyCollageMain(CollageMainActivity main, ShadowActivity.IntentForResult started) throws Exception {
		// The watch records the bitmap shown now, so it has to be made before receiveResult. Made
		// after, it would hold the new collage already and the wait would time out.
		ImageViewWatch shown = new ImageViewWatch(main.findViewById(R.id.imageview_collage));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		shown.waitForNewImage();
		main.findViewById(R.id.btn_titlebar_apply).performClick();
		waitFinishing(main);
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		return resultToPreview(shadowOf(main).getResultIntent());
	}

	Bitmap resultToPreview(Intent result) {
		// PreviewActivity gets the result first; then the temp image named in the same intent is
		// decoded.
		shadowOf(preview).receiveResult(fromPreview.intent, Activity.RESULT_OK, result);
		return BitmapFactory.decodeFile(result.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
	}

	/** Opens a birthday card (the first template, or the second after a swipe) from PreviewActivity's template popup. */
	GreetingsEditActivity openGreetingEdit(boolean swipe) throws Exception {
		unpack("birthday");
		openPreview(jpeg("half.jpg", 600, 800, Color.RED, Color.GREEN));
		preview.findViewById(R.id.btn_preview_templates).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_template_birthday).performClick();
		fromPreview = started(preview, GreetingSelectActivity.class);
		assertEquals(new File(app.getCacheDir(), "birthday/birthday.json").getPath(), fromPreview.intent.getStringExtra(Constants.JSON_FILE));
		GreetingSelectActivity select = Robolectric.buildActivity(GreetingSelectActivity.class, fromPreview.intent).setup().get();
		ViewFlipper flipper = select.findViewById(R.id.viewflipper_template_greeting);
		waitForChildren(flipper, 2);
		if (swipe) {
			swipeLeft(flipper);
			assertEquals(1, flipper.getDisplayedChild());
		}
		select.findViewById(R.id.btn_titlebar_apply).performClick();
		// Kept in fields so resultFromSelect can route the edit screen's result back through the
		// picker that started it.
		selectScreen = select;
		toEdit = started(select, GreetingsEditActivity.class);
		ActivityController<GreetingsEditActivity> c = Robolectric.buildActivity(GreetingsEditActivity.class, toEdit.intent).setup();
		c.windowFocusChanged(true);
		// Three layers: the card, the photo and the overlay, all added after the focus change.
		waitForChildren((ViewGroup) c.get().findViewById(R.id.layoutimageview), 3);
		return c.get();
	}

	Activity selectScreen;
	ShadowActivity.IntentForResult toEdit;

	Bitmap greetingResult(Activity edit) throws Exception {
		waitFinishing(edit);
		return resultFromSelect(edit);
	}

	/** Hands the edit screen's result through its select screen back to PreviewActivity. */
	Bitmap resultFromSelect(Activity edit) {
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(selectScreen).receiveResult(toEdit.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// The picker is expected to finish as soon as it passes the edit result on.
		assertTrue(selectScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selectScreen).getResultCode());
		return resultToPreview(shadowOf(selectScreen).getResultIntent());
	}

	/** Opens the business card (or, after a swipe, the ID card) template from PreviewActivity's template popup. */
	BizCardEditActivity openBizCardEdit(boolean swipe) throws Exception {
		unpack("bizCards");
		openPreview(jpeg("half.jpg", 600, 800, Color.RED, Color.GREEN));
		preview.findViewById(R.id.btn_preview_templates).performClick();
		latestPopup().getContentView().findViewById(R.id.btn_biz_cards).performClick();
		fromPreview = started(preview, BizCardSelectActivity.class);
		BizCardSelectActivity select = Robolectric.buildActivity(BizCardSelectActivity.class, fromPreview.intent).setup().get();
		ViewFlipper flipper = select.findViewById(R.id.viewflipper_template_bizcard);
		waitForChildren(flipper, 2);
		if (swipe) {
			swipeLeft(flipper);
			assertEquals(1, flipper.getDisplayedChild());
		}
		select.findViewById(R.id.btn_titlebar_apply).performClick();
		selectScreen = select;
		toEdit = started(select, BizCardEditActivity.class);
		BizCardEditActivity edit = Robolectric.buildActivity(BizCardEditActivity.class, toEdit.intent).setup().get();
		waitForChildren((ViewGroup) edit.findViewById(R.id.layoutimageview), 3);
		return edit;
	}

	View tab(ViewGroup tabs, String label) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
			// Labels are compared trimmed against the tab's first child only.
			if (((TextView) tab.getChildAt(0)).getText().toString().trim().equals(label)) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** Opens the tab's dialog, types the lines into its fields and presses OK. */
	void fillTab(ViewGroup tabs, String label, String... lines) {
		tab(tabs, label).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[][] fields = {{R.id.ed_bizcard_dialog}, {R.id.ed_job, R.id.ed_dept}, {R.id.ed_add1, R.id.ed_add2, R.id.ed_add3}};
		for (int i = 0; i < lines.length; i++) {
			((EditText) dialog.findViewById(fields[lines.length - 1][i])).setText(lines[i]);
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		idle();
	}

	List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) group.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/** JPEG photos come back within a few levels of their colour. */
	void assertColor(int expected, int actual) {
		// Alpha must match exactly; each colour channel may differ by up to 7. For example
		// 0xfff90000 passes for RED, 0xfff80000 fails.
		boolean near = Color.alpha(actual) == Color.alpha(expected) && Math.abs(Color.red(actual) - Color.red(expected)) < 8
				&& Math.abs(Color.green(actual) - Color.green(expected)) < 8 && Math.abs(Color.blue(actual) - Color.blue(expected)) < 8;
		assertTrue(String.format("expected %08x, was %08x", expected, actual), near);
	}

	boolean hasPixel(Bitmap b, int x, int y, int w, int h, int color) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				// Exact match only: anti-aliased text edges blend with the card, so this looks for
				// any one pixel of the pure colour in the box.
				if (b.getPixel(i, j) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Four equal moves from start to end. For example 100 to 50 goes 87.5, 75, 62.5, 50. Equal
	 * start and end points make a tap with no movement.
	 */
	void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/** A quick swipe to the left over the view. */
	void swipeLeft(View v) {
		// Fixed x positions from 250 down to 20 in 50 ms, so the view must be wider than 250 px
		// for the down event to land on it.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	PopupWindow latestPopup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	void waitForChildren(ViewGroup group, int count) throws InterruptedException {
		// Up to about 5 s. The main looper is idled each turn so views posted from loader threads
		// get added; more children than asked for also passes.
		for (int i = 0; i < 250 && group.getChildCount() < count; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(group.getChildCount() >= count);
	}

	void waitFinishing(Activity a) throws InterruptedException {
		// Up to 500 turns of 20 ms, about 10 s, since writing a full-size print can take longer
		// than loading.
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(a.isFinishing());
	}

	/** Waits until an ImageView shows another bitmap than now (set from a worker thread's message). */
	class ImageViewWatch {
		final ImageView view;
		final Bitmap before;

		ImageViewWatch(ImageView view) {
			this.view = view;
			this.before = shown();
		}

		Bitmap shown() {
			// A drawable that is not a bitmap counts as nothing shown.
			return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		}

		void waitForNewImage() throws InterruptedException {
			// Compares by identity, not pixels: a new bitmap with the same content still counts,
			// and the same bitmap redrawn does not. Up to 250 turns of 20 ms, about 5 s, idling
			// the main looper each turn so the worker's posted message runs.
			for (int i = 0; i < 250 && (shown() == null || shown() == before); i++) {
				Thread.sleep(20);
				idle();
			}
			assertTrue(shown() != null && shown() != before);
		}
	}

	/** Unpacks an asset zip as LandingActivity does and waits for its version marker. */
	void unpack(String name) throws Exception {
		Utils.unpackZipToCache(app, name, true);
		String ver = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The marker is named after the app's versionName inside the unpacked folder.
		File marker = new File(app.getCacheDir(), name + "/" + ver + ".ver");
		// Only the file is polled here and the main looper is not idled, so the marker is expected
		// to appear from the unpacking thread alone.
		for (int i = 0; i < 250 && !marker.exists(); i++) {
			Thread.sleep(20);
		}
		assertTrue(marker.exists());
	}

	/** A JPEG photo: left half one colour, right half another. */
	File jpeg(String name, int w, int h, int left, int right) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(left);
		Paint p = new Paint();
		p.setColor(right);
		// Integer halves: a 600-wide photo has columns 0-299 in the left colour and 300-599 in the
		// right.
		new Canvas(b).drawRect(w / 2, 0, w, h, p);
		File f = new File(app.getCacheDir(), name);
		FileOutputStream os = new FileOutputStream(f);
		// JPEG at quality 95 shifts colours slightly, which is why photo pixels are checked with
		// assertColor.
		b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
		return f;
	}
}
