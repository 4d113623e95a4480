/*
 * Binds a list of Collage entries into GridView cells, each showing the entry's iconPush image and
 * its title. getView sizes every cell from the parent GridView's column width, uses a taller image
 * row when the icon is not wider than it is tall, and scales the title text to fit its row. The
 * inflater is static, and each new adapter replaces it.
 */
package com.calravio.pickit.preview.edit.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravio.pickit.R;

import java.util.List;

/**
 * Adapter providing the grid views for viewing and selecting the ID Photo
 * sizes.
 */
public class GridIdProofAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
	List<Collage> collages;
	public static Collage selectedCollage;
	private Activity activity;

	int CurrentSelected = 0;
	int width, height;
	protected class GridViewHolder {
		public ImageView idProofPhoto;
		public TextView idProofPhotoName;
		public LinearLayout layout;
		public View dummy;
	}

	/**
	 * Grid ID adapter class constructor
	 * @param a
	 * @param collages
	 */
	public GridIdProofAdapter(Activity a, List<Collage> collages) {
		activity = a;
		this.collages = collages;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DisplayMetrics metrics = a.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return collages.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Collage getItem(int position) {
		return collages.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the view at the grid
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		Log.d("test","#############"+position);

		// A recycled cell is reused, but its child views are looked up again on every call because
		// no holder is stored as a tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.idproof_gridsingle_element, null);
		}

		final GridViewHolder holder = new GridViewHolder();
		holder.idProofPhotoName = (TextView) view.findViewById(R.id.IdProofName);
		holder.idProofPhoto = (ImageView) view.findViewById(R.id.IdProofSample);
		holder.layout = (LinearLayout) view.findViewById(R.id.container);
		holder.dummy = view.findViewById(R.id.dummy);

		// The icon is decoded from its file path on every call; if the file cannot be read, dr is
		// null and the taller sizing branch is taken.
		Drawable dr = Drawable.createFromPath(collages.get(position).iconPush);
		holder.idProofPhoto.setImageDrawable(dr);
		holder.idProofPhotoName.setTypeface(Typeface.createFromAsset(
				activity.getAssets(), "fonts/Roboto-Light.ttf"));
		holder.idProofPhotoName.setTextColor(activity.getResources().getColor(
				R.color.idphototext));
		holder.idProofPhotoName.setText(collages.get(position).title);



		GridView g = (GridView)parent;

		int containerWidth = g.getColumnWidth();
		int viewHeight, viewWidth;
		int nameHeight,dummyHeight;
		
		// Example: a 336 px column gives viewHeight 200 and viewWidth 235; 200*1.3 = 260 gives a
		// name row of 33 and a spacer of 26.
		viewHeight = (int)(containerWidth *1/1.68);
		viewWidth = (int)(viewHeight / 0.85);
		
		nameHeight = (int)((int)(viewHeight*1.3)*0.13);
		dummyHeight = (int)((int)(viewHeight*1.3)*0.1);

		// Wider-than-tall icons keep the 1/1.68 height. Otherwise the image row becomes viewWidth
		// tall, for example 235, and 235*1.3 truncated to 305 gives a spacer of 28 and a name row
		// of 33.
		if (dr != null && dr.getIntrinsicWidth() > dr.getIntrinsicHeight()) {

			holder.idProofPhoto.setScaleType(ScaleType.FIT_CENTER);
		} else {
			holder.idProofPhoto.setScaleType(ScaleType.FIT_CENTER);
			viewHeight = viewWidth;
			dummyHeight = (int)((int)(viewWidth*1.3)*0.094);
			nameHeight = (int)((int)(viewWidth*1.3)*0.11);
		}
		
		// The container's height is the sum of the three rows, for example 200+33+26 = 259 in the
		// wide-icon case.
		holder.layout.getLayoutParams().height = viewHeight+nameHeight+dummyHeight;
		holder.idProofPhoto.getLayoutParams().height = viewHeight;
		holder.idProofPhotoName.getLayoutParams().height= nameHeight;
		holder.dummy.getLayoutParams().height = dummyHeight;
		
		// setTextSize takes sp, so dividing by scaledDensity makes the text 80% of the name row in
		// pixels; a 33 px row gives 26.4 px.
		holder.idProofPhotoName.setTextSize((float)(((double)nameHeight*0.8)/(activity.getResources()
				.getDisplayMetrics().scaledDensity)));

		return view;
	}
	
	
	/**Function definition for DP to pixels conversion
	 * @param dp
	 * @return
	 */
	public int dpToPixels(int dp){

		float scale = activity.getResources().getDisplayMetrics().density;

		Log.d("test","Density : "+activity.getResources().getDisplayMetrics().density +" DensityDPI : "+activity.getResources().getDisplayMetrics().densityDpi);
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5, which becomes 5.
		return (int)(((float)dp*scale)+0.5f);
	} 
}
