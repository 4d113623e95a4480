/*
 * Lays out gallery photos as a calendar grid with one block of week rows per month. onCreateView
 * builds a size-limited thumbnail cache and an ImageQueueLoader that shares loadQueue with the
 * adapter. It then starts GalleryImagesLoader with the images list and imageLoaderHandler. When
 * the handler runs, it builds every day cell, ties the first photo of each day to its cell and
 * installs the adapter. Scrolling and clicks act on that grid, while pause, resume and destroy
 * pause, resume or stop the queue loader.
 */
package com.pelratia.gallery;

import android.app.ActivityManager;
import android.content.Context;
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

public class MonthViewFragment extends Fragment {

    private StickyGridHeadersGridView gridView;
    GalleryImagesLoader galleryImageLoader;
    List<GalleryItem> images = new ArrayList<>();
    ImageQueueLoader imageQueueLoader;
    /**
     * Shared with both the adapter and ImageQueueLoader, which takes its entries to load
     * thumbnails.
     */
    Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<>();
    /**
     * Flat list of grid cells in display order, seven per week row; click positions index it
     * directly.
     */
    List<GalleryItem> monthItems = new ArrayList<>();
    /**
     * Month key yyyyMM mapped to its "yyyy MM" header text; the adapter gets this map.
     */
    HashMap<Integer, String> uniqueMonths = new HashMap<>();
    /**
     * Day key yyyyMMdd mapped to that day's cell; only real days of a month are added, never
     * padding cells.
     */
    HashMap<Integer, GalleryItem> dayToMonthItem = new HashMap<>();
    private MonthViewAdapter adapter;
    private LruCache<Long, GalleryItem> memoryCache;
    RelativeLayout progressBar = null;

    Handler imageLoaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null)
                return; // the fragment left its screen before its items came

            // Dates not in yyyy-MM-dd form make parse throw, and the catch below skips that item.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy MM");
            for (GalleryItem item : images) {
                try {
                    // month key is yyyyMM, day key is yyyyMMdd
                    int pos = item.year * 100 + item.month;
                    // The first item seen in a month adds that month's header and all its cells,
                    // so months appear in the order the items are iterated.
                    if (!uniqueMonths.containsKey(pos)) {

                        Date date = format.parse(item.date);
                        String out = outFormat.format(date);
                        uniqueMonths.put(pos, out);

                        Log.d("test", "Found unique month: " + item.formattedDate + ", " + out);
                        addItemsForMonthAndYear(item.month, item.year);
                    }
                    // For 7 March 2015: pos = 201503 and dayPos = 20150307.
                    int dayPos = pos*100+item.day;
                    GalleryItem tempItem = dayToMonthItem.get(dayPos);
                    // Only the first item for a day fills the cell, and later ones on that day are
                    // ignored. A null lookup throws inside the try, and the item is skipped.
                    if(tempItem.id==-1)
                    {
                        tempItem.date=item.date;
                        tempItem.id = item.id;
                        tempItem.formattedDate = item.formattedDate;
                    }

                } catch (Exception ignore) {

                }
            }

            adapter = new MonthViewAdapter(getActivity(), monthItems, uniqueMonths, R.layout.gallery_header_month_view, R.layout.gallery_month_item, loadQueue, false);
            gridView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            if (getActivity() instanceof GalleryFragmentInterface) {
                ((GalleryFragmentInterface) getActivity()).onItemsLoaded();
                Log.e("hi", "in if");
            } else
                Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
        }
    };

    /**
     * Takes a 1-based month and adds a whole number of Sunday-first weeks to monthItems. For June
     * 2015: firstDay = 1, so one disabled cell (day 31 of May) comes first. Then come 30 real
     * days, then 4 disabled cells (days 1 to 4), which makes 35 cells.
     */
    void addItemsForMonthAndYear(int month, int year) {
        int numDays;
        int pMonth;
        int pYear;

        // January borrows its lead-in day numbers from December of the year before.
        if (month <= 1) {
            pMonth = 12;
            pYear = year - 1;
        } else {
            pMonth = month - 1;
            pYear = year;
        }

        Calendar cal = new GregorianCalendar(year, month - 1, 1);
        numDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar calendar = new GregorianCalendar(pYear, pMonth - 1, 1);
        int pDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK is 1 for Sunday, so this is the count of empty slots before day 1.
        int firstDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        Log.d("test", "Month/year:" + month + "-" + year + " Day of week: " + cal.get(Calendar.DAY_OF_WEEK) + " Days: " + numDays + "/" + pDays);
        String str = "";
        // Lead cells keep this month's month and year but show the previous month's last day
        // numbers. They are disabled and have id -1.
        for (int i = firstDay; i > 0; i--) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = pDays - i + 1;
            item.id = -1;
            item.disabled = true;
            monthItems.add(item);
            str += item.day + ", ";
        }
        for (int i = 1; i <= numDays; i++) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id=-1;
            monthItems.add(item);
            dayToMonthItem.put((item.year*100+item.month)*100+item.day,item);
            str += i + ", ";
        }
        // The outer % 7 gives 0 rather than 7 when the month already ends on a Saturday.
        int lastDay = (7 - (firstDay + numDays) % 7) % 7;
        for (int i = 1; i <= lastDay; i++) {
            GalleryItem item = new GalleryItem();
            item.month = month;
            item.year = year;
            item.day = i;
            item.id = -1;
            item.disabled = true;
            monthItems.add(item);
            str += item.day + ", ";
        }
        Log.d("test", "Days: " + str);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallery_layout_month_grid, container, false);
        final int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is in megabytes; half of it is turned into bytes, for example 64 gives
        // 33554432.
        final int cacheSize = 1024 * 1024 * memClass / 2;
        Log.d("test", "Available thumbnail memory: " + cacheSize);
        memoryCache = new LruCache<Long, GalleryItem>(cacheSize) {
            @Override
            protected int sizeOf(Long key, GalleryItem item) {
                // Sizes are in bytes to match cacheSize; entries without a bitmap count as 1.
                if (item.bitmap != null)
                    return item.bitmap.getRowBytes() * item.bitmap.getHeight();
                else
                    return 1;
            }
        };
        progressBar = (RelativeLayout) view.findViewById(R.id.progress_gallery);
        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gallery_gridview_layout_grid);
        gridView.setAreHeadersSticky(false);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skips calls where no cells are visible, such as before layout.
                if (visibleItemCount > 0) {
                    imageQueueLoader.updateQueueCount(firstVisibleItem, visibleItemCount);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GalleryItem item = monthItems.get(position);
                Log.e("Title", "::" + item);
                Log.d("test", "Selected image: " + item.formattedDate);
                // Padding cells and days with no photo keep id -1, so clicks on them do nothing.
                if(item.id!=-1)
                {
                    if (getActivity() instanceof GalleryFragmentInterface)
                        ((GalleryFragmentInterface) getActivity()).onDayClick(item);
                    else
                        Log.d("test", "Activity doesn't extend GalleryFragmentActivity");
                }

            }
        });
        // a view made again for the kept fragment (back stack): the last view's loader ends
        if (imageQueueLoader != null)
            imageQueueLoader.stop();
        // Each new view gets a loader that works on the same cache and queue fields.
        imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
        imageQueueLoader.setQuality(0);
        imageQueueLoader.start();
        galleryImageLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, 0, "");
        galleryImageLoader.execute();
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the loader thread before the cached bitmaps are dropped.
        imageQueueLoader.stop();
        memoryCache.evictAll();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Restarts loading that onPause halted.
        imageQueueLoader.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        imageQueueLoader.pause();
        // Frees thumbnail memory while hidden; the images must be loaded again after resume.
        memoryCache.evictAll();
        super.onPause();
    }
}
