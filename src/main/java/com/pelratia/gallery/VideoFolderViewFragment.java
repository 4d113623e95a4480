/*
 * Lists media folders in a three-column grid and passes a tapped folder to the host activity.
 * onCreateView sets up the thumbnail cache and an ImageQueueLoader that shares loadQueue with the
 * adapter. It then starts a GalleryImagesLoader of type 1, whose entries serve as folders, and
 * that loader posts to imageLoaderHandler. The handler sizes the adapter from the grid's column
 * width, hides the spinner and tells the activity the items are loaded. Lifecycle calls pause,
 * resume or stop the queue loader, and pause and destroy also empty the cache.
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

import com.pelratia.gallery.adapters.FolderViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoFolderViewFragment extends Fragment {
	StickyGridHeadersGridView gridView;
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryFolderLoader;

	List<GalleryItem> images = new ArrayList<GalleryItem>();
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();

	RelativeLayout progressBar = null;

	private LruCache<Long, GalleryItem> memoryCache;

	FolderViewAdapter adapter;

	/**
	 * Starts true and nothing here changes it, so this view always loads in video mode.
	 */
	boolean isVideo = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_normal_grid,
				container, false);

		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Activity.ACTIVITY_SERVICE);
		// Half the heap class in bytes, so 128 MB gives 1024 * 1024 * 128 / 2 = 67,108,864.
		int maxAvailableThumbnailMem = 1024 * 1024 * am.getMemoryClass() / 2;
		Log.d("test", "Available thumbnail memory: " + maxAvailableThumbnailMem);
		memoryCache = new LruCache<Long, GalleryItem>(
				maxAvailableThumbnailMem) {
			@Override
			protected int sizeOf(Long key, GalleryItem item) {
				// Counts row bytes times height, or 1 when the item has no bitmap.
				if (item.bitmap != null) {
					return item.bitmap.getRowBytes() * item.bitmap.getHeight();
				}
				return 1;
			}
		};

		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view
				.findViewById(R.id.gallery_gridview_layout_grid);

		gridView.setNumColumns(3);

		float scale = getResources().getDisplayMetrics().density;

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
				// Each entry stands for a folder; the activity identifies it through bucketID and
				// bucketDisplayName in onFolderClick.
				GalleryItem folder = images.get(position);
				Log.d("test", "Selected folder " + folder.bucketDisplayName
						+ ", id: " + folder.bucketID);

				if (getActivity() instanceof GalleryFragmentInterface) {

					((GalleryFragmentInterface) getActivity())
							.onFolderClick(folder);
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

		// Uses type 1 with an empty folder id; loading starts as soon as the view is built.
		galleryFolderLoader = new GalleryImagesLoader(getActivity(), images,
				imageLoaderHandler, 1, "", isVideo);
		galleryFolderLoader.execute();

		return view;
	}

	Handler imageLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return; // the fragment left its screen before its items came
			// Divides the column width by 125, multiplies by 5 and truncates to int, so a
			// 250-pixel column gives 10 and a 300-pixel column gives 12. The width is read when
			// loading ends, and a grid not yet laid out reports 0, which gives 0.
			int scalingFactor = (int) (gridView.getColumnWidth() / 125.0F * 5.0F);
			adapter = new FolderViewAdapter(getActivity(), images, loadQueue,
					scalingFactor, isVideo);
			gridView.setAdapter(adapter);

			progressBar.setVisibility(RelativeLayout.GONE);

			// The activity is told only after the adapter is set and the spinner is hidden.
			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) getActivity()).onItemsLoaded();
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
