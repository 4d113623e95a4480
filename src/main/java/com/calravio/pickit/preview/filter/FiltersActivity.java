/*
 * Lets the user pick a photo filter, preview it at a strength set by a seek bar, and return the
 * result to the caller as the path of a PNG file. On first window focus a worker thread does three
 * things: it reads overlay names from a JSON file in the cache, renders a small thumbnail for
 * every filter tile, and loads the full bitmap, handing off to bitmapLoadFinishedHandler. Shader
 * filters preview live in a GPUImageView. Overlay and preset-chain filters are rendered once by
 * FilterBitmapAsync into filterImageView, which sits over an unfiltered copy; the seek bar then
 * only changes its alpha. The apply button sends message 1 to handler, which renders the final
 * image on a new thread and finishes the activity.
 */
package com.calravio.pickit.preview.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class used to display
 * all filters on seekbar and imageview
 */

public class FiltersActivity extends PickitActivity implements ViewTreeObserver.OnPreDrawListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Live preview for the single-shader filters; onClick hides it when an overlay or preset-chain
     * filter is chosen, and those then preview through filterImageView instead.
     */
    GPUImageView imageView;
    /**
     * Clickable filter tiles that show rendered thumbnails, plus imageview_filters_secondcopy,
     * which is not clickable and holds the unfiltered full bitmap beneath filterImageView so that
     * a part-transparent overlay blends over the original.
     */
    ImageView imageview_filters_emboss, imageview_filters_exposurem,
            imageview_filters_gamma, imageview_filters_highlight_shadow,
            imageview_filters_original, imageview_filters_posterize,
            imageview_filters_sepia, imageview_filters_vignette,
            imageview_filters_white_balance, imageview_filters_hearts,
            imageview_filters_bubbles, imageview_filters_lensflare,
            imageview_filters_starry_night, imageview_filters_flowers,
            imageview_filters_ivy, imageview_filters_grunge, imageview_filters_angel,
            imageview_filters_summerof69,
            imageview_filters_sunrise, imageview_filters_western,
            imageview_filters_gritty, imageview_filters_cool, imageview_filters_chocolate,
            imageview_filters_secondcopy;

    /**
     * These ids are compared against currentFilterType to choose a render path. The seven overlay
     * ids also serve as positions in the filters list, so FILTER_TYPE_FLOWERS = 22 needs at least
     * 23 templates in the JSON. No id here is 0, which is currentFilterType's default, so before
     * any overlay tile is clicked none of them match.
     */
    private static final int FILTER_TYPE_BUBBLES = 18;
    private static final int FILTER_TYPE_IVY = 21;
    private static final int FILTER_TYPE_GRUNGE = 10;
    private static final int FILTER_TYPE_FLOWERS = 22;
    private static final int FILTER_TYPE_STARRY_NIGHT = 11;
    private static final int FILTER_TYPE_LENSFLARE = 20;
    private static final int FILTER_TYPE_HEARTS = 19;
    private static final int FILTER_TYPE_SUMMEROF69 = 6;
    private static final int FILTER_TYPE_ANGEL = 1;
    private static final int FILTER_TYPE_WESTERN = 8;
    private static final int FILTER_TYPE_SUNRISE = 7;
    private static final int FILTER_TYPE_GRITTY = 5;
    private static final int FILTER_TYPE_COOL = 2;
    private static final int FILTER_TYPE_CHOCOLATE = 9;

    /**
     * The container for the spinner and seek bar, the full-screen spinner shown during renders,
     * the bar's surrounding layout, and the floating pin that shows the value.
     */
    RelativeLayout mainLayout;
    RelativeLayout progressbar_filters, layoutFiltersSeekbar, textPinLayout;
    SeekBar seekBar;
    TextView textViewFiltersValue;
    TextView textview_filters_emboss, textview_filters_exposurem,
            textview_filters_gamma, textview_filters_highlight_shadow,
            textview_filters_original, textview_filters_posterize,
            textview_filters_sepia, textview_filters_vignette,
            textview_filters_white_balance, textview_filters_hearts,
            textview_filters_bubbles, textview_filters_lensflare,
            textview_filters_starry_night,textview_filters_flowers,
            textview_filters_angel, textview_filters_summerof69,
            textview_filters_sunrise,textview_filters_western,
            textview_filters_gritty,textview_filters_cool,
            textview_filters_chocolate,textview_filters_ivy,textview_filters_grunge;


    /**
     * One spinner per tile; createFilterForView hides each as soon as its thumbnail is posted to
     * the tile.
     */
    ProgressBar progressbar_filters_emboss, progressbar_filters_exposurem,
            progressbar_filters_gamma, progressbar_filters_highlight_shadow,
            progressbar_filters_original, progressbar_filters_posterize,
            progressbar_filters_sepia, progressbar_filters_vignette,
            progressbar_filters_white_balance, progressbar_filters_hearts,
            progressbar_filters_bubbles, progressbar_filters_lensflare,
            progressbar_filters_starry_night, progressbar_filters_flowers,progressbar_filters_ivy,
            progressbar_filters_grunge,progressbar_filters_angel,
            progressbar_filters_summerof69,
            progressbar_filters_sunrise, progressbar_filters_western,
            progressbar_filters_gritty, progressbar_filters_cool,
            progressbar_filters_chocolate;


    /**
     * Parsed from the path string passed in the intent extra; both the thumbnail and the full-size
     * loads read from it.
     */
    Uri originalUri;
    /**
     * Written on worker threads and read on the UI thread. temp receives the bitmap
     * FilterBitmapAsync renders for filterImageView.
     */
    volatile Bitmap originalBitmap, temp;
    /**
     * Overwritten by every filter-chain method and by the apply path. pictureSavedListener deletes
     * whatever instance it holds when the save completes, so it must still be the one the apply
     * path created.
     */
    GPUImage tempGPUImage;
    /**
     * The shader filter both previewed and used for the final render. Overlay and preset choices
     * set it to a plain GPUImageFilter, so applyFilterWithValue sends them to its alpha branch.
     */
    GPUImageFilter currentFilter;
    /**
     * Overlay file name chosen for the current orientation in onClick; preset-chain tiles pass it
     * along unchanged and FilterBitmapAsync ignores it for them.
     */
    String imagename;

    /**
     * Set by the apply path just before the PNG is written, and returned to the caller under
     * Constants.TEMP_IMAGE_FILE_URI.
     */
    String tempImagePath;
    /**
     * True only when the full bitmap is wider than it is tall, so a square image counts as
     * portrait; it picks which overlay file is used.
     */
    boolean isImageLandscape = false;
    ImageView filterImageView;
    View view_pop;
    /**
     * Last seek bar value, starting at 50 to match the setProgress(50) calls. The apply path
     * re-applies it, and ShowSeekValue pins the label in place at 0 or 100.
     */
    int progressValue = 50 ;

    /**
     * Filled once from the JSON templates array, in array order; entries are looked up by position
     * using the FILTER_TYPE ids.
     */
    ArrayList<Filters> filters = new ArrayList<>();
    Filters selectedFilter = null;
    /**
     * Overlay opacity from 0 to 255, set by applyFilterWithValue and used when the final overlay
     * image is drawn. currentFilterType holds the id of the overlay or preset filter last clicked.
     */
    int finalAlpha = 0 , currentFilterType;

    /**
     * Handler for background filter
     */
    Handler handler = new Handler() {

        // Created without a Looper while the activity is constructed, so messages run on the main
        // thread. Message 1 is the apply request from the title bar's apply button.
        @Override
        public void handleMessage(Message msg) {
            // Any other message is ignored.
            if (msg.what == 1) {
                Runnable runnable = new Runnable() {
                    // Runs on a new thread because the full-size render and the PNG write are too
                    // slow for the UI thread.
                    @SuppressWarnings("Range")
                    @Override
                    public void run() {
                        // filterImageView is VISIBLE only after an overlay or preset tile was
                        // clicked; shader choices set it GONE, and the initial load sets it
                        // INVISIBLE. That visibility alone picks the compositing branch or the
                        // shader branch.
                        if (filterImageView.getVisibility() == (View.VISIBLE)) {
                            // Draws into the full bitmap in place, so the composited result
                            // replaces the loaded pixels; a Canvas requires that bitmap to be
                            // mutable.
                            Canvas canvas = new Canvas(originalBitmap);
                            // An ImageView that is never attached to a window, used only as a
                            // drawing helper that scales the processed bitmap and applies the
                            // image alpha.
                            ImageView view = new ImageView(FiltersActivity.this);
                            // layout fixes the bounds to the bitmap's exact size, so draw covers
                            // the whole canvas, and FIT_XY stretches the processed bitmap to those
                            // bounds.
                            view.measure(originalBitmap.getWidth(), originalBitmap.getHeight());
                            view.layout(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Stays null if currentFilterType matches none of the ids below; the
                            // view then draws nothing and the saved image is the unchanged
                            // original.
                            Bitmap tempBitmap = null;
                            Log.e("currentfiltertype","::"+currentFilterType);
                            // These fixed file names live in the same cache folder that
                            // heartFilter reads. Each overlay is normal-blended over the full
                            // bitmap, giving a complete image that is then drawn back at partial
                            // opacity.
                            if (currentFilterType == FILTER_TYPE_BUBBLES) {
                                tempBitmap = heartFilter(isImageLandscape ? "bubbles_width.png" : "bubbles.png", originalBitmap);
                            } else if (currentFilterType == FILTER_TYPE_HEARTS) {
                                tempBitmap = heartFilter(isImageLandscape ? "hearts_width.png" : "hearts.png", originalBitmap);
                            } else if (currentFilterType == FILTER_TYPE_LENSFLARE) {
                                tempBitmap = heartFilter(isImageLandscape ? "lensflare_width.png" : "lensflare.png", originalBitmap);
                            } else if (currentFilterType == FILTER_TYPE_STARRY_NIGHT) {
                                tempBitmap = heartFilter(isImageLandscape ? "starry_night_width.png" : "starry_night.png", originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_FLOWERS) {
                                tempBitmap = heartFilter(isImageLandscape ? "flower_width.png" : "flower.png", originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_IVY) {
                                tempBitmap = heartFilter(isImageLandscape ? "ivy_width.png" : "ivy.png", originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_GRUNGE) {
                                tempBitmap = heartFilter(isImageLandscape ? "grunge_width.png" : "grunge.png", originalBitmap);
                            }
                            else if (currentFilterType == FILTER_TYPE_ANGEL) {
                                tempBitmap = angelFilter(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_SUMMEROF69) {
                                tempBitmap = summerOf69(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_SUNRISE) {
                                tempBitmap = sunriseFilter(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_WESTERN) {
                                tempBitmap = westernFilter(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_GRITTY) {
                                tempBitmap = grittyFilter(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_COOL) {
                                tempBitmap = coolFilter(originalBitmap);
                            }else if (currentFilterType == FILTER_TYPE_CHOCOLATE) {
                                tempBitmap = chocolateFilter(originalBitmap);
                            }


                            // This reproduces the preview: the processed image at finalAlpha over
                            // the original. For example, a slider at 40 gives 40 * 255 / 100 =
                            // 102.
                            view.setImageBitmap(tempBitmap);
                            view.setImageAlpha(finalAlpha);
                            // Logs the alpha recomputed from the bar, for debugging only.
                            Log.d("test", " " + seekBar.getProgress() * 255 / 100);
                            view.draw(canvas);



                            // Path supplied by Utils; the composited full bitmap is written there
                            // as a PNG, and quality 100 has no effect on lossless PNG.
                            tempImagePath = Utils.getTempPreviewFilePath(FiltersActivity.this);
                            try {
                                FileOutputStream out = new FileOutputStream(tempImagePath);
                                originalBitmap
                                        .compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                // The second setResult call below replaces this one with a result
                                // that also carries the file path.
                                setResult(RESULT_OK);
                                Intent intent = new Intent();
                                intent.putExtra(Constants.TEMP_IMAGE_FILE_URI,
                                        tempImagePath);
                                FiltersActivity.this.setResult(RESULT_OK, intent);

                                // In this branch finish is called directly from the worker thread;
                                // the shader branch instead finishes through the posted
                                // pictureSavedListener.
                                FiltersActivity.this.finish();
                            } catch (IOException e) {
                                // On a write failure the trace is printed, the activity stays open
                                // and the spinner shown by onClick stays visible.
                                e.printStackTrace();
                            }




                        } else {
                            // Shader branch: renders the full bitmap offscreen through
                            // currentFilter, whose parameters were just refreshed from the slider.
                            tempGPUImage = new GPUImage(FiltersActivity.this);
                            tempGPUImage.setImage(originalBitmap);
                            tempGPUImage.setFilter(currentFilter);


                            try {
                                Log.e("tempImagePath",""+tempImagePath);
                                // The log above prints the path from any earlier apply; a fresh
                                // path is fetched here.
                                tempImagePath = Utils.getTempPreviewFilePath(FiltersActivity.this);

                                FileOutputStream out = new FileOutputStream(tempImagePath);
                                // getBitmapWithFilterApplied produces a new filtered bitmap;
                                // originalBitmap itself is left unchanged in this branch.
                                tempGPUImage.getBitmapWithFilterApplied().compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                // Posted so the listener clears views and finishes the activity on
                                // the main thread. It passes the raw file path through Uri.parse.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                pictureSavedListener.onPictureSaved(Uri.parse(tempImagePath));
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                        }


                    }
                };
                // Runs on the UI thread before the worker starts. It pushes the current slider
                // value into the shader's parameters, or recomputes finalAlpha for overlays, so
                // the worker reads up-to-date values.
                applyFilterWithValue(progressValue);
                Thread t = new Thread(runnable);
                t.start();

            }
        }


    };

    /**
     * Receives message 0 from the loader thread once originalBitmap holds the full-size image; it
     * runs on the main thread, where the views can be touched.
     */
    Handler bitmapLoadFinishedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored, and the spinner is then left as it is.
            if (msg.what == 0) {
                if (imageView != null) {
                    // The GPU view, overlay view and second copy are all sized from the same Uri,
                    // so the overlay lines up exactly over the original beneath it.
                    imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    filterImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    Utils.resizeViewAccodingToImage(FiltersActivity.this, imageView,
                            originalUri);
                    Utils.resizeViewAccodingToImage(FiltersActivity.this, filterImageView,
                            originalUri);
                    // From here on the live preview shows the full bitmap through the plain filter
                    // that onCreate installed.
                    imageView.setImage(originalBitmap);

                    // The second copy keeps the unfiltered image beneath the overlay view; onClick
                    // shows it only for overlay and preset choices.
                    imageview_filters_secondcopy.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Utils.resizeViewAccodingToImage(FiltersActivity.this, imageview_filters_secondcopy,
                            originalUri);
                    imageview_filters_secondcopy.setImageBitmap(originalBitmap);
                    // filterImageView starts INVISIBLE, which sends an apply before any overlay
                    // click into the shader branch.
                    imageView.setVisibility(View.VISIBLE);
                    filterImageView.setVisibility(View.INVISIBLE);

                    // Computed only here, after the load; onClick reads it to pick an overlay
                    // file, and the guard at the top of onClick blocks tile clicks until
                    // originalBitmap is set.
                    if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                        isImageLandscape = true;
                    } else {
                        isImageLandscape = false;
                    }
                }
                // The spinner hides even when imageView is null, so the screen is never left stuck
                // on it.
                progressbar_filters.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Binds every view and listener, reads the image path from the intent, and starts with the
     * plain filter selected. The image itself loads later, in onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_filters);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_close))
                .setOnClickListener(this);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_apply))
                .setOnClickListener(this);
        ((TextView) findViewById(R.id.textview_titlebar_text))
                .setText(R.string.filters_title);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        imageView = (GPUImageView) findViewById(R.id.imageview_filters);
        filterImageView = (ImageView) findViewById(R.id.imageview_filters_overlay);
        // Keeps the overlay above the GPU view and the second copy in the layout's drawing order.
        filterImageView.bringToFront();
        view_pop = findViewById(R.id.view_popup);
        progressbar_filters = (RelativeLayout) findViewById(R.id.progress_preview_filters);
        imageview_filters_emboss = (ImageView) findViewById(R.id.imageview_filters_emboss);
        imageview_filters_emboss.setOnClickListener(this);
        imageview_filters_exposurem = (ImageView) findViewById(R.id.imageview_filters_exposurem);
        imageview_filters_exposurem.setOnClickListener(this);
        imageview_filters_gamma = (ImageView) findViewById(R.id.imageview_filters_gamma);
        imageview_filters_gamma.setOnClickListener(this);
        imageview_filters_highlight_shadow = (ImageView) findViewById(R.id.imageview_filters_highlight_shadow);
        imageview_filters_highlight_shadow.setOnClickListener(this);
        imageview_filters_original = (ImageView) findViewById(R.id.imageview_filters_original);
        imageview_filters_original.setOnClickListener(this);
        imageview_filters_posterize = (ImageView) findViewById(R.id.imageview_filters_posterize);
        imageview_filters_posterize.setOnClickListener(this);
        imageview_filters_sepia = (ImageView) findViewById(R.id.imageview_filters_sepia);
        imageview_filters_sepia.setOnClickListener(this);
        imageview_filters_vignette = (ImageView) findViewById(R.id.imageview_filters_vignette);
        imageview_filters_vignette.setOnClickListener(this);
        imageview_filters_white_balance = (ImageView) findViewById(R.id.imageview_filters_white_balance);
        imageview_filters_white_balance.setOnClickListener(this);
        imageview_filters_hearts = (ImageView) findViewById(R.id.imageview_filters_hearts);
        imageview_filters_hearts.setOnClickListener(this);
        imageview_filters_bubbles = (ImageView) findViewById(R.id.imageview_filters_bubbles);
        imageview_filters_bubbles.setOnClickListener(this);
        imageview_filters_lensflare = (ImageView) findViewById(R.id.imageview_filters_lensflare);
        imageview_filters_lensflare.setOnClickListener(this);
        imageview_filters_starry_night = (ImageView) findViewById(R.id.imageview_filters_starry_night);
        imageview_filters_starry_night.setOnClickListener(this);
        imageview_filters_flowers = (ImageView) findViewById(R.id.imageview_filters_flowers);
        imageview_filters_flowers.setOnClickListener(this);
        imageview_filters_ivy=(ImageView)findViewById(R.id.imageview_filters_ivy);
        imageview_filters_ivy.setOnClickListener(this);
        imageview_filters_grunge=(ImageView)findViewById(R.id.imageview_filters_grunge);
        imageview_filters_grunge.setOnClickListener(this);
        imageview_filters_angel= (ImageView) findViewById(R.id.imageview_filters_angel);
        imageview_filters_angel.setOnClickListener(this);
        imageview_filters_summerof69= (ImageView) findViewById(R.id.imageview_filters_summerof69);
        imageview_filters_summerof69.setOnClickListener(this);
        imageview_filters_sunrise= (ImageView) findViewById(R.id.imageview_filters_sunrise);
        imageview_filters_sunrise.setOnClickListener(this);
        imageview_filters_western= (ImageView) findViewById(R.id.imageview_filters_western);
        imageview_filters_western.setOnClickListener(this);
        imageview_filters_gritty= (ImageView) findViewById(R.id.imageview_filters_gritty);
        imageview_filters_gritty.setOnClickListener(this);
        imageview_filters_cool= (ImageView) findViewById(R.id.imageview_filters_cool);
        imageview_filters_cool.setOnClickListener(this);
        imageview_filters_chocolate= (ImageView) findViewById(R.id.imageview_filters_chocolate);
        imageview_filters_chocolate.setOnClickListener(this);

        // Not given a click listener, so it never acts as a tile.
        imageview_filters_secondcopy = (ImageView) findViewById(R.id.imageview_filters_secondcopy);

        textPinLayout = (RelativeLayout) findViewById(R.id.layoutFiltersPin);
        layoutFiltersSeekbar = (RelativeLayout) findViewById(R.id.layout_filters_seekbar);

        textview_filters_emboss = (TextView) findViewById(R.id.textview_filters_emboss);
        textview_filters_exposurem = (TextView) findViewById(R.id.textview_filters_exposurem);
        textview_filters_gamma = (TextView) findViewById(R.id.textview_filters_gamma);
        textview_filters_highlight_shadow = (TextView) findViewById(R.id.textview_filters_highlight_shadow);
        textview_filters_original = (TextView) findViewById(R.id.textview_filters_original);
        textview_filters_posterize = (TextView) findViewById(R.id.textview_filters_posterize);
        textview_filters_sepia = (TextView) findViewById(R.id.textview_filters_sepia);
        textview_filters_vignette = (TextView) findViewById(R.id.textview_filters_vignette);
        textview_filters_white_balance = (TextView) findViewById(R.id.textview_filters_white_balance);
        textview_filters_hearts = (TextView) findViewById(R.id.textview_filters_hearts);
        textview_filters_bubbles = (TextView) findViewById(R.id.textview_filters_bubbles);
        textview_filters_lensflare = (TextView) findViewById(R.id.textview_filters_lensflare);
        textview_filters_starry_night = (TextView) findViewById(R.id.textview_filters_starry_night);
        textview_filters_angel = (TextView) findViewById(R.id.textview_filters_angel);
        textview_filters_flowers = (TextView) findViewById(R.id.textview_filters_flowers);
        textview_filters_summerof69 = (TextView) findViewById(R.id.textview_filters_summerof69);
        textview_filters_western = (TextView) findViewById(R.id.textview_filters_western);
        textview_filters_gritty = (TextView) findViewById(R.id.textview_filters_gritty);
        textview_filters_cool = (TextView) findViewById(R.id.textview_filters_cool);
        textview_filters_chocolate = (TextView) findViewById(R.id.textview_filters_chocolate);
        textview_filters_sunrise = (TextView) findViewById(R.id.textview_filters_sunrise);
        textview_filters_ivy = (TextView) findViewById(R.id.textview_filters_ivy);
        textview_filters_grunge = (TextView) findViewById(R.id.textview_filters_grunge);


        progressbar_filters_emboss = (ProgressBar) findViewById(R.id.progress_filters_emboss);
        progressbar_filters_exposurem = (ProgressBar) findViewById(R.id.progress_filters_exposurem);
        progressbar_filters_gamma = (ProgressBar) findViewById(R.id.progress_filters_gamma);
        progressbar_filters_highlight_shadow = (ProgressBar) findViewById(R.id.progress_filters_highlight_shadow);
        progressbar_filters_original = (ProgressBar) findViewById(R.id.progress_filters_original);
        progressbar_filters_posterize = (ProgressBar) findViewById(R.id.progress_filters_posterize);
        progressbar_filters_sepia = (ProgressBar) findViewById(R.id.progress_filters_sepia);
        progressbar_filters_vignette = (ProgressBar) findViewById(R.id.progress_filters_vignette);
        progressbar_filters_white_balance = (ProgressBar) findViewById(R.id.progress_filters_white_balance);
        progressbar_filters_hearts = (ProgressBar) findViewById(R.id.progress_filters_hearts);
        progressbar_filters_bubbles = (ProgressBar) findViewById(R.id.progress_filters_bubbles);
        progressbar_filters_lensflare = (ProgressBar) findViewById(R.id.progress_filters_lensflare);
        progressbar_filters_starry_night = (ProgressBar) findViewById(R.id.progress_filters_starry_night);
        progressbar_filters_angel = (ProgressBar) findViewById(R.id.progress_filters_angel);
        progressbar_filters_flowers = (ProgressBar) findViewById(R.id.progress_filters_flowers);
        progressbar_filters_summerof69 = (ProgressBar) findViewById(R.id.progress_filters_summerof69);
        progressbar_filters_sunrise = (ProgressBar) findViewById(R.id.progress_filters_sunrise);
        progressbar_filters_western = (ProgressBar) findViewById(R.id.progress_filters_western);
        progressbar_filters_gritty = (ProgressBar) findViewById(R.id.progress_filters_gritty);
        progressbar_filters_cool = (ProgressBar) findViewById(R.id.progress_filters_cool);
        progressbar_filters_chocolate = (ProgressBar) findViewById(R.id.progress_filters_chocolate);
        progressbar_filters_ivy = (ProgressBar) findViewById(R.id.progress_filters_ivy);
        progressbar_filters_grunge = (ProgressBar) findViewById(R.id.progress_filters_grunge);

        // The bar drives applyFilterWithValue through onProgressChanged.
        seekBar = (SeekBar) findViewById(R.id.seekBar_filters);
        seekBar.setOnSeekBarChangeListener(this);
        textViewFiltersValue = (TextView) findViewById(R.id.txv_filterValue);


        // The value label uses the medium weight, while the tile labels get the light weight in
        // resetAndSelectImageViews.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        textViewFiltersValue.setTypeface(tf);

        // onPreDraw removes itself on its first call, so this listener fires only once.
        imageView.getViewTreeObserver().addOnPreDrawListener(this);

        // The extra is a file path string, which Uri.parse turns into the Uri used by every later
        // load.
        if (getIntent() != null) {
            originalUri = Uri.parse(getIntent().getStringExtra(
                    Constants.TEMP_IMAGE_FILE_URI));// here TEMP_IMAGE_FILE_URI is a path
        }

        // The plain filter applies no change, which matches the Original tile highlighted next.
        currentFilter = new GPUImageFilter();
        resetAndSelectImageViews(R.id.imageview_filters_original);

    }
    /**
     * Method for blending overlay images from the cache folder
     */
    Bitmap heartFilter(String overlayFileName, Bitmap source) {

        // Blends the named overlay file from the cache over source with a normal blend and returns
        // the result. It serves both the tile thumbnails and the full-size preview, and it
        // replaces tempGPUImage.
        tempGPUImage = new GPUImage(FiltersActivity.this);
        try {


            // The folder is the same one that holds the JSON read by getFilters; the stream is
            // never closed here.
            InputStream ims = new FileInputStream(getCacheDir() + "/filteroverlayimages/" + overlayFileName);
            Bitmap Overlay = BitmapFactory.decodeStream(ims);
            GPUImageNormalBlendFilter normalBlendFilter = new GPUImageNormalBlendFilter();
            normalBlendFilter.setBitmap(Overlay);
            tempGPUImage.setImage(source);
            tempGPUImage.setFilter(normalBlendFilter);
            // source is rebound only on success. If the file is missing or decoding fails, the
            // exception is caught and the input bitmap is returned unchanged.
            source = tempGPUImage.getBitmapWithFilterApplied();


        } catch (Exception e) {
            e.printStackTrace();

        }

        return source;
    }

    /**
     * Removes itself on its first call and returns false, which skips drawing that one frame.
     */
    @Override
    public boolean onPreDraw() {
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
    }

    /**
     * Dispatches the title bar buttons and every filter tile. Shader tiles switch the live GPU
     * view; overlay and preset tiles start FilterBitmapAsync and switch to the overlay view. Each
     * tile path finishes by re-highlighting the chosen tile.
     */
    @Override
    public void onClick(View v) {
        if (originalBitmap == null && v.getId() != R.id.btn_titlebar_close) {
            return; // still loading: the overlay list and the photo are not there yet
        }

        // Every click first raises and shows the full-screen spinner. Shader tiles hide it again
        // at once, while overlay and preset tiles leave it for FilterBitmapAsync to hide.
        progressbar_filters.bringToFront();
        mainLayout.invalidate();
        progressbar_filters.setVisibility(View.VISIBLE);
        switch (v.getId()) {

            // Close returns the ADJUST_OPERATION_FAIL code from Constants without writing a file.
            case R.id.btn_titlebar_close:
                setResult(Constants.ADJUST_OPERATION_FAIL);
                finish();
                break;
            case R.id.btn_titlebar_apply:
                progressbar_filters.bringToFront();
                progressbar_filters.setVisibility(View.VISIBLE);
                // The render runs on handler's worker thread, and the spinner stays up until the
                // activity finishes.
                handler.sendEmptyMessage(1);
                break;


            // Shader tile pattern: show the GPU view, hide the overlay and second copy, install a
            // fresh filter instance, and reset the slider to its midpoint.
            case R.id.imageview_filters_emboss:

                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageEmbossFilter embossFilter = new GPUImageEmbossFilter();
                imageView.setFilter(embossFilter);
                currentFilter = embossFilter;
                // If the bar is already at 50 no change callback fires, so the new filter keeps
                // the library's own default parameters rather than the mapped midpoint.
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_exposurem:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
                imageView.setFilter(exposureFilter);
                currentFilter = exposureFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_gamma:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageGammaFilter gammaFilter = new GPUImageGammaFilter();
                imageView.setFilter(gammaFilter);
                currentFilter = gammaFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_highlight_shadow:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageHighlightShadowFilter highlightShadowFilter = new GPUImageHighlightShadowFilter();
                imageView.setFilter(highlightShadowFilter);
                currentFilter = highlightShadowFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            // Original installs the plain filter; if the slider is moved, it falls into
            // applyFilterWithValue's alpha branch, which only touches the hidden overlay view.
            case R.id.imageview_filters_original:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageFilter imageFilter = new GPUImageFilter();
                imageView.setFilter(imageFilter);
                currentFilter = imageFilter;
                seekBar.setProgress(50);
                // Hiding the popup and bar takes away the slider, since the plain filter has
                // nothing to adjust.
                view_pop.setVisibility(View.INVISIBLE);
                layoutFiltersSeekbar.setVisibility(View.INVISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_posterize:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImagePosterizeFilter posterizeFilter = new GPUImagePosterizeFilter();
                imageView.setFilter(posterizeFilter);
                currentFilter = posterizeFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_sepia:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
                imageView.setFilter(sepiaFilter);
                currentFilter = sepiaFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_vignette:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                // Centre 0.5, 0.5, black colour, start 0.3 and end 0.75, the same parameters as
                // the vignette thumbnail.
                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
                Log.e("currentFilter-8 ", "" + currentFilter);
                imageView.setFilter(vignetteFilter);
                currentFilter = vignetteFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;
            case R.id.imageview_filters_white_balance:
                imageView.setVisibility(View.VISIBLE);
                filterImageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.GONE);
                GPUImageWhiteBalanceFilter whiteBalanceFilter = new GPUImageWhiteBalanceFilter();
                imageView.setFilter(whiteBalanceFilter);
                currentFilter = whiteBalanceFilter;
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                resetAndSelectImageViews(v.getId());
                progressbar_filters.setVisibility(View.GONE);
                break;



            // Overlay tile pattern: the GPU view is removed, the unfiltered second copy is shown,
            // and filterImageView is raised above it to receive the blended result from
            // FilterBitmapAsync.
            case R.id.imageview_filters_hearts:

                // A plain filter here makes later slider moves reach applyFilterWithValue's alpha
                // branch instead of a shader branch.
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                // The constant is used as a list position, so this reads templates entry 19, the
                // twentieth, choosing its landscape or portrait file.
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_HEARTS).landscapeOverlay : filters.get(FILTER_TYPE_HEARTS).portraitOverlay;
                Log.e("imagename",""+imagename);
                currentFilterType = FILTER_TYPE_HEARTS;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                mainLayout.invalidate();
                // The task runs asynchronously; resetAndSelectImageViews below updates the
                // highlight before the render finishes.
                new FilterBitmapAsync().execute(imagename, originalBitmap);
                resetAndSelectImageViews(v.getId());

                break;
            case R.id.imageview_filters_bubbles:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_BUBBLES).landscapeOverlay : filters.get(FILTER_TYPE_BUBBLES).portraitOverlay;

                currentFilterType = FILTER_TYPE_BUBBLES;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename, originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_lensflare:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_LENSFLARE).landscapeOverlay : filters.get(FILTER_TYPE_LENSFLARE).portraitOverlay;
                currentFilterType = FILTER_TYPE_LENSFLARE;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename, originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_starry_night:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_STARRY_NIGHT).landscapeOverlay : filters.get(FILTER_TYPE_STARRY_NIGHT).portraitOverlay;

                Log.e("imagename",""+imagename);
                currentFilterType = FILTER_TYPE_STARRY_NIGHT;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case  R.id.imageview_filters_flowers:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_FLOWERS).landscapeOverlay : filters.get(FILTER_TYPE_FLOWERS).portraitOverlay;
                currentFilterType = FILTER_TYPE_FLOWERS;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_ivy:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_IVY).landscapeOverlay : filters.get(FILTER_TYPE_IVY).portraitOverlay;
                currentFilterType = FILTER_TYPE_IVY;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_grunge:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                imagename = (isImageLandscape) ? filters.get(FILTER_TYPE_GRUNGE).landscapeOverlay : filters.get(FILTER_TYPE_GRUNGE).portraitOverlay;
                currentFilterType = FILTER_TYPE_GRUNGE;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            // Preset-chain tiles set no imagename; the name left by an earlier overlay click, or
            // null, is passed along and ignored, because doInBackground picks the chain from
            // currentFilterType.
            case R.id.imageview_filters_angel:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_ANGEL;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_summerof69:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_SUMMEROF69;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_western:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_WESTERN;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_sunrise:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_SUNRISE;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_gritty:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_GRITTY;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_cool:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_COOL;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;
            case R.id.imageview_filters_chocolate:
                currentFilter = new GPUImageFilter();
                imageView.setVisibility(View.GONE);
                imageview_filters_secondcopy.setVisibility(View.VISIBLE);
                currentFilterType =FILTER_TYPE_CHOCOLATE;
                filterImageView.setVisibility(View.VISIBLE);
                filterImageView.bringToFront();
                new FilterBitmapAsync().execute(imagename,originalBitmap);
                resetAndSelectImageViews(v.getId());
                break;





            default:
                break;
        }
    }

    /**
     * Decodes the image again from originalUri at half the loaded bitmap's width and height; it
     * reads originalBitmap, so that must already be loaded.
     */
    Bitmap LowerBitmap() {

        return LargeImageOpener.getScaledAndRotatedBitmap(this, originalUri,
                originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2, true);

    }

    /**
     * Moves the value pin under the finger while pressed and hides it on release. ACTION_CANCEL is
     * not handled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            ShowSeekValue((int) event.getX(), textViewFiltersValue.getTop());
            textPinLayout.setVisibility(View.VISIBLE);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            ShowSeekValue((int) event.getX(), textViewFiltersValue.getTop());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            textPinLayout.setVisibility(View.INVISIBLE);
        }

        // Returning false leaves the event unconsumed, so the touched view still handles it
        // normally.
        return false;
    }

    /**
     * Moves the value pin horizontally to follow x; the top argument is not used.
     */
    private void ShowSeekValue(int x, int top) {

        if(progressValue == 0 ||progressValue == 100){
            // the pin is not moved at either end of the range
        }
        else{
            // Accepts only 40 < x < bar width. For example, x = 100 gives leftMargin 100 - 40 - 40
            // = 20, and x = 30 leaves the pin where it was.
            if (x - 40 > 0 && x - 40 < seekBar.getWidth() - 40) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textPinLayout
                        .getLayoutParams();
                layoutParams.leftMargin = x - 40 - 40;
                textPinLayout.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Fires both for user drags and for the setProgress(50) resets, so those resets also re-apply
     * the midpoint value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
        progressValue = progress;
        textViewFiltersValue.setText(String.valueOf(progress) + "%");
        applyFilterWithValue(progress);
    }

    /**
     * The pin is shown while dragging and set GONE when the drag stops, while onTouch sets it
     * INVISIBLE on release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        textPinLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        textPinLayout.setVisibility(View.GONE);
    }

    /**
     * Maps a slider value to the current filter's parameter and reinstalls the filter so the GPU
     * view redraws. The examples below assume a bar max of 100; each mapping uses getMax, so a
     * different max rescales them.
     */
    private void applyFilterWithValue(int value) {
        if (currentFilter instanceof GPUImageBrightnessFilter) {
            // Centred mapping: 0 gives -1, 50 gives 0 and 100 gives +1.
            float progress = (value / (float) seekBar.getMax() - 0.5f) * 2;
            ((GPUImageBrightnessFilter) currentFilter).setBrightness(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageContrastFilter) {
            // 0 gives 0, 50 gives 1 and 100 gives 2, so the midpoint leaves contrast unchanged;
            // the saturation mapping below is the same.
            float progress = value / (float) seekBar.getMax() * 2;
            ((GPUImageContrastFilter) currentFilter).setContrast(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageSaturationFilter) {
            float progress = value / (float) seekBar.getMax() * 2f;
            ((GPUImageSaturationFilter) currentFilter).setSaturation(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageSharpenFilter) {
            // Centred at 50, giving a sharpness range of -4 to +4.
            float progress = (value / (float) seekBar.getMax() - 0.5f) * 8f;
            ((GPUImageSharpenFilter) currentFilter).setSharpness(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageGammaFilter) {
            // Reversed mapping: 0 gives 3, 50 gives 1.5 and 100 gives 0, so moving the slider
            // right lowers gamma.
            float progress = (float) (seekBar.getMax() - value)
                    / (float) seekBar.getMax() * 3f;
            ((GPUImageGammaFilter) currentFilter).setGamma(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageEmbossFilter) {
            float progress = (float) (value) / (float) seekBar.getMax() * 3;
            ((GPUImageEmbossFilter) currentFilter).setIntensity(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImagePosterizeFilter) {
            // Reversed, then cast to int: 50 gives 25 colour levels and 100 gives 0.
            float progress = (float) (seekBar.getMax() - value) / (float) seekBar.getMax() * 50;
            ((GPUImagePosterizeFilter) currentFilter).setColorLevels((int) progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageSepiaFilter) {
            float progress = value / (float) seekBar.getMax() * 2;
            ((GPUImageSepiaFilter) currentFilter).setIntensity(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageExposureFilter) {
            float progress = (value / (float) seekBar.getMax() - 0.5f) * 10;
            ((GPUImageExposureFilter) currentFilter).setExposure(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageHighlightShadowFilter) {
            // The same value, 0 to 1, drives both highlights and shadows.
            float progress = (float) (value) / (float) seekBar.getMax() * 1;
            ((GPUImageHighlightShadowFilter) currentFilter).setHighlights(progress);
            ((GPUImageHighlightShadowFilter) currentFilter).setShadows(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageWhiteBalanceFilter) {
            // Reversed into a range of 8000 down to 2000; 50 gives 5000.
            float progress = (float) (seekBar.getMax() - value) / (float) seekBar.getMax() * 6000 + 2000;
            ((GPUImageWhiteBalanceFilter) currentFilter).setTemperature(progress);
            imageView.setFilter(currentFilter);
        } else if (currentFilter instanceof GPUImageVignetteFilter) {

            // Reversed: 0 gives 0.75, 50 gives 0.375 and 100 gives 0, so moving right starts the
            // darkening nearer the centre.
            float progress = (float) (seekBar.getMax() - value) / (float) seekBar.getMax() * 0.75f;
            ((GPUImageVignetteFilter) currentFilter).setVignetteStart(progress);
            imageView.setFilter(currentFilter);
        } else {

            // Overlay and preset types all map the value to an alpha the same way. If
            // currentFilterType matches none of them, nothing changes.
            if (currentFilterType == FILTER_TYPE_ANGEL) {
                // Integer arithmetic truncates: 50 gives 12750 / 100 = 127, and 100 gives 255.
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            } else if (currentFilterType == FILTER_TYPE_SUMMEROF69) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
             else if (currentFilterType == FILTER_TYPE_SUNRISE) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
            else if (currentFilterType == FILTER_TYPE_WESTERN) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
            else if (currentFilterType == FILTER_TYPE_GRITTY) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
            else if (currentFilterType == FILTER_TYPE_COOL) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
            else if (currentFilterType == FILTER_TYPE_CHOCOLATE) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
            else if (currentFilterType == FILTER_TYPE_HEARTS) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            } else if (currentFilterType == FILTER_TYPE_BUBBLES) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            } else if (currentFilterType == FILTER_TYPE_LENSFLARE) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }else if (currentFilterType == FILTER_TYPE_STARRY_NIGHT) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }else if (currentFilterType == FILTER_TYPE_FLOWERS) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }else if (currentFilterType == FILTER_TYPE_IVY) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }else if (currentFilterType == FILTER_TYPE_GRUNGE) {
                finalAlpha = value * 255 / 100;
                filterImageView.setImageAlpha(finalAlpha);
            }
        }
    }

    /**
     * Puts every label back in the light typeface, clears all highlights, then highlights the tile
     * whose view id is passed. An id matching no tile leaves everything deselected.
     */
    private void resetAndSelectImageViews(int id) {

        // Loads the typeface from assets again on every call rather than caching it.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        textview_filters_emboss.setTypeface(tf);
        textview_filters_original.setTypeface(tf);
        textview_filters_exposurem.setTypeface(tf);
        textview_filters_gamma.setTypeface(tf);
        textview_filters_highlight_shadow.setTypeface(tf);
        textview_filters_posterize.setTypeface(tf);
        textview_filters_sepia.setTypeface(tf);
        textview_filters_vignette.setTypeface(tf);
        textview_filters_white_balance.setTypeface(tf);
        textview_filters_hearts.setTypeface(tf);
        textview_filters_bubbles.setTypeface(tf);
        textview_filters_lensflare.setTypeface(tf);
        textview_filters_starry_night.setTypeface(tf);
        textview_filters_flowers.setTypeface(tf);
        textview_filters_angel.setTypeface(tf);
        textview_filters_summerof69.setTypeface(tf);
        textview_filters_sunrise.setTypeface(tf);
        textview_filters_western.setTypeface(tf);
        textview_filters_gritty.setTypeface(tf);
        textview_filters_cool.setTypeface(tf);
        textview_filters_chocolate.setTypeface(tf);
        textview_filters_ivy.setTypeface(tf);
        textview_filters_grunge.setTypeface(tf);

        // This must run before the highlight below, because it repaints every child of the
        // container white.
        deselectAll();
        // The cast assumes each label's parent is a LinearLayout; its background turns blue and
        // the label white.
        if (id == R.id.imageview_filters_emboss) {
            ((LinearLayout) textview_filters_emboss.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_emboss.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_exposurem) {
            ((LinearLayout) textview_filters_exposurem.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_exposurem.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_gamma) {
            ((LinearLayout) textview_filters_gamma.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_gamma.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_highlight_shadow) {
            ((LinearLayout) textview_filters_highlight_shadow.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_highlight_shadow.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_original) {
            ((LinearLayout) textview_filters_original.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_original.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_posterize) {
            ((LinearLayout) textview_filters_posterize.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_posterize.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_sepia) {
            ((LinearLayout) textview_filters_sepia.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_sepia.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_vignette) {
            ((LinearLayout) textview_filters_vignette.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_vignette.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_white_balance) {
            ((LinearLayout) textview_filters_white_balance.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_white_balance.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_hearts) {
            ((LinearLayout) textview_filters_hearts.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_hearts.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_bubbles) {
            ((LinearLayout) textview_filters_bubbles.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_bubbles.setTextColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.imageview_filters_lensflare) {
            ((LinearLayout) textview_filters_lensflare.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_lensflare.setTextColor(Color.rgb(255, 255, 255));
        }else if(id == R.id.imageview_filters_starry_night){
            ((LinearLayout) textview_filters_starry_night.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_starry_night.setTextColor(Color.rgb(255, 255, 255));
        }else if(id == R.id.imageview_filters_flowers){
            ((LinearLayout) textview_filters_flowers.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_flowers.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_angel){
            ((LinearLayout) textview_filters_angel.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_angel.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_summerof69){
            ((LinearLayout) textview_filters_summerof69.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_summerof69.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_sunrise){
            ((LinearLayout) textview_filters_sunrise.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_sunrise.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_western){
            ((LinearLayout) textview_filters_western.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_western.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_gritty){
            ((LinearLayout) textview_filters_gritty.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_gritty.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_cool){
            ((LinearLayout) textview_filters_cool.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_cool.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_chocolate){
            ((LinearLayout) textview_filters_chocolate.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_chocolate.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_ivy){
            ((LinearLayout) textview_filters_ivy.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_ivy.setTextColor(Color.rgb(255, 255, 255));
        }
        else if(id == R.id.imageview_filters_grunge){
            ((LinearLayout) textview_filters_grunge.getParent())
                    .setBackgroundColor(Color.rgb(48, 133, 222));
            textview_filters_grunge.setTextColor(Color.rgb(255, 255, 255));
        }

    }

    /**
     * Adds nothing to the default pause behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Back uses the default behaviour, without the setResult call that the close button makes.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Paints each child of the tile container white and sets every label grey, ready for
     * resetAndSelectImageViews to highlight one.
     */
    public void deselectAll() {
        // This local shadows the mainLayout field; here the name refers to the tile strip, looked
        // up by id.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.container);
        int childs = mainLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            mainLayout.getChildAt(i)
                    .setBackgroundColor(Color.rgb(255, 255, 255));

        }

        // The grey (127,127,127) is the unselected text colour; the selected colour is white.
        textview_filters_emboss.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_original.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_exposurem.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_gamma.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_highlight_shadow.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_posterize.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_sepia.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_vignette.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_white_balance.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_hearts.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_bubbles.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_lensflare.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_starry_night.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_flowers.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_angel.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_summerof69.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_sunrise.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_western.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_gritty.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_cool.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_chocolate.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_ivy.setTextColor(Color.rgb(127, 127, 127));
        textview_filters_grunge.setTextColor(Color.rgb(127, 127, 127));
    }

    /**
     * Starts loading once the window first gains focus. Nothing is loaded while originalBitmap is
     * null before this point.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {

            // A non-null originalBitmap means loading has finished, so later focus changes do
            // nothing.
            if (originalBitmap == null) {
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        PointF centerPoint = new PointF();
                        centerPoint.x = 0.5f;
                        centerPoint.y = 0.5f;
                        // Thumbnails are decoded at the tile button's size, much smaller than the
                        // full image, so the many filter renders below stay cheap.
                        int dimension = (int) getResources().getDimension(
                                R.dimen.filter_btn_size);
                        final Bitmap tempBitmap = LargeImageOpener
                                .getScaledAndRotatedBitmap(FiltersActivity.this, originalUri,
                                        dimension, dimension, true);
                        // Must come before the overlay thumbnails, which read filters by position.
                        // If the JSON file is absent the list stays empty and those lookups throw.
                        getFilters();
                        // Each call renders on this worker thread and posts the result to its
                        // tile, so tiles fill in one by one.
                        createFilterForView(tempBitmap,
                                imageview_filters_emboss,
                                progressbar_filters_emboss,
                                new GPUImageEmbossFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_emboss,
                                progressbar_filters_emboss,
                                new GPUImageEmbossFilter());

                        createFilterForView(tempBitmap,
                                imageview_filters_exposurem,
                                progressbar_filters_exposurem,
                                new GPUImageExposureFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_gamma,
                                progressbar_filters_gamma,
                                new GPUImageGammaFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_highlight_shadow,
                                progressbar_filters_highlight_shadow,
                                new GPUImageHighlightShadowFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_posterize,
                                progressbar_filters_posterize,
                                new GPUImagePosterizeFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_sepia,
                                progressbar_filters_sepia,
                                new GPUImageSepiaFilter());
                        createFilterForView(tempBitmap,
                                imageview_filters_vignette,
                                progressbar_filters_vignette,
                                new GPUImageVignetteFilter(centerPoint,
                                        new float[] { 0.0f, 0.0f, 0.0f }, 0.3f,
                                        0.75f));
                        createFilterForView(tempBitmap,
                                imageview_filters_white_balance,
                                progressbar_filters_white_balance,
                                new GPUImageWhiteBalanceFilter());
                        // Overlay thumbnails always use the portrait file, whatever the image's
                        // orientation.
                        createFilterForView(imageview_filters_hearts,progressbar_filters_hearts, heartFilter(filters.get(FILTER_TYPE_HEARTS).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_bubbles,progressbar_filters_bubbles,heartFilter(filters.get(FILTER_TYPE_BUBBLES).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_lensflare, progressbar_filters_lensflare, heartFilter(filters.get(FILTER_TYPE_LENSFLARE).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_starry_night,progressbar_filters_starry_night, heartFilter(filters.get(FILTER_TYPE_STARRY_NIGHT).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_flowers,progressbar_filters_flowers, heartFilter(filters.get(FILTER_TYPE_FLOWERS).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_ivy,progressbar_filters_ivy, heartFilter(filters.get(FILTER_TYPE_IVY).portraitOverlay, tempBitmap));
                        createFilterForView(imageview_filters_grunge, progressbar_filters_grunge,heartFilter(filters.get(FILTER_TYPE_GRUNGE).portraitOverlay, tempBitmap));
                        // Preset chains render directly to bitmaps, which the simpler overload
                        // just posts to their tiles.
                        createFilterForView(imageview_filters_sunrise, progressbar_filters_sunrise,sunriseFilter(tempBitmap));
                        createFilterForView(imageview_filters_western, progressbar_filters_western,westernFilter(tempBitmap));
                        createFilterForView(imageview_filters_angel, progressbar_filters_angel,angelFilter(tempBitmap));
                        createFilterForView(imageview_filters_gritty, progressbar_filters_gritty,grittyFilter(tempBitmap));
                        createFilterForView(imageview_filters_cool, progressbar_filters_cool,coolFilter(tempBitmap));
                        createFilterForView(imageview_filters_summerof69, progressbar_filters_summerof69,summerOf69(tempBitmap));
                        createFilterForView(imageview_filters_chocolate, progressbar_filters_chocolate,chocolateFilter(tempBitmap));

                        // The Original tile shows the unfiltered thumbnail itself.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                imageview_filters_original
                                        .setImageBitmap(tempBitmap);
                                progressbar_filters_original
                                        .setVisibility(View.GONE);
                            }
                        });
                        // Requests garbage collection after the thumbnail bitmaps, just before the
                        // large decode.
                        System.gc();
                        // Loaded last, after every thumbnail; until this assignment, onClick
                        // ignores every button except close.
                        originalBitmap = Utils.getSharedBitmap(
                                FiltersActivity.this, originalUri);
                        // Hands off to the main thread, which sizes the views and shows the image.
                        bitmapLoadFinishedHandler.sendEmptyMessage(0);

                    }
                    // Reads the templates array from the JSON file in the cache into filters,
                    // appending one entry per element, each with its id and overlay names.
                    private void getFilters() {
                        File file = new File(getCacheDir()+"/filteroverlayimages/filterOverlayImages.json");
                        Log.e("Files::",":"+file);
                        Log.e("Files status::",":"+file.exists());

                        // A missing file leaves the list unchanged and is not reported.
                        if (file.exists()) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                   try {
                                       String jsonString = Utils.getStringFromFile(file.getAbsolutePath());
                                       JSONObject jsonObject=new JSONObject(jsonString);
                                       // Each template needs the id, portraitOverlay and
                                       // landscapeOverlay keys; a missing key throws and stops the
                                       // loop, keeping the entries already added.
                                       JSONArray templatesArray=jsonObject.getJSONArray("templates");
                                       Log.e("Array Size",""+templatesArray.length());
                                       for(int i=0;i<templatesArray.length();i++){
                                           JSONObject templatObject=templatesArray.getJSONObject(i);
                                           Filters selectedFilter = new Filters();
                                           selectedFilter.id=templatObject.getString("id");
                                           selectedFilter.portraitOverlay=templatObject.getString("portraitOverlay");
                                           selectedFilter.landscapeOverlay=templatObject.getString("landscapeOverlay");
                                           // Entries are appended in array order; list position,
                                           // not id, is what the FILTER_TYPE lookups use.
                                           filters.add(selectedFilter);
                                           Log.d("test", file.toString());
                                           Log.e("test",  "Loaded json: "
                                                   + file.getName()
                                                   + " "
                                                   + selectedFilter.id
                                                   + ","
                                                   + selectedFilter.portraitOverlay
                                                   + "," + selectedFilter.landscapeOverlay);
                                       }
                                   } catch (Exception e) {
                                       // Malformed JSON is only printed, leaving filters partly
                                       // filled or empty.
                                       e.printStackTrace();
                                   }
                                }
                            };
                            Thread thread = new Thread(runnable);
                            // run executes the runnable on the calling thread, so the list is
                            // complete before getFilters returns and the thumbnail pass reads it.
                            thread.run();
                        }




                    }

                };
                // This thread is started, unlike the one inside getFilters.
                Thread thread = new Thread(runnable);
                thread.start();
            }
        }
    }

    /**
     * Posts an already rendered bitmap to a tile and hides its spinner on the UI thread; safe to
     * call from any thread.
     */
    void createFilterForView(final ImageView imageView,
                             final View viewToHide,
                             final Bitmap TempBitmap) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                imageView.setImageBitmap(TempBitmap);
                viewToHide.setVisibility(View.GONE);
            }
        });
    }

    /**
     * filter methods with background workers
     */
    void createFilterForView(Bitmap source, ImageView imageView,
                             View viewToHide, GPUImageFilter filter) {

        // Renders source through filter on the calling thread, then posts the result; the vignette
        // thumbnail is the only caller that passes constructor arguments.
        GPUImage gpuImage = new GPUImage(FiltersActivity.this);
        gpuImage.setFilter(filter);
        final Bitmap result = gpuImage.getBitmapWithFilterApplied(source);

        final ImageView tempImageView = imageView;
        final View tempView = viewToHide;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tempImageView.setImageBitmap(result);
                tempView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Exposure is raised by 0.2, then red and green are scaled by 1.05 with blue unchanged, giving
     * a slight warm lift. Each pass renders a new bitmap that feeds the next.
     */
    Bitmap angelFilter(Bitmap source) {
        GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
        exposureFilter.setExposure(0.2f);
        GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
        rgbFilter.setRed(1.05f);
        rgbFilter.setGreen(1.05f);
        rgbFilter.setBlue(1.0f);
        // A fresh GPUImage is stored in the shared field, replacing whatever it held before.
        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(source);
        tempGPUImage.setFilter(exposureFilter);
        // The rendered result becomes the next pass's input, because setImage on the same GPUImage
        // swaps in the new source.
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(rgbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;

    }

    /**
     * Four passes in order: a blue curve, a red curve, an RGB gain, then a red-only contrast
     * curve. Reordering the passes changes the output.
     */
    Bitmap summerOf69(Bitmap source) {

        // Two-point curves lift the black point: red input 0 maps to 0.17, and blue input 0 maps
        // to 0.35.
        PointF[] redPoints = { new PointF(0.0f, 0.17f), new PointF(1.0f, 1.0f) };
        GPUImageToneCurveFilter redFilter = new GPUImageToneCurveFilter();
        redFilter.setRedControlPoints(redPoints);
        PointF[] bluePoints = { new PointF(0.0f, 0.35f), new PointF(1.0f, 1.0f) };
        GPUImageToneCurveFilter blueFilter = new GPUImageToneCurveFilter();
        blueFilter.setBlueControlPoints(bluePoints);
        GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
        rgbFilter.setRed(1.17f);
        rgbFilter.setGreen(1.2f);
        rgbFilter.setBlue(1.19f);
        // Despite its name, this three-point curve goes only to the red channel; it maps 0.3 down
        // to 0.24, darkening red mid-tones slightly.
        PointF[] clarifyPoints = { new PointF(0.0f, 0.0f),new PointF(0.3f, 0.24f), new PointF(1.0f, 1.0f) };
        GPUImageToneCurveFilter clarifyFilter = new GPUImageToneCurveFilter();
        clarifyFilter.setRedControlPoints(clarifyPoints);
        // Only three of the four filters built above are applied before the clarify curve; the
        // order of the calls is the pipeline.
        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(source);
        tempGPUImage.setFilter(blueFilter);
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(redFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(rgbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(clarifyFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;

    }

    /**
     * Exposure +0.25, white balance set to 5500, then red and green scaled by 0.95;
     * chocolateFilter uses the same white balance setting.
     */
    Bitmap sunriseFilter(Bitmap source) {
        GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter();
        exposureFilter.setExposure(0.25f);
        GPUImageWhiteBalanceFilter wbFilter = new GPUImageWhiteBalanceFilter();
        wbFilter.setTemperature(5500.0f);
        GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
        rgbFilter.setRed(0.95f);
        rgbFilter.setGreen(0.95f);
        rgbFilter.setBlue(1.0f);
        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(source);
        tempGPUImage.setFilter(exposureFilter);
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(wbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(rgbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        return result;
    }

    /**
     * A white balance of 8000, then sepia at intensity 0.25, then a black vignette centred on the
     * image.
     */
    Bitmap westernFilter(Bitmap source) {
        GPUImageWhiteBalanceFilter wbFilter = new GPUImageWhiteBalanceFilter();
        wbFilter.setTemperature(8000.0f);
        GPUImageSepiaFilter sepiaFilter = new GPUImageSepiaFilter();
        sepiaFilter.setIntensity(0.25f);
        PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
        GPUImageVignetteFilter getGPUImageVignetteFilter = new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f);
        // This overrides the start of 0.3 passed to the constructor, so the darkening begins
        // further from the centre.
        getGPUImageVignetteFilter.setVignetteStart(0.6f);


        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(source);
        tempGPUImage.setFilter(wbFilter);
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(sepiaFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(getGPUImageVignetteFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;
    }

    /**
     * Contrast 1.5, then an S-shaped composite curve, then a multiply blend with a solid tint,
     * then a haze curve. The parameter is the source image.
     */
    Bitmap grittyFilter(Bitmap hefQuality) {
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
        contrastFilter.setContrast(1.5f);
        // Input 0.03 maps to black and 0.95 to white, so the darkest and brightest few percent are
        // clipped.
        PointF[] hefCurve = { new PointF(0.03f, 0.0f), new PointF(0.3f, 0.24f), new PointF(0.95f, 1.0f) };
        GPUImageToneCurveFilter hefToneCurveFilter = new GPUImageToneCurveFilter();
        hefToneCurveFilter.setRgbCompositeControlPoints(hefCurve);
        PointF[] hefHazeCurve = { new PointF(0.0f, 0.17f), new PointF(1.0f, 1.0f) };
        GPUImageToneCurveFilter hefHazeFilter = new GPUImageToneCurveFilter();
        hefHazeFilter.setRgbCompositeControlPoints(hefHazeCurve);

        tempGPUImage = new GPUImage(FiltersActivity.this);
        // A bitmap matching the source size, flood-filled with one ARGB colour constant, which
        // becomes the second input of the multiply blend.
        Bitmap hefMapBitmap = Bitmap.createBitmap(hefQuality.getWidth(), hefQuality.getHeight(), Bitmap.Config.ARGB_8888);
        hefMapBitmap.eraseColor(0x8FEDDD9E);
        GPUImageMultiplyBlendFilter gpuImageMultiplyBlendFilter = new GPUImageMultiplyBlendFilter();
        gpuImageMultiplyBlendFilter.setBitmap(hefMapBitmap);
        tempGPUImage.setImage(hefQuality);
        tempGPUImage.setFilter(contrastFilter);
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(hefToneCurveFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        // Multiply darkens each pixel by the tint, weighted by the tint's own alpha.
        tempGPUImage.setFilter(gpuImageMultiplyBlendFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(hefHazeFilter);
        // The haze curve lifts black to 0.17 across all channels, fading the shadows after the
        // multiply.
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;

    }

    /**
     * A red curve lifting black to 0.22, brightness +0.1, contrast 1.1, then green and blue gains
     * of 1.06 and 1.02.
     */
    Bitmap coolFilter(Bitmap lomoQuality) {

        PointF[] lomoCurve = { new PointF(0.05f, 0.22f), new PointF(1.0f, 1.0f) };
        GPUImageToneCurveFilter lomoToneCurveFilter = new GPUImageToneCurveFilter();
        lomoToneCurveFilter.setRedControlPoints(lomoCurve);
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        brightnessFilter.setBrightness(0.1f);

        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
        contrastFilter.setContrast(1.1f);
        GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
        rgbFilter.setRed(1.0f);
        rgbFilter.setGreen(1.06f);
        rgbFilter.setBlue(1.02f);
        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(lomoQuality);
        tempGPUImage.setFilter(lomoToneCurveFilter);
        Bitmap result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(brightnessFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(contrastFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(rgbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;

    }

    /**
     * White balance 5500, brightness -0.05, contrast 0.9 (despite the variable's name), saturation
     * 0.75, then a curve that caps white at 0.95.
     */
    Bitmap chocolateFilter(Bitmap goodQuality) {
        GPUImageWhiteBalanceFilter wbFilter = new GPUImageWhiteBalanceFilter();
        wbFilter.setTemperature(5500.0f);
        tempGPUImage = new GPUImage(FiltersActivity.this);
        tempGPUImage.setImage(goodQuality);
        tempGPUImage.setFilter(wbFilter);
        Bitmap result = goodQuality; // white balance is rendered once, as the first step of the chain below
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        brightnessFilter.setBrightness(-0.05f);
        GPUImageContrastFilter saturationJungleFilter = new GPUImageContrastFilter();
        saturationJungleFilter.setContrast(0.9f);
        GPUImageSaturationFilter gimageSaturationFilter = new GPUImageSaturationFilter();
        gimageSaturationFilter.setSaturation(0.75f);
        PointF[] goodQualityContrastCurve = { new PointF(0.0f, 0.0f), new PointF(1.0f, 0.95f) };
        GPUImageToneCurveFilter contrastFilter = new GPUImageToneCurveFilter();
        contrastFilter.setRgbCompositeControlPoints(goodQualityContrastCurve);
        // The chain starts from the untouched input, so the white balance above is rendered only
        // here.
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(wbFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(brightnessFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(saturationJungleFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(gimageSaturationFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();
        tempGPUImage.setImage(result);
        tempGPUImage.setFilter(contrastFilter);
        result = tempGPUImage.getBitmapWithFilterApplied();

        return result;

    }

    /**
     * Renders the overlay or preset image for the preview off the UI thread and installs it in
     * filterImageView at half opacity. Its two fields keep copies of the arguments.
     */
    class FilterBitmapAsync extends AsyncTask<Object, Bitmap, String> {
        String temp_imagename;
        Bitmap temp_originalBitmap;

        /**
         * Shows the spinner again, though onClick has already shown it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar_filters.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {
            // The arguments are an overlay file name and a bitmap; the name may be null for preset
            // types.
            temp_imagename = (String) params[0];
            temp_originalBitmap = (Bitmap) params[1];
            // currentFilterType is read here, on the worker thread when the task runs, not when it
            // was started. Preset chains read the originalBitmap field rather than the passed
            // bitmap.
            if(currentFilterType ==FILTER_TYPE_ANGEL){
                temp = angelFilter(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_SUMMEROF69){
                temp = summerOf69(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_WESTERN){
                temp = westernFilter(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_SUNRISE){
                temp = sunriseFilter(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_GRITTY){
                temp = grittyFilter(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_COOL){
                temp = coolFilter(originalBitmap);
            }
            else if(currentFilterType ==FILTER_TYPE_CHOCOLATE){
                temp = chocolateFilter(originalBitmap);
            }
            else{
                // Every other type is treated as an overlay; heartFilter returns the unblended
                // bitmap if the file cannot be read.
                temp = heartFilter(temp_imagename, temp_originalBitmap);
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            // == compares references; it matches because doInBackground always returns this same
            // interned literal.
            if (result == "done") {
                Log.e("in post", "true");
                filterImageView.setImageBitmap(temp);
                // Alpha 127 and progress 50 agree, since 50 * 255 / 100 = 127; setProgress then
                // recomputes finalAlpha to the same 127.
                filterImageView.setImageAlpha(127);
                seekBar.setProgress(50);
                view_pop.setVisibility(View.VISIBLE);
                layoutFiltersSeekbar.setVisibility(View.VISIBLE);
                progressbar_filters.setVisibility(View.GONE);
            } else {
                Log.e("in post", "false");
            }
        }
    }



    /**
     * Model Class for single filter details
     */
    class Filters {
        /**
         * One JSON template: its id string and the overlay file names for portrait and landscape
         * images, found in the cache folder.
         */
        String id, portraitOverlay, landscapeOverlay;
    }

    /**
     * Runs on the main thread after the shader branch has written the file: it deletes the
     * GPUImage's image, clears the preview, releases the shared bitmap, then returns the path and
     * finishes.
     */
    GPUImage.OnPictureSavedListener pictureSavedListener = new GPUImage.OnPictureSavedListener() {
        @Override
        public void onPictureSaved(Uri uri) {
            // tempGPUImage must still be the instance created by the apply branch; it is nulled
            // afterwards.
            tempGPUImage.deleteImage();
            tempGPUImage = null;
            // The preview stops referencing the bitmap before Utils releases the shared copy.
            imageView.setImage((Bitmap) null);
            // Releases the bitmap Utils.getSharedBitmap loaded, so originalBitmap must not be used
            // after this.
            Utils.recycleSharedBitmap();
            Intent intent = new Intent();
            intent.putExtra(Constants.TEMP_IMAGE_FILE_URI,
                    tempImagePath);
            FiltersActivity.this.setResult(RESULT_OK, intent);

            FiltersActivity.this.finish();

        }
    };

}
