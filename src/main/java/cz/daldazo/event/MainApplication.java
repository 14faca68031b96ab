/*
 * Application subclass whose startup only logs two verbose Timber messages after the superclass
 * runs.
 */
package cz.daldazo.event;

import android.app.Application;

import timber.log.Timber;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.v("MainApplication start");
        Timber.v("MainApplication end");
    }
}
