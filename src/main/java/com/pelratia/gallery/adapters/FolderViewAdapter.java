/*
 * Shows one cell per media folder, with a cover thumbnail and the folder name. Each cell keeps a
 * BitmapViewHolder in its tag. Every bind points the holder at the entry's id, clears the picture
 * and adds the holder to loadQueue. ImageQueueLoader later fills it with a video or image
 * thumbnail, as isVideo decides.
 */
package com.pelratia.gallery.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;

import java.util.List;
import java.util.Queue;

public class FolderViewAdapter extends BaseAdapter {
	/**
	 * Each entry supplies the cover's id, path and rotation plus the folder's display name.
	 */
	private List<GalleryItem> folders;
	private Queue<BitmapViewHolder> loadQueue;
	private LayoutInflater inflater;
	private int scalingFactor;
	private boolean isVideo;

	// scalingFactor: frame around the cover, in pixels, grows with the column width
	public FolderViewAdapter(Context context, List<GalleryItem> folders, Queue<BitmapViewHolder> loadQueue, int scalingFactor, boolean isVideo) {
		this.folders = folders;
		this.loadQueue = loadQueue;
		this.scalingFactor = scalingFactor;
		this.isVideo = isVideo;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public GalleryItem getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return folders.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_folder_item, parent, false);
			holder = new BitmapViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageview_thumbnail);
			// Padding is set only when the cell is made; it stays correct on reuse because
			// scalingFactor is fixed for the adapter.
			holder.imageView.setPadding(scalingFactor, scalingFactor, scalingFactor, scalingFactor);
			convertView.setTag(holder);
		} else {
			holder = (BitmapViewHolder) convertView.getTag();
		}
		// The folder name is set on every bind, because a reused cell may have shown another
		// folder.
		GalleryItem folder = folders.get(position);

		((TextView) convertView.findViewById(R.id.textview_folder_name)).setText(folder.bucketDisplayName);

		holder.position = position;
		holder.id = folder.id;
		// A non-null path makes the worker ask for a video thumbnail instead of an image one.
		holder.videoPath = isVideo ? folder.path : null;

		holder.imageView.setImageBitmap(null);
		// MediaStore thumbnails come unrotated before Android 10
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			Common.setViewRotation(holder.imageView, folder.rotation);
		// Queued on every bind; the worker skips stale entries for the same holder.
		loadQueue.add(holder);

		return convertView;
	}
}
