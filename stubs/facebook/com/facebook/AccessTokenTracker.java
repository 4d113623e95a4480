// Stand-in for AccessTokenTracker (com.facebook), the Facebook SDK's listener for sign-in changes: a tracker starts
// listening when made and hears every change of AccessToken's current token until stopTracking().
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * No startTracking or isTracking here, unlike the SDK's tracker.
 */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        synchronized (trackers) {
            trackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (trackers) {
            trackers.remove(this);
        }
    }

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> listeners;
        synchronized (trackers) {
            listeners = new ArrayList<AccessTokenTracker>(trackers);
        }
        for (AccessTokenTracker tracker : listeners) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
