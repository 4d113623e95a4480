/*
 * Shows a horizontally scrolled gallery through ScrollViewFragment, loaded by folder, by day or
 * otherwise according to intent extras, and lets the user open the current image in
 * PreviewActivity or print it. Printing runs through handler as a chain of messages.
 * MESSAGE_PRINT_START may pass through a low-resolution warning via alertHandler.
 * MESSAGE_START_PRINT then renders the current item into a cache JPEG on a worker thread and
 * queues it with PrintService, and MESSAGE_PRINT hides the progress overlay and shows either an
 * error toast or PrintStatus. The fit-image checkbox and the PrintDialog mode messages both set
 * the frame mode, which printDialog.polaroidMode and the fragment preview must agree on.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class GalleryScrollActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener {
	/**
	 * Keys of the intent extras: onCreate reads TYPE_NAME to choose the load mode, PARAMETER_NAME
	 * as a string passed to the fragment unchanged, and ID_NAME as the image to show first.
	 */
	public static final String BUCKET_NAME = "bucket_name";
	public static final String ID_NAME = "image_id";
	public static final String TYPE_NAME = "load_type";
	public static final String PARAMETER_NAME = "load_parameter";


	/**
	 * Values for TYPE_NAME. onCreate maps LOAD_FOLDER to fragment mode 2 and LOAD_DAY to 3; any
	 * other value, LOAD_RECENT included, maps to 0.
	 */
	public static final int LOAD_FOLDER = 1;
	public static final int LOAD_DAY = 2;
	public static final int LOAD_RECENT = 3;
	ButtonWithText closeButton, applyButton, editButton;
	CheckBox fitImageCheckbox;
	PrintDialog printDialog;

	/**
	 * These codes share handler's what values with PrintDialog's codes, and the if-else chain
	 * takes the first match, so they must stay distinct from them.
	 */
	static final int MESSAGE_START_PRINT = 0x04;
	static final int MESSAGE_PRINT = 0x05;
	/**
	 * Overlay shown while a print file is being prepared; only the MESSAGE_PRINT branch hides it
	 * again.
	 */
	RelativeLayout progressBar = null;
	List<GalleryItem> images;
	public boolean returnResult = false;
	ScrollViewFragment fragment = null;


	/**
	 * Handed to the low-resolution warning as its callback. A message with what 0 continues into
	 * MESSAGE_START_PRINT, and any other what drops the request without printing.
	 */
	Handler alertHandler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == 0) {
				handler.sendEmptyMessage(MESSAGE_START_PRINT);
			}
		}
	};

	/**
	 * Created on the UI thread with the activity, so every branch runs there, including
	 * MESSAGE_PRINT posted from the render thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == PrintDialog.MESSAGE_PRINT_START) {
				// In frame mode the low-resolution check is skipped and printing starts at once.
				if (printDialog.isPolaroidMode() != 0) {

					handler.sendEmptyMessage(MESSAGE_START_PRINT);
				} else {
					// A false return means nothing stands in the way, so printing starts now; on
					// true, going on is left to alertHandler.
					if (!Utils.showLowResolutionWarningIfApplicableWithCancel(GalleryScrollActivity.this, Uri.parse(Utils.getUriFromImageID(GalleryScrollActivity.this, fragment.getCurrentItem().id)),
							alertHandler)) {
						handler.sendEmptyMessage(MESSAGE_START_PRINT);
					}
				}
			} else if (message.what == MESSAGE_START_PRINT) {
				try {
					// Only the first listed device is used. An empty list throws here, before the
					// overlay is shown, and the outer catch only logs it, so the screen stays
					// usable.
					P2PService.PrinterDevice device = printDialog.wifiDeviceList.get(0);

					progressBar.setVisibility(View.VISIBLE);

					// Set on the UI thread before the render thread starts reading Constants.
					Constants.setPrinterType(device.deviceType);
					// Rendering and file I/O run off the UI thread. Every path ends by posting
					// MESSAGE_PRINT, with arg1 0 on success and 1 on failure.
					new Thread(new Runnable() {
						public void run() {
							try {
								GalleryItem item = fragment.getCurrentItem();
								// The same temp file is written, decoded and overwritten in turn,
								// and its path is what goes to the print queue.
								File tmpFile = File.createTempFile("print", ".jpg", getCacheDir());

								String uri = Utils.getUriFromImageID(GalleryScrollActivity.this, item.id);

								if (printDialog.isPolaroidMode() != 0) {
									// Builds a white page of printer size and draws the image,
									// scaled to the frame size, into the frame rectangle.
									if (Constants.useOldBorderMode) {

										int width = Constants.PRINT_POLAROID_WIDTH;
										int height = Constants.PRINT_POLAROID_HEIGHT;
										int left = Constants.PRINT_POLAROID_LEFT;
										int top = Constants.PRINT_POLAROID_TOP;
										int pWidth = Constants.PRINT_WIDTH;
										int pHeight = Constants.PRINT_HEIGHT;
										boolean defaultOritentation = true;
										// A landscape image on non-square paper swaps the page
										// size, the frame offsets and the frame size. For example,
										// a 600x900 page with the frame at left 30, top 50, size
										// 540x700 becomes a 900x600 page with left 50, top 30,
										// size 700x540.
										if (ImageUtils.isPortraitImage(getApplicationContext(), uri) == false && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT) {
											pWidth = Constants.PRINT_HEIGHT;
											pHeight = Constants.PRINT_WIDTH;
											int tr = left;
											left = top;
											top = tr;
											width = Constants.PRINT_POLAROID_HEIGHT;
											height = Constants.PRINT_POLAROID_WIDTH;
											defaultOritentation = false;
										} else {
											defaultOritentation = true;
										}

										Bitmap input = LargeImageOpener.getScaledAndRotatedBitmap(getApplicationContext(), Uri.parse(uri), width, height, false);

										Log.d("test", "Preparing polaroid print 1: " + (pWidth) + ", " + (pHeight) + ", " + left + ", " + top + ", " + input.getWidth() + ", " + input.getHeight()
												+ ": " + width + "," + height);

										Bitmap bfinal = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(bfinal);

										canvas.drawColor(Color.WHITE);

										Rect destRect = new Rect(left, top, left + width, top + height);

										// Printer model 2 places the area from the opposite corner
										if (defaultOritentation == true && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
											// Example: with a 600-wide page, a 500-wide frame and
											// left 20, the frame spans x 80 to 580, which leaves a
											// 20-pixel margin on the right instead of the left.
											destRect = new Rect((pWidth - width) - left, (pHeight - height) - top, pWidth - left, pHeight - top);
										}

										canvas.clipRect(destRect);
										// Crops a frame-sized window from the centre of the scaled
										// input. For example, a 600x800 input with a 540x700 frame
										// gives the source (30,50)-(570,750).
										Rect srcRect = new Rect((input.getWidth() - width) / 2, (input.getHeight() - height) / 2, (input.getWidth() - width) / 2 + width, (input.getHeight() - height) / 2
												+ height);
										canvas.drawBitmap(input, left, top, new Paint());
										Log.d("test", ":::: " + destRect + " : " + srcRect);
										canvas.drawBitmap(input, srcRect, destRect, new Paint());
										// Overwrites the temp file with the finished page as JPEG
										// at quality 90.
										FileOutputStream fos = new FileOutputStream(tmpFile);

										bfinal.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										fos.close();
										bfinal.recycle();
									} else {
										// Renders the full page with preparePrint1, then whitens
										// every pixel outside the frame rectangle.
										Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);

										Utils.preparePrint1(uri, tmpFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(uri), Constants.sharpenMethod);

										BitmapFactory.Options o = new BitmapFactory.Options();
										// Must be mutable, because setPixel on an immutable bitmap
										// throws IllegalStateException.
										o.inMutable = true;

										Bitmap b = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), o);

										int width = Constants.PRINT_POLAROID_WIDTH;
										int height = Constants.PRINT_POLAROID_HEIGHT;
										int left = Constants.PRINT_POLAROID_LEFT;
										int top = Constants.PRINT_POLAROID_TOP;
										int pWidth = Constants.PRINT_WIDTH;
										int pHeight = Constants.PRINT_HEIGHT;
										if (ImageUtils.isPortraitImage(getApplicationContext(), uri) == false && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT) {
											int tr;
											// For these two models the frame moves 10 pixels
											// before any swap, so in landscape the shift ends up
											// in top. For example, left 30 and top 50 become left
											// 20, and after the swap left 50 and top 20.
											if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK)
												left -= 10;
											tr = left;
											left = top;
											top = tr;
											width = Constants.PRINT_POLAROID_HEIGHT;
											height = Constants.PRINT_POLAROID_WIDTH;
										} else {
											if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK)
												left += 10;
										}

										// Clear top
										for (int y = 0; y < top; y++) {
											// Together the four passes leave only columns left to
											// left+width-1 and rows top to top+height-1 untouched,
											// in the page's own coordinates.
											for (int x = 0; x < b.getWidth(); x++)
												b.setPixel(x, y, Color.WHITE);
										}

										// Clear bottom
										for (int y = top + height; y < b.getHeight(); y++) {
											for (int x = 0; x < b.getWidth(); x++)
												b.setPixel(x, y, Color.WHITE);
										}

										// Clear left
										for (int x = 0; x < left; x++) {
											for (int y = 0; y < b.getHeight(); y++)
												b.setPixel(x, y, Color.WHITE);
										}

										// Clear right
										for (int x = left + width; x < b.getWidth(); x++) {
											for (int y = 0; y < b.getHeight(); y++)
												b.setPixel(x, y, Color.WHITE);
										}

										// Saved at quality 90, the same as the old border path.
										FileOutputStream fos = new FileOutputStream(tmpFile);

										b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
										fos.close();
										b.recycle();
									}

								} else {
									// Without a frame, normal images are rendered straight to page
									// size.
									if (item.isSquareImage == false) {
										Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);
										Utils.preparePrint1(uri, tmpFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(uri), Constants.sharpenMethod);
									} else {
										// A square item is first rendered as a PRINT_WIDTH square,
										// then centred vertically on a white full-size page.
										Utils.preparePrint1(uri, tmpFile.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_WIDTH, Utils.getOrientation(uri), Constants.sharpenMethod);
										Bitmap bfinal = Bitmap.createBitmap(Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Bitmap.Config.ARGB_8888);
										Bitmap input = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
										// Uses the decoded height rather than PRINT_WIDTH. For
										// example, a 900-high page with a 600-high input gives
										// offset (900-600)/2 = 150.
										int offset = (Constants.PRINT_HEIGHT - input.getHeight()) / 2;
										Canvas canvas = new Canvas(bfinal);
										canvas.drawColor(Color.WHITE);
										canvas.drawBitmap(input, 0, offset, null);
										input.recycle();
										FileOutputStream fos = new FileOutputStream(tmpFile);

										bfinal.compress(Bitmap.CompressFormat.JPEG, 80, fos);
										fos.close();
										bfinal.recycle();
									}
								}

								// Queued with the dialog's copy count and mode, and with the
								// device read on the UI thread.
								PrintService.addPrintJob(tmpFile.getAbsolutePath(), printDialog.getCopies(), device, printDialog.isPolaroidMode());
								handler.sendEmptyMessage(MESSAGE_PRINT);
							} catch (Exception e) {
								e.printStackTrace();
								// nothing was queued: arg1 tells the handler
								handler.obtainMessage(MESSAGE_PRINT, 1, 0).sendToTarget();
							}
						}

					}).start();

				} catch (Exception e) {
					// Failures before the thread starts are only logged, and no MESSAGE_PRINT
					// follows.
					e.printStackTrace();
				}
			} else if (message.what == PrintDialog.MESSAGE_POLAROID_MODE) {
				// Shows the frame over the preview, using the same page and frame geometry that
				// the render above uses.
				fragment.setPolaroidMode(true, Constants.PRINT_POLAROID_LEFT, Constants.PRINT_POLAROID_TOP, Constants.PRINT_POLAROID_WIDTH, Constants.PRINT_POLAROID_HEIGHT,
						Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
			} else if (message.what == PrintDialog.MESSAGE_NONPOLAROID_MODE) {
				fragment.setPolaroidMode(false, 0, 0, 0, 0, 0, 0);
			} else if (message.what == MESSAGE_PRINT) {
				progressBar.setVisibility(View.GONE);
				// On a failed render the toast appears and PrintStatus is not opened.
				if (message.arg1 != 0) {
					Toast.makeText(GalleryScrollActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				i.setClass(GalleryScrollActivity.this, PrintStatus.class);
				startActivity(i);
			}

		}
	};

	public void onItemSelectionChanged(List<GalleryItem> items) {
	}

	/**
	 * No-op: this screen does nothing when an item is clicked.
	 */
	@Override
	public void onItemClick(GalleryItem item) {
	}

	/**
	 * Wires the title bar and checkbox, starts the fragment from the intent extras, then creates
	 * printDialog. Handler code reads fragment, so fragment must be assigned before any dialog
	 * message arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_scroll);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);

		editButton = (ButtonWithText) findViewById(R.id.btn_titlebar_edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);
		fitImageCheckbox = (CheckBox) findViewById(R.id.layout_gallery_checkbox_fitimage);
		fitImageCheckbox.setOnClickListener(this);

		// When the package name contains that text, the checkbox gets one tint colour for both the
		// checked and the unchecked state.
		if (getPackageName().contains("instant")) {
			int[][] states = new int[][] {

			new int[] { android.R.attr.state_checked }, new int[] {}

			};

			int[] colors = new int[] {

			Color.argb(0xff, 0xff, 0x42, 0x00),

			Color.argb(0xff, 0xff, 0x42, 0x00)

			};

			ColorStateList cslist = new ColorStateList(states, colors);

			CompoundButtonCompat.setButtonTintList(fitImageCheckbox, cslist);

		}

		findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);

		findViewById(R.id.layout_gallery_titlebar).bringToFront();

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		fragment = (ScrollViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		// Missing extras default to LOAD_FOLDER and image id 0.
		int type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
		String param = getIntent().getStringExtra(PARAMETER_NAME);
		long initialItem = getIntent().getLongExtra(ID_NAME, 0);

		// The fragment always gets a string: null becomes empty.
		if (param == null)
			param = "";

		if (type == LOAD_FOLDER) {
			fragment.startFor(2, param, initialItem);
		} else if (type == LOAD_DAY) {
			fragment.startFor(3, param, initialItem);
		} else {
			fragment.startFor(0, param, initialItem);
		}

		printDialog = new PrintDialog(this, handler, true, true);

		// For instant: on printer model 3 show polaroid mode as ON by default
		if (getPackageName().contains("com.calravio.instant")) {
			// Selecting option 1 here makes frame mode the default for that printer model.
			if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3)
				printDialog.updatePolaroidOption(1);
		}

		try {

			// editHintShown is static, so the hint toast appears once per process, not once per
			// activity instance.
			if (!editHintShown) {

				Toast.makeText(this, R.string.edit_hint, Toast.LENGTH_LONG).show();
				editHintShown = true;
			}
		} catch (Exception e) {
		}

	}

	public void onDayClick(GalleryItem item) {
	}

	public void onVideostart(GalleryItem file) {
	}

	public void onFolderClick(GalleryItem item) {
	}

	public void onItemsLoaded() {
	}

	public void onClick(View v) {
		// The close button reverses the opening slide animation, the same as back.
		if (v.getId() == R.id.btn_titlebar_close) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else if (v.getId() == R.id.btn_titlebar_edit) {
			GalleryItem item = fragment.getCurrentItem();
			// The edit screen gets the content URI of the item currently in view, not its id.
			String uri = Utils.getUriFromImageID(GalleryScrollActivity.this, item.id);
			Log.d("test", "Item selected:" + item.id + ", URI:" + uri);
			Intent i = new Intent();
			i.setClass(this, PreviewActivity.class);
			i.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else if (v.getId() == R.id.layout_gallery_checkbox_fitimage) {
			// Sets printDialog.polaroidMode directly. The handler reads it at print time, so the
			// checkbox state decides how the next print is rendered.
			if (fitImageCheckbox.isChecked()) {
				printDialog.polaroidMode = 1;
				fragment.setPolaroidMode(true, Constants.PRINT_POLAROID_LEFT, Constants.PRINT_POLAROID_TOP, Constants.PRINT_POLAROID_WIDTH, Constants.PRINT_POLAROID_HEIGHT,
						Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
			} else {
				printDialog.polaroidMode = 0;
				fragment.setPolaroidMode(false, 0, 0, 0, 0, 0, 0);
			}
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The dialog is paused before the activity and resumed after it.
	 */
	protected void onPause() {
		printDialog.onPause();
		super.onPause();

	}

	protected void onResume() {
		super.onResume();
		printDialog.onResume();
	}

	@Override
	public void printButtonPressedEvent() {
		// A press while the dialog's print button is disabled is ignored.
		if (printDialog.printButtonEnabled()) {
			handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
		}
	}

	static boolean editHintShown = false;

}
