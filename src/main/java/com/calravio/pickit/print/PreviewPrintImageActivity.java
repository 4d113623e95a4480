/*
 * Shows a preview of an image passed by URI, lets the user choose 1 to 10 copies, and queues a
 * print job for the first available printer. The bitmap is decoded on a background thread and
 * handed to the ImageView on the UI thread. Printer state comes from P2PService's shared lists:
 * deviceListChangedHandler is registered in onCreate and unregistered in onDestroy, and each
 * message re-runs updateDeviceList, which sets the print button, the printer label and a hint
 * tooltip. Printing re-encodes the image into a cache file on a worker thread, then a main-thread
 * handler opens PrintStatus or shows an error toast.
 */
package com.calravio.pickit.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreviewPrintImageActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener{
	ImageView imageView;
	Button buttonPrint, buttonCancel;
	
	TextView textSelectedPrinter, textCopiesNum;
	/**
	 * Values for printerFound; updateDeviceList changes the UI only when this status changes or
	 * searchRetries runs out.
	 */
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	
	
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	/**
	 * Countdown that makes an unchanged no-printer state re-show its hint. After NOTFOUND it is
	 * set to 5, so four more NOTFOUND updates bring it to 1 with no UI change, and the fifth
	 * brings it to 0 and refreshes the hint.
	 */
	int searchRetries = 0;
	public String[] classData = { "No printers found" };

	/**
	 * Points at P2PService.availableDevices, not a copy; printing always uses element 0.
	 */
	List<P2PService.PrinterDevice> wifiDeviceList;
	/**
	 * Holds WifiP2pDevice or PrinterDevice objects, so names are read by trying each cast.
	 */
	List<Object> p2pList;

	/**
	 * Kept between 1 and 10 by the plus and minus buttons.
	 */
	private int copiesNum = 1;
	
	public Activity act = this;

	ToolTipRelativeLayout toolTipRelativeLayout;
	ToolTipView myToolTipView;
	
	/**
	 * Non-null while the printer choice dialog is open; updateDeviceList does nothing then, so the
	 * lists behind the dialog's items are not refreshed while it shows.
	 */
	AlertDialog alert;

	/**
	 * Used only for display; printing decodes the file again from originalUri's path.
	 */
	Bitmap originalBitmap;
	Uri originalUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_print_image);

		textSelectedPrinter = (TextView) findViewById(R.id.text_selected_printer);
		textCopiesNum = (TextView) findViewById(R.id.text_copies_num);
		textCopiesNum.setText("" + copiesNum);
		imageView = (ImageView) findViewById(R.id.imageview_previewPrintImage);

		((Button) findViewById(R.id.plus_copies)).setOnClickListener(this);

		((Button) findViewById(R.id.minus_copies)).setOnClickListener(this);

		buttonPrint = (Button) findViewById(R.id.button_print_preview_print);
		buttonPrint.setOnClickListener(this);

		buttonCancel = (Button) findViewById(R.id.button_print_preview_cancel);
		buttonCancel.setOnClickListener(this);
		
		// Registered before the first updateDeviceList call so later list changes also refresh the
		// UI.
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		toolTipRelativeLayout.setOnTouchListener(this);
		
		textSelectedPrinter.setOnClickListener(this);
		
		myToolTipView = null;
		alert = null;
		
		updateDeviceList();
		
        if(getIntent() != null) {
			originalUri = Uri.parse(getIntent().getStringExtra("originalUri"));

			// Large images are decoded off the main thread; the view is only touched inside
			// runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LargeImageOpener largeImageOpener = new LargeImageOpener(PreviewPrintImageActivity.this);
						originalBitmap = largeImageOpener.openImage(originalUri);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(imageView != null) {
									imageView.setPadding(0, 0, 0, 0);
									imageView.setImageBitmap(originalBitmap);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}}).start();
        }
	}


	@Override
	public void onClick(View v) {
		// The tooltip and the printer label share this branch; what it does depends on the current
		// search status.
		if(v == myToolTipView || v == textSelectedPrinter) {
			if(printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null)
			{
				List<String> list = new ArrayList<String>();
				// Names are collected in p2pList order, so dialog item positions match list
				// indexes for these two types.
				for(Object obj: p2pList) {
					try {
						WifiP2pDevice pd = (WifiP2pDevice)obj;
						list.add(pd.deviceName);
					} catch(Exception e) {
						// this is not a p2p device
						try {
							P2PService.PrinterDevice pd = (P2PService.PrinterDevice)obj;
							list.add(pd.deviceName);
						} catch(Exception e1) {
							// this is not a printer device
						}
					}
				}

		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        CharSequence[] cs = list.toArray(new CharSequence[list.size()]);

		        builder.setTitle(R.string.select_printer);

		        builder.setItems(cs, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
		            	// Resetting the status to UNKNOWN forces the next update to redraw the
		            	// label, button and tooltip.
		            	P2PService.startConnection(p2pList.get(item));
		            	printerFound = PRINTER_FIND_STATUS_UNKNOWN;
		            }
		        });

		        alert = builder.create();
		        
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    	// Clearing this lets updateDeviceList resume after the dialog closes.
                    	alert = null;
                    }
                });

		        alert.show();
		        if(myToolTipView != null)
		        	myToolTipView.remove();
		        myToolTipView = null;

			} else if(printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
				// this is to connect to a wifi access point
				Intent intent = new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
		        // With no printers found, the user is sent to the system Wi-Fi network picker.
		        startActivity(intent);
			}
		}

		switch (v.getId()) {

		case R.id.button_print_preview_print:
			// re-encode the image into a cache file and queue it for printing

			final Handler printHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pd.dismiss();
					if (msg.what != 0) { // print preparation failed
						Toast.makeText(PreviewPrintImageActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
						return;
					}
					Intent printIntent = new Intent();
					printIntent.setClass(PreviewPrintImageActivity.this, PrintStatus.class);
					startActivity(printIntent);
					finish();
				}
			};
			
			try {
				// With no devices this throws before the progress dialog is shown, and the outer
				// catch swallows it.
				final P2PService.PrinterDevice device = wifiDeviceList.get(0);
				pd = new ProgressDialog(this);
				pd.setMessage("");
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Re-encodes the image as JPEG at quality 80 into a temp file in the
							// cache dir, then preparePrint1 reads and writes that same path, using
							// the orientation read from it.
							File destination = File.createTempFile("print", ".jpg", getCacheDir());
					        FileOutputStream out = new FileOutputStream(destination);
					        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(originalUri.getPath())));
						    bitmap.compress(Bitmap.CompressFormat.JPEG, 80 , out);
						    bitmap.recycle();
						    out.close();
						    
						    Utils.preparePrint1(destination.getAbsolutePath(), destination.getAbsolutePath(), Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, 
						    		Utils.getOrientation(destination.getAbsolutePath()), Constants.sharpenMethod);
						    
							// copiesNum is read at this moment on the worker thread.
							PrintService.addPrintJob(destination.getAbsolutePath(), copiesNum, device, 0);
							printHandler.sendEmptyMessage(0);
						}
						catch(Exception e) {
							e.printStackTrace();
							printHandler.sendEmptyMessage(1);
						}
					}
				}).start();
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.button_print_preview_cancel:
			finish();
			break;
		case R.id.plus_copies:
			// Upper limit of 10 copies; further clicks do nothing.
			if (copiesNum != 10) {
				copiesNum = copiesNum + 1;
				textCopiesNum.setText("" + copiesNum);
			}
			break;

		case R.id.minus_copies:
			// Lower limit of 1 copy.
			if (copiesNum != 1) {
				copiesNum = copiesNum - 1;
				textCopiesNum.setText("" + copiesNum);
			}
			break;

		}
	}
	
	ProgressDialog pd = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
	}
	
	/**
	 * Any message, whatever its contents, triggers a full re-evaluation on the main thread.
	 */
	Handler deviceListChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateDeviceList();
		}
	};
	
	void updateDeviceList() {
		if(alert != null)
			return;
		
		this.wifiDeviceList = P2PService.availableDevices;
		boolean foundPrinter = (this.wifiDeviceList != null && this.wifiDeviceList.size() > 0);

		// print button is enabled only when a printer is found
		if (foundPrinter) {
			// UI changes only on the transition into FOUND; the label shows the first device's
			// name.
			if(printerFound != PRINTER_FIND_STATUS_FOUND) {
				printerFound = PRINTER_FIND_STATUS_FOUND;
				buttonPrint.setEnabled(true);

				textSelectedPrinter.setText(this.wifiDeviceList.get(0).deviceName);
				if(myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}
			}
		} else {
			// While a connection is being made, printing is disabled and the target device's name
			// is shown.
			if(P2PService.widiConnectionInProgress) {
				buttonPrint.setEnabled(false);
				textSelectedPrinter.setText(getString(R.string.connecting_to) + " " + P2PService.connectingP2PDeviceName);
				if(myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}
			} else if(P2PService.p2pList.size() > 0) {
				// Decremented before the comparison, so with status MULTIPLEFOUND and a value of 3
				// the third update reaches 0 and re-shows the hint.
				searchRetries--;
				p2pList = P2PService.p2pList;
				if(printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND || searchRetries <= 0) {
					printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
					searchRetries = 3;
					
					buttonPrint.setEnabled(false);
					textSelectedPrinter.setText(R.string.multiple_printers_available);
					// The hint's placeholder network name is rewritten with the brand name.
					showToolTip(getString(R.string.multiple_connect_hint).replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx"), R.id.text_selected_printer);
				}
			} else {
				searchRetries--;
				if(printerFound != PRINTER_FIND_STATUS_NOTFOUND || searchRetries <= 0) {
					printerFound = PRINTER_FIND_STATUS_NOTFOUND;
					searchRetries = 5;
					
					buttonPrint.setEnabled(false);
					textSelectedPrinter.setText(R.string.no_printers_found);
					showToolTip(getString(R.string.connect_to_wifi_hint).replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx"), R.id.text_selected_printer);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the layout first dismisses an open tooltip and consumes the event;
		// otherwise the touch passes through.
		if(myToolTipView != null) {
			myToolTipView.remove();
			myToolTipView = null;
			return true;
		}
		return false;
	}

	 /**
	  * Replaces any tooltip already showing; clicks on the new one go to onClick's printer
	  * selection branch.
	  */
	 private void showToolTip(String text, int id) {
		 if(myToolTipView != null)
			 myToolTipView.remove();
		 myToolTipView = null;
	     ToolTip toolTip = new ToolTip().withText(text).withColor(Color.RED).withTextColor(Color.WHITE).withAnimationType(ToolTip.AnimationType.FROM_TOP);
	     myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, this.findViewById(id));
	     myToolTipView.setOnClickListener(this);
	 }
}
