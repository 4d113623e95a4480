// Stand-in for the Facebook SDK (com.facebook), a sign-in service that cannot be reached from here: FacebookSdk
// keeps the application context and brings back the access token saved by an earlier sign-in, as the SDK does.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public final class FacebookSdk {

    private static final String PREFS_NAME = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * Reads no application id or other settings, unlike the SDK; it only restores the saved token.
     */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        AccessToken.currentAccessToken = token == null ? null
                : new AccessToken(token, prefs.getStringSet(KEY_PERMISSIONS, new HashSet<String>()));
    }

    /** Keeps the current token (or its absence) for the next start, once the SDK is initialized. */
    static synchronized void saveAccessToken(AccessToken accessToken) {
        if (applicationContext == null) {
            return;
        }
        SharedPreferences.Editor editor = applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.clear();
        } else {
            editor.putString(KEY_TOKEN, accessToken.getToken());
            editor.putStringSet(KEY_PERMISSIONS, accessToken.getPermissions());
        }
        editor.apply();
    }
}
