/*
 * PagerAdapter that gives each FacebookItem a full-size page, loading its url into an image view
 * with two drawable fallbacks. The page count is cached in lastSize and refreshed only in
 * notifyDataSetChanged, so items added to the list reach the pager only after that call.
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
import com.calravio.pickit.connect.FacebookAlbums.FacebookItem;

import java.util.ArrayList;

class FacebookItemPreviewAdapter extends PagerAdapter
{
	private Context	context;
	ArrayList<FacebookItem> items;
	int lastSize = 0;
	
	public FacebookItemPreviewAdapter(Context context, ArrayList<FacebookItem> items)
	{
		this.context = context;
		this.items = items;
		if(null != items)
		{
			// A null list leaves the count at 0.
			lastSize = items.size();
		}
	}

	@Override
	public void notifyDataSetChanged() {	
		// Reading the size before calling super means the pager sees the new count when it
		// recounts its pages.
		lastSize =  items.size();
	    super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return lastSize;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_search_preview_result, container, false);
		SmartImageView imageView = (SmartImageView) view.findViewById(R.id.imageview_search_preview);
		FacebookItem item = items.get(position);
		
		if(item.url != imageView.getImageUrl())
		{
			// Clears any bitmap left in the view before the new URL is loaded.
			imageView.setImageBitmap(null);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageUrl(item.url, R.drawable.image_item_unavailable_filled, R.drawable.empty);
		// The page's root view is both added to the container and returned as its key, which
		// destroyItem and isViewFromObject rely on.
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return object == view;
	}
}
