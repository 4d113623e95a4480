/*
 * Runs one background thread that fills grid cells with MediaStore thumbnails. Adapters add
 * BitmapViewHolders to the shared queue as cells are bound. The thread serves the last request of
 * each holder: it looks the id up in the shared LruCache, fetches and caches the thumbnail on a
 * miss, and posts the result to the UI thread. The UI thread sets the thumbnail only if the holder
 * still shows that id. Call setQuality before start; pause and resume gate the work in between,
 * and a stopped loader cannot start again.
 */
package com.pelratia.gallery.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.util.Queue;

public class ImageQueueLoader {
	private Thread workerThread;
	private volatile boolean threadActive = false;
	volatile boolean paused = false;
	int quality = 1;

	public ImageQueueLoader(final Activity activity,
			final LruCache<Long, GalleryItem> memoryCache,
			final Queue<BitmapViewHolder> loadQueue) {
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// threadActive is volatile, so a stop() from another thread ends the loop after
				// the current pass.
				while (threadActive) {
					// Any Exception or Error in a pass, such as a failed thumbnail fetch, drops
					// that request and keeps the thread running.
					try {
						if (!paused) {
							// Skip stale requests: a cell is queued each time it is bound (again while scrolling),
							// its last request serves it. (Dropping the oldest requests beyond the visible count
							// could drop the only request of a shown cell: it then stayed blank.)
							BitmapViewHolder polledHolder;
							// contains scans the whole queue and matches the same holder object,
							// because BitmapViewHolder keeps Object's equals.
							do {
								polledHolder = loadQueue.poll();
							} while (polledHolder != null && loadQueue.contains(polledHolder));
							final BitmapViewHolder tempHolder = polledHolder;
							if (tempHolder != null) {
								// The id is read once here so the UI-thread check below can tell
								// whether the holder was rebound meanwhile.
								final long id = tempHolder.id;
								GalleryItem item = null;

								// Each cache access locks the cache object, the same lock as the
								// put below.
								synchronized (memoryCache) {
									item = memoryCache.get(id);
								}
								if (item == null || item.bitmap == null) {
									// MICRO_KIND for quality 0, otherwise MINI_KIND; the same
									// constants are passed for videos.
									int kind = (quality == 0) ? MediaStore.Images.Thumbnails.MICRO_KIND
											: MediaStore.Images.Thumbnails.MINI_KIND;
									ContentResolver contentResolver = activity.getContentResolver();
									item = new GalleryItem();
									item.id = id;
									if (tempHolder.videoPath != null) {
										item.bitmap = MediaStore.Video.Thumbnails.getThumbnail(
												contentResolver, id, kind, null);
									} else {
										item.bitmap = MediaStore.Images.Thumbnails.getThumbnail(
												contentResolver, id, kind, null);
									}
									// A null thumbnail is not cached, so that id is tried again
									// the next time it is queued.
									if (item.bitmap != null) {
										synchronized (memoryCache) {
											memoryCache.put(id, item);
										}
									}
								}
								final Bitmap finalBitmap = item.bitmap;
								if (finalBitmap != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// the view may have been reused for another item meanwhile
												if (tempHolder.imageView != null && tempHolder.id == id) {
													tempHolder.imageView.setImageBitmap(finalBitmap);
													Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
													tempHolder.imageView.startAnimation(fadeIn);
												}
											} catch (Exception ex) {

											}
										}
									});
								}
							}
						} else {
							Thread.sleep(100);
						}
						// Every pass waits 15 ms, so an empty queue is polled at most about 66
						// times a second.
						Thread.sleep(15);
					} catch (Exception | Error ex) {
					}
				}
			}
		});
	}

	// the queue skips stale requests by itself (see the worker)
	public void updateQueueCount(int firstVisibleItem, int visibleItemCount) {
	}

	// 0: small thumbnails, otherwise the larger ones
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void start() {
		// A Thread may be started only once, so calling start() a second time throws.
		if (workerThread != null) {
			threadActive = true;
			workerThread.start();
		}
	}

	public void stop() {
		// Does nothing before start() or after a first stop(); otherwise it waits for the worker
		// to leave its loop, which may take a whole thumbnail fetch.
		if (threadActive) {
			if (workerThread != null) {
				threadActive = false;
				try {
					workerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
