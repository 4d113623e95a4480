/*
 * Shows media grouped under date headers in a four-column grid whose headers do not stick, and
 * passes a tapped item to the host activity. onCreateView reads the video flag back from the
 * arguments, sets up the thumbnail cache and an ImageQueueLoader that shares loadQueue with the
 * adapter, and starts a GalleryImagesLoader for type 0 with no folder at once. When that loader
 * posts to imageLoaderHandler, the items are grouped by date, a DateViewAdapter is set and the
 * activity is told loading is complete. Lifecycle calls pause, resume or stop the queue loader,
 * and pause and destroy also empty the cache.
 */
package com.pelratia.gallery;

import android.app.Activity;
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

public class VideoDateViewFragment extends Fragment {
	private StickyGridHeadersGridView gridView;
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryImageLoader;

	List<GalleryItem> images = new ArrayList<GalleryItem>();
	/**
	 * Maps each date string to the first item in images that carries it; its keys become the
	 * header list.
	 */
	HashMap<String, GalleryItem> headers = new HashMap<String, GalleryItem>();
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

	RelativeLayout progressBar = null;

	private DateViewAdapter adapter;
	private LruCache<Long, GalleryItem> memoryCache;

	boolean isVideo;

	/**
	 * Leaves isVideo false until onCreateView reads the stored argument; with no arguments it
	 * stays false.
	 */
	public VideoDateViewFragment() {
	}

	public VideoDateViewFragment(boolean isVideo) {
		this.isVideo = isVideo;
		// kept for the fragment that the system makes again with the constructor above
		Bundle arguments = new Bundle();
		arguments.putBoolean("isVideo", isVideo);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The argument overrides the field, so a fragment rebuilt through the empty constructor
		// regains the flag it was built with.
		if (getArguments() != null)
			isVideo = getArguments().getBoolean("isVideo");
		View view = inflater.inflate(R.layout.gallery_layout_date_grid,
				container, false);

		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Activity.ACTIVITY_SERVICE);
		// Half the heap class in bytes, so 32 MB gives 1024 * 1024 * 32 / 2 = 16,777,216.
		int maxAvailableThumbnailMem = 1024 * 1024 * am.getMemoryClass() / 2;
		Log.d("test", "Available thumbnail memory: " + maxAvailableThumbnailMem);
		memoryCache = new LruCache<Long, GalleryItem>(maxAvailableThumbnailMem) {
			@Override
			protected int sizeOf(Long key, GalleryItem item) {
				if (item.bitmap != null) {
					return item.bitmap.getRowBytes() * item.bitmap.getHeight();
				}
				return 1;
			}
		};

		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view
				.findViewById(R.id.gallery_gridview_date);

		// Headers scroll away with their rows instead of pinning at the top.
		gridView.setAreHeadersSticky(false);
		gridView.setNumColumns(4);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Do nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Forwards the visible range only when at least one cell is on screen.
				if (visibleItemCount > 0) {
					imageQueueLoader.updateQueueCount(firstVisibleItem,
							visibleItemCount);
				}
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position indexes both images and the static videoPath list, so the two lists
				// have to share one order.
				GalleryItem galleryItem = images.get(position);
				if (isVideo) {
					galleryItem.path = GalleryImagesLoader.videoPath
							.get(position);
				}
				Log.d("test", "Selected image: " + galleryItem.id);

				if (getActivity() instanceof GalleryFragmentInterface) {
					if (!isVideo) {
						((GalleryFragmentInterface) getActivity())
								.onItemClick(galleryItem);
					} else {
						if (isVideo) {
							((GalleryFragmentInterface) getActivity())
									.onVideostart(galleryItem);
						}
					}
				} else {
					Log.d("test",
							"Activity doesn't extend GalleryFragmentActivity");
				}
			}
		});

		// a view made again for the kept fragment (back stack): the last view's loader ends
		if (imageQueueLoader != null)
			imageQueueLoader.stop();
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache,
				loadQueue);
		imageQueueLoader.start();

		// Uses type 0 with an empty folder id and starts at once, whereas the bucket view waits
		// for startFor.
		galleryImageLoader = new GalleryImagesLoader(getActivity(), images,
				imageLoaderHandler, 0, "", isVideo);
		galleryImageLoader.execute();

		return view;
	}

	/**
	 * The message body is ignored; its arrival means images is filled.
	 */
	Handler imageLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return; // the fragment left its screen before its items came
			// Only the first item for each date goes in: items dated A, A, B leave {A: first item,
			// B: third item}, and dates already mapped keep their item when a later message comes.
			for (GalleryItem item : images) {
				if (!headers.containsKey(item.date))
					headers.put(item.date, item);
			}

			// The header list takes the map's iteration order, which HashMap does not tie to the
			// order of images.
			ArrayList<String> dateList = new ArrayList<String>(headers.keySet());

			adapter = new DateViewAdapter(getActivity(), images, dateList,
					R.layout.gallery_header_date_view,
					R.layout.gallery_image_item_rounded, loadQueue, isVideo);
			gridView.setAdapter(adapter);

			progressBar.setVisibility(RelativeLayout.GONE);
			// onItemsLoaded is called only after the adapter is in place and the spinner is
			// hidden.
			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) getActivity()).onItemsLoaded();
				Log.e("hi", "in if");
			} else {
				Log.d("test",
						"Activity doesn't extend GalleryFragmentActivity");
			}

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
		// Emptying the cache on pause drops the cached entries while the screen is hidden.
		imageQueueLoader.pause();

		memoryCache.evictAll();

		super.onPause();
	}
}
