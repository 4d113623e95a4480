/*
 * Shows ID-photo templates in a grid and opens the editor for the one the user taps. onCreate
 * chooses the template JSON under the cache directory by printer mode and reads it on a worker
 * thread. The Handler then, on the main thread, either builds the grid adapter or shows a toast
 * and finishes. A tap stores the template in the static selectedCollage and starts
 * CollageLayoutActivity in ID-photo mode, which reads that field. When the editor returns
 * RESULT_OK, this screen returns RESULT_OK and closes as well.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.ScrollViewFragment;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.util.ArrayList;
import java.util.List;

public class CollageIDPhotoSelectActivity extends PickitActivity implements View.OnClickListener {
    GridView gridView;

    int buttonSize = 16, buttonMargin = 0;

    RelativeLayout progressBar;

    List<Button> bullets = new ArrayList<Button>();

    List<Collage> collages = new ArrayList<Collage>();

    int currentItemSelected = 0;

    static final int MESSAGE_JSON_LOADED = 0;

    static final int MESSAGE_JSON_LOAD_FAILED = 1;

    String collageFile = null;

    GridIdProofAdapter adapter;
    /**
     * Static handoff to CollageLayoutActivity. It must be set before that activity starts in
     * ID-photo mode, or that activity reports a load failure and closes.
     */
    public static Collage selectedCollage;

    /**
     * The grid height is only known after layout, so spacing is set here instead of in onCreate.
     * It is 4% of the height, so 1000 px gives 40 px, and it is recomputed on every focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.gridView != null) {
            this.gridView.setVerticalSpacing((int) (this.gridView.getHeight() * 0.04d));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_collage_idphotoselect);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_close)).setOnClickListener(this);
        this.gridView = (GridView) findViewById(R.id.Grid_edit_collage_idphotoselect);
        ((ButtonWithText) findViewById(R.id.btn_titlebar_apply)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textview_titlebar_text)).setText(R.string.idphoto);
        this.buttonSize = (int) getResources().getDimension(R.dimen.flipper_bullet_size);
        this.buttonMargin = (int) getResources().getDimension(R.dimen.flipper_bullet_space);
        this.progressBar = (RelativeLayout) findViewById(R.id.progress_preview_edit_collage_idphotoselect);
        // Square printer mode is checked first, then the dock and bolle printer models; every
        // other case uses the default collage folder.
        if (ScrollViewFragment.squarePrinterMode) {
            collageFile = getCacheDir() + "/collage_3inch/collage_id_photo/idphoto.json";
        } else if( Constants.currentPrinterModel == Constants.PRINTER_TYPE_DOCK || Constants.currentPrinterModel == Constants.PRINTER_TYPE_BOLLE){
            collageFile = getCacheDir() + "/collage_4inch/collage_id_photo/idphoto.json";
        }
        else{
            collageFile = getCacheDir() + "/collage/collage_id_photo/idphoto.json";
        }
        // The file read runs off the main thread. collages is filled on this worker thread, and
        // the main thread only reads it after the message arrives.
        new Thread(new Runnable() {
            public void run() {
                if (Collage.readFromJSON(CollageIDPhotoSelectActivity.this, CollageIDPhotoSelectActivity.this.collages, CollageIDPhotoSelectActivity.this.collageFile)) {
                    CollageIDPhotoSelectActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
                } else {
                    CollageIDPhotoSelectActivity.this.handler.sendEmptyMessage(MESSAGE_JSON_LOAD_FAILED);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the editor closes this screen; a cancel leaves the grid open so
        // another template can be picked.
        if (requestCode == Constants.LAUNCHING_COLLAGE_ACTIVITY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Created during field initialisation on the main thread, so the Handler is bound to the main
     * looper and handleMessage can touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_JSON_LOADED) {
                CollageIDPhotoSelectActivity.this.adapter = new GridIdProofAdapter(CollageIDPhotoSelectActivity.this, CollageIDPhotoSelectActivity.this.collages);
                CollageIDPhotoSelectActivity.this.gridView.setAdapter(CollageIDPhotoSelectActivity.this.adapter);
                CollageIDPhotoSelectActivity.this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                        // The adapter was built on this same list, so the grid position is used
                        // directly as the index.
                        CollageIDPhotoSelectActivity.selectedCollage = CollageIDPhotoSelectActivity.this.collages.get(position);
                        Log.e("SelectedCollage::", "::" + CollageIDPhotoSelectActivity.selectedCollage);
                        Intent intent = new Intent();
                        intent.setClass(CollageIDPhotoSelectActivity.this, CollageLayoutActivity.class);
                        intent.putExtra(Constants.COLLAGE_ID_PHOTO_MODE, true);
                        CollageIDPhotoSelectActivity.this.startActivityForResult(intent, Constants.LAUNCHING_COLLAGE_ACTIVITY);
                    }
                });
                CollageIDPhotoSelectActivity.this.progressBar.setVisibility(View.GONE);
            } else if (msg.what == MESSAGE_JSON_LOAD_FAILED) {
                Toast.makeText(CollageIDPhotoSelectActivity.this, "Error: failed to load json", Toast.LENGTH_SHORT).show();
                CollageIDPhotoSelectActivity.this.setResult(RESULT_CANCELED);
                CollageIDPhotoSelectActivity.this.finish();
            }
        }
    };

    public void onBackPressed() {
        super.onBackPressed();
    }
}
