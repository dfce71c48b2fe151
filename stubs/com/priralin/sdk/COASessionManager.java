/*
 * Stand-in for the SDK's session manager, which holds the session of the maker's sign-in service.
 * That service is not rebuilt: there is never a session, so there is no auth token and no draft
 * mode.
 */
package com.priralin.sdk;

import android.content.Context;

public class COASessionManager {

    private static COASessionManager instance;

    private COASessionManager() {
    }

    public static synchronized COASessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new COASessionManager();
        }
        return instance;
    }

    public String getAuthToken() {
        return null;
    }

    public boolean isDraftMode() {
        return false;
    }
}
