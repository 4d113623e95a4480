/*
 * Lets the user crop a photo. The image named by the TEMP_IMAGE_FILE_URI extra is loaded on a
 * background thread, passed to the main thread through bitmapLoadFinishedHandler, and shown in a
 * CropImageView. Nine preset buttons set the crop frame's aspect ratio and whether it is locked,
 * and resetAndSelectImageViews keeps one of them marked as pushed. Apply saves the cropped bitmap
 * through BitmapUtils and returns its path to the caller in the same extra with RESULT_OK, while
 * close returns Constants.ADJUST_OPERATION_FAIL. A one-shot pre-draw listener hands the crop view
 * and the image URI to Utils before the first frame.
 */
package com.calravio.pickit.preview.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.BitmapUtils;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.IOException;

public class EditCropActivity extends PickitActivity implements
		ViewTreeObserver.OnPreDrawListener, View.OnClickListener {

	Uri originalUri;
	/**
	 * Written by the loader thread in onCreate; it stays null if loading failed, which the handler
	 * treats as an error.
	 */
	Bitmap originalBitmap;

	ImageView imageView;
	CropImageView cropimageView;

	ButtonWithText imageview_edit_crop_original, 
	imageview_edit_crop_square, imageview_edit_crop_16_9,
			imageview_edit_crop_4_3, imageview_edit_crop_3_2,
			imageview_edit_crop_4_6, imageview_edit_crop_5_7,
			imageview_edit_crop_8_10, imageview_edit_crop_freeform;

	/**
	 * Visible while the photo loads; the handler hides it once the bitmap is in place.
	 */
	RelativeLayout progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_crop);

		((ButtonWithText) findViewById(R.id.btn_titlebar_close))
				.setOnClickListener(this);

		((ButtonWithText) findViewById(R.id.btn_titlebar_apply))
				.setOnClickListener(this);

		((TextView) findViewById(R.id.textview_titlebar_text))
				.setText(R.string.crop);

		imageview_edit_crop_16_9 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_16_9);
		imageview_edit_crop_16_9.setOnClickListener(this);

		imageview_edit_crop_3_2 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_3_2);
		imageview_edit_crop_3_2.setOnClickListener(this);

		imageview_edit_crop_4_3 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_4_3);
		imageview_edit_crop_4_3.setOnClickListener(this);

		imageview_edit_crop_4_6 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_4_6);
		imageview_edit_crop_4_6.setOnClickListener(this);

		imageview_edit_crop_5_7 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_5_7);
		imageview_edit_crop_5_7.setOnClickListener(this);

		imageview_edit_crop_8_10 = (ButtonWithText) findViewById(R.id.imageview_edit_crop_8_10);
		imageview_edit_crop_8_10.setOnClickListener(this);

		imageview_edit_crop_freeform = (ButtonWithText) findViewById(R.id.imageview_edit_crop_freeform);
		imageview_edit_crop_freeform.setOnClickListener(this);

		imageview_edit_crop_original = (ButtonWithText) findViewById(R.id.imageview_edit_crop_original);
		imageview_edit_crop_original.setOnClickListener(this);

		imageview_edit_crop_square = (ButtonWithText) findViewById(R.id.imageview_edit_crop_square);
		imageview_edit_crop_square.setOnClickListener(this);

		cropimageView = (CropImageView) findViewById(R.id.imageview_crop);
		// The plain ImageView inside the cropper library's view; its view tree observer is used to
		// catch the first pre-draw pass.
		imageView = (ImageView) cropimageView.findViewById(com.edmodo.cropper.R.id.ImageView_image);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_crop);
		imageView.getViewTreeObserver().addOnPreDrawListener(this);

		if (this.getIntent() != null) {
			originalUri = Uri.parse(this.getIntent().getStringExtra(
					Constants.TEMP_IMAGE_FILE_URI));

			// Decoding runs off the main thread. Both the success path and the exception path post
			// the same message, so the handler runs either way and decides by whether
			// originalBitmap is null.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						originalBitmap = Utils.getSharedBitmap(
								EditCropActivity.this, originalUri);
						bitmapLoadFinishedHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
						bitmapLoadFinishedHandler.sendEmptyMessage(0);
					}

				}
			});
			t.start();
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's looper and handleMessage may touch views. The message is sent after
	 * originalBitmap is assigned, so a non-null value here is the loaded photo.
	 */
	Handler bitmapLoadFinishedHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (originalBitmap == null) {
				// the photo could not be loaded: nothing to crop
				Toast.makeText(EditCropActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (cropimageView != null) {
				cropimageView.setImageBitmap(originalBitmap);

				// Marks the freeform button as the initial selection; the crop view's ratio
				// settings are not changed here.
				resetAndSelectImageViews(imageview_edit_crop_freeform.getId());

			}
			progressBar.setVisibility(View.GONE);
		}
	};

	@Override
	public boolean onPreDraw() {
		// Removing itself makes the listener run once, and returning false cancels that one
		// drawing pass so the view can be resized first.
		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		Utils.resizeViewAccodingToImage(this, cropimageView, originalUri);
		return false;
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_titlebar_close) {
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();
		} else if (view.getId() == R.id.btn_titlebar_apply) {

			try {
				// getCroppedImage returns the area inside the crop frame, and the saved file path
				// goes back under the same extra key the image came in with.
				Bitmap result = cropimageView.getCroppedImage();
				String filePath = BitmapUtils.saveBitmapImage(
						getApplicationContext(), result);

				Intent data = new Intent();
				data.putExtra(Constants.TEMP_IMAGE_FILE_URI, filePath);
				setResult(RESULT_OK, data);

			} catch (IOException e) {
				e.printStackTrace();
			}

			// finish runs even if saving threw; in that case setResult was skipped and the caller
			// receives the activity's default result, RESULT_CANCELED.
			finish();
		} else if (view.getId() == R.id.imageview_edit_crop_16_9) {
			// setAspectRatio takes width then height, so 16, 9 gives a frame 16 units wide for
			// every 9 high, and setFixedAspectRatio(true) holds the frame to that shape while the
			// user drags.
			cropimageView.setAspectRatio(16, 9);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_3_2) {
			cropimageView.setAspectRatio(3, 2);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_4_3) {
			cropimageView.setAspectRatio(4, 3);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_4_6) {
			// This preset and the 5:7 and 8:10 presets give frames taller than wide, for example 4
			// units wide by 6 high.
			cropimageView.setAspectRatio(4, 6);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_5_7) {
			cropimageView.setAspectRatio(5, 7);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_8_10) {
			cropimageView.setAspectRatio(8, 10);
			cropimageView.setFixedAspectRatio(true);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_freeform) {
			// With the ratio unlocked, the 10:10 value is not enforced, so the frame can be
			// dragged to any shape.
			cropimageView.setAspectRatio(10, 10);
			cropimageView.setFixedAspectRatio(false);

			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_original) {

			// Picks 3:2 for a landscape photo and the transposed 2:3 for a portrait one, as judged
			// by ImageUtils from the file path of originalUri.
			if (!ImageUtils.isPortraitImage(this, originalUri.getPath())) {
				cropimageView.setAspectRatio(3, 2);
			} else {
				cropimageView.setAspectRatio(2, 3);
			}

			cropimageView.setFixedAspectRatio(true);
			resetAndSelectImageViews(view.getId());

		} else if (view.getId() == R.id.imageview_edit_crop_square) {

			// Equal width and height, locked, gives a square frame.
			cropimageView.setAspectRatio(10, 10);
			cropimageView.setFixedAspectRatio(true);
			resetAndSelectImageViews(view.getId());
		}

	}

	/**
	 * Clears every preset button first, then pushes only the one whose id matches viewId; an id
	 * matching none leaves all nine unpushed.
	 */
	private void resetAndSelectImageViews(int viewId) {
		imageview_edit_crop_16_9.setPushed(false);
		imageview_edit_crop_3_2.setPushed(false);
		imageview_edit_crop_4_3.setPushed(false);
		imageview_edit_crop_4_6.setPushed(false);
		imageview_edit_crop_5_7.setPushed(false);
		imageview_edit_crop_8_10.setPushed(false);
		imageview_edit_crop_freeform.setPushed(false);
		imageview_edit_crop_original.setPushed(false);
		imageview_edit_crop_square.setPushed(false);

		if (viewId == R.id.imageview_edit_crop_16_9) {

			imageview_edit_crop_16_9.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_3_2) {

			imageview_edit_crop_3_2.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_4_3) {

			imageview_edit_crop_4_3.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_4_6) {

			imageview_edit_crop_4_6.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_5_7) {

			imageview_edit_crop_5_7.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_8_10) {

			imageview_edit_crop_8_10.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_freeform) {

			imageview_edit_crop_freeform.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_original) {

			imageview_edit_crop_original.setPushed(true);

		} else if (viewId == R.id.imageview_edit_crop_square) {

			imageview_edit_crop_square.setPushed(true);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		cleanUpMemory();
		super.onDestroy();
	}

	private void cleanUpMemory() {

		if (imageView != null) {
			// Dropping the drawable releases the image view's reference to the bitmap when the
			// activity is torn down.
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
}
