/*
 * Adds day sections to BucketViewAdapter's thumbnail cells for the sticky-header grid. An item's
 * section is the index of its date in headers, and the section's header shows that item's
 * formatted date.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Queue;

// Images grouped under a header per day (item.date)
public class DateViewAdapter extends BucketViewAdapter implements StickyGridHeadersSimpleAdapter {
	private List<String> headers;
	private int headerLayout;

	public DateViewAdapter(Context context, List<GalleryItem> items, List<String> headers, int headerLayout, int itemLayout, Queue<BitmapViewHolder> loadQueue, boolean isVideo) {
		super(context, items, loadQueue, itemLayout, isVideo);
		this.headers = headers;
		this.headerLayout = headerLayout;
	}

	@Override
	public long getHeaderId(int position) {
		// Items of one day must sit next to each other and have their date listed in headers; a
		// date missing from headers gives -1.
		return headers.indexOf(items.get(position).date);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Reuses a header view when one is given; only its text changes.
		if (convertView == null)
			convertView = inflater.inflate(headerLayout, parent, false);
		((TextView) convertView.findViewById(R.id.textview_gallery_header)).setText(items.get(position).formattedDate);
		return convertView;
	}
}
