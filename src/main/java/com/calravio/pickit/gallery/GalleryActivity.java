/*
 * Shows the device gallery in one of three views, by folder, by date or by month, each a fragment
 * that this activity swaps into one placeholder and that calls back here through
 * GalleryFragmentInterface. The view changes on a tab image click, a swipe or a checked-change
 * event, and modeSelection records which view is shown so a swipe knows where to go next. A tab
 * click also locks all three tabs until the fragment reports onItemsLoaded. When started with
 * RETURN_IMAGE_SELECTION_RESULT true, a picked image's path goes back to the caller with RESULT_OK
 * and the activity finishes. Day and folder clicks then open GalleryBucketActivity for a result
 * that is passed up the same way; otherwise picks open PreviewActivity or GalleryBucketActivity
 * directly.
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

import com.pelratia.gallery.DateViewFragment;
import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.MonthViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.util.List;

public class GalleryActivity extends PickitActivity implements GalleryFragmentInterface, RadioGroup.OnCheckedChangeListener, View.OnClickListener{

	TextView textview_Videos;
	LinearLayout month, date, folder;
	RadioGroup modeSelection;
	TextView galleryModeTitle = null;
	ImageView folderButton,dateButton,monthButton;
	/**
	 * Colored indicators under the folder, date and month tabs; onCreate and each tab click leave
	 * just the one for the chosen view visible.
	 */
	View radioView1,radioView2,radioView3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_gallery);
		ButtonWithText button = (ButtonWithText) this.findViewById(R.id.btn_titlebar_close);
		button.setOnClickListener(this);
		// INVISIBLE keeps the apply button's space in the title bar, unlike GONE.
		View lastButton = this.findViewById(R.id.btn_titlebar_apply);
		lastButton.setVisibility(View.INVISIBLE);
		this.galleryModeTitle = (TextView)this.findViewById(R.id.textview_titlebar_text);
		// Starts in folder mode: the title, indicator, tab images and modeSelection set below all
		// match the FolderViewFragment placed in the placeholder.
		galleryModeTitle.setText(R.string.gallery_title_folder);
		radioView1 = findViewById(R.id.radio_View1);
		radioView2 = findViewById(R.id.radio_View2);
		radioView3 = findViewById(R.id.radio_View3);
		radioView1.setVisibility(View.VISIBLE);
		radioView2.setVisibility(View.INVISIBLE);
		radioView3.setVisibility(View.INVISIBLE);
		folder  = (LinearLayout) findViewById(R.id.LL_radio_Folder);
		date = (LinearLayout) findViewById(R.id.LL_radio_Date);
		month = (LinearLayout) findViewById(R.id.LL_radio_Month);
		// also when made again (rotation): PickitActivity saves no state, so no fragment comes back
		if (getSupportFragmentManager().findFragmentById(R.id.gallery_placeholder) == null) {
		    getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder, new FolderViewFragment())
		            .commit();
		}
		folderButton = (ImageView) findViewById(R.id.radio_folders);
		folderButton.setOnClickListener(this);
		dateButton = (ImageView) findViewById(R.id.radio_date);
		dateButton.setOnClickListener(this);
		monthButton = (ImageView) findViewById(R.id.radio_month);
		monthButton.setOnClickListener(this);
		
		// The pull image marks the active tab and push marks the others; onClick swaps them the
		// same way.
		folderButton.setImageResource(R.drawable.by_folder_btn_pull);
		dateButton.setImageResource(R.drawable.by_date_btn_push);
		monthButton.setImageResource(R.drawable.by_month_btn_push);
		// the shown view's tab for SwipeDetected (the layout's tabs are images, not a RadioGroup)
		modeSelection = new RadioGroup(this);
		// Checked before any swipe, so the first SwipeDetected reads folders instead of -1, which
		// would match no branch and do nothing.
		modeSelection.check(R.id.radio_folders);
		
		// Without an intent or without the extra, returnResult keeps its default false and picks
		// open screens instead of returning.
		Intent intent = getIntent();
		if (intent != null) {
			returnResult = intent.getBooleanExtra(
					Constants.RETURN_IMAGE_SELECTION_RESULT, false);
		}
	}
	/**
	 * True when the caller wants a picked image back; read once in onCreate, it decides in
	 * onClick, onDayClick, onFolderClick and onItemClick whether to return a result or keep
	 * browsing.
	 */
	public boolean returnResult;

	@Override
	public void onVideostart(GalleryItem item) {
	}
	
	/**
	 * Maps a checked id to its fragment and title; any id other than the three tab ids changes
	 * nothing. Tab images, indicators and clickability are left as they are.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.e("in change", "true");
		
		if(checkedId == R.id.radio_folders){
			Log.e("in change", "1");
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new FolderViewFragment())
		            .commit();
	        galleryModeTitle.setText(R.string.gallery_title_folder);
		}else if(checkedId == R.id.radio_date) { 
			Log.e("in change", "2");
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new DateViewFragment())
		            .commit();
	        galleryModeTitle.setText(R.string.gallery_title_date);
		}else if(checkedId == R.id.radio_month){
			Log.e("in change", "3");
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new MonthViewFragment())
		            .commit();
	        galleryModeTitle.setText(R.string.gallery_title_month);
		}
	}
	
	// Directions 4 and 3 cycle through the modes in opposite orders
	public void SwipeDetected(int direction) {
		// The current mode comes from modeSelection, so each branch must also check the new mode,
		// or the next swipe would start from the old one. Example: from folders, direction 4 shows
		// month and direction 3 shows date; any other direction changes nothing.
		int index = modeSelection.getCheckedRadioButtonId();
		if (direction == 4) {
			if(index == R.id.radio_folders){
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new MonthViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_month);
		    	modeSelection.check(R.id.radio_month);
			}else if(index == R.id.radio_date) { 
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new FolderViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_folder);
		    	modeSelection.check(R.id.radio_folders);
			}else if(index == R.id.radio_month){
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new DateViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_date);
		    	modeSelection.check(R.id.radio_date);
			}
		} else if (direction == 3) {
			if(index == R.id.radio_folders){
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new DateViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_date);
		    	modeSelection.check(R.id.radio_date);
			}else if(index == R.id.radio_date) { 
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new MonthViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_month);
	        	modeSelection.check(R.id.radio_month);
			}else if(index == R.id.radio_month){
				getSupportFragmentManager().beginTransaction()
			            .replace(R.id.gallery_placeholder,
			            		new FolderViewFragment())
			            .commit();
		        galleryModeTitle.setText(R.string.gallery_title_folder);
		    	modeSelection.check(R.id.radio_folders);
			}  
		}
	}

	/**
	 * Called by the fragment once its items are loaded; it lifts the lock set by each tab click,
	 * so the tabs work again.
	 */
	@Override
	public void onItemsLoaded() {
		folderButton.setClickable(true);
		dateButton.setClickable(true);
		monthButton.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		// RESULT_CANCELED is set only for a caller that asked for a result; otherwise the activity
		// finishes with whatever result it already had.
		if(v.getId() == R.id.btn_titlebar_close)
		{
			if(returnResult)
			{
				setResult(RESULT_CANCELED);
			}
			this.finish();
		}else if(v.getId() == R.id.LL_radio_Folder)
		{
			Log.e("in change", "1");
		}else if(v.getId() == R.id.LL_radio_Date)
		{
			Log.e("in change", "2");
		}else if(v.getId() == R.id.LL_radio_Month)
		{
			Log.e("in change", "3");
		}else if(v.getId() == R.id.radio_folders){
			Log.e("in radio folder", "true");
			modeSelection.check(R.id.radio_folders);
			folderButton.setImageResource(R.drawable.by_folder_btn_pull);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_push);
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new FolderViewFragment())
		            .commit();
	        galleryModeTitle.setText(R.string.gallery_title_folder);
	        radioView1.setVisibility(View.VISIBLE);
			radioView1.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView2.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			// No tab click is taken after this until the new fragment calls onItemsLoaded.
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		}else if(v.getId() == R.id.radio_date) { 
			Log.e("in radio date", "true");
			modeSelection.check(R.id.radio_date);
			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_pull);
			monthButton.setImageResource(R.drawable.by_month_btn_push);
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new DateViewFragment())
		            .commit();
	        galleryModeTitle.setText(R.string.gallery_title_date);
	        radioView2.setVisibility(View.VISIBLE);
			radioView2.setBackgroundColor(Color.parseColor("#3085DE"));
			radioView1.setVisibility(View.INVISIBLE);
			radioView3.setVisibility(View.INVISIBLE);
			folderButton.setClickable(false);
			dateButton.setClickable(false);
			monthButton.setClickable(false);
		}else if(v.getId() == R.id.radio_month){
			Log.e("in radio month", "true");
			modeSelection.check(R.id.radio_month);
			folderButton.setImageResource(R.drawable.by_folder_btn_push);
			dateButton.setImageResource(R.drawable.by_date_btn_push);
			monthButton.setImageResource(R.drawable.by_month_btn_pull);
			getSupportFragmentManager().beginTransaction()
		            .replace(R.id.gallery_placeholder,
		            		new MonthViewFragment())
		            .commit();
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the bucket screen started with SELECT_PHOTO is handled; a
		// cancel there leaves this gallery open with no result set.
		if(requestCode == Constants.SELECT_PHOTO && resultCode == RESULT_OK)
		{
			// If data is null or reading it throws, the exception is printed and the activity
			// stays open.
			try {
				String cameraUri = data
						.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
				doReturnResult(cameraUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Ends the pick by sending the path back under the same CAMERA_CAPTURE_FILE_URI key with
	 * RESULT_OK; a null path is passed on as is.
	 */
	void doReturnResult(String path)
	{
		Intent data = new Intent();
		data.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path);
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	@Override
	public void onItemSelectionChanged(List<GalleryItem> selection) {
	}
	@Override
	public void onDayClick(GalleryItem item) {
		// Opens the day's items in GalleryBucketActivity. In return mode the flag is passed on and
		// the screen is started for SELECT_PHOTO, so its pick comes back through onActivityResult
		// and then to this activity's caller.
		Intent intent = new Intent(this,GalleryBucketActivity.class);
		intent.putExtra("load_type", GalleryBucketActivity.LOAD_DAY);
		intent.putExtra("load_parameter", item.date);
		intent.putExtra("bucket_name", item.formattedDate);
		if(!returnResult)
		{
			startActivity(intent);
		}else
		{
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(intent, Constants.SELECT_PHOTO);
		}
	}
	@Override
	public void onFolderClick(GalleryItem item) {
		// Same flow as onDayClick, but keyed by folder: LOAD_FOLDER with the bucket id, and the
		// folder's display name as bucket_name.
		Intent intent = new Intent(this,GalleryBucketActivity.class);
		intent.putExtra("load_type", GalleryBucketActivity.LOAD_FOLDER);
		intent.putExtra("load_parameter", item.bucketID);
		intent.putExtra("bucket_name", item.bucketDisplayName);
		if(!returnResult)
		{
			startActivity(intent);
		}else
		{
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(intent, Constants.SELECT_PHOTO);
		}
	}
	@Override
	public void onItemClick(GalleryItem item) {
		// The path is built first because both branches need it. Return mode ends the activity
		// with it; otherwise PreviewActivity opens on it and this activity is not finished.
		String path = Utils.getUriFromImageID(this, item.id);
		if(returnResult)
		{
			doReturnResult(path);
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, PreviewActivity.class);
		intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path);
		this.startActivity(intent);
	}
	/**
	 * Back, resume and pause only defer to PickitActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
