/*
 * Test activity that hosts the layout's BucketViewFragment and starts it in folder or day mode,
 * based on the launching intent's extras. Of the fragment callbacks, only item clicks do anything,
 * and they log the item id.
 */
package com.pelratia.gallery.testapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.R;
import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

public class GalleryBucketView extends FragmentActivity implements GalleryFragmentInterface{
    public static final int LOAD_FOLDER =1;
    public static final int LOAD_DAY =2;
    public final static String PARAMETER_NAME = "load_parameter";
    public final static String TYPE_NAME ="load_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_bucket_view);

        BucketViewFragment bucketViewFragment = (BucketViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);

        // A missing type extra means folder mode; any value other than LOAD_FOLDER, not only
        // LOAD_DAY, selects day mode below.
        int type = getIntent().getIntExtra(TYPE_NAME,LOAD_FOLDER);

        // Null when the extra is absent; the value is passed to the fragment as it is.
        String parameter = getIntent().getStringExtra(PARAMETER_NAME);

        if(parameter == null)
            parameter =null;

        // the fragment uses its own load modes: 2 for a folder, 3 for a day
        if(type==LOAD_FOLDER)
            bucketViewFragment.startFor(2,parameter);
        else
            bucketViewFragment.startFor(3,parameter);

    }

    @Override
    public void onVideostart(GalleryItem video) {

    }

    @Override
    public void onDayClick(GalleryItem day) {

    }

    @Override
    public void onItemClick(GalleryItem item) {
        // Only item clicks are acted on, and only by logging.
        Log.d("test","Fragment item selected:"+item.id);
    }

    @Override
    public void onFolderClick(GalleryItem item) {


    }

    @Override
    public void onItemsLoaded() {
    }

    @Override
    public void onItemSelectionChanged(List<GalleryItem> items) {

    }
}
