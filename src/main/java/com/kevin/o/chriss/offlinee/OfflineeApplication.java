package com.kevin.o.chriss.offlinee;

import android.app.Application;
import android.content.Context;

/**
 * The app's start: keeps the application context for the helpers that are called without one
 * (ConnectivityUtils, AudioCacheMap's folder).
 */
public class OfflineeApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
