/*
 * Shows a captured photo inside a print-area or bordered frame preview, and turns it into a JPEG
 * print job. onResume decodes the image on a worker thread and posts message 0 to the shared
 * handler, which calls setPreview to choose and size the visible layout from the bitmap's shape
 * and the dialog's border mode. Print dialog messages either re-run setPreview or start printing.
 * Printing renders the file into a cache JPEG on another thread, queues it with the print service,
 * and reports back through message 1 on success or 2 on failure. onPause clears the image views
 * and onResume reloads, so the bitmap is rebuilt each time the screen returns.
 */
package com.calravio.pickit.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.helpers.Common;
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
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listens for clicks on the title bar close and edit buttons. It also receives the print button
 * event from its base class and routes it into the handler.
 */
public class CameraPreviewActivity extends PickitActivity implements View.OnClickListener {
    CameraSurface preview;
    Camera camera;
    Button buttonClick;
    RelativeLayout progressBar = null;

    /**
     * Location of the photo to preview and print, read from the launching intent. It is also
     * handed to the edit screen and to the print renderer.
     */
    Uri originalUri;
    /**
     * Decoded copy of the photo shown in the preview views. It is written by the loader thread
     * before message 0 is sent, so setPreview must only run after that message.
     */
    Bitmap originalBitmap;

    PrintDialog printDialog;
    RelativeLayout polaroid, nonPolaroid;
    ImageView printAreaPortrait, printAreaLandscape, imageView, imageViewPolaroid;

    FrameLayout layout_2;
    ButtonWithText editButton;
    /**
     * Central message loop for this screen. Worker threads post results here, and the print dialog
     * posts its mode and print events here, so every view change happens on the handler's thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The success and failure checks are separate if statements, outside the else-if chain
            // below, so they are tested on every message.
            if (msg.what == 2) { // print preparation failed
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CameraPreviewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
            // Print job was queued: hide the spinner and open the status screen.
            if (msg.what == 1) {
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setClass(CameraPreviewActivity.this, PrintStatus.class);
                startActivity(intent);
            }
            // Message 0 comes from loadBitmap. If setPreview throws, for example because decoding
            // failed and the bitmap is still null, the spinner is still hidden.
            if (msg.what == 0){
                try {
                    setPreview();
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            } else if(msg.what == PrintDialog.MESSAGE_NONPOLAROID_MODE) {
                setPreview();
            } else if(msg.what == PrintDialog.MESSAGE_POLAROID_MODE) {
                setPreview();
            } else if(msg.what == PrintDialog.MESSAGE_PRINT_START) {// Print button pressed
                progressBar.setVisibility(View.VISIBLE);
                // Only the first discovered device is used, so the list must hold at least one
                // device when printing starts. Its type is recorded globally before rendering
                // because the rendering code below checks the printer model.
                P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
                Constants.setPrinterType(device.deviceType);
                // Rendering and saving large bitmaps runs off the handler's thread. The result is
                // reported only through messages 1 and 2.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Every print gets its own temporary JPEG in the cache directory. The
                            // path is later handed to the print job queue.
                            File f2 = File.createTempFile ("print", ".jpg", getCacheDir());

                            String file = originalUri.getPath();
                            Log.d("test", "Loading file: " + file);
                            // A non-zero mode means the photo is printed inside a white border.
                            // Zero prints the full area through preparePrint1 alone.
                            if(printDialog.isPolaroidMode() != 0){ // is border mode
                                // The older border mode scales the photo itself and draws it onto
                                // a white page. The newer mode in the else branch renders the full
                                // print and then paints the margins white.
                                if (Constants.useOldBorderMode){
                                    int polaroidWidth = Constants.PRINT_POLAROID_WIDTH;
                                    int polaroidHeight = Constants.PRINT_POLAROID_HEIGHT;
                                    int polaroidLeft = Constants.PRINT_POLAROID_LEFT;
                                    int polaroidTop = Constants.PRINT_POLAROID_TOP;
                                    int w = Constants.PRINT_WIDTH;
                                    int h = Constants.PRINT_HEIGHT;
                                    boolean portraitImage = ImageUtils.isPortraitImage(getApplicationContext(), file);
                                    // A landscape photo on a non-square print area turns the whole
                                    // layout sideways. The window size and page size swap, and so
                                    // do the left and top margins. For example, a page of w by h
                                    // with a window at (left, top) becomes h by w with the window
                                    // at (top, left).
                                    if(!ImageUtils.isPortraitImage(getApplicationContext(), file) && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT){ // If image is landscape and print area is not square
                                        polaroidWidth = Constants.PRINT_POLAROID_HEIGHT; // needs changing height and width
                                        polaroidHeight = Constants.PRINT_POLAROID_WIDTH;
                                        portraitImage = false;
                                        int temp = polaroidLeft; // Exchange left and top
                                        polaroidLeft = polaroidTop;
                                        polaroidTop = temp;
                                        temp = w; w = h; h = temp; // Exchange w and h
                                    }

                                    // Scales and rotates the photo to at least cover the border
                                    // window. The source rectangle below then center-crops it to
                                    // the window size.
                                    Bitmap bm = LargeImageOpener.getScaledAndRotatedBitmap(getApplicationContext(), Uri.parse(file), polaroidWidth, polaroidHeight, false);
                                    Log.d("test", "Preparing polaroid print 1: " + w + ", " + h + ", " + polaroidLeft + ", " + polaroidTop + ", " +
                                            bm.getWidth() + ", " + bm.getHeight() + ": " + polaroidWidth + "," + polaroidHeight);
                                    Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                                    Canvas canvas = new Canvas(resultBitmap);
                                    canvas.drawColor(Color.WHITE);
                                    Rect clip = new Rect(polaroidLeft, polaroidTop, polaroidLeft + polaroidWidth, polaroidTop + polaroidHeight);
                                    // On the dock printer, a portrait photo's window is mirrored
                                    // to the opposite corner. For example, with w 600, h 900, a
                                    // window of 500 by 700, left 50 and top 60, the clip runs from
                                    // (50, 140) to (550, 840).
                                    if(portraitImage && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
                                        clip = new Rect(w - polaroidWidth - polaroidLeft, h - polaroidHeight - polaroidTop, w - polaroidLeft, h - polaroidTop);
                                    }
                                    canvas.clipRect(clip);
                                    // Centered crop of the scaled photo matching the window. For
                                    // example, a 700 by 900 bitmap and a 600 by 800 window give
                                    // the source rectangle (50, 50, 650, 850).
                                    Rect source = new Rect((bm.getWidth() - polaroidWidth) / 2, (bm.getHeight() - polaroidHeight) / 2,
                                            (bm.getWidth() - polaroidWidth) / 2 + polaroidWidth, (bm.getHeight() - polaroidHeight) / 2 + polaroidHeight);
                                    // This draw is limited by the clip set above, so only the
                                    // window area of the page can change. The next call then fills
                                    // that same area with the center crop.
                                    canvas.drawBitmap(bm, polaroidLeft, polaroidTop, new Paint());
                                    Log.d("test",":::: " + clip + " : " + source );
                                    canvas.drawBitmap(bm, source, clip, new Paint());
                                    FileOutputStream out = new FileOutputStream(f2);
                                    // JPEG quality 90 is written over the temp file. The page
                                    // bitmap is recycled after saving because only the file is
                                    // passed on.
                                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    resultBitmap.recycle();
                                } else {
                                    Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);
                                    // Produces the full-size print in the temp file first. It is
                                    // then decoded as mutable so that its pixels can be
                                    // overwritten in place.
                                    Utils.preparePrint1(file, f2.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(file), Constants.sharpenMethod);
                                    BitmapFactory.Options options=new BitmapFactory.Options();
                                    options.inMutable = true;
                                    Bitmap bm = BitmapFactory.decodeFile (f2.getAbsolutePath(), options);
                                    int polaroidWidth = Constants.PRINT_POLAROID_WIDTH, polaroidHeight = Constants.PRINT_POLAROID_HEIGHT,
                                            polaroidLeft = Constants.PRINT_POLAROID_LEFT, polaroidTop = Constants.PRINT_POLAROID_TOP;
                                    int w = Constants.PRINT_WIDTH, h = Constants.PRINT_HEIGHT;
                                    if(!ImageUtils.isPortraitImage(getApplicationContext(), file) && Constants.PRINT_WIDTH != Constants.PRINT_HEIGHT){ // If image is landscape and print area is not square
                                        polaroidWidth = Constants.PRINT_POLAROID_HEIGHT; // needs changing height and width
                                        polaroidHeight = Constants.PRINT_POLAROID_WIDTH;
                                        // On the bolle and dock printers, the window is shifted 10
                                        // pixels. For landscape photos the shift is applied before
                                        // the left/top swap, so it moves the window 10 pixels up
                                        // rather than left.
                                        if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
                                            polaroidLeft -= 10;
                                        }
                                        int temp = polaroidLeft; // Exchange left and top
                                        polaroidLeft = polaroidTop;
                                        polaroidTop = temp;
                                    } else {
                                        if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
                                            polaroidLeft += 10;
                                        }
                                    }
                                    // The four loops paint opaque white over every pixel outside
                                    // the window. The order is the rows above it, the rows below
                                    // it, the columns to its left, then the columns to its right.
                                    // The corners are painted twice, which does no harm.
                                    for (int i = 0; i < polaroidTop; ++ i){
                                        for (int j = 0; j < bm.getWidth(); ++j){
                                            bm.setPixel(j, i, 0xFFFFFFFF);
                                        }
                                    }
                                    for (int i = polaroidHeight + polaroidTop; i < bm.getHeight(); ++ i){
                                        for (int j = 0; j < bm.getWidth(); ++j){
                                            bm.setPixel(j, i, 0xFFFFFFFF);
                                        }
                                    }
                                    for (int j = 0; j < polaroidLeft; ++j){
                                        for (int i = 0; i < bm.getHeight(); ++ i){
                                            bm.setPixel(j, i, 0xFFFFFFFF);
                                        }
                                    }
                                    for (int j = polaroidWidth + polaroidLeft; j < bm.getWidth(); ++j){
                                        for (int i = 0; i < bm.getHeight(); ++ i){
                                            bm.setPixel(j, i, 0xFFFFFFFF);
                                        }
                                    }
                                    // The same temp file is overwritten with the bordered result
                                    // before it is queued.
                                    FileOutputStream out = new FileOutputStream(f2);
                                    bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    bm.recycle();
                                }
                            } else {
                                Utils.preparePrint1(file, f2.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(file), Constants.sharpenMethod);
                            }

                            // Queues the rendered file with the copy count, the chosen device and
                            // the border mode. Message 1 is only sent after the job has been
                            // added.
                            PrintService.addPrintJob(f2.getAbsolutePath(),
                                    printDialog.getCopies(),
                                    device, printDialog.isPolaroidMode());
                            handler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            // Any failure while rendering or queuing, including a failure to
                            // decode the file, is reported as message 2, which shows the error
                            // toast.
                            handler.sendEmptyMessage(2);
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Wires the title bar so only the close and edit buttons are active. It then builds the print
     * dialog on the shared handler and reads the photo location from the intent.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_camera_preview);
        findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);
        findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
        findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
        editButton = (ButtonWithText) findViewById(R.id.btn_titlebar_edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

        // The dialog keeps this handler and posts its mode-change and print-start messages to it.
        printDialog = new PrintDialog(CameraPreviewActivity.this, handler, true, true);

        try {
            // If the extra is missing or cannot be parsed, the activity finishes. The rest of
            // onCreate still runs, so the dialog setup below does not depend on the URI.
            originalUri = Uri.parse(getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
            Log.d("test", "Orientation: " + Utils.getOrientation(originalUri.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        // For the package-name variant checked here, on the square-3 printer, the dialog's border
        // option is preset to mode 1.
        if(getPackageName().contains("com.calravio.instant") && Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3){
            printDialog.updatePolaroidOption(1);
        }
    }

    /**
     * Detaching the drawables lets the views drop their bitmaps while the screen is hidden.
     * onResume reloads the photo and rebuilds the preview.
     */
    @Override
    protected void onPause() {
        printDialog.onPause();
        ((ImageView)findViewById(R.id.camera_preview_page_imageview)).setImageDrawable(null);
        ((ImageView)findViewById(R.id.camera_preview_page_imageview_fitinside_portrait)).setImageDrawable(null);
        ((ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_portrait)).setImageDrawable(null);
        ((ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_landscape)).setImageDrawable(null);
        ((ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_square)).setImageDrawable(null);
        super.onPause();
    }
    /**
     * The spinner is shown before loading starts. Handling message 0 hides it again, whether
     * setPreview succeeds or fails.
     */
    @Override
    protected void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        loadBitmap();
        printDialog.onResume();
    }

    /**
     * Decodes the photo on a background thread. It always ends by posting message 0, even after an
     * exception, so the spinner is hidden on the handler's thread.
     */
    void loadBitmap(){
        new Thread(new Runnable(){
            public void run() {
                try {
                    // With no URI, the bundled test image from the assets is copied to the temp
                    // preview path and used instead.
                    if (originalUri == null) {
                        InputStream is = getAssets().open("testimage.jpg");
                        File f = new File(Utils.getTempPreviewFilePath(CameraPreviewActivity.this));
                        OutputStream os = new FileOutputStream(f);
                        Utils.copyFile(is, os);
                        os.close();
                        is.close();
                        originalUri = Uri.fromFile(f);
                    }
                    if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    } else {
                        originalBitmap = Utils.getSharedBitmap(CameraPreviewActivity.this, originalUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Rebuilds the visible preview from originalBitmap and the dialog's current border mode. It
     * hides every layout first, then shows exactly one: the print-area overlay, the fit-inside
     * view, or one of the three bordered frames.
     */
    void setPreview(){
        final ImageView imageView = (ImageView)findViewById(R.id.camera_preview_page_imageview);
        ImageView imagePolaroidPortrait = (ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_portrait);
        ImageView imagePolaroidLandscape = (ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_landscape);
        ImageView imagePolaroidSquare = (ImageView)findViewById(R.id.camera_preview_page_imageview_polaroid_square);
        RelativeLayout layoutPolaroidPortrait = (RelativeLayout)findViewById(R.id.camera_preview_page_layout_polaroid_portrait);
        RelativeLayout layoutPolaroidLandscape = (RelativeLayout)findViewById(R.id.camera_preview_page_layout_polaroid_landscape);
        RelativeLayout layoutPolaroidSquare = (RelativeLayout)findViewById(R.id.camera_preview_page_layout_polaroid_square);

        final ImageView imageViewPortrait = (ImageView)findViewById(R.id.camera_preview_page_imageview_portrait);
        final ImageView imageViewLandscape = (ImageView)findViewById(R.id.camera_preview_page_imageview_landscape);
        final ImageView imageViewSquare = (ImageView)findViewById(R.id.camera_preview_page_imageview_square);

        final ImageView imageFitInsidePortrait = (ImageView)findViewById(R.id.camera_preview_page_imageview_fitinside_portrait);
        final RelativeLayout nonPolaroidLayout = (RelativeLayout)findViewById(R.id.camera_preview_page_layout_nonpolaroid);
        final RelativeLayout layoutFitInsidePortrait = (RelativeLayout)findViewById(R.id.camera_preview_page_layout_fitinside_portrait);

        layoutPolaroidLandscape.setVisibility(View.GONE);
        layoutPolaroidPortrait.setVisibility(View.GONE);
        layoutPolaroidSquare.setVisibility(View.GONE);
        nonPolaroidLayout.setVisibility(View.GONE);
        layoutFitInsidePortrait.setVisibility(View.GONE);

        if (printDialog.isPolaroidMode() == 0){
            nonPolaroidLayout.setVisibility(View.VISIBLE);
            // Outside square printer mode, the overlay follows the photo's shape, with a square
            // photo counted as landscape. The overlay drawables depend on whether the gallery's
            // printer model is the dock.
            if (!ScrollViewFragment.squarePrinterMode){
                if (originalBitmap.getWidth() < originalBitmap.getHeight()){
                    imageViewPortrait.setVisibility(View.VISIBLE);
                    imageViewLandscape.setVisibility(View.GONE);
                    imageViewSquare.setVisibility(View.GONE);
                } else {
                    imageViewPortrait.setVisibility(View.GONE);
                    imageViewLandscape.setVisibility(View.VISIBLE);
                    imageViewSquare.setVisibility(View.GONE);
                }
                if (Common.currentPrinterModel == Constants.PRINTER_TYPE_DOCK){
                    imageViewLandscape.setImageResource(R.drawable.print_area_landscape);
                    imageViewPortrait.setImageResource(R.drawable.print_area_portrait);
                } else {
                    imageViewLandscape.setImageResource(R.drawable.print_area_landscape_2inch);
                    imageViewPortrait.setImageResource(R.drawable.print_area_portrait_2inch);
                }
            } else {
                imageViewPortrait.setVisibility(View.GONE);
                imageViewLandscape.setVisibility(View.GONE);
                imageViewSquare.setVisibility(View.VISIBLE);
            }
            final boolean isPortrait = ImageUtils.isPortraitImage(this, originalUri.getPath());
            if (isPortrait){
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Aspect ratio is normalized to at most 1, so portrait and landscape compare alike.
            // For example, 4000 by 3000 gives 1.333, which becomes 0.75.
            float ratio = (float)originalBitmap.getWidth() / originalBitmap.getHeight();
            if (ratio > 1.0f){
                ratio = 1.0f / ratio;
            }
            // square printers always use the print area overlay
            if ((ScrollViewFragment.squarePrinterMode ? 0.5f : ratio) < 0.85f){
                final float bitmapRatio = ratio;
                ViewTreeObserver vto = imageView.getViewTreeObserver();
                // The layout's size is only known after measuring, so the overlay size is set in
                // the first global layout pass. The listener then removes itself, so the layout
                // params set here do not trigger it again.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {
                            int width = nonPolaroidLayout.getMeasuredWidth();
                            int height = nonPolaroidLayout.getMeasuredHeight();
                            // Landscape photos keep the layout width and derive the height, and
                            // portrait ones do the reverse. For example, a 1000-pixel-wide layout
                            // with ratio 0.75 gives a 750-pixel-tall overlay.
                            if (!isPortrait){
                                height = (int) (width * bitmapRatio);
                            } else {
                                width = (int) (height * bitmapRatio);
                            }
                            // The older method name is needed before API 16, where
                            // removeOnGlobalLayoutListener does not exist.
                            if (Build.VERSION.SDK_INT < 16) {
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            // All three overlay views get the same size, so whichever one is
                            // visible matches the photo.
                            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)imageViewPortrait.getLayoutParams();
                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)imageViewLandscape.getLayoutParams();
                            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)imageViewSquare.getLayoutParams();
                            params1.width = width;
                            params1.height = height;
                            params2.width = width;
                            params2.height = height;
                            params3.width = width;
                            params3.height = height;
                            imageViewPortrait.setLayoutParams(params1);
                            imageViewLandscape.setLayoutParams(params2);
                            imageViewSquare.setLayoutParams(params3);
                        } catch (Exception e){

                        }
                    }
                });
                imageView.setImageBitmap(originalBitmap);
            } else { // fit inside
                nonPolaroidLayout.setVisibility(View.GONE);
                layoutFitInsidePortrait.setVisibility(View.VISIBLE);
                imageFitInsidePortrait.setImageBitmap(originalBitmap);
            }
        } else {
            // In border mode, the frame size in dp is fixed by the layout. Margins inset the photo
            // by the ratio of print size to window size: pW is width over window width, and pH is
            // height over window height.
            findViewById(R.id.camera_preview_page_layout_nonpolaroid).setVisibility(View.GONE);
            int w = Constants.PRINT_WIDTH;
            int h = Constants.PRINT_HEIGHT;
            int polaroidWidth = Constants.PRINT_POLAROID_WIDTH;
            int polaroidHeight = Constants.PRINT_POLAROID_HEIGHT;
            if (ScrollViewFragment.squarePrinterMode){
                float ratio = (float)h / (float)w;
                float pW = (float)w / (float)polaroidWidth;
                float pH = (float)h / (float)polaroidHeight;
                Log.d("test", "Polaroid width and height: " + pW + ", " + pH + ": " + w + ", " + h + ", " + polaroidWidth + ", " + polaroidHeight);

                RelativeLayout.LayoutParams params1,  params2;
                imagePolaroidSquare.setImageBitmap(originalBitmap);
                layoutPolaroidLandscape.setVisibility(View.GONE);
                layoutPolaroidPortrait.setVisibility(View.GONE);
                layoutPolaroidSquare.setVisibility(View.VISIBLE);
                params1 = (RelativeLayout.LayoutParams) imagePolaroidSquare.getLayoutParams();
                params2 = (RelativeLayout.LayoutParams) layoutPolaroidSquare.getLayoutParams();
                // The frame's height follows the print area's shape, height over width, applied to
                // the frame's set width.
                params2.height = (int) (params2.width * ratio);
                float imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
                float imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());
                // Each margin is half the difference between the frame and the window scaled down
                // by pW or pH. For example, a 400-pixel frame with pW 1.25 leaves a 320-pixel
                // window and 40-pixel margins.
                int imagePadX = (int) (imageWidth - imageWidth / pW) / 2;
                int imagePadY = (int) (imageHeight - imageHeight / pH) / 2;
                params1.setMargins(imagePadX, imagePadY, imagePadX, imagePadY);
            } else {
                float ratio = (float)h / (float)w;
                float pW = (float)w / (float)polaroidWidth;
                float pH = (float)h / (float)polaroidHeight;
                Log.d("test", "Polaroid width and height: " + pW + ", " + pH + ": " + w + ", " + h + ", " + polaroidWidth + ", " + polaroidHeight);

                RelativeLayout.LayoutParams params1,  params2;
                layoutPolaroidSquare.setVisibility(View.GONE);
                // A square photo uses the portrait frame, which is 200 by 320 dp. Landscape photos
                // use the 320 by 200 dp frame.
                if (originalBitmap.getWidth() <= originalBitmap.getHeight()){
                    imagePolaroidPortrait.setImageBitmap(originalBitmap);
                    layoutPolaroidLandscape.setVisibility(View.GONE);
                    layoutPolaroidPortrait.setVisibility(View.VISIBLE);
                    params1 = (RelativeLayout.LayoutParams) imagePolaroidPortrait.getLayoutParams();
                    params2 = (RelativeLayout.LayoutParams) layoutPolaroidPortrait.getLayoutParams();
                    params2.height = (int) (params2.width * ratio);
                    float imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                    float imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                    int imagePadX = (int) (imageWidth - imageWidth / pW) / 2;
                    int imagePadY = (int) (imageHeight - imageHeight / pH) / 2;
                    params1.setMargins(imagePadX, imagePadY, imagePadX, imagePadY);
                } else {
                    imagePolaroidLandscape.setImageBitmap(originalBitmap);
                    layoutPolaroidLandscape.setVisibility(View.VISIBLE);
                    layoutPolaroidPortrait.setVisibility(View.GONE);
                    params1 = (RelativeLayout.LayoutParams) imagePolaroidLandscape.getLayoutParams();
                    params2 = (RelativeLayout.LayoutParams) layoutPolaroidLandscape.getLayoutParams();
                    Log.d("test", "::::" + params2.width + "," + params2.height + ", " + ratio);
                    float imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
                    float imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                    // The landscape frame is the print area turned sideways. Its horizontal margin
                    // therefore uses pH and its vertical margin uses pW.
                    int imagePadX = (int) (imageWidth - imageWidth / pH) / 2;
                    int imagePadY = (int) (imageHeight - imageHeight / pW) / 2;
                    Log.d("test", "::::" + imageWidth + "," + imageHeight + ", " + imagePadX + ", " + imagePadY);
                    params1.setMargins(imagePadX, imagePadY, imagePadX, imagePadY);
                }
            }
        }
    }

    /**
     * Close ends the screen. Edit opens the editor with the photo's file path under the same extra
     * key this screen reads, using a slide transition.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_titlebar_close){
            finish();
        } else if (view == editButton){
            Intent intent = new Intent();
            intent.setClass(this, PreviewActivity.class);
            intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, originalUri.getPath());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Print work is not started here. It is posted as MESSAGE_PRINT_START so the handler shows the
     * spinner and launches the render thread.
     */
    @Override
    public void printButtonPressedEvent(){
        handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
    }
}
