/*
 * Runs once per process to set up the app: it plants a debug Timber tree, asks Google Play
 * services to update the security provider, installs crash reporting, initialises Mapbox with the
 * token from resources and obtains the AppConfig instance.
 */
package com.rallerix;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.mapbox.mapboxsdk.Mapbox;

import com.rallerix.tools.CrashReporter;

import pl.rallerix.wicar.R;

import timber.log.Timber;

public class Aplikacja extends MultiDexApplication {

    private void initLibraries() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        initLibraries();
        CrashReporter.install(this);

        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));

        AppConfig.getInstance(this);
    }

}
