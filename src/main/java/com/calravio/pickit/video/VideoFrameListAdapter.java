/*
 * Adapter for the frames of one video, each given as a time in whole seconds. getView sizes new
 * cells from the screen dimensions and queues a load request carrying the frame time in
 * microseconds and the video path; another thread does the decoding.
 */
package com.calravio.pickit.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;

import java.util.ArrayList;
import java.util.Queue;

public class VideoFrameListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	static MediaMetadataRetriever retriever;
	ArrayList<String> framelist;
	static String videoPath;
	Context context;
	Bitmap frameShot;
	static Bitmap frame;
	int heightContentView, widthContentView;
	int flag;
	Queue<BitmapViewHolder> loadQueue;

	public VideoFrameListAdapter(Context con, ArrayList<String> frames,
			String video_path, Queue<BitmapViewHolder> loadQueue,int flag) {
		context = con;
		mInflater = LayoutInflater.from(context);
		framelist = frames;
		// videoPath is static, so building a second adapter changes the path every instance uses.
		videoPath = video_path;
		this.flag=flag;
		this.loadQueue = loadQueue;
		
	    DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size in pixels, read once; the context must be an Activity or the cast above
        // fails.
        widthContentView = displaymetrics.widthPixels;
        heightContentView = displaymetrics.heightPixels;
	}

	@Override
	public int getCount() {
		return framelist.size();
	}

	@Override
	public Object getItem(int position) {
		return framelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_image_item_scroll,
					parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageview_thumbnail);
			holder.videoIconImageView = (ImageView) convertView
					.findViewById(R.id.video_icon);
			holder.selectView = (ImageView) convertView
					.findViewById(R.id.imageview_overlay);
			holder.videoIconImageView.setVisibility(View.VISIBLE);
			// Cells take a sixth of the screen height and a quarter of its width; on a 1080 by
			// 1920 screen that is 320 high and 270 wide. Set only on inflation, since recycled
			// views keep their size.
			convertView.getLayoutParams().height = heightContentView/6;
			convertView.getLayoutParams().width = widthContentView/4;
			convertView.setTag(holder);
		} else {

			holder = (BitmapViewHolder) convertView.getTag();
		}
		holder.position = position;
		holder.imageView.setTag(holder);

		// Frame time in seconds converted to microseconds
		long frameTimeUs=(Long.parseLong(framelist.get(position))*1000000);
		Log.e("Temp is", "::"+frameTimeUs);
		loadBitmap(position,frameTimeUs, holder.imageView, videoPath,flag);
		
		return convertView;

	}

	class ViewHolder {
		int position;
		ImageView imageView;
		RelativeLayout progressbar_filters;
	}

	/**
	 * Clears the image so a recycled cell shows nothing while loading, then queues a new holder
	 * whose id is the frame time; the image view's tag still points at the cell's own holder.
	 */
	void loadBitmap(int position, long id, ImageView imageView,
			String videoPath, int flag) {
			imageView.setImageBitmap(null);
			BitmapViewHolder holder = new BitmapViewHolder();
			holder.id = id;
			holder.imageView = imageView;
			holder.position = position;
			holder.videoPath = videoPath;
			loadQueue.add(holder);

	} 

}
