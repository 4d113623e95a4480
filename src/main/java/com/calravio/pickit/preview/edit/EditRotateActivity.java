/*
 * Lets the user rotate or flip a photo. The image from the TEMP_IMAGE_FILE_URI extra is loaded on
 * a worker thread, and handler receives MESSAGE_BITMAP_LOADED to show it and size the view. Each
 * rotate or flip tap replaces originalBitmap with the bitmap BitmapUtils returns, so successive
 * taps build on each other. Apply writes the current bitmap as a PNG to a temporary preview path
 * on another worker thread, then MESSAGE_APPLY_FINISHED returns that path with RESULT_OK, while
 * close returns Constants.ADJUST_OPERATION_FAIL.
 */
package com.calravio.pickit.preview.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.BitmapUtils;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public class EditRotateActivity extends PickitActivity implements
		ViewTreeObserver.OnPreDrawListener, View.OnClickListener {

	Uri originalUri;
	Bitmap originalBitmap;
	ImageView imageView;

	ButtonWithText radioButtonRotateLeft, radioButtonRotateRight,
			radioButtonRotateFlipH, radioButtonRotateFlipV;

	RelativeLayout progressBar = null;

	/**
	 * The two message codes handler switches on: the load finishing and the saved file being
	 * ready.
	 */
	static final int MESSAGE_BITMAP_LOADED = 0;
	static final int MESSAGE_APPLY_FINISHED = 1;

	/**
	 * Set by the apply thread before it posts MESSAGE_APPLY_FINISHED, and read by the handler to
	 * build the result intent.
	 */
	String tempImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_rotate);

		((ButtonWithText) findViewById(R.id.btn_titlebar_close))
				.setOnClickListener(this);

		((ButtonWithText) findViewById(R.id.btn_titlebar_apply))
				.setOnClickListener(this);

		((TextView) findViewById(R.id.textview_titlebar_text))
				.setText(R.string.rotate);

		findViewById(R.id.radio_edit_rotate_left).setOnClickListener(this);
		findViewById(R.id.radio_edit_rotate_right).setOnClickListener(this);
		findViewById(R.id.radio_edit_flip_h).setOnClickListener(this);
		findViewById(R.id.radio_edit_flip_v).setOnClickListener(this);

		progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_rotate);

		imageView = (ImageView) findViewById(R.id.imageview_rotate);
		imageView.getViewTreeObserver().addOnPreDrawListener(this);

		if (this.getIntent() != null) {
			originalUri = Uri.parse(this.getIntent().getStringExtra(
					Constants.TEMP_IMAGE_FILE_URI));

			// Load failures still post MESSAGE_BITMAP_LOADED with originalBitmap left null, so the
			// handler reports an error and closes.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						originalBitmap = Utils.getSharedBitmap(EditRotateActivity.this,
								originalUri);
						handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
					}

				}

			});
			t.start();
		}
	}

	/**
	 * Bound to the main thread's looper because it is built during activity construction, so both
	 * message branches may update views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_BITMAP_LOADED) {
				if (originalBitmap == null) {
					// the photo could not be loaded: nothing to turn
					Toast.makeText(EditRotateActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				if (imageView != null) {
					imageView.setImageBitmap(originalBitmap);
				}

				// The view is sized here, once the bitmap is known, rather than in onPreDraw.
				Utils.resizeViewAccodingToImage(EditRotateActivity.this,
						imageView, originalUri);
				progressBar.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_APPLY_FINISHED) {
				// Detaches the bitmap from the view before the shared bitmap is released and the
				// activity returns the file path.
				imageView.setImageDrawable(null);
				
				Utils.recycleSharedBitmap();

				Intent data = new Intent();
				data.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};

	@Override
	public boolean onPreDraw() {
		// Only unregisters itself and cancels the first drawing pass; unlike the crop screen, it
		// does no sizing.
		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		return false;
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_titlebar_close) {
			setResult(Constants.ADJUST_OPERATION_FAIL);
			finish();

		} else if (view.getId() == R.id.btn_titlebar_apply) {
			// Shown again so the user sees progress while the file is written.
			progressBar.setVisibility(View.VISIBLE);

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						tempImagePath = Utils.getTempPreviewFilePath(EditRotateActivity.this);

						FileOutputStream stream = new FileOutputStream(
								tempImagePath);

						Log.d("test",
								"saving " + originalBitmap.getWidth() + ", "
										+ originalBitmap.getHeight());

						// PNG is lossless, so the quality argument 100 does not change the output;
						// the file keeps the bitmap's current size and every rotation and flip
						// applied so far.
						originalBitmap.compress(Bitmap.CompressFormat.PNG,
								100, stream);

						stream.close();

						// The shared bitmap is released only after the file has been written and
						// closed, and only then is the handler told.
						Utils.recycleSharedBitmap();
						
						handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			});

			t.start();

		} else if (view.getId() == R.id.radio_edit_rotate_left) {

			// A 90-degree turn in either direction swaps width and height, so 4000x3000 becomes
			// 3000x4000. For that reason the view's orientation is recomputed before the new
			// bitmap is shown.
			originalBitmap = BitmapUtils.rotateImage(originalBitmap, -90);
			rotateOrientationOfImageView();
			imageView.setImageBitmap(originalBitmap);

			((ButtonWithText) findViewById(R.id.radio_edit_rotate_left))
					.setPushed(true);

			((ButtonWithText) findViewById(R.id.radio_edit_rotate_right))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_h))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_v))
					.setPushed(false);

		} else if (view.getId() == R.id.radio_edit_rotate_right) {
			// The pushed state marks only the last button tapped, not the total turn so far; two
			// taps on right leave right pushed after a 180-degree turn.
			originalBitmap = BitmapUtils.rotateImage(originalBitmap, 90);
			rotateOrientationOfImageView();
			imageView.setImageBitmap(originalBitmap);

			((ButtonWithText) findViewById(R.id.radio_edit_rotate_right))
					.setPushed(true);
			((ButtonWithText) findViewById(R.id.radio_edit_rotate_left))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_h))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_v))
					.setPushed(false);

		} else if (view.getId() == R.id.radio_edit_flip_h) {

			// A flip keeps width and height, so unlike a rotation it needs no view resize;
			// flipping twice in the same direction restores the picture.
			Bitmap bitmap = BitmapUtils.flipImage(originalBitmap,
					BitmapUtils.FLIP_HORIZONTAL);
			originalBitmap = bitmap;
			imageView.setImageBitmap(bitmap);

			((ButtonWithText) findViewById(R.id.radio_edit_flip_h))
					.setPushed(true);
			((ButtonWithText) findViewById(R.id.radio_edit_rotate_left))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_rotate_right))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_v))
					.setPushed(false);

		} else if (view.getId() == R.id.radio_edit_flip_v) {

			Bitmap bitmap = BitmapUtils.flipImage(originalBitmap,
					BitmapUtils.FLIP_VERTICAL);
			originalBitmap = bitmap;
			imageView.setImageBitmap(bitmap);

			((ButtonWithText) findViewById(R.id.radio_edit_flip_v))
					.setPushed(true);
			((ButtonWithText) findViewById(R.id.radio_edit_rotate_left))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_rotate_right))
					.setPushed(false);
			((ButtonWithText) findViewById(R.id.radio_edit_flip_h))
					.setPushed(false);

		}

	}

	/**
	 * Passes false when the bitmap is wider than tall and true otherwise, so a square bitmap
	 * counts as portrait; for example, 3000x4000 passes true.
	 */
	private void rotateOrientationOfImageView() {
		if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
			Utils.resizeViewAccodingToOrientation(this, imageView, false);
		} else {
			Utils.resizeViewAccodingToOrientation(this, imageView, true);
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
			// Releases the view's hold on the bitmap when the activity is torn down.
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
