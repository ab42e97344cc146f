/*
 * Makes a framework PreferenceActivity use AppCompat by sending its content views, menu inflater,
 * title and lifecycle events through one AppCompatDelegate, which is created on first use. It also
 * offers a shared static listener that copies a preference's new value into its summary: the
 * display entry for list preferences, the title for ringtones, and the plain string for anything
 * else. Order matters in onCreate, where the delegate is set up before the framework activity runs
 * its own onCreate.
 */
package com.rallerix.tools;

import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import pl.rallerix.wicar.R;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Always returns true, so every change is accepted and stored; the listener only rewrites the
     * summary and never vetoes a value.
     */
    public static Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue gives -1 when the value is not among the entry values, and the
            // summary is then cleared. For example, with entry values {"1","2"} and entries
            // {"Low","High"}, the value "2" gives index 1 and the summary "High".
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);

            } else {
                // The URI string is resolved through RingtoneManager, which yields null when no
                // ringtone can be made from it; the branch below handles that case.
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        return true;
    };
    /**
     * Created lazily by getDelegate and then kept for the activity's whole life, so every override
     * below talks to the same delegate.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Content calls go to the delegate rather than the framework, so views land inside
        // AppCompat's decor and its action bar can be shown.
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory must come before super.onCreate so that AppCompat's inflater is in
        // place before anything is inflated; the delegate's onCreate also runs first.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarded so the AppCompat action bar shows the same title as the framework window.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
