/*
 * Tests ScanQuota against the use count it persists under "s1000" in the app settings. run()
 * attaches the controller, optionally overwrites the stored count, and builds a quota whose
 * listener records each change as "available:count". stored() reads the persisted count back, or
 * -1 if none is stored. Quotas are built one after another, so a later run starts from whatever
 * the earlier one stored.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.AppController;
import app.nomedia.scan.ScanQuota;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The file browser's use quota: one use per run, one given back only at 0, the rewarded bonus kept. */
@RunWith(RobolectricTestRunner.class)
public class ScanQuotaTest {
    private final List<String> changes = new ArrayList<>();

    /** The quota of a new run over {@code stored} uses (a negative count keeps what is stored). */
    private ScanQuota run(int stored) {
        AppController.INSTANCE.attach(RuntimeEnvironment.getApplication());
        if (stored >= 0) {
            AppController.INSTANCE.appSettings.putInt2("s1000", stored);
        }
        return new ScanQuota((available, count) -> changes.add(available + ":" + count));
    }

    private static int stored() {
        return AppController.INSTANCE.appSettings.getPrefs().getInt("s1000", -1);
    }

    @Test
    public void consumeTakesOneUsePerRunAndStopsAtZero() {
        ScanQuota quota = run(3);
        quota.consume();
        quota.consume();
        assertEquals(2, quota.getRemaining());
        assertEquals(2, stored());
        assertEquals("[true:2]", changes.toString());

        ScanQuota empty = run(0);
        empty.consume();
        assertFalse(empty.hasRemaining());
        assertEquals(0, stored());
    }

    @Test
    public void restoreGivesOneUseBackOnlyAtZero() {
        ScanQuota quota = run(2);
        quota.restoreOne();
        assertEquals(2, quota.getRemaining());
        assertTrue(changes.isEmpty());

        ScanQuota empty = run(0);
        empty.restoreOne();
        assertTrue(empty.hasRemaining());
        assertEquals("[true:1]", changes.toString());
    }

    @Test
    public void bonusAddsTenAndIsKeptForTheNextRun() {
        ScanQuota quota = run(3);
        quota.addBonus();
        assertEquals(13, quota.getRemaining());
        assertEquals("[true:13]", changes.toString());
        assertEquals(13, run(-1).getRemaining());
    }
}
