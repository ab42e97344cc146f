/*
 * LinearLayout that shows and hides itself with the platform fade animations, using GONE for
 * hidden so that its space collapses in the parent.
 */
package com.rallerix.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class CollapseLinearLayout extends LinearLayout {

    public CollapseLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fadeOut() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view becomes GONE only when the fade ends; until then isVisibleState still
                // returns true, so toggling during a fade-out starts another fade-out.
                setVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });
        startAnimation(fadeOutAnimation);
    }

    public void fadeIn() {
        // Made visible before the animation starts so the fade-in is actually drawn.
        setVisible(true);
        startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
    }

    public boolean isVisibleState() {
        // INVISIBLE counts as hidden here as well as GONE.
        return getVisibility() == VISIBLE;
    }

    public void toggleVisibility() {
        animateVisibility(!isVisibleState());
    }
    public void animateVisibility(boolean value) {
        if (value) {
            fadeIn();
        } else {
            fadeOut();
        }
    }

    public void setVisible(boolean value) {
        setVisibility(value ? VISIBLE : GONE);
    }
}
