package com.lannevik.SENKOM2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Dashboard_000 started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private Dashboard_000 activity;
    private GridView grid;

    @Before
    public void startFromLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = (GridView) activity.findViewById(R.id.gridview);
    }

    private Menu optionsMenu() {
        Menu menu = new PopupMenu(activity, grid).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithTitleBackgroundAndOneLabelledCellPerTitle() {
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
        }
    }

    @Test
    public void tappingACellStartsTheActivityOfThatIndex() {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        grid.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(classes[2], started.getComponent().getClassName());
    }

    @Test
    public void shareItemCarriesTheShareIntent() throws Exception {
        assertNotNull(optionsMenu().findItem(R.id.share));
        // ActionBarSherlock keeps the intent in its (package-private) chooser model for the history file.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
        Intent expected = ShareIntentFactory.createShareIntent(activity);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(expected.getType(), shared.getType());
        assertEquals(expected.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutItemOpensTheAboutDialog() {
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.about));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String name = activity.getString(R.string.app_name);
        assertEquals(activity.getString(R.string.about_dialog_title, name),
                shadowOf(dialog).getTitle().toString());
        TextView version = (TextView) dialog.findViewById(R.id.app_version);
        assertEquals(activity.getString(R.string.about_dialog_app_version, "1.0"), version.getText().toString());
    }
}
