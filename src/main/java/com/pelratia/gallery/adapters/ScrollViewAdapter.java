package com.pelratia.gallery.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;

import java.util.List;
import java.util.Queue;

// Thumbnail strip under the pager
public class ScrollViewAdapter extends BaseAdapter {
	private List<GalleryItem> items;
	private Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater inflater;
	private boolean multiSelect = false;

	public ScrollViewAdapter(Context context, List<GalleryItem> items, Queue<BitmapViewHolder> loadQueue) {
		this.items = items;
		this.loadQueue = loadQueue;
		inflater = LayoutInflater.from(context);
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_image_item_scroll, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}
		GalleryItem item = items.get(position);

		holder.position = position;
		holder.id = item.id;
		holder.selectView.setVisibility(multiSelect && item.selected ? View.VISIBLE : View.INVISIBLE);

		holder.imageView.setImageBitmap(null);
		// MediaStore thumbnails come unrotated before Android 10
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			Common.setViewRotation(holder.imageView, item.rotation);
		loadQueue.add(holder);

		return convertView;
	}
}
