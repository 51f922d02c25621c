/*
 * Built from a Dashboard_000, the adapter reads the title array once in its constructor, so
 * getCount and getItem stay fixed for its whole life. The activity field serves only to create new
 * cells: resume sets it and release clears it, so a new cell can be made only while an activity is
 * set.
 */
package com.lannevik.SENKOM2;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One labelled cell per activity_000_titles entry. The cells are neither clickable nor focusable,
 * so taps reach the GridView's OnItemClickListener.
 */
final class DashboardGridAdapter extends BaseAdapter {

    private Activity activity;
    private final String[] titles;

    DashboardGridAdapter(Dashboard_000 activity) {
        this.activity = activity;
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
    }

    void resume(Activity activity) {
        this.activity = activity;
    }

    void release() {
        activity = null;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a click listener receives the same number as position and id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(activity);
            cell.setGravity(Gravity.CENTER);
            // setMinHeight takes pixels, so 120 is not scaled by screen density.
            cell.setMinHeight(120);
        }
        cell.setText(titles[position]);
        return cell;
    }
}
