/*
 * Shows the device's videos in one of three views (by folder, by date, by month), each a fragment
 * swapped into the gallery placeholder, and switches between them through the three tab images or
 * swipe gestures. modeSelection records which view is shown so that SwipeDetected can work out the
 * next one. The fragments report user actions through GalleryFragmentInterface. Folder and day
 * picks open VideoGalleryBucketActivity, item clicks open a preview, and video starts open the
 * player. When launched with RETURN_IMAGE_SELECTION_RESULT, the screen acts as a picker. It hands
 * back a URI either straight from an item click or relayed from the bucket screen through
 * onActivityResult.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.VideoDateViewFragment;
import com.pelratia.gallery.VideoFolderViewFragment;
import com.pelratia.gallery.VideoMonthViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.video.VideoViewActivity;

import java.util.List;

public class VideoGalleryActivity extends PickitActivity
        implements GalleryFragmentInterface, RadioGroup.OnCheckedChangeListener
        , View.OnClickListener {
    /**
     * True when the caller wants a picked URI back. It is set from the launch Intent in onCreate
     * and read by the close button and by the day, folder and item click handlers.
     */
    public boolean returnResult;

    /**
     * Never shown on screen. It holds the id of the current mode (radio_folders, radio_date or
     * radio_month), which SwipeDetected reads back through getCheckedRadioButtonId.
     */
    RadioGroup modeSelection;
    TextView galleryModeTitle = null;

    LinearLayout folder;
    LinearLayout date;
    LinearLayout month;
    ImageView folderButton;
    ImageView dateButton;
    ImageView monthButton;
    /**
     * Coloured bars under the folder, date and month tabs. Each tab change leaves exactly one of
     * them visible, under the selected tab.
     */
    View radioView1;
    View radioView2;
    View radioView3;
    TextView textview_Videos;

    /**
     * Sets up the title bar with only the close action, starts in folder mode with matching tab
     * images and indicator, and reads the picker flag from the Intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ButtonWithText close = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        close.setOnClickListener(this);
        findViewById(R.id.btn_titlebar_apply).setVisibility(View.INVISIBLE);

        galleryModeTitle = (TextView) findViewById(R.id.textview_titlebar_text);
        galleryModeTitle.setText(R.string.gallery_title_folder);
        radioView1 = findViewById(R.id.radio_View1);
        radioView2 = findViewById(R.id.radio_View2);
        radioView3 = findViewById(R.id.radio_View3);
        radioView1.setVisibility(View.VISIBLE);
        radioView2.setVisibility(View.INVISIBLE);
        radioView3.setVisibility(View.INVISIBLE);
        folder = (LinearLayout) findViewById(R.id.LL_radio_Folder);
        date = (LinearLayout) findViewById(R.id.LL_radio_Date);
        month = (LinearLayout) findViewById(R.id.LL_radio_Month);


        // also when made again (rotation): PickitActivity saves no state, so no fragment comes back
        if (getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder) == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoFolderViewFragment())
                    .commit();


        folderButton = (ImageView) findViewById(R.id.radio_folders);
        dateButton = (ImageView) findViewById(R.id.radio_date);
        monthButton = (ImageView) findViewById(R.id.radio_month);
        folderButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        // The "pull" image marks the selected tab and "push" marks the others; onClick uses the
        // same scheme.
        folderButton.setImageResource(R.drawable.by_folder_btn_pull);
        dateButton.setImageResource(R.drawable.by_date_btn_push);
        monthButton.setImageResource(R.drawable.by_month_btn_push);
        // the shown view's tab for SwipeDetected (the layout's tabs are images, not a RadioGroup)
        modeSelection = new RadioGroup(this);
        // Starts the tracked mode at folders so it matches the folder fragment added above.
        modeSelection.check(R.id.radio_folders);

        // A missing extra gives false, so the screen only browses unless the caller asks for a
        // result.
        if (getIntent() != null) {
            returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);
        }
    }

    /**
     * Replaces the placeholder fragment and title to match the checked tab id. Any other id
     * changes nothing. The date view is always built with true.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.e("in change", "true");
        if (checkedId == R.id.radio_folders) {
            Log.e("in change", "1");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
            galleryModeTitle.setText(R.string.gallery_title_folder);

        } else if (checkedId == R.id.radio_date) {
            Log.e("in change", "2");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
            galleryModeTitle.setText(R.string.gallery_title_date);

        } else if (checkedId == R.id.radio_month) {
            Log.e("in change", "3");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
            galleryModeTitle.setText(R.string.gallery_title_month);
        }
    }

    // Cycles through folder, date and month views; direction codes 4 and 3 move opposite ways
    public void SwipeDetected(int swipeDirection) {
        // Example cycle: with the date view shown, direction 4 moves to folders and 3 moves to
        // month. Any other direction value leaves the view unchanged.
        int currentChecked = modeSelection.getCheckedRadioButtonId();
        // A swipe changes only the fragment, the title and modeSelection. Tab images, indicator
        // bars and tab clickability keep their previous state.
        if (swipeDirection == 4) {
            if (currentChecked == R.id.radio_folders) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
                galleryModeTitle.setText(R.string.gallery_title_month);
                // Checking the new id after the replace keeps modeSelection in step, so the next
                // swipe starts from the view now shown.
                modeSelection.check(R.id.radio_month);
            } else if (currentChecked == R.id.radio_date) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
                galleryModeTitle.setText(R.string.gallery_title_folder);
                modeSelection.check(R.id.radio_folders);

            } else if (currentChecked == R.id.radio_month) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
                galleryModeTitle.setText(R.string.gallery_title_date);
                modeSelection.check(R.id.radio_date);
            }
        } else if (swipeDirection == 3) {
            if (currentChecked == R.id.radio_folders) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
                galleryModeTitle.setText(R.string.gallery_title_date);
                modeSelection.check(R.id.radio_date);
            } else if (currentChecked == R.id.radio_date) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
                galleryModeTitle.setText(R.string.gallery_title_month);
                modeSelection.check(R.id.radio_month);
            } else if (currentChecked == R.id.radio_month) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
                galleryModeTitle.setText(R.string.gallery_title_folder);
                modeSelection.check(R.id.radio_folders);
            }
        }
    }

    /**
     * Handles the close button and the three tab images. The LL_radio_* ids only log.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_titlebar_close) {
            // In picker mode, closing reports RESULT_CANCELED so the caller sees that nothing was
            // picked.
            if (returnResult) setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.LL_radio_Folder) {
            Log.e("in change", "1");

        } else if (v.getId() == R.id.LL_radio_Date) {
            Log.e("in change", "2");
        } else if (v.getId() == R.id.LL_radio_Month) {
            Log.e("in change", "3");
        } else if (v.getId() == R.id.radio_folders) {
            Log.e("in radio folder", "true");
            // Keeps modeSelection in step with the tapped tab so a following swipe moves from the
            // right view.
            modeSelection.check(R.id.radio_folders);
            folderButton.setImageResource(R.drawable.by_folder_btn_pull);
            dateButton.setImageResource(R.drawable.by_date_btn_push);
            monthButton.setImageResource(R.drawable.by_month_btn_push);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoFolderViewFragment()).commit();
            galleryModeTitle.setText(R.string.gallery_title_folder);
            radioView1.setVisibility(View.VISIBLE);
            radioView1.setBackgroundColor(Color.parseColor("#3085DE"));
            radioView2.setVisibility(View.INVISIBLE);
            radioView3.setVisibility(View.INVISIBLE);
            // All three tabs stay disabled until the new fragment calls onItemsLoaded, so no
            // further tab change can start a replace while a view is still loading.
            folderButton.setClickable(false);
            dateButton.setClickable(false);
            monthButton.setClickable(false);
        } else if (v.getId() == R.id.radio_date) {
            Log.e("in radio date", "true");
            modeSelection.check(R.id.radio_date);
            folderButton.setImageResource(R.drawable.by_folder_btn_push);
            dateButton.setImageResource(R.drawable.by_date_btn_pull);
            monthButton.setImageResource(R.drawable.by_month_btn_push);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commit();
            galleryModeTitle.setText(R.string.gallery_title_date);
            radioView2.setVisibility(View.VISIBLE);
            radioView2.setBackgroundColor(Color.parseColor("#3085DE"));
            radioView1.setVisibility(View.INVISIBLE);
            radioView3.setVisibility(View.INVISIBLE);
            folderButton.setClickable(false);
            dateButton.setClickable(false);
            monthButton.setClickable(false);

        } else if (v.getId() == R.id.radio_month) {
            Log.e("in radio month", "true");
            modeSelection.check(R.id.radio_month);
            folderButton.setImageResource(R.drawable.by_folder_btn_push);
            dateButton.setImageResource(R.drawable.by_date_btn_push);
            monthButton.setImageResource(R.drawable.by_month_btn_pull);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, new VideoMonthViewFragment()).commit();
            galleryModeTitle.setText(R.string.gallery_title_month);
            radioView3.setVisibility(View.VISIBLE);
            radioView3.setBackgroundColor(Color.parseColor("#3085DE"));
            radioView1.setVisibility(View.INVISIBLE);
            radioView2.setVisibility(View.INVISIBLE);
            folderButton.setClickable(false);
            dateButton.setClickable(false);
            monthButton.setClickable(false);

        }


    }

    /**
     * Relays a pick made in VideoGalleryBucketActivity, which was started for result only in
     * picker mode, up to this activity's own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used when opening a bucket for selection
        if (requestCode == Constants.SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {

                try {
                    // A null data Intent throws here. The catch only prints it, leaving this
                    // activity open with no result set.
                    doReturnResult(data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Puts the URI under CAMERA_CAPTURE_FILE_URI, sets RESULT_OK and closes, so the caller
     * receives the pick. Both onItemClick and onActivityResult end here.
     */
    void doReturnResult(String uri) {
        Intent intentdata = new Intent();
        intentdata.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
        setResult(RESULT_OK, intentdata);
        finish();
    }

    /**
     * Opens the bucket screen for one day. It passes group.date as the load parameter and the
     * formatted date as the title, with Video_Or_Images set to true.
     */
    @Override
    public void onDayClick(GalleryItem group) {
        Intent intent = new Intent(this, VideoGalleryBucketActivity.class);
        intent.putExtra("load_type", VideoGalleryBucketActivity.LOAD_DAY);
        intent.putExtra("load_parameter", group.date);
        intent.putExtra("bucket_name", group.formattedDate);
        intent.putExtra("Video_Or_Images", true);

        if (!returnResult) {
            startActivity(intent);
        } else {
            // In picker mode, the bucket screen is told to return its pick, and SELECT_PHOTO
            // routes the answer back through onActivityResult.
            intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
            startActivityForResult(intent, Constants.SELECT_PHOTO);
        }
    }

    /**
     * Same flow as onDayClick, but it loads by folder using bucketID and shows the folder's
     * display name.
     */
    @Override
    public void onFolderClick(GalleryItem group) {
        Intent intent = new Intent(this, VideoGalleryBucketActivity.class);
        intent.putExtra("load_type", VideoGalleryBucketActivity.LOAD_FOLDER);
        intent.putExtra("load_parameter", group.bucketID);
        intent.putExtra("bucket_name", group.bucketDisplayName);
        intent.putExtra("Video_Or_Images", true);

        if (!returnResult) {
            startActivity(intent);
        } else {
            intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
            startActivityForResult(intent, Constants.SELECT_PHOTO);
        }
    }

    @Override
    public void onItemClick(GalleryItem item) {
        // The URI is built from the item's id before branching, so both the picker result and the
        // preview get the same value.
        String uri = Utils.getUriFromImageID(this, item.id);
        if (returnResult) {
            doReturnResult(uri);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, PreviewActivity.class);
            intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, uri);
            startActivity(intent);

        }

    }

    /**
     * Back leaves the activity's default canceled result in place, as the close button does in
     * picker mode.
     */
    public void onBackPressed() {
        super.onBackPressed();


    }

    /**
     * Plays the video from its file path rather than the id-based URI used by onItemClick, and
     * does this whether or not picker mode is on.
     */
    @Override
    public void onVideostart(GalleryItem item) {
        String uri = item.path;
        Intent intent = new Intent();
        intent.setClass(this, VideoViewActivity.class);
        intent.putExtra("Path", uri);
        startActivity(intent);
        Log.e("Sucess", "true");
    }

    /**
     * Called by the fragment once its items are loaded. It re-enables the tabs that onClick
     * disabled when it started the switch.
     */
    @Override
    public void onItemsLoaded() {
        folderButton.setClickable(true);
        dateButton.setClickable(true);
        monthButton.setClickable(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The selection list is not used here. Picks arrive through onItemClick and through the bucket
     * screens instead.
     */
    @Override
    public void onItemSelectionChanged(List<GalleryItem> selected) {

    }

}
