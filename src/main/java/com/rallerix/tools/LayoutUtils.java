package com.rallerix.tools;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {
    /**
     * Sets the view's layout height in pixels and re-applies its layout params. Nothing is done
     * when the height is already the same, so calling it from onMeasure does not request another
     * layout pass.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height == height) return;
        params.height = height;
        view.setLayoutParams(params);
    }
}
