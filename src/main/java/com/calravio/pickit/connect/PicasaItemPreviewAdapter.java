/*
 * Serves full-size previews to the fragment's ViewPager from the shared item list. getCount
 * returns a cached size that changes only in notifyDataSetChanged, so the list can change without
 * the pager seeing it until the fragment notifies. Each page is inflated fresh, and the view
 * itself serves as the page key.
 */
package com.calravio.pickit.connect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.R;

import java.util.ArrayList;

class PicasaItemPreviewAdapter extends PagerAdapter {
	ArrayList<PicasaItem> items;
	private Context context;

	public PicasaItemPreviewAdapter(Context context, ArrayList<PicasaItem> items) {
		this.context = context;
		this.items = items;
		if (items != null)
			lastSize = items.size();
	}

	/**
	 * Snapshot of the list size, taken at construction and on each notify.
	 */
	int lastSize = 0;

	@Override
	public void notifyDataSetChanged() {
		lastSize = items.size();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lastSize;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		// A new page view is inflated for every position; pages are never recycled.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_search_preview_result, collection, false);		

		SmartImageView imageView = (SmartImageView) view.findViewById(R.id.imageview_search_preview);

		PicasaItem item = items.get(position);
		if (item.url != imageView.getImageUrl()) {
			imageView.setImageBitmap(null);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Loads the full-size image, with one drawable for a failed load and one shown while
		// loading.
		imageView.setImageUrl(item.url, R.drawable.image_item_unavailable_filled, R.drawable.empty);

		collection.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view that instantiateItem added, since the view is its own key.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object == view;
	}

}
