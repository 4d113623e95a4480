/*
 * Lets the user fit a photo into a greeting-card template and saves the finished card as a PNG.
 * onCreate reads the template from GreetingSelectActivity's static field. The first window focus
 * starts loadBitmaps, which decodes the template's base image and the photo named in the intent on
 * a worker thread, then posts message 0. The handler then builds the on-screen preview: the photo
 * in a zoomable view sized to the template layer, the base image above it and the overlay on top.
 * apply rebuilds the same stack off-screen at the base bitmap's full size, draws and saves it,
 * then posts 1 on success or 2 on failure so the handler can finish with a result.
 */
package com.calravio.pickit.preview.templates;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;

public class GreetingsEditActivity extends PickitActivity implements View.OnClickListener{
	/**
	 * Spinner layout, shown while the composite is rendered and hidden once the preview is built
	 * or the result is ready.
	 */
	RelativeLayout progressBar = null;
	ImageView greetingsImageView;
	/**
	 * Template copied from GreetingSelectActivity in onCreate; every layout calculation below
	 * reads its size, layer and overlay fields.
	 */
	GreetingTemplate selectedtemplate;
	
	Uri originalImageUri;
	/**
	 * Written on the loader thread and read on the main thread and in apply; recycled by apply
	 * after the final draw.
	 */
	Bitmap originalBitmap;
	Uri baseImageUri;
	Bitmap baseImageBitmap;
	Uri overlayImageUri;
	Bitmap overlayImageBitmap;
	
	float layoutWidth, layoutHeight, imageViewWidth, imageViewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_greetings_edit);
		((ButtonWithText) findViewById(R.id.btn_titlebar_close)).setOnClickListener(this);
		((ButtonWithText) findViewById(R.id.btn_titlebar_apply)).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_titlebar_text)).setText("");
		progressBar = (RelativeLayout) findViewById(R.id.progress_greeting_edit);
		layoutImageView = (RelativeLayout) findViewById(R.id.layoutimageview);
		
		
		greetingsImageView = (ImageView) findViewById(R.id.imageview_greeting_edit);
		
	
		
		// With no template there is nothing to lay out, so the activity closes, and the return
		// keeps the log line from dereferencing null.
		if(GreetingSelectActivity.selectedTemplate != null)
			selectedtemplate = GreetingSelectActivity.selectedTemplate;
		else {
			finish();
			return;
		}
		
		
		Log.d("test", selectedtemplate.baseImage+"  "+selectedtemplate.overlayImage);
	}//onCreate

	String tempImagePath;
	/**
	 * Sets greetingsImageView to null, so a second tap returns at the guard and a late message 0
	 * skips building the preview.
	 */
	void apply(){
		if(greetingsImageView == null)
			return;
		progressBar.setVisibility(View.VISIBLE);
		// Read on the main thread before the preview views are removed, because previewScale needs
		// the on-screen height of the base image.
		final int previewHeight = greetingsImageView.getHeight();
		layoutImageView.removeAllViews();
		
		greetingsImageView = null;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					FileOutputStream fileOutputStream = null;
					Bitmap finalBitmap = Bitmap.createBitmap(baseImageBitmap.getWidth(), baseImageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					// Maps preview pixels to base-image pixels, e.g. a 2000-pixel-high base shown
					// 500 pixels high gives 4.
					float previewScale = baseImageBitmap.getHeight() / (float)previewHeight;
					
					Canvas canvas = new Canvas(finalBitmap);
					RelativeLayout finalImageHolder = new RelativeLayout(GreetingsEditActivity.this);
					finalImageHolder.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					finalImageHolder.setBackgroundColor(Color.TRANSPARENT);
					
					// Base-image pixels per template unit, e.g. a 1200-pixel-wide base for a
					// 600-wide template gives 2.
					double widthRatio = baseImageBitmap.getWidth() / selectedtemplate.width;
					double heightRatio = baseImageBitmap.getHeight() / selectedtemplate.height;
					
					// The left edge is the midpoint of the layer's two corner X values minus half
					// the layer width, e.g. corners 100 and 300 with width 150 give 200 - 75 =
					// 125.
					int maskLayoutLeft = (int) ((selectedtemplate.layer.layerTopLeftX+selectedtemplate.layer.layerBottomRightX)/2.0 - selectedtemplate.layer.layerWidth/2.0);
					int maskLayoutTop = (int) ((selectedtemplate.layer.layerTopLeftY+selectedtemplate.layer.layerBottomRightY)/2.0 - selectedtemplate.layer.layerHeight/2.0);
					// Scales that edge into base-image pixels: 125 at a ratio of 2 becomes 250.
					maskLayoutLeft = (int) (widthRatio * maskLayoutLeft);
					maskLayoutTop = (int) (heightRatio * maskLayoutTop);
					
					int finalMaskLayoutWidth = (int) (widthRatio * selectedtemplate.layer.layerWidth);
					int finalMaskLayoutHeight = (int) (heightRatio * selectedtemplate.layer.layerHeight);
					
					ZoomableImageView finalMaskImageView = new ZoomableImageView(GreetingsEditActivity.this);
					finalMaskImageView.measure(finalMaskLayoutWidth, finalMaskLayoutHeight);
					finalMaskImageView.layout(maskLayoutLeft, maskLayoutTop, maskLayoutLeft+finalMaskLayoutWidth, maskLayoutTop+finalMaskLayoutHeight);
					
					
					// Start and end angles are equal, so this only holds the view at the layer
					// angle about its centre, and fillAfter keeps that rotation applied.
					RotateAnimation anim = new RotateAnimation((float) selectedtemplate.layer.layerAngle, (float) selectedtemplate.layer.layerAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					anim.setFillAfter(true);
					finalMaskImageView.setAnimation(anim);
					
					finalMaskImageView.setBackgroundColor(Color.WHITE);
					finalMaskImageView.setDefaultScale(2);
					finalMaskImageView.setImageBitmap(originalBitmap);
					// Takes the matrix of the preview photo view and post-scales it by
					// previewScale, so the user's pan and zoom carry over to the full-size render.
					Matrix mat = originalImageView.getMatrix();
					mat.postScale(previewScale, previewScale);
					finalMaskImageView.setMatrix(mat);
					
					
					ImageView finalOverlayImageView = new ImageView(GreetingsEditActivity.this);
					int finalOverlayLayoutLeft = (int) (selectedtemplate.overlayTopLeftX * widthRatio);
					int finalOverlayLayoutTop = (int) (selectedtemplate.overlayTopLeftY * heightRatio);
					int finalOverlayLayoutWidth = (int) (selectedtemplate.overlayWidth * widthRatio);
					int finalOverlayLayoutHeight = (int) (selectedtemplate.overlayHeight * heightRatio);
					finalOverlayImageView.measure(finalOverlayLayoutWidth, finalOverlayLayoutHeight);
					finalOverlayImageView.layout(finalOverlayLayoutLeft, finalOverlayLayoutTop, finalOverlayLayoutLeft+finalOverlayLayoutWidth, finalOverlayLayoutTop+finalOverlayLayoutHeight);
					finalOverlayImageView.setImageURI(Uri.parse(selectedtemplate.overlayImage));
					
					ImageView finalBaseImageView = new ImageView(GreetingsEditActivity.this);
					finalBaseImageView.measure(baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					finalBaseImageView.layout(0, 0, baseImageBitmap.getWidth(), baseImageBitmap.getHeight());
					finalBaseImageView.setImageBitmap(baseImageBitmap);
					
					
					// Adding order sets the drawing order: the photo first, the base image over
					// it, the overlay last. The photo shows only where the base image lets it
					// through.
					finalImageHolder.addView(finalMaskImageView);
					finalImageHolder.addView(finalBaseImageView);
					finalImageHolder.addView(finalOverlayImageView);
					
					finalImageHolder.draw(canvas);
					
					// Both sources can be recycled once the holder has drawn into finalBitmap.
					// Neither can be drawn again, which is why the preview is torn down first.
					originalBitmap.recycle();
					baseImageBitmap.recycle();
					
					// For the dock printer the card is centred on a canvas half the print size,
					// oriented portrait when the card is taller than wide.
					if(Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK){
						Bitmap printFinalBitmap;
						if(finalBitmap.getWidth() < finalBitmap.getHeight()){
							printFinalBitmap = Bitmap.createBitmap(Constants.PRINT_WIDTH/2, Constants.PRINT_HEIGHT/2, Bitmap.Config.ARGB_8888);
						}else{
							printFinalBitmap = Bitmap.createBitmap(Constants.PRINT_HEIGHT/2, Constants.PRINT_WIDTH/2, Bitmap.Config.ARGB_8888);
						}
						
						// Offsets centre the card without scaling, e.g. a 1000-wide canvas and an
						// 800-wide card give left1 = 100 and a destination from 100 to 900. A card
						// larger than the canvas gives a negative offset, and its edges fall
						// outside the canvas.
						int left1 = (printFinalBitmap.getWidth() - finalBitmap.getWidth()) / 2;
						int top1 = (printFinalBitmap.getHeight() - finalBitmap.getHeight()) / 2;
						Log.d("test", "GREETING: "+left1+", "+top1+", "+printFinalBitmap.getWidth()+", "+printFinalBitmap.getHeight()+", "+finalBitmap.getWidth()+", "+finalBitmap.getHeight() );
						Canvas printCanvas = new Canvas(printFinalBitmap);
						Rect src = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());
						Rect dst = new Rect(left1, top1, printFinalBitmap.getWidth() - left1, printFinalBitmap.getHeight() - top1);
						printCanvas.drawBitmap(finalBitmap, src , dst, new Paint());
						
						tempImagePath = Utils.getTempPreviewFilePath(GreetingsEditActivity.this);
						fileOutputStream = new FileOutputStream(tempImagePath);
						// PNG is lossless, so the quality value of 90 has no effect.
						printFinalBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
						finalBitmap.recycle();
						printFinalBitmap.recycle();
					}else{
						tempImagePath = Utils.getTempPreviewFilePath(GreetingsEditActivity.this);
						fileOutputStream = new FileOutputStream(tempImagePath);
						finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
						finalBitmap.recycle();
					}
					
					handler.sendEmptyMessage(1);

				}catch (Exception e) {
					e.printStackTrace();
					
					handler.sendEmptyMessage(2);
				}catch(Error error){
					error.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {	
		int id = view.getId();
		if(id == R.id.btn_titlebar_apply){
			apply();
		}else if(id == R.id.btn_titlebar_close)
			finish();
		
	}
	
	RelativeLayout layoutImageView;
	ZoomableImageView originalImageView;
	
	/**
	 * Decoding runs off the main thread. Message 0 hands off to the handler, which must touch the
	 * views on the main thread.
	 */
	void loadBitmaps(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				baseImageUri = Uri.fromFile(new File(selectedtemplate.baseImage));
				baseImageBitmap = LargeImageOpener.getBitmap(GreetingsEditActivity.this, baseImageUri);
				
				if(getIntent() != null)
					originalImageUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
				originalBitmap = Utils.getSharedBitmap(GreetingsEditActivity.this, originalImageUri);
				
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Loads only while originalBitmap is still null, so focus changes after a finished load do
		// not decode again.
		if (hasFocus && originalBitmap == null)
			loadBitmaps();
	}
	
	/**
	 * Created on the main thread, so its messages run there. 0 builds the preview, 1 returns the
	 * saved file, and any other value reports failure.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				try {
					// Skips when apply has already cleared the preview view or the base image
					// failed to decode.
					if(greetingsImageView == null || baseImageBitmap == null)
						return;
					boolean isPotrait = ImageUtils.isPortraitImage(GreetingsEditActivity.this, baseImageUri.getPath());
					
					// The ratio is always taken as short side over long side, e.g. 600x900 and
					// 900x600 templates both give about 0.667. Orientation is passed separately as
					// isPotrait.
					float aspectRatio = (float) (selectedtemplate.width / (float)selectedtemplate.height);
							
					if(aspectRatio > 1.0f){
						aspectRatio = (float) (selectedtemplate.height / (float)selectedtemplate.width);
					}	
				
					Utils.resizeViewAccodingToOrientation(GreetingsEditActivity.this, greetingsImageView, isPotrait, aspectRatio);
					originalImageView = new ZoomableImageView(GreetingsEditActivity.this);
					final ImageView overlayImageView = new ImageView(GreetingsEditActivity.this);
					
					View frame = (View) greetingsImageView.getParent();
					int frameWidth = frame.getWidth();
					int frameHeight = frame.getHeight();
					
					
					greetingsImageView.setImageBitmap(baseImageBitmap);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) greetingsImageView.getLayoutParams();
					// Centres the resized base image in its parent, e.g. a 1080-wide frame and a
					// 900-wide image give a 90-pixel left margin.
					int baseImageLeft = (frameWidth - lp.width)/2;
					int baseImageTop = (frameHeight - lp.height)/2;
					lp.leftMargin = baseImageLeft;
					lp.topMargin = baseImageTop;
					
					// Preview pixels per template unit. The mask and overlay rectangles use the
					// same corner-midpoint formula as apply, plus the base image's margins.
					double widthRatio = lp.width / selectedtemplate.width;
					double heightRatio = lp.height / selectedtemplate.height;
							
					int maskLayoutLeft = (int) ((selectedtemplate.layer.layerTopLeftX+selectedtemplate.layer.layerBottomRightX)/2.0 - selectedtemplate.layer.layerWidth/2.0);
					int maskLayoutTop = (int) ((selectedtemplate.layer.layerTopLeftY+selectedtemplate.layer.layerBottomRightY)/2.0 - selectedtemplate.layer.layerHeight/2.0);
					maskLayoutLeft = (int) (baseImageLeft + widthRatio * maskLayoutLeft);
					maskLayoutTop = (int) (baseImageTop + heightRatio * maskLayoutTop);
						
					int maskLayoutWidth = (int) (selectedtemplate.layer.layerWidth * widthRatio);
					int maskLayoutHeight = (int) (selectedtemplate.layer.layerHeight * heightRatio);
					
					RelativeLayout.LayoutParams maskImageLp = new RelativeLayout.LayoutParams(maskLayoutWidth, maskLayoutHeight);
					maskImageLp.leftMargin = maskLayoutLeft;
					maskImageLp.topMargin = maskLayoutTop;
					originalImageView.setLayoutParams(maskImageLp);
					originalImageView.setBackgroundColor(Color.WHITE);
					// Uses a fixed rotation here, where apply uses a zero-length RotateAnimation
					// on its off-screen view.
					Utils.setViewRotation(originalImageView, (float)selectedtemplate.layer.layerAngle);
					originalImageView.setDefaultScale(2);
					originalImageView.setImageBitmap(originalBitmap);
					
					int overlayLeft = (int) (baseImageLeft + selectedtemplate.overlayTopLeftX * widthRatio);
					int overlayTop = (int) (baseImageTop + selectedtemplate.overlayTopLeftY * heightRatio);
					int overlayWidth = (int) (selectedtemplate.overlayWidth * widthRatio);
					int overlayHeight = (int) (selectedtemplate.overlayHeight * heightRatio);
					
					RelativeLayout.LayoutParams overlayImageLp = new RelativeLayout.LayoutParams(overlayWidth, overlayHeight);
					overlayImageLp.leftMargin = overlayLeft;
					overlayImageLp.topMargin = overlayTop;
					overlayImageView.setLayoutParams(overlayImageLp);
					overlayImageView.setImageURI(Uri.parse(selectedtemplate.overlayImage));
					
					layoutImageView.addView(originalImageView);
					layoutImageView.addView(overlayImageView);
				
					progressBar.setVisibility(View.GONE);
					// Raising the base image and then the overlay within their parent gives the
					// same photo-base-overlay stacking that apply draws.
					greetingsImageView.bringToFront();
					overlayImageView.bringToFront();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else if(msg.what == 1){
				progressBar.setVisibility(View.GONE);
				Intent returnIntent = new Intent();
				// The extra holds the plain temp file path written by apply.
				returnIntent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
				setResult(RESULT_OK, returnIntent);
				finish();
			}else{
				// No intent is attached, so the caller receives only the failure code.
				setResult(Constants.ADJUST_OPERATION_FAIL);
				finish();
			}
		};
	};
	
	
}//class ends
