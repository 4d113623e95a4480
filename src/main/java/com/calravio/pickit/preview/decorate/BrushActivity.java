/*
 * Lets the user paint freehand strokes on a transparent overlay bitmap shown above a photo, then
 * merges the overlay into the photo and writes the result to a temporary PNG. Loading happens in
 * two background steps. onWindowFocusChanged decodes the photo, then the handler sizes the views
 * and starts a second thread that allocates the overlay to fit the photo's aspect ratio. Each
 * touch is mapped from view to overlay coordinates, drawn at once and recorded as a Stroke. Undo
 * and redo move strokes between the strokes list and redoStrokes, then clearAndRedrawBitmap
 * replays the whole list. Apply stretches the overlay onto the photo in the background and returns
 * the file path in the result intent.
 */
package com.calravio.pickit.preview.decorate;

import afzkl.development.colorpickerview.view.ColorPickerView;
import afzkl.development.colorpickerview.view.ColorPickerView.OnColorChangedListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles all of its own clicks and touches. onClick dispatches by view id, including the buttons
 * inside the brush-type popup, and onTouch both draws on the canvas view and serves as the touch
 * interceptor for every popup.
 */
public class BrushActivity extends PickitActivity implements OnClickListener, OnTouchListener {
    
    // Types for internal message passing
    static final int MESSAGE_BITMAP_FINISHED_LOADING = 0;
    /**
     * These values, with MESSAGE_BITMAP_FINISHED_LOADING, are the msg.what codes the handler
     * switches on. Loading posts 0 and then 4, apply posts 1 or 2, and every redraw posts 3.
     */
    static final int MESSAGE_APPLY_SUCCESS = 1;
    static final int MESSAGE_APPLY_FAIL = 2;
    static final int MESSAGE_CLEAR_AND_REDRAW_FINISHED = 3;
    static final int MESSAGE_CANVAS_FINISHED_LOADING = 4;
    
    // Views
    private ImageView editImageView;
    private ImageView canvasImageView;
    /**
     * Transparent ARGB_8888 overlay that holds only the user's strokes. Its size is idealWidth by
     * idealHeight, not the size of the view it is shown in.
     */
    private Bitmap canvasBitmap;
    private ButtonWithText closeButton;
    private ButtonWithText applyButton;
    private ButtonWithText brush;
    private ButtonWithText eraser;
    private ButtonWithText brushSize;
    private ButtonWithText colorPicker;
    private Button undo;
    private Button redo;
    Uri originalUri;
    private Bitmap originalBitmap;
    EditText editText = null;
    ImageButton textButton = null;
    ImageButton fontButton = null;
    ImageButton colorButton = null;
    RelativeLayout layoutPopupContent = null;
    ListView fontView = null;
    ColorPickerView colorPickerView;
    /**
     * Canvas over canvasBitmap, created only when MESSAGE_CANVAS_FINISHED_LOADING arrives. Touch
     * drawing and background redraws both draw through it, and clearAndRedrawBitmap also uses it
     * as its lock.
     */
    Canvas canvas;
    /**
     * Paint for the stroke in progress, created anew in touch_down. renderPath also reconfigures
     * this shared paint, including when it runs on the redraw thread.
     */
    Paint currentPaint;
    Path currentPath;
    /**
     * Copied into each new Stroke. Erasing strokes draw with PorterDuff CLEAR, which turns overlay
     * pixels transparent instead of painting over them.
     */
    private boolean isEraser = false;
    
    private boolean isFirstLaunch = true;
    private boolean isOutlineBrush = false;
    /**
     * Brush size in screen terms, set from the seek bar (0 to 100). touch_down multiplies it by
     * the larger of hScale and vScale to get a width in overlay pixels.
     */
    private int strokeWidth = 30;
    private int strokeColor = Color.WHITE;
    
    List<Stroke> strokes = new CopyOnWriteArrayList<BrushActivity.Stroke>(); // the redraw thread iterates it while undo/redo change it
    /**
     * The stroke being drawn between ACTION_DOWN and ACTION_UP, and null at all other times. The
     * redraw thread also draws it whenever it is set.
     */
    Stroke tempList;
    private Stack<Stroke> undoneStrokes= new Stack<Stroke>();
    /**
     * Strokes removed by undo, with the most recent on top. Any new touch on the canvas empties
     * it.
     */
    private Stack<Stroke> redoStrokes = new Stack<Stroke>();
    
    /**
     * Overlay pixels per view pixel. For example, a 1024-wide overlay in a 512-wide view gives
     * 2.0, so a touch at x=100 lands at x=200. Both scales are set in
     * MESSAGE_CANVAS_FINISHED_LOADING and stay zero until then.
     */
    float hScale;
    float vScale;
    
    /**
     * These start as the portrait box 854x1366. The handler's sizing thread then overwrites them
     * with the actual overlay size.
     */
    private int idealWidth = 854;
    private int idealHeight = 1366;
    /**
     * Path of the written PNG. applyResult's thread sets it, and the handler reads it on success.
     */
    String resultFile;
    
    PopupWindow textPopupWindow;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_decorate_brush);
        ((TextView) findViewById(R.id.textview_titlebar_text)).setText(R.string.brush);
        initViews();
        // Only the URI is kept here. Decoding waits for onWindowFocusChanged.
        if (getIntent() != null) originalUri = Uri.parse(getIntent().getStringExtra(Constants.TEMP_IMAGE_FILE_URI));
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Loading starts only while originalBitmap is null, so focus changes after a successful
        // load do not decode the photo again.
        if (originalBitmap == null) {
            new Thread(new Runnable() {
                
                public void run() {
                    try {
                        originalBitmap = Utils.getSharedBitmap(BrushActivity.this, originalUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This message is sent even after an exception, so the handler's null check is
                    // what reports a failed load.
                    handler.sendEmptyMessage(MESSAGE_BITMAP_FINISHED_LOADING);
                }
            }).start();
        }
    }
    
    public void initViews() {
        editImageView = (ImageView) findViewById(R.id.editImage);
        canvasImageView = (ImageView) findViewById(R.id.canvasImage);
        brush = (ButtonWithText) findViewById(R.id.btn_brush);
        eraser = (ButtonWithText) findViewById(R.id.eraser);
        undo = (Button) findViewById(R.id.btn_brush_undo);
        redo = (Button) findViewById(R.id.btn_brush_redo);
        brushSize = (ButtonWithText) findViewById(R.id.brush_size);
        colorPicker = (ButtonWithText) findViewById(R.id.color_picker);
        String resource = getResources().getString(R.string.app_name);
        // The undo/redo row is hidden when the app_name string matches one particular value,
        // ignoring case, and shown in every other case.
        if (resource.equalsIgnoreCase("Samsung") ) {
        	((LinearLayout) findViewById(R.id.layout_brush_undoredo)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layout_brush_undoredo)).setVisibility(View.GONE);
        } else {
        	((LinearLayout) findViewById(R.id.layout_brush_undoredo)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.layout_brush_undoredo)).setVisibility(View.VISIBLE);
        }
        closeButton = (ButtonWithText) findViewById(R.id.btn_titlebar_close);
        closeButton.setOnClickListener(this);
        applyButton = (ButtonWithText) findViewById(R.id.btn_titlebar_apply);
        applyButton.setOnClickListener(this);
        brush.setOnClickListener(this);
        eraser.setOnClickListener(this);
        colorPicker.setOnClickListener(this);
        brushSize.setOnClickListener(this);
        undo.setOnClickListener(this);
        Utils.setPushPullBackgroundResourceForView(undo, R.drawable.undo_pull, R.drawable.undo_push);
        redo.setOnClickListener(this);
        Utils.setPushPullBackgroundResourceForView(redo, R.drawable.redo_pull, R.drawable.redo_push);
        canvasImageView.setOnTouchListener(this);
        // This progress overlay stays visible while loading and during apply. The handler hides it
        // once the canvas is ready.
        progressBar = (RelativeLayout) findViewById(R.id.progress_preview_decorate_brush);
        brushSizePin=(RelativeLayout)findViewById(R.id.brushSizePin);
        brushSizeValue=(TextView)findViewById(R.id.brushSizeValue);
        brushSizeValueImage=(ImageView)findViewById(R.id.brushSizeValueImage);
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        brushSizeValue.setTypeface(boldFont);
    }
    
    /**
     * Records the last tool button pressed: 1 is brush, 2 is size, 3 is color and 4 is eraser.
     * setSelected reads it to decide which button looks pushed.
     */
    int flag = 0;
    // bull = 0 -> eraser is disabled   bull = 1 -> eraser enabled 
    int bull = 0;

    /**
     * Sets the pushed state of the four tool buttons from flag. Case 4 follows isEraser, and case
     * 1 also switches the eraser off.
     */
    void setSelected() {
        if (flag == 4) {
            if (isEraser) {
                brush.setPushed(false);
                eraser.setPushed(true);
                brushSize.setPushed(false);
                colorPicker.setPushed(false);
            } else {
                brush.setPushed(true);
                eraser.setPushed(false);
                brushSize.setPushed(false);
                colorPicker.setPushed(false);
            }
        }
        if (flag == 1) {
            brush.setPushed(true);
            brushSize.setPushed(false);
            eraser.setPushed(false);
            colorPicker.setPushed(false);
            isEraser = false;
        }
        if (flag == 2) {
            brush.setPushed(false);
            brushSize.setPushed(true);
            eraser.setPushed(false);
            colorPicker.setPushed(false);
        }
        if (flag == 3) {
            brush.setPushed(false);
            brushSize.setPushed(false);
            eraser.setPushed(false);
            colorPicker.setPushed(true);
        }
    }
    
    /**
     * Handles the title bar, the tool bar, undo/redo and the outline/solid buttons of the
     * brush-type popup, matching each by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_brush) {
            showBrushTypePopup();
            flag = 1;
            setSelected();
        } else if (id == R.id.brush_size) {
            showBrushSizePopup();
            flag = 2;
            setSelected();
        } else if (id == R.id.color_picker) {
            showColorPicker();
            flag = 3;
            setSelected();
        } else if (id == R.id.eraser) {
            // The eraser button toggles: bull records whether it is on, so a second press returns
            // to painting.
            flag = 4;
            if (bull == 0) {
                isEraser = true;
                setSelected();
                bull = 1;
            } 
            else {
                isEraser = false;
                setSelected();
                bull = 0;
            }
            setSelected();
        } else if (id == R.id.btn_brush_undo) {
            // Undo to previous stroke
            if (strokes.size() > 0) {
                // Undo is disabled when the last remaining stroke is about to be removed.
                if (strokes.size() == 1) {
                    undo.setEnabled(false);
                    undo.setBackgroundResource(R.drawable.undo_push);
                }
                // For example, with strokes [A, B], undo removes B, pushes it onto redoStrokes and
                // redraws only A. A later redo pops B and appends it again.
                Stroke laststroke = strokes.remove(strokes.size() - 1);
                undoneStrokes.push(laststroke);
                redoStrokes.push(laststroke);
                // A stroke cannot be taken back off the overlay, so the bitmap is wiped and the
                // remaining strokes are replayed on a background thread.
                clearAndRedrawBitmap();
                if (!redo.isEnabled()) { // Turn on redo button
                    redo.setEnabled(true);
                    redo.setBackgroundResource(R.drawable.redo_pull);
                }
            }
        } else if (id == R.id.btn_brush_redo) {
            // Add back last stroke
            if (!redoStrokes.isEmpty()) {
                // Redo is disabled when the last undone stroke is about to be restored.
                if (redoStrokes.size() == 1) {
                    redo.setEnabled(false);
                    redo.setBackgroundResource(R.drawable.redo_push);
                }
                Stroke laststroke = redoStrokes.pop();
                strokes.add(laststroke);
                clearAndRedrawBitmap();
                if (!undo.isEnabled()) { // Turn on undo button
                    undo.setEnabled(true);
                    undo.setBackgroundResource(R.drawable.undo_pull);
                }
            }
        } else if (id == R.id.btn_titlebar_apply) {
            applyResult();
        } else if (id == R.id.btn_titlebar_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_brush_outline) {
            isOutlineBrush = true;
            brush.replacePushPull(R.drawable.brush_outline_pull, R.drawable.brush_outline_push);
            // popupWindow here is the brush-type popup, whose buttons route their clicks to this
            // method.
            popupWindow.dismiss();
        } else if (id == R.id.btn_brush_solid) {
            isOutlineBrush = false;
            brush.replacePushPull(R.drawable.brush_btn_pull, R.drawable.brush_btn_push);
            popupWindow.dismiss();
        }
    }
    
    /**
     * Override the touch screen listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event on the canvas enables undo and throws away the redo history, because a
        // new stroke ends the branch that redo would restore.
        if (v == canvasImageView) {
            if (!undo.isEnabled()) { // Turn on undo button
                undo.setEnabled(true);
                undo.setBackgroundResource(R.drawable.undo_pull);
            }
            // Clear redo stack as new doodles were created
            if (!redoStrokes.isEmpty()) {
                redoStrokes.clear();
                redo.setEnabled(false);
                redo.setBackgroundResource(R.drawable.redo_push);
            }
            Log.d("test", " " + hScale + " " + vScale);
            // The view's coordinates are mapped into the overlay bitmap, which has its own
            // resolution.
            float x = event.getX() * hScale;
            float y = event.getY() * vScale;
            
            Log.d("test", "onTouch");
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touch_down(x, y);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    v.invalidate();
                    break;
                // Other actions, such as a second pointer going down, return false and are not
                // recorded in the stroke.
                default:
                    return false;
            }
            return true;
        } else if (v == colorPickerView){
			return true;
        }
        // Returning false for any other view, including the popups that use this activity as their
        // touch interceptor, lets the event be handled normally.
        return false;
    }
    
    // Need handler to get height and width of views in order to resize them.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // First load step: the photo is decoded, or has failed to decode.
            if (msg.what == MESSAGE_BITMAP_FINISHED_LOADING) {
                if (originalBitmap == null) {
                    // the photo could not be loaded: nothing to draw on
                    Toast.makeText(BrushActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            
                // Both image views are sized to the photo's aspect ratio, so the overlay and the
                // photo line up on screen.
                Utils.resizeViewAccodingToImage(BrushActivity.this, editImageView, originalBitmap.getWidth(),
                        originalBitmap.getHeight());
                Utils.resizeViewAccodingToImage(BrushActivity.this, canvasImageView, originalBitmap.getWidth(),
                        originalBitmap.getHeight());
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            // This fits the overlay inside the box while keeping the photo's
                            // aspect ratio. A 4000x3000 photo gives a factor of 1.333, so the
                            // width becomes 1366 and the height 1366/1.333 = 1024. A 3000x4000
                            // photo keeps height 1366 and gets width 1024.
                            if (originalBitmap.getWidth() > originalBitmap.getHeight()){
                            	float scaleFactor = (float)originalBitmap.getWidth()/(float)originalBitmap.getHeight();
                            	idealWidth = idealHeight;
                            	idealHeight = (int)((float)idealWidth/scaleFactor);
                            }
                            else {
                            	float scaleFactor = (float)originalBitmap.getHeight()/(float)originalBitmap.getWidth();
                            	idealWidth = (int)((float)idealHeight/scaleFactor);
                            }
                            canvasBitmap = Bitmap.createBitmap(idealWidth, idealHeight, Bitmap.Config.ARGB_8888);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(MESSAGE_CANVAS_FINISHED_LOADING);
                    }
                }).start();
            } else if (msg.what == MESSAGE_CANVAS_FINISHED_LOADING) {
                // From this point the canvas exists, so the touch and redraw code can draw on it.
                canvasImageView.setImageBitmap(canvasBitmap);
                canvas = new Canvas(canvasBitmap);
                
                if (editImageView != null) {
                    editImageView.setImageBitmap(originalBitmap);
                    progressBar.setVisibility(View.GONE);
                }

                // These scales are computed from the laid-out view size. For example, a 1024-wide
                // overlay in a 512-pixel view gives hScale 2.0.
                hScale = idealWidth / (float) canvasImageView.getWidth();
                vScale = idealHeight / (float) canvasImageView.getHeight();
            } else if (msg.what == MESSAGE_APPLY_SUCCESS) {
                
                // On success, the result intent carries the new file path under the same extra key
                // that was used for the input URI.
                setResult(RESULT_OK);
                // The views are cleared before the bitmaps are recycled, so nothing tries to draw
                // a recycled bitmap.
                canvasImageView.setImageBitmap(null);
                editImageView.setImageDrawable(null);
                canvasBitmap.recycle();
                Utils.recycleSharedBitmap();
                Intent data = new Intent();
                data.putExtra(Constants.TEMP_IMAGE_FILE_URI, resultFile);
                setResult(RESULT_OK, data);
                finish();
            } else if (msg.what == MESSAGE_APPLY_FAIL) {
                setResult(RESULT_CANCELED);
                canvasImageView.setImageBitmap(null);
                canvasBitmap.recycle();
                
                Toast.makeText(BrushActivity.this, "Error: failed to apply", Toast.LENGTH_SHORT).show();
                finish();
                
            } else if (msg.what == MESSAGE_CLEAR_AND_REDRAW_FINISHED) {
                // Re-enables the canvas view, which clearAndRedrawBitmap disabled while the bitmap
                // was being rebuilt.
                canvasImageView.setEnabled(true);
            }
        }
    };

	/**
	 * The brush-type or brush-size popup that is currently open. The dismiss listeners of both
	 * popups set it back to null.
	 */
	PopupWindow popupWindow = null;

	TextView brushSizeValue;

	/**
	 * Preview image that the brush-size seek bar picks according to its progress.
	 */
	ImageView brushSizeValueImage;

	/**
	 * Shown only while the seek bar thumb is being dragged.
	 */
	private RelativeLayout brushSizePin;
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "onResume");
        if (!isFirstLaunch) {
            isFirstLaunch = false;
            clearAndRedrawBitmap();
            canvasImageView.invalidate();
        }
    }
    /**
     * Reuses the text popup layout, hiding the text field, the font list and the text buttons so
     * that only the color picker shows. The chosen color goes into strokeColor, and dismissing the
     * popup triggers a full redraw.
     */
    private void showColorPicker() {
        LayoutInflater layoutInfalter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInfalter.inflate(R.layout.popup_window_text, null);
        
        textPopupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        textPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
        textPopupWindow.setOutsideTouchable(true);
        textPopupWindow.setTouchInterceptor(this);
        textPopupWindow.setTouchable(true);
        textPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        
        editText = (EditText) v.findViewById(R.id.edittext_popup_window_text);
        layoutPopupContent = (RelativeLayout) v.findViewById(R.id.layout_popup_window_content);
        textButton = (ImageButton) v.findViewById(R.id.btn_popup_window_text_text);
        fontButton = (ImageButton) v.findViewById(R.id.btn_popup_window_text_font);
        colorButton = (ImageButton) v.findViewById(R.id.btn_popup_window_text_color);
        fontView = (ListView) v.findViewById(R.id.listview_popup_window_fonts);
        colorPickerView = (ColorPickerView) v.findViewById(R.id.colorpicker_popup_window_text);
        editText.setVisibility(View.GONE);
        layoutPopupContent.setVisibility(View.VISIBLE);
        textButton.setVisibility(View.GONE);
        fontButton.setVisibility(View.GONE);
        colorButton.setVisibility(View.GONE);
        fontView.setVisibility(View.GONE);
        colorPickerView.setVisibility(View.VISIBLE);
        
    	int leftPadding = (int)getResources().getDimension(R.dimen.decorate_text_edit_bar_size);
    	int bottomPadding = (int)getResources().getDimension(R.dimen.btn_size);
    	
    	int popupheight = (int)getResources().getDimension(R.dimen.decorate_text_popupsize);
    	// The popup's top edge is placed at screen height minus this offset. For example, a
    	// 1920-pixel screen with an offset of 600 puts the top at y=1320.
    	int offset = popupheight - bottomPadding - (leftPadding/2);
        
        int height = getWindowManager().getDefaultDisplay().getHeight();
        
    	textPopupWindow.showAtLocation(v, Gravity.TOP, 0, height-offset);
    	
        colorPickerView.setOnColorChangedListener(new OnColorChangedListener() {
            
            @Override
            public void onColorChanged(int color) {
                 // Only strokes started after this change use the new color. Existing strokes keep
                 // the color stored in them.
                 strokeColor = color; 
            }
        });
        
	    textPopupWindow.setOnDismissListener(new OnDismissListener() {
			
			public void onDismiss() {
                clearAndRedrawBitmap();
            }
        });
    }
    
    // Start new stroke.
    private void touch_down(float x, float y) {
        tempList = new Stroke();
        
        // For example, strokeWidth 30 with hScale 2.0 and vScale 1.9 gives a width of 60 overlay
        // pixels.
        tempList.strokeWidth = (int)(strokeWidth * ((hScale > vScale) ? hScale : vScale));
        tempList.isOutline = isOutlineBrush;
        tempList.isEraser = isEraser;
        if (isEraser) {
            // Eraser strokes store color 0, which is transparent. Their CLEAR mode is what removes
            // pixels.
            tempList.strokeColor = 0;
        } else {
            tempList.strokeColor = strokeColor;
        }
        
        PointF point = new PointF(x, y);
        tempList.points.add(point);
        // Draw new stroke.
        currentPath = new Path();
        currentPaint = createPaint(tempList.strokeWidth,  tempList.strokeColor);
        
        currentPath.moveTo(point.x, point.y);
        // The zero-length segment makes a single tap leave a round dot, because the paint uses a
        // round cap.
        currentPath.lineTo(point.x, point.y);

        // There are three drawing modes. The eraser, with or without outline, clears with CLEAR;
        // the outline brush goes through renderPath; the solid brush strokes the path directly.
        if (isOutlineBrush) {
            if (isEraser) {
                currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                currentPaint.setStrokeWidth(tempList.strokeWidth);
                canvas.drawPath(currentPath, currentPaint);
            } else {
                renderPath(currentPath, canvas, tempList);
            }
        } else {
            if (isEraser) {
                currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                currentPaint.setStrokeWidth(tempList.strokeWidth);
                canvas.drawPath(currentPath, currentPaint);
            } else {
                canvas.drawPath(currentPath, currentPaint);
            }
        }
    }
    
    /**
     * currentPath keeps each earlier segment as its own subpath, so each draw repaints the whole
     * stroke drawn so far.
     */
    private void touch_move(float x, float y) {
        
        PointF point = new PointF(x, y);
        // This relies on touch_down having created tempList with its first point.
        PointF lastPointF = tempList.points.get(tempList.points.size() - 1);
        currentPath.moveTo(lastPointF.x, lastPointF.y);
        currentPath.lineTo(point.x, point.y);
        if (isOutlineBrush) {
            if (isEraser) {
                currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                currentPaint.setStrokeWidth(tempList.strokeWidth);
                canvas.drawPath(currentPath, currentPaint);
            } else {
                renderPath(currentPath, canvas, tempList);
            }
        } else {
            if (isEraser) {
                currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                currentPaint.setStrokeWidth(tempList.strokeWidth);
                canvas.drawPath(currentPath, currentPaint);
            } else {
                canvas.drawPath(currentPath, currentPaint);
            }
        }
        
        if (tempList != null) {
            // The point is recorded after drawing, so the next move draws its segment starting
            // from here.
            tempList.points.add(new PointF(x, y));
        }
    }
    
    // Add completed list to strokes list. Undo only available if strokes list non empty.
    private void touch_up() {
        strokes.add(tempList);
        // The undo button is made visible again if it was hidden.
        if (undo.getVisibility() == View.GONE) undo.setVisibility(View.VISIBLE);
        // Cleared so the redraw thread no longer draws this stroke as one still in progress.
        tempList = null;
    }
    
    // Creates an anti-aliased round stroke paint with the given width and color.
    private Paint createPaint(int strokeWidth, int strokeColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        return paint;
    }
    
    // Clear bitmap and redraw everything
    public void clearAndRedrawBitmap() {
        // The canvas view is disabled during the redraw so that no new stroke is drawn into a
        // bitmap that is being wiped. The handler re-enables it.
        canvasImageView.setEnabled(false);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                synchronized (canvas) { // one redraw at a time: a quick second undo or redo starts another
                // eraseColor(0) makes every pixel transparent, so the photo underneath shows
                // through.
                canvasBitmap.eraseColor(0);
                if (strokes != null) {
                    // Strokes are replayed in the order they were drawn, because an eraser stroke
                    // only clears what earlier strokes painted.
                    for (Stroke l : strokes) {
                        drawStroke(l);
                    }
                }
                if (tempList != null) {
                    drawStroke(tempList);
                }
                }
                handler.sendEmptyMessage(MESSAGE_CLEAR_AND_REDRAW_FINISHED);
            }
        }).start();
    }
    
    // Draws a stroke onto the canvas.
    public void drawStroke(Stroke l) {
        
        // Set up variables
        Paint paint = createPaint(l.strokeWidth, l.strokeColor);
        // The path grows by one point on each pass, and the whole path so far is drawn each time,
        // matching the incremental drawing done during touch.
        Path drawPath = new Path();
        boolean firstPoint = true;
        
        // Draw paths
        for (PointF aPoint : l.getStroke()) {
            
            if (firstPoint) {
                drawPath.moveTo(aPoint.x, aPoint.y);
                firstPoint = false;
                if (l.isOutline) {
                    if (l.isEraser) {
                        // The eraser width comes from createPaint, which already applied
                        // l.strokeWidth.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPath(drawPath, paint);
                    } else {
                        renderPath(drawPath, canvas, l);
                    }
                } else {
                    if (l.isEraser) {
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPath(drawPath, paint);
                    } else {
                        canvas.drawPath(drawPath, paint);
                    }
                }
            } else {
                drawPath.lineTo(aPoint.x, aPoint.y);
                if (l.isOutline) {
                    if (l.isEraser) {
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPath(drawPath, paint);
                    } else {
                        renderPath(drawPath, canvas, l);
                    }
                } else {
                    if (l.isEraser) {
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        canvas.drawPath(drawPath, paint);
                    } else {
                        canvas.drawPath(drawPath, paint);
                    }
                }
            }
        }
    }
    
    // Draws the path as an outline: full-width stroke, then clears its inner part.
    private void renderPath(Path drawPath, Canvas canvas, Stroke l) {
        // Uses the shared currentPaint, so it needs touch_down to have created that paint at least
        // once.
        currentPaint.setStrokeWidth(l.strokeWidth);
        currentPaint.setColor(l.strokeColor);
        
        // The xfermode is reset first, because the previous call left the paint in CLEAR mode.
        currentPaint.setXfermode(null);
        canvas.drawPath(drawPath, currentPaint);
        
        // The inner clear is the width divided by 1.7. For example, a width of 60 gives an inner
        // clear of about 35.3, which leaves a ring about 12 pixels wide on each side.
        currentPaint.setStrokeWidth(l.strokeWidth / 1.7f);
        currentPaint.setColor(Color.TRANSPARENT);
        currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPath(drawPath, currentPaint);
    }
    
    RelativeLayout progressBar = null;
    
    // Apply and save
    void applyResult() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Draws straight into originalBitmap, so the decoded photo itself is changed.
                    Canvas canvas_new = new Canvas(originalBitmap);
                    
                    // An off-screen ImageView with FIT_XY, laid out at the photo's size, stretches
                    // the overlay to cover the photo exactly. For example, a 1024x1366 overlay on
                    // a 3000x4000 photo is scaled by about 2.93 on both axes.
                    ImageView snapshotImageView = new ImageView(BrushActivity.this);
                    snapshotImageView.measure(originalBitmap.getWidth(), originalBitmap.getHeight());
                    snapshotImageView.layout(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
                    snapshotImageView.setScaleType(ScaleType.FIT_XY);
                    snapshotImageView.setImageBitmap(canvasBitmap);
                    snapshotImageView.draw(canvas_new);
                    
                    resultFile = Utils.getTempPreviewFilePath(BrushActivity.this);
                    FileOutputStream out = new FileOutputStream(resultFile);
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    handler.sendEmptyMessage(MESSAGE_APPLY_SUCCESS);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                // Reached only after an exception or error was caught, because the success path
                // returns above.
                handler.sendEmptyMessage(MESSAGE_APPLY_FAIL);
            }
        }).start();
    }
    
    /**
     * One recorded stroke: its points in overlay coordinates, plus the width, color, outline flag
     * and eraser flag captured in touch_down. drawStroke replays it.
     */
    class Stroke {
        List<PointF> points = new ArrayList<PointF>();
        int strokeWidth = 30;
        int strokeColor = Color.RED;
        boolean isOutline = false;
        boolean isEraser = false;
        
        public List<PointF> getStroke() {
            return points;
        }
        
        public void setStroke(List<PointF> points) {
            this.points = points;
        }
        
        public int getStrokeWidth() {
            return strokeWidth;
        }
        
        public void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }
        
        public int getStrokeColor() {
            return strokeColor;
        }
        
        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }
        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
    }
    
    /**
     * Opens a bottom popup with outline and solid buttons. Their clicks go to onClick, which sets
     * isOutlineBrush, swaps the brush icon and dismisses the popup.
     */
    public void showBrushTypePopup(){
    	
		LayoutInflater layoutInfalter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInfalter.inflate(R.layout.popup_window_brushstyle, null);
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	    int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
	    popupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT,
	    		height, true);
    	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setTouchInterceptor(this);
    	popupWindow.setTouchable(true);
    	popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
    	
    	// Positioned with a y-offset of the bottom bar's height from the bottom edge.
    	popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, height);
    	
    	brush.setPushed(true);
    	
    	popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});
    	
    	v.findViewById(R.id.btn_brush_outline).setOnClickListener(this);
    	v.findViewById(R.id.btn_brush_solid).setOnClickListener(this);
    	
    	// Pre-pushes whichever button matches the current brush mode.
    	if (isOutlineBrush) {
    		((ButtonWithText)v.findViewById(R.id.btn_brush_outline)).setPushed(true);
    	} else {
    		((ButtonWithText)v.findViewById(R.id.btn_brush_solid)).setPushed(true);
    	}
    }
    
    /**
     * Opens a bottom popup with a seek bar that sets strokeWidth and shows a percentage label and
     * a preview image while the thumb is dragged.
     */
    public void showBrushSizePopup(){
    	
		LayoutInflater layoutInfalter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInfalter.inflate(R.layout.popup_window_brushsize, null);
	    
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	    int height = (int)getResources().getDimension(R.dimen.bottom_bar_size);
	    popupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT,
	    		height, true);
    	popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_bar_bg));
    	popupWindow.setOutsideTouchable(true);
    	popupWindow.setTouchInterceptor(this);
    	popupWindow.setTouchable(true);
    	popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
    	
    	popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, height);
    	
    	brush.setPushed(true);
    	
    	popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});
    	
    	SeekBar seekbar=(SeekBar)v.findViewById(R.id.brushSizeSeekbar);
		// The newly inflated seek bar starts from the current brush size.
		if(seekbar.getProgress()==0){
			seekbar.setProgress(strokeWidth);
			seekbar.setMax(100);
		}
     	seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brushSizePin.setVisibility(View.GONE);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				brushSizePin.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change strokeWidth. Calls to setProgress from code only update
				// the label and the preview.
				if(fromUser)
					strokeWidth=progress;
				brushSizeValue.setText(String.valueOf(progress)+"%");
				// Picks the preview drawable for a multiple of 5, rounding down. For example,
				// progress 37 gives 37.5/5 = 7.5, truncated to 7 and multiplied by 5 to give 35,
				// so the drawable is "brush_35".
				int result=(int)((progress+0.5f)/5f)*5;
				// Clamps the value to the range 0 to 100.
				if(result<0)
					result=0;
				else if(result>100)
					result=100;
				String imageName="brush_"+result;
				// The drawable is looked up by name at runtime. getIdentifier returns 0 when no
				// drawable has that name.
				int drawableResourceId = getResources().getIdentifier(imageName, "drawable", getPackageName());
				brushSizeValueImage.setImageResource(drawableResourceId);
			}
		});
    }
}
