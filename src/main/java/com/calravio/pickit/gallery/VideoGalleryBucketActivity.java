/*
 * Shows one gallery bucket (a folder or a day) of images or videos through an embedded fragment,
 * and lets the user open items, toggle multi-select and print selected items to a Wi-Fi P2P
 * printer from a slide-down print window. onCreate reads the intent extras and starts the
 * fragment, which then calls back into onItemClick, onItemSelectionChanged and onVideostart. The
 * print window's printer status is refreshed by updateDeviceList, which runs from onResume, from
 * the print button, and from P2PService through a handler registered between onResume and onPause.
 * Printing runs on a worker thread that queues JPEG files, then posts MESSAGE_PRINT to the UI
 * handler.
 */
package com.calravio.pickit.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.VideoBucketViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.video.VideoViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoGalleryBucketActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener, GalleryFragmentInterface {

	/**
	 * Intent extra keys; onItemClick passes the same keys on to GalleryScrollActivity so it can
	 * reload the same set.
	 */
	public static final String BUCKET_NAME = "bucket_name";
    public static final String ID_NAME = "image_id"; 
    public static final String PARAMETER_NAME = "load_parameter";
    public static final String TYPE_NAME = "load_type";
    public static final String FLAG="Video_Or_Images";
    /**
     * Values for TYPE_NAME: LOAD_FOLDER starts the fragment in mode 2, and any other value starts
     * it in mode 3.
     */
    public static final int LOAD_FOLDER = 1;
    public static final int LOAD_DAY = 2;
    public static int LOAD_WHAT = 0;
    
	RelativeLayout progressBar = null;
	/**
	 * Last printer status shown in the print window; updateDeviceList redraws the window only when
	 * this changes or searchRetries runs out, and onClick uses it to decide what tapping the
	 * printer text does.
	 */
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	/**
	 * Countdown of updateDeviceList calls before an unchanged "multiple" or "not found" status is
	 * redrawn and its tooltip shown again.
	 */
	int searchRetries = 0;
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	/**
	 * Non-null while the printer chooser dialog is showing; updateDeviceList does nothing then, so
	 * p2pList, which the dialog indexes into, stays fixed.
	 */
	AlertDialog alert;
	/**
	 * Handler message code for a finished print run; a nonzero arg1 marks failure.
	 */
	static final int MESSAGE_PRINT = 5;
	/**
	 * When true, tapping an item returns its URI to the caller instead of opening a viewer.
	 */
	public boolean returnResult = false;

	ButtonWithText closeButton;
	ButtonWithText applyButton;
	ButtonWithText printButton;
	VideoBucketViewFragment fragment = null;
	boolean multiSelect = false;
	
	View viewPrintWindow;
	Animation slideDown;
	Animation slideUp;
	Button buttonPrint;
	Button buttonCancel;
	/**
	 * Holds WifiP2pDevice or P2PService.PrinterDevice entries, hence the Object element type.
	 */
	List<Object> p2pList;
	List<P2PService.PrinterDevice> wifiDeviceList;
	TextView textSelectedPrinter;
	ToolTipView myToolTipView;
	ToolTipRelativeLayout toolTipRelativeLayout;

    String titleText;
    int type;
    String parameter;
    TextView textCopiesNum;
    int selectedCount;
	/**
	 * Latest item list from the fragment; the print thread walks it for selected items.
	 */
	List<GalleryItem> images;
	 boolean isVideo;
	  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_bucket);
		closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
		applyButton.setOnClickListener(this);
		applyButton.setText("Multi Select");
		applyButton.replacePushPull(R.drawable.multi_selection_pull, R.drawable.multi_selection_push);
		// Builds with this app name never show the multi-select button.
		if (getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung"))
			applyButton.setVisibility(View.GONE);
		else
			applyButton.setVisibility(View.VISIBLE);
		printButton = (ButtonWithText) findViewById(R.id.btn_titlebar_print);
		printButton.setOnClickListener(this);
		
		viewPrintWindow = findViewById(R.id.layout_preview_printwindow);
		
		Context context = getApplicationContext();
		slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down_printwindow);
		slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up_printwindow);
		// The print window consumes its own touches (see onTouch) so they don't reach the views
		// behind it.
		viewPrintWindow.setOnTouchListener(this);
		buttonPrint = (Button) findViewById(R.id.button_print_preview_print);
		buttonPrint.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.button_print_preview_cancel);
		buttonCancel.setOnClickListener(this);
		textSelectedPrinter = (TextView) findViewById(R.id.text_selected_printer);
		textSelectedPrinter.setOnClickListener(this);
		
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		// Touches on the tooltip layout dismiss the tooltip or close the print window when outside
		// it.
		toolTipRelativeLayout.setOnTouchListener(this);
		
		// Keeps the title bar and tooltips drawn above the fragment.
		findViewById(R.id.layout_gallery_titlebar).bringToFront();
		toolTipRelativeLayout.bringToFront();

		//hide bottom status bar
		View v = findViewById(R.id.layout_titlebar_bottombar);
		v.setVisibility(View.GONE);
		findViewById(R.id.layout_copies).setVisibility(View.INVISIBLE);
		
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview);
		
		fragment = (VideoBucketViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		
		this.returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);
		if (this.returnResult)
			applyButton.setVisibility(View.GONE);
		type = getIntent().getIntExtra(TYPE_NAME, LOAD_FOLDER);
        parameter = getIntent().getStringExtra(PARAMETER_NAME);
        isVideo= getIntent().getBooleanExtra(FLAG,false);
        
        // Video buckets hide multi-select; INVISIBLE keeps the button's space in the layout,
        // unlike GONE.
        if(isVideo==true){
        	applyButton.setVisibility(View.INVISIBLE);
        }
        
        // Passes an empty string rather than null to the fragment and to later intents.
        if (parameter == null)
        	parameter = "";
    	if (type == LOAD_FOLDER)
    		fragment.startFor(2, this.parameter,isVideo);
    	else
    		fragment.startFor(3, this.parameter,isVideo);
        titleText = getIntent().getStringExtra(BUCKET_NAME);
        if (titleText == null)
        	titleText = "";
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(titleText);
	}

	

	@Override
	public void onClick(View v) {
		// Tapping the tooltip or the printer text acts on the current printer status.
		if (v == myToolTipView || v == textSelectedPrinter) {
			if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
				// No printer found: open the system Wi-Fi network picker.
				Intent connect = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				startActivity(connect);
			}
			else if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND) {
				if (p2pList != null) {
					List<String> itemList = new ArrayList<String>();
					// Each entry's name is read by trying the WifiP2pDevice cast first and falling
					// back to PrinterDevice when it throws.
					for (Object obj : p2pList) {
						try
						{
							itemList.add(((WifiP2pDevice) obj).deviceName);
						}
						catch (Exception e)
						{
							try
							{
								itemList.add(((P2PService.PrinterDevice) obj).deviceName);
							}
							catch (Exception ee)
							{}
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    			CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);  
					builder.setTitle(R.string.select_printer);  
					builder.setItems(items, new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int item) {  
							// Connect to the chosen entry and reset the status so the next update
							// redraws the window.
							P2PService.startConnection(p2pList.get(item));
							printerFound = PRINTER_FIND_STATUS_UNKNOWN;
						}  
					});
					alert = builder.create();
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() { 
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clearing the reference lets updateDeviceList refresh again.
							alert = null;
						}
					});
					alert.show();

					if (myToolTipView != null)
						myToolTipView.remove();
					myToolTipView = null;
				}
			}
		} 

		// Close leaves multi-select first; only a tap outside multi-select finishes the activity.
		if (v.getId() == R.id.btn_titlebar_close) {
			if (multiSelect) {
				multiSelect = !multiSelect;
				setMultiSelect();
			} else 
				finish();
		} else if (v.getId() == R.id.btn_titlebar_apply) {
		   multiSelect = !multiSelect;
		   setMultiSelect();
		} else if(v.getId()==R.id.btn_titlebar_print) {	
			// Slide the print window in and fill in printer status right away.
			viewPrintWindow.startAnimation(slideDown);
			viewPrintWindow.setVisibility(View.VISIBLE);
			updateDeviceList();
		}  else if(v.getId()==R.id.button_print_preview_cancel) {
			viewPrintWindow.startAnimation(slideUp);
			viewPrintWindow.setVisibility(View.INVISIBLE);
		}  else if(v.getId()==R.id.button_print_preview_print&&selectedCount>0) {	
			try {
				// Always prints to the first available device from the list updateDeviceList last
				// stored.
				final P2PService.PrinterDevice device = wifiDeviceList.get(0);
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					public void run() {
						try{
							// For each selected item: scale to the print size, write a JPEG at
							// quality 80 to a cache temp file, and queue one copy of it.
							for (GalleryItem item : images)
						    	  if (item.selected) {
						    		  File outfile = File.createTempFile("print", ".jpg", VideoGalleryBucketActivity.this.getCacheDir());
						    		  String imageUri = Utils.getUriFromImageID(VideoGalleryBucketActivity.this, item.id);
						    		  Bitmap bitmap = LargeImageOpener.getScaledAndRotatedBitmap(VideoGalleryBucketActivity.this, Uri.parse(imageUri), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, false);
						    		  FileOutputStream out = new FileOutputStream(outfile);
						    		  bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						    		  out.close();
						    		  bitmap.recycle();
						    		  PrintService.addPrintJob(outfile.getAbsolutePath(), 1, device, 0);
						    	  }
							// arg1 defaults to 0 here, which the handler reads as success.
							handler.sendEmptyMessage(MESSAGE_PRINT);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// a print was not prepared: arg1 tells the handler
							handler.obtainMessage(MESSAGE_PRINT, 1, 0).sendToTarget();
						}
					};
				}).start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Created with the activity on the UI thread, so messages from the print thread are handled
	 * there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_PRINT) {
				progressBar.setVisibility(View.GONE);
				// Failure: hide progress, show an error toast and skip the status screen.
				if (msg.arg1 != 0) {
					Toast.makeText(VideoGalleryBucketActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();
				intent.setClass(VideoGalleryBucketActivity.this, PrintStatus.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumed so touches inside the open window never reach the outside-tap check below.
		if (v == viewPrintWindow) {
			return true;
		}
		// Any other touch first just dismisses a showing tooltip.
		if (myToolTipView != null) {
			myToolTipView.remove();
			myToolTipView = null;
			return true;
		}
		if (viewPrintWindow.getVisibility() == View.INVISIBLE) {
			return false;
		}
		View v1 = viewPrintWindow;
		int mtop = v1.getTop();
		int y=(int) event.getY();
		int height = v1.getHeight();
	    // A touch above or below the window closes it; with top 400 and height 300, y = 350 or 750
	    // closes it, while y = 500 is left alone.
	    if (y < mtop || y > mtop + height) {
			viewPrintWindow.startAnimation(slideUp);
			viewPrintWindow.setVisibility(View.INVISIBLE);
	        return true;
	    }
		return false;
	}

	@Override
	public void onItemsLoaded() {
	}
	
	@Override
	public void onItemClick(GalleryItem item) {
		String imageUri = Utils.getUriFromImageID(this, item.id);
		Log.d("test", "Item selected:" + item.id + ", URI:" + imageUri);
		// Returning a result takes priority; otherwise the app-name check picks between the single
		// preview and the scrolling gallery.
		if (returnResult) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,imageUri);
			setResult(RESULT_OK,returnIntent);
			finish();
		} else if (this.getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung")) {
			Intent intent = new Intent();
			intent.setClass(this, PreviewActivity.class);
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,imageUri);
			startActivity(intent);			
		} else {
			Intent intent = new Intent();
			intent.setClass(this, GalleryScrollActivity.class);
			intent.putExtra(ID_NAME, item.id);
			intent.putExtra(TYPE_NAME, type);
			intent.putExtra(PARAMETER_NAME, parameter);
			intent.putExtra(BUCKET_NAME, titleText);
			startActivity(intent);
		}
	}

	@Override
	public void onFolderClick(GalleryItem item) {
	}
	
	/**
	 * Swaps the multi-select and print buttons; the title shows a zero selected count on entering
	 * and the bucket name, reread from the intent, on leaving.
	 */
	void setMultiSelect() {
		fragment.setMultiSelect(multiSelect);
		String bucketName = getIntent().getStringExtra(BUCKET_NAME);
		if (bucketName == null)
			bucketName = "";
		if (multiSelect) {
			applyButton.setVisibility(View.GONE);
			printButton.setVisibility(View.VISIBLE);
			String text = getString(R.string.photos_selected);
			if (text == null)
				text = "";
			((TextView) findViewById(R.id.textview_titlebar_text)).setText("0 " + text);
		} else {
			applyButton.setVisibility(View.VISIBLE);
			printButton.setVisibility(View.GONE);
			((TextView) findViewById(R.id.textview_titlebar_text)).setText(bucketName);
		}
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> items) {
		// The count is rebuilt from the whole list on every change rather than adjusted
		// incrementally.
		this.images = items;
		selectedCount = 0;
		for (GalleryItem item : items) 
    		if (item.selected)
    			selectedCount++;
		String selText = getString(R.string.photos_selected);
		if (selText == null)
			selText = "";
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(selectedCount + " " + selText);
	}
	
	/**
	 * Registered with P2PService only between onResume and onPause; each device-list change reruns
	 * the status update.
	 */
	Handler deviceListChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateDeviceList();
		}
	};
	
	void updateDeviceList()
	{

			// Skipped while the chooser dialog is open or the print window is hidden.
			if (alert == null && viewPrintWindow.getVisibility() == View.VISIBLE) {
				wifiDeviceList = P2PService.availableDevices;
				boolean connected = wifiDeviceList != null && wifiDeviceList.size() > 0;
				if (connected) {
					// The connected state is drawn once, on the transition, and clears any
					// leftover hint tooltip.
					if (printerFound != PRINTER_FIND_STATUS_FOUND) {
						printerFound = PRINTER_FIND_STATUS_FOUND;
						buttonPrint.setEnabled(true);
						buttonPrint.setText(getResources().getString(R.string.print));
						textSelectedPrinter.setText(wifiDeviceList.get(0).deviceName);
						if (myToolTipView != null) {
							myToolTipView.remove();
							myToolTipView = null;
						}
					}
				} else if (P2PService.widiConnectionInProgress){
					buttonPrint.setEnabled(false);
					textSelectedPrinter.setText(getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);
					if (myToolTipView != null)
					{
						myToolTipView.remove();
						myToolTipView = null;
					}
				} else if (P2PService.p2pList.size() > 0) {
					// With the counter reset to 3, an unchanged "multiple" status is redrawn on
					// the third call (3→2→1→0); the "not found" branch below does the same with 5.
					searchRetries--;
					p2pList = P2PService.p2pList;
					if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0)	{
						printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
						searchRetries = 3;
						buttonPrint.setEnabled(false);
						buttonPrint.setText("");
						textSelectedPrinter.setText(R.string.multiple_printers_available);
						String toolTipText = getString(R.string.multiple_connect_hint);
						// The hint's sample network name is adjusted to the current brand name
						// from P2PService.
						toolTipText = toolTipText.replace("Direct-PicKit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
						showToolTip(toolTipText, R.id.text_selected_printer);
					}
				} else {
					searchRetries--;
					if (printerFound != PRINTER_FIND_STATUS_NOTFOUND || searchRetries <= 0) {
						printerFound = PRINTER_FIND_STATUS_NOTFOUND;
						searchRetries = 5;
						buttonPrint.setEnabled(false);
						buttonPrint.setText("");
						textSelectedPrinter.setText(R.string.no_printers_found);
						showToolTip(getString(R.string.connect_to_wifi_hint), R.id.text_selected_printer);
					}
				}
			}
	}

	/**
	 * Replaces any showing tooltip with a new one anchored to the given view; its clicks go to
	 * onClick like the printer text.
	 */
	private void showToolTip(String text, int res) {
		if (myToolTipView != null)
		{
			myToolTipView.remove();
		}
		myToolTipView = null;
		ToolTip toolTip = new ToolTip()
		.withText(text)
		.withColor(0xFF91BE49)
		.withTextColor(Color.BLACK)
		.withAnimationType(ToolTip.AnimationType.FROM_TOP);
		myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(res));
		myToolTipView.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before pausing so device changes don't update the window while the activity
		// is in the background.
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registers for changes, then updates at once so the window reflects devices found while
		// paused.
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		updateDeviceList();
		
	}



	@Override
	public void onDayClick(GalleryItem gdItem) {
	}

	@Override
	public void onVideostart(GalleryItem item)
	{
		  final String path = item.path;
		  Log.e("Path in method","::"+path);
		 	try {
			 // fails (null player) when the file can't be played
			 MediaPlayer mp = MediaPlayer.create(this, Uri.parse(path));
	         // Reading the duration probes that the file opens; the player is released before the
	         // viewer starts.
	         mp.getDuration();
	         mp.release();
	         Intent intent = new Intent();
			 intent.setClass(this, VideoViewActivity.class);
			 // VideoViewActivity receives the path under the "Path" extra.
			 intent.putExtra("Path", path);
			 startActivity(intent);	
			 Log.e("Sucess", "true");
	        } catch (Exception e) {
	        	Log.e("error", "error in buket");
	             e.printStackTrace();
	              // Any failure while probing or launching shows a "Can't play this video" dialog
	              // instead.
	              new AlertDialog.Builder(this)
	                          .setMessage("Can't play this video")
	                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                                  public void onClick(DialogInterface dialog, int which) {
	                                  }
	                           })
	                          .setIcon(android.R.drawable.ic_dialog_alert)
	                          .show();
	        }
	}

}
