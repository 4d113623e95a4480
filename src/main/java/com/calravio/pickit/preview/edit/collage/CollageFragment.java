/*
 * Hosts a collage editor in which each Collage layer becomes views inside one RelativeLayout, over
 * a white ImageView used as the canvas. setCollage clears the old views and posts
 * MESSAGE_JSON_LOADED. The handler then sizes and centres the canvas and calls resetLayers, which
 * picks a file for each layer and runs setLayerBitmap (removeLayer, decode, addLayer). Empty
 * layers show an add button that opens GalleryActivity, and onActivityResult loads the chosen
 * file. In free collages an image can be dragged, rotated and rescaled through onTouch; in other
 * types it is a zoomable view with a delete button.
 */
package com.calravio.pickit.preview.edit.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.preview.edit.collage.Collage.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CollageFragment extends Fragment implements OnClickListener, OnTouchListener
{



	RelativeLayout		mainView;
	/**
	 * Set by setCollage; every layer method reads it without a null check, so setCollage must run
	 * before any layer is added or touched.
	 */
	Collage				collage				= null;
	boolean				firstTime			= true;
	/**
	 * The layer whose delete, rotate and rescale buttons are showing, or the layer waiting for a
	 * gallery result; null when neither applies.
	 */
	Layer				currentLayer		= null;

	// For moving layers
	private Point		lastTouch			= new Point();
	/**
	 * Drag and rescale state captured on ACTION_DOWN and read on every ACTION_MOVE, so each move
	 * is measured from the press point, not from the previous move.
	 */
	private PointF		startTouch			= new PointF();
	private Point		startSize			= new Point();
	private Point		startCenter			= new Point();
	/**
	 * ID collages only: the file of each layer, in the same order as collage.layers, compared in
	 * onActivityResult to decide whether all layers show one image.
	 */
	ArrayList<String>	layerImageFiles		= new ArrayList<String>();

	boolean				rotateAndScaleViewSelected	= false;
	/**
	 * View ids that onClick and onTouch compare against to tell which control sent the event; the
	 * Layer itself travels in the view's tag.
	 */
	static final int	DELETE_BUTTON_ID	= 1000;
	static final int	ADD_BUTTON_ID		= 1001;
	static final int	RESCALE_BUTTON_ID	= 1002;
	static final int	IMAGE_BUTTON_ID		= 1003;
	static final int	ROTATE_BUTTON_ID	= 1004;
	/**
	 * Both start at 0, so count == sameImageCount holds and ID-collage matrix mirroring is on
	 * until a gallery result recounts them.
	 */
	int					count				= 0, sameImageCount;
	int					buttonSize;
	ImageView			imageView;
	String				filename;
	Bitmap				bitmapAddImage;
	String				imageAddress;
	int					first;

	static final int	MESSAGE_JSON_LOADED	= 0;
	static final int	MESSAGE_RESET_LAYERS		= 1;

	/**
	 * Posting the load message makes the layout math run later on this handler's thread, and it
	 * reads mainView's size at that time.
	 */
	Handler				handler				= new Handler()
	{

		public void handleMessage(Message m)
		{

			switch (m.what)
			{

				case MESSAGE_JSON_LOADED:
					// The canvas is resized for portrait when the collage is taller than wide,
					// then centred: a 1080-wide layout with a 900-wide canvas gets leftMargin
					// (1080-900)/2 = 90.
					Utils.resizeViewAccodingToOrientation(getActivity(), imageView, collage.width < collage.height);
					LayoutParams params = (LayoutParams) imageView.getLayoutParams();
					params.leftMargin = (mainView.getWidth() - params.width) / 2;
					params.topMargin = (mainView.getHeight() - params.height) / 2;
					resetLayers(params.width, params.height, params.leftMargin, params.topMargin);

					break;
				case MESSAGE_RESET_LAYERS:
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Removes the views and recycles the bitmaps of every layer of the current collage; does
	 * nothing before the first setCollage.
	 */
	void reset()
	{

		if (collage != null)
		{
			// Remove all layer
			for (Layer l : collage.layers)
			{
				removeLayer(l);
			}
		}

	}

	public void setCollage(Collage col)
	{

		reset();
		collage = col;
		for (int i = collage.layers.size() - 1; i >= 0; --i)
		{
			Layer layer = collage.layers.get(i);
			Log.e("test", " Layer " + i + " :" + layer.bitmap);

		}
		// The layers get no views here; they are built when the handler processes this message.
		handler.sendEmptyMessage(MESSAGE_JSON_LOADED);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_collage, container, false);

		mainView = (RelativeLayout) view.findViewById(R.id.layout_collage_fragment_main);

		imageView = new ImageView(view.getContext());
		imageView.setBackgroundColor(Color.WHITE);
		if (CollageMainActivity.backgroundDrawable != null)
		{
			imageView.setBackgroundDrawable(CollageMainActivity.backgroundDrawable);
		}
		mainView.addView(imageView);
		mainView.setOnTouchListener(this);
		buttonSize = (int) getResources().getDimension(R.dimen.manipulation_icon_size);

		return view;
	}

	/**
	 * Places a manipulation button centred on a corner of the rotated layer box: type 0 top-left,
	 * 1 top-right, 2 bottom-right. The corner is taken in the layer's own box, rotated about the
	 * box centre by angle, then shifted by the unrotated box's top-left. Example: a 200x100 layer
	 * at 90 degrees turns corner (0,0) around (100,50) into (150,-50), and half the button size is
	 * subtracted so the button's middle sits on that point.
	 */
	private void setButtomParameters(Button btn, Layer layer, float angle, int type)
	{

		float[] p = new float[2];
		if (type == 0)
		{
			p[0] = 0;
			p[1] = 0;
		}
		else if (type == 1)
		{
			p[0] = layer.relativeWidth;
			p[1] = 0;
		}
		else if (type == 2)
		{
			p[0] = layer.relativeWidth;
			p[1] = layer.relativeHeight;
		}

		Matrix matrix = new Matrix();
		int cx = layer.relativeWidth / 2, cy = layer.relativeHeight / 2;
		matrix.setTranslate(-cx, -cy);
		matrix.postRotate(angle);
		matrix.postTranslate(cx, cy);

		matrix.mapPoints(p);
		p[0] -= buttonSize / 2;
		p[1] -= buttonSize / 2;

		LayoutParams params = new LayoutParams(buttonSize, buttonSize);
		params.leftMargin = (int) (layer.relativeCenter.x - layer.relativeWidth / 2 + p[0]);
		params.topMargin = (int) (layer.relativeCenter.y - layer.relativeHeight / 2 + p[1]);

		btn.setLayoutParams(params);
	}

	/**
	 * Creates one manipulation button for the layer, tagged with the layer and stored on it so
	 * removeLayer and onClick can take it off again. Delete reacts to clicks; rotate and rescale
	 * react to touches.
	 */
	private void addButton(Layer layer, int type)
	{
		Button btn = new Button(getActivity());

		if (type == 0)
		{
			btn.setBackgroundResource(R.drawable.delete_pull);
			btn.setId(DELETE_BUTTON_ID);
		}
		else if (type == 1)
		{
			btn.setBackgroundResource(R.drawable.rotate_btn_1_pull);
			btn.setId(ROTATE_BUTTON_ID);
		}
		else if (type == 2)
		{
			btn.setBackgroundResource(R.drawable.rescale_btn_pull);
			btn.setId(RESCALE_BUTTON_ID);
		}

		btn.setTag(layer);
		setButtomParameters(btn, layer, layer.angle, type);

		if (type == 0)
		{
			layer.deleteButton = btn;
			btn.setOnClickListener(this);
		}
		else if (type == 1)
		{
			layer.rotateButton = btn;
			btn.setOnTouchListener(this);
		}
		else if (type == 2)
		{
			layer.rescaleButton = btn;
			btn.setOnTouchListener(this);
		}

		mainView.addView(btn);
	}

	/**
	 * Fixes one side of params from the bitmap's aspect ratio and keeps the top-left corner where
	 * it was. Example: a 400x200 bitmap (ratio 2) in a 240x140 box gets height 240/2 = 120, and
	 * the centre moves so the left and top margins stay the same. The old margins must be read
	 * before relativeWidth and relativeHeight are overwritten.
	 */
	void adjustViewRatio(Layer layer, LayoutParams params)
	{

		float ratio = (float) layer.bitmap.getWidth() / (float) layer.bitmap.getHeight();
		if (layer.bitmap.getWidth() > layer.bitmap.getHeight())
		{
			params.height = (int) (params.width / ratio);
		}
		else
		{
			params.width = (int) (params.height * ratio);
		}

		int lmargin = layer.relativeCenter.x - layer.relativeWidth / 2, tmargin = layer.relativeCenter.y - layer.relativeHeight / 2;

		layer.relativeWidth = params.width;
		layer.relativeHeight = params.height;

		layer.relativeCenter.x = lmargin + layer.relativeWidth / 2;
		layer.relativeCenter.y = tmargin + layer.relativeHeight / 2;

	}

	/**
	 * The border is a plain coloured view behind the image, larger by borderSize on every side and
	 * turned by the same angle. Example: borderSize 5 on a 200x100 layer gives 210x110 starting 5
	 * pixels up and left of the image.
	 */
	void setBorderViewLayout(Layer layer)
	{

		LayoutParams params = new LayoutParams(layer.relativeWidth, layer.relativeHeight);
		params.width += layer.borderSize * 2;
		params.height += layer.borderSize * 2;
		params.leftMargin = layer.relativeCenter.x - layer.relativeWidth / 2 - layer.borderSize;
		params.topMargin = layer.relativeCenter.y - layer.relativeHeight / 2 - layer.borderSize;
		layer.borderView.setBackgroundColor(layer.borderColor);
		layer.borderView.setLayoutParams(params);
		Utils.setViewRotation(layer.borderView, layer.angle);

	}

	/**
	 * Builds the views for one layer from its relative centre and size. A layer without a bitmap
	 * gets a blue add-image button. A layer with a bitmap gets a draggable ImageView in free
	 * collages, and otherwise a ZoomableImageView plus a delete button.
	 */
	void addLayer(Layer layer)
	{

		View view;

		LayoutParams params = new LayoutParams(layer.relativeWidth, layer.relativeHeight);
		params.leftMargin = layer.relativeCenter.x - layer.relativeWidth / 2;
		params.topMargin = layer.relativeCenter.y - layer.relativeHeight / 2;

		if (layer.bitmap == null)
		{
			ImageButton button = new ImageButton(getActivity());
			button.setLayoutParams(params);

			button.setImageResource(R.drawable.add_image);
			button.setBackgroundColor(Color.rgb(0, 122, 255));
			button.setId(ADD_BUTTON_ID);
			button.setTag(layer);
			button.setOnClickListener(this);

			Utils.setViewRotation(button, layer.angle);
			layer.bitmapView = null;
			layer.addImagebutton = button;
			// The border view is added before the layer's own view so that it is drawn underneath
			// it.
			if (collage.collageType == Collage.COLLAGE_TYPE_FREE)
			{
				// border
				layer.borderView = new View(getActivity());
				setBorderViewLayout(layer);
				mainView.addView(layer.borderView);
			}
			mainView.addView(button);
		}
		else
		{
			if (collage.collageType == Collage.COLLAGE_TYPE_FREE)
			{
				// border
				ImageView imgView = new ImageView(getActivity());
				imgView.setImageBitmap(layer.bitmap);
				view = imgView;
				view.setBackgroundColor(getResources().getColor(R.color.black_translucent));
				// Only free collages resize the view to the bitmap's aspect ratio; other types
				// keep the slot size from the layout.
				adjustViewRatio(layer, params);
				view.setId(IMAGE_BUTTON_ID);
				view.setTag(layer);
				view.setOnTouchListener(this);
			}
			else
			{
				// Zoomable
				ZoomableImageView zoomableimageView = new ZoomableImageView(getActivity());
				zoomableimageView.setImageBitmap(layer.bitmap);
				Log.d("L", "" + layer.bitmap);
				view = zoomableimageView;
				view.setBackgroundColor(getResources().getColor(R.color.black_translucent));
				
				if(collage.collageType==Collage.COLLAGE_TYPE_ID){
					
					
					view.setOnTouchListener(new OnTouchListener() {
						
						
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							
							// When all layers show the same image, mirror this view's matrix to the others
							if (count == sameImageCount)
							{
								Matrix m = ((ZoomableImageView) view).getMatrix();
								
								for (int i = 0; i < mainView.getChildCount(); i++)
								{
									
									// Matrices are copied so that views never share one Matrix
									// object.
									if (mainView.getChildAt(i) instanceof ZoomableImageView
											&& !(mainView.getChildAt(i) == view))
									{
										Matrix m1 = new Matrix(m);
										((ZoomableImageView) mainView.getChildAt(i)).setMatrix(m1);
										Log.d("test", "!!!!!!!!!!!!!!!!!!" + m);
										
										mainView.getChildAt(i).invalidate();
										mainView.invalidate();
										
									}
									
								}
							}
							
								// Returning false lets the event continue to the zoomable view's
								// own touch handling.
								return false;
						}
					});
					
				}
			}
			view.setLayoutParams(params);
			
			
			
			Utils.setViewRotation(view, layer.angle);
			
			layer.bitmapView = view;
			layer.addImagebutton = null;
			// for border view
			if (collage.collageType == Collage.COLLAGE_TYPE_FREE)
			{
				layer.borderView = new View(getActivity());
				setBorderViewLayout(layer);

				mainView.addView(layer.borderView);
			}
			
			mainView.addView(view);
			// Free collages show their delete button only after an image is touched; other types
			// show it at once.
			if (!(collage.collageType == Collage.COLLAGE_TYPE_FREE))
			{
				addButton(layer, 0);
			}
		}

	}

	/**
	 * Detaches every view the layer may own and recycles its bitmap. The file name is cleared only
	 * when a live bitmap existed. Views that were never created are null here.
	 */
	void removeLayer(Layer layer)
	{

		try
		{
			mainView.removeView(layer.bitmapView);
			mainView.removeView(layer.deleteButton);
			mainView.removeView(layer.addImagebutton);
			mainView.removeView(layer.rotateButton);
			mainView.removeView(layer.borderView);
			mainView.removeView(layer.rescaleButton);
			layer.bitmapView = null;
			layer.deleteButton = null;
			layer.addImagebutton = null;
			layer.rotateButton = null;
			layer.borderView = null;
			layer.rescaleButton = null;
			if (layer.bitmap != null && !layer.bitmap.isRecycled())
			{
				layer.bitmap.recycle();
				layer.bitmap = null;
				layer.bitmapFileName = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Lays out all layers in a canvas of the given size and offset, chooses each layer's file, and
	 * loads it.
	 */
	void resetLayers(int width, int height, int leftmargin, int topmargin)
	{

		if (collage != null)
		{
			// back to the JSON's order (a touch moved a layer last): layer i reads its imagelist slot below
			Collections.sort(collage.layers, new Comparator<Layer>()
			{
				public int compare(Layer a, Layer b)
				{
					return a.index - b.index;
				}
			});
			// Converts the layout coordinates to canvas pixels, filling each layer's relative
			// centre and size before any view is built.
			collage.calculateRelative(width, height, leftmargin, topmargin);
			filename = Utils.sharedBitmapUri.toString();
			if (!(collage.collageType == Collage.COLLAGE_TYPE_ID))
			{
				// The last layer always gets the shared bitmap. Layer i below it reads imagelist[i
				// + 4 - size], so the other layers use the upper slots of a four-slot list.
				// Example: with 3 layers, layer 0 reads slot 1 and layer 1 reads slot 2. The same
				// offset is used when a slot is written in onActivityResult and onClick.
				if (collage.layers.size() == 4)
				{
					for (int i = collage.layers.size() - 1; i >= 0; i--)
					{
						if (i == collage.layers.size() - 1)
						{
							collage.layers.get(i).bitmapFileName = filename;
							Log.e("For in if list:" + i, ":" + CollageLayoutActivity.imagelist[i]);
						}
						else
						{

							collage.layers.get(i).bitmapFileName = CollageLayoutActivity.imagelist[i];
							Log.e("For list:" + i, ":" + CollageLayoutActivity.imagelist[i]);
						}

					}
				}

				else if (collage.layers.size() == 3)
				{
					for (int i = collage.layers.size() - 1; i >= 0; i--)
					{
						if (i == collage.layers.size() - 1)
						{
							collage.layers.get(i).bitmapFileName = filename;
							Log.e("For in if list:" + i, ":" + CollageLayoutActivity.imagelist[i]);
						}
						else
						{
							collage.layers.get(i).bitmapFileName = CollageLayoutActivity.imagelist[i + 1];
							Log.e("For list:" + i, ":" + CollageLayoutActivity.imagelist[i + 1]);
						}

					}
				}

				else if (collage.layers.size() == 2)
				{
					for (int i = collage.layers.size() - 1; i >= 0; i--)
					{
						if (i == collage.layers.size() - 1)
						{
							collage.layers.get(i).bitmapFileName = filename;
							Log.e("For in if list:" + i, ":" + CollageLayoutActivity.imagelist[i]);
						}

						else
						{
							collage.layers.get(i).bitmapFileName = CollageLayoutActivity.imagelist[i + 2];
							Log.e("For list:" + i, ":" + CollageLayoutActivity.imagelist[i + 2]);
						}

					}

				}

				else if (collage.layers.size() == 1)
				{
					for (int i = collage.layers.size() - 1; i >= 0; i--)
					{

						collage.layers.get(i).bitmapFileName = filename;
						Log.e("For in if list:" + i, ":" + CollageLayoutActivity.imagelist[i]);
					}

				}

			}
			// In ID collages every layer shows the shared bitmap, and its file is appended to
			// layerImageFiles in layer order.
			for (Layer layer : collage.layers)
			{
				if (collage.collageType == Collage.COLLAGE_TYPE_ID)
				{

					layer.bitmapFileName = filename;
					layerImageFiles.add(filename);

				}

				setLayerBitmap(layer, layer.bitmapFileName);

			}
		}
	}

	/**
	 * Always rebuilds the layer's views, even when the file is unchanged. A null file name leaves
	 * the bitmap null, so addLayer shows the add button.
	 */
	void setLayerBitmap(Layer layer, String bitmapFileName)
	{

		removeLayer(layer);
		if (bitmapFileName != null)
		{
			layer.bitmapFileName = bitmapFileName;

			// Decode at the larger of the layer's dimensions
			int requiredSize = Math.max(layer.width, layer.height);
			// Both requested dimensions are the larger side of the layer: 300x500 requests
			// 500x500.
			layer.bitmap = LargeImageOpener.getScaledAndRotatedBitmap(getActivity(), Uri.parse(bitmapFileName), requiredSize, requiredSize, true);
		}

		addLayer(layer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Constants.SELECT_PHOTO)
		{

			if (resultCode == getActivity().RESULT_OK)
			{

				String cameraResultFile;

				try
				{
					cameraResultFile = data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
					// indexOf returns the same object as currentLayer, so layer and currentLayer
					// name one Layer.
					Layer layer = collage.layers.get(collage.layers.indexOf(currentLayer));

					if (!(collage.collageType == Collage.COLLAGE_TYPE_ID))
					{
						// Stores the pick in the same imagelist slot resetLayers reads for this
						// layer, so a later resetLayers keeps it.
						CollageLayoutActivity.imagelist[currentLayer.index + 4 - collage.layers.size()] = cameraResultFile;
					}
					layer.bitmapFileName = cameraResultFile;
					setLayerBitmap(currentLayer, cameraResultFile);

					// Recounts how many layers share the first layer's file. count ends at the
					// number of layers, and when every file matches it equals sameImageCount,
					// which turns matrix mirroring back on.
					if (collage.collageType == Collage.COLLAGE_TYPE_ID)
					{

						layerImageFiles.set(collage.layers.indexOf(currentLayer), cameraResultFile);

						count = 0;
						first = 0;
						sameImageCount = 0;

						for (Layer l : collage.layers)
						{
							if (collage.collageType == Collage.COLLAGE_TYPE_ID)
							{

								for (int j = 0; j < layerImageFiles.size(); j++)
								{
									Log.d(" j" + j, "::" + layerImageFiles.get(j));
								}

								Log.e(" layerImageFiles" + count, "::" + layerImageFiles.get(count));

								if (first == 0)
								{

									imageAddress = layerImageFiles.get(count);
									first++;
									Log.e("0000000000000", "::" + "0");
									sameImageCount++;
								}

								else
								{
									if (imageAddress.equals(layerImageFiles.get(count)))
									{
										Log.e(" layerImageFiles" + count, "::" + layerImageFiles.get(count));
										sameImageCount++;
									}
								}
								count++;

							}

							if (count == sameImageCount)
							{
								Log.e("count in if", count + "::" + sameImageCount);

								Log.e("match", "found");

							}
							else
							{
								Log.e("count in else", count + "::" + sameImageCount);
								Log.e("match", "not found");
							}

						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}

		// Runs for every result, including cancels and other request codes, so a pending add is
		// dropped either way.
		currentLayer = null;
	}

	@Override
	public void onClick(View view)
	{

		// Any click first hides the manipulation buttons of the selected layer.
		if (currentLayer != null)
		{
			mainView.removeView(currentLayer.deleteButton);
			mainView.removeView(currentLayer.rotateButton);
			mainView.removeView(currentLayer.rescaleButton);

			currentLayer = null;
		}

		if (view.getId() == DELETE_BUTTON_ID)
		{
			Layer layer = (Layer) view.getTag();
			Log.d("test", ":::BITMAP: " + layer.bitmap);
			if (layer.bitmapView != null)
			{
				// Remove old image
				layer.bitmapFileName = null;
				// Empties this layer's imagelist slot too, so a later resetLayers does not load
				// the removed image again.
				if (!(collage.collageType == Collage.COLLAGE_TYPE_ID))
				{
					CollageLayoutActivity.imagelist[layer.index + 4 - collage.layers.size()] = null;
				}
				setLayerBitmap(layer, layer.bitmapFileName);
			}
		}
		else if (view.getId() == ADD_BUTTON_ID)
		{
			Layer layer = (Layer) view.getTag();
			// Only empty layers open the gallery; currentLayer remembers which layer the result is
			// for.
			if (layer.bitmapView == null)
			{
				currentLayer = layer;
				// User wants to select image
				Intent in = new Intent(getActivity(), GalleryActivity.class);
				in.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
				startActivityForResult(in, Constants.SELECT_PHOTO);
			}
		}
	}

	/**
	 * Handles presses on the rotate, rescale and image views and on the background layout. Touch
	 * positions are converted from raw screen coordinates into mainView's coordinates, which are
	 * the same as the layers' relative centres.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{

		// in the layout's coordinates, as the layers' centres
		int[] origin = new int[2];
		mainView.getLocationOnScreen(origin);
		int x = (int) event.getRawX() - origin[0];
		int y = (int) event.getRawY() - origin[1];

		// The rescale and rotate buttons exist only for currentLayer, added on ACTION_UP of an
		// image touch, so currentLayer is the layer being edited here.
		if (view.getId() == RESCALE_BUTTON_ID)
		{
			Layer layer = (Layer) view.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				LayoutParams params = (LayoutParams) currentLayer.bitmapView.getLayoutParams();

				rotateAndScaleViewSelected = true;

				lastTouch.x = x;
				lastTouch.y = y;

				startSize.x = params.width;
				startSize.y = params.height;

				startTouch.x = params.leftMargin;
				startTouch.y = params.topMargin;

				startCenter.x = currentLayer.relativeCenter.x;
				startCenter.y = currentLayer.relativeCenter.y;

			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				LayoutParams params = (LayoutParams) currentLayer.bitmapView.getLayoutParams();

				double length1 = Math.sqrt((lastTouch.x - startCenter.x) * (lastTouch.x - startCenter.x) + (lastTouch.y - startCenter.y)
						* (lastTouch.y - startCenter.y));

				double length2 = Math.sqrt((x - startCenter.x) * (x - startCenter.x) + (y - startCenter.y) * (y - startCenter.y));

				// Growth equals how much farther the finger is from the centre than at the press.
				// Both sides grow by that amount and the margins move by half, keeping the centre.
				// Example: 200x100 at (50,60) with delta 40 becomes 240x140 at (30,40), before
				// adjustViewRatio restores the aspect ratio.
				int delta = (int) (length2 - length1);
				params.width = startSize.x + delta;
				params.height = startSize.y + delta;

				params.leftMargin = (int) (startTouch.x - delta / 2);
				params.topMargin = (int) (startTouch.y - delta / 2);

				currentLayer.relativeCenter.x = params.leftMargin + params.width / 2;
				currentLayer.relativeCenter.y = params.topMargin + params.height / 2;

				currentLayer.relativeWidth = params.width;
				currentLayer.relativeHeight = params.height;

				Log.d("test", ":::" + currentLayer.relativeWidth + "," + currentLayer.relativeHeight + ", " + params.width + ", " + params.height + ", "
						+ params.leftMargin + "," + params.topMargin);

				currentLayer.bitmapView.setLayoutParams(params);

				Utils.setViewRotation(currentLayer.bitmapView, currentLayer.angle);
				adjustViewRatio(currentLayer, params);

				setBorderViewLayout(layer);
				Utils.setViewRotation(currentLayer.borderView, currentLayer.angle);

				// All three buttons are placed again because their corners follow the new size.
				setButtomParameters(currentLayer.deleteButton, currentLayer, currentLayer.angle, 0);

				setButtomParameters(currentLayer.rotateButton, currentLayer, currentLayer.angle, 1);

				setButtomParameters(currentLayer.rescaleButton, currentLayer, currentLayer.angle, 2);

			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				rotateAndScaleViewSelected = false;
			}

			return true;
		}
		else if (view.getId() == ROTATE_BUTTON_ID)
		{
			Layer layer = (Layer) view.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				LayoutParams params = (LayoutParams) currentLayer.bitmapView.getLayoutParams();

				rotateAndScaleViewSelected = true;

				lastTouch.x = x;
				lastTouch.y = y;

				startSize.x = params.width;
				startSize.y = params.height;

				startTouch.x = params.leftMargin;
				startTouch.y = params.topMargin;

				startCenter.x = currentLayer.relativeCenter.x;
				startCenter.y = currentLayer.relativeCenter.y;

			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				LayoutParams params = (LayoutParams) currentLayer.bitmapView.getLayoutParams();

				double length1 = Math.sqrt((lastTouch.x - startCenter.x) * (lastTouch.x - startCenter.x) + (lastTouch.y - startCenter.y)
						* (lastTouch.y - startCenter.y));

				double length2 = Math.sqrt((x - startCenter.x) * (x - startCenter.x) + (y - startCenter.y) * (y - startCenter.y));

				Log.d("test", ":::" + currentLayer.relativeWidth + "," + currentLayer.relativeHeight + ", " + params.width + ", " + params.height + ", "
						+ params.leftMargin + "," + params.topMargin);

				// lastTouch is never updated while moving, so rotation is the total angle since
				// the press. The view is only shown turned until ACTION_UP commits it to
				// layer.angle.
				final float rotation = (float) Utils.calcRotationAngleInDegrees(startCenter, lastTouch, new Point(x, y));

				currentLayer.bitmapView.setLayoutParams(params);
				Utils.setViewRotation(currentLayer.bitmapView, currentLayer.angle + rotation);
				adjustViewRatio(currentLayer, params);
				setBorderViewLayout(layer);
				Utils.setViewRotation(currentLayer.borderView, currentLayer.angle + rotation);

				setButtomParameters(currentLayer.deleteButton, currentLayer, currentLayer.angle + rotation, 0);

				setButtomParameters(currentLayer.rotateButton, currentLayer, currentLayer.angle + rotation, 1);
				setButtomParameters(currentLayer.rescaleButton, currentLayer, currentLayer.angle + rotation, 2);

			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Angle
				final float rotation = (float) Utils.calcRotationAngleInDegrees(startCenter, lastTouch, new Point(x, y));
				currentLayer.angle += rotation;
				rotateAndScaleViewSelected = false;
			}

			return true;
		}

		else if (view.getId() == IMAGE_BUTTON_ID)
		{
			Layer layer = (Layer) view.getTag();

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (currentLayer != null)
					{
						mainView.removeView(currentLayer.deleteButton);
						mainView.removeView(currentLayer.rotateButton);
						mainView.removeView(currentLayer.rescaleButton);
						currentLayer = null;
					}

					currentLayer = layer;
					Log.d("test", "start: " + layer.relativeCenter + ":: " + x + ", " + y);

					lastTouch.x = x;
					lastTouch.y = y;

					// Drag positions are the start position plus the finger's total offset since
					// the press, so rounding errors do not build up over many moves.
					startTouch.x = currentLayer.bitmapView.getLeft();
					startTouch.y = currentLayer.bitmapView.getTop();

					startCenter.x = currentLayer.relativeCenter.x;
					startCenter.y = currentLayer.relativeCenter.y;

					// Move to last index
					layer.borderView.bringToFront();
					layer.bitmapView.bringToFront();
					collage.layers.remove(layer);
					collage.layers.add(layer);
					break;
				case MotionEvent.ACTION_MOVE:

					if (currentLayer != null)
					{

						int dx = (x - lastTouch.x);
						int dy = (y - lastTouch.y);

						LayoutParams params = (LayoutParams) currentLayer.bitmapView.getLayoutParams();
						params.leftMargin = (int) (startTouch.x + dx);
						params.topMargin = (int) (startTouch.y + dy);

						currentLayer.relativeCenter.x = startCenter.x + dx;
						currentLayer.relativeCenter.y = startCenter.y + dy;

						Log.d("test", "now: " + currentLayer.relativeCenter + ":: " + x + ", " + y);
						currentLayer.bitmapView.setLayoutParams(params);
						setBorderViewLayout(layer);
					}
					break;
				case MotionEvent.ACTION_UP:

					// Show delete, rotate and rescale buttons
					addButton(currentLayer, 0);
					addButton(currentLayer, 1);
					addButton(currentLayer, 2);
				default:
					break;
			}

			return true;

		}

		else
		{
			// A touch on the empty layout deselects the layer. Returning false leaves the event
			// unconsumed.
			if (currentLayer != null)
			{
				mainView.removeView(currentLayer.deleteButton);
				mainView.removeView(currentLayer.rotateButton);
				mainView.removeView(currentLayer.rescaleButton);

				currentLayer = null;
			}

			mainView.invalidate();

			return false;
		}

	}

}
