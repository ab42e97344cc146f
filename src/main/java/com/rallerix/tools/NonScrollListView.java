/*
 * ListView that measures itself at full content height so that it never scrolls on its own. A
 * static helper sets any ListView's height by measuring every adapter row and adding the dividers
 * between them.
 */
package com.rallerix.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setListViewHeightBasedOnChildren(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        int mysize = list.getWidth();

        int childMeasureSpec = View.MeasureSpec.makeMeasureSpec(mysize, View.MeasureSpec.UNSPECIFIED);

        View view = null;
        int desiredHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A single row view is passed back in as the convert view, so the adapter can reuse it
            // for every row.
            view = adapter.getView(i, view, list);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(childMeasureSpec,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(childMeasureSpec, View.MeasureSpec.UNSPECIFIED);
            desiredHeight += view.getMeasuredHeight();
        }

        // Dividers are counted only between rows: 4 rows of 100 px with 2 px dividers give 400 + 2
        // × 3 = 406.
        desiredHeight += +(list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        LayoutUtils.setHeight(list, desiredHeight);
        // A new layout pass is requested so the new height takes effect.
        list.requestLayout();
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // A relayout after each data change lets the full-height measurement follow the item
        // count.
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate entire height by providing a very large height hint.
        int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        // The measured full height is also written into the layout params, so the parent allots
        // the whole list.
        LayoutUtils.setHeight(this, getMeasuredHeight());
    }
}
