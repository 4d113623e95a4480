/*
 * Lets the user fill in the text fields of a business-card template, previews them over the
 * template image, and renders the finished card into a PNG file whose path goes back to the caller
 * as the activity result. onCreate takes the template chosen on the select screen, builds one
 * bottom-bar button per text layer and starts loadBitmaps. loadBitmaps decodes the template
 * background and the user's photo on a worker thread, then posts message 0 so the handler lays out
 * scaled overlay views on the main thread. Each button opens a dialog that writes one txt* string
 * and refreshes the matching tv* view; those strings are the state shared by the dialogs,
 * getViewFromLayer and the vCard used for the QR code. apply redraws every layer at template
 * resolution on a worker thread, writes the PNG and posts MESSAGE_APPLY_FINISHED to return the
 * file.
 */
package com.calravio.pickit.preview.templates;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Editing screen for a BizCardTemplate. It is its own click listener for the title-bar close and
 * apply buttons and for every bottom-bar field button, which are told apart by the Tag set on
 * them.
 */
public class BizCardEditActivity extends PickitActivity implements OnClickListener {
    /**
     * Message code the apply worker posts once the rendered card has been written, so the handler
     * can return the file path and finish.
     */
    protected static final int MESSAGE_APPLY_FINISHED = 10;

    /**
     * Preview view for the picture layer; it is created once and then reused, so the zoom the user
     * sets is still there when apply copies its matrix.
     */
    ZoomableImageView pictureImageView;

    /**
     * Template being edited; its size, layer list and templateType drive layout, rendering and the
     * vCard content.
     */
    BizCardTemplate selectedTemplate;
    /**
     * URIs of the template background image and of the user's photo; the photo URI comes from the
     * launching intent.
     */
    Uri baseImageUri, originalImageUri;
    /**
     * Decoded bitmaps for those URIs, written on the loader thread and read on the main thread
     * after message 0.
     */
    Bitmap baseImageBitmap, originalBitmap;
    String tempImagePath;
    /**
     * Path of the PNG written by apply and returned in the result intent.
     */
    String resultFile;
    ImageView bizCardImageView, barcodeImageView;
    /**
     * Same list object as selectedTemplate.layerList; bottom-bar Tag positions index into it.
     */
    List<BizCardTemplate.Layer> layerList;
    LinearLayout bottomBarLayout;
    RelativeLayout mainLayout;
    /**
     * Overlay that is shown while images load or while apply renders, and hidden by the handler.
     */
    RelativeLayout progressBar = null;
    /**
     * Text the user has entered for each field; the empty string means nothing entered yet, which
     * makes dialogs show hints and previews show placeholder labels.
     */
    String txtname, txtJob, txtAddress, txtCompany, txtPhone, txtEmail, txtWebsite, txtId;
    /**
     * Most recently built preview view for each text field; getViewFromLayer reassigns these and
     * the dialogs update them in place, so a dialog can only refresh a field once the preview for
     * that field exists.
     */
    TextView tvName, tvJob, tvAddress, tvCompany, tvPhone, tvEmail, tvWebsite, tvId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bizcard_edit);

        // The template is handed over through a static field on the select activity instead of the
        // intent, so this screen depends on that selection having been made.
        if (BizCardSelectActivity.selectedTemplate != null)
            selectedTemplate = BizCardSelectActivity.selectedTemplate;

        // Sets the window's soft-input mode to hidden so the keyboard does not appear before a
        // dialog is opened.
        hideKeyboard();
        bottomBarLayout = (LinearLayout) findViewById(R.id.bottom_bar_layout);
        bizCardImageView = (ImageView) findViewById(R.id.imageview_bizcard_edit);
        mainLayout = (RelativeLayout) findViewById(R.id.layoutimageview);

        // Alias the template's layers so the bottom bar and onClick share one index space.
        layerList = selectedTemplate.layerList;
        ((ButtonWithText) findViewById(R.id.btn_titlebar_close)).setOnClickListener(this);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_apply)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textview_titlebar_text)).setText("");

        // Looked up before loading starts, because the handler hides this view when loading or
        // applying finishes.
        progressBar = (RelativeLayout) findViewById(R.id.progress_bizcard_edit);

        // Start every field as empty so the first dialog shows hints and the preview shows
        // placeholder labels.
        txtname = "";
        txtJob = "";
        txtAddress = "";
        txtCompany = "";
        txtPhone = "";
        txtEmail = "";
        txtWebsite = "";
        txtId = "";

        // The bottom bar is built synchronously from the layer list, while the images load in the
        // background and the overlays are added later by the handler.
        setupEditBottomBar();
        loadBitmaps();
    }

    /**
     * Handler created with the activity on the main thread, so all view work triggered from the
     * worker threads runs here. Code 0 means the bitmaps are loaded, code 1 returns tempImagePath,
     * MESSAGE_APPLY_FINISHED returns the rendered file, and any other code reports
     * ADJUST_OPERATION_FAIL.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                try {

                    // Builds the preview only when both the card view and the background bitmap
                    // are available.
                    if (bizCardImageView != null && baseImageBitmap != null) {
                        boolean isPortrait = ImageUtils.isPortraitImage(BizCardEditActivity.this, baseImageUri.getPath());
                        // The ratio is kept at 1 or below by inverting it for landscape templates:
                        // a 1050 x 600 template gives 1.75, which becomes 600 / 1050 ≈ 0.571.
                        float imageAspectRatio = (float) (selectedTemplate.width / (float) selectedTemplate.height);
                        if (imageAspectRatio > 1) {
                            imageAspectRatio = (float) (selectedTemplate.height / (float) selectedTemplate.width);
                        }

                        // Sizes the card view from the image orientation and that ratio; the
                        // resulting layout width and height are what every later scale factor is
                        // based on.
                        Utils.resizeViewAccodingToOrientation(BizCardEditActivity.this, bizCardImageView, isPortrait,
                                imageAspectRatio);
                        // The parent's current size is used to centre the card view inside it.
                        View vg = (View) bizCardImageView.getParent();
                        int pw = vg.getWidth();
                        int ph = vg.getHeight();

                        bizCardImageView.setImageBitmap(baseImageBitmap);
                        RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) bizCardImageView.getLayoutParams();
                        // Centring margins: a parent 1080 wide holding a card view 1000 wide gives
                        // mx = (1080 - 1000) / 2 = 40.
                        int mx = (pw - vlp.width) / 2;
                        int my = (ph - vlp.height) / 2;
                        vlp.leftMargin = mx;
                        vlp.topMargin = my;

                        // Factors that turn template pixel coordinates into preview pixels, such
                        // as 1000 / 1050 ≈ 0.952 for the width.
                        double widthRatio = (double) vlp.width / selectedTemplate.width;
                        double heightRatio = (double) vlp.height / selectedTemplate.height;

                        for (int i = 0; i < selectedTemplate.layerList.size(); i++) {
                            BizCardTemplate.Layer layer = selectedTemplate.layerList.get(i);

                            // A layer can carry an icon image as well as a text area; each gets
                            // its own view on mainLayout.
                            if (layer.icon != null) {
                                ImageView imageView = new ImageView(BizCardEditActivity.this);
                                File file = new File(layer.icon);
                                Uri fileuri = Uri.fromFile(file);
                                Bitmap bitmapForInsert = null;
                                InputStream fis = null;

                                // Loads the icon straight from the file path stored in the
                                // template.
                                fis = new FileInputStream(fileuri.getPath());
                                bitmapForInsert = BitmapFactory.decodeStream(fis);
                                fis.close();

                                imageView.setImageBitmap(bitmapForInsert);

                                // Places the icon centred in its box: a box from x 100 to 200 with
                                // iconWidth 60 gives 150 - 30 = 120 template pixels, and then 40 +
                                // 120 * 0.952 ≈ 154 preview pixels.
                                int x = (int) (((layer.iconTopLeftX + layer.iconBottomRightX) / 2) - (layer.iconWidth / 2));
                                int y = (int) (((layer.iconTopLeftY + layer.iconBottomRightY) / 2) - (layer.iconHeight / 2.0));
                                x = (int) (mx + (x * widthRatio));
                                y = (int) (my + (y * heightRatio));

                                // The icon's size is scaled by the same factors, so it keeps its
                                // share of the card.
                                int iw = (int) (((layer.iconWidth) * widthRatio));
                                int ih = (int) (((layer.iconHeight) * heightRatio));

                                RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(iw, ih);
                                ilp.leftMargin = x;
                                ilp.topMargin = y;

                                imageView.setLayoutParams(ilp);
                                mainLayout.addView(imageView);
                            }

                            // A zero layerWidth marks a layer that has only an icon and no content
                            // area.
                            if (layer.layerWidth != 0) {
                                // Same centring and scaling as for icons, applied to the layer's
                                // content box.
                                int x = (int) (((layer.layerTopLeftX + layer.layerBottomRightX) / 2) - (layer.layerWidth / 2));
                                int y = (int) (((layer.layerTopLeftY + layer.layerBottomRightY) / 2) - (layer.layerHeight / 2.0));
                                x = (int) (mx + (x * widthRatio));
                                y = (int) (my + (y * heightRatio));

                                int iw = (int) (((layer.layerWidth) * widthRatio));
                                int ih = (int) (((layer.layerHeight) * heightRatio));

                                RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(iw, ih);
                                ilp.leftMargin = x;
                                ilp.topMargin = y;

                                // Passes the scaled preview height so the text size matches the
                                // on-screen box; apply passes the template height instead.
                                View view = getViewFromLayer(layer, ih);
                                view.setLayoutParams(ilp);
                                mainLayout.addView(view);
                            }
                        }
                    }
                    // Hides the loading overlay once the overlays have been added.
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ex) {

                }
            } else if (msg.what == 1) {
                // Returns the temp image path as the result and closes the screen.
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, tempImagePath);
                setResult(RESULT_OK, intent);
                finish();
            } else if (msg.what == MESSAGE_APPLY_FINISHED) {
                // Detaches the background bitmap from the view before Utils.recycleSharedBitmap
                // runs, so the view no longer refers to a bitmap that call may release.
                bizCardImageView.setImageDrawable(null);
                Utils.recycleSharedBitmap();
                Intent intent = new Intent();
                intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
                setResult(RESULT_OK, intent);
                finish();
                progressBar.setVisibility(View.GONE);
            } else {
                // Any unknown message code ends the screen with the failure result code.
                setResult(Constants.ADJUST_OPERATION_FAIL);
                finish();
            }
        }
    };

    /**
     * Decodes both images off the main thread and signals completion with message 0; the handler
     * reads the fields written here.
     */
    void loadBitmaps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                baseImageUri = Uri.fromFile(new File(selectedTemplate.baseImage));
                // The background image is decoded through LargeImageOpener from the template's
                // baseImage file path.
                baseImageBitmap = LargeImageOpener.getBitmap(BizCardEditActivity.this, baseImageUri);

                if (getIntent() != null) {
                    // The user's photo comes from the TEMP_IMAGE_FILE_URI extra of the launching
                    // intent.
                    originalImageUri = Uri
                            .parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
                }

                // This photo fills the picture layer in the preview and in the rendered card.
                originalBitmap = Utils.getSharedBitmap(BizCardEditActivity.this, originalImageUri);

                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    // Bottom bar setup
    private void setupEditBottomBar() {

        // Adds one button for each layer except picture and barcode layers, which the user cannot
        // edit as text.
        for (int i = 0; i < layerList.size(); i++) {
            BizCardTemplate.Layer layer = layerList.get(i);

            if ((layer.type != BizCardLayerType.picture.ordinal()) && (layer.type != BizCardLayerType.barcode.ordinal())) {

                final Display display = getWindowManager().getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;

                // Each button is a fifth of the screen width, for example 1080 / 5 = 216 pixels.
                double width = screenWidth / 5;
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams((int) width, ViewGroup.LayoutParams.MATCH_PARENT);
                LinearLayout parentLayout = new LinearLayout(this);
                parentLayout.setLayoutParams(ll);
                // The tag records the layer type and its index in layerList, which is how onClick
                // finds the dialog and the layer to use.
                Tag tag = new Tag();
                tag.type = layer.type;
                tag.position = i;
                parentLayout.setTag(tag);
                parentLayout.setBackgroundColor(getResources().getColor(R.color.color_bottom_bar));
                parentLayout.setOnClickListener(this);

                TextView tv = new TextView(this);
                LinearLayout.LayoutParams tvllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                tvllp.setMargins(5, 5, 5, 5);
                tv.setLayoutParams(tvllp);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(15f);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setText(getTextFromType(layer.type));

                parentLayout.addView(tv);
                bottomBarLayout.addView(parentLayout);
            }
        }
    }


    /**
     * Maps a layer type to its button label, and returns null for a type that matches none of the
     * cases.
     */
    private String getTextFromType(int type) {
        if (type == BizCardLayerType.name.ordinal()) {
            return getString(R.string.biz_card_name);
        } else if (type == BizCardLayerType.job.ordinal()) {
            return getString(R.string.biz_card_job);
        } else if (type == BizCardLayerType.address.ordinal()) {
            // Every '1' is removed from the first-address-line string, so a label such as
            // "Address1" reads "Address" on the button.
            return getString(R.string.biz_card_address1).replace("1", "");
        } else if (type == BizCardLayerType.company.ordinal()) {
            return getString(R.string.biz_card_company);
        } else if (type == BizCardLayerType.phone.ordinal()) {
            return getString(R.string.biz_card_phone);
        } else if (type == BizCardLayerType.email.ordinal()) {
            return getString(R.string.biz_card_email);
        } else if (type == BizCardLayerType.website.ordinal()) {
            return getString(R.string.biz_card_website);
        } else if (type == BizCardLayerType.picture.ordinal()) {
            return "Pic";
        } else if (type == BizCardLayerType.barcode.ordinal()) {
            return "Barcode";
        } else if (type == BizCardLayerType.id.ordinal()) {
            return getString(R.string.biz_card_id);
        }
        return null;
    }


    /**
     * Bottom-bar buttons carry a Tag and are handled by layer type; the title-bar buttons have no
     * tag and fall through to the id checks. Each field tap opens its dialog, forces the keyboard
     * open and greys the tapped button; the dialog's dismiss listener undoes the last two.
     */
    public void onClick(final View v) {
        Tag tag = (Tag) v.getTag();

        if (tag != null && tag.type == BizCardLayerType.name.ordinal()) {
            showNameDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.job.ordinal()) {
            showJobDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.address.ordinal()) {
            showAddressDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.company.ordinal()) {
            showCompanyDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.phone.ordinal()) {
            showPhoneDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.email.ordinal()) {
            showEmailDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.website.ordinal()) {
            showWebsiteDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (tag != null && tag.type == BizCardLayerType.id.ordinal()) {
            showIdDialog(layerList.get(tag.position));
            showKeyboard();
            setSelection(v);
        } else if (v.getId() == R.id.btn_titlebar_close) {
            finish();
        } else if (v.getId() == R.id.btn_titlebar_apply) {
            apply();
        }
    }

    /**
     * Asks for the ID number and stores it with an "ID No. " prefix.
     */
    private void showIdDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle("Enter ID No.");

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
        if (txtId.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_id));
        } else {
            // Strips the prefix for editing by cutting after the first ". ": in "ID No. 42" it is
            // found at index 5, so the text from index 7, "42", is shown.
            String idWithoutPrefix = txtId.substring(txtId.indexOf(". ") + 2);
            edittext.setText(idWithoutPrefix);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prefix is added again on every OK, so the stored text and the preview always
                // carry exactly one prefix.
                txtId = "ID No. " + edittext.getText().toString();
                tvId.setText(txtId);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Runs on OK, on cancel and on a back-press dismissal alike, so the button highlight and
        // the keyboard are always reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Edits the address as three fields that are stored as one string joined by newlines.
     */
    private void showAddressDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_address);
        dialog.setTitle(getString(R.string.biz_card_address1).replace("1", ""));

        final EditText add1 = (EditText) dialog.findViewById(R.id.ed_add1);
        final EditText add2 = (EditText) dialog.findViewById(R.id.ed_add2);
        final EditText add3 = (EditText) dialog.findViewById(R.id.ed_add3);
        if (txtAddress.equalsIgnoreCase("")) {
            add1.setHint(getResources().getString(R.string.biz_card_address1));
            add2.setHint(getResources().getString(R.string.biz_card_address2));
            add3.setHint(getResources().getString(R.string.biz_card_pincode));
        } else {
            // The limit -1 keeps trailing empty parts, so "Main St\n\n" still splits into three
            // elements and indexes 0 to 2 exist.
            String addrArray[] = txtAddress.split("\n", -1);
            add1.setText(addrArray[0]);
            add2.setText(addrArray[1]);
            add3.setText(addrArray[2]);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields still add their newline, which keeps the three-part layout that
                // this dialog and getVCardText split on.
                txtAddress = add1.getText().toString() + "\n" + add2.getText().toString() + "\n"
                        + add3.getText().toString();
                tvAddress.setText(txtAddress);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Single-field dialog for the company; an empty entry returns the field to its hint and
     * placeholder state.
     */
    private void showCompanyDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle(getString(R.string.biz_card_company));

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
        if (txtCompany.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_company));
        } else {
            edittext.setText(txtCompany);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtCompany = edittext.getText().toString();
                tvCompany.setText(txtCompany);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Edits position and department as one string whose separator depends on how many lines the
     * job layer allows.
     */
    private void showJobDialog(final BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_job);
        dialog.setTitle(getString(R.string.biz_card_job));

        final EditText ed_job = (EditText) dialog.findViewById(R.id.ed_job);
        final EditText ed_dept = (EditText) dialog.findViewById(R.id.ed_dept);

        if (txtJob.equalsIgnoreCase("")) {
            ed_job.setHint(getResources().getString(R.string.biz_card_position));
            ed_dept.setHint(getResources().getString(R.string.biz_card_department));
        } else {
            // A one-line layer uses "/" and any other count uses a newline; both are literal in
            // the regex split, and -1 keeps an empty department, so "Manager/" gives ["Manager",
            // ""].
            String separator = "";
            if (layer.maxLines == 1) {
                separator = "/";
            } else {
                separator = "\n";
            }
            String jobArray[] = txtJob.split(separator, -1);
            ed_job.setText(jobArray[0]);
            ed_dept.setText(jobArray[1]);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins with "/" for one-line layers and with a newline for two-line layers, for
                // example "Manager/Sales" or "Manager\nSales".
                String separator = null;
                if (layer.maxLines == 1) {
                    separator = "/";
                } else if (layer.maxLines == 2) {
                    separator = "\n";
                }
                txtJob = ed_job.getText().toString() + separator + ed_dept.getText().toString();
                tvJob.setText(txtJob);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Single-field dialog for the name, which also becomes the N and FN entries of the vCard.
     */
    private void showNameDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle(getString(R.string.biz_card_name));

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
        if (txtname.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_name));
        } else {
            edittext.setText(txtname);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtname = edittext.getText().toString();
                tvName.setText(txtname);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Single-field dialog for the phone number, stored as typed.
     */
    private void showPhoneDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle(getString(R.string.biz_card_phone));

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);
        if (txtPhone.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_phone));
        } else {
            edittext.setText(txtPhone);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtPhone = edittext.getText().toString();
                tvPhone.setText(txtPhone);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Single-field dialog for the email address, stored as typed.
     */
    private void showEmailDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle(getString(R.string.biz_card_email));

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);

        if (txtEmail.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_email));
        } else {
            edittext.setText(txtEmail);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtEmail = edittext.getText().toString();
                tvEmail.setText(txtEmail);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Single-field dialog for the website, stored as typed.
     */
    private void showWebsiteDialog(BizCardTemplate.Layer layer) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bizcard_details);
        dialog.setTitle(getString(R.string.biz_card_website));

        final EditText edittext = (EditText) dialog.findViewById(R.id.ed_bizcard_dialog);

        if (txtWebsite.equalsIgnoreCase("")) {
            edittext.setHint(getResources().getString(R.string.biz_card_website));
        } else {
            edittext.setText(txtWebsite);
        }

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                txtWebsite = edittext.getText().toString();
                tvWebsite.setText(txtWebsite);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearSelection();
                hideKeyboard();
            }
        });

        dialog.show();
    }

    /**
     * Renders the finished card off screen at the background bitmap's full size, writes it as a
     * PNG and then posts MESSAGE_APPLY_FINISHED.
     */
    private void apply() {
        // Removes the preview overlays and shows the progress overlay while the worker thread
        // renders.
        mainLayout.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Copies the background into a mutable ARGB_8888 bitmap, because a Canvas can
                    // only draw onto a mutable bitmap.
                    Bitmap resultBitmap = Bitmap.createBitmap(baseImageBitmap).copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(resultBitmap);

                    int xCanvas = bizCardImageView.getLeft();
                    int yCanvas = bizCardImageView.getTop();

                    RelativeLayout rl = new RelativeLayout(BizCardEditActivity.this);
                    // The off-screen layout is never attached to a window, so it is sized by hand
                    // and every child below is measured and laid out explicitly before draw.
                    rl.layout(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());


                    // With both factors at 1, layers sit at their template pixel coordinates on
                    // the full-size background.
                    double widthRatio = 1;
                    double heightRatio = 1;

                    for (BizCardTemplate.Layer layer : selectedTemplate.layerList) {
                        // Insert Icon on BizCardLayout
                        if (layer.icon != null) {
                            int x1 = (int) (layer.iconTopLeftX * widthRatio);
                            int y1 = (int) (layer.iconTopLeftY * heightRatio);
                            int iw = (int) (((layer.iconWidth) * widthRatio));
                            int ih = (int) (((layer.iconHeight) * heightRatio));
                            ImageView imageView = new ImageView(BizCardEditActivity.this);

                            // Barcode icons get no file bitmap and stay empty, because the QR code
                            // is drawn by the layer's content view.
                            if (layer.type != BizCardLayerType.barcode.ordinal()) {
                                File file = new File(layer.icon);
                                Uri fileuri = Uri.fromFile(file);
                                Bitmap bitmapForInsert = null;
                                InputStream fis = null;

                                fis = new FileInputStream(fileuri.getPath());
                                bitmapForInsert = BitmapFactory.decodeStream(fis);
                                fis.close();

                                imageView.setImageBitmap(bitmapForInsert);
                            }
                            // Exact measure specs force the icon to its template size before it is
                            // laid out at its top-left corner.
                            imageView.measure(View.MeasureSpec.makeMeasureSpec(iw, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(ih, View.MeasureSpec.EXACTLY));
                            imageView.layout(x1, y1, x1 + iw, y1 + ih);
                            rl.addView(imageView);
                        }

                        if (layer.layerWidth != 0) {
                            int x1 = (int) (layer.layerTopLeftX * widthRatio);
                            int y1 = (int) (layer.layerTopLeftY * heightRatio);
                            int lw = (int) (((layer.layerWidth) * widthRatio));
                            int lh = (int) (((layer.layerHeight) * heightRatio));

                            // Text is sized from the layer's template height instead of the
                            // preview height used on screen.
                            int textSize = (int) layer.layerHeight;
                            // Calling this again also creates fresh text views and a new QR code
                            // from the current text, so the output holds the latest entries.
                            View view = getViewFromLayer(layer, textSize);

                            // The picture layer returns the cached preview view; a fresh view is
                            // built for output that copies the preview's transform so the saved
                            // crop follows what the user set.
                            if (view instanceof ZoomableImageView) {
                                ZoomableImageView destImageView = new ZoomableImageView(BizCardEditActivity.this);
                                destImageView.measure(lw, lh);
                                destImageView.layout(x1, y1, x1 + lw, y1 + lh);
                                destImageView.setImageBitmap(originalBitmap);
                                Matrix m = ((ZoomableImageView) view).getMatrix();
                                // Scales that transform from the preview view's size to the
                                // template box: a 300-pixel layer shown in a 150-pixel view gives
                                // sx = 2.
                                float sx =(float) (layer.layerWidth / pictureImageView.getWidth());
                                float sy = (float) (layer.layerHeight / pictureImageView.getHeight());
                                m.postScale(sx, sy);
                                destImageView.setMatrix(m);
                                rl.addView(destImageView);
                            } else {
                                // Other content views are forced to the exact size of their box
                                // and placed at its top-left corner.
                                view.measure(View.MeasureSpec.makeMeasureSpec(lw, View.MeasureSpec.EXACTLY),
                                        View.MeasureSpec.makeMeasureSpec(lh, View.MeasureSpec.EXACTLY));
                                view.layout(x1, y1, x1 + lw, y1 + lh);
                                rl.addView(view);
                            }
                        }
                    }


                    // Draws all children onto the canvas, which paints them onto resultBitmap,
                    // then detaches them from the temporary layout.
                    rl.draw(canvas);
                    rl.removeAllViews();

                    // The PNG goes to the temp preview path from Utils, and resultFile is what the
                    // handler returns.
                    resultFile = Utils.getTempPreviewFilePath(BizCardEditActivity.this);

                    FileOutputStream out = new FileOutputStream(resultFile);
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Posted after the try block, so the screen finishes even if rendering or writing
                // threw.
                handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
            }
        }).start();
    }

    /**
     * Builds the content view for one layer, with height as the pixel height of its box. Text
     * layers get a new TextView that also replaces the matching tv* field, picture layers reuse
     * one zoomable view, barcode layers get a fresh QR image, and an unmatched type gives null.
     */
    public View getViewFromLayer(BizCardTemplate.Layer layer, int height) {

        if (layer.type == BizCardLayerType.name.ordinal()) {
            tvName = new TextView(BizCardEditActivity.this);
            // Shows the localized placeholder label until the user enters a name.
            tvName.setText(txtname.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_name) : txtname);

            try {
                // Auto-sizing between 1 and the converted box height, with a fixed size as
                // fallback if the call throws; the later setTextSize splits the height across
                // maxLines, for example 18 sp across 2 lines gives 9 sp.
                tvName.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvName.setTextSize(pixelsToSp(this, height));
            }
            tvName.setTextColor(Color.BLACK);
            tvName.setGravity(getGravityFromLayer(layer));
            tvName.setMaxLines(layer.maxLines);
            tvName.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            // The layer's colour string, parsed with Color.parseColor, is applied after the black
            // default and decides the final colour.
            tvName.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
            tvName.setTypeface(typeface);

            // Dropping font padding lets the glyphs use the whole box height that the size was
            // computed from.
            tvName.setIncludeFontPadding(false);
            return tvName;
        } else if (layer.type == BizCardLayerType.job.ordinal()) {
            tvJob = new TextView(BizCardEditActivity.this);
            // The placeholder is the position label, because the job field holds position and
            // department together.
            tvJob.setText(txtJob.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_position) : txtJob);
            tvJob.setTextSize(pixelsToSp(this, height));

            try {
                tvJob.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvJob.setTextSize(pixelsToSp(this, height));
            }
            tvJob.setTextColor(Color.BLACK);
            tvJob.setGravity(getGravityFromLayer(layer));
            tvJob.setMaxLines(layer.maxLines);
            tvJob.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            tvJob.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
            tvJob.setTypeface(typeface);

            tvJob.setIncludeFontPadding(false);
            return tvJob;
        } else if (layer.type == BizCardLayerType.address.ordinal()) {
            tvAddress = new TextView(BizCardEditActivity.this);
            // The placeholder uses the same three-line shape as an entered address.
            tvAddress.setText(txtAddress.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_address1) + "\n"
                    + getResources().getString(R.string.biz_card_address2) + "\n"
                    + getResources().getString(R.string.biz_card_pincode)
                    : txtAddress);
            tvAddress.setMaxLines(layer.maxLines);
            try {
                // The address divides the maximum auto-size by maxLines, so three lines fit inside
                // the box height.
                tvAddress.setAutoSizeTextTypeUniformWithConfiguration(1, (int) (pixelsToSp(this, height) / layer.maxLines), 1, 1);
            } catch (Exception e) {
                tvAddress.setTextSize(pixelsToSp(this, height));
            }
            tvAddress.setGravity(getGravityFromLayer(layer));
            tvAddress.setTextColor(Color.BLACK);
            tvAddress.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/arial.ttf");
            tvAddress.setTypeface(typeface);

            tvAddress.setIncludeFontPadding(false);
            return tvAddress;
        } else if (layer.type == BizCardLayerType.company.ordinal()) {
            tvCompany = new TextView(BizCardEditActivity.this);
            tvCompany.setText(txtCompany.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_company) : txtCompany);
            try {
                tvCompany.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvCompany.setTextSize(pixelsToSp(this, height));
            }

            tvCompany.setTextColor(Color.BLACK);
            tvCompany.setGravity(getGravityFromLayer(layer));
            tvCompany.setMaxLines(layer.maxLines);
            tvCompany.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            tvCompany.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
            tvCompany.setTypeface(typeface);

            tvCompany.setIncludeFontPadding(false);
            return tvCompany;
        } else if (layer.type == BizCardLayerType.phone.ordinal()) {
            tvPhone = new TextView(BizCardEditActivity.this);
            tvPhone.setText(txtPhone.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_phone) : txtPhone);
            try {
                tvPhone.setAutoSizeTextTypeUniformWithConfiguration(1, (int) pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvPhone.setTextSize(pixelsToSp(this, height));
            }

            tvPhone.setTextColor(Color.BLACK);
            tvPhone.setMaxLines(layer.maxLines);
            tvPhone.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            tvPhone.setGravity(getGravityFromLayer(layer));
            tvPhone.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
            tvPhone.setTypeface(typeface);

            tvPhone.setIncludeFontPadding(false);
            return tvPhone;
        } else if (layer.type == BizCardLayerType.email.ordinal()) {
            tvEmail = new TextView(BizCardEditActivity.this);
            tvEmail.setText(txtEmail.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_email) : txtEmail);
            try {
                tvEmail.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvEmail.setTextSize(pixelsToSp(this, height));
            }

            tvEmail.setTextColor(Color.BLACK);
            tvEmail.setGravity(getGravityFromLayer(layer));
            tvEmail.setTextColor(Color.parseColor(layer.textColor));
            tvEmail.setMaxLines(layer.maxLines);
            tvEmail.setTextSize(pixelsToSp(this, height) / layer.maxLines);

            Typeface typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/arial.ttf");
            tvEmail.setTypeface(typeface);

            tvEmail.setIncludeFontPadding(false);
            return tvEmail;
        } else if (layer.type == BizCardLayerType.website.ordinal()) {
            tvWebsite = new TextView(BizCardEditActivity.this);
            tvWebsite.setText(txtWebsite.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_website) : txtWebsite);
            try {
                tvWebsite.setAutoSizeTextTypeUniformWithConfiguration(1, (int)pixelsToSp(this, height), 1, 1);
            } catch (Exception e) {
                tvWebsite.setTextSize(pixelsToSp(this, height));
            }

            tvWebsite.setTextColor(Color.BLACK);
            tvWebsite.setMaxLines(layer.maxLines);
            tvWebsite.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            tvWebsite.setGravity(getGravityFromLayer(layer));
            tvWebsite.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
            tvWebsite.setTypeface(typeface);
            tvWebsite.setIncludeFontPadding(false);
            return tvWebsite;
        } else if (layer.type == BizCardLayerType.picture.ordinal()) {
            // Returning the existing view keeps its zoom and pan between preview and apply.
            if (pictureImageView != null)
                return pictureImageView;

            pictureImageView = new ZoomableImageView(BizCardEditActivity.this);
            // Shows the user's photo, which apply also uses for the output view.
            pictureImageView.setImageBitmap(originalBitmap);
            pictureImageView.setDefaultScale(2);

            return pictureImageView;
        } else if (layer.type == BizCardLayerType.barcode.ordinal()) {
            // A new QR view is built each time, so it encodes the text entered so far; the preview
            // is not regenerated when a dialog changes a field.
            barcodeImageView = new ImageView(this);
            // The black background shows behind the code, and it is all that shows if
            // generateQrCode returned null.
            barcodeImageView.setBackgroundColor(Color.BLACK);
            barcodeImageView.setImageBitmap(generateQrCode());
            return barcodeImageView;
        } else if (layer.type == BizCardLayerType.id.ordinal()) {
            // The ID layer uses a fixed size only, with no auto-sizing, and the size is then
            // divided by maxLines.
            tvId = new TextView(BizCardEditActivity.this);
            tvId.setText(txtId.equalsIgnoreCase("") ? getResources().getString(R.string.biz_card_id) : txtId);
            tvId.setTextSize(pixelsToSp(this, height));

            tvId.setTextColor(Color.BLACK);
            tvId.setGravity(getGravityFromLayer(layer));
            tvId.setMaxLines(layer.maxLines);
            tvId.setTextSize(pixelsToSp(this, height) / layer.maxLines);
            tvId.setTextColor(Color.parseColor(layer.textColor));

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
            tvId.setTypeface(typeface);

            tvId.setIncludeFontPadding(false);

            return tvId;
        }
        return null;
    }

    /**
     * Converts a pixel height to a scaled text size, scaled down by 0.9 to leave room in the box:
     * 60 px at a scaledDensity of 3 gives 60 / 3 * 0.9 = 18.
     */
    public static float pixelsToSp(Context context, float px) {
        return (float)(px / context.getResources().getDisplayMetrics().scaledDensity * 0.9);
    }

    /**
     * Forces the soft keyboard open so the dialog field can be typed into straight away.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Keeps the keyboard hidden through the window's soft-input mode; it is called on start and
     * whenever a dialog is dismissed.
     */
    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Encodes the current vCard text as a 400-pixel QR code; if encoding throws, the error is
     * printed and null is returned.
     */
    public Bitmap generateQrCode() {

        String myData = getVCardText();
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myData, null, "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(), 400);
        Bitmap bitmap = null;
        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * A textAlignment of 0 aligns text left, and any other value aligns it right; text is always
     * centred vertically.
     */
    public int getGravityFromLayer(BizCardTemplate.Layer layer) {
        if (layer.textAlignment == 0) {
            return Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else {
            return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        }
    }

    /**
     * Set on each bottom-bar button: type picks the dialog and position indexes layerList for the
     * layer passed to it.
     */
    class Tag {
        int type;
        int position;
    }

    /**
     * Returns every bottom-bar button to the bar colour; all children added in setupEditBottomBar
     * are LinearLayouts.
     */
    public void clearSelection() {
        int childCount = bottomBarLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = bottomBarLayout.getChildAt(i);

            if (view instanceof LinearLayout) {
                view.setBackgroundColor(getResources().getColor(R.color.color_bottom_bar));
            }
        }
    }

    /**
     * Marks the tapped button grey until the dialog it opened is dismissed.
     */
    public void setSelection(View view) {
        view.setBackgroundColor(Color.GRAY);
    }

    /**
     * Layer types as stored in the template. The code compares layer.type with ordinal(), so each
     * declared value must stay equal to its position in this list for getValue, fromInt and those
     * comparisons to agree.
     */
    enum BizCardLayerType {
        name(0),
        job (1),
        address(2),
        company(3),
        phone (4),
        email(5),
        website (6),
        picture(7),
        barcode(8),
        id(9);

        private int _value;

        BizCardLayerType(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear search by the stored value; returns null when no constant matches.
         */
        public static BizCardLayerType fromInt(int value) {
            BizCardLayerType[] values = BizCardLayerType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].getValue() == value) {
                    return values[i];
                }
            }
            return null;
        }
    }

    /**
     * Builds a vCard 3.0 with CRLF line endings from the entered text, for the QR code. Empty
     * fields still produce their lines with empty values.
     */
    public String getVCardText() {
        StringBuilder craftedVCard = new StringBuilder();

        craftedVCard.append("BEGIN:VCARD\r\n");
        craftedVCard.append("VERSION:3.0\r\n");
                /* Full name */
        craftedVCard.append("N:" + txtname + "\r\n");
        // The same name text fills both the structured N entry and the display FN entry.
        craftedVCard.append("FN:" + txtname + "\r\n");

        /* Organisation */
        craftedVCard.append("ORG:" + txtCompany + "\r\n");

        /* Title */
        craftedVCard.append("TITLE:" + txtJob.replace("\n", "\\n") + "\r\n");

        int templateType = selectedTemplate.templateType;
        // Phone, address, email and URL entries are added only for templateType 0; other templates
        // encode just name, organisation and title.
        if (templateType == 0) {
            craftedVCard.append("TEL;TYPE=WORK,VOICE:" + txtPhone + "\r\n");

            // The ADR line is skipped while no address has been entered; otherwise its three parts
            // go into the street, locality and region positions after two empty leading
            // components.
            if (!txtAddress.equalsIgnoreCase("")) {
                String addrArray[] = txtAddress.split("\n", -1);
                craftedVCard.append("ADR;TYPE=WORK:;;" + addrArray[0] + ";" + addrArray[1] + ";" + addrArray[2] + "\r\n");
            }

            craftedVCard.append("EMAIL;TYPE=WORK,INTERNET:" + txtEmail + "\r\n");
            craftedVCard.append("URL;TYPE=WORK,INTERNET:" + txtWebsite + "\r\n");
        }

        craftedVCard.append("END:VCARD\r\n");

        return craftedVCard.toString();
    }
}
