// Stand-in for CallbackManager (com.facebook), which hands the results of the Facebook SDK's sign-in screens to
// their callbacks. This stand-in signs in without any screen (see LoginManager), so no activity result is ever
// its own: onActivityResult reports every result as not handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
