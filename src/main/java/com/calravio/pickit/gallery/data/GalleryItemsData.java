/*
 * Holds a list of gallery rows, each carrying header text with a header flag and a list of image
 * entries, and replaces the whole list at once through populateListItems.
 */
package com.calravio.pickit.gallery.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery items data class
 */
public class GalleryItemsData {
    List<RowItem> rowItems;

    public static class RowItem {
        public List<ImageEntry> imagesArray;
        public String headerText;
        public boolean isHeader;

        public RowItem() {
            imagesArray = new ArrayList<ImageEntry>();
        }
    }

    public GalleryItemsData() {
        rowItems = new ArrayList<RowItem>();
    }

    /**
     * Clears first and then copies the elements of listArray, so rows are replaced rather than
     * appended, and later changes to the argument list do not reach rowItems.
     */
    public void populateListItems(List<RowItem> listArray) {
        rowItems.clear();
        rowItems.addAll(listArray);
    }

}
