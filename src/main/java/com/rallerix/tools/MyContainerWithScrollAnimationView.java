package com.rallerix.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/*
	this container refers to other "anchor" views whose height shall be used to calculate their container's desired height.
 */
public class MyContainerWithScrollAnimationView extends LockableScrollView {
    private View container;
    private HashMap<View, View> viewToAnchor; // key is a view, value is the anchor whose height is subtracted from the view's height
    private HashMap<View, View> scrollTargets; // view to scroll to for each child
    private ArrayList<View> anchorViews; // distinct anchor views

    public MyContainerWithScrollAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnScrollEnabled(false);

        anchorViews = new ArrayList<>();
        viewToAnchor = new HashMap<>();
        scrollTargets = new HashMap<>();
    }

    /**
     * A null child is ignored. The anchor may be null. With directive, scrolling targets the child
     * itself, otherwise its anchor. Adding the same child again replaces its anchor and target,
     * but the earlier anchor remains in anchorViews.
     */
    public void addAnchor(View child, View anchor, boolean directive) {
        if (child == null) {
            return;
        }
        viewToAnchor.put(child, anchor);
        if (anchor != null && !anchorViews.contains(anchor)) {
            anchorViews.add(anchor);
        }

        scrollTargets.put(child, directive ? child : anchor);
    }

    private static int totalHeight(Collection<View> array) {
        if (array == null) {
            return 0;
        }
        int totalHeight = 0;
        for (View anchor : array) {
            totalHeight += anchor.getMeasuredHeight();
        }
        return totalHeight;
    }

    public void layoutAnchors() {
        if (container == null) {
            return;
        }
        int childrenHeight = 0;
        for (Map.Entry<View, View> view : viewToAnchor.entrySet()) {
            View child = view.getKey();
            View anchor = view.getValue();

            int anchorHeight = anchor == null ? 0 : anchor.getMeasuredHeight();
            // Each child fills this view minus its anchor, never below 0, e.g. a 800 px view with
            // a 200 px anchor gives 600.
            int childWantedHeight = Math.max(getMeasuredHeight() - anchorHeight, 0);
            LayoutUtils.setHeight(child, childWantedHeight);
            childrenHeight += childWantedHeight;
        }

        // Children at the heights just set plus distinct anchors, so an anchor shared by several
        // children is counted once. Uses measured heights, so call after measurement.
        LayoutUtils.setHeight(container, childrenHeight + totalHeight(anchorViews));
    }

    public void scrollToView(View child, boolean immediate) {
        View scrollTarget = scrollTargets.get(child);
        // A view that was never registered scrolls to the top.
        scrollToPosition(0, scrollTarget == null ? 0 : scrollTarget.getTop(), immediate);
    }

    public void setContainer(View container) {
        this.container = container;
    }
}
