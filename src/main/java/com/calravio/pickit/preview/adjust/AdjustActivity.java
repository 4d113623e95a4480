/*
 * Lets the user tune the brightness, contrast, saturation and sharpness of one photo with GPU
 * filters, then writes the result as a PNG and returns its path to the caller. Once the window
 * gains focus, a worker thread loads the source bitmap and halves it for preview. Touching a seek
 * bar makes it the active adjustment, and a worker bakes the other three filters into the preview
 * so only the active one stays live on the view. Worker threads report back through a handler by
 * message code: 0 loaded, 1 preview rebuilt, anything else close. Slider values are kept in the
 * four current fields, and apply runs them through the same filter chain on the full-size bitmap.
 */
package com.calravio.pickit.preview.adjust;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Listens to its own title-bar and reset clicks, seek-bar progress and touches, and the image
 * view's first pre-draw. The four category buttons get touch listeners in onCreate that consume
 * every touch, so they take no input and only have their pushed state cleared.
 */
public class AdjustActivity extends PickitActivity implements
        ViewTreeObserver.OnPreDrawListener, View.OnClickListener,SeekBar.OnSeekBarChangeListener,View.OnTouchListener {

    ButtonWithText brightnessButton, contrastButton, saturationButton, sharpnessButton;
    ImageView resetImage;

    private static final int OPERATION_ADJUST_BRIGHTNESS = 0;
    private static final int OPERATION_ADJUST_CONTRAST = 1;
    private static final int OPERATION_ADJUST_SATURATION = 2;
    private static final int OPERATION_ADJUST_SHARPNESS = 3;
    /**
     * Chooses both which filter stays live on the preview and how onProgressChanged maps slider
     * progress; onTouch sets it before the seek bar processes the same touch.
     */
    int operationType = OPERATION_ADJUST_BRIGHTNESS; //default operation is adjust brightness

    /**
     * One flag per seek bar, 1 only for the bar touched last. onTouch rebuilds the preview only
     * while the touched bar's flag is still 0, so repeated drags on the same bar don't re-bake,
     * and reset clears all four so the next touch always rebuilds.
     */
    int brightFlag,contrastFlag,satruationFlag,sharpnessFlag;
    TextView textViewBrightnessValue;
    RelativeLayout textPinLayout;
    SeekBar brightness,contrast,saturation,sharpen;
    GPUImage tempGPUImage;
    GPUImageView imageView;
    Bitmap originalBitmap;

    GPUImageBrightnessFilter gpuBrightnessFilter;
    GPUImageContrastFilter gpuContrastFilter;
    GPUImageSaturationFilter gpuSaturationFilter;
    GPUImageSharpenFilter gpuSharpenFilter;

    RelativeLayout progressBar = null;
    /**
     * scaled is the half-size preview source, and tempBitmap is the bitmap currently shown (with
     * inactive filters baked in) and later the chained result. All three are written on worker
     * threads and read on the UI thread.
     */
    Bitmap scaled = null, tempBitmap = null, originalBit = null;
    /**
     * tempOriginalUri keeps the source location for reset to reload from.
     */
    Uri originalUri, tempOriginalUri;

    TextView header;

    /**
     * Last mapped slider value, written by user drags and by the handler's rebuild message.
     */
    float progressValue;

    /**
     * Neutral value for each filter. Apply and every preview rebuild push these into the filters,
     * and reset restores them.
     */
    float currentBrightness = 0f;
    float currentContrast = 1f;
    float currentSaturation = 1f;
    float currentSharpness = 0f;

    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * builds the activity, the UI thread; worker threads use it to hand results back for view
     * updates.
     */
    Handler bitmapLoadFinishedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (imageView != null) {
                    imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    // Shows the plain half-size bitmap, with nothing baked in, until the first
                    // seek-bar touch triggers a rebuild.
                    tempBitmap = scaled;
                    imageView.setImage(tempBitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == 1) {

                imageView.setVisibility(View.VISIBLE);
                imageView.setImage(tempBitmap);
                // 0 divided by the max is 0, so this always gives 2 × (0 − 0.5) = −1.
                progressValue=(2*((0f/brightness.getMax())-0.5f));
                // tempBitmap already has the three inactive filters baked in; only the active one
                // is attached live, so slider moves don't need a re-bake.
                if(operationType == OPERATION_ADJUST_BRIGHTNESS) {
                    //operation_adjust_brightness
                    imageView.setFilter(gpuBrightnessFilter);
                }else if (operationType == OPERATION_ADJUST_CONTRAST){
                    //operation_adjust_contrast
                    imageView.setFilter(gpuContrastFilter);
                }else if (operationType == OPERATION_ADJUST_SATURATION){
                    //operation_adjust_saturation
                    imageView.setFilter(gpuSaturationFilter);
                }else if (operationType == OPERATION_ADJUST_SHARPNESS){
                    //operation_adjust_sharpness
                    imageView.setFilter(gpuSharpenFilter);
                }

                brightness.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_brightness);

        ButtonWithText closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
        ButtonWithText applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
        applyButton.setOnClickListener(this);

        resetImage = (ImageView)findViewById(R.id.view_reset);

        brightnessButton = (ButtonWithText)findViewById(R.id.btn_adjust_brightness);
        contrastButton = (ButtonWithText) findViewById(R.id.btn_adjust_contrast);
        saturationButton = (ButtonWithText) findViewById(R.id.btn_adjust_saturation);
        sharpnessButton = (ButtonWithText) findViewById(R.id.btn_adjust_sharpen);

        // Returning true consumes every touch, so these buttons never fire clicks, and onClick has
        // no case for them.
        brightnessButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        contrastButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        saturationButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        sharpnessButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        resetImage.setOnClickListener(this);

        header = (TextView) findViewById(R.id.textview_titlebar_text);
        header.setText(R.string.brightness);

        imageView = (GPUImageView) findViewById(R.id.imageview_adjust_brightness);
        // onPreDraw removes this listener on its first call.
        imageView.getViewTreeObserver().addOnPreDrawListener(this);

        textPinLayout = (RelativeLayout)findViewById(R.id.layoutBrightnessPin);

        brightness=(SeekBar)findViewById(R.id.seekBar_brightness);
        brightness.setOnSeekBarChangeListener(this);
        brightness.setOnTouchListener(this);

        contrast=(SeekBar)findViewById(R.id.seekBar_Contrast);
        contrast.setOnSeekBarChangeListener(this);
        contrast.setOnTouchListener(this);

        saturation=(SeekBar)findViewById(R.id.seekBar_Saturation);
        saturation.setOnSeekBarChangeListener(this);
        saturation.setOnTouchListener(this);

        sharpen=(SeekBar)findViewById(R.id.seekBar_Sharpen);
        sharpen.setOnSeekBarChangeListener(this);
        sharpen.setOnTouchListener(this);

        textViewBrightnessValue = (TextView) findViewById(R.id.txv_brightnessValue);
        textViewBrightnessValue.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview_adjust_brightness);

        // The caller passes the photo location as a string extra. Both fields start equal, and
        // only reset reads the second.
        if (getIntent() != null) {
            originalUri = Uri
                    .parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
            tempOriginalUri = originalUri;
        }

        // Placeholder GPUImage; resetTempBitmap and apply each replace it with a fresh one before
        // use.
        tempGPUImage = new GPUImage(this);
        gpuBrightnessFilter=new GPUImageBrightnessFilter();
        gpuContrastFilter=new GPUImageContrastFilter();
        gpuSaturationFilter=new GPUImageSaturationFilter();
        gpuSharpenFilter=new GPUImageSharpenFilter();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus gain but loads only while originalBitmap is still null, so coming
        // back to the window doesn't reload.
        if (hasFocus) {
            if (originalBitmap == null)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        originalBitmap = Utils.getSharedBitmap(AdjustActivity.this,
                                originalUri);
                        if (originalBitmap == null) {
                            // the photo could not be loaded: nothing to adjust, close
                            bitmapLoadFinishedHandler.sendEmptyMessage(2);
                            return;
                        }
                        // Integer halving, e.g. 4001 × 3000 becomes 2000 × 1500; the last argument
                        // asks for filtered scaling.
                        int rotatedBitmapWidth = originalBitmap.getWidth() / 2;
                        int rotatedBitmapHeight = originalBitmap.getHeight() / 2;
                        scaled = Bitmap.createScaledBitmap(originalBitmap, rotatedBitmapWidth,
                                rotatedBitmapHeight,
                                true);
                        originalBit= scaled;
                        bitmapLoadFinishedHandler.sendEmptyMessage(0);
                    }
                }).start();
        }
    }

    /**
     * Returning false cancels the pass about to draw, so the view tree skips one frame. The
     * listener is removed first, so later frames draw normally.
     */
    @Override
    public boolean onPreDraw() {
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);

        return false;
    }

    /**
     * Rebuilds the preview for the adjustment now in operationType. The spinner is shown and the
     * image hidden on the UI thread. A worker then chains each of the other three filters over
     * scaled in the fixed order brightness, contrast, saturation, sharpness, each pass feeding its
     * output bitmap into the next.
     */
    void resetTempBitmap() {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        brightnessButton.setPushed(false);
        contrastButton.setPushed(false);
        sharpnessButton.setPushed(false);
        saturationButton.setPushed(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tempBitmap = scaled;
                    tempGPUImage = new GPUImage(AdjustActivity.this);

                    // bake every filter except the one currently being adjusted into the preview bitmap
                    if(operationType != OPERATION_ADJUST_BRIGHTNESS) {
                        // Each filter is applied with whatever parameter its object holds at this
                        // moment. For example, while contrast is active, brightness, saturation
                        // and sharpness are baked here and contrast is left for the view.
                        tempGPUImage.setImage(tempBitmap);
                        tempGPUImage.setFilter(gpuBrightnessFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
                    }
                    if(operationType != OPERATION_ADJUST_CONTRAST) {
                        tempGPUImage.setImage(tempBitmap);
                        tempGPUImage.setFilter(gpuContrastFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
                    }
                    if(operationType != OPERATION_ADJUST_SATURATION) {
                        tempGPUImage.setImage(tempBitmap);
                        tempGPUImage.setFilter(gpuSaturationFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
                    }
                    if(operationType != OPERATION_ADJUST_SHARPNESS) {
                        tempGPUImage.setImage(tempBitmap);
                        // Baked sharpness is a quarter of the slider value, e.g. a slider value of
                        // 4 bakes as 1; the filter is set back to the full value below for the
                        // live view.
                        gpuSharpenFilter.setSharpness(currentSharpness/4);
                        tempGPUImage.setFilter(gpuSharpenFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();
                    }

                    // Written after baking so the filter attached live in the handler starts at
                    // the stored value for the active adjustment.
                    gpuBrightnessFilter.setBrightness(currentBrightness);
                    gpuContrastFilter.setContrast(currentContrast);
                    gpuSaturationFilter.setSaturation(currentSaturation);
                    gpuSharpenFilter.setSharpness(currentSharpness);

                    bitmapLoadFinishedHandler.sendEmptyMessage(1);

                } catch (Exception e) {
                    e.printStackTrace();
                    bitmapLoadFinishedHandler.sendEmptyMessage(2);
                } catch (Error e) {
                    e.printStackTrace();
                    bitmapLoadFinishedHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_titlebar_close:{
                progressBar.setVisibility(View.GONE);
                // Reports cancellation with the app's failure code; nothing is written.
                setResult(Constants.ADJUST_OPERATION_FAIL);
                finish();
            }
                break;
            case R.id.btn_titlebar_apply:{
                progressBar.setVisibility(View.VISIBLE);
                // Renders the final image off the UI thread from originalBitmap at full size, not
                // the halved preview. It runs brightness, contrast, saturation, then sharpness at
                // a quarter of its slider value, the same order and scaling as the preview bake.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        gpuBrightnessFilter.setBrightness(currentBrightness);
                        gpuContrastFilter.setContrast(currentContrast);
                        gpuSaturationFilter.setSaturation(currentSaturation);
                        gpuSharpenFilter.setSharpness(currentSharpness);

                        tempGPUImage = new GPUImage(AdjustActivity.this);

                        tempGPUImage.setImage(originalBitmap);
                        tempGPUImage.setFilter(gpuBrightnessFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

                        tempGPUImage.setImage(tempBitmap);
                        tempGPUImage.setFilter(gpuContrastFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

                        tempGPUImage.setImage(tempBitmap);
                        tempGPUImage.setFilter(gpuSaturationFilter);
                        tempBitmap = tempGPUImage.getBitmapWithFilterApplied();

                        tempGPUImage.setImage(tempBitmap);
                        gpuSharpenFilter.setSharpness(currentSharpness/4);
                        tempGPUImage.setFilter(gpuSharpenFilter);

                        scaled.recycle();

                        try {
                            // save the file
                            tempImagePath = Utils
                                    .getTempPreviewFilePath(AdjustActivity.this);
                            FileOutputStream out = new FileOutputStream(tempImagePath);
                            // The last filter is rendered here as part of writing; PNG is
                            // lossless, so the quality argument of 100 has no effect.
                            tempGPUImage.getBitmapWithFilterApplied().compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            // Posted to the handler so the listener, which touches views and
                            // finishes the activity, runs on the UI thread.
                            bitmapLoadFinishedHandler.post(new Runnable() {
                                @Override
                                public void run() {
                            pictureSavedListener.onPictureSaved(Uri.parse(tempImagePath));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On a save failure the activity closes with no result set here.
                            bitmapLoadFinishedHandler.sendEmptyMessage(2);
                        }
                    }
                }).start();
            }
            break;
            case R.id.view_reset:{
                Log.e("hi","in reset click");

                //setting all seek bars to 50% as default
                brightness.setProgress(50);
                // Programmatic changes reach onProgressChanged with fromUser false, so only the
                // percent label moves. With a max of 100, the value 50 maps to each filter's
                // neutral value: brightness 0, contrast 1, saturation 1, sharpness 0.
                sharpen.setProgress(50);
                saturation.setProgress(50);
                contrast.setProgress(50);
                // Clearing every flag forces the next touch on any bar to rebuild the preview.
                brightFlag=0;
                contrastFlag=0;
                sharpnessFlag=0;
                satruationFlag=0;

                // Builds a fresh half-size preview from the source location on the UI thread,
                // dropping any filters baked into tempBitmap.
                Bitmap sharedBitmap = Utils.getSharedBitmap(AdjustActivity.this,
                        tempOriginalUri);
                int rotatedBitmapWidth = sharedBitmap.getWidth() / 2;
                int rotatedBitmapHeight = sharedBitmap.getHeight() / 2;
                Bitmap tmep= Bitmap.createScaledBitmap(sharedBitmap, rotatedBitmapWidth,
                        rotatedBitmapHeight,
                        true);
                // A new brightness filter replaces the old one; the other three filter objects
                // keep their last parameters until a rebuild or apply sets them again.
                gpuBrightnessFilter = new GPUImageBrightnessFilter();
                imageView.setFilter(gpuBrightnessFilter);
                imageView.setImage(tmep);

                tempBitmap=tmep;

                // Stored values return to neutral, so apply pushes unadjusted settings into every
                // filter.
                currentBrightness = 0f;
                currentContrast = 1f;
                currentSaturation = 1f;
                currentSharpness = 0f;

                imageView.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * Updates the percent label on every change. Only user drags remap progress into the active
     * filter's range, store it and re-set the filter on the view.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        textViewBrightnessValue.setText(String.valueOf(progress) + "%");
        if(fromUser) {
            if (operationType == OPERATION_ADJUST_BRIGHTNESS) {
                // Range −1 to 1: with a max of 100, progress 75 gives 2 × (0.75 − 0.5) = 0.5.
                progressValue = (2 * ((float) progress / seekBar.getMax() - 0.5f));

                currentBrightness = progressValue;

                gpuBrightnessFilter.setBrightness(progressValue);
                imageView.setFilter(gpuBrightnessFilter);
            } else if (operationType == OPERATION_ADJUST_CONTRAST) {
                // Range 0 to 2: progress 25 of 100 gives 0.5, halving contrast; 50 gives 1,
                // leaving it unchanged.
                progressValue = (float) progress / (seekBar.getMax()) * 2;
                currentContrast = progressValue;
                gpuContrastFilter.setContrast(progressValue);
                imageView.setFilter(gpuContrastFilter);
            } else if (operationType == OPERATION_ADJUST_SATURATION) {
                // Same 0 to 2 mapping as contrast, so progress 0 gives saturation 0.
                progressValue = (float) progress / (seekBar.getMax()) * 2;
                currentSaturation = progressValue;
                gpuSaturationFilter.setSaturation(progressValue);
                imageView.setFilter(gpuSaturationFilter);
            } else if (operationType == OPERATION_ADJUST_SHARPNESS) {
                // Range −4 to 4: progress 75 of 100 gives 8 × 0.25 = 2.
                progressValue = (8 * ((float) progress / seekBar.getMax() - 0.5f));
                currentSharpness = progressValue;
                gpuSharpenFilter.setSharpness(progressValue);
                imageView.setFilter(gpuSharpenFilter);
            }
            Log.d("test", "" + progressValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Touch listener for the four seek bars. It runs before the bar handles the same event, so
     * operationType is set before the resulting progress change is mapped. Returning false lets
     * the bar still process the touch and move its thumb.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching a bar clears the other bars' flags. The preview is rebuilt and the title
        // changed only on the first touch after another bar was active or after reset.
        if (v.getId() == R.id.seekBar_brightness){
            contrastFlag=0;
            sharpnessFlag=0;
            satruationFlag=0;
            if (brightFlag==0){
                brightFlag=1;
                operationType = OPERATION_ADJUST_BRIGHTNESS;
                resetTempBitmap();
                header.setText(R.string.brightness);

                Log.e("brightflag in if","::"+brightFlag);
            }
        }else if (v.getId() == R.id.seekBar_Contrast){
            brightFlag=0;satruationFlag=0;sharpnessFlag=0;
            if (contrastFlag==0){
                operationType = OPERATION_ADJUST_CONTRAST;
                resetTempBitmap();
                header.setText(R.string.contrast);
                contrastFlag=1;
            }
        }else if (v.getId() == R.id.seekBar_Saturation){
            brightFlag=0; contrastFlag=0;sharpnessFlag=0;
            if (satruationFlag==0){
                operationType = OPERATION_ADJUST_SATURATION;
                resetTempBitmap();
                header.setText(R.string.saturation);
                satruationFlag=1;
            }
        }else if (v.getId() == R.id.seekBar_Sharpen) {
            brightFlag=0; contrastFlag=0;satruationFlag=0;
            if (sharpnessFlag==0) {
                operationType = OPERATION_ADJUST_SHARPNESS;
                resetTempBitmap();
                header.setText(R.string.sharpen);
                sharpnessFlag=1;
            }
        }
        // The value pin is shown on press, follows moves and is hidden on release.
        if(event.getAction()==MotionEvent.ACTION_DOWN)
        {
            ShowSeekValue((int) event.getX(), textViewBrightnessValue.getTop());
            textPinLayout.setVisibility(View.VISIBLE);
        }else if(event.getAction()==MotionEvent.ACTION_MOVE)
        {
            ShowSeekValue((int) event.getX(), textViewBrightnessValue.getTop());
        }else if(event.getAction()==MotionEvent.ACTION_UP)
        {
            textPinLayout.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    private void ShowSeekValue(int coordinateX, int y) {
        if (progressValue != 1 && progressValue != -1) {
            int x = coordinateX - 40;
            if (x > 0) {
                brightness.getWidth();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Runs on the UI thread after the PNG is written. It releases the preview bitmap and shared
     * bitmap, then returns the saved file path as a string extra with RESULT_OK.
     */
    GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {
        @Override
        public void onPictureSaved(Uri uri) {
            tempGPUImage.deleteImage();
            tempGPUImage = null;
            imageView.setImage((Bitmap) null);
            tempBitmap.recycle();
            Utils.recycleSharedBitmap();

            Intent intent = new Intent();
            intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
    /**
     * Set by the apply worker before the save listener is posted, and read by that listener for
     * the result extra.
     */
    String tempImagePath;
}
