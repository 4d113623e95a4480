/*
 * Shows the device's videos as a calendar: a header for each month that holds videos, then that
 * month's days a week per row, each day showing one video taken on it. onCreateView sizes a
 * thumbnail cache, wires the grid, starts an ImageQueueLoader worker and starts a
 * GalleryImagesLoader task for all videos. The task fills images and then signals
 * imageLoaderHandler, which builds the calendar cells in monthItems and sets a MonthViewAdapter.
 * The adapter adds bound cells to loadQueue, and the worker drains it into the cache and the grid.
 * Day clicks and the end of loading go to the activity when it implements
 * GalleryFragmentInterface.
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

import com.pelratia.gallery.adapters.MonthViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoMonthViewFragment extends Fragment {
	private StickyGridHeadersGridView gridView;
	ImageQueueLoader imageQueueLoader;
	GalleryImagesLoader galleryImageLoader;

	/**
	 * Filled in place by GalleryImagesLoader before the handler runs, newest video first.
	 */
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	/**
	 * Calendar cells of every month met so far, in the order the months were first met; grid and
	 * click positions index this list.
	 */
	List<GalleryItem> monthItems = new ArrayList<GalleryItem>();
	/**
	 * Maps the month key year*100+month to its header text, and also marks the months whose cells
	 * already exist.
	 */
	HashMap<Integer, String> uniqueMonths = new HashMap<Integer, String>();
	/**
	 * Maps the day key (year*100+month)*100+day to that day's cell, only for days inside the month
	 * and never for the greyed neighbour days.
	 */
	HashMap<Integer, GalleryItem> dayToMonthItem = new HashMap<Integer, GalleryItem>();

	RelativeLayout progressBar = null;

	private MonthViewAdapter adapter;
	private LruCache<Long, GalleryItem> memoryCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_layout_month_grid,
				container, false);

		ActivityManager am = (ActivityManager) getActivity().getSystemService(
				Activity.ACTIVITY_SERVICE);
		// Half the app's memory class, in bytes: a memory class of 64 gives 1024*1024*64/2 =
		// 33,554,432 bytes for the cache.
		int maxAvailableThumbnailMem = 1024 * 1024 * am.getMemoryClass() / 2;
		Log.d("test", "Available thumbnail memory: " + maxAvailableThumbnailMem);
		memoryCache = new LruCache<Long, GalleryItem>(maxAvailableThumbnailMem) {
			@Override
			protected int sizeOf(Long key, GalleryItem item) {
				// Sizing entries by their bitmap's bytes makes the limit above a byte budget; an
				// entry without a bitmap counts as 1.
				if (item.bitmap != null) {
					return item.bitmap.getRowBytes() * item.bitmap.getHeight();
				}
				return 1;
			}
		};

		progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
		gridView = (StickyGridHeadersGridView) view
				.findViewById(R.id.gallery_gridview_layout_grid);

		gridView.setAreHeadersSticky(false);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Do nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Passes the visible range on only once the grid shows cells.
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
				GalleryItem galleryItem = monthItems.get(position);
				Log.d("test", "Selected day: " + galleryItem.formattedDate);

				// A cell with id -1 has no video (a neighbour-month day or an empty day), so
				// clicking it does nothing.
				if (galleryItem.id != -1) {
					if (getActivity() instanceof GalleryFragmentInterface) {
						((GalleryFragmentInterface) getActivity())
								.onDayClick(galleryItem);
					} else {
						Log.d("test",
								"Activity doesn't extend GalleryFragmentActivity");
					}
				}
			}
		});

		// a view made again for the kept fragment (back stack): the last view's loader ends
		if (imageQueueLoader != null)
			imageQueueLoader.stop();
		// Quality 0 makes the worker fetch the small thumbnail kind, which is enough for a day
		// cell.
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache,
				loadQueue);
		imageQueueLoader.setQuality(0);
		imageQueueLoader.start();

		// Type 0 with an empty parameter loads every video; isVideo true queries the video table
		// and also fills GalleryImagesLoader.videoPath.
		galleryImageLoader = new GalleryImagesLoader(getActivity(), images,
				imageLoaderHandler, 0, "", true);
		galleryImageLoader.execute();

		return view;
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the fragment; GalleryImagesLoader sends it message 0 after filling images.
	 */
	Handler imageLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null)
				return; // the fragment left its screen before its items came
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat outFormat = new SimpleDateFormat("yyyy MM");

			for (GalleryItem item : images) {
				// Any exception on an item, such as a date that does not parse, skips only that
				// item and keeps the loop going.
				try {
					// month key is yyyyMM, day key is yyyyMMdd
					int monthKey = item.year * 100 + item.month;
					if (!uniqueMonths.containsKey(monthKey)) {
						// The header text is the same date written again as year then month.
						Date date = format.parse(item.date);
						uniqueMonths.put(monthKey, outFormat.format(date));
						addItemsForMonthAndYear(item.month, item.year);
					}

					// the newest video of a day stands for it
					GalleryItem dayItem = dayToMonthItem.get(monthKey * 100
							+ item.day);
					// Images arrive newest first, so the first video of a day fills the cell, and
					// every later one of that day finds the id already set and is passed over.
					if (dayItem.id == -1) {
						dayItem.id = item.id;
						dayItem.date = item.date;
						dayItem.formattedDate = item.formattedDate;
						dayItem.path = item.path;
					}
				} catch (Exception ignore) {
				}
			}

			// A new adapter is made over the same lists on each message; a second load finds its
			// months already in uniqueMonths and its days already filled, so no cells are
			// duplicated.
			adapter = new MonthViewAdapter(getActivity(), monthItems,
					uniqueMonths, R.layout.gallery_header_month_view,
					R.layout.gallery_month_item, loadQueue, true);
			gridView.setAdapter(adapter);

			progressBar.setVisibility(RelativeLayout.GONE);
			if (getActivity() instanceof GalleryFragmentInterface) {
				((GalleryFragmentInterface) getActivity()).onItemsLoaded();
			} else {
				Log.d("test",
						"Activity doesn't extend GalleryFragmentActivity");
			}
		}
	};

	// Adds the calendar cells of a month: weeks start on Sunday, days of the
	// neighbour months fill the first and last week and are disabled
	void addItemsForMonthAndYear(int month, int year) {
		int prevMonth;
		int prevYear;
		// January's previous month is December of the year before, so the leading days take the
		// right month length.
		if (month <= 1) {
			prevMonth = 12;
			prevYear = year - 1;
		} else {
			prevMonth = month - 1;
			prevYear = year;
		}

		// GregorianCalendar counts months from 0, hence month - 1.
		Calendar cal = new GregorianCalendar(year, month - 1, 1);
		int numDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int prevDays = new GregorianCalendar(prevYear, prevMonth - 1, 1)
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK is 1 for Sunday, so firstDay is the number of cells before day 1: 0 for a
		// Sunday up to 6 for a Saturday.
		int firstDay = cal.get(Calendar.DAY_OF_WEEK) - 1;

		// Leading cells show the last firstDay days of the previous month: firstDay 3 and a 31-day
		// previous month give 29, 30, 31. They keep this month and year, so they fall under this
		// month's header.
		for (int i = firstDay; i > 0; i--) {
			GalleryItem item = new GalleryItem();
			item.month = month;
			item.year = year;
			item.day = prevDays - i + 1;
			item.id = -1;
			item.disabled = true;
			monthItems.add(item);
		}
		for (int i = 1; i <= numDays; i++) {
			GalleryItem item = new GalleryItem();
			item.month = month;
			item.year = year;
			item.day = i;
			item.id = -1;
			monthItems.add(item);
			// Only real days get a key, so a video can land only on one of them.
			dayToMonthItem.put((item.year * 100 + item.month) * 100 + item.day,
					item);
		}
		// Pads the month to whole weeks: firstDay 3 and 30 days give (7 - 33 % 7) % 7 = 2 trailing
		// cells, 35 in all; the outer % 7 gives 0 when the month already ends on a Saturday.
		int lastDays = (7 - (firstDay + numDays) % 7) % 7;
		for (int i = 1; i <= lastDays; i++) {
			GalleryItem item = new GalleryItem();
			item.month = month;
			item.year = year;
			item.day = i;
			item.id = -1;
			item.disabled = true;
			monthItems.add(item);
		}
	}

	@Override
	public void onDestroy() {
		// Ends the worker and waits for it, then drops the cached thumbnails.
		imageQueueLoader.stop();

		memoryCache.evictAll();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Lets the worker take requests again after onPause.
		imageQueueLoader.resume();

		super.onResume();
	}

	@Override
	public void onPause() {
		// While the fragment is hidden the worker takes no requests and the cache is emptied;
		// cells queued meanwhile wait for onResume, and evicted thumbnails are fetched again when
		// their cells are queued.
		imageQueueLoader.pause();

		memoryCache.evictAll();

		super.onPause();
	}
}
