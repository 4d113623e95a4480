/*
 * Feeds the calendar grid. The days list holds every cell, month after month, and getHeaderId
 * groups them into sections keyed year*100+month. The header text comes from the months map under
 * that key. Each bound cell shows its day number and is dimmed when it belongs to a neighbour
 * month. A cell is queued for a thumbnail only when it has a media id.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Queue;

// Calendar cells, a week per row, under a header per month (id yyyyMM)
public class MonthViewAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private List<GalleryItem> days;
	private HashMap<Integer, String> months;
	private int headerLayout, itemLayout;
	private Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater inflater;
	private boolean isVideo;

	public MonthViewAdapter(Context context, List<GalleryItem> days, HashMap<Integer, String> months, int headerLayout, int itemLayout, Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		this.days = days;
		this.months = months;
		this.headerLayout = headerLayout;
		this.itemLayout = itemLayout;
		this.loadQueue = loadQueue;
		this.isVideo = isVideo;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Calendar cells often share id -1, so the position serves as the id.
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		GalleryItem day = days.get(position);
		// Month 7 of year Y gives Y*100+7; neighbour-month cells carry the shown month, so they
		// stay in its section.
		return day.year * 100 + day.month;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Reuses a given header view; its text is looked up in months under the same yyyyMM key
		// that getHeaderId returns.
		if (convertView == null)
			convertView = inflater.inflate(headerLayout, parent, false);
		((TextView) convertView.findViewById(R.id.textview_gallery_header)).setText(months.get((int) getHeaderId(position)));
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}
		GalleryItem day = days.get(position);

		((TextView) convertView.findViewById(R.id.textview_month_day)).setText("" + day.day);
		// days of the neighbour months are greyed out
		convertView.setAlpha(day.disabled ? 0.3f : 1.0f);

		holder.position = position;
		holder.id = day.id;
		holder.videoPath = isVideo ? day.path : null;
		// Clears the old thumbnail of a reused cell; a cell with id -1 is never queued, so it
		// stays blank.
		holder.imageView.setImageBitmap(null);
		if (day.id != -1)
			loadQueue.add(holder);

		return convertView;
	}
}
