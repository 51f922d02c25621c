package com.lannevik.SENKOM2;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Sets the dashboard grid's column count once the layout is done, for when the resources were not
 * available in onCreate.
 */
final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Dashboard_000 activity;

    GridLayoutListener(Dashboard_000 activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        GridView gridView = (GridView) activity.findViewById(R.id.gridview);
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        gridView.setNumColumns(activity.getResources().getInteger(R.integer.dashboard_button_columns));
    }
}
