package com.rallerix;

import b.l.b_2;

import c.b.a.a.f.a_2;
import c.c.b.e_2;

import com.rallerix.tools.CrashReporter;

import pl.rallerix.wicar.R;

public class Aplikacja extends b_2 {

    private void initLibraries() {
        // An exception here is only printed, so application start continues without this step.
        try {
            a_2.a(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        f.a.a_2.d(new f.a.a_2.b_2());
        initLibraries();
        CrashReporter.install(this);

        e_2.c(this, getString(R.string.mapbox_access_token));

        AppConfig.getInstance(this);
    }

}
