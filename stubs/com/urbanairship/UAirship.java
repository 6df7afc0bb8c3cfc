/*
 * Stand-in for the push service's UAirship (its old SDK is not served): takeOff keeps the
 * application so that PushManager can keep its state in the app's SharedPreferences.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
    private static Application application;

    public static void takeOff(Application app) {
        // Unlike the real SDK, this sets up nothing else.
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
