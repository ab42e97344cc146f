/*
 * Robolectric test that walks from the home screen's drawer to About and on to the instructions.
 * Activities are not started by Robolectric itself, so each step builds the next activity from the
 * intent the previous click recorded. The test checks the About texts and the privacy policy's
 * view intent, then the slides' timed advance.
 */
package com.rallerix;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import pl.rallerix.wicar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, opened from the drawer: name, version, privacy policy, and the instructions' slides. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void tearDown() {
        // Stops the MonitorService worker after each test so none is left running into the next
        // one.
        MonitorService.stopWorker(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aboutShowsNameVersionAndOpensPolicyAndInstructions() {
        GlownaActivity home = AppHost.launch();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_o_aplikacji));
        // getNextStartedActivity returns the intent the drawer selection started; building
        // OAplikacjiActivity from it gives About the same extras the app would.
        OAplikacjiActivity about = Robolectric.buildActivity(OAplikacjiActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Wicar", ((TextView) about.findViewById(R.id.nazwaAplikacji)).getText().toString());
        assertEquals("Wersja 3.60", ((TextView) about.findViewById(R.id.wersjaAplikacji)).getText().toString());

        about.findViewById(R.id.politykaPrywatnosciButton).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy link must open exactly the URI that AppConfig holds, not a copy of it kept in
        // the layout.
        assertEquals(AppConfig.getInstance(about).getPrivacyPolicyUri(), policy.getData());

        about.findViewById(R.id.instrukcjaButton).performClick();
        InstrukcjaActivity slides = Robolectric.buildActivity(InstrukcjaActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ViewPager pager = slides.findViewById(R.id.viewPager);
        LinearLayout dots = slides.findViewById(R.id.dotsContainer);
        int selected = ContextCompat.getColor(slides, R.color.colorPrimary);
        // Each of the four slides stays for more than 7 seconds and at most 8. Slide 0 is still
        // current at 7 s and slide 1 at 8 s, and so on. After the fourth slide's 8 seconds (32 s
        // in all) the activity is finishing instead of showing a fifth slide.
        for (int slide = 0; slide < 4; slide++) {
            assertEquals(slide, pager.getCurrentItem());
            assertEquals(4, dots.getChildCount());
            for (int i = 0; i < 4; i++) {
                // Exactly one dot, the one at the current slide's index, has the primary colour;
                // every other dot has a different colour.
                assertEquals(i == slide, ((TextView) dots.getChildAt(i)).getCurrentTextColor() == selected);
            }
            assertFalse(slides.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals(slide, pager.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(slides.isFinishing());
    }
}
