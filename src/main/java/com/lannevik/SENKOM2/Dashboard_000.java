/*
 * Shows the app's home dashboard: a grid of buttons over a large background image, where tapping a
 * button launches another screen. onCreate sets up the action bar, makes sure ImageLoader's shared
 * maximum texture size is known before the background is loaded, and attaches a
 * DashboardGridAdapter to the grid. A tapped position is looked up in two parallel string arrays,
 * one of titles and one of class names, and both values are passed to ActivityLauncher. Each
 * lifecycle callback also forwards to ActivityLifecycleHelper, and the grid adapter is resumed in
 * onResume and released in onDestroy.
 */
package com.lannevik.SENKOM2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

public class Dashboard_000 extends SherlockActivity implements AdapterView.OnItemClickListener, ClassNamesProvider {

    /**
     * -1 means no section has been chosen yet. When isMainScreen is false, onCreate replaces it
     * with the default section index, and onStart re-selects that tab each time the activity
     * becomes visible.
     */
    int sectionIndex = -1;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if a dashboard is already on the back stack, the
     * activities above it are finished instead of a second dashboard being stacked on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private ImageView backgroundImage;
    private boolean isMainScreen = true;
    private boolean showRootView = true;
    private boolean showShareMenu = true;
    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it, with
     * the key "button_grid", whether the home button should act as "up".
     */
    private static HomeAsUpHelper buttonGridHelper = new HomeAsUpHelper();

    @Override
    public String[] getClassNamesArray(Context context) {
        // This is the same array that onItemClick indexes by grid position, so its order must
        // match the titles array.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard_000_layout);

        // API level 10 and below get an explicit slide-in-from-left transition.
        if (Build.VERSION.SDK_INT <= 10) {
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            if (isMainScreen) {
                ActivityUtils.configureActionBar(ab, true, false);
                ActivityUtils.setActionBarTitle(ab, getString(R.string.app_name));
                ab.setHomeButtonEnabled(false);
            } else {
                if (sectionIndex == -1) {
                    sectionIndex = ActivityUtils.getDefaultSectionIndex(this);
                }
                ActivityUtils.configureActionBar(ab, false, buttonGridHelper.shouldUseHomeAsUp(this, "button_grid"));
                ActivityUtils.configureSectionTabs(this, ab, sectionIndex);
            }
        }

        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (null != backgroundImage) {
            // Find out the maximum texture size first since we'll need the result
            // when processing the large background image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The limits live in static ImageLoader fields, so once both are positive, a later
                // onCreate in the same process skips adding the probe view.
                boolean maxTextureSizeAlreadyComputed = (ImageLoader.maxTextureWidth > 0 && ImageLoader.maxTextureHeight > 0);
                if (!maxTextureSizeAlreadyComputed) {
                    ViewGroup contentElement = (ViewGroup)this.findViewById(android.R.id.content);
                    if (null != contentElement) {
                        // Create a canvas view to compute the canvas's max texture sizes.
                        final MaxTextureSizeView canvasView = new MaxTextureSizeView(this);
                        contentElement.addView(canvasView);
                    }
                }
            } else {
                // Older platforms give no access to the canvas limits, so assume 1024 x 1024.
                ImageLoader.maxTextureWidth = 1024;
                ImageLoader.maxTextureHeight = 1024;
            }

            // Runs on every path where the image view exists, after the limits have either been
            // set or had a probe view queued to compute them.
            ImageLoader.loadImage(backgroundImage,
                    getResources(),
                    R.drawable.dashboard_000_background_image);
        }

        // Set the button options.
        GridView gridView = (GridView) findViewById(R.id.gridview);
        if (null != gridView) {
            Resources resources = getResources();
            // If resources are unavailable, the column count is set later, from a global layout
            // listener, instead of from the integer resource.
            if (null != resources) {
                gridView.setNumColumns(resources.getInteger(R.integer.dashboard_button_columns));
            } else {
                gridView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(this));
            }

            // The adapter is only created when the layout has a gridview, yet onResume and
            // onDestroy call it without a null check, so the layout must always contain
            // R.id.gridview.
            gridAdapter = new DashboardGridAdapter(this);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(this);
        }

        if (showRootView) {
            LinearLayout rootLayout = (LinearLayout) this.findViewById(R.id.RootView);
            ActivityLifecycleHelper.onCreate(this, rootLayout);
        }

        ActivityBootstrap.init(this);
    }

    private DashboardGridAdapter gridAdapter = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                // Dialog id 0 is the about dialog; any other id falls through to the base
                // implementation.
                dialog = AboutDialogBuilder.createAboutDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        if (showShareMenu) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);

            MenuItem share = menu.findItem(R.id.share);
            if (null != share) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)share.getActionProvider();
                if (null != shareActionProvider) {
                    // The history file lets ShareActionProvider rank share targets by how often
                    // they have been chosen.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(ShareIntentFactory.createShareIntent(this));
                }
            }
        }

        // Inflated after the share menu, so the share items come first and the default items are
        // added on every call.
        inflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();

        // Runs after super.onDestroy. Both the image drawable and the background drawable are
        // detached, and the field is nulled, so nothing here keeps a reference to the large
        // bitmap.
        gridAdapter.release();
        if (null != backgroundImage) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
        String [] viewTitles = getResources().getStringArray(R.array.activity_000_titles);
        String [] viewClasses = getResources().getStringArray(R.array.activity_000_classes);
        // The title is read without a bounds check, so the titles array needs at least as many
        // entries as the grid has items. Only the class lookup is guarded: with 6 titles and 5
        // classes, tapping position 5 reads a title but launches nothing.
        String title = viewTitles[position];
        if (position < viewClasses.length) {
            String className = viewClasses[position];
            ActivityLauncher.launch(this, className, title);
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared handler gets the first chance at the item; the base class sees it only if
        // that handler returns false.
        return (ActivityUtils.handleOptionsItem(this, item) ||
               super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // No dialog needs preparing here, so every id goes to the base implementation.
        switch (id) {
        default:
            super.onPrepareDialog(id,dialog);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is resumed after super.onResume and before the lifecycle helper, and it is
        // handed this activity as its context.
        gridAdapter.resume(this);

        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // In section mode, the tab saved in sectionIndex is re-selected on every start, not only
        // on the first one.
        if (!this.isMainScreen)
        {
            ActivityUtils.selectSection(getSupportActionBar(), this.sectionIndex);
        }

        ActivityLifecycleHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityLifecycleHelper.onStop(this);
    }
}
