/*
 * Builds a framed print image. The photo named in the launching intent is loaded off the main
 * thread. A print-size canvas is then filled with a white or tiled background, a border tile is
 * repeated along the four edges and a corner tile is stamped in each corner. The photo sits in a
 * zoomable view laid over the frame's inner window. Worker threads report back through one
 * Handler, which chains photo loading to template parsing and each redraw to a view resize.
 * applyResult draws the user's zoom and pan into that window at print size, saves a PNG and
 * returns its path; it needs the Frame sizes from onCreate and a composed image first.
 */
package com.calravio.pickit.preview.decorate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for frame decoration view. Lets the user pick a border or a
 * background from the cached frame templates and places the image inside it.
 */
public class FrameActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Message codes sent by worker threads and handled in handleMessage on the main thread, the
     * only thread allowed to touch views.
     */
    static final int MESSAGE_BITMAP_FINISHED_LOADING = 0;
    static final int MESSAGE_FRAMES_FINISHED_LOADING = 1;
    static final int MESSAGE_APPLY_FINISHED = 2;
    static final int MESSAGE_BORDER_BITMAP_LOADED = 3;
    /**
     * Shared ids given to every template button built in showPopup; onClick tells the kinds apart
     * by id and reads the chosen template from the view's tag.
     */
    static final int BORDER_ID = 100;
    static final int BACKGROUND_ID = 200;
    /**
     * Photo overlay placed over the frame's inner window; its matrix is what applyResult
     * reproduces at print size.
     */
    ZoomableImageView actualImageView;
    /**
     * Shows the composed frame (background, border and corners) without the photo.
     */
    ImageView imageView;
    RelativeLayout layoutImageView = null;
    /**
     * Loaded once in onWindowFocusChanged; while null, the load has not finished or has failed.
     */
    Bitmap originalBitmap = null;

    ArrayList<Border> borders = new ArrayList<Border>();
    ArrayList<Background> backgrounds = new ArrayList<Background>();

    /**
     * Current picks read by loadImage. A border and a background can be drawn together, but
     * picking a background clears the border.
     */
    Border selectedBorder = null;
    Background selectedBackground = null;

    ButtonWithText backgroundButton;
    ButtonWithText framesButton;
    RelativeLayout progressBar = null;
    /**
     * Decoded template tiles; loadImage recycles the border and background tiles before decoding
     * new ones, while the corner tile is only overwritten.
     */
    Bitmap borderBitmap = null;
    Bitmap cornerBitmap = null;
    Bitmap backgroundBitmap = null;
    /**
     * The open template strip, or null once it has been dismissed.
     */
    PopupWindow popupWindow = null;
    boolean isBackground = false;
    /**
     * Print-size composite built by loadImage; applyResult draws the photo into it and saves it,
     * so a composition must have finished first.
     */
    Bitmap image;
    Uri originalUri;
    String resultFile;
    /**
     * Created with the activity on the main thread, so its messages run on the main looper.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
                if (originalBitmap == null) {
                    // the photo could not be loaded: nothing to frame
                    Toast.makeText(FrameActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Templates are parsed only after the photo is known to exist; composition was
                // already started on the loading thread and runs in parallel.
                getBordersAndBackgrounds();
            } else if (msg.what == MESSAGE_FRAMES_FINISHED_LOADING) {
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_BORDER_BITMAP_LOADED) {
                if (imageView != null) {
                    // Shows the new composite and moves the photo overlay onto its inner window.
                    resizeImageViews();
                }
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_APPLY_FINISHED) {
                // Drops the parsed template lists, which the saved file no longer needs.
                releaseAll();
                imageView.setImageDrawable(null);
                Utils.recycleSharedBitmap();

                // The caller gets the saved PNG path under the same extra key it used to pass the
                // photo in.
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
                setResult(Activity.RESULT_OK, resultIntent);
                progressBar.setVisibility(View.GONE);
                finish();
            }
        }

        ;
    };

    /**
     * Empties both template lists and asks the runtime for a collection; bitmaps held in fields
     * are left alone.
     */
    void releaseAll() {
        borders.clear();
        backgrounds.clear();
        System.gc();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (ImageUtils.isPortraitImage(this, originalUri.getPath())) {
            Utils.resizeViewAccodingToImage(this, imageView, Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT);
        } else {
            Utils.resizeViewAccodingToImage(this, imageView, Constants.PRINT_HEIGHT, Constants.PRINT_WIDTH);
        }
        if (hasFocus) {
            // The photo is loaded only once: after a successful load the field is non-null, so
            // later focus changes skip this block.
            if (originalBitmap == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        originalBitmap = Utils.getSharedBitmap(FrameActivity.this, originalUri);
                        // Composition starts on this thread before the finished message is posted,
                        // so it runs alongside the template parsing started by the handler.
                        loadImage();
                        handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
                    }
                }).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decorate_frame);
        ButtonWithText btn = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        btn.setOnClickListener(this);
        btn = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
        btn.setOnClickListener(this);

        TextView titleBarText = (TextView) findViewById(R.id.textview_titlebar_text);
        titleBarText.setText(R.string.frame);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview_decorate_frame);

        layoutImageView = (RelativeLayout) findViewById(R.id.layout_decorate_imageview);
        imageView = (ImageView) findViewById(R.id.imageview_decorate_frame);
        imageView.setBackgroundColor(0x00000000);
        actualImageView = (ZoomableImageView) findViewById(R.id.imageview_decorate_frame_actual);

        backgroundButton = (ButtonWithText) findViewById(R.id.btn_frame_background);
        framesButton = (ButtonWithText) findViewById(R.id.btn_frame_border);

        backgroundButton.setOnClickListener(this);
        framesButton.setOnClickListener(this);

        // The overlay's touches trigger a container redraw; see onTouch.
        actualImageView.setOnTouchListener(this);
        if (getIntent() != null) {
            originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
            // Default portrait print: 1280 x 2048 with a 1140 x 1908 window at 70, 70, which
            // leaves 70 pixels on each side (70 + 1140 + 70 = 1280).
            float newWidth = 1280;
            float newHeight = 2048;
            Frame.X = 70;
            Frame.Y = 70;

            float iLayerWidth = 1140;
            float iLayerHeight = 1908;

            // Dock printers use 1200 x 1800 with a 1080 x 1652 window, keeping the offset of 70.
            if (Constants.appPrinterType == Constants.PRINTER_TYPE_DOCK) {
                newWidth = 1200;
                newHeight = 1800;

                iLayerWidth = 1080;
                iLayerHeight = 1652;
            }

            // Square printer: 896 x 896 with a 666 window at 115, 115, so 115 + 666 + 115 = 896.
            // This check runs last, so it overrides the dock sizes.
            if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3) {
                Frame.X = 115;
                Frame.Y = 115;
                newWidth = 896;
                newHeight = 896;
                iLayerWidth = 666;
                iLayerHeight = 666;
            }

            // The values above are portrait; a landscape photo swaps width and height for both
            // print and window, so the default becomes 2048 wide by 1280 high.
            if (ImageUtils.isPortraitImage(this, originalUri.getPath())) {
                Frame.HEIGHT = newHeight;
                Frame.WIDTH = newWidth;
                Frame.LAYER_HEIGHT = iLayerHeight;
                Frame.LAYER_WIDTH = iLayerWidth;
            } else {
                Frame.HEIGHT = newWidth;
                Frame.WIDTH = newHeight;
                Frame.LAYER_HEIGHT = iLayerWidth;
                Frame.LAYER_WIDTH = iLayerHeight;
            }
        }
    }

    /**
     * Renders the current crop at print size. An offscreen ZoomableImageView is laid out at the
     * window size and given the on-screen matrix scaled by the ratio of the two widths. Example: a
     * 1140-wide window shown 570 wide gives scale 2, so a pan of 10 screen pixels becomes 20 print
     * pixels.
     */
    public void applyResult() {
        progressBar.setVisibility(View.VISIBLE);
        final ZoomableImageView zmv = new ZoomableImageView(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Canvas canvas = new Canvas(image);
                    // Measure and layout are called by hand because this view is never attached to
                    // a window; without layout, getWidth would stay 0 and the scale below would be
                    // 0.
                    zmv.measure((int) Frame.LAYER_WIDTH, (int) Frame.LAYER_HEIGHT);
                    zmv.layout(0, 0, (int) Frame.LAYER_WIDTH, (int) Frame.LAYER_HEIGHT);
                    zmv.setBackgroundColor(0);
                    zmv.setImageBitmap(originalBitmap);
                    // Works on a copy so the on-screen view's matrix is not altered.
                    Matrix m = new Matrix(actualImageView.getMatrix());
                    float scale = (float) (zmv.getWidth()) / (actualImageView.getWidth());
                    m.postScale(scale, scale);
                    zmv.setMatrix(m);
                    canvas.save();
                    // The clip keeps the photo inside the window, leaving the border area drawn by
                    // loadImage, and the translation puts the view's origin at Frame.X, Frame.Y.
                    canvas.clipRect(Frame.X, Frame.Y, Frame.X + Frame.LAYER_WIDTH, Frame.Y + Frame.LAYER_HEIGHT);
                    canvas.translate(Frame.X, Frame.Y);
                    zmv.draw(canvas);

                    resultFile = Utils.getTempPreviewFilePath(FrameActivity.this);
                    FileOutputStream out = new FileOutputStream(resultFile);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_titlebar_close) {
            // Closing reports a failed adjustment to the caller rather than RESULT_OK.
            setResult(Constants.ADJUST_OPERATION_FAIL);
            finish();
        } else if (id == R.id.btn_titlebar_apply) {
            applyResult();
        } else if (id == R.id.btn_frame_background) {
            isBackground = true;
            showPopup(isBackground);
            // The pressed tab is tinted blue and the other is reset to white.
            backgroundButton.setBackgroundColor(Color.rgb(48, 133, 222));
            framesButton.setBackgroundColor(Color.rgb(255, 255, 255));
        } else if (id == R.id.btn_frame_border) {
            isBackground = false;
            showPopup(isBackground);
            framesButton.setBackgroundColor(Color.rgb(48, 133, 222));
            backgroundButton.setBackgroundColor(Color.rgb(255, 255, 255));
        } else if (id == BORDER_ID) {
            // The tag carries the parsed template; the spinner stays up until loadImage posts its
            // finished message.
            Border b = (Border) v.getTag();
            progressBar.setVisibility(View.VISIBLE);
            // A new border keeps any chosen background, so both are drawn.
            selectedBorder = b;
            loadImage();
        } else if (id == BACKGROUND_ID) {
            Background b = (Background) v.getTag();
            progressBar.setVisibility(View.VISIBLE);
            selectedBackground = b;
            // Picking a background drops the border, so the frame shows the background alone.
            selectedBorder = null;
            loadImage();
        }
    }

    /**
     * Centres the frame view in its parent and lays the photo overlay over the frame's inner
     * window at screen scale. Example: a frame view 640 wide showing a 1280-wide image gives scale
     * 0.5, so the overlay starts 35 pixels in (70 x 0.5) and is 570 wide (1140 x 0.5).
     */
    public void resizeImageViews() {
        try {
            View parent = (View) imageView.getParent();
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();

            imageView.setImageBitmap(image);
            RelativeLayout.LayoutParams rel_btn = (RelativeLayout.LayoutParams) imageView
                    .getLayoutParams();
            // Centring uses the width and height held in the layout params, not the measured size.
            int newImageLeft = (parentWidth - rel_btn.width) / 2;
            int newImageTop = (parentHeight - rel_btn.height) / 2;

            rel_btn.leftMargin = newImageLeft;
            rel_btn.topMargin = newImageTop;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actualImageView
                    .getLayoutParams();

            // Separate x and y scales keep the overlay aligned even when the view's aspect differs
            // from the image's.
            float scale = (float) rel_btn.width / image.getWidth();
            float scaleY = (float) rel_btn.height / image.getHeight();
            params.leftMargin = (int) (rel_btn.leftMargin + (Frame.X * scale));
            params.topMargin = (int) (rel_btn.topMargin + (Frame.Y * scaleY));

            params.width = (int) (Frame.LAYER_WIDTH * scale);
            params.height = (int) (Frame.LAYER_HEIGHT * scaleY);

            imageView.setLayoutParams(rel_btn);
            actualImageView.setLayoutParams(params);

            actualImageView.setImageBitmap(originalBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds image from scratch on a worker thread each time it is called, then posts
     * MESSAGE_BORDER_BITMAP_LOADED so the main thread shows it.
     */
    private void loadImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (FrameActivity.this) { // one loader at a time: two quick taps start two
                if (borderBitmap != null && !borderBitmap.isRecycled()) {
                    borderBitmap.recycle();
                    borderBitmap = null;
                }

                if (backgroundBitmap != null
                        && !backgroundBitmap.isRecycled()) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                }

                // decodeFile returns null for a missing or undecodable file; a null tile is
                // skipped below, giving a white background or no border or corners.
                if (selectedBorder != null) {
                    cornerBitmap = BitmapFactory.decodeFile(getCacheDir()
                            + "/borders/"
                            + selectedBorder.cornerImage, null);

                }


                if (selectedBackground != null) {
                    backgroundBitmap = BitmapFactory.decodeFile(getCacheDir()
                            + "/backgrounds/"
                            + selectedBackground.bgImage, null);
                }

                if (selectedBorder != null) {
                    borderBitmap = BitmapFactory.decodeFile(getCacheDir()
                            + "/borders/"
                            + selectedBorder.borderImage, null);
                }
                try {
                    // ARGB_8888 takes 4 bytes per pixel (1280 x 2048 needs 10,485,760 bytes);
                    // after an OutOfMemoryError it retries with RGB_565 at 2 bytes per pixel and
                    // no alpha.
                    image = Bitmap.createBitmap((int) Frame.WIDTH, (int) Frame.HEIGHT, android.graphics.Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    image = Bitmap.createBitmap((int) Frame.WIDTH, (int) Frame.HEIGHT, android.graphics.Bitmap.Config.RGB_565);
                }
                Canvas canvas = new Canvas(image);
                Matrix mat = new Matrix();

                // image is created at the Frame size, so with the whole-number sizes set in
                // onCreate both scales are 1 (1280 / 1280), and the matrices below only rotate and
                // move tiles.
                float scale = image.getWidth() / (Frame.WIDTH);
                float scaleY = image.getHeight() / (Frame.HEIGHT);

                Paint paint = new Paint();
                paint.setStrokeWidth(12 * scale);
                // Tiles the background from the top-left corner in steps of one tile width and
                // height; the last row and column may overhang and are cut off at the canvas edge.
                if (backgroundBitmap == null) {
                    canvas.drawColor(Color.WHITE);
                } else {
                    mat.reset();
                    mat.setScale(scale, scaleY);
                    canvas.save();
                    canvas.setMatrix(mat);
                    int skip = (int) (backgroundBitmap.getWidth() * scale);
                    int skipY = (int) (backgroundBitmap.getHeight() * scaleY);
                    for (int i = 0; i < image.getWidth(); i += skip) {
                        for (int j = 0; j < image.getHeight(); j += skipY) {
                            canvas.drawBitmap(backgroundBitmap, i / scale, j / scaleY, paint);
                        }
                    }

                    canvas.restore();
                }
                if (borderBitmap != null) {
                    // Each edge repeats the border tile, stepping by the tile's width; a rotation
                    // turns the tile to run along its edge.
                    int skip = (int) (borderBitmap.getWidth() * scale);
                    int width = image.getWidth();
                    int height = image.getHeight();

                    mat.reset();
                    mat.postScale(scale, scaleY);

                    int i = 0;
                    // top
                    for (i = 0; i < width; i += skip) {
                        canvas.drawBitmap(borderBitmap, mat, paint);
                        mat.postTranslate(skip, 0);
                    }
                    mat.reset();
                    // Rotating 180 degrees about the origin puts the tile at x from -w to 0 and y
                    // from -h to 0; shifting down by height lands it on the bottom edge. The first
                    // tile starts one step left of 0, so this loop runs to width + skip to reach
                    // the right end.
                    mat.postRotate(180);
                    mat.postScale(scale, scaleY);
                    mat.postTranslate(0, height);
                    // bottom
                    for (i = 0; i < width + skip; i += skip) {
                        canvas.drawBitmap(borderBitmap, mat, paint);
                        mat.postTranslate(skip, 0);
                    }
                    mat.reset();
                    // A 90-degree turn puts the tile at x from -h to 0 and y from 0 to w; shifting
                    // right by width pins it to the right edge, and each step moves down by skip.
                    mat.postRotate(90);
                    mat.postScale(scale, scaleY);
                    mat.postTranslate(width, 0);
                    // right
                    for (i = 0; i < height; i += skip) {
                        canvas.drawBitmap(borderBitmap, mat, paint);
                        mat.postTranslate(0, skip);
                    }
                    mat.reset();
                    // A -90-degree turn puts the tile at x from 0 to h and y from -w to 0, so the
                    // first shift of skip brings it to y from 0 to w on the left edge.
                    mat.postRotate(-90);
                    mat.postScale(scale, scaleY);
                    mat.postTranslate(0, skip);
                    // left
                    for (i = 0; i < height; i += skip) {
                        canvas.drawBitmap(borderBitmap, mat, paint);
                        mat.postTranslate(0, skip);
                    }
                }


                // Corners are drawn after the edges so they cover the strip ends. One tile is
                // turned 0, 90, 180 and -90 degrees and moved to the top-left, top-right,
                // bottom-right and bottom-left corners.
                if (selectedBorder != null && cornerBitmap != null) {
                    mat.reset();
                    mat.postScale(scale, scaleY);

                    canvas.drawBitmap(cornerBitmap, mat, paint);
                    mat.postRotate(90);
                    mat.postTranslate(image.getWidth(), 0);
                    canvas.drawBitmap(cornerBitmap, mat, paint);

                    mat.reset();
                    mat.postScale(scale, scaleY);
                    mat.postRotate(180);
                    mat.postTranslate(image.getWidth(),
                            image.getHeight());
                    // bottom right
                    canvas.drawBitmap(cornerBitmap, mat, paint);
                    mat.reset();
                    mat.postScale(scale, scaleY);
                    mat.postRotate(-90);
                    mat.postTranslate(0, image.getHeight());

                    canvas.drawBitmap(cornerBitmap, mat, paint);
                }
                // Posted once composition ends; the main thread then resizes the views and hides
                // the spinner.
                handler.sendEmptyMessage(MESSAGE_BORDER_BITMAP_LOADED);
            }
            }
        }).start();
    }

    /**
     * Reads the cached templates. borders.json and backgrounds.json each hold a templates array
     * whose entries name files in the same folder. Only the borders file is checked to exist; if
     * it is absent the activity closes. A JSON error or missing key stops parsing there, keeps
     * entries already added and posts no finished message.
     */
    private void getBordersAndBackgrounds() {
        try {
            final File bordersFile = new File(getCacheDir()
                    + "/borders/borders.json");
            final File backgroundsFile = new File(getCacheDir()
                    + "/backgrounds/backgrounds.json");
            if (bordersFile.exists()) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String json = Utils.getStringFromFile(bordersFile
                                    .getAbsolutePath());
                            JSONObject jsonObj = new JSONObject(json);
                            JSONArray templatesJson = jsonObj.getJSONArray("templates");
                            for (int i = 0; i < templatesJson.length(); i++) {
                                JSONObject borderJson = templatesJson.getJSONObject(i);
                                Border border = new Border();
                                border.icon = borderJson.getString("icon");
                                border.borderImage = borderJson
                                        .getString("borderImage");
                                border.cornerImage = borderJson
                                        .getString("cornerImage");
                                borders.add(border);
                                Log.d("test", bordersFile.toString());
                                Log.d("test", "Loaded json: "
                                        + bordersFile.getName() + " " + border.icon
                                        + "," + border.borderImage + ","
                                        + border.cornerImage);
                            }
                            // Backgrounds are parsed on the same thread only after every border
                            // entry has been read.
                            json = Utils.getStringFromFile(backgroundsFile
                            .getAbsolutePath());
                            jsonObj = new JSONObject(json);
                            templatesJson = jsonObj.getJSONArray("templates");
                            for (int i = 0; i < templatesJson.length(); i++) {
                                JSONObject backgroundJson = templatesJson.getJSONObject(i);
                                Background background = new Background();
                                background.icon = backgroundJson.getString("icon");
                                background.bgImage = backgroundJson
                                        .getString("bgImage");
                                backgrounds.add(background);
                                Log.d("test", backgroundsFile.toString());
                                Log.d("test", "Loaded json background: "
                                        + backgroundsFile.getName() + " " + background.icon
                                        + "," + background.bgImage );
                            }
                            // Reached only when both files parse completely.
                            handler.sendEmptyMessage(MESSAGE_FRAMES_FINISHED_LOADING);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Toast.makeText(this, "Frames not loaded",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the template lists with the activity.
        releaseAll();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        layoutImageView.invalidate();
        return false;
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives RESULT_CANCELED.
        super.onBackPressed();
    }

    /**
     * Builds a new bottom popup on each call, with one image button per loaded template of the
     * chosen kind. The field is replaced without dismissing an earlier popup.
     */
    public void showPopup(boolean isBackGround) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_window_sticker, null);

        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int popupHeight = (int) getResources().getDimension(R.dimen.bottom_bar_size);
        popupWindow = new PopupWindow(popupView, popupWidth,
                popupHeight, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(this);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.layout_popup_sticker);
        int width = (int) getResources().getDimension(R.dimen.btn_size_big);
        int marginSpace = (int) getResources().getDimension(R.dimen.filter_btn_spacing);
        // One LayoutParams object is shared by every button: a square of btn_size_big with spacing
        // on the left and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(marginSpace, 0, marginSpace, 0);
        params.gravity = Gravity.CENTER;
        layout.setBackgroundColor(Color.rgb(255, 255, 255));
        // Background icons are stretched to fill the square, while border icons keep their aspect
        // ratio.
        if (isBackGround) {
            for (Background b : backgrounds) {
                ImageButton ib = new ImageButton(this);
                ib.setBackgroundColor(0x00000000);
                ib
                        .setImageURI(Uri.fromFile(new File(getCacheDir()
                                + "/backgrounds/" + b.icon)));
                ib.setLayoutParams(params);
                ib.setScaleType(ImageView.ScaleType.FIT_XY);
                ib.setPadding(0, 0, 0, 0);
                ib.setTag(b);
                ib.setId(BACKGROUND_ID);
                ib.setOnClickListener(this);
                layout.addView(ib);
            }
        } else {
            for (Border b : borders) {
                ImageButton ib = new ImageButton(this);
                ib.setBackgroundColor(0x00000000);
                ib
                        .setImageURI(Uri.fromFile(new File(getCacheDir()
                                + "/borders/" + b.icon)));
                ib.setLayoutParams(params);
                ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ib.setAdjustViewBounds(true);
                ib.setPadding(0, 0, 0, 0);
                ib.setTag(b);
                ib.setId(BORDER_ID);
                ib.setOnClickListener(this);
                layout.addView(ib);
            }
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clears the field so it again reads null once the strip has closed.
                popupWindow = null;
            }
        });
        // With bottom gravity, the y offset lifts the popup by its own height, placing it one bar
        // above the bottom edge.
        popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, popupHeight);

    }

    /**
     * Template entry from borders.json; each field is a file name under the cache's borders
     * folder.
     */
    class Border {
        String icon;
        String borderImage;
        String cornerImage;

    }

    /**
     * Template entry from backgrounds.json; both fields are file names under the cache's
     * backgrounds folder.
     */
    class Background {
        String icon;
        String bgImage;
    }

    /**
     * Print-space geometry in pixels, shared by all instances through static fields: the full
     * print size and the inner window (LAYER) for the photo, with its top-left at X, Y. The
     * defaults describe a landscape print, and onCreate overwrites them.
     */
    static class Frame {
        static float WIDTH = 2048;
        static float HEIGHT = 1280;
        static float X = 70;
        static float Y = 70;
        static float LAYER_WIDTH = 1908;
        static float LAYER_HEIGHT = 1140;
    }
}
