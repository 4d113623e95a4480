/*
 * Grid adapter that shows one thumbnail cell per VideoFrameItem but loads no images itself. Each
 * getView resets the cell to a placeholder and queues its view holder on the shared load queue,
 * where a loader thread fetches the frame by the holder's id.
 */
package com.calravio.pickit.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.calravio.pickit.R;

import java.util.List;
import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoFrameAdapter extends BaseAdapter {

	private List<VideoFrameItem> mItems;
	Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater mInflater;
	FFmpegMediaMetadataRetriever retriever;

	public VideoFrameAdapter(Context context, List<VideoFrameItem> items,
			Queue<BitmapViewHolder> loadQueue) {
		super();
		this.mItems = items;
		this.retriever = retriever;
		this.loadQueue=loadQueue;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public VideoFrameItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list view ask isEnabled for each row instead of treating all
		// rows as enabled.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.video_frame_item, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);

			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}

		// The image view points back at its holder so the loader can tell which item a recycled
		// view now shows.
		holder.imageView.setTag(holder);
		
		holder.imageView.setImageResource(R.drawable.image_item_unavailable);
		// The id is the item's position field, not the list index, and is the key the loader uses
		// to fetch and cache the frame.
		holder.id = mItems.get(position).position;
		loadQueue.add(holder);
		return convertView;
	}
}
