/*
 * Reuses BucketViewAdapter's binding and thumbnail queueing with the scroll-strip cell layout,
 * always treating items as images rather than videos.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;
import java.util.Queue;

// Thumbnail strip under the pager
public class ScrollViewAdapter extends BucketViewAdapter {

	public ScrollViewAdapter(Context context, List<GalleryItem> items, Queue<BitmapViewHolder> loadQueue) {
		super(context, items, loadQueue, R.layout.gallery_image_item_scroll, false);
	}
}
