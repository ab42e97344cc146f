/*
 * Shows four instruction screenshots in a ViewPager with a row of dot indicators, advancing
 * automatically every secondsPerSlide seconds and closing after the last slide. One Runnable,
 * posted on the dots layout, drives the advance; each page selection cancels and reposts it, so a
 * manual swipe restarts the timer, and onDestroy removes it. A page listener also closes the
 * screen when scrolling settles idle on the last page under the condition checked in
 * finishIfLastSlide.
 */
package com.rallerix;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pl.rallerix.wicar.R;

import timber.log.Timber;

public class InstrukcjaActivity extends AppCompatActivity {

    /**
     * Posted on dotsLayout as a delayed message, so this same instance can be removed when the
     * page changes or the screen is destroyed.
     */
    private final Runnable autoSlideRunnable = () -> nextSlide();
    private LinearLayout dotsLayout;
    private SlidesAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Delay between automatic advances, converted to milliseconds below: 8 gives 8000 ms.
     */
    private static int secondsPerSlide = 8;

    /**
     * Rebuilds every dot from scratch on each call and highlights the one at current, which must
     * be below the adapter count. The amount check skips highlighting when there are no slides.
     */
    private void updateDots(int current) {
        int amount = pagerAdapter.getCount();
        // slajdy jako kulki
        TextView[] dots = new TextView[amount];

        // wyczyszczenie layoutu
        dotsLayout.removeAllViews();

        // utworzenie kropek na podstawie ilości elementów
        for (int i = 0; i < amount; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            dotsLayout.addView(dots[i]);
        }

        // zaznaczenie podświetlenia obecnego slajdu
        if (amount > 0) {
            dots[current].setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
    }

    /**
     * Wraps with modulo, so from the last of four slides (index 3) the next index is 0, which
     * closes the screen instead of jumping back; from index 1 it animates to 2.
     */
    private void nextSlide() {
        if (isFinishing()) return;
        int nextSlide = (viewPager.getCurrentItem() + 1) % pagerAdapter.getCount();

        if (nextSlide == 0) {
            InstrukcjaActivity.this.finish();
        } else
            viewPager.setCurrentItem(nextSlide, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrukcja);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the Up arrow, which onOptionsItemSelected handles by finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        viewPager = findViewById(R.id.viewPager);

        ArrayList<Integer> hardCodedPhotos = new ArrayList<>();
        hardCodedPhotos.add(R.drawable.screen1);
        hardCodedPhotos.add(R.drawable.screen2);
        hardCodedPhotos.add(R.drawable.screen3);
        hardCodedPhotos.add(R.drawable.screen4);

        pagerAdapter = new SlidesAdapter(this, hardCodedPhotos);

        viewPager.setAdapter(pagerAdapter);

        dotsLayout = findViewById(R.id.dotsContainer);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastScrollState;

            private void finishActivity() {
                finish();
            }

            // Runs when scrolling goes idle. It closes the screen on the last page only if the
            // state before idle was not settling, so a swipe animating onto the last page leaves
            // it open, while a drag on the last page that ends without settling closes it.
            private void finishIfLastSlide() {
                if (lastScrollState != ViewPager.SCROLL_STATE_SETTLING && viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    finishActivity();
                }
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Timber.d("onPageScrollStateChanged() called with: state = [" + state + "]");

                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    finishIfLastSlide();
                }

                lastScrollState = state;
            }

            @Override
            public void onPageSelected(int position) {
                // cancel auto slide
                dotsLayout.removeCallbacks(autoSlideRunnable);
                // Every page change, manual or automatic, reschedules the advance, so each slide
                // stays on screen for a full interval.
                dotsLayout.postDelayed(autoSlideRunnable, 1000 * secondsPerSlide);

                updateDots(position);
            }
        });

        updateDots(0);
        // Draws the initial dots and starts the first timer; onPageSelected reschedules it after
        // each page change.
        dotsLayout.postDelayed(autoSlideRunnable, 1000 * secondsPerSlide);
    }

    @Override
    protected void onDestroy() {
        // The pending slide change goes with the screen.
        dotsLayout.removeCallbacks(autoSlideRunnable);
        super.onDestroy();
    }

    // slajdy instrukcji
    public static class SlidesAdapter extends PagerAdapter {

        private Context context;
        private List<Integer> imagesResource;

        SlidesAdapter(Context context, List<Integer> imagesResource) {
            this.context = context;
            this.imagesResource = imagesResource;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imagesResource.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One ImageView per position is returned as its own key, which is why isViewFromObject
            // compares by identity and destroyItem removes the object as a view.
            ImageView imageView = new ImageView(context);

            imageView.setImageResource(imagesResource.get(position));

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Obsługa przycisku "W tył"
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
