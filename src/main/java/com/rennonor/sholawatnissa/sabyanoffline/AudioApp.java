/*
 * Application subclass that stores itself in a static field during onCreate, so that code without
 * a Context can reach the application context; context() returns null before that.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the helpers that are called
 * without one: ConnectivityUtil and the audio cache's directory.
 */
public class AudioApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context context() {
        return context;
    }
}
