/*
 * Test gallery entry activity that shows a FolderViewFragment. When the fragment reports a folder
 * or day click, it opens GalleryBucketView with the matching load type and parameter. The
 * remaining callbacks do nothing.
 */
package com.pelratia.gallery.testapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.R;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

public class GalleryMain extends FragmentActivity implements GalleryFragmentInterface{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_main);



        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, and replacing it again would discard that fragment and its state.
        if(savedInstanceState == null ) {
            Fragment firstGalleryFragment = new FolderViewFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.gallery_placeholder, firstGalleryFragment)
                    .commit();
        }

    }

    @Override
    public void onVideostart(GalleryItem video) {

    }

    @Override
    public void onFolderClick(GalleryItem folder) {


        // Must equal GalleryBucketView.TYPE_NAME; if the two differ, the extra is not found and
        // the bucket view falls back to folder mode.
        final String EXTRA_NAME = "load_type";

        Intent i = new Intent(this,GalleryBucketView.class);
        i.putExtra(EXTRA_NAME,GalleryBucketView.LOAD_FOLDER);
        i.putExtra(GalleryBucketView.PARAMETER_NAME,folder.bucketID);

        startActivity(i);
    }

    @Override
    public void onDayClick(GalleryItem day) {

        final String EXTRA_NAME = "load_type";
        Intent i = new Intent(this,GalleryBucketView.class);
        i.putExtra(EXTRA_NAME,GalleryBucketView.LOAD_DAY);
        // The day's date travels under the same parameter key that a folder's bucketID uses; the
        // load type tells the bucket view how to interpret it.
        i.putExtra(GalleryBucketView.PARAMETER_NAME,day.date);

        startActivity(i);
    }

    @Override
    public void onItemClick(GalleryItem item) {

    }

    @Override
    public void onItemsLoaded() {
    }

    @Override
    public void onItemSelectionChanged(List<GalleryItem> items) {

    }
}
