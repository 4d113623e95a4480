/*
 * Shows the images of one gallery folder or day in a BucketViewFragment and either returns a
 * picked image to the caller or lets the user select several images and print them. In print mode
 * a PrintDialog reports its events through the shared handler. A print start first filters the
 * selected images through low-resolution warnings on the main thread. A background thread then
 * waits until every open warning is answered and calls doPrint. doPrint renders each image to a
 * temporary JPEG, queues it with PrintService and posts MESSAGE_PRINT back to the handler, which
 * opens PrintStatus or shows an error.
 */
package com.calravio.pickit.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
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
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own fragment callback, click listener and touch listener, so selection,
 * title-bar and print-window events all arrive here and share the fields below.
 */
public class GalleryBucketActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener, View.OnTouchListener {
    public static final String BUCKET_NAME = "bucket_name";
    public static final String ID_NAME = "image_id";
    public static final String PARAMETER_NAME = "load_parameter";
    public static final String TYPE_NAME = "load_type";
    /**
     * The load type picks the fragment query in onCreate: LOAD_FOLDER maps to startFor(2, ...) and
     * any other value, such as LOAD_DAY, maps to startFor(3, ...).
     */
    public static final int LOAD_DAY = 2;
    public static final int LOAD_FOLDER = 1;
    /**
     * printerFound takes one of these states; onClick acts only on MULTIPLEFOUND (printer chooser)
     * and NOTFOUND (Wi-Fi settings).
     */
    static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
    static final int PRINTER_FIND_STATUS_FOUND = 2;
    static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
    static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
    /**
     * what code for the print-finished message; arg1 is 0 on success and non-zero on failure.
     */
    static final int MESSAGE_PRINT = 5;
    /**
     * Static, so the multi-select tip toast appears only once per process, even when the activity
     * is recreated.
     */
    static boolean multiSelectHintShown;
    int type;
    String parameter;
    ButtonWithText closeButton, applyButton, printButton;
    Button buttonCancel, buttonPrint;
    RelativeLayout progressBar = null;
    Animation slideUp, slideDown;
    ToolTipRelativeLayout toolTipRelativeLayout;
    ToolTipView myToolTipView;
    TextView printerName,textCopiesNum, textSelectedPrinter;
    View viewPrintWindow;
    String titleText;
    AlertDialog alert;
    /**
     * selectedCount is recomputed from the fragment's list on each selection change; the print
     * handler prints nothing while it is 0.
     */
    int printerFound = PRINTER_FIND_STATUS_UNKNOWN, selectedCount;
    int searchRetries = 0;
    public boolean returnResult = false;
    BucketViewFragment fragment = null;
    boolean multiSelect = false;
    /**
     * The last list the fragment passed to onItemSelectionChanged; the print handler reads each
     * item's selected flag from it.
     */
    List<GalleryItem> images;
    PrintDialog printDialog;
    /**
     * Number of low-resolution warnings still open. It is volatile because the waiting print
     * thread reads it while the main thread changes it.
     */
    volatile int resolutionAlertCounter = 0;
    /**
     * When set, holds WifiP2pDevice objects; onClick casts each entry to read its name.
     */
    List<Object> p2pList;

    P2PService.PrinterDevice device = null;
    /**
     * Filled on the main thread during a print start and read by the print thread only after
     * resolutionAlertCounter has dropped to zero.
     */
    List<GalleryItem> imagesToPrint = new ArrayList<GalleryItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_bucket);
        closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
        buttonCancel = (Button) findViewById(R.id.button_print_preview_cancel);
        buttonCancel.setOnClickListener(this);

        progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

        fragment = (BucketViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
        // When the caller asks for a result, the apply button and the print extras in the title
        // bar are hidden, and a tap returns one image instead of printing.
        returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);
        if (returnResult) {
            applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
            applyButton.setVisibility(View.GONE);
            findViewById(R.id.layout_titlebar_printextra).setVisibility(View.GONE);
        }
        type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
        parameter = getIntent().getStringExtra(PARAMETER_NAME);
        // An empty parameter stands in for a missing extra, so startFor and later intents always
        // get a non-null string.
        if (parameter == null) parameter = "";
        if (type == LOAD_FOLDER) {
            fragment.startFor(2, parameter);
        } else
            fragment.startFor(3, parameter);
        titleText = getIntent().getStringExtra(BUCKET_NAME);
        if (titleText == null) titleText = "";
        ((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleText);
        // printDialog is only created in print mode, so every later use of it is guarded by a null
        // check or sits on the print path.
        if (!returnResult)
        {
            printDialog = new PrintDialog(this, handler, true, false);
            printDialog.setMultiSelectMode(true);
        }
        // For one package-name marker and the square printer model, the dialog's border option is
        // preset to 1; the try block ignores any failure here.
        if (getPackageName().contains("com.calravio.instant") && Constants.currentPrinterModel == Constants.PRINTER_TYPE_SQUARE3) {
            try {
                printDialog.updatePolaroidOption(1);
            } catch (Exception e) {
            }
        }
        try {
            if (!multiSelectHintShown) {
                Toast.makeText(this, R.string.multiselectiontip, Toast.LENGTH_SHORT).show();
                multiSelectHintShown = true;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onItemClick(GalleryItem item) {
        // The item id is turned into a content URI string, which is what both the result intent
        // and PreviewActivity take.
        String uri = Utils.getUriFromImageID(this, item.id);
        Log.d("test", "Item selected:" + item.id + ", URI:" + uri);
        // In result mode, the URI goes back under CAMERA_CAPTURE_FILE_URI and the activity closes,
        // so a single tap ends the selection.
        if (returnResult) {
            Intent intent = new Intent();
            intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
            this.setResult(RESULT_OK, intent);
            finish();
        } else {
            // When app_name equals one specific string (ignoring case), the image opens straight
            // in PreviewActivity; otherwise GalleryScrollActivity gets the id and the same type,
            // parameter and title, so it can page through this bucket starting at the tapped
            // image.
            if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
                Intent intent = new Intent();
                intent.setClass(this, PreviewActivity.class);
                intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, GalleryScrollActivity.class);
                intent.putExtra(ID_NAME, item.id);
                intent.putExtra(TYPE_NAME, type);
                intent.putExtra(PARAMETER_NAME, parameter);
                intent.putExtra(BUCKET_NAME, titleText);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public void onDayClick(GalleryItem day) {

    }

    @Override
    public void onFolderClick(GalleryItem folder) {

    }

    @Override
    public void onItemsLoaded() {
    }

    @Override
    public void onItemSelectionChanged(List<GalleryItem> items) {

        // The whole list is kept, not just the selected items, because the print handler filters
        // by the selected flag later. For example, five items with two selected give selectedCount
        // 2 and a title such as "2 photos selected".
        images = items;
        selectedCount = 0;
        for (GalleryItem item : items) {
            if (item.selected) selectedCount++;
        }
        String tipText = getString(R.string.photos_selected);
        if (tipText == null) tipText = "";
        ((TextView) findViewById(R.id.textview_titlebar_text)).setText(selectedCount
                + " " + tipText);
    }

    /**
     * Switches the fragment and the title-bar buttons between single and multi-select. In
     * multi-select the title starts at a count of zero; otherwise the bucket name is read again
     * from the intent and shown.
     */
    void setMultiSelect() {
        fragment.setMultiSelect(multiSelect);
        String titleText = getIntent().getStringExtra(BUCKET_NAME);
        if (titleText == null) titleText = "";
        if (multiSelect) {
            applyButton.setVisibility(View.GONE);
            printButton.setVisibility(View.VISIBLE);

            String tipText = getString(R.string.photos_selected);
            if (tipText == null) tipText = "";
            ((TextView) findViewById(R.id.textview_titlebar_text))
                    .setText("0" + " " + tipText);
        } else {
            applyButton.setVisibility(View.VISIBLE);
            printButton.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleText);

        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the printer tooltip or the selected-printer label either offer a choice of found
        // printers or open the system Wi-Fi picker, depending on printerFound.
        if (v == myToolTipView || v == textSelectedPrinter) {

            if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
                // Collects the P2P device names in list order, so the index the dialog returns as
                // which matches the entry in p2pList.
                List<String> nameList = new ArrayList();
                for (Object wifiP2pDevice : p2pList) {
                    nameList.add(((WifiP2pDevice) wifiP2pDevice).deviceName);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);

                builder.setTitle(R.string.select_printer);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts a connection to the chosen device and resets the status to
                        // unknown, because the outcome of the new connection is not known yet.
                        P2PService.startConnection(p2pList.get(which));
                        printerFound = PRINTER_FIND_STATUS_UNKNOWN;
                    }
                });
                alert = builder.create();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field on dismiss means a non-null alert always refers to a
                        // dialog that is still showing.
                        alert = null;
                    }
                });
                alert.show();
                Toast.makeText(this, R.string.printer_mac_address_hint, Toast.LENGTH_LONG).show();
                // The tooltip is removed once the chooser opens, and the field is nulled so
                // onTouch no longer treats touches as tooltip dismissals.
                if (myToolTipView != null)
                    myToolTipView.remove();
                myToolTipView = null;
            } else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
            }
        }
        if (v.getId() == R.id.btn_titlebar_close) {
            // In multi-select mode, the close button only leaves the selection: it restores the
            // bucket title, turns off fragment multi-select and zeroes the count. Outside that
            // mode it closes the activity.
            if (printDialog != null && printDialog.inMultiSelectMode()) {
                ((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleText);
                printDialog.setMultiSelectMode(true);
                fragment.setMultiSelect(false);
                selectedCount = 0;
            } else finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the print window itself are consumed so they do not reach the views behind
        // it.
        if (v == viewPrintWindow) return true;
        // While a tooltip is shown, any other touch just removes it and is consumed.
        if (myToolTipView != null) {
            myToolTipView.remove();
            myToolTipView = null;
            return true;
        }
        if (viewPrintWindow.getVisibility() != View.INVISIBLE) {
            View layout = viewPrintWindow;
            int y = (int) event.getY();
            int top = layout.getTop();
            int bottom = top + layout.getHeight();
            // A touch whose y falls between the window's top and bottom passes through. A touch
            // outside it slides the window away, hides it and is consumed.
            if (y >= layout.getTop() && y <= bottom) {

            } else {
                viewPrintWindow.startAnimation(slideUp);
                viewPrintWindow.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Lifecycle calls go to the dialog only in print mode, because printDialog is null in
        // result mode.
        if (printDialog!=null)printDialog.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (printDialog!=null)printDialog.onResume();
    }

    /**
     * Runs on the main thread and handles three what codes: a print start from the dialog, the
     * dialog switching to multi-select, and MESSAGE_PRINT when preparation ends.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PrintDialog.MESSAGE_PRINT_START) {

                // With nothing selected the start request is ignored and the progress view stays
                // hidden.
                if (selectedCount > 0) {
                    try {
                        // The dialog's print button is paused until MESSAGE_PRINT arrives, which
                        // blocks a second start while images are being prepared.
                        printDialog.setPausePrintButtonTemporarily(true);
                        // Prints go to the first device in the dialog's Wi-Fi list. An empty list
                        // throws here, and the catch below turns that into an error message.
                        device = printDialog.wifiDeviceList.get(0);

                        progressBar.setVisibility(View.VISIBLE);
                        Constants.setPrinterType(device.deviceType);
                        // The counter and list are reset for each start, so images from an earlier
                        // print attempt are not printed again.
                        resolutionAlertCounter = 0;
                        imagesToPrint.clear();
                        for (final GalleryItem item : images) {
                            if (!item.selected) continue;

                            // A shown warning adds the image later, once the user confirms it
                            if (Utils.showLowResolutionWarningIfApplicableWithCancel(GalleryBucketActivity.this,
                                    Uri.parse(Utils.getUriFromImageID(GalleryBucketActivity.this, item.id)), new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            if (msg.what == 0) {//OK selected
                                                imagesToPrint.add(item);
                                            }
                                            resolutionAlertCounter--;
                                        }
                                    })) {
                                // The warning's handler runs later on this same main thread, so
                                // its decrement always follows this increment. For example, two
                                // warnings raise the counter to 2, and it returns to 0 only after
                                // both are answered.
                                resolutionAlertCounter++;
                                continue;
                            }
                            imagesToPrint.add(item);
                        }
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls every millisecond until every shown warning has been
                                // answered. Images confirmed with OK (what 0) have been added to
                                // imagesToPrint by then, and cancelled ones have not.
                                while (resolutionAlertCounter > 0) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (Exception e) {
                                    }
                                }
                                doPrint();
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while starting reports arg1 = 1, which releases the print
                        // button and shows the error toast.
                        handler.obtainMessage(MESSAGE_PRINT, 1, 0).sendToTarget();
                    }
                }

            } else if (msg.what == PrintDialog.MESSAGE_MULTIPLESELECT) {
                String tipText = getString(R.string.photos_selected);
                if (tipText == null) tipText = "";
                ((TextView) findViewById(R.id.textview_titlebar_text)).setText(selectedCount + " " + tipText);
                fragment.setMultiSelect(true);
            } else if (msg.what == MESSAGE_PRINT) {
                // The button and progress view are restored before arg1 is checked, so they come
                // back on both success and failure.
                printDialog.setPausePrintButtonTemporarily(false);
                progressBar.setVisibility(View.GONE);
                if (msg.arg1 != 0) {
                    Toast.makeText(GalleryBucketActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // On success the user moves on to PrintStatus to follow the queued jobs.
                Intent intent = new Intent();
                intent.setClass(GalleryBucketActivity.this, PrintStatus.class);
                startActivity(intent);
            }
        }

    };

    /**
     * Runs the image preparation on a new thread because decoding, pixel loops and JPEG writing
     * are too slow for the UI thread. It ends by posting MESSAGE_PRINT, so the handler does the UI
     * work.
     */
    void doPrint() {
        try {

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        for (final GalleryItem item : imagesToPrint) {

                            // Each image gets its own temporary JPEG in the cache directory. This
                            // path is what is queued for printing, so the files are not reused
                            // between images.
                            File file = File.createTempFile("print", ".jpg", getCacheDir());
                            String uri = Utils.getUriFromImageID(GalleryBucketActivity.this, item.id);
                            // A non-zero border mode draws a white frame around the photo; mode 0
                            // only runs the plain print preparation.
                            if (printDialog.isPolaroidMode() != 0) {
                                if (Constants.useOldBorderMode) {

                                    int polaroidWidth = Constants.PRINT_POLAROID_WIDTH;
                                    int polaroidHeight = Constants.PRINT_POLAROID_HEIGHT;
                                    int polaroidLeft = Constants.PRINT_POLAROID_LEFT;
                                    int polaroidTop = Constants.PRINT_POLAROID_TOP;

                                    int newWidth = Constants.PRINT_WIDTH;
                                    int newHeight = Constants.PRINT_HEIGHT;
                                    boolean upright = false;
                                    // Portrait images, or any image on a square print size, keep
                                    // the configured layout. Landscape images swap the page size,
                                    // the photo-area size and the left/top offsets, so the layout
                                    // is rotated by a quarter turn.
                                    if (ImageUtils.isPortraitImage(getApplicationContext(), uri) ||(Constants.PRINT_WIDTH == Constants.PRINT_HEIGHT)  ) {
                                        upright = true;
                                    } else {
                                        newWidth = Constants.PRINT_HEIGHT;
                                        newHeight = Constants.PRINT_WIDTH;
                                        polaroidWidth = Constants.PRINT_POLAROID_HEIGHT;
                                        polaroidHeight = Constants.PRINT_POLAROID_WIDTH;
                                        int t = polaroidLeft;
                                        polaroidLeft = polaroidTop;
                                        polaroidTop = t;
                                    }


                                    // The source is decoded already scaled and rotated to the
                                    // photo-area size, so the crop below only has to center it.
                                    Bitmap large = LargeImageOpener.getScaledAndRotatedBitmap(getApplicationContext(), Uri.parse(uri), polaroidWidth, polaroidHeight, false);
                                    Log.d("test", "Preparing polaroid print 1: " + newWidth + ", " + newHeight + ", " + polaroidLeft + ", " + polaroidTop + ", " + large.getWidth() + ", " + large.getHeight() + ": " + polaroidWidth + "," + polaroidHeight);
                                    Bitmap b = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                                    Canvas c = new Canvas(b);
                                    c.drawColor(Color.WHITE);
                                    // For the upright dock case, the photo area is mirrored to the
                                    // opposite corner. For example, with a width of 640, a photo
                                    // width of 600 and a left offset of 30, the rectangle runs
                                    // from 10 to 610 instead of 30 to 630.
                                    Rect clipRect = new Rect(polaroidLeft, polaroidTop, polaroidLeft + polaroidWidth, polaroidTop + polaroidHeight);
                                    if (upright && Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
                                        clipRect = new Rect(newWidth - polaroidWidth - polaroidLeft, newHeight - polaroidHeight - polaroidTop, newWidth - polaroidLeft, newHeight - polaroidTop);
                                    }
                                    // The clip is set before both draws, so even the first offset
                                    // draw cannot paint outside the photo area, and the rest of
                                    // the page stays white.
                                    c.clipRect(clipRect);
                                    // Centered source rectangle of photo-area size. For example, a
                                    // 700-pixel-wide bitmap with a 600-pixel area gives a left of
                                    // 50 and a right of 650.
                                    Rect r = new Rect((large.getWidth() - polaroidWidth) / 2, (large.getHeight() - polaroidHeight) / 2, (large.getWidth() - polaroidWidth) / 2 + polaroidWidth, (large.getHeight() - polaroidHeight) / 2 + polaroidHeight);
                                    c.drawBitmap(large, polaroidLeft, polaroidTop, new Paint());
                                    Log.d("test", ":::: " + clipRect + " : " + r);
                                    c.drawBitmap(large, r, clipRect, new Paint());
                                    FileOutputStream out = new FileOutputStream(file);
                                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    b.recycle();
                                } else {

                                    Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);
                                    // preparePrint1 writes the full-size print to the temp file,
                                    // which is then decoded again so the border can be painted
                                    // over it.
                                    Utils.preparePrint1(uri, file.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(uri), Constants.sharpenMethod);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // The decoded bitmap must be mutable, because setPixel on an
                                    // immutable bitmap throws.
                                    options.inMutable = true;
                                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                                    int polaroidWidth = Constants.PRINT_POLAROID_WIDTH;
                                    int polaroidHeight = Constants.PRINT_POLAROID_HEIGHT;
                                    int polaroidLeft = Constants.PRINT_POLAROID_LEFT;
                                    int polaroidTop = Constants.PRINT_POLAROID_TOP;
                                    int newWidth = Constants.PRINT_WIDTH;
                                    int newHeight = Constants.PRINT_HEIGHT;
                                    if (ImageUtils.isPortraitImage(getApplicationContext(), uri) || (Constants.PRINT_WIDTH == Constants.PRINT_HEIGHT) ) {
                                        // On two printer models the photo area is moved by 10
                                        // pixels: to the right for upright images, and, because
                                        // left and top are swapped afterwards, upward for rotated
                                        // images.
                                        if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
                                            polaroidLeft = polaroidLeft + 10;
                                        }
                                    } else {
                                        polaroidWidth = Constants.PRINT_POLAROID_HEIGHT;
                                        polaroidHeight = Constants.PRINT_POLAROID_WIDTH;
                                        if (Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE || Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK) {
                                            polaroidLeft = polaroidLeft - 10;
                                        }
                                        int t = polaroidLeft;
                                        polaroidLeft = polaroidTop;
                                        polaroidTop = t;
                                    }

                                    // Paint everything outside the photo area white to form the border
                                    for (int i = 0; i < polaroidTop; i++) {
                                        for (int n = 0; n < b.getWidth(); n++) {
                                            b.setPixel(n, i, 0xffffffff);
                                        }
                                    }
                                    // Rows below the photo area are whitened. For example, with a
                                    // top of 30, a height of 500 and a bitmap height of 600, the
                                    // two row loops whiten rows 0 to 29 and 530 to 599.
                                    for (int i = polaroidTop + polaroidHeight; i < b.getHeight(); i++) {
                                        for (int n = 0; n < b.getWidth(); n++) {
                                            b.setPixel(n, i, 0xffffffff);
                                        }
                                    }
                                    // The column loops then whiten everything to the left and
                                    // right of the photo area over the full height, which
                                    // completes the frame.
                                    for (int i = 0; i < polaroidLeft; i++) {
                                        for (int n = 0; n < b.getHeight(); n++) {
                                            b.setPixel(i, n, 0xffffffff);
                                        }
                                    }
                                    for (int i = polaroidLeft + polaroidWidth; i < b.getWidth(); i++) {
                                        for (int n = 0; n < b.getHeight(); n++) {
                                            b.setPixel(i, n, 0xffffffff);
                                        }
                                    }

                                    // The bordered bitmap overwrites the same temp file that
                                    // preparePrint1 wrote, so only the framed version is queued.
                                    FileOutputStream out = new FileOutputStream(file);
                                    b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.close();
                                    b.recycle();
                                }
                            } else {

                                Log.d("test", "Preparing print with: " + Constants.PRINT_WIDTH + "x" + Constants.PRINT_HEIGHT);
                                Utils.preparePrint1(uri, file.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, Utils.getOrientation(uri), Constants.sharpenMethod);

                            }
                            // Each file is queued with the device chosen when printing started and
                            // the current border mode, so the print service can handle bordered
                            // output.
                            PrintService.addPrintJob(file.getAbsolutePath(), 1, device,printDialog.isPolaroidMode());
                        }
                        // An empty message has arg1 0, which the handler reads as success. It is
                        // sent only after every image has been queued.
                        handler.sendEmptyMessage(MESSAGE_PRINT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a print was not prepared: arg1 tells the handler
                        handler.obtainMessage(MESSAGE_PRINT, 1, 0).sendToTarget();
                    }
                }
            };
            // doPrint is already called from the waiting thread, yet it starts another thread of
            // its own, so the waiting thread ends as soon as this one is running.
            Thread thread = new Thread(r);
            thread.start();

        } catch (Exception e) {
        }
    }

    @Override
    public void printButtonPressedEvent() {
        // A press counts only while the dialog reports its print button enabled. It is routed
        // through the handler, so printing always starts on the main thread.
        if (printDialog.printButtonEnabled()) {
            handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
        }
    }

    @Override
    public void onVideostart(GalleryItem item) {

    }
}
