/*
 * Shows a list of gallery images as a swipeable pager with a horizontal strip of thumbnails, and
 * draws each page inside either framed polaroid layouts or overlay views sized to the image.
 * startFor runs GalleryImagesLoader over the shared images list and gives it imageLoaderHandler.
 * That handler builds one ScrollViewAdapter for both the strip and the pager, jumps to the
 * preselected item and hides the progress view. ImageQueueLoader takes requests from loadQueue and
 * fills memoryCache; it is paused, resumed and stopped with the fragment lifecycle. The static
 * polaroid and printer fields are read by every page fragment, so setPolaroidMode rebuilds the
 * pages after changing them.
 */
package com.pelratia.gallery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.adapters.ScrollViewAdapter;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScrollViewFragment extends Fragment {
	/**
	 * Costs are counted in bytes by sizeOf, so the capacity set in onCreateView is a byte budget
	 * and not an entry count.
	 */
	private LruCache<Long, GalleryItem> memoryCache;
	/**
	 * The same list object is filled by GalleryImagesLoader, wrapped by both adapters and indexed
	 * by pager position in getCurrentItem.
	 */
	List<GalleryItem> images = new ArrayList<GalleryItem>();
	
	/**
	 * This is static, so one value applies to every page fragment, including pages that the pager
	 * rebuilds later.
	 */
	public static boolean squarePrinterMode;
	
	/**
	 * These are static so that page fragments can read them without a reference to this fragment;
	 * setPolaroidMode is their only writer here.
	 */
	static boolean polaroidMode;
	static int polaroidLeft, polaroidTop;
	static int polaroidWidth, polaroidHeight;
	static int printWidth, printHeight;
	
	GalleryImagesLoader galleryFolderLoader;
	ViewPager pager;
	ScrollPagerAdapter pagerAdapter;
	HorizontalListView listView;
	
	ScrollViewAdapter adapter;
	
	ImageQueueLoader imageQueueLoader;
	/**
	 * The adapter adds requests to this queue and ImageQueueLoader consumes them;
	 * LinkedBlockingQueue allows the two sides to run on different threads.
	 */
	Queue<BitmapViewHolder> loadQueue = new LinkedBlockingQueue<BitmapViewHolder>();
	
	RelativeLayout progressBar = null;
	
	boolean multiSelect = false;
	
	int selectedCount = 0;
	
	/**
	 * Zero means no preselection, and the handler then leaves the pager on its first page.
	 */
	long selectedItemID = 0;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_layout_scroll, container, false);
        
        // getMemoryClass reports megabytes, so 64 gives 67,108,864 bytes, and the cache then takes
        // half, 33,554,432.
        int maxMemory = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
        
        final int cacheSize = maxMemory / 2;
        
        Log.d("test", "Available thumbnail memory: "+cacheSize);
        
		memoryCache = new LruCache<Long, GalleryItem>(cacheSize) {
			@Override
			protected int sizeOf(Long key, GalleryItem value) {
				// Row bytes times height gives the pixel buffer size in bytes; an item without a
				// bitmap still costs 1, so it takes up room and can be evicted.
				if(value.bitmap != null)
					return value.bitmap.getRowBytes()*value.bitmap.getHeight();
				else
					return 1;
			}
		};
		
		progressBar = (RelativeLayout) rootView.findViewById(R.id.progress_gallery);
		
		listView = (HorizontalListView) rootView.findViewById(R.id.gallery_scroll_images);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		
			// Both views share one adapter, so a position in the strip is the same as a page
			// index.
			pager.setCurrentItem(position);
		
		}
		});
		
		pager = (ViewPager) rootView.findViewById(R.id.viewpager_gallery_scroll);
		// ViewPager treats limits below 1 as its default of 1, so the neighbouring page on each
		// side is still kept.
		pager.setOffscreenPageLimit(0);

		// a view made again for the kept fragment (back stack): the last view's loader ends
		if (imageQueueLoader != null)
			imageQueueLoader.stop();
		// The loader shares the cache and the queue with the adapters, so thumbnails queued after
		// the adapter is attached are served by this loader.
		imageQueueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
		imageQueueLoader.start();

		return rootView;
	}
	
	/**
	 * onCreateView must run first, because the handler uses pager, listView and progressBar; the
	 * ID is stored before execute so the handler can see it.
	 */
	public void startFor(int type, String folder, long selectedItemID) {
		
		this.selectedItemID = selectedItemID;
		
		galleryFolderLoader = new GalleryImagesLoader(getActivity(), images, imageLoaderHandler, type, folder);
		galleryFolderLoader.execute();

	}
	
	/**
	 * All selection flags and the count are cleared whichever way the mode changes; adapter is
	 * null until the image handler has run.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;

		selectedCount = 0;
		
		for(GalleryItem item : images) {
			item.selected = false;
		}
		
		adapter.setMultiSelect(multiSelect);
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		// The loader is ended before the cache is emptied.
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
		// The cache is emptied on every pause, so thumbnails have to be loaded again after
		// onResume.
		memoryCache.evictAll();
		
		super.onPause();
	}
	
	/**
	 * The handler is created with the fragment on the thread that makes it, and handleMessage
	 * ignores the message content: any message rebuilds both adapters.
	 */
	Handler imageLoaderHandler = new Handler() {
		public void handleMessage(Message message) {
			
			try {
			
				adapter = new ScrollViewAdapter(getActivity(), images, loadQueue);
				// The pager adapter wraps the same ScrollViewAdapter, so its page count and its
				// items follow the strip.
				pagerAdapter = new ScrollPagerAdapter(getFragmentManager(), adapter);
				pager.setAdapter(pagerAdapter);
				
				listView.setAdapter(adapter);
				
				if(selectedItemID != 0) {
					// If no item has the stored ID, index stays 0; for example, with IDs 5, 9 and
					// 12 and a stored 9, the pager goes to page 1.
					int index = 0;
					for(int i=0; i<images.size(); i++) {
						GalleryItem item = images.get(i);
						if(item.id == selectedItemID) {
							index = i;
							break;
						}
					}
					pager.setCurrentItem(index);
				}
			
			} catch(Exception e) {}
			
			// This runs outside the try, so the progress view is hidden even when building the
			// adapters throws.
			progressBar.setVisibility(View.GONE);
			
		}
	};
	
	/**
	 * The pager position indexes images directly; an empty list makes get throw.
	 */
	public GalleryItem getCurrentItem() {
		int index = pager.getCurrentItem();
		
		return images.get(index);
	}
	
	public void setPolaroidMode(boolean polaroidMode, int polaroidLeft, int polaroidTop, int polaroidWidth, int polaroidHeight, int printWidth, int printHeight) {
		
		ScrollViewFragment.polaroidMode = polaroidMode;
		ScrollViewFragment.polaroidLeft = polaroidLeft;
		ScrollViewFragment.polaroidTop = polaroidTop;
		ScrollViewFragment.polaroidWidth = polaroidWidth;
		ScrollViewFragment.polaroidHeight = polaroidHeight;
		ScrollViewFragment.printWidth = printWidth;
		ScrollViewFragment.printHeight = printHeight;
		
		// The position is saved because giving the pager its adapter again drops the current page
		// fragments and rebuilds them, and they read the new static values; pagerAdapter must
		// already exist.
		int index = pager.getCurrentItem();
		
		pager.setAdapter(pagerAdapter);
		
		pager.setCurrentItem(index);
	}
	
    private class ScrollPagerAdapter extends FragmentStatePagerAdapter {
    	ScrollViewAdapter adapter;

        public ScrollPagerAdapter(FragmentManager fm, ScrollViewAdapter adapter) {
            super(fm);
            
            this.adapter = adapter;
    }

        @Override
        public Fragment getItem(int position) {
            // Each page holds the GalleryItem taken from the adapter at creation time and does not
            // keep its position.
            return new ScrollPageFragment(adapter, position);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }
    }
    
    /**
     * Static, so it always holds the bitmap from whichever page was decoded most recently.
     */
    static Bitmap lastBitmap;

	public static class ScrollPageFragment extends Fragment {

		GalleryItem item;
		
		// the system makes a page again with this one: its item (from the adapter) is then missing
		public ScrollPageFragment() {
		}
		
		ScrollPageFragment(ScrollViewAdapter adapter, int position) {
			this.item = adapter.getItem(position);
		}
		
		/**
		 * The page's decoded bitmap is freed when its view goes; the field is set to null so later
		 * null checks see that no bitmap is present.
		 */
		public void onDestroyView() {
			super.onDestroyView();
			
			if(item != null && item.bitmap != null) {
				
				if(item.bitmap.isRecycled() == false) {
					item.bitmap.recycle();
				}
				
				item.bitmap = null;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ViewGroup rootView = (ViewGroup) inflater.inflate(
					R.layout.fragment_scroll_page, container, false);
			// The outer catch takes Errors such as OutOfMemoryError while decoding, and the inner
			// catch takes Exceptions, including the null item of a page that the system rebuilt;
			// both just log and return the view as far as it was set up.
			try {
			try {
				// The item ID is used as a MediaStore row ID under the external images URI,
				// resolved to a file path and decoded again each time this page's view is created.
				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
				item.filename = Common.getRealPathFromURI(getActivity().getContentResolver(), uri);
				item.bitmap = Common.getThumbnail(item.filename);
				
				lastBitmap = item.bitmap;
				
				ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview);
				
				if(polaroidMode) {
					
					item.isSquareImage = false;
					
					rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid).setVisibility(View.GONE);
					
					ImageView imageViewPolaroidPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_portrait);
					ImageView imageViewPolaroidLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_landscape);
					ImageView imageViewPolaroidSquare = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_polaroid_square);
					RelativeLayout layoutPortrait = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_portrait);
					RelativeLayout layoutLandscape = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_landscape);
					RelativeLayout layoutSquare = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_polaroid_square);
					
					if(!squarePrinterMode) {
					
						// Example: with a 600x900 print and a 500x750 polaroid, ratio is 1.5, and
						// widthRatio and heightRatio are both 1.2.
						float ratio = ((float)printHeight/printWidth);
						float widthRatio = ((float)printWidth/polaroidWidth);
						float heightRatio = ((float)printHeight/polaroidHeight);
						
						Log.d("test", "Polaroid width and height: "+widthRatio+", "+heightRatio+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);
						
						layoutSquare.setVisibility(View.GONE);
						
						// A bitmap whose width equals its height counts as portrait here, while
						// the non-polaroid branch below treats it as landscape.
						if(item.bitmap.getWidth() <= item.bitmap.getHeight()) {//portrait
							imageViewPolaroidPortrait.setImageBitmap(item.bitmap);
							layoutLandscape.setVisibility(View.GONE);
							layoutPortrait.setVisibility(View.VISIBLE);
							
							RelativeLayout.LayoutParams backLP = (RelativeLayout.LayoutParams) imageViewPolaroidPortrait.getLayoutParams();
							RelativeLayout.LayoutParams overlayLP = (RelativeLayout.LayoutParams) layoutPortrait.getLayoutParams();
							
							overlayLP.height = (int) (overlayLP.width*ratio);
							
							float baseWidth = 200;
							float baseHeight = 320;
							
							baseWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseWidth, getResources().getDisplayMetrics());
							baseHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseHeight, getResources().getDisplayMetrics());
							
							// Continuing the example at density 2: 400px - 400/1.2 = 66.67, so
							// left becomes 66/2 = 33; 640px - 640/1.2 = 106.67, so top becomes
							// 106/2 = 53.
							baseWidth = baseWidth - (baseWidth/widthRatio);
							baseHeight = baseHeight - (baseHeight/heightRatio);
							
							int left = (int) (baseWidth)/2;
							int top = (int) (baseHeight)/2;
							
							backLP.setMargins(left, top, left, top);
						}
						else {
							imageViewPolaroidLandscape.setImageBitmap(item.bitmap);
							layoutLandscape.setVisibility(View.VISIBLE);
							layoutPortrait.setVisibility(View.GONE);
							
							RelativeLayout.LayoutParams backLP = (RelativeLayout.LayoutParams) imageViewPolaroidLandscape.getLayoutParams();
							RelativeLayout.LayoutParams overlayLP = (RelativeLayout.LayoutParams) layoutLandscape.getLayoutParams();

							Log.d("test", "::::"+overlayLP.width+","+overlayLP.height+", "+ratio);

							float baseWidth = 320;
							float baseHeight = 200;
							
							baseWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseWidth, getResources().getDisplayMetrics());
							baseHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseHeight, getResources().getDisplayMetrics());
							
							// The divisors are swapped compared with portrait: the horizontal
							// margin uses heightRatio and the vertical margin uses widthRatio.
							int left = (int) (baseWidth - (baseWidth/heightRatio))/2;
							int top = (int) (baseHeight - (baseHeight/widthRatio))/2;

							Log.d("test", "::::"+baseWidth+","+baseHeight+", "+left+", "+top);
							
							backLP.setMargins(left, top, left, top);
						}
					}
					else {
						// The square layout uses the same ratios, with an equal base of 320dp on
						// both sides.
						float ratio = ((float)printHeight/printWidth);
						float widthRatio = ((float)printWidth/polaroidWidth);
						float heightRatio = ((float)printHeight/polaroidHeight);
						
						Log.d("test", "Polaroid width and height: "+widthRatio+", "+heightRatio+": "+printWidth+", "+printHeight+", "+polaroidWidth+", "+polaroidHeight);
						
						imageViewPolaroidSquare.setImageBitmap(item.bitmap);

						Common.setViewRotation(imageViewPolaroidSquare, item.rotation);
						
						layoutLandscape.setVisibility(View.GONE);
						layoutPortrait.setVisibility(View.GONE);
						layoutSquare.setVisibility(View.VISIBLE);
						
						RelativeLayout.LayoutParams backLP = (RelativeLayout.LayoutParams) imageViewPolaroidSquare.getLayoutParams();
						RelativeLayout.LayoutParams overlayLP = (RelativeLayout.LayoutParams) layoutSquare.getLayoutParams();
						
						overlayLP.height = (int) (overlayLP.width*ratio);
						
						float baseWidth = 320;
						float baseHeight = 320;
						
						baseWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseWidth, getResources().getDisplayMetrics());
						baseHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseHeight, getResources().getDisplayMetrics());
						
						baseWidth = baseWidth - (baseWidth/widthRatio);
						baseHeight = baseHeight - (baseHeight/heightRatio);
						
						int left = (int) (baseWidth)/2;
						int top = (int) (baseHeight)/2;

						backLP.setMargins(left, top, left, top);
					}
					
					// Both framed layouts are rotated in the non-square and square cases alike,
					// including the one that is hidden.
					Common.setViewRotation(layoutPortrait, item.rotation);
					Common.setViewRotation(layoutLandscape, item.rotation);
				}
				else {
					final ImageView imageViewAreaPortrait = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_portrait);
					final ImageView imageViewAreaLandscape = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_landscape);
					final ImageView imageViewAreaSquare = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_square);
					
					ImageView imageViewFitInside = (ImageView) rootView.findViewById(R.id.fragment_scroll_page_imageview_fitinside_portrait);
					
					if(!squarePrinterMode) {
						if(item.bitmap.getWidth() < item.bitmap.getHeight()) {
							imageViewAreaPortrait.setVisibility(View.VISIBLE);
							imageViewAreaLandscape.setVisibility(View.GONE);
							imageViewAreaSquare.setVisibility(View.GONE);
						}
						else {
							imageViewAreaPortrait.setVisibility(View.GONE);
							imageViewAreaLandscape.setVisibility(View.VISIBLE);
							imageViewAreaSquare.setVisibility(View.GONE);
						}					
						
						// Model 2 gets one pair of drawables, and any other value gets the 2inch
						// pair.
						if(Common.currentPrinterModel == 2) {
							imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape);
							imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait);
						}
						else {
							imageViewAreaLandscape.setImageResource(R.drawable.print_area_landscape_2inch);
							imageViewAreaPortrait.setImageResource(R.drawable.print_area_portrait_2inch);
						}
					}
					else {
						imageViewAreaPortrait.setVisibility(View.GONE);
						imageViewAreaLandscape.setVisibility(View.GONE);
						imageViewAreaSquare.setVisibility(View.VISIBLE);
					}
					
					final boolean isPortrait = (item.bitmap.getWidth() < item.bitmap.getHeight());
					
					final RelativeLayout layoutFixed = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_nonpolaroid);
					final RelativeLayout layoutFitInside = (RelativeLayout) rootView.findViewById(R.id.fragment_scroll_page_layout_fitinside_portrait);
					
					final ImageView mainImage = imageView;
					// short side divided by long side, never above 1
					float shortToLongRatio = ((float)item.bitmap.getWidth()/item.bitmap.getHeight());
					if(shortToLongRatio > 1) {
						shortToLongRatio = 1/shortToLongRatio;
					}
					final float bitmapRatio = shortToLongRatio;
					
					float ratio = bitmapRatio;
					if(squarePrinterMode) {
						// Forcing 0.5 makes square-printer mode always take the fixed-layout
						// branch below.
						ratio = 0.5f;
					}
					// The threshold is 0.85: a ratio of 0.75 uses the fixed layout, while 0.9
					// counts as square and uses the fit-inside layout.
					if(ratio < 0.75f+0.10f) {//not square
						item.isSquareImage = false;
						
						ViewTreeObserver observer = imageView.getViewTreeObserver();
						// Measured sizes exist only after layout, so this listener sizes the
						// overlay views to the image's aspect once: a landscape image in a
						// container 1000 wide with a ratio of 0.75 gets a height of 750, and a
						// portrait one with a measured height of 1200 gets a width of 900.
						observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi") @Override
							public void onGlobalLayout() {
								try {
									int width = layoutFixed.getMeasuredWidth();
									int height = layoutFixed.getMeasuredHeight();
				
									if(isPortrait == false) {
										height = (int) (width*bitmapRatio);
									}
									else {
										width = (int) (height*bitmapRatio);
									}
					
									// The listener removes itself so it runs only once; the
									// removal method was renamed at API 16.
									if (Build.VERSION.SDK_INT < 16) {
										mainImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									} else {
										mainImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
									
									RelativeLayout.LayoutParams paramsPortrait = (RelativeLayout.LayoutParams) imageViewAreaPortrait.getLayoutParams();
									RelativeLayout.LayoutParams paramsLandscape = (RelativeLayout.LayoutParams) imageViewAreaLandscape.getLayoutParams();
									RelativeLayout.LayoutParams paramsSquare = (RelativeLayout.LayoutParams) imageViewAreaSquare.getLayoutParams();
									
									paramsPortrait.width = width;
									paramsPortrait.height = height;
									paramsLandscape.width = width;
									paramsLandscape.height = height;
									paramsSquare.width = width;
									paramsSquare.height = height;
					
									imageViewAreaPortrait.setLayoutParams(paramsPortrait);
									imageViewAreaLandscape.setLayoutParams(paramsLandscape);
									imageViewAreaSquare.setLayoutParams(paramsSquare);
								} catch(Exception e) {
								}
							}
						});
						
						// Any bitmap already shown in the main view is recycled before it is
						// replaced; failures such as a drawable that is not a BitmapDrawable are
						// ignored.
						try {
							BitmapDrawable drawable = (BitmapDrawable) mainImage.getDrawable();
							if(drawable != null)
								drawable.getBitmap().recycle();
						} catch(Exception e) {}
						
						mainImage.setImageBitmap(item.bitmap);

						Common.setViewRotation(mainImage, item.rotation);

						Common.setViewRotation(imageViewAreaPortrait, item.rotation);
						Common.setViewRotation(imageViewAreaLandscape, item.rotation);
						Common.setViewRotation(imageViewAreaSquare, item.rotation);
					}
					else {
						// Near-square images go into the fit-inside layout with no overlay views.
						item.isSquareImage = true;
						
						layoutFixed.setVisibility(View.GONE);
						layoutFitInside.setVisibility(View.VISIBLE);

						imageViewFitInside.setImageBitmap(item.bitmap);

						Common.setViewRotation(imageViewFitInside, item.rotation);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			} catch(Error e) {
				e.printStackTrace();
			}
			// The view is returned even when setup failed part way, so the pager still gets a
			// page.
			return rootView;
		}
		
	}
}
