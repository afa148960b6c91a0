/*
 * Checks the app's first screen. With the sample media scanned in and the launcher activity
 * started with permission granted, each sample folder must show in some visible row together with
 * its file count.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    @Test
    public void startShowsTheSampleFoldersWithTheirCounts() throws Exception {
        AppRun.makeSampleMedia(null);
        Activity activity = AppRun.launch();
        AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= AppRun.SAMPLES.length, 15);
        List<String> rows = AppRun.visibleRows(activity);
        for (String[] sample : AppRun.SAMPLES) {
            // The last path part is kept, so "DCIM/Camera" is looked for as "Camera" in a row that
            // also contains "3".
            String folder = sample[0].substring(sample[0].lastIndexOf('/') + 1);
            assertTrue(folder + " in " + rows, rows.stream().anyMatch(r -> r.contains(folder) && r.contains(sample[1])));
        }
    }
}
