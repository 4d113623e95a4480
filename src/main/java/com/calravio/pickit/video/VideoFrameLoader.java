/*
 * Runs one background thread that takes view holders from a shared queue, gets each frame from an
 * LRU cache or decodes it with the retriever, and posts the bitmap to the holder's image view on
 * the UI thread. The adapters' getView fills the queue, and every cache access synchronizes on the
 * cache. start must be called once after construction; pause and resume only gate the loop, and
 * stop ends it and waits for the thread.
 */
package com.calravio.pickit.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Utils;

import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

class VideoFrameLoader {
	private Thread workerThread;
	private volatile boolean threadActive = false;
	volatile boolean paused = false;
	/**
	 * Most requests left waiting; older ones beyond this are dropped.
	 */
	private int maxLoadCount = 8;
	int rotation = 0;
	FFmpegMediaMetadataRetriever retriever;

	public VideoFrameLoader(final Activity activity,
			final LruCache<Long, VideoFrameItem> memoryCache,
			final Queue<BitmapViewHolder> loadQueue,
			final FFmpegMediaMetadataRetriever retriever) {
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (threadActive) {  
					try {
						if (!paused) {
							// Drop queued requests until the backlog is small enough
							BitmapViewHolder polledHolder;
							// Polls until at most 8 requests remain: with 20 queued, 11 are
							// discarded, the 12th is loaded and 8 stay. On an empty queue poll
							// yields null and the loop exits at once.
							while (true) {
								polledHolder = loadQueue
										.poll();
								if (loadQueue.size() <= maxLoadCount) {
									break;
								}
							}
							final BitmapViewHolder tempHolder = polledHolder;
							if (tempHolder != null) {
								long id = tempHolder.id;
								VideoFrameItem frameItem = null;
								
								synchronized (memoryCache) {
									frameItem = memoryCache.get(id);
								}
								Bitmap bitmap = null;
								if (frameItem == null) {
									frameItem = new VideoFrameItem();
									frameItem.position = id;
									// The id is passed as a time in microseconds, which matches
									// the list adapter's frame times.
									bitmap = retriever
											.getFrameAtTime(tempHolder.id);
								} else {
									bitmap = frameItem.bitmap;
								}
								frameItem.bitmap = bitmap;
								synchronized (memoryCache) {
									memoryCache.put(id, frameItem);
								}
								final Bitmap finalBitmap = frameItem.bitmap;
								// Views may only be changed on the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										try {
											if (tempHolder.imageView != null) {
												final int pos = ((BitmapViewHolder) tempHolder.imageView
														.getTag()).position;
												tempHolder.imageView
														.setImageBitmap(finalBitmap);
												Animation fade_In = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
												tempHolder.imageView.startAnimation(fade_In);
												Utils.setViewRotation(
														tempHolder.imageView,
														rotation);

											}
										} catch (Exception ex) {

										}
									}
								});
							}
						} else {
							Thread.sleep(100);
						}
						// Keeps the loop from spinning; while paused each round waits about 115
						// ms.
						Thread.sleep(15);
					} catch (Exception | Error ex) {
					}
				}
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * The same Thread object is reused, so calling start again after it has run throws
	 * IllegalThreadStateException.
	 */
	public void start() {
		if (workerThread != null) {
			threadActive = true;
			workerThread.start();
		}
	}

	/**
	 * Clearing the flag ends the loop after its current round, and join blocks the caller until
	 * then.
	 */
	public void stop() {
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

	/**
	 * Applied to each view as its bitmap is set; views already shown keep their earlier rotation.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
}
