/*
 * Callbacks the grid fragments make on their host activity for taps, selection changes and
 * finished loads.
 */
package com.pelratia.gallery;

import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

public interface GalleryFragmentInterface {
	void onFolderClick (GalleryItem item);
	void onDayClick (GalleryItem item);
	void onItemClick (GalleryItem item);
	void onItemsLoaded ();
	void onItemSelectionChanged (List<GalleryItem> images);
	void onVideostart(GalleryItem item);
}
