/*
 * Binds GalleryItem lists to thumbnail cells. getView reuses each cell's BitmapViewHolder, points
 * it at the item's id, clears its picture and adds it to the shared loadQueue. ImageQueueLoader
 * then fetches the thumbnail and sets it only if the holder still carries that id. The video flag
 * selects video thumbnails and shows the play icon, and multi-select lets selected items show
 * their overlay.
 */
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

// Thumbnail cells of media items (grid of a folder or day; also the base of DateViewAdapter and ScrollViewAdapter)
public class BucketViewAdapter extends BaseAdapter {
	/**
	 * Shared with the caller, not copied; subclasses read it to work out headers.
	 */
	protected List<GalleryItem> items;
	private Queue<BitmapViewHolder> loadQueue;
	protected LayoutInflater inflater;
	private int itemLayout;
	private boolean isVideo;
	private boolean multiSelect = false;

	public BucketViewAdapter(Context context, List<GalleryItem> items, Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		this(context, items, loadQueue, R.layout.gallery_image_item_rounded, isVideo);
	}

	// itemLayout: a cell with imageview_thumbnail, video_icon and imageview_overlay
	protected BucketViewAdapter(Context context, List<GalleryItem> items, Queue<BitmapViewHolder> loadQueue, int itemLayout, boolean isVideo) {
		this.items = items;
		this.loadQueue = loadQueue;
		this.itemLayout = itemLayout;
		this.isVideo = isVideo;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Applies to cells bound after the call; cells already on screen keep their overlay until they
	 * are bound again.
	 */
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
		// The item's MediaStore id.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		// A new cell looks its views up once and keeps them in its tag; a reused cell takes them
		// back from the tag.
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
		// The worker compares this id with the one it loaded for, so a cell reused for another
		// item drops a thumbnail that arrives late.
		holder.id = item.id;
		holder.videoPath = isVideo ? item.path : null;
		holder.videoIconImageView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
		// Outside multi-select the overlay stays hidden, even for selected items.
		holder.selectView.setVisibility(multiSelect && item.selected ? View.VISIBLE : View.INVISIBLE);

		// Clears the previous item's thumbnail from a reused cell until the new one arrives.
		holder.imageView.setImageBitmap(null);
		// MediaStore thumbnails come unrotated before Android 10
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			Common.setViewRotation(holder.imageView, item.rotation);
		// The same holder may be queued again on each bind; the worker serves only its last entry.
		loadQueue.add(holder);

		return convertView;
	}
}
