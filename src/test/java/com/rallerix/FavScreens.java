package com.rallerix;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import pl.rallerix.wicar.R;

import static org.robolectric.Shadows.shadowOf;

/** Steps the tests of trip history, calling and favourites share. */
final class FavScreens {
    private FavScreens() {
    }

    /** Launches the app with location permission and waits for its city and company lists. */
    static GlownaActivity launch() {
        AppHost.freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GlownaActivity activity = AppHost.launch();
        AppHost.waitFor(activity::isDataDownloaded);
        return activity;
    }

    /** Taps a drawer item and returns the screen then shown. */
    static Fragment drawer(GlownaActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        AppHost.idle(100);
        return shown(activity);
    }

    static Fragment shown(GlownaActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Types Marszałkowska 126, Warszawa into the order form and taps "Zamów". */
    static void orderWarsaw(OrderFragment form) {
        form.getCityField().setText("Warszawa");
        form.getStreetField().setText("Marszałkowska");
        form.getHouseNumberField().setText("126");
        AppHost.idle(100);
        form.getView().findViewById(R.id.akceptuj).performClick();
        AppHost.idle(100);
    }

    /** Lays the view out phone-wide, so lists make their rows. */
    static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /** The first shown TextView with the text, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the (laid out) group that shows the text. */
    static View row(View group, String text) {
        ViewGroup rows = (ViewGroup) layout(group);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), text) != null) return rows.getChildAt(i);
        }
        return null;
    }
}
