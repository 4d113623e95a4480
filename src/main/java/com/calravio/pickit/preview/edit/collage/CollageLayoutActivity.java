/*
 * Collage editor screen. It loads the templates from the JSON file named in the intent, or, in
 * ID-photo mode, uses only the static selection from CollageIDPhotoSelectActivity. When there is
 * more than one template, it builds a footer with one icon button per template. Each selection is
 * passed to CollageFragment, which holds the collage being edited. Apply redraws that collage at
 * template resolution on a worker thread and writes it as a PNG to the temp collage path. The
 * Handler then finishes the screen with RESULT_OK, or with RESULT_CANCELED after an error toast.
 */
package com.calravio.pickit.preview.edit.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CollageLayoutActivity extends PickitActivity implements View.OnClickListener {
    CollageFragment collageFragment;

    RelativeLayout progressBar = null;

    static final int MESSAGE_JSON_LOADED = 0;

    static final int MESSAGE_JSON_LOAD_FAILED = 1;

    static final int MESSAGE_APPLY_SUCCESS = 2;

    static final int MESSAGE_APPLY_FAIL = 3;

    /**
     * Every template button gets this same id; onClick tells them apart by the Collage stored in
     * the tag.
     */
    static final int COLLAGE_BUTTON_ID = 1000;

    List<Collage> collages = new ArrayList<Collage>();

    boolean idPhotoMode = false;

    String collageFile = null;

    /**
     * Static, so its eight entries outlive any one instance of this activity.
     */
    public static String[] imagelist = new String[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_collage_layout);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_close)).setOnClickListener(this);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_apply)).setOnClickListener(this);
        this.progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_collage);
        this.collageFragment = (CollageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_collage_layout);
        // Without the ID-photo extra, the mode is false and the templates come from the JSON file
        // path extra. A missing path makes readFromJSON return false, and the screen then closes.
        if (getIntent() != null) {
            this.idPhotoMode = getIntent().getBooleanExtra(Constants.COLLAGE_ID_PHOTO_MODE, false);
            this.collageFile = getIntent().getStringExtra(Constants.COLLAGE_JSON_FILE);
        }
        if (this.idPhotoMode) {
            ((TextView) findViewById(R.id.textview_titlebar_text)).setText(R.string.idphoto);
        } else {
            ((TextView) findViewById(R.id.textview_titlebar_text)).setText(R.string.collage);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (!CollageLayoutActivity.this.idPhotoMode) {
                        if (Collage.readFromJSON(CollageLayoutActivity.this, CollageLayoutActivity.this.collages, CollageLayoutActivity.this.collageFile)) {
                            CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
                        } else {
                            CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
                        }
                    } else if (CollageIDPhotoSelectActivity.selectedCollage != null) {
                        CollageLayoutActivity.this.collages.add(CollageIDPhotoSelectActivity.selectedCollage);
                        CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
                    } else {
                        CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_JSON_LOADED) {
                // The footer is built only when there is more than one template. With one template
                // the footer scroll view is hidden and no buttons exist, so each imageButton stays
                // null.
                if (CollageLayoutActivity.this.collages.size() > 1) {
                    LinearLayout layout = (LinearLayout) CollageLayoutActivity.this.findViewById(R.id.layout_edit_collage_bottom);
                    int x = (int) CollageLayoutActivity.this.getResources().getDimension(R.dimen.title_btn_size);
                    final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(x, x);
                    buttonParams.setMargins(CollageLayoutActivity.this.dpToPixels(30), CollageLayoutActivity.this.dpToPixels(10), CollageLayoutActivity.this.dpToPixels(30), CollageLayoutActivity.this.dpToPixels(10));
                    // Each button cell is 90dp wide and fills the footer height, with layout
                    // weight 17.
                    final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(CollageLayoutActivity.this.dpToPixels(90), LinearLayout.LayoutParams.MATCH_PARENT, 17.0f);
                    for (final Collage collage : CollageLayoutActivity.this.collages) {
                        LinearLayout buttonLayout = new LinearLayout(CollageLayoutActivity.this);
                        buttonLayout.setLayoutParams(buttonLayoutParams);
                        final ImageButton imageButton = new ImageButton(CollageLayoutActivity.this);
                        imageButton.setAdjustViewBounds(true);
                        imageButton.setLayoutParams(buttonParams);
                        imageButton.setOnClickListener(CollageLayoutActivity.this);
                        imageButton.setBackgroundColor(Color.TRANSPARENT);
                        imageButton.setImageURI(Uri.fromFile(new File(collage.iconPull)));
                        imageButton.setTag(collage);
                        imageButton.setId(COLLAGE_BUTTON_ID);
                        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageButton.setPadding(0, 0, 0, 0);
                        // Shows the pressed icon on ACTION_DOWN and the released icon again on
                        // ACTION_UP or ACTION_CANCEL. It returns false so the click listener still
                        // receives the tap.
                        imageButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                if (action != MotionEvent.ACTION_DOWN) {
                                    if (action != MotionEvent.ACTION_UP) {
                                        if (action == MotionEvent.ACTION_CANCEL) {
                                            imageButton.setImageURI(Uri.fromFile(new File(collage.iconPull)));
                                        }
                                    } else {
                                        imageButton.setImageURI(Uri.fromFile(new File(collage.iconPull)));
                                    }
                                } else {
                                    imageButton.setImageURI(Uri.fromFile(new File(collage.iconPush)));
                                }
                                return false;
                            }
                        });
                        // Stores the button on its template so setCollage can switch highlight
                        // icons later.
                        collage.imageButton = imageButton;
                        buttonLayout.addView(imageButton);
                        layout.addView(buttonLayout);
                    }
                } else {
                    CollageLayoutActivity.this.findViewById(R.id.scroll_edit_collage_footer).setVisibility(View.GONE);
                }
                // The first template is shown when the screen opens.
                CollageLayoutActivity.this.setCollage(CollageLayoutActivity.this.collages.get(0));
                CollageLayoutActivity.this.progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_JSON_LOAD_FAILED) {
                Toast.makeText(CollageLayoutActivity.this, "Error: failed to load json", Toast.LENGTH_SHORT).show();
                CollageLayoutActivity.this.setResult(RESULT_CANCELED);
                CollageLayoutActivity.this.finish();
            } else if (msg.what == MESSAGE_APPLY_SUCCESS) {
                CollageLayoutActivity.this.progressBar.setVisibility(View.GONE);
                CollageLayoutActivity.this.setResult(RESULT_OK);
                CollageLayoutActivity.this.finish();
            } else if (msg.what == MESSAGE_APPLY_FAIL) {
                Toast.makeText(CollageLayoutActivity.this, "Error: could not apply result. Out of memory?", Toast.LENGTH_SHORT).show();
                CollageLayoutActivity.this.setResult(RESULT_CANCELED);
                CollageLayoutActivity.this.finish();
            }
        }
    };

    /**
     * When the footer exists, every button is reset to its released icon and the chosen one gets
     * its pressed icon. If the app name resource equals one specific string, each button's parent
     * cell is also painted white and the chosen one blue (48,133,222). The size check matters
     * because imageButton is only set when there are several templates. The fragment is updated in
     * every case.
     */
    void setCollage(Collage collage) {
        if (this.collages.size() > 1) {
            for (Collage ico : this.collages) {
                if (!getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
                    ico.imageButton.setImageURI(Uri.fromFile(new File(ico.iconPull)));
                } else {
                    ico.imageButton.setImageURI(Uri.fromFile(new File(ico.iconPull)));
                    ((LinearLayout) ico.imageButton.getParent()).setBackgroundColor(Color.rgb(255, 255, 255));
                }
            }
            if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
                collage.imageButton.setImageURI(Uri.fromFile(new File(collage.iconPush)));
                ((LinearLayout) collage.imageButton.getParent()).setBackgroundColor(Color.rgb(48, 133, 222));
            } else {
                collage.imageButton.setImageURI(Uri.fromFile(new File(collage.iconPush)));
            }
        }
        this.collageFragment.setCollage(collage);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.btn_titlebar_apply) {
            applyResult();
        }
        // This is a separate check, not part of the else-if chain above: template buttons are
        // matched by their shared id and the tag gives the chosen Collage.
        if (v.getId() == COLLAGE_BUTTON_ID) {
            setCollage((Collage) v.getTag());
        }
    }

    /**
     * Draws the fragment's current collage into a bitmap of the template size, off the main
     * thread. The views go into a detached RelativeLayout and are measured and laid out by hand,
     * because it never goes through a normal layout pass. The shared bitmap is recycled first to
     * free memory. ARGB_8888 uses 4 bytes per pixel, so 1200x1800 needs about 8.6 MB.
     */
    void applyResult() {
        this.progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.recycleSharedBitmap();
                    Collage collage = CollageLayoutActivity.this.collageFragment.collage;
                    Bitmap bitmap = Bitmap.createBitmap(collage.width, collage.height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    RelativeLayout relativeLayout = new RelativeLayout(CollageLayoutActivity.this);
                    relativeLayout.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    relativeLayout.setBackgroundColor(Color.TRANSPARENT);
                    for (Collage.Layer layer : collage.layers) {
                        // Layers without a chosen bitmap are skipped and stay transparent in the
                        // output.
                        if (layer.bitmap != null) {
                            // Free layers reverse calculateRelative to get template units from
                            // their edited screen geometry. With ratio 0.5 and xOffset 20,
                            // relativeCenter.x 170 gives (170-20)/0.5 = 300, and relativeWidth 200
                            // gives 400. The border size is divided by ratioW only.
                            if (collage.collageType == Collage.COLLAGE_TYPE_FREE) {
                                View border = new View(CollageLayoutActivity.this);
                                ImageView iv = new ImageView(CollageLayoutActivity.this);
                                int tw = (int) (layer.relativeWidth / collage.ratioW);
                                int th = (int) (layer.relativeHeight / collage.ratioH);
                                int cx = (int) ((layer.relativeCenter.x - collage.xOffset) / collage.ratioW);
                                int cy = (int) ((layer.relativeCenter.y - collage.yOffset) / collage.ratioH);
                                int bs = (int) (layer.borderSize / collage.ratioW);
                                iv.measure(tw, th);
                                border.measure(tw + (bs * 2), th + (bs * 2));
                                // Edges are center plus or minus half the size, using integer
                                // halves, so an odd width such as 401 spans only 400 pixels.
                                iv.layout(cx - (tw / 2), cy - (th / 2), cx + (tw / 2), cy + (th / 2));
                                border.layout((cx - (tw / 2)) - bs, (cy - (th / 2)) - bs, cx + (tw / 2) + bs, cy + (th / 2) + bs);
                                Utils.setViewRotation(iv, layer.angle);
                                Utils.setViewRotation(border, layer.angle);
                                iv.setImageBitmap(layer.bitmap);
                                border.setBackgroundColor(layer.borderColor);
                                // The border is added before the image, so it is drawn underneath
                                // and shows only as the rim around the photo. Both views have the
                                // same rotation.
                                relativeLayout.addView(border);
                                relativeLayout.addView(iv);
                            } else {
                                ZoomableImageView zv = new ZoomableImageView(CollageLayoutActivity.this);
                                zv.measure(layer.width, layer.height);
                                zv.layout(layer.center.x - (layer.width / 2), layer.center.y - (layer.height / 2), layer.center.x + (layer.width / 2), layer.center.y + (layer.height / 2));
                                zv.setImageBitmap(layer.bitmap);
                                Matrix m = ((ZoomableImageView) layer.bitmapView).getMatrix();
                                m.postScale(1.0f / collage.ratioW, 1.0f / collage.ratioH);
                                zv.setMatrix(m);
                                relativeLayout.addView(zv);
                            }
                        }
                    }
                    relativeLayout.draw(canvas);
                    File file = new File(Utils.getTempCollageFilePath(CollageLayoutActivity.this));
                    FileOutputStream stream = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.close();
                    CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_APPLY_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_APPLY_FAIL);
                } catch (Error e2) {
                    e2.printStackTrace();
                    CollageLayoutActivity.this.handler.sendEmptyMessage(MESSAGE_APPLY_FAIL);
                }
            }
        }).start();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 30dp gives 45.5,
     * which becomes 45, and 9dp gives 14.0, which becomes 14.
     */
    public int dpToPixels(int dp) {
        return (int) ((getResources().getDisplayMetrics().density * ((float) dp)) + 0.5f);
    }
}
