/*
 * Binds feed items to rows for both the grid and the horizontal strip. Each instance wraps the
 * fragment's shared item list and differs only in the row layout it inflates, and the thumbnail is
 * loaded from a URL or decoded from base64.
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

import java.util.ArrayList;

class PicasaItemAdapter extends ArrayAdapter<PicasaItem> {
	/**
	 * The same list is passed to super, so the ArrayAdapter count follows the fragment's changes
	 * once it is notified.
	 */
	ArrayList<PicasaItem> items;
	private Context context;
	int itemResourceId = 0;

	PicasaItemAdapter(Context context, ArrayList<PicasaItem> items, int itemResourceId) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		this.itemResourceId = itemResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PicasaItem item = items.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(itemResourceId, parent, false);
		}
		SmartImageView imageView = (SmartImageView) convertView.findViewById(R.id.imageview_item_search_result);
		AutoResizeTextView text = (AutoResizeTextView) convertView.findViewById(R.id.textview_item_search_result);

		// A recycled view that already shows this thumbnail is left as it is. Otherwise the old
		// picture is cleared first so it does not linger, and the name is only set in this branch.
		if (!item.thumbUrl.contentEquals(imageView.getImageUrl())) {

			imageView.setImageBitmap(null);

			// Values starting with "http" are loaded as URLs, and anything else is treated as
			// base64 image data.
			if (item.thumbUrl.startsWith("http")) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageUrl(item.thumbUrl);				
			} else {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBase64(item.thumbUrl);
			}
			imageView.setSquareImageView(true);
			text.setText(item.name);
		}
		return convertView;
	}
}
