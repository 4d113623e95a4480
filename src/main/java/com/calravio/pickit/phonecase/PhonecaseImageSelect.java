/*
 * Lets the user pick a phone-case image from one of three sources, preview it, and send it to
 * print. The three sources are a server-image grid, the device's album folders and their images,
 * and a search view. Each source fragment sits in its own frame, and setCurrentState shows one
 * frame and hides the others, so a hidden fragment keeps its content. Fragments report a selection
 * by posting to the shared handler, which builds a PreviewFragment and switches to the preview
 * state; the print buttons and PrintDialog also lead into that handler. doBackAction steps back
 * through the states, using the static fromFolderImageSelect and fromSearch flags to return to
 * wherever the preview was opened from.
 */
package com.calravio.pickit.phonecase;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.ppvp.P2PService;

import java.util.List;

/**
 * Serves as its own click listener for the source tabs and title-bar buttons, and as the callback
 * receiver for the gallery fragments.
 */
public class PhonecaseImageSelect extends PickitActivity implements View.OnClickListener, GalleryFragmentInterface {

	ImageSelectFragment imageSelectFragment;
	FolderViewFragment folderViewFragment;
	BucketViewFragment folderImagesFragment;
	SearchFragment searchFragment;
	PreviewFragment previewFragment;
	RelativeLayout progressBar;

	ButtonWithText closeButton;
	ImageView printButton;
	ButtonWithText applyButton;
	ImageView printButtonInvisible;

	TextView printerName;
	PrintDialog printDialog;

	/**
	 * Codes that handleMessage branches on; a MESSAGE_START_PRINT with arg1 equal to 1 is treated
	 * as a failure.
	 */
	static final int MESSAGE_PREPARE_DONE = 1;
	static final int MESSAGE_START_PRINT = 4;
	static final int MESSAGE_PRINT = 5;
	static final int MESSAGE_IMAGE_SELECTED = 10;
	static final int MESSAGE_IMAGE_SELECTED_SEARCH = 11;

	View stickerView;
	View albumView;
	View googleView;
	/**
	 * The active source tab gets selectedColor and the other two get unselectColor.
	 */
	int selectedColor = 0xFFFDB800;
	int unselectColor = 0xFFE1DFDF;
	/**
	 * True only while a preview is showing; both print paths do nothing unless it is set.
	 */
	boolean inPreviewMode = false;

	/**
	 * View states for setCurrentState. LANDING is only the initial value, and like any unlisted
	 * value it hides every frame.
	 */
	static final int PHONECASE_LANDING = 0;
	static final int PHONECASE_SERVERIMAGES = 1;
	static final int PHONECASE_ALBUMFOLDERS = 2;
	static final int PHONECASE_ALBUMFOLDERIMAGES = 3;
	static final int PHONECASE_PREVIEW = 4;
	static final int PHONECASE_SEARCH = 5;
	int currentState = PHONECASE_LANDING;
	/**
	 * These flags are static, so they are shared by all instances and outlive one activity. They
	 * record whether the current preview came from an album image or from search, so back can
	 * return there.
	 */
	static boolean fromFolderImageSelect = false;
	static boolean fromSearch = false;
	/**
	 * Makes sure the search fragment is attached to its frame at most once, on the first visit to
	 * the search tab.
	 */
	boolean searchFragmentLoaded = false;

	/**
	 * Bucket ID of the album folder opened most recently, written in onFolderClick.
	 */
	String currentBucketID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonecase_imageselect);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);

		printButton = (ImageView) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);

		printerName = (TextView) findViewById(R.id.textview_titlebar_printername);
		printerName.setText("");

		TextView title = (TextView) findViewById(R.id.textview_titlebar_text);
		title.setText("");

		printButtonInvisible = (ImageView) findViewById(R.id.btn_titlebar_printInvisible);
		printButtonInvisible.setOnClickListener(this);

		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setVisibility(View.GONE);
		findViewById(R.id.layout_titlebar_printextra).setVisibility(View.GONE);

		// The print dialog receives the handler, so its print-start message arrives in
		// handleMessage.
		printDialog = new PrintDialog(this, handler, false, true);

		stickerView = findViewById(R.id.phonecase_stikers);
		albumView = findViewById(R.id.phonecase_album);
		googleView = findViewById(R.id.phonecase_google);

		stickerView.setOnClickListener(this);
		albumView.setOnClickListener(this);
		googleView.setOnClickListener(this);

		// The server-image and search fragments get the handler so that a selection reaches
		// handleMessage; the gallery fragments instead call back through GalleryFragmentInterface.
		imageSelectFragment = new ImageSelectFragment();
		imageSelectFragment.setHandler(handler);
		folderViewFragment = new FolderViewFragment();
		folderImagesFragment = new BucketViewFragment();
		searchFragment = new SearchFragment();
		searchFragment.setSelectHandler(handler);

		inPreviewMode = false;
		// These two frames are filled up front. The search frame waits for the first tap on its
		// tab, and the preview and bucket frames wait for a selection.
		loadFragment(imageSelectFragment, R.id.frameLayoutImages);
		loadFragment(folderViewFragment, R.id.frameLayoutGallery);

		setCurrentState(PHONECASE_SERVERIMAGES);
	}

	/**
	 * The print dialog is paused before the activity's own pause and resumed after its resume, so
	 * its lifetime sits inside the activity's.
	 */
	@Override
	protected void onPause() {
		printDialog.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		printDialog.onResume();
	}

	@Override
	public void onBackPressed() {
		doBackAction();
	}

	/**
	 * Steps back one level per call. Example: a preview opened from an album image goes back to
	 * that folder's images, then to the folder list, then to server images. One more press
	 * finishes the activity with a slide animation, because SERVERIMAGES matches none of the
	 * branches. Each flag is cleared once used, so a later preview from another source is not sent
	 * back to the wrong place.
	 */
	void doBackAction() {
		if (currentState == PHONECASE_PREVIEW) {
			if (fromFolderImageSelect) {
				setCurrentState(PHONECASE_ALBUMFOLDERIMAGES);
				fromFolderImageSelect = false;
			} else if (fromSearch) {
				fromSearch = false;
				setCurrentState(PHONECASE_SEARCH);
			} else {
				setCurrentState(PHONECASE_SERVERIMAGES);
				// selectImages also highlights the sticker tab again and clears preview mode,
				// which setCurrentState alone does not do.
				selectImages();
			}
		} else if (currentState == PHONECASE_ALBUMFOLDERS) {
			setCurrentState(PHONECASE_SERVERIMAGES);
			selectImages();
		} else if (currentState == PHONECASE_ALBUMFOLDERIMAGES) {
			setCurrentState(PHONECASE_ALBUMFOLDERS);
		} else if (currentState == PHONECASE_SEARCH) {
			setCurrentState(PHONECASE_SERVERIMAGES);
			selectImages();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * Created as a field without an explicit looper, so it runs on the thread that builds the
	 * activity. Messages from the fragments and the print dialog are handled there, one after
	 * another.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			// Both selection messages start a preview: the progress overlay appears, all three
			// tabs lose their highlight, and a new PreviewFragment replaces the previous one in
			// the preview frame.
			if (msg.what == MESSAGE_IMAGE_SELECTED || MESSAGE_IMAGE_SELECTED_SEARCH == msg.what) {
				inPreviewMode = true;
				progressBar.setVisibility(View.VISIBLE);
				stickerView.setBackgroundColor(unselectColor);
				albumView.setBackgroundColor(unselectColor);
				googleView.setBackgroundColor(unselectColor);
				if (MESSAGE_IMAGE_SELECTED_SEARCH != msg.what) {
					previewFragment = new PreviewFragment(imageSelectFragment.casePath);
				} else {
					fromSearch = true;

					// The search filename is also copied into imageSelectFragment.casePath, so
					// that field holds the current image whichever source it came from.
					imageSelectFragment.casePath = searchFragment.filename;
					previewFragment = new PreviewFragment(searchFragment.filename);
				}
				previewFragment.setHandler(handler);
				loadFragment(previewFragment, R.id.frameLayoutPreview);
				setCurrentState(PHONECASE_PREVIEW);
			} else if (msg.what == MESSAGE_PREPARE_DONE) {
				// The preview refreshes its views once preparation is reported done, and the
				// overlay is hidden.
				Log.d("test", "PREPARE DONE");
				previewFragment.updateViews();
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_START_PRINT && msg.arg1 == 1) {
				// START_PRINT with arg1 equal to 1 only hides the overlay and shows an error
				// toast. Any other arg1 falls to the next branch, which returns to server images,
				// empties the preview frame and opens PhonecasePrintStatus.
				progressBar.setVisibility(View.GONE);
				Toast.makeText(PhonecaseImageSelect.this, R.string.error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MESSAGE_START_PRINT) {
				try {
					setCurrentState(PHONECASE_SERVERIMAGES);
					FrameLayout frame = (FrameLayout) findViewById(R.id.frameLayoutPreview);
					frame.removeAllViews();
					progressBar.setVisibility(View.GONE);
					Intent resultIntent = new Intent();
					resultIntent.setClass(getApplicationContext(), PhonecasePrintStatus.class);
					startActivity(resultIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
				// A print request from the print dialog is only acted on in preview mode.
				Log.d("test", "print...");
				if (inPreviewMode) {
					try {
						progressBar.setVisibility(View.VISIBLE);
						// Always uses the first device in the list; an empty list makes get(0)
						// throw, and the catch ends the handling. Printing goes ahead directly
						// only when Constants.currentPrinterModel equals PRINTER_TYPE_DOCK;
						// otherwise the user is asked first.
						P2PService.PrinterDevice device = printDialog.wifiDeviceList.get(0);
						if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
							previewFragment.preparePrint(device);
						} else {
							showPrinterIncompatibleDialog();
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * A prompt with no title that can't be cancelled, so the user must pick a button. The ok view
	 * backs out by hiding the overlay, while the relativelayout_dialog_shop view goes on to print
	 * to the first listed device.
	 */
	void showPrinterIncompatibleDialog() {
		final Dialog dialog = new Dialog(PhonecaseImageSelect.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_printacase_incompatible);

		TextView message = (TextView) dialog.findViewById(R.id.textview_dialog_message);
		message.setText("Current printer does not support PrintaCase feature. Continue printing?");

		TextView ok = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.relativelayout_dialog_shop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				previewFragment.preparePrint(printDialog.wifiDeviceList.get(0));
			}
		});

		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * All three tab selectors follow one pattern: clear fromFolderImageSelect, highlight their own
	 * tab, leave preview mode, then switch state.
	 */
	void selectImages() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(selectedColor);
		albumView.setBackgroundColor(unselectColor);
		googleView.setBackgroundColor(unselectColor);
		inPreviewMode = false;
		setCurrentState(PHONECASE_SERVERIMAGES);
	}

	void selectAlbum() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(unselectColor);
		albumView.setBackgroundColor(selectedColor);
		googleView.setBackgroundColor(unselectColor);
		inPreviewMode = false;
		setCurrentState(PHONECASE_ALBUMFOLDERS);
	}

	void selectSearch() {
		fromFolderImageSelect = false;
		stickerView.setBackgroundColor(unselectColor);
		albumView.setBackgroundColor(unselectColor);
		googleView.setBackgroundColor(selectedColor);
		inPreviewMode = false;
		// The search fragment is loaded lazily, on the first visit to its tab only, because
		// onCreate does not fill that frame.
		if (!searchFragmentLoaded) {
			searchFragmentLoaded = true;
			loadFragment(searchFragment, R.id.frameLayoutSearch);
		}
		setCurrentState(PHONECASE_SEARCH);
	}

	/**
	 * Picks the action by view ID; the three tab views are compared through their runtime IDs.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == stickerView.getId()) {
			selectImages();
		} else if (v.getId() == albumView.getId()) {
			selectAlbum();
		} else if (v.getId() == googleView.getId()) {
			selectSearch();
		} else if (v.getId() == R.id.btn_titlebar_close) {
			doBackAction();
			inPreviewMode = false;
		} else if (v.getId() == R.id.btn_titlebar_print) {
			// In preview mode, the title-bar print uses the first listed device when its
			// deviceType is from 40 to 49 inclusive. Any other value opens the
			// incompatible-printer prompt, and an empty list throws into the catch.
			Log.d("test", "print...");
			if (inPreviewMode) {
				progressBar.setVisibility(View.VISIBLE);
				if (inPreviewMode) {
					try {
						progressBar.setVisibility(View.VISIBLE);
						P2PService.PrinterDevice device = printDialog.wifiDeviceList.get(0);
						if (device.deviceType >= 40 && device.deviceType < 50) {
							previewFragment.preparePrint(device);
						} else {
							showPrinterIncompatibleDialog();
						}
					} catch (Exception e) {
					}
				}
			}
		} else if (v.getId() == R.id.btn_titlebar_printInvisible) {
			// Acts only while the invisible button is enabled, showing a printer-not-found dialog.
			// Its ok view opens the system Bluetooth settings with request code 0, and its shop
			// view opens Constants.shopURL in a browser.
			if (printButtonInvisible.isEnabled()) {
				Log.d("test", "INVISIBLE BUTTON PRESSED");
				final Dialog dialog = new Dialog(PhonecaseImageSelect.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.dialog_printacase);

				TextView message = (TextView) dialog.findViewById(R.id.textview_dialog_message);
				message.setText(R.string.printacase_printer_not_found);

				TextView ok = (TextView) dialog.findViewById(R.id.imageview_dialog_connect_message_ok);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
					}
				});

				dialog.findViewById(R.id.relativelayout_dialog_shop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						final String url = Constants.shopURL;
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				});

				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> selection) {
	}

	/**
	 * Each folder tap builds a fresh BucketViewFragment with the album ID set before it is
	 * attached. It replaces any earlier one in the bucket frame, and then that frame is shown.
	 */
	@Override
	public void onFolderClick(GalleryItem item) {
		Log.d("test", "FOLDER CLICK" + item.bucketID);
		currentBucketID = item.bucketID;

		folderImagesFragment = new BucketViewFragment();
		folderImagesFragment.startLoadingImagesForAlbumID = item.bucketID;
		loadFragment(folderImagesFragment, R.id.frameLayoutGalleryBucket);
		setCurrentState(PHONECASE_ALBUMFOLDERIMAGES);
	}

	@Override
	public void onDayClick(GalleryItem item) {
	}

	@Override
	public void onVideostart(GalleryItem item) {
	}

	@Override
	public void onItemsLoaded() {
	}

	/**
	 * Turns the gallery item ID into a URI and stores it as casePath before posting the selection.
	 * The flag is set right after posting, so back from the resulting preview returns to this
	 * folder's images.
	 */
	@Override
	public void onItemClick(GalleryItem item) {
		Log.d("test", "ITEM CLICK" + item);
		imageSelectFragment.casePath = Utils.getUriFromImageID(this, item.id);
		handler.sendEmptyMessage(MESSAGE_IMAGE_SELECTED);
		fromFolderImageSelect = true;
	}

	/**
	 * replace discards whatever fragment the frame held. commit only schedules the transaction, so
	 * the fragment's view appears after the current message is handled.
	 */
	private void loadFragment(Fragment fragment, int frameID) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.replace(frameID, fragment);
		ft.commit();
	}

	/**
	 * Each known state shows exactly one of the five frames. Example: state 3 (ALBUMFOLDERIMAGES)
	 * shows only frameLayoutGalleryBucket. Any other value, LANDING included, hides all five.
	 */
	void setCurrentState(int state) {
		currentState = state;
		if (currentState == PHONECASE_SERVERIMAGES) {
			findViewById(R.id.frameLayoutImages).setVisibility(View.VISIBLE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.GONE);
		} else if (currentState == PHONECASE_ALBUMFOLDERS) {
			findViewById(R.id.frameLayoutImages).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.VISIBLE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.GONE);
		} else if (currentState == PHONECASE_ALBUMFOLDERIMAGES) {
			findViewById(R.id.frameLayoutImages).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.VISIBLE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.GONE);
		} else if (currentState == PHONECASE_SEARCH) {
			findViewById(R.id.frameLayoutImages).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.VISIBLE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.GONE);
		} else if (currentState == PHONECASE_PREVIEW) {
			findViewById(R.id.frameLayoutImages).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.frameLayoutImages).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGallery).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutGalleryBucket).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutSearch).setVisibility(View.GONE);
			findViewById(R.id.frameLayoutPreview).setVisibility(View.GONE);
		}
	}
}
