/*
 * Lets the user place image stickers on a photo, then move, rotate, scale and delete them, and
 * finally draws them into the photo and returns the path of a PNG. The photo loads on a background
 * thread the first time the window gains focus. A main-thread handler then shows the photo and
 * starts a second thread that reads the cache "stickers" folder into a catalog tree, one footer
 * button per subfolder. A footer button opens a popup of that folder's stickers, and tapping one
 * there adds a sticker view over the photo. Selection state and drag start points live in shared
 * fields between touch events, and Apply renders every sticker at photo scale on a worker thread
 * before finishing through the handler.
 */
package com.calravio.pickit.preview.decorate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * One listener instance serves the title buttons, the catalog and sticker buttons, the close
 * handle, the container, the sticker views, the rotate and scale handles and the popup touch
 * interceptor, so both callbacks first branch on which view fired.
 */
public class StickerActivity extends PickitActivity implements OnClickListener, OnTouchListener
{ 
    /**
     * Handler message codes: photo loaded, catalog scanned, and apply finished, in that order of
     * value.
     */
    static final int MESSAGE_BITMAP_FINISHED_LOADING 	= 0;
    static final int MESSAGE_STICKERS_FINISHED_LOADING 	= MESSAGE_BITMAP_FINISHED_LOADING+1;
    static final int MESSAGE_APPLY_FINISHED 			= MESSAGE_BITMAP_FINISHED_LOADING+2;
    /**
     * Every catalog button shares this id, and so does every sticker button and sticker view with
     * the next two ids; the view's tag, not its id, tells which catalog or sticker it stands for.
     */
    static final int CATALOG_BUTTON_ID 					= 100;
    static final int STICKER_BUTTON_ID 					= CATALOG_BUTTON_ID+1;
    static final int STICKER_VIEW_ID 					= STICKER_BUTTON_ID+1;

    ImageView imageView;
    FrameLayout layoutImageView;
    /**
     * Parsed from the intent extra in onCreate and handed to Utils.getSharedBitmap by the loading
     * thread.
     */
    Uri		originalUri;
    /**
     * Stays null until the loading thread returns, which is what onWindowFocusChanged tests before
     * starting a load; applyResult later draws directly into it.
     */
    Bitmap 	originalBitmap;
    /**
     * Only tested for null: it marks that the first sticker, placed near the container centre, has
     * already been added.
     */
    Sticker	previousSticker	= null;
    /**
     * Index of the next slot around the centre used for a new sticker; 0 to 7 walk the eight slots
     * of a square, and any higher value places stickers at random.
     */
    int		placementStep	= 0;
    int		placementLimit	= 2;
    
    /**
     * Root of the tree built by getStickerCatalog; its subCatalog list drives the footer buttons,
     * in the same order clearSelection indexes them.
     */
    StickerCatalog 	catalog 	= new StickerCatalog();
    PopupWindow 	stickerPopupWindow = null;
    
    /**
     * Stickers currently on the photo; applyResult renders exactly these, and the close handle
     * removes from it.
     */
    ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    /**
     * Non-null while a sticker is selected; onTouch uses it to decide between dragging the
     * selection and selecting a new one, and the rotate and scale branches dereference it.
     */
    Sticker selectedSticker = null;
    /**
     * Translucent overlay drawn over the selected sticker; it is given the sticker view's own
     * LayoutParams object, so margin and size edits made during drags affect both views.
     */
    ImageView selectedStickerView = null;
    /**
     * Set true while a rotate or scale handle is being dragged and false when the finger lifts.
     */
    boolean rotateAndScaleViewSelected = false;
    
    /**
     * Raw screen point of the ACTION_DOWN that began the current drag, on a sticker or on either
     * handle.
     */
    private Point lastTouch = new Point();
	/**
	 * Left/top of the sticker view at ACTION_DOWN; moves and scale changes are applied as offsets
	 * from it rather than accumulated per event.
	 */
	private PointF startTouch = new PointF();
	/**
	 * Sticker view size at ACTION_DOWN on the scale handle, the base for the size increment.
	 */
	private Point startSize = new Point();
	/**
	 * Screen position of the sticker's centre at handle ACTION_DOWN, the pivot for both distance
	 * (scale) and angle (rotate) computations.
	 */
	private Point startCenter = new Point();

	Matrix startMatrix = null;
    
    /**
     * Handle views created once in onCreate and re-added to the container each time a sticker is
     * selected.
     */
    ImageView rotateView;
    ImageView closeView;
    ImageView scaleView;
    
    /**
     * Pixels per density-independent pixel; multiplies sticker sizes and matrix scales and divides
     * bitmap sizes.
     */
    float displayDensity = 1;
    /**
     * Shared by every sticker button in the most recently shown popup.
     */
    LinearLayout.LayoutParams lp;
    int buttonSize;
    
    /**
     * Backing bitmap of the selection overlay; recycled before a new one is made and in
     * releaseAll.
     */
    Bitmap selectBitmap = null;
    
    RelativeLayout progressBar = null;
    /**
     * Written by the apply thread: the PNG path on success, or null after a failure, which the
     * handler turns into RESULT_CANCELED.
     */
    String resultFile;
    
    /**************************
	 * Class to contain stickers info
	 **************************/
	private class Sticker
	{
		/**
		 * Absolute path of the sticker's image file, copied from the catalog entry when it is
		 * placed.
		 */
		String imagePath = null;
		ImageView imageView = null;
		/**
		 * Rotation in degrees; during a rotate drag the live delta is added on top of it, and it
		 * is only updated when the finger lifts.
		 */
		float angle = 0;
		
		/**
		 * Fraction of sizeX and sizeY (times density) used for the drawn area of a newly placed
		 * sticker.
		 */
		float defaultScaleX = 0.25f;
		float defaultScaleY = 0.25f;
		/**
		 * Reference size of the drawn area, 256 for placed stickers; matrix scales are computed as
		 * drawn size over this.
		 */
		int sizeX;
		int sizeY;
		/**
		 * Current size of the sticker view including padding, updated by the scale handle and read
		 * by applyResult.
		 */
		int width;
		int height;

		/**
		 * Transparent border around the drawn area, one third of the view width, leaving room for
		 * the handles; half of it offsets the image from each edge.
		 */
		int padding = 0;

		/**
		 * Image matrix of the sticker view: scale, rotation about the drawn area's centre, then a
		 * shift by half the padding.
		 */
		Matrix matrix = new Matrix();
	};

	/**************************
	 * Class to contain catalog info
	 **************************/
	private class StickerCatalog
	{
		/**
		 * Filled from the folder name, the folder's icon.png and icon_push.png, and its remaining
		 * files.
		 */
		String catalogName = null;
		String catalogIcon = null;
		String catalogIconPush = null;
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		ArrayList<StickerCatalog> subCatalog = new ArrayList<StickerCatalog>();
	};

    /**
     * Empties the container of every sticker, overlay and handle view, frees the overlay bitmap
     * and forgets the placed stickers; runs both when apply finishes and in onDestroy, so it must
     * tolerate a second call.
     */
    void releaseAll()
    {
    	layoutImageView.removeAllViews();
		if(selectBitmap != null)
		{
			selectBitmap.recycle();
			selectBitmap = null;
		}
		stickers.clear();
		
		System.gc();
    }
    
    /**
     * Built on the main thread during construction, so its messages run on that looper and may
     * touch views that the worker threads must not.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	if(msg.what == MESSAGE_BITMAP_FINISHED_LOADING)
        	{
        		if(originalBitmap == null)
        		{
        			// the photo could not be loaded: nothing to put stickers on
        			Toast.makeText(StickerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
        			finish();
        			return;
        		}
        		// The catalog scan starts only once a photo exists, so footer buttons never appear
        		// for a failed load.
        		getStickers();
	            if(imageView != null)
	            {
	                imageView.setImageBitmap(originalBitmap);
	                // Sizes the image view to the photo's proportions; applyResult later depends
	                // on this width to convert view pixels to photo pixels.
	                Utils.resizeViewAccodingToImage(StickerActivity.this, imageView, originalBitmap.getWidth(), originalBitmap.getHeight());
	            }
	            progressBar.setVisibility(View.GONE);
	        }
        	else if(msg.what == MESSAGE_STICKERS_FINISHED_LOADING)
            {
	        	int buttonSize;
	    		
	        	// Runs once per scan; only subfolders of the sticker folder get buttons, so files
	        	// at the top level never appear in the footer.
	        	LinearLayout footerLayout = (LinearLayout)findViewById(R.id.layout_decorate_footer);
	        	
				/***********************************
				 * Add buttons to the footer layout
				 ***********************************/
	        	buttonSize = (int) (getResources().getDimension(R.dimen.title_btn_size));
	        	
	        	// Each button and its wrapping layout get weight 1, so the catalogs share the
	        	// footer width equally.
	        	LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
	        	ilp.setMargins(0, 0, 0, 0);
	        	ilp.weight = 1.0f;
	        	
	        	final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(buttonSize, LinearLayout.LayoutParams.MATCH_PARENT);
	        	llp.setMargins(0, 0, 0, 0);
	        	llp.weight = 1.0f;
	        	
	        	for(StickerCatalog subCatalog : catalog.subCatalog)
				{
	        		Log.d("test","Catalog: " + subCatalog.catalogName);
	        		LinearLayout catalogLayout = new LinearLayout(StickerActivity.this);
	        		catalogLayout.setLayoutParams(llp);
	        		catalogLayout.setGravity(Gravity.CENTER_VERTICAL);
	        		final ImageButton imageButton = new ImageButton(StickerActivity.this);
		        	imageButton.setAdjustViewBounds(true);
		        	imageButton.setLayoutParams(ilp);
		        	imageButton.setOnClickListener(StickerActivity.this);
		        	imageButton.setBackgroundColor(Color.TRANSPARENT);
	        		imageButton.setImageURI(Uri.fromFile(new File(subCatalog.catalogIcon)));
	        		// The tag carries the catalog so onClick can open its popup without a lookup.
	        		imageButton.setTag(subCatalog);
		        	imageButton.setId(CATALOG_BUTTON_ID);
		        	imageButton.setScaleType(ScaleType.FIT_CENTER);
		        	imageButton.setPadding(0, 0, 0, 0);
					// Swaps in the pushed icon while the finger is down and restores the normal
					// icon on release or cancel; returning false lets the click still reach
					// onClick.
					imageButton.setOnTouchListener(new OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							int action = event.getAction();
				            switch(action)
				            {
								case MotionEvent.ACTION_DOWN:
				                {
									imageButton.setImageURI(Uri.fromFile(new File(subCatalog.catalogIconPush)));
									break;
				                }
				                case MotionEvent.ACTION_CANCEL:
				                {
				                	imageButton.setImageURI(Uri.fromFile(new File(subCatalog.catalogIcon)));
				                    break;
				                }
				                case MotionEvent.ACTION_UP:
				                {
				                	imageButton.setImageURI(Uri.fromFile(new File(subCatalog.catalogIcon)));
				                    break;
				                }
				            }
						    return false;
						}
					});
		        	catalogLayout.addView(imageButton);
		        	footerLayout.addView(catalogLayout);
				}
            }
        	else if(msg.what == MESSAGE_APPLY_FINISHED)
            {
        		// The image view's drawable is cleared before the shared bitmap is handed back
        		// through Utils, so the view holds no reference to it afterwards.
        		releaseAll();
        		imageView.setImageDrawable(null);
        		Utils.recycleSharedBitmap();

        		Intent intent = new Intent();
        		intent.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
        		// The path is always put in the extra, but the result code says whether it is
        		// valid.
        		setResult(resultFile != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        		Log.e("result file::", ""+resultFile);
        		StickerActivity.this.finish();
        		progressBar.setVisibility(View.GONE);
        	}
        }
    };
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Loading waits for the first focus and runs off the main thread; the null check keeps
        // later focus changes from reloading once a bitmap exists.
        if(hasFocus && originalBitmap == null)
        {
        	new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                	originalBitmap = Utils.getSharedBitmap(StickerActivity.this, originalUri);
                    handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
                }
            }).start();
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decorate_sticker);

		ButtonWithText btn;
		
		btn = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		btn.setOnClickListener(this);
		
		btn = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		btn.setOnClickListener(this);
		
		TextView tv = (TextView)findViewById(R.id.textview_titlebar_text);
		tv.setText(R.string.sticker);
		
		progressBar = (RelativeLayout)findViewById(R.id.progress_preview_decorate_sticker);
	
		layoutImageView = (FrameLayout)findViewById(R.id.layout_decorate_imageview);
		// Touches on empty space reach onTouch through the container, which is how tapping outside
		// a sticker clears the selection.
		layoutImageView.setOnTouchListener(this);
		
		imageView = (ImageView)findViewById(R.id.imageview_decorate_sticker);
		imageView.setBackgroundColor(Color.WHITE);
		if(getIntent() != null)
		{
			// Precondition: the caller supplies the image's URI string under this extra key.
			originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
		}
		
		rotateView = new ImageView(this);
		rotateView.setImageDrawable(getResources().getDrawable(R.drawable.rotate_btn_1_pull));
		rotateView.setScaleType(ScaleType.FIT_CENTER);
		rotateView.setAdjustViewBounds(true);
		rotateView.setOnTouchListener(this);
		
		closeView = new ImageView(this);
		closeView.setImageDrawable(getResources().getDrawable(R.drawable.delete_pull));
		closeView.setScaleType(ScaleType.FIT_CENTER);
		closeView.setAdjustViewBounds(true);
		// The close handle acts on click while the rotate and scale handles need the touch stream
		// for dragging.
		closeView.setOnClickListener(this);
		
		scaleView = new ImageView(this);
		scaleView.setImageDrawable(getResources().getDrawable(R.drawable.rescale_btn_pull));
		scaleView.setScaleType(ScaleType.FIT_CENTER);
		scaleView.setAdjustViewBounds(true);
		scaleView.setOnTouchListener(this);
		
		displayDensity = getResources().getDisplayMetrics().density;
	}
    
    /**
     * Shows the progress view, then renders and saves on a worker thread; the handler finishes the
     * activity once the file is written or the attempt fails.
     */
    public void applyResult()
    {
    	progressBar.setVisibility(View.VISIBLE);
    	new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	try
            	{
		            // Draws straight into the loaded photo, so it must be a mutable bitmap; the
		            // Canvas constructor throws otherwise, which the catch below turns into a
		            // cancelled result.
		            Canvas canvas = new Canvas(originalBitmap);
		            Paint paint = new Paint();
		            paint.setColor(0xFFFF0000);
		            
		            int imageViewX = imageView.getLeft();
		            int imageViewY = imageView.getTop();
		            // Photo pixels per view pixel, e.g. a 2000 px wide photo shown 1000 px wide
		            // gives 2.
		            float imageRatio = (float)originalBitmap.getWidth()/imageView.getWidth();
		            
		            RelativeLayout rl = new RelativeLayout(StickerActivity.this);
		            // An offscreen layout the size of the photo hosts one image view per sticker,
		            // so each is drawn with the platform's own scaling and rotation.
		            rl.layout(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

		            ImageView iv;
		            int posX, posY, sizeX, sizeY;
		            Bitmap bitmap;
		            for(Sticker s : stickers)
		            {
		            	posX = s.imageView.getLeft();
		            	posY = s.imageView.getTop();
		            	// Strips half the padding and rescales to the photo, e.g. left 300, image
		            	// view left 50, padding 85 and ratio 2 give (300-50+42.5)*2 = 585.
		            	posX = (int) ((posX-imageViewX+s.padding/2.0f)*imageRatio);
		            	posY = (int) ((posY-imageViewY+s.padding/2.0f)*imageRatio);
		            	// The drawn size excludes the padding, e.g. width 213 and padding 85 at
		            	// ratio 2 give 256 px.
		            	sizeX = (int)((s.width-s.padding)*imageRatio);
		            	sizeY = (int)((s.height-s.padding)*imageRatio);
		            	
		            	iv = new ImageView(StickerActivity.this);
		            	iv.measure(MeasureSpec.makeMeasureSpec(sizeX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeY, MeasureSpec.EXACTLY));
		                iv.layout(posX, posY, posX+sizeX, posY+sizeY);
		                iv.setScaleType(ScaleType.CENTER_CROP);
		                // Each sticker is decoded again at full size here rather than reusing the
		                // scaled bitmap shown on screen.
		                bitmap = BitmapFactory.decodeFile(s.imagePath);
		                iv.setImageBitmap(bitmap);
		                // Applies the sticker's stored angle; a rotation still being dragged is
		                // not included, since it is only added to angle on ACTION_UP.
		                Utils.setViewRotation(iv, s.angle);
		                rl.addView(iv);
		            }
		            rl.draw(canvas);
		            rl.removeAllViews();
		            
		            resultFile = Utils.getTempPreviewFilePath(StickerActivity.this);
		            FileOutputStream out = new FileOutputStream(resultFile);
		            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		            out.close();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            		resultFile = null; // nothing written: the screen returns cancelled
            	}
            	
                handler.sendEmptyMessage(MESSAGE_APPLY_FINISHED);
            }
        }).start();
    }
    
	@Override
	public void onClick(View v)
	{
		// Deleting the selected sticker drops it from the list, so applyResult will not render it,
		// and removes it with its overlay and handles from the container.
		if(v == closeView)
		{
			if(selectedSticker != null)
			{
				stickers.remove(selectedSticker);
				layoutImageView.removeView(selectedStickerView);
				layoutImageView.removeView(rotateView);
				layoutImageView.removeView(closeView);
				layoutImageView.removeView(selectedSticker.imageView);
				layoutImageView.removeView(scaleView);
				selectedSticker = null;
			}
		}
		else
		{
		    switch (v.getId())
		    {
		        case R.id.btn_titlebar_close:
		        	// Closing returns the app's adjust-failure code, not RESULT_CANCELED.
		        	setResult(Constants.ADJUST_OPERATION_FAIL);
		        	finish();
		            break;
		            
		        case R.id.btn_titlebar_apply:
		        	applyResult();
		            break;
		            
		        case CATALOG_BUTTON_ID:
		        {
		        	StickerCatalog subCatalog = (StickerCatalog) v.getTag();
		        	// Restores every footer icon to its normal look before the clicked one is
		        	// highlighted below.
		        	clearSelection(subCatalog);
		        	// Two highlight styles are chosen by comparing the app-name string resource
		        	// with a fixed value: a coloured background on the wrapping layout, or the
		        	// pushed icon on the button.
		        	if(getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung"))
		        	{
	        			((View) v.getParent()).setBackgroundColor(Color.parseColor("#3085DF"));
		        	}
		        	else
		        	{
		        		((ImageButton)v).setImageURI(Uri.fromFile(new File(subCatalog.catalogIconPush)));
		        	}
		        	// The popup holds only this catalog's stickers; its buttons return here with
		        	// STICKER_BUTTON_ID.
		        	showStickerPopup(subCatalog);
		            break;
		        }
		        
		        case STICKER_BUTTON_ID:
		        {
		        	// The tagged catalog entry supplies only the image path; each placement makes
		        	// its own Sticker so one image can be placed many times.
		        	Sticker sticker = (Sticker)v.getTag();
		        	Sticker newSticker = new Sticker();
		        	newSticker.sizeX = 256;
		        	newSticker.sizeY = 256;
		        	// 256/3 truncates to 85 px of padding.
		        	newSticker.padding = (newSticker.sizeX)/3;
		        	
		        	// At density 2: round(256*2*0.25)+85 = 128+85 = 213 px square for the view.
		        	int defaultWidth = Math.round(newSticker.sizeX*displayDensity*newSticker.defaultScaleX)+newSticker.padding;
		        	int defaultHeight = Math.round(newSticker.sizeY*displayDensity*newSticker.defaultScaleY)+newSticker.padding;
		        	// Despite the name this is the top-left margin used for the first sticker,
		        	// which sits near the container centre.
		        	int centerX = layoutImageView.getWidth()/2 - newSticker.sizeX/2;
		        	int centerY = layoutImageView.getHeight()/2 - newSticker.sizeY/2;
		        	// A square reaching sizeX and sizeY out from the container centre, e.g.
		        	// 1080x1500 gives left 284, top 494, right 796, bottom 1006; later stickers
		        	// are placed around its edge.
		        	Rect rect = new Rect(layoutImageView.getWidth()/2 - newSticker.sizeX, layoutImageView.getHeight()/2 - newSticker.sizeY, layoutImageView.getWidth()/2 + newSticker.sizeX, layoutImageView.getHeight()/2 + newSticker.sizeY);
		        	Log.d("test", rect.top + " " + rect.bottom + " " + rect.left + " " + rect.right);
		        	if(previousSticker == null)
		        	{
		        		previousSticker = new Sticker();
		        	}
		        	else
		        	{
		        		switch(placementStep)
		        		{
		        		case 0:
		        			// Top-left slot: in the example, margin (284, 494-42 = 452).
		        			centerX = rect.left;
		        			centerY = rect.top - newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		case 1:
		        			// Top-middle slot, shifted left by the padding rather than half the
		        			// drawn width.
		        			centerX = (rect.left + rect.right)/2 - newSticker.padding;
		        			centerY = rect.top - newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		case 2:
		        			centerX = rect.right - newSticker.sizeX;
		        			centerY = rect.top - newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		// Right-middle slot, vertically centred like the first sticker.
		        		case 3:
		        			centerX = rect.right - newSticker.sizeX;
		        			centerY = layoutImageView.getHeight()/2 - newSticker.sizeY/2;
		        			placementStep++;
		        			break;
		        		case 4:
		        			centerX = rect.right - newSticker.sizeX;
		        			centerY = rect.bottom - newSticker.sizeY + newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		case 5:
		        			centerX = (rect.left + rect.right)/2 - newSticker.padding;
		        			centerY = rect.bottom - newSticker.sizeY + newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		case 6:
		        			centerX = rect.left;
		        			centerY = rect.bottom - newSticker.sizeY + newSticker.padding/2;
		        			placementStep++;
		        			break;
		        		case 7:
		        			centerX = rect.left;
		        			centerY = layoutImageView.getHeight()/2 - newSticker.sizeY/2;
		        			placementStep++;
		        			break;
		        		default:
		        			// After eight slots the margin is random in [left-sizeX, right-sizeX),
		        			// e.g. 28 to 539 for a 1080 px wide container.
		        			centerX = new Random().nextInt(rect.right-rect.left) + rect.left - newSticker.sizeX;
		        			centerY = new Random().nextInt(rect.bottom-rect.top) + rect.top - newSticker.sizeY;
		        			break;
		        		}
		        	}
		        	
		        	FrameLayout.LayoutParams lp = null;
		        	lp = new FrameLayout.LayoutParams(defaultWidth, defaultHeight);
		        	lp.setMargins(centerX, centerY, 0, 0);
		        	
		        	newSticker.width = defaultWidth;
		        	newSticker.height = defaultHeight;
		        	newSticker.imagePath = sticker.imagePath;
		        	newSticker.imageView = new ImageView(this);
		        	newSticker.imageView.setLayoutParams(lp);
		        	newSticker.imageView.setTag(newSticker);
		        	newSticker.imageView.setId(STICKER_VIEW_ID);
		        	newSticker.imageView.setOnTouchListener(this);
		        	newSticker.imageView.setScaleType(ScaleType.MATRIX);
		        	
		        	// Drawn size over the reference size, e.g. (213-85)/256 = 0.5; times density 2
		        	// the matrix scale is 1.0, matching the 128 px bitmap made below.
		        	float scaleX = (float)(defaultWidth-newSticker.padding)/newSticker.sizeX;
		        	float scaleY = (float)(defaultHeight-newSticker.padding)/newSticker.sizeY;
		        	newSticker.matrix.setScale(scaleX*displayDensity, scaleY*displayDensity);
		        	// With these arguments the helper returns a whole number from -28 to 20
		        	// degrees, traced at its definition.
		        	float angle = newSticker.angle = generatRandomPositiveNegitiveValue(-30, -20);

		        	// Moves the drawn area's centre to the origin so the rotation turns it in
		        	// place, then moves it back and shifts by half the padding to centre it in the
		        	// view.
		        	newSticker.matrix.postTranslate(-(newSticker.width-newSticker.padding)/2, -(newSticker.height-newSticker.padding)/2);
					newSticker.matrix.postRotate(angle);
					newSticker.matrix.postTranslate((newSticker.width-newSticker.padding)/2, (newSticker.height-newSticker.padding)/2);
					newSticker.matrix.postTranslate(newSticker.padding/2, newSticker.padding/2);
					
					
					// 256/density, e.g. 128 px at density 2, which the scale computed above maps
					// back to the drawn size.
					int reqWidth = (int) (newSticker.sizeX/displayDensity);
					int reqHeight = (int) (newSticker.sizeY/displayDensity);
					Bitmap bitmap = BitmapFactory.decodeFile(newSticker.imagePath);
					newSticker.imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true));
					
		        	newSticker.imageView.setImageMatrix(newSticker.matrix);

		        	layoutImageView.addView(newSticker.imageView);
		        	stickers.add(newSticker);
		            break;
		        }
		    }
		}
	}
	
	/**
	 * Recursive scan: entries are sorted by path first, so buttons and subcatalogs appear in name
	 * order; icon.png and icon_push.png (any case) become the folder's icons, other files become
	 * stickers and subfolders become nested catalogs.
	 */
	private void getStickerCatalog(StickerCatalog rootCatalog, File folder)
	{
		File[] listOfFiles = folder.listFiles();
		Arrays.sort(listOfFiles);
		rootCatalog.catalogName = folder.getName();
		Sticker newSticker;
		for (File file : listOfFiles)
		{
			if (file.isDirectory())
			{
				StickerCatalog newCatalog = new StickerCatalog();
				getStickerCatalog(newCatalog, file);
				rootCatalog.subCatalog.add(newCatalog);
			} 
			else if (file.getName().equalsIgnoreCase("icon.png"))
			{
				rootCatalog.catalogIcon = file.getAbsolutePath();
			}
			else if (file.getName().equalsIgnoreCase("icon_push.png"))
			{
				rootCatalog.catalogIconPush = file.getAbsolutePath();
			} 
			else
			{
				newSticker = new Sticker();
				newSticker.imagePath = file.getAbsolutePath();
				rootCatalog.stickers.add(newSticker);
			}
		}
	}
	
	private void getStickers()
	{
		try
        {
        	// Stickers are read from a "stickers" folder in the app's cache directory; when it is
        	// missing the screen shows a toast and closes.
        	final File stickerDir = new File(getCacheDir()+"/stickers/");
        	if(stickerDir.exists())
        	{
        		new Thread(new Runnable()
		        {
		            @Override
		            public void run()
		            {
		            	getStickerCatalog(catalog, stickerDir);
		            	// The footer is built only when at least one subfolder was found;
		            	// otherwise no message is sent and no catalog buttons appear.
		            	if(catalog.subCatalog.size() > 0)
		            	{
		            		handler.sendEmptyMessage(MESSAGE_STICKERS_FINISHED_LOADING);
		            	}
		            }
		        }).start();
        	}
        	else
        	{
        		Toast.makeText(this, "Stickers not loaded", Toast.LENGTH_SHORT).show();
        		finish();
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Places the rotate handle on the drawn area's top-right corner: the corner, inset by half the
	 * padding, is rotated about the view centre by angle and the icon centred on it. E.g. width
	 * 213, padding 85, angle 0 and a 48 px icon give point (171, 42) and offset (147, 18) from the
	 * view's left/top.
	 */
	private void setRotateAndViewLayout(View view, float angle)
	{
		int possition = (int) getResources().getDimension(R.dimen.manipulation_icon_size);
		
		float[] pt = new float[] { view.getWidth()-selectedSticker.padding/2, selectedSticker.padding/2 };
		Matrix m = new Matrix();
		int centerX = view.getWidth()/2;
		int centerY = view.getHeight()/2;
		m.setTranslate(-centerX, -centerY);
		m.postRotate(angle);
		m.postTranslate(centerX, centerY);
		m.mapPoints(pt);
		pt[0] = pt[0]-possition/2;
		pt[1] = pt[1]-possition/2;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(possition, possition);
		lp.leftMargin = (int) (view.getLeft()+pt[0]);
		lp.topMargin = (int) (view.getTop()+pt[1]);
		rotateView.setLayoutParams(lp);
	}
	
	/**
	 * Same mapping as the rotate handle but for the top-left corner, so the close handle stays on
	 * the sticker as it turns.
	 */
	private void setCloseViewLayout(View view, float angle)
	{
		int possition = (int) getResources().getDimension(R.dimen.manipulation_icon_size);
		
		float[] pt = new float[] { selectedSticker.padding/2, selectedSticker.padding/2 };
		Matrix m = new Matrix();
		int centerX = view.getWidth()/2;
		int centerY = view.getHeight()/2;
		m.setTranslate(-centerX, -centerY);
		m.postRotate(angle);
		m.postTranslate(centerX, centerY);
		m.mapPoints(pt);
		pt[0] = pt[0]-possition/2;
		pt[1] = pt[1]-possition/2;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(possition, possition);
		lp.leftMargin = (int) (view.getLeft()+pt[0]);
		lp.topMargin = (int) (view.getTop()+pt[1]);
		closeView.setLayoutParams(lp);
	}
	
	/**
	 * Same mapping for the bottom-right corner, where the scale handle sits.
	 */
	private void setScaleViewLayout(View view, float angle)
	{
		int possition = (int) getResources().getDimension(R.dimen.manipulation_icon_size);
		
		float[] pt = new float[] { view.getWidth()-selectedSticker.padding/2, view.getHeight()-selectedSticker.padding/2 };
		Matrix m = new Matrix();
		int centerX = view.getWidth()/2;
		int centerY = view.getHeight()/2;
		m.setTranslate(-centerX, -centerY);
		m.postRotate(angle);
		m.postTranslate(centerX, centerY);
		m.mapPoints(pt);
		pt[0] = pt[0]-possition/2;
		pt[1] = pt[1]-possition/2;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(possition, possition);
		lp.leftMargin = (int) (view.getLeft()+pt[0]);
		lp.topMargin = (int) (view.getTop()+pt[1]);
		scaleView.setLayoutParams(lp);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		float angle = 0;
		int[] location = new int[2];
		// Raw screen coordinates are used because the touched view itself moves during drags,
		// which would skew view-relative coordinates.
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		
		// Every handle branch assumes a sticker is selected; the handles are only in the container
		// while one is.
		if(v == scaleView)
		{
			FrameLayout.LayoutParams lp;
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				rotateAndScaleViewSelected = true;
				
				lastTouch.x = x;
				lastTouch.y = y;
				startSize.x = selectedSticker.imageView.getWidth();
				startSize.y = selectedSticker.imageView.getHeight();
				
				startTouch.x = selectedSticker.imageView.getLeft();
				startTouch.y = selectedSticker.imageView.getTop();

				// Reapplies the stored matrix at the start of the gesture.
				selectedSticker.imageView.setImageMatrix(selectedSticker.matrix);
				
				selectedSticker.imageView.getLocationOnScreen(location);
				location[0] += selectedSticker.imageView.getWidth()/2;
				location[1] += selectedSticker.imageView.getHeight()/2;
				startCenter.x = location[0];
				startCenter.y = location[1];
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				lp = (FrameLayout.LayoutParams) selectedSticker.imageView.getLayoutParams();

				double startDistance = Math.sqrt((lastTouch.x-startCenter.x)*(lastTouch.x-startCenter.x) + (lastTouch.y-startCenter.y)*(lastTouch.y-startCenter.y));
				
				// Growth equals how much farther the finger is from the sticker centre than at
				// ACTION_DOWN, e.g. 100 px at down and 140 px now give 40.
				int increament = (int) (Math.sqrt((x-startCenter.x)*(x-startCenter.x) + (y-startCenter.y)*(y-startCenter.y)) - startDistance);
				// The size only changes while it stays smaller than the container in both
				// directions; beyond that the last accepted size is kept.
				if((startSize.x+increament < layoutImageView.getWidth())&&(startSize.y+increament < layoutImageView.getHeight()))
				{
					selectedSticker.width = startSize.x + increament;
					selectedSticker.height = startSize.y + increament;
					lp.width = startSize.x + increament;
					lp.height = startSize.y + increament;
					// Shifting by half the increment keeps the centre fixed, e.g. 213 to 253 px
					// moves left/top up by 20.
					lp.leftMargin = (int) (startTouch.x-increament/2);
					lp.topMargin = (int) (startTouch.y-increament/2);
				}
				
				// Padding and matrix are rebuilt from the new width so the drawn area stays two
				// thirds of the view and keeps the sticker's angle.
				selectedSticker.padding = lp.width/3;
				int sizeX = lp.width-selectedSticker.padding;
				int sizeY = lp.height-selectedSticker.padding;
				float scaleX = (float)(sizeX)/selectedSticker.sizeX;
				float scaleY = (float)(sizeY)/selectedSticker.sizeY;


				selectedSticker.matrix = new Matrix();
				selectedSticker.matrix.setScale(scaleX*displayDensity, scaleY*displayDensity);
				
				selectedSticker.matrix.postTranslate(-sizeX/2, -sizeY/2);
				angle = selectedSticker.angle+0;
				selectedSticker.matrix.postRotate(angle);
				selectedSticker.matrix.postTranslate(sizeX/2, sizeY/2);
				selectedSticker.matrix.postTranslate(selectedSticker.padding/2, selectedSticker.padding/2);

				selectedSticker.imageView.setImageMatrix(selectedSticker.matrix);
				// The overlay gets the same matrix so its translucent square keeps covering the
				// sticker.
				selectedStickerView.setImageMatrix(selectedSticker.matrix);
				
				setRotateAndViewLayout(selectedSticker.imageView, angle);
				setCloseViewLayout(selectedSticker.imageView, angle);
				setScaleViewLayout(selectedSticker.imageView, angle);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				rotateAndScaleViewSelected = false;
			}
			return true;
		}
		else if(v == rotateView)
		{
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
	        	rotateAndScaleViewSelected = true;
	        	
	        	lastTouch.x = x;
	        	lastTouch.y = y;
	        	startSize.x = selectedSticker.imageView.getWidth();
				startSize.y = selectedSticker.imageView.getHeight();

				startTouch.x = selectedSticker.imageView.getLeft();
				startTouch.y = selectedSticker.imageView.getTop();
				
				selectedSticker.imageView.setImageMatrix(selectedSticker.matrix);
				
				selectedSticker.imageView.getLocationOnScreen(location);
				location[0] += selectedSticker.imageView.getWidth()/2;
				location[1] += selectedSticker.imageView.getHeight()/2;
				startCenter.x = location[0];
				startCenter.y = location[1];
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) selectedSticker.imageView.getLayoutParams();
				selectedSticker.padding = lp.width/3;
				
				int sizeX = lp.width-selectedSticker.padding;
				int sizeY = lp.height-selectedSticker.padding;

				// The delta since ACTION_DOWN about the sticker's screen centre; it is added to
				// the stored angle for drawing but not saved until the finger lifts.
				angle = (float) Utils.calcRotationAngleInDegrees(startCenter, lastTouch, new Point(x, y));
				float scaleX = (float)(sizeX)/selectedSticker.sizeX;
				float scaleY = (float)(sizeY)/selectedSticker.sizeY;

				selectedSticker.matrix = new Matrix();
				selectedSticker.matrix.setScale(scaleX*displayDensity, scaleY*displayDensity);
				
				selectedSticker.matrix.postTranslate(-sizeX/2, -sizeY/2);
				selectedSticker.matrix.postRotate(angle+selectedSticker.angle);
				selectedSticker.matrix.postTranslate(sizeX/2, sizeY/2);
				selectedSticker.matrix.postTranslate(selectedSticker.padding/2, selectedSticker.padding/2);

				selectedSticker.imageView.setImageMatrix(selectedSticker.matrix);
				selectedStickerView.setImageMatrix(selectedSticker.matrix);
				
				setRotateAndViewLayout(selectedSticker.imageView, angle+selectedSticker.angle);
				setCloseViewLayout(selectedSticker.imageView, angle+selectedSticker.angle);
				setScaleViewLayout(selectedSticker.imageView, angle+selectedSticker.angle);
	        }
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// Commits the gesture's final rotation so later moves, scales and the saved render
				// use it.
				selectedSticker.angle += (float) Utils.calcRotationAngleInDegrees(startCenter, lastTouch, new Point(x, y));
				rotateAndScaleViewSelected = false;
			}
			return true;
		}

		if(selectedSticker != null)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// ACTION_DOWN on the selected sticker starts a move; down on any other view,
				// including the container or the popup, clears the selection and falls through to
				// return false.
				if(v.getTag() == selectedSticker)
				{
					lastTouch.x = x;
					lastTouch.y = y;
					startTouch.x = selectedSticker.imageView.getLeft();
					startTouch.y = selectedSticker.imageView.getTop();
					return true;
				}
				else
				{					
					selectedSticker = null;
					layoutImageView.removeView(selectedStickerView);
					layoutImageView.removeView(rotateView);
					layoutImageView.removeView(closeView);
					layoutImageView.removeView(scaleView);
					selectedStickerView = null;
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				int dx = x - lastTouch.x;
				int dy = y - lastTouch.y;
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) selectedSticker.imageView.getLayoutParams();
				
				// Moves by the total offset from the down point, so rounding never accumulates
				// across events.
				lp.leftMargin = (int) (startTouch.x+dx);
				lp.topMargin = (int) (startTouch.y+dy);
				
				setRotateAndViewLayout(selectedSticker.imageView, selectedSticker.angle);
				setCloseViewLayout(selectedSticker.imageView, selectedSticker.angle);
				setScaleViewLayout(selectedSticker.imageView, selectedSticker.angle);
			}
		}
		else
		{
			// With no selection, a sticker view claims the whole gesture by returning true, but
			// only selects on ACTION_UP.
			if(v.getId() == STICKER_VIEW_ID)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					selectedSticker = (Sticker) v.getTag();				
					
					selectedStickerView = new ImageView(this);
					selectedStickerView.setBackgroundColor(Color.TRANSPARENT);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
					selectedStickerView.setLayoutParams(lp);
					
					if(selectBitmap != null)
					{
						selectBitmap.recycle();
						selectBitmap = null;
					}
					// Overlay bitmap has the same size as the sticker's displayed bitmap, so the
					// shared matrix maps it onto exactly the drawn area.
					selectBitmap = Bitmap.createBitmap((int)(selectedSticker.sizeX/displayDensity), (int)(selectedSticker.sizeY/displayDensity), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(selectBitmap);
					// Alpha 100 of 255 white gives a light tint over the selected sticker.
					canvas.drawARGB(100, 255, 255, 255);
					selectedStickerView.setImageBitmap(selectBitmap);
						
					selectedStickerView.setScaleType(ScaleType.MATRIX);
					selectedStickerView.setImageMatrix(selectedSticker.matrix);
					
					setRotateAndViewLayout(selectedSticker.imageView, selectedSticker.angle);
					setCloseViewLayout(selectedSticker.imageView, selectedSticker.angle);
					setScaleViewLayout(selectedSticker.imageView, selectedSticker.angle);
					
					// Added after the sticker views, so the overlay and handles draw above every
					// sticker.
					layoutImageView.addView(selectedStickerView);
					layoutImageView.addView(rotateView);
					layoutImageView.addView(closeView);
					layoutImageView.addView(scaleView);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each call makes a new popup listing the catalog's stickers in a row across the full width;
	 * it is focusable and outside-touchable, and its touch interceptor routes events through
	 * onTouch.
	 */
	private void showStickerPopup(StickerCatalog catalog)
	{
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.popup_window_sticker, null); 
		view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		
		// -1 is MATCH_PARENT, so the popup spans the screen width.
		int width = -1;
		int height = (int) getResources().getDimension(R.dimen.bottom_bar_size);
		stickerPopupWindow = new PopupWindow(view, width, height, true); 
		stickerPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
		stickerPopupWindow.setOutsideTouchable(true);
		stickerPopupWindow.setTouchInterceptor(this);
		stickerPopupWindow.setTouchable(true);
		stickerPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		
		LinearLayout layoutFilter = (LinearLayout)view.findViewById(R.id.layout_popup_sticker);

		int margin;
		
		buttonSize = (int) (getResources().getDimension(R.dimen.btn_size));
		margin = (int) (getResources().getDimension(R.dimen.filter_btn_spacing));
		lp = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		lp.setMargins(margin, 0, margin, 0);
		lp.gravity = Gravity.CENTER;
		layoutFilter.setBackgroundColor(Color.rgb(255, 255, 255));
		
		ImageButton imageButton;
		for(Sticker sticker : catalog.stickers)
		{			
			imageButton = new ImageButton(this);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			imageButton.setImageURI(Uri.fromFile(new File(sticker.imagePath)));
			imageButton.setLayoutParams(lp);
			imageButton.setScaleType(ScaleType.FIT_CENTER);
			imageButton.setAdjustViewBounds(true);
			imageButton.setPadding(0, 0, 0, 0);
			imageButton.setTag(sticker);
			imageButton.setId(STICKER_BUTTON_ID);
			imageButton.setOnClickListener(this);
			layoutFilter.addView(imageButton);
		}
			
		// Display the popup window 
		stickerPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, height);
	}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees views and the overlay bitmap; after a successful apply this runs a second time
        // over the already emptied container.
        releaseAll();
    }
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	/**
	 * With MaxValue -30 and MinValue -20: negative is 20, numDiffs is -30-20+1 = -49, rand*-49
	 * truncates toward zero to -48..0, so the result is -28..20.
	 */
	public static int generatRandomPositiveNegitiveValue(int MaxValue, int MinValue)
	{
		int negative = -MinValue;
		int numDiffs = MaxValue - negative + 1;
		double rand = Math.random();
		
		return negative + (int) (rand * numDiffs);
		
	}
	
	/**
	 * Resets every footer entry to its normal look; child i is assumed to belong to
	 * catalog.subCatalog.get(i), which holds because the footer was built in that order.
	 */
	public void clearSelection(StickerCatalog selectedSubCatalog)
	{
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.layout_decorate_footer);

		for(int i=0;i<footerLayout.getChildCount();i++)
		{
			// The same app-name test as in onClick picks between resetting the background colour
			// and restoring the normal icon.
			if(getResources().getString(R.string.app_name).equalsIgnoreCase("Samsung"))
			{
				footerLayout.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			else
			{
				LinearLayout linearLayout = (LinearLayout) footerLayout.getChildAt(i);
				((ImageButton)linearLayout.getChildAt(0)).setImageURI(Uri.fromFile(new File(catalog.subCatalog.get(i).catalogIcon)));
			}
		}
	}
}
