/*
 * Shows every image in a four-column grid with non-sticky date headers and reports a tapped image
 * to the hosting activity. onCreateView starts an ImageQueueLoader for thumbnails and at once runs
 * a GalleryImagesLoader with type 0 into the images list. When that loader messages
 * imageLoaderHandler, the handler picks one item per date as a header, builds a DateViewAdapter
 * sharing loadQueue with the thumbnail loader, hides the progress view and calls onItemsLoaded.
 * The thumbnail loader is paused, resumed and stopped with the fragment.
 */
package com.pelratia.gallery;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.adapters.DateViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DateViewFragment extends Fragment {
	private StickyGridHeadersGridView gridView;
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	/**
	 * Maps each date string to the first item seen with it; it is never cleared, so dates from
	 * earlier loads stay in it.
	 */
	HashMap<String, GalleryItem> headers = new HashMap<String, GalleryItem>();
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	RelativeLayout progressBar = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_date_grid, container, false);

		ActivityManager am = ((ActivityManager) getActivity().getSystemService(getActivity().ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();
		// Half the memory class in bytes: a memory class of 64 gives 33554432.
		int cacheSize = 1024 * 1024 * memClass / 2;
		Log.d("test", "Available thumbnail memory: " + cacheSize);
		memoryCache = new LruCache<Long, GalleryItem>(cacheSize) {
			@Override
			protected int sizeOf(Long id, GalleryItem galleryItem) {
				// Weighs entries in bitmap bytes (row bytes times rows); an item with no bitmap
				// counts 1 so it still takes part of the budget.
				if (galleryItem.bitmap != null)
					return galleryItem.bitmap.getRowBytes() * galleryItem.bitmap.getHeight();
				else
					return 1;
			}
		};

		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);

		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_date);
		// Headers scroll away with their images instead of staying pinned at the top.
		gridView.setAreHeadersSticky(false);
		gridView.setNumColumns(4);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0)
					imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The grid position indexes images directly, so the adapter must list items in the
				// same order.
				GalleryItem item = images.get(position);
				Log.d("test", "Selected image: " + item.id);
				if (getActivity() instanceof GalleryFragmentInterface)
					((GalleryFragmentInterface) (getActivity())).onItemClick(item);
				else
					Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
			}
		});
		// a view made again for the kept fragment (back stack): the last view's loader ends
		if (imageQueueLoader != null)
			imageQueueLoader.stop();
		imageQueueLoader = new ImageQueueLoader(this.getActivity(), memoryCache, loadQueue);
		imageQueueLoader.start();
		galleryImageLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, 0, "");
		galleryImageLoader.execute();
		return view;
	}

	GalleryImagesLoader galleryImageLoader;
	ImageQueueLoader imageQueueLoader;
	private DateViewAdapter adapter;
	private LruCache<Long, GalleryItem> memoryCache;
	Handler imageLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return; // the fragment left its screen before its items came
			// containsKey skips later items with a date already seen, so each header keeps the
			// earliest item in list order.
			for (GalleryItem item : images) {
				if (!headers.containsKey(item.date)) {
					headers.put(item.date, item);
				}

			}
			// The header list follows the HashMap's key order, which need not match the order of
			// dates in images.
			List<String> pinnedHeaders = new ArrayList<String>(headers.keySet());

			// The two layouts give the header view and the rounded image cell; loadQueue is shared
			// with imageQueueLoader.
			adapter = new DateViewAdapter(getActivity(), images, pinnedHeaders, R.layout.gallery_header_date_view, R.layout.gallery_image_item_rounded, loadQueue, false);
			gridView.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
			// The activity is told only after the adapter is on the grid and the progress view is
			// hidden.
			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) (getActivity())).onItemsLoaded();
				Log.e("hi", "in if");
			} else
				Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
		}
	};

	@Override
	public void onDestroy() {
		imageQueueLoader.stop();
		memoryCache.evictAll();
		super.onDestroy();
	}


	@Override
	public void onResume() {
		imageQueueLoader.resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		imageQueueLoader.pause();
		// Cached thumbnails are dropped while paused and reloaded by the resumed loader.
		memoryCache.evictAll();
		super.onPause();
	}
}
