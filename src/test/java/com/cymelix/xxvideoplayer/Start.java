/*
 * Runs the start screen under Robolectric with native graphics against a local catalog server. It
 * waits until every attached grid cell holds a downloaded bitmap, then prints each cell's name and
 * renders the decor view to a PNG. The server must exist before the activity is built, because it
 * points the JVM's HTTP proxy at itself, and the app's requests go through that proxy.
 */
package com.cymelix.xxvideoplayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import catalogserver.CatalogServer;
import com.cymelix.xxvideoplayer.Activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as its host: serves a catalog folder (-Dcatalog=DIR, the
 * sample in stubs/ by default) from the catalog server stand-in, launches StartActivity, prints
 * the names that its grid shows and writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The catalog system property picks the folder; the default is a relative path resolved
        // against the working directory.
        CatalogServer server = new CatalogServer(new File(System.getProperty("catalog", "stubs/catalog")));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_More_Apps);
        // Polls at most 200 rounds of 50 ms sleep, about 10 s of real time. Each round also
        // advances the looper's clock 50 ms, so posted icon results and delayed work run. On
        // timeout it carries on and captures whatever is shown.
        for (int i = 0; i < 200 && !shown(grid); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.app_name)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only because setup laid it out; a zero width or height would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /** Whether the grid shows its cells, each with its icon loaded. */
    private static boolean shown(GridView grid) {
        // Only attached children are checked. The placeholder colour is not a BitmapDrawable, so a
        // cell still loading, or one whose download failed, keeps this false.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (!(((ImageView) grid.getChildAt(i).findViewById(R.id.app_icon)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        // An empty grid counts as not shown, so the loop keeps waiting for cells to appear.
        return grid.getChildCount() > 0;
    }
}
