/*
 * Base activity that hides the title bar, reports resume and pause to PickitApplication, and opens
 * the gallery from the print button only when the application reports no activity visible.
 */
package com.calravio.pickit.commonui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.calravio.pickit.application.PickitApplication;

public class PickitActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PickitApplication.activityResumed(this);
	}

    /**
     * super isn't called, so no view or fragment state is saved either.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved
	}

	@Override
	protected void onPause() {
		PickitApplication.activityPaused();
		super.onPause();
	}

    public void printButtonPressedEvent() {
        Log.d("test", "Default print button pressed event");
        if (!PickitApplication.getActivityVisible()) {
            PickitApplication.startActivityWithGallery(this);
        }
    }
}
