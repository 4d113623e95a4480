/*
 * Hosts the collage editing screen. The first time the window gains focus, a worker thread lists
 * the frame backgrounds in the cache and decodes the shared image, then posts to handler, which
 * shows the image and hides the progress overlay. Bottom-bar buttons open popups whose choices
 * launch CollageLayoutActivity with a JSON template path, or open the ID photo picker; an OK
 * result replaces the shown image with the saved collage file. Apply draws the image over the
 * tiled chosen background (or white) into a PNG on a worker thread and returns that path to the
 * caller. The static backgroundDrawable is cleared on every path that finishes this screen.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.ScrollViewFragment;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CollageMainActivity extends PickitActivity implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Image currently shown: first the URI from the launching intent, later the file URI of the
	 * collage written after a layout screen returns OK.
	 */
	Uri originalUri;
	/**
	 * Stays null until a background load assigns it; onWindowFocusChanged uses that null to decide
	 * whether to start loading.
	 */
	Bitmap originalBitmap;

	/**
	 * Codes that worker threads post to handler; each one selects a branch in handleMessage.
	 */
	static final int MESSAGE_BITMAP_LOADED = 0;
	static final int MESSAGE_APPLY_FINISHED = 1;
	static final int MESSAGE_APPLY_FAILED = 2;

	ImageView imageView;
	RelativeLayout progressBar = null;
	ButtonWithText buttonCollageFixed;
	ButtonWithText buttonCollageFree;
	ButtonWithText buttonCollageBG;
	ButtonWithText buttonCollageIdPhoto;
	PopupWindow popupWindow;
	/**
	 * Starts as the temp preview path and becomes the temp collage path once a child screen
	 * returns OK; the reload thread reads it from there.
	 */
	String currentFile = null;
	/**
	 * Written by applyResult's thread and read by the MESSAGE_APPLY_FINISHED branch, which puts it
	 * in the result intent.
	 */
	String tempImagePath;
	/**
	 * Static, so the choice outlives this activity instance.
	 */
	static Drawable backgroundDrawable; // selected by user

	/**
	 * One id shared by every frame button built in showBGPopup; onClick tells them apart by the
	 * Frame stored as each button's tag.
	 */
	static final int FRAME_BUTTON_ID = 1000;
	/**
	 * Filled by getFrames on the loader thread and read by showBGPopup, which builds one button
	 * per entry.
	 */
	ArrayList<Frame> frames = new ArrayList<Frame>();

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The null guard stops a reload when focus returns after the image has loaded. Decoding
		// runs off the UI thread, and the result comes back through handler.
		if (hasFocus && originalBitmap == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Frames are listed before the bitmap is decoded, so the frame list is
						// already filled when the progress overlay hides.
						getFrames();
						originalBitmap = Utils.getSharedBitmap(CollageMainActivity.this, originalUri);
						handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * This handler is created while the activity is constructed on the main thread, so every
	 * branch runs on the UI thread and may touch views after worker threads post to it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_LOADED ) {
				if (imageView != null)
					imageView.setImageBitmap(originalBitmap);
				Utils.resizeViewAccodingToImage(CollageMainActivity.this, imageView, originalUri);
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// The view drops the bitmap before the shared bitmap is recycled, so it never
				// draws a recycled bitmap.
				imageView.setImageBitmap(null);
				Utils.recycleSharedBitmap();

				Intent intent = new Intent();
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);

				setResult(RESULT_OK, intent);
				// Replaces CollageLayoutActivity's static imagelist with a fresh four-slot array
				// before leaving.
				CollageLayoutActivity.imagelist = new String[4];
				backgroundDrawable = null;

				finish();
			} else if (msg.what == MESSAGE_APPLY_FAILED ) {
				// Only applyResult posts this message, including when it catches an Error such as
				// running out of memory.
				Toast.makeText(CollageMainActivity.this, "Error: Out of memory", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				backgroundDrawable = null;
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_collage_main);

		ButtonWithText btnClose = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		btnClose.setOnClickListener(this);

		ButtonWithText btnApply = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		btnApply.setOnClickListener(this);

		TextView textViewTitle = (TextView) findViewById(R.id.textview_titlebar_text);
		textViewTitle.setText(R.string.collage);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_collage);
		imageView = (ImageView) findViewById(R.id.imageview_collage);

		imageView.setBackgroundColor(Color.WHITE);
		buttonCollageIdPhoto = (ButtonWithText) findViewById(R.id.btn_edit_collage_photoid);
		buttonCollageFixed = (ButtonWithText) findViewById(R.id.btn_edit_collage_fixed);
		buttonCollageFree = (ButtonWithText) findViewById(R.id.btn_edit_collage_free);
		buttonCollageBG = (ButtonWithText) findViewById(R.id.btn_edit_collage_bg);

		buttonCollageIdPhoto.setOnClickListener(this);
		buttonCollageFixed.setOnClickListener(this);
		buttonCollageFree.setOnClickListener(this);
		buttonCollageBG.setOnClickListener(this);

		currentFile = Utils.getTempPreviewFilePath(this);

		if (getIntent() != null) {
			// The extra holds the image URI as a string, and getSharedBitmap later decodes the
			// image from it.
			originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}
	}

	private void showFixedPopup() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.popup_window_collage_fixed, null);
		contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// The popup is full width and one bottom bar tall, and it is focusable (the last
		// constructor argument), so a touch outside it dismisses it.
		int height = (int) getResources().getDimension(R.dimen.bottom_bar_size); 
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, height, true);
		popupWindow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bottom_bar_bg) );
		popupWindow.setOutsideTouchable(true);
		// onTouch returns false, so the interceptor passes every touch on to the popup unchanged.
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true); 
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		// Anchored to the bottom edge and raised by its own height.
		popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, height);

		// The category button stays pushed while its popup is open; the dismiss listener releases
		// it and sets popupWindow to null.
		buttonCollageFixed.setPushed(true);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				buttonCollageFixed.setPushed(false);
				popupWindow = null;
			}
		});

		View btn2page = contentView.findViewById(R.id.btn_edit_collage_fixed_2page);
		View btn3page = contentView.findViewById(R.id.btn_edit_collage_fixed_3page);
		View btn4page = contentView.findViewById(R.id.btn_edit_collage_fixed_4page);

		// onClick maps each of these clicks to a fixed-layout JSON template.
		btn2page.setOnClickListener(this);
		btn3page.setOnClickListener(this);
		btn4page.setOnClickListener(this);
	}

	private void showFreePopup() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.popup_window_collage_free, null);
		contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		int height = (int) getResources().getDimension(R.dimen.bottom_bar_size); 
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, height, true);
		popupWindow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bottom_bar_bg) );
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true); 
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, height);

		buttonCollageFree.setPushed(true);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				buttonCollageFree.setPushed(false);
				popupWindow = null;
			}
		});

		// onClick routes each of these buttons to its own free-layout JSON template.
		View btn1page = contentView.findViewById(R.id.btn_edit_collage_free_1page);
		View btn2page = contentView.findViewById(R.id.btn_edit_collage_free_2page);
		View btn3page = contentView.findViewById(R.id.btn_edit_collage_free_3page);
		View btn4page = contentView.findViewById(R.id.btn_edit_collage_free_4page);

		btn1page.setOnClickListener(this);
		btn2page.setOnClickListener(this);
		btn3page.setOnClickListener(this);
		btn4page.setOnClickListener(this);
	}

	private void showBGPopup() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = layoutInflater.inflate(R.layout.popup_window_collage_frame, null);
		contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		int height = (int) getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, height, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, height);

		buttonCollageBG.setPushed(true);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				buttonCollageBG.setPushed(false);
				popupWindow = null;
			}
		});

		// Frame buttons are added to this row in the order of frames, which getFrames sorted by
		// file path.
		LinearLayout l = (LinearLayout) contentView.findViewById(R.id.layout_popup_window_collage_frame);
		int size = (int) getResources().getDimension(R.dimen.btn_size);
		int spacing = (int) getResources().getDimension(R.dimen.sticker_btn_spacing);

		// All frame buttons share one LayoutParams instance: a btn_size square with
		// sticker_btn_spacing on the left and right.
		final LinearLayout.LayoutParams iconButton = new LinearLayout.LayoutParams(size,size);
		iconButton.setMargins(spacing, 0, spacing, 0);
		iconButton.gravity = Gravity.CENTER;

		for (Frame frame : frames) {
			ImageButton btn = new ImageButton(this);
			btn.setAdjustViewBounds(true);
			btn.setLayoutParams(iconButton);
			btn.setOnClickListener(this);
			btn.setBackgroundColor(Color.TRANSPARENT);

			// The button shows the frame's icon_ PNG, while its tag keeps the whole Frame for
			// onClick.
			btn.setImageURI(Uri.fromFile(new File(frame.iconPath)));
			btn.setTag(frame);
			btn.setId(FRAME_BUTTON_ID);
			btn.setScaleType(ScaleType.FIT_CENTER);
			btn.setPadding(0, 0, 0, 0);

			l.addView(btn);
		}
	}

	/**
	 * The overlay stays up until onActivityResult hides it or the reload finishes; the result
	 * comes back under LAUNCHING_COLLAGE_ACTIVITY.
	 */
	void startCollageLayoutForJSON(String jsonFile) {
		progressBar.setVisibility(View.VISIBLE);
		Intent intent = new Intent();
		intent.setClass(this, CollageLayoutActivity.class);
		intent.putExtra(Constants.COLLAGE_JSON_FILE, jsonFile);

		startActivityForResult(intent, Constants.LAUNCHING_COLLAGE_ACTIVITY);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String collageFolder;
		// Square printer mode takes precedence over the model check: with squarePrinterMode true,
		// /collage_3inch/ is used even for PRINTER_TYPE_DOCK, and any model other than DOCK or
		// BOLLE uses /collage/.
		if(ScrollViewFragment.squarePrinterMode){

			collageFolder = "/collage_3inch/";
		}
		else if(Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK || Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE){
			collageFolder = "/collage_4inch/";
		}
		else {
			collageFolder = "/collage/";
		}
		if (id == FRAME_BUTTON_ID) {
			Frame frame = (Frame) v.getTag();
			// Loads the frame's full PNG and shows it behind the image at once; applyResult tiles
			// this same drawable into the saved output.
			backgroundDrawable = Drawable.createFromPath(frame.imagePath);
			imageView.setBackgroundDrawable(backgroundDrawable);
		} 
		else if (id == R.id.btn_titlebar_close) {
			setResult(RESULT_CANCELED);
			CollageLayoutActivity.imagelist = new String[4];
			backgroundDrawable = null;
			finish();
		} else if ( id == R.id.btn_titlebar_apply) {
			applyResult();
		}else if ( id == R.id.btn_edit_collage_fixed) {

			showFixedPopup();
		}else if ( id == R.id.btn_edit_collage_free) {
			showFreePopup();
		}else if ( id == R.id.btn_edit_collage_bg) {
			showBGPopup();
		}
		//FIXED
		else if ( id == R.id.btn_edit_collage_fixed_2page) {
			// Example: with a DOCK printer and square mode off, this builds
			// <cacheDir>/collage_4inch/collage_fixed_2page/fixed2page.json.
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_fixed_2page/" + "fixed2page.json");
		}
		else if ( id == R.id.btn_edit_collage_fixed_3page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_fixed_3page/" + "fixed3page.json");
		}
		else if ( id == R.id.btn_edit_collage_fixed_4page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_fixed_4page/" + "fixed4page.json");
		}
		//FREE
		else if (id == R.id.btn_edit_collage_free_1page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_free_1page/" + "free1page.json");
		}
		else if (id == R.id.btn_edit_collage_free_2page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_free_2page/" + "free2page.json");
		}
		else if (id == R.id.btn_edit_collage_free_3page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_free_3page/" + "free3page.json");
		}
		else if (id == R.id.btn_edit_collage_free_4page) {
			startCollageLayoutForJSON(getCacheDir() + collageFolder + "collage_free_4page/" + "free4page.json");
		}

		//PASSPORT SIZE
		else if (id == R.id.btn_edit_collage_photoid) {

			// The ID photo picker uses the same request code as the layout screen, so its OK
			// result also reloads from the temp collage file.
			startActivityForResult(new Intent(CollageMainActivity.this, CollageIDPhotoSelectActivity.class), Constants.LAUNCHING_COLLAGE_ACTIVITY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.LAUNCHING_COLLAGE_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				// On OK, the image is reloaded from the temp collage path instead of the preview
				// path.
				currentFile = Utils.getTempCollageFilePath(this);
				// The view is cleared first so it no longer holds the bitmap the worker thread is
				// about to recycle.
				imageView.setImageBitmap(null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (originalBitmap != null && !originalBitmap.isRecycled()) {
							originalBitmap.recycle();
						}
						File tempImageFile = new File(currentFile);
						originalUri = Uri.fromFile(tempImageFile);
						// Decoded and scaled to Constants.PRINT_HEIGHT; MESSAGE_BITMAP_LOADED then
						// shows it and hides the overlay that startCollageLayoutForJSON raised.
						originalBitmap = LargeImageOpener.getResizedBitmap(CollageMainActivity.this, tempImageFile, Constants.PRINT_HEIGHT);

						handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
					}
				}).start();
			} else {
				// The child was cancelled, so there is nothing to reload and the overlay is simply
				// hidden.
				progressBar.setVisibility(View.GONE); 
			}
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves each popup touch unconsumed, so normal handling continues.
		return false;
	}

	void applyResult() {
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					tempImagePath = Utils.getTempPreviewFilePath(CollageMainActivity.this);

					// The output is the same size as originalBitmap. Any exception here, or an
					// Error such as OutOfMemoryError, falls into the catches and posts
					// MESSAGE_APPLY_FAILED.
					Bitmap image = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Config.ARGB_8888);
					Canvas resultCanvas = new Canvas(image);

					if (backgroundDrawable != null) {
						// tile the background over the whole image
						backgroundDrawable.setBounds(0, 0, backgroundDrawable.getIntrinsicWidth(), backgroundDrawable.getIntrinsicHeight());
						// Tiles are drawn at intrinsic size from the top-left corner. For example,
						// a 1000x600 image with a 300x200 tile gets tiles at x 0, 300, 600, 900
						// and y 0, 200, 400, twelve in all, with the canvas clipping the right
						// column.
						for (int x = 0 ; x < originalBitmap.getWidth() ; x += backgroundDrawable.getIntrinsicWidth()) {
							for (int y = 0 ; y < originalBitmap.getHeight() ; y += backgroundDrawable.getIntrinsicHeight()) {
								resultCanvas.save();
								resultCanvas.translate(x, y);
								backgroundDrawable.draw(resultCanvas);
								resultCanvas.restore();
							}
						}
					} else {
						// With no background chosen, the canvas is filled white.
						image.eraseColor(Color.WHITE);
					}
					// The image is drawn last, over the background, so the background shows only
					// where the image is transparent.
					resultCanvas.drawBitmap(originalBitmap, 0, 0, new Paint());

					FileOutputStream fos = new FileOutputStream(tempImagePath);
					// PNG is lossless, so the quality argument of 100 has no effect.
					image.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();

					image.recycle();

					// Success returns here, before the fallthrough below; any caught failure
					// reaches the FAILED message instead.
					handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(MESSAGE_APPLY_FAILED);
			}
		}).start();
	}

	/**
	 * getFrame fills name, imagePath and iconPath; x, y, w and h are not set in this class.
	 */
	class Frame {
		int x,y,w,h;
		String imagePath;
		String iconPath;
		String name;
	}

	private Frame getFrame(File jsonFile) {
		try {
			// Example: frames/wood.json gives the name wood, the image frames/wood.png and the
			// icon frames/icon_wood.png, all as absolute paths beside the JSON.
			String fileName = jsonFile.getName().substring(0, jsonFile.getName().lastIndexOf('.'));
			File parentDir = jsonFile.getParentFile();

			Frame f = new Frame();
			f.name = fileName;
			f.imagePath = parentDir.getAbsolutePath() + File.separator + fileName + ".png";
			f.iconPath = parentDir.getAbsolutePath() + File.separator + "icon_" + fileName + ".png";

			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void getFrames() {
		try {
			// Frames come only from the cache's frames folder; if that folder is missing, frames
			// stays empty and the background popup shows no buttons.
			File parentDir = new File(getCacheDir() + "/frames/");
			if (parentDir.exists() && parentDir.isDirectory()) {
				File[] files = parentDir.listFiles();
				// Sorting by path fixes the button order in showBGPopup.
				Arrays.sort(files);
				for (File f : files)
					if (!f.isDirectory()) {
						String fileName = f.getAbsolutePath();
						if (fileName.endsWith(".json")) {
							frames.add(getFrame(f));
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves without setting a result, so it clears the same shared state as the close
		// button.
		CollageLayoutActivity.imagelist = new String[4];
		backgroundDrawable = null;
		super.onBackPressed();
	}
}
