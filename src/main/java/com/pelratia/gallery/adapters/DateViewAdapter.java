package com.pelratia.gallery.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

// Images grouped under a header per day (item.date)
public class DateViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private List<GalleryItem> items;
	private List<String> headers;
	private int headerLayout, itemLayout;
	private Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater inflater;
	private boolean isVideo;

	public DateViewAdapter(Context context, List<GalleryItem> items, List<String> headers, int headerLayout, int itemLayout, Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		this.items = items;
		this.headers = headers;
		this.headerLayout = headerLayout;
		this.itemLayout = itemLayout;
		this.loadQueue = loadQueue;
		this.isVideo = isVideo;
		inflater = LayoutInflater.from(context);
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
	public long getHeaderId(int position) {
		return headers.indexOf(items.get(position).date);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(headerLayout, parent, false);
		((TextView) convertView.findViewById(R.id.textview_gallery_header)).setText(items.get(position).formattedDate);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			holder.selectView = (ImageView) convertView.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView = (ImageView) convertView.findViewById(R.id.video_icon);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}
		GalleryItem item = items.get(position);

		holder.position = position;
		holder.id = item.id;
		holder.videoPath = isVideo ? item.path : null;
		holder.videoIconImageView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
		holder.selectView.setVisibility(View.INVISIBLE);

		holder.imageView.setImageBitmap(null);
		// MediaStore thumbnails come unrotated before Android 10
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			Common.setViewRotation(holder.imageView, item.rotation);
		loadQueue.add(holder);

		return convertView;
	}
}
