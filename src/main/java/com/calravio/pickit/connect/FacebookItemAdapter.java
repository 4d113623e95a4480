/*
 * ArrayAdapter that binds FacebookItems into a row layout chosen by the caller. It serves both the
 * grid and the thumbnail strip, showing each item's thumbnail and name.
 */
package com.calravio.pickit.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.loopj.android.image.SmartImageView;
import com.calravio.pickit.R;
import com.calravio.pickit.commonui.AutoResizeTextView;
import com.calravio.pickit.connect.FacebookAlbums.FacebookItem;

import java.util.ArrayList;

class FacebookItemAdapter extends ArrayAdapter<FacebookItem>
{
	private Context					context;
	ArrayList<FacebookItem>			items;
	int itemResourceId = 0;
	/**
	 * itemResourceId is the row layout to inflate. It must contain the image and text views looked
	 * up in getView.
	 */
	FacebookItemAdapter(Context context, ArrayList<FacebookItem> items, int itemResourceId)
	{
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.itemResourceId = itemResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FacebookItem item = items.get(position);
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(itemResourceId, parent, false);
		}

		SmartImageView itemImage = (SmartImageView) convertView
				.findViewById(R.id.imageview_item_search_result);
		AutoResizeTextView itemTitle = (AutoResizeTextView) convertView
				.findViewById(R.id.textview_item_search_result);

		// A recycled view that already shows this thumbnail URL is left as it is. The title is set
		// only in this branch, together with the image.
		if (!item.thumbUrl
				.contentEquals(itemImage.getImageUrl()))
		{
			itemImage.setImageBitmap(null);
			// A thumbUrl starting with http is downloaded and fitted. Anything else is decoded as
			// Base64 image data and cropped to fill the square.
			if (item.thumbUrl.startsWith("http"))
			{
				itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				itemImage.setImageUrl(item.thumbUrl);
			}
			else
			{
				itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				itemImage.setImageBase64(item.thumbUrl);
			}
			itemImage.setSquareImageView(true);
			itemTitle.setText(item.name);
		}

		return convertView;
	}
}
