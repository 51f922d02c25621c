/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints its action
 * bar title and grid labels, and saves its window as a PNG. It asserts nothing.
 */
package com.lannevik.SENKOM2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric (not a test; surefire picks it only when named, see README.md):
 * the manifest's launcher activity from its launch intent. Prints the action bar title and the
 * grid's labels and saves the window as target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunDashboard {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager supplies the launch intent, so the activity is whichever one the
        // manifest marks as launcher. If there is none, launch is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends SherlockActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(SherlockActivity.class);
        SherlockActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs the posted work, so the title and grid cells are in place
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Only the children the grid has laid out are printed, and each one is cast to TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Cell " + i + ": " + ((TextView) grid.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/dashboard.png");
    }
}
