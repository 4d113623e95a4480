/*
 * Shows one image for print preview and serves as the hub for editing, adjusting, decorating and
 * template screens, and for saving, sharing and printing the result. startIntent resolves the
 * source URI from the launching intent. loadBitmap then decodes it on a worker thread and posts
 * MESSAGE_BITMAP_LOADED, and the main-thread Handler lays out the print-area overlay and reopens
 * the last sub-menu popup. Save, share and print each run on their own thread, write a JPEG, and
 * post a message code back to the same Handler, which hides the progress overlay and starts the
 * media scan, share chooser or print status screen. onResume reloads the bitmap every time, so a
 * URI replaced in onActivityResult is what gets shown on return from an editor.
 */
package com.calravio.pickit.preview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratia.gallery.ScrollViewFragment;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.ImageUtils;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.preview.adjust.AdjustActivity;
import com.calravio.pickit.preview.decorate.BrushActivity;
import com.calravio.pickit.preview.decorate.FrameActivity;
import com.calravio.pickit.preview.decorate.StickerActivity;
import com.calravio.pickit.preview.decorate.TextActivity;
import com.calravio.pickit.preview.edit.EditCropActivity;
import com.calravio.pickit.preview.edit.EditRotateActivity;
import com.calravio.pickit.preview.edit.collage.CollageMainActivity;
import com.calravio.pickit.preview.filter.FiltersActivity;
import com.calravio.pickit.preview.templates.BizCardSelectActivity;
import com.calravio.pickit.preview.templates.GreetingSelectActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own listener for clicks, focus, pre-draw and popup touches. A button that gains
 * focus is dispatched exactly like a click, and the touch interceptor returns false so popups
 * handle touches normally.
 */
public class PreviewActivity extends PickitActivity implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, View.OnTouchListener, View.OnFocusChangeListener{

	/**
	 * The on-screen view; its matrix and its wasTouchedByuser flag decide whether saved, shared
	 * and printed output reproduces the user's pan and zoom.
	 */
	ZoomableImageView        imageView;
	ButtonWithText  btnEdit, btnLevel, btnDecoration, btnTemplates;
	/**
	 * Written by the loader thread and read on the main thread and by the output threads;
	 * cleanUpMemory recycles it and sets it to null.
	 */
	Bitmap                   originalBitmap;
	/**
	 * originalUri is the current source image and is replaced by edit results in onActivityResult;
	 * shareUri is set by the share thread and read by the Handler when it builds the share intent.
	 */
	Uri                      originalUri, shareUri;
        
        /**
         * Filled from intent extras; getStringExtra returns null when an extra is absent, and
         * createDB stores that through String.valueOf as the text null.
         */
        String VIDPATH,seekTime="0";
	

	/**
	 * Remembers which sub-menu popup launched the last editor, so the Handler can reopen it after
	 * the bitmap reloads; 0 means none.
	 */
	int lastPopup = 0;
	 /**
	  * Opened and closed again inside each createDB call, so it is only open during that call.
	  */
	 public static SQLiteDatabase database;
	
	/**
	 * Values stored in lastPopup; each one maps to exactly one show...Popup method in the Handler.
	 */
	static final int POPUP_EDIT       = 1;
	static final int POPUP_ADJUST     = 2;
	static final int POPUP_DECORATE   = 3;
	static final int POPUP_TEMPLETE   = 4;

	/**
	 * Codes that worker threads post to the Handler. The Handler tests
	 * PrintDialog.MESSAGE_PRINT_START before these, so that branch wins if a code coincides with
	 * it.
	 */
	static final int MESSAGE_BITMAP_LOADED        = 0;
	static final int MESSAGE_DOWNLOAD_SUCCESS     = 1;
	static final int MESSAGE_DOWNLOAD_FAIL        = 2;
	static final int MESSAGE_SHARE_SUCCESS        = 3;
	static final int MESSAGE_SHARE_FAIL           = 4;
	static final int MESSAGE_PRINT                = 5;
	static final int MESSAGE_PRINT_FAIL           = 6;
	/**
	 * Set by the save threads and read by the Handler on MESSAGE_DOWNLOAD_SUCCESS to name the file
	 * for the media scan.
	 */
	String           saveFileName;

	/**
	 * Holds the one visible sub-menu popup; each dismiss listener resets it to null, and the
	 * Handler reopens a popup only while it is null.
	 */
	PopupWindow popupWindow = null;

	String      previewFilePath = null;

	RelativeLayout  progressBar = null;

	/**
	 * Created last in onCreate with this activity's Handler, so its print button reaches
	 * handleMessage; onPause and onResume are forwarded to it.
	 */
	PrintDialog printDialog;
	TextView printerTypeText = null;
	/**
	 * Toggled between 0 and 1 by the switch button and pushed into Constants by setPrinterType.
	 */
	int currentPrinterType;
	
	/**
	 * Lets the printer-type popup appear automatically at most once after onCreate, and only when
	 * no other popup is remembered.
	 */
	boolean firtTimeForPrinterTypePopup = true;
	/**
	 * Defaults to true, but startIntent overwrites it from the PORTRAIT_IF_SQUARE extra with a
	 * default of false.
	 */
	boolean forcePortraitIfSquare = true;
/**
 * Set after the first warning, or up front by the SUPPRESS_RESOLUTION_WARNING extra, so reloads in
 * onResume do not warn again.
 */
boolean resoltionWarningShown=false;
        /**
         * Native method from the library loaded in the static block; if that load failed the
         * errors are swallowed, and calling this method then raises UnsatisfiedLinkError.
         */
        public native String computeDescriptors(String path,String originalImagePath);
	/**
	 * Created as a field of the activity, so it runs on the main thread; every worker thread
	 * reports here, and all view changes happen here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message m) {
			// Sent by printButtonPressedEvent; only the first device in the list gets the job, and
			// an empty list means nothing happens.
			if (m.what == PrintDialog.MESSAGE_PRINT_START) {
				// Print button pressed
				if (printDialog.wifiDeviceList.size() > 0) {
					startPrintJobAddThread(printDialog.wifiDeviceList.get(0));
				}
			} else if (m.what == MESSAGE_BITMAP_LOADED) {
				try {
					// A failed decode leaves originalBitmap null; layout is then skipped, but the
					// progress overlay is still hidden and popups are still restored below.
					if (imageView != null && originalBitmap != null) {
						// Set viewport for imageview according to orientation of image and print area dimensions
						int topBarHeight = (int)getResources().getDimension(R.dimen.top_bar_size)+(int)getResources().getDimension(R.dimen.top_bar_extra_size) + 2;
						// The bar heights and the padding tell the resize helper how much screen
						// is left for the image.
						int bottomBarHeight = (int)getResources().getDimension(R.dimen.bottom_bar_size);
						int paddingAround = (int)getResources().getDimension(R.dimen.preview_image_padding);
						// Width divided by height of the print area, passed so the view takes the
						// print shape in the image's orientation.
						float printRatio = (float)Constants.PRINT_WIDTH/(float)Constants.PRINT_HEIGHT;
						Utils.resizeViewAccodingToOrientation(PreviewActivity.this, imageView, ImageUtils.isPortraitImage(PreviewActivity.this, originalUri.getPath(), forcePortraitIfSquare), printRatio, topBarHeight, bottomBarHeight, paddingAround);
						// Aspect ratio of the decoded bitmap, e.g. 1000x1000 gives 1.0 and counts
						// as square, while 1200x1000 gives 1.2 and does not; the bounds 0.9 and
						// 1.12 are exclusive.
						float slope = (float)originalBitmap.getWidth()/originalBitmap.getHeight();
						Log.d("test", "Loaded bitmap with ratio "+slope);
						if(slope>0.9 && slope<1.12) {
							// Square image
							imageView.setDefaultScale(3);
						}
						imageView.setImageBitmap(originalBitmap);
						imageView.invalidate();
						
						// Exactly one of the three print-area overlays is left visible: the square
						// one in square printer mode, otherwise landscape or portrait by image
						// orientation.
						if(ScrollViewFragment.squarePrinterMode) {
							findViewById(R.id.imageview_area_landscape).setVisibility(View.GONE);
							findViewById(R.id.imageview_area_portrait).setVisibility(View.GONE);
							findViewById(R.id.imageview_area_square).setVisibility(View.VISIBLE);
						} else {
							if(ImageUtils.isPortraitImage(PreviewActivity.this, originalUri.getPath(), forcePortraitIfSquare)==false) {
								findViewById(R.id.imageview_area_landscape).setVisibility(View.VISIBLE);
								findViewById(R.id.imageview_area_portrait).setVisibility(View.GONE);
								findViewById(R.id.imageview_area_square).setVisibility(View.GONE);
							} else {
								findViewById(R.id.imageview_area_landscape).setVisibility(View.GONE);
								findViewById(R.id.imageview_area_portrait).setVisibility(View.VISIBLE);
								findViewById(R.id.imageview_area_square).setVisibility(View.GONE);
							}
	
							// The dock model uses one pair of overlay drawables and every other
							// model uses the 2-inch pair; this runs only outside square mode.
							if(Constants.currentPrinterModel==Constants.PRINTER_TYPE_DOCK) {
								((ImageView)findViewById(R.id.imageview_area_landscape)).setImageResource(R.drawable.print_area_landscape);
								((ImageView)findViewById(R.id.imageview_area_portrait)).setImageResource(R.drawable.print_area_portrait);
							} else {
								((ImageView)findViewById(R.id.imageview_area_landscape)).setImageResource(R.drawable.print_area_landscape_2inch);
								((ImageView)findViewById(R.id.imageview_area_portrait)).setImageResource(R.drawable.print_area_portrait_2inch);
							}
						}
						// Runs after the first successful load only, and needs originalUri to be
						// non-null.
						if(resoltionWarningShown==false) {
							Utils.showLowResolutionWarningIfApplicable(PreviewActivity.this, originalUri);
							resoltionWarningShown = true;
						}
                                              
					}
					// Hides the overlay shown by onResume, the editor launch or the printer
					// switch, even when loading failed.
					progressBar.setVisibility(View.GONE);
					// Restores the sub-menu the user was last in. When none is recorded, the
					// printer-type popup may appear instead, and only on the first load.
					if (popupWindow == null) {
						if (lastPopup == POPUP_EDIT) {
							showEditPopup();
						} else if (lastPopup == POPUP_ADJUST) {
							showAdjustPopup();
						} else if (lastPopup == POPUP_DECORATE) {
                                                   
							showDecoratePopup();
						} else if (lastPopup == POPUP_TEMPLETE) {
							showTemplatesPopup();
						} else {
							// first time
							if(firtTimeForPrinterTypePopup && Constants.SHOW_PRINTER_TYPE) {
								// Cleared before showing, so later reloads never bring this popup
								// back on their own.
								firtTimeForPrinterTypePopup = false;
								showPrinterTypePopup();
							}
						}
					}
                                         
				} catch (Exception e) {
                                   
					e.printStackTrace();
				}
			} else if (m.what == MESSAGE_DOWNLOAD_SUCCESS) {
				// Asks the media scanner to index the saved file, so the gallery lists it.
				Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saveFileName)));
				sendBroadcast(intent);
				Toast.makeText(PreviewActivity.this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
			} else if (m.what == MESSAGE_DOWNLOAD_FAIL || m.what == MESSAGE_SHARE_FAIL) {
				// Save failure and share failure show the same toast.
				Toast.makeText(PreviewActivity.this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
			} else if (m.what == MESSAGE_SHARE_SUCCESS) {
				// The read-URI-permission flag lets the receiving app open the FileProvider URI
				// set by shareImage.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, shareUri);
				startActivity(Intent.createChooser(share, "Share image with"));
			} else if (m.what == MESSAGE_PRINT) {
				// The job was queued in startPrintJobAddThread; this opens the status screen to
				// follow it.
				progressBar.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(PreviewActivity.this, PrintStatus.class);
				PreviewActivity.this.startActivity(intent);
			} else if (m.what == MESSAGE_PRINT_FAIL) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(PreviewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		    }
	};

	static {
		 // A missing or unloadable native library leaves the activity working; only
		 // computeDescriptors calls will then fail.
		 try {
		  System.loadLibrary("descriptors");
		 } catch (UnsatisfiedLinkError e) {
		 } catch (Error e) {
		 }
		 
	}

	/**
	 * Decodes originalUri on a new thread and always posts MESSAGE_BITMAP_LOADED, even after an
	 * exception, so the Handler always clears the progress overlay.
	 */
	void  loadBitmap() {
		new Thread(new Runnable() {
			public void run() {
                                
				try {
					// With no source URI, for example after startIntent failed, the bundled asset
					// is copied to the temp preview path and shown in its place.
					if (originalUri == null) {
						InputStream is = getAssets().open("testimage.jpg");
						String newPath = Utils.getTempPreviewFilePath(PreviewActivity.this);
						OutputStream os = new FileOutputStream(newPath);
						Utils.copyFile(is, os);
						os.close();
						is.close();
						originalUri = Uri.fromFile(new File(newPath));
					}
					// Either branch decodes through Utils.getSharedBitmap; an exception leaves
					// originalBitmap as it was.
					if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
                                               
						originalBitmap = Utils.getSharedBitmap(PreviewActivity.this, originalUri);
						
						
					} else {
						originalBitmap = Utils.getSharedBitmap(PreviewActivity.this, originalUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached whether or not decoding succeeded; the Handler checks originalBitmap for
				// null.
				handler.sendEmptyMessage(MESSAGE_BITMAP_LOADED);
			}
		}).start();
	}

	/**
	 * Sets originalUri from one of three sources: a shared image in ACTION_SEND, the intent's data
	 * URI, or a string extra that also carries the video path, the seek time and the warning and
	 * toast flags.
	 */
	void startIntent(Intent intent) {
		try {
			Log.d("test", "PREVIEW: START INTENT "+intent);
			String action = intent.getAction();
			String type = intent.getType();

			if (type != null && Intent.ACTION_SEND.equals(action)) {
				// Only image types are taken from ACTION_SEND; any other type leaves originalUri
				// unchanged.
				if (type.startsWith("image/")) {
					originalUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					Log.d("test", "PREVIEW: INTENT image/"+originalUri);
					// URIs containing this string are turned into a real file path, then rebuilt
					// under the public DCIM folder from the part after DCIM/. For example, a path
					// ending in DCIM/Camera/a.jpg becomes the DCIM directory plus /Camera/a.jpg;
					// the +5 skips the five characters of DCIM/.
					if(originalUri.toString().contains("com.calravio.lollicam")) {
						// Preview from Lollicam
						originalUri = Uri.parse(LargeImageOpener.getRealPathFromURI(this, originalUri));
						File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						String systemImagePath = path.getAbsolutePath();
						Log.d("test", "ENVIRONMENT: "+systemImagePath+"::"+originalUri);
						originalUri = Uri.parse(systemImagePath+"/"+originalUri.toString().substring(originalUri.toString().indexOf("DCIM/")+5));
						// Marks the view as touched, so output from such an image takes the
						// matrix-transform path.
						this.imageView.wasTouchedByUser = true;
					} else if(originalUri.toString().startsWith("file:///")==false) {
						Log.d("test", "Received file "+originalUri);
						InputStream in = getContentResolver().openInputStream(originalUri);
						File tempFile = File.createTempFile("preview", ".jpg");
						tempFile.deleteOnExit();
						try {
							OutputStream out = new FileOutputStream(tempFile);
							Utils.copyFile(in, out);
							out.close();
							originalUri = Uri.fromFile(tempFile);
							Log.d("test", "Created temp file: "+originalUri);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					Log.d("test", "RECEIVED INTENT: "+originalUri+" " + intent);
					
				}
			} else if (intent != null) {
				if (intent.getData() != null) {
					originalUri = intent.getData();
					Log.d("test", "PREVIEW URI: "+originalUri+" " + intent);
				} else {
					// If the extra is absent, Uri.parse(null) throws; the outer catch then sets
					// originalUri to null and loadBitmap falls back to the bundled asset.
					originalUri = Uri.parse(intent.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
                                        VIDPATH=intent.getStringExtra("VideoPath");
                                        seekTime=intent.getStringExtra("MicroSecond");  
                                        Log.e("test","Videopath ::"+VIDPATH);
					
					 // Setting the flag here stops the Handler from showing the low-resolution
					 // warning for this image.
					 if(intent.getBooleanExtra(Constants.SUPPRESS_RESOLUTION_WARNING, false) == true) {
						resoltionWarningShown = true;
					}					
					if (intent.getBooleanExtra(Constants.CAMERA_CAPTURE_SHOW_SAVE_SUCCESS, false)) {
						Toast.makeText(this, (getString(R.string.save_success)), Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the parsing above leaves no source, which loadBitmap handles with the
			// test asset.
			originalUri = null;
		}
		try {
			// Kept in its own try so a failed URI parse still reads this flag.
			forcePortraitIfSquare = intent.getBooleanExtra(Constants.PORTRAIT_IF_SQUARE, false);
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			cleanUpMemory();
			startIntent(intent);
			Log.d("test", "PREVIEW: NEW INTENT: "+intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Log.d("test", "PREVIEW: ONCREATE");
			setContentView(R.layout.activity_preview);

			// Setup click listeners
			View b1 = findViewById(R.id.btn_preview_gallery);   b1.setOnClickListener(this);   b1.setOnFocusChangeListener(this);
			// Focus as well as clicks dispatch these buttons, so focus navigation triggers them
			// directly.
			View b2 = findViewById(R.id.btn_preview_download);  b2.setOnClickListener(this);   b2.setOnFocusChangeListener(this);
			View b3 = findViewById(R.id.btn_preview_share);     b3.setOnClickListener(this);   b3.setOnFocusChangeListener(this);
			View b4 = findViewById(R.id.btn_preview_print);     b4.setOnClickListener(this);   b4.setOnFocusChangeListener(this);

			// Each tool button gets its own pulled and pushed images; the matching popup sets the
			// pushed state while it is open.
			btnEdit = (ButtonWithText) findViewById(R.id.btn_preview_edit);        btnEdit.setOnClickListener(this);
			btnEdit.replacePushPull(R.drawable.edit_btn_pull, R.drawable.edit_btn_push);

			btnLevel = (ButtonWithText) findViewById(R.id.btn_preview_level);      btnLevel.setOnClickListener(this);
			btnLevel.replacePushPull(R.drawable.adjust_btn_pull, R.drawable.adjust_btn_push);

			btnTemplates = (ButtonWithText) findViewById(R.id.btn_preview_templates);        btnTemplates.setOnClickListener(this);
			btnTemplates.replacePushPull(R.drawable.template_btn_pull, R.drawable.template_btn_push);
			btnTemplates.setOnFocusChangeListener(this);

			btnDecoration = (ButtonWithText) findViewById(R.id.btn_preview_decoration);      btnDecoration.setOnClickListener(this);
			btnDecoration.replacePushPull(R.drawable.deco_btn_pull, R.drawable.deco_btn_push);
			btnDecoration.setOnFocusChangeListener(this);

			imageView = (ZoomableImageView)findViewById(R.id.imageview_preview);
			imageView.requestFocus();
			// Disabled on creation; the view's own code decides what that means for zoom.
			imageView.setEnabled(false);
			// Registered only so onPreDraw can remove itself on the first frame.
			imageView.getViewTreeObserver().addOnPreDrawListener(this);


			progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
			
			// The printer-type button appears only when this flag is on, and the current model is
			// copied so the switch toggles from it.
			if(Constants.SHOW_PRINTER_TYPE) {
				findViewById(R.id.btn_preview_printer_type).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_preview_printer_type).setOnClickListener(this);
				currentPrinterType = Constants.currentPrinterModel;
				setPrinterType();
			}


			// Parsed after the views exist, because one branch sets imageView.wasTouchedByUser.
			startIntent(getIntent());
			firtTimeForPrinterTypePopup = true;
			
			// Setup print dialog
			printDialog = new PrintDialog(this, handler, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
          /**
           * Looks up the MediaStore DATA column for a content URI and returns the first row's
           * value. The cursor is closed in finally even when the query fails, and a missing column
           * throws from getColumnIndexOrThrow.
           */
          public String getRealPathFromURI(Context ctx, Uri uri) {
      		Cursor cursor = null;
      		try { 
      			String[] proj = { MediaStore.Images.Media.DATA };
      			cursor = ctx.getContentResolver( ).query(uri, proj,  null, null, null);
      			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      			cursor.moveToFirst( );
      			return cursor.getString(column_index);
      		} finally {
      			if (cursor != null) {
                                
      				cursor.close( );
                               
      			}
      		}


      	}

	@Override
	public void onClick(View view) {
		// Every click goes through the same id dispatch that focus changes use.
		deligateButtonPress(view.getId());
	}

	
	//print image
	
	void startPrintJobAddThread(final P2PService.PrinterDevice device) {
		// Shown at once on the main thread; the Handler hides it after MESSAGE_PRINT or
		// MESSAGE_PRINT_FAIL.
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				// Stays as success unless an exception below reaches the catch.
				int retVal = MESSAGE_PRINT;
				try {
					// For packages whose name contains this substring, and only when a video path
					// came in, the unchanged bitmap is also saved and recorded in the database.
					// saveImagePrint starts its own thread, so that save runs alongside this
					// print.
					if(getPackageName().contains("bluprnt"))
                                        {
                                           if(VIDPATH!=null){
                                            saveImagePrint();
                                            
                                            Log.e("saved called status","true");
                                            }
                                        else
                                            Log.e("saved called status","false");
                                        }
                                           // A new temp JPEG in the app cache for each job; the
                                           // print service gets its path.
                                           File tempPrintFile = File.createTempFile("print", ".jpg", getCacheDir());
					// If the user panned or zoomed, the image is first prepared at the bitmap's
					// own size and then redrawn through the view's matrix at print size, so the
					// print matches the screen.
					if(imageView.wasTouchedByuser()) {
						Utils.preparePrint1(originalUri.getPath(), tempPrintFile.getAbsolutePath(), 
								originalBitmap.getWidth(), originalBitmap.getHeight(), 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
						
						// Now apply matrix transform
						try {
			    // Apply matrix
                                            int width = Constants.PRINT_WIDTH;
                                            int height = Constants.PRINT_HEIGHT;
                                            Bitmap printBitmap = BitmapFactory.decodeFile(tempPrintFile.getAbsolutePath());
                                            // Scale from view pixels to print pixels; for
                                            // instance, a print width of 1200 and a 600 px wide
                                            // view give 2.
                                            float ratio = (float)width/(float)imageView.getWidth();
                                            // A view wider than tall is landscape, so the ratio
                                            // uses its height and the output canvas swaps width
                                            // and height.
                                            if(imageView.getWidth()>imageView.getHeight()) {
                                                ratio = (float)width/(float)imageView.getHeight();
                                                // Flip width and height
                                                int temp = width;
                                                width = height;
                                                height = temp;
                                            }

                                            // A blank canvas of the final print size that the
                                            // offscreen view draws into.
                                            Bitmap transformedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(transformedBitmap);
                                            RelativeLayout rl = new RelativeLayout(PreviewActivity.this);
                                            rl.layout(0, 0, width, height);
                                            rl.setBackgroundColor(Color.TRANSPARENT);


                                            ZoomableImageView zIV = new ZoomableImageView(PreviewActivity.this);
                                            // The offscreen view is measured and laid out by hand
                                            // because it is never attached to a window.
                                            zIV.measure(width, height);
                                            zIV.layout(0,0,width,height);
                                            zIV.setImageBitmap(printBitmap);
                                            zIV.setBackgroundColor(Color.WHITE);

                                            // The on-screen matrix is scaled by ratio, so a pan or
                                            // zoom made on screen lands at the same relative place
                                            // on the larger canvas.
                                            Matrix matrix = imageView.getMatrix();
                                            matrix.postScale(ratio, ratio);
                                            zIV.setMatrix(matrix);

                                            rl.addView(zIV);
                                            rl.draw(canvas);

                                            // Overwrites the prepared file with the transformed
                                            // render, at JPEG quality 80.
                                            OutputStream outputStream = new FileOutputStream(tempPrintFile);
                                            transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                            outputStream.close();
                                            printBitmap.recycle();
				} catch (Error e) {
                                    
				} 
					} else {
						// An untouched image is prepared straight at the print dimensions, with no
						// view transform.
						Utils.preparePrint1(originalUri.getPath(), tempPrintFile.getAbsolutePath(), 
								Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
					}

					// Queues the file with the copy count chosen in the print dialog.
					PrintService.addPrintJob(tempPrintFile.getAbsolutePath(), printDialog.getCopies(), device, 0);
				
                         
                                } catch (Exception e) {
					e.printStackTrace();
					retVal = MESSAGE_PRINT_FAIL;
				}
				// Posted on both success and failure, so the progress overlay is always hidden.
				handler.sendEmptyMessage(retVal);
			}
		}).start();
	
	}
        
      /**
       * Path of the last file written by saveImagePrint, which passes it to createDB.
       */
      String imgPath;  

        
        /**
         * Computes the native descriptor string for the saved image and inserts a row with the
         * file name, descriptor, seek time and video path into the ImageDetails table, creating
         * the table first if needed. It runs on the saveImagePrint thread, and its exceptions
         * reach that thread's catch.
         */
        void createDB(String fname)
        {
        // Keeps only the file name, e.g. /a/b/c.jpg gives c.jpg; a path with no slash is kept
        // whole, since lastIndexOf returns -1 and -1 plus 1 is 0.
        String tempImageAddress=fname.substring(fname.lastIndexOf("/")+1);
       
        String comstring=computeDescriptors(fname,fname);
        Log.e("test","cAlling from preview String from C::"+comstring);
        // This second result is the value stored in the Descriptor column.
        String tempDesp=computeDescriptors(fname, fname);
          
        // create or open database
        database=openOrCreateDatabase("MyDescriptor", MODE_PRIVATE,null);
        // create a table in the database
        database.execSQL("CREATE TABLE IF NOT EXISTS ImageDetails(ImagAddress VARCHAR,Descriptor VARCHAR,SeekTime VARCHAR, videoPath VARCHAR);");
       
        Log.e("test","befor insert in database::-");
       
        Log.e("test","ImagAddress:"+tempImageAddress);
        Log.e("test","Descriptor:"+tempDesp);
        Log.e("test","SeekTime:"+seekTime);
        Log.e("test","videoPath:"+VIDPATH);
      
       
            // Bound arguments keep quotes in the values from breaking the statement.
            database.execSQL("INSERT INTO ImageDetails VALUES(?,?,?,?);", new Object[]{tempImageAddress, String.valueOf(tempDesp), String.valueOf(seekTime), String.valueOf(VIDPATH)});
        
        String[] args = {tempImageAddress};
        // Cursor pointing to database where we get results
        Cursor c = database.rawQuery("SELECT * FROM ImageDetails WHERE ImagAddress = ?", args);
        // Reads back the row just inserted; if no row matched, the getString calls throw and the
        // exception goes to the caller's catch.
        c.moveToFirst();
        
        c.getString(0);
        c.getString(1);
        c.getString(2);
        c.getString(3);

        // Closed after each call; the static field still refers to the closed database.
        database.close();
        }
	/**
	 * Launches an editor that needs no template JSON.
	 */
	void prepareNewActivity(Class<?> clazz) {
           
		prepareNewActivity(clazz, null);
	}
	
	
	/**
	 * Dismisses any popup, shows the progress overlay and starts the given screen with the current
	 * image URI and an optional JSON path. Every screen uses the request code
	 * LAUNCHING_FILTERS_ACTIVITY, which onActivityResult accepts, and the overlay is cleared by
	 * the reload in onResume.
	 */
	void prepareNewActivity(Class<?> clazz, String jsonFilePath) {
           
		try {
			progressBar.setVisibility(View.VISIBLE);
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			// With a null class nothing is launched, but the overlay stays visible until the next
			// reload.
			if (clazz != null) {
				Intent intent = new Intent();
				intent.setClass(PreviewActivity.this, clazz);
				intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, originalUri.toString());
				if (jsonFilePath != null) {
					intent.putExtra(Constants.JSON_FILE, jsonFilePath);
				}
                                
				startActivityForResult(intent, Constants.LAUNCHING_FILTERS_ACTIVITY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the preview, transformed the same way as a print, to a timestamped JPEG in an
	 * app-named folder on external storage, then posts success or failure.
	 */
	void saveImage() {
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				int retVal = MESSAGE_DOWNLOAD_SUCCESS;
				try {
					// Names follow year_month_day_hour_minute_second.jpg, so saves made in the
					// same second share a name and overwrite each other.
					String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
					String imageFileName = timeStamp;
					imageFileName += ".jpg";
					String systemImagePath = Environment.getExternalStorageDirectory()+File.separator+getString(R.string.app_name);
					saveFileName = systemImagePath + File.separator + imageFileName;
					File f = new File(saveFileName);
					// Creates the app folder on first use; the result of mkdirs is not checked.
					f.getParentFile().mkdirs();
					
					
					// The final file doubles as the working file: it is prepared first, then
					// overwritten by the transformed render if the user touched the view.
					File tempPrintFile = f;
					if(imageView.wasTouchedByuser()) {
						Utils.preparePrint1(originalUri.getPath(), tempPrintFile.getAbsolutePath(), 
								originalBitmap.getWidth(), originalBitmap.getHeight(), 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
						
						// Now apply matrix transform
						try {
			    // Apply matrix
                                            int width = Constants.PRINT_WIDTH;
                                            int height = Constants.PRINT_HEIGHT;
                                            Bitmap printBitmap = BitmapFactory.decodeFile(tempPrintFile.getAbsolutePath());
                                            float ratio = (float)width/(float)imageView.getWidth();
                                            if(imageView.getWidth()>imageView.getHeight()) {
                                                ratio = (float)width/(float)imageView.getHeight();
                                                // Flip width and height
                                                int temp = width;
                                                width = height;
                                                height = temp;
                                            }

                                            Bitmap transformedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(transformedBitmap);
                                            RelativeLayout rl = new RelativeLayout(PreviewActivity.this);
                                            rl.layout(0, 0, width, height);
                                            rl.setBackgroundColor(Color.TRANSPARENT);


                                            ZoomableImageView zIV = new ZoomableImageView(PreviewActivity.this);
                                            zIV.measure(width, height);
                                            zIV.layout(0,0,width,height);
                                            zIV.setImageBitmap(printBitmap);
                                            zIV.setBackgroundColor(Color.WHITE);

                                            Matrix matrix = imageView.getMatrix();
                                            matrix.postScale(ratio, ratio);
                                            zIV.setMatrix(matrix);

                                            rl.addView(zIV);
                                            rl.draw(canvas);

                                            OutputStream outputStream = new FileOutputStream(tempPrintFile);
                                            transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                            outputStream.close();
                                            printBitmap.recycle();
				} catch (Error e) {
                                    
				} 
					} else {
						Utils.preparePrint1(originalUri.getPath(), tempPrintFile.getAbsolutePath(), 
								Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
					}
				} catch (Exception e) {
					e.printStackTrace();
					retVal = MESSAGE_DOWNLOAD_FAIL;
				}
				handler.sendEmptyMessage(retVal);
			}
		}).start();
	}
   
	/**
	 * Saves the decoded bitmap as is, at JPEG quality 90, with no view transform, then records it
	 * through createDB. It posts MESSAGE_DOWNLOAD_SUCCESS or MESSAGE_DOWNLOAD_FAIL, so a print
	 * from the matching packages also shows the save toast.
	 */
	void saveImagePrint() {
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				// Starts as failure and turns to success only after the file is written and
				// closed.
				int retVal = MESSAGE_DOWNLOAD_FAIL;
				try {
					String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
					String imageFileName = timeStamp;
					imageFileName += ".jpg";
					String systemImagePath = Environment.getExternalStorageDirectory()+File.separator+getString(R.string.app_name);
					saveFileName = systemImagePath + File.separator + imageFileName;
					File f = new File(saveFileName);
					Log.d("test", "Saving to:"+f.getAbsolutePath());
					f.getParentFile().mkdirs();
					java.io.FileOutputStream out = new FileOutputStream(f);
					
					originalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        
                                        Log.e("File address in save","::"+f.getAbsolutePath());
                                        imgPath=f.getAbsolutePath();
                                        out.close();
					retVal = MESSAGE_DOWNLOAD_SUCCESS;
                              // Runs after retVal is already set to success, so an exception here
                              // is only logged and the message stays a success.
                              createDB(imgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(retVal);
                        
                          
			}
		}).start();
	}

	/**
	 * Renders the same output as save into a fixed pickit.jpg in the external cache, replacing it
	 * on each share, and hands the Handler a FileProvider URI for the chooser.
	 */
	void shareImage() {
		progressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
				int retVal = MESSAGE_SHARE_SUCCESS;
				try {
					File cacheFile = PreviewActivity.this.getExternalCacheDir();
					String filePath = cacheFile.getAbsolutePath();
					File f = new File(filePath+File.separator+"pickit.jpg");
					Log.d("test", "PACKAGE NAME: "+getPackageName());
					// The authority string must match the FileProvider declared for this package,
					// or getUriForFile throws and the share fails.
					shareUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".GenericFileProvider", f);
					Log.d("test", "Saving to:"+f.getAbsolutePath());
					f.getParentFile().mkdirs();
					// Same touched or untouched choice as printing and saving, so the shared image
					// matches the preview.
					if(imageView.wasTouchedByuser()) {
						Utils.preparePrint1(originalUri.getPath(), f.getAbsolutePath(), 
								originalBitmap.getWidth(), originalBitmap.getHeight(), 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
						
						// Now apply matrix transform
						try {
			    // Apply matrix
                                            int width = Constants.PRINT_WIDTH;
                                            int height = Constants.PRINT_HEIGHT;
                                            Bitmap printBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                            float ratio = (float)width/(float)imageView.getWidth();
                                            if(imageView.getWidth()>imageView.getHeight()) {
                                                ratio = (float)width/(float)imageView.getHeight();
                                                // Flip width and height
                                                int temp = width;
                                                width = height;
                                                height = temp;
                                            }

                                            Bitmap transformedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(transformedBitmap);
                                            RelativeLayout rl = new RelativeLayout(PreviewActivity.this);
                                            rl.layout(0, 0, width, height);
                                            rl.setBackgroundColor(Color.TRANSPARENT);


                                            ZoomableImageView zIV = new ZoomableImageView(PreviewActivity.this);
                                            zIV.measure(width, height);
                                            zIV.layout(0,0,width,height);
                                            zIV.setImageBitmap(printBitmap);
                                            zIV.setBackgroundColor(Color.WHITE);

                                            Matrix matrix = imageView.getMatrix();
                                            matrix.postScale(ratio, ratio);
                                            zIV.setMatrix(matrix);

                                            rl.addView(zIV);
                                            rl.draw(canvas);

                                            OutputStream outputStream = new FileOutputStream(f);
                                            transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                                            outputStream.close();
                                            printBitmap.recycle();
				} catch (Error e) {
                                    
				} 
					} else {
						Utils.preparePrint1(originalUri.getPath(), f.getAbsolutePath(), 
								Constants.PRINT_WIDTH, Constants.PRINT_HEIGHT, 
								Utils.getOrientation(originalUri.getPath()), Constants.sharpenMethod);
					}
				} catch (Exception e) {
					e.printStackTrace();
					retVal = MESSAGE_SHARE_FAIL;
				}
				handler.sendEmptyMessage(retVal);
			}
		}).start();
	}

	/**
	 * Maps a clicked or focused view id to an action. Editor launches first set lastPopup, so the
	 * Handler reopens the same sub-menu when the bitmap reloads.
	 */
	private void deligateButtonPress(int id) {
		if (id == R.id.btn_titlebar_close || id == R.id.btn_preview_gallery) {
			finish();
		} else if (id == R.id.btn_preview_download) {
			saveImage();
		} else if (id == R.id.btn_preview_share) {
			shareImage();
		} else if (id == R.id.btn_preview_edit) {
			showEditPopup();
		} else if (id == R.id.btn_preview_level) {
			showAdjustPopup();
		} else if (id == R.id.btn_preview_decoration) {
			showDecoratePopup();
		} else if (id == R.id.btn_preview_filter) {
			lastPopup = POPUP_ADJUST;
			prepareNewActivity(FiltersActivity.class);
		} else if (id == R.id.btn_adjust_brightness) {
			lastPopup = POPUP_ADJUST;
			prepareNewActivity(AdjustActivity.class);
		} else if (id == R.id.btn_preview_templates) {
			showTemplatesPopup();
		} else if (id == R.id.btn_adjust_saturation) {
			lastPopup = POPUP_ADJUST;
			prepareNewActivity(AdjustActivity.class);
		} else if (id == R.id.btn_adjust_sharpen) {
			lastPopup = POPUP_ADJUST;
			prepareNewActivity(AdjustActivity.class);
		} else if (id == R.id.btn_edit_collage) {
		        
			lastPopup = POPUP_EDIT;
			prepareNewActivity(CollageMainActivity.class);
		} else if (id == R.id.btn_edit_rotate) {
		        
			lastPopup = POPUP_EDIT;
			prepareNewActivity(EditRotateActivity.class);
		} else if (id == R.id.btn_edit_crop) {
			lastPopup = POPUP_EDIT;
			prepareNewActivity(EditCropActivity.class);
		} else if (id == R.id.btn_decorate_sticker) {
			lastPopup = POPUP_DECORATE;
			prepareNewActivity(StickerActivity.class);
		} else if (id == R.id.btn_decorate_text) {
			lastPopup = POPUP_DECORATE;
			prepareNewActivity(TextActivity.class);
		} else if (id == R.id.btn_decorate_frame) {
			// The frame button lives in the template popup, so it records POPUP_TEMPLETE.
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(FrameActivity.class);
		} else if (id == R.id.btn_decorate_brush) {
			lastPopup = POPUP_DECORATE;
			prepareNewActivity(BrushActivity.class);
		} else if (id == R.id.btn_preview_printer_type) {
			showPrinterTypePopup();
		} else if (id == R.id.btn_adjust_sub) {
			lastPopup = POPUP_ADJUST;
			prepareNewActivity(AdjustActivity.class);
		} else if (id == R.id.btn_template_birthday) {
			lastPopup = POPUP_TEMPLETE;
			// The SQUARE3 model reads its template JSON from separate cache folders.
			if(Constants.currentPrinterModel==Constants.PRINTER_TYPE_SQUARE3) {
				prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/birthday3"+"/"+"birthday.json");
			} else {
				prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/birthday"+"/"+"birthday.json");
			}
		} else if (id == R.id.btn_template_christmas) {
			lastPopup = POPUP_TEMPLETE;
			if(Constants.currentPrinterModel==Constants.PRINTER_TYPE_SQUARE3) {
				prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/christmas3"+"/"+"christmas.json");
			} else {
				prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/christmas"+"/"+"christmas.json");
			}
		} else if (id == R.id.btn_template_newyear) {
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/newyr"+"/"+"newyr.json");
		} else if (id == R.id.btn_template_events) {
			lastPopup = POPUP_TEMPLETE;
			prepareNewActivity(GreetingSelectActivity.class, getCacheDir()+"/events"+"/"+"events.json");
		} else if (id == R.id.btn_printertype_switch) {
			// Toggles between the two models, then re-reads the launch intent and reloads the
			// bitmap so layout and overlays follow the new model.
			if(currentPrinterType==0) {
				currentPrinterType = 1;
			} else {
				currentPrinterType = 0;
			}
			setPrinterType();
			progressBar.setVisibility(View.VISIBLE);
			startIntent(getIntent());
			loadBitmap();
		} else if(id==R.id.btn_biz_cards) {
                
			prepareNewActivity(BizCardSelectActivity.class, getCacheDir()+"/bizCards"+"/"+"biz_cards.json");
		}
	}
	
	/**
	 * Pushes the choice into Constants and updates the label only while the printer-type popup is
	 * open, because printerTypeText is null otherwise.
	 */
	private void setPrinterType() {
		Constants.setPrinterType(currentPrinterType);
		if(currentPrinterType==1) { 
			if(printerTypeText!=null) printerTypeText.setText("Photo Cube Mini");
		} else {
			if(printerTypeText!=null) printerTypeText.setText("Photo Cube Wireless");
		}
	}

	@Override
	protected void onPause() {
		// Forwarded first so the dialog can pause before the activity does.
		printDialog.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("test", "PREVIEW: onResume");
		
		// Every resume, including returns from editors, shows the overlay and decodes originalUri
		// again.
		progressBar.setVisibility(View.VISIBLE);
		loadBitmap();
		printDialog.onResume();
	}

	@Override
	public void onBackPressed() {
		// Closes the preview directly, with no back navigation through popups.
		finish();
	}

	/**
	 * Removes itself on the first frame and returns true, so the draw is never cancelled.
	 */
	public boolean onPreDraw() {
		// Since not using this event handler, remove observer
		imageView.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	}
	
	private void showPrinterTypePopup() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_printertype, null);
		// Measuring with 0,0 makes the view report its natural size before it goes into the popup.
		popupView.measure(0, 0);
		int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		int printerTypeBottomMargin = (int)getResources().getDimension(R.dimen.printer_type_bottom_margin);
		popupWindow = new PopupWindow(popupView, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height,
				true);

		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation_PrinterType);
		// Drawn one bottom bar plus a margin above the screen bottom, so it sits over the bottom
		// bar.
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, height+printerTypeBottomMargin);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				// Dismissing resets the adjust button and clears printerTypeText, which
				// setPrinterType checks before writing.
				btnLevel.setPushed(false);
				popupWindow = null;
				printerTypeText = null;
			}
		});
		// Kept in a field so setPrinterType can update the label while this popup is open.
		printerTypeText = (TextView) popupView.findViewById(R.id.txt_printertype);
		
		if(currentPrinterType==0) {
			printerTypeText.setText("Photo Cube Wireless");
		} else {
			printerTypeText.setText("Photo Cube Mini");
		}
		
		// The switch button calls back into deligateButtonPress.
		popupView.findViewById(R.id.btn_printertype_switch).setOnClickListener(this);
	}
	
	/**
	 * Opens the adjust sub-menu above the bottom bar with the adjust button pushed; its two
	 * buttons call back into this activity.
	 */
	private void showAdjustPopup() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_adjust_submenu, null);
		popupView.measure(0, 0);
		int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(popupView, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height,
				true);

		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, height);
		// The pushed state is cleared in the dismiss listener, together with the popup reference.
		btnLevel.setPushed(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				btnLevel.setPushed(false);
				popupWindow = null;
			}
		});
		popupView.findViewById(R.id.btn_adjust_sub).setOnClickListener(this);
		popupView.findViewById(R.id.btn_preview_filter).setOnClickListener(this);
	}
	
	/**
	 * Opens the edit sub-menu for collage, rotate and crop; the pattern is the same as the adjust
	 * popup.
	 */
	private void showEditPopup() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_edit, null);
		popupView.measure(0, 0);
		int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(popupView, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height,
				true);

		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, height);
		btnEdit.setPushed(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				btnEdit.setPushed(false);
				popupWindow = null;
			}
		});
		popupView.findViewById(R.id.btn_edit_collage).setOnClickListener(this);
		popupView.findViewById(R.id.btn_edit_rotate).setOnClickListener(this);
		popupView.findViewById(R.id.btn_edit_crop).setOnClickListener(this);
	}
   	/**
   	 * Opens the decorate sub-menu for sticker, text and brush; the pattern is the same as the
   	 * adjust popup.
   	 */
   	private void showDecoratePopup() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_decorate, null);
		popupView.measure(0, 0);
		int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(popupView, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height,
				true);

		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, height);
		btnDecoration.setPushed(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				btnDecoration.setPushed(false);
				popupWindow = null;
			}
		});
		
		popupView.findViewById(R.id.btn_decorate_sticker).setOnClickListener(this);
		popupView.findViewById(R.id.btn_decorate_text).setOnClickListener(this);
		popupView.findViewById(R.id.btn_decorate_brush).setOnClickListener(this);
	}    
   
  
	// Template popup
	public void showTemplatesPopup() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_window_template, null);
		
		// Custom button sizes
		popupView.measure(0, 0);
		// Each child is sized to a quarter of the screen width, e.g. 1080 px gives 270 px per
		// button; every child must be a ButtonWithText or the cast throws.
		LinearLayout linear = (LinearLayout) popupView.findViewById(R.id.main_layout);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int buttonWidth = screenWidth/4;
		for(int n=0; n<linear.getChildCount(); n++) {
			((ButtonWithText)linear.getChildAt(n)).setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		}


		int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
		popupWindow = new PopupWindow(popupView, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				height,
				true);

		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bottom_bar_bg));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(this);
		popupWindow.setTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM, 0, height);
		btnTemplates.setPushed(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			public void onDismiss() {
				btnTemplates.setPushed(false);
				popupWindow = null;
			}
		});
		// Business cards appear only for the NIKE model, and new year is hidden for SQUARE3.
		if(Constants.currentPrinterModel!=Constants.PRINTER_TYPE_NIKE) {
			// Hide business cards
			popupView.findViewById(R.id.btn_biz_cards).setVisibility(View.GONE);
		}
		if(Constants.currentPrinterModel==Constants.PRINTER_TYPE_SQUARE3) {
			// Hide new year
			popupView.findViewById(R.id.btn_template_newyear).setVisibility(View.GONE);
		}
		
		popupView.findViewById(R.id.btn_template_birthday).setOnClickListener(this);
		// Each listener is set in its own try, so an Error while wiring one button does not stop
		// the rest.
		try {
			popupView.findViewById(R.id.btn_template_christmas).setOnClickListener(this);
		} catch (Error e) {
			
		}
		try {
			popupView.findViewById(R.id.btn_template_newyear).setOnClickListener(this);
		} catch (Error e) {
			
		}
		try {
			popupView.findViewById(R.id.btn_template_events).setOnClickListener(this);
		} catch (Error e) {
			
		}
		popupView.findViewById(R.id.btn_decorate_frame).setOnClickListener(this);
		popupView.findViewById(R.id.btn_biz_cards).setOnClickListener(this);
		
		// Hidden again when the app's printer type is the dock, on top of the model check above.
		if(Constants.appPrinterType==Constants.PRINTER_TYPE_DOCK) {
			popupView.findViewById(R.id.btn_biz_cards).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {
		// These are the accepted request codes; prepareNewActivity always sends
		// LAUNCHING_FILTERS_ACTIVITY.
		if (requestCode == Constants.LAUNCHING_ADJUST_ACTIVITY || requestCode == Constants.LAUNCHING_ROTATE_ACTIVITY
				|| requestCode == Constants.LAUNCHING_CROP_ACTIVITY ||  requestCode == Constants.LAUNCHING_FILTERS_ACTIVITY
				|| requestCode == Constants.LAUNCHING_DECORATE_ACTIVITY) {
			// Force re-load of imageview
			imageView.setImageBitmap(null);
			// Only RESULT_OK takes over the editor's URI; otherwise the old URI is reloaded in
			// onResume.
			if (resultCode == RESULT_OK) {
				if (Data != null) {
					try {
						// A missing extra makes Uri.parse throw; the exception is ignored and the
						// previous URI stays.
						originalUri = Uri.parse(Data.getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
					} catch (Exception e) {
						
					}
                                        
						
				}
				imageView.invalidate();
			}
		}
		super.onActivityResult(requestCode, resultCode, Data);
	}

	/**
	 * Only gaining focus dispatches; losing it does nothing.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		if(hasFocus) {
			deligateButtonPress(view.getId());
		}
	}

	@Override
	protected void onDestroy() {
		cleanUpMemory();
		super.onDestroy();
	}

	/**
	 * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
	 * bitmap.
	 */
	private void cleanUpMemory() {
		if(imageView!=null) {
			imageView.setImageBitmap(null);
		}
		if(originalBitmap!=null && originalBitmap.isRecycled()==false) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
	}

	@Override
	public void printButtonPressedEvent() {
		// Sends the print message only while the dialog allows printing; the Handler then starts
		// the job on the first device.
		if(printDialog.printButtonEnabled()) {
			handler.sendEmptyMessage(PrintDialog.MESSAGE_PRINT_START);
		}
	}

	/**
	 * Returning false lets each popup handle its own touches, including outside taps that dismiss
	 * it.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	
	
}
