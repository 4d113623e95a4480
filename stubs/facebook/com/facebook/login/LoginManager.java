// Stand-in for LoginManager (com.facebook.login), the Facebook SDK's sign-in: the sign-in service cannot be reached
// from here, so logging in makes a local AccessToken with the asked permissions and makes it the current one;
// logOut() clears it. AccessTokenTrackers hear of both.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logIn(Collection<String> permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("local-" + UUID.randomUUID(), permissions));
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
