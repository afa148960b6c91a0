package com.renvatec.nomedia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (see README): runs the app under Robolectric over sample media (or the folder given as
 * -Dmedia=DIR), prints what the screen shows and writes a screenshot to target/screen.png (or -Dscreenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = NomediaApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String given = System.getProperty("media");
        AppRun.makeSampleMedia(given == null || given.isEmpty() ? null : new File(given));
        Activity activity = AppRun.launch();
        AppRun.waitFor(() -> !AppRun.visibleRows(activity).isEmpty(), 15);
        AppRun.waitFor(() -> false, 3); // the thumbnails load in the background
        System.out.println("Toolbar: " + AppRun.toolbarTitle(activity));
        for (String row : AppRun.visibleRows(activity)) {
            System.out.println("  " + row);
        }
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        AppRun.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
