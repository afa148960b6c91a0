/*
 * Robolectric tests that drive MainActivity through the shared AppController singleton and a
 * recording session listener. They cover the start-up theme and splash timing, the storage
 * permission flow, removable-storage results, the drawer and back handling, the side-menu intents,
 * the help fragment and the browse-mode switch. setUp registers the recorder, so every test sees
 * event codes, permission results and grant results in three lists, and tearDown takes any
 * activity a test built down through its lifecycle. Most tests begin with start(), which builds
 * the activity and advances the main looper frame by frame until the splash has closed. After
 * every click, helpers that find toolbar buttons and menu rows by walking views run more frames,
 * so animations and posted work finish before the assertions.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.filebrowser.HelpFragment;
import app.filebrowser.LogoFragment;
import com.renvatec.nomedia.act.MainActivity;
import core.ThemeMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: start-up, storage permission, drawer, side menu and the browse mode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp") // tall enough for every side-menu row
public class MainScreenTest {
    /**
     * Assigned by start() or directly by a test; tearDown only cleans up an activity stored here,
     * so a test that builds its own must assign it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Event codes in the order the recorder received them; tests only check whether a code is
     * present or absent.
     */
    private final List<Integer> events = new ArrayList<>();
    private final List<Boolean> permissionResults = new ArrayList<>();
    private final List<Boolean> grantResults = new ArrayList<>();
    /**
     * Overrides only three callbacks. It is added in setUp and added again in the start-up test
     * after the application's onCreate starts afresh.
     */
    private final SessionListener recorder = new SessionListenerAdapter() {
        @Override
        public void onEvent(Event event) {
            events.add(event.code);
        }

        @Override
        public void onPermissionResult(boolean granted) {
            permissionResults.add(granted);
        }

        @Override
        public void onGrantResult(boolean granted) {
            grantResults.add(granted);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Registered before any activity is built, so events fired during start-up are recorded
        // too.
        AppController.INSTANCE.addListener(recorder);
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before it builds an activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startUpSetsNightModeAndTheSplashAsksForStorageAfterTwoSeconds() {
        // The dark choice has to be stored before the application's onCreate reads it to set the
        // default night mode.
        AppController.INSTANCE.appSettings.putInt2(ThemeMode.KEY, ThemeMode.DARK);
        long start;
        MainActivity activity;
        try {
            ((NomediaApp) RuntimeEnvironment.getApplication()).onCreate(); // a new start, with a new controller
            AppController.INSTANCE.addListener(recorder);
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The activity is built only once the controller reports it has started, so the splash
            // timing below measures from a started app.
            assertTrue(AppRun.waitFor(AppController.INSTANCE::isStarted, 5));

            // The clock is read before setup, so both splash deadlines below are measured from
            // when the activity was created.
            start = SystemClock.uptimeMillis();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            TypedValue background = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
            // A background luminance under 0.2 shows the dark theme reached the activity; the hex
            // value becomes the failure message.
            assertTrue(Integer.toHexString(background.data), Color.luminance(background.data) < 0.2f);
        } finally {
            AppController.INSTANCE.appSettings.putInt2(ThemeMode.KEY, ThemeMode.SYSTEM);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        // Idles to 50 ms before the two-second mark: the logo must still show and event 2 must not
        // have fired yet. If setup used 30 ms of looper time, this idles 1920 ms.
        idle(start + 1950 - SystemClock.uptimeMillis());
        assertTrue(hasLogo(activity));
        assertFalse(events.contains(2));
        // By 2.5 s the splash is gone, event 2 has fired and write-storage permission has been
        // requested.
        idle(start + 2500 - SystemClock.uptimeMillis());
        assertFalse(hasLogo(activity));
        assertTrue(events.contains(2));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachDenialExplainsTheThirdOpensAppSettingsAndAGrantLoadsTheFolders() throws Exception {
        // Sample media are written first so that, once permission is granted, the folder list can
        // reach SAMPLES.length rows.
        AppRun.makeSampleMedia(null);
        MainActivity activity = start();
        // Baseline taken after start, so only toasts caused by the denials are counted.
        int toasts = ShadowToast.shownToastCount();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Each of three denials adds exactly one explanation toast; only the third also opens the
        // app-details settings screen for this package.
        for (int denial = 1; denial <= 3; denial++) {
            activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(toasts + denial, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.permissions_explanation_write_external_storage),
                    ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity removes the intent it returns, so null here means no activity
            // was started since the previous denial.
            Intent settings = shadowOf(activity).getNextStartedActivity();
            if (denial < 3) {
                assertNull(settings);
            } else {
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
                assertEquals("package:" + activity.getPackageName(), settings.getDataString());
            }
        }
        // Denials never reach onPermissionResult listeners; only the grant below does.
        assertTrue(permissionResults.isEmpty());

        // The shadow application is granted the permission before the callback, so any permission
        // check the activity makes then also sees it granted.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true), permissionResults);
        assertTrue(AppRun.waitFor(() -> AppRun.visibleRows(activity).size() >= AppRun.SAMPLES.length, 15));
    }

    @Test
    public void removableStorageResultReachesGrantListenersAndARefusalExplains() {
        MainActivity activity = start();
        int toasts = ShadowToast.shownToastCount();
        // A tree URI carrying read and write grant flags, shaped like a document-picker result.
        Intent tree = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Three results in order: OK with data, cancel, and OK with no data. The grant listeners
        // get true, false, false.
        activity.onActivityResult(1, Activity.RESULT_OK, tree);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancel adds no toast; only the OK result without data shows the select-card tip.
        assertEquals(toasts, ShadowToast.shownToastCount());
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(true, false, false), grantResults);
        assertEquals(activity.getString(R.string.permissions_select_sdcard_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuButtonTogglesTheDrawerAndBackClosesItFirst() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.fragment_drawer);
        // Opening the drawer fires event 15; a second click on the same button closes it.
        clickNavigation(activity.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(events.contains(15));
        clickNavigation(activity.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        clickNavigation(activity.getWindow().getDecorView());
        // With the drawer open, the first back press only closes it; frames let the slide finish
        // before the check.
        activity.onBackPressed();
        frames(40);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sideMenuShowsTheVersionAndStartsEachIntent() {
        MainActivity activity = start();
        // The header shows the app name, a space and the version name.
        assertEquals(activity.getString(R.string.app_name) + " 1.0",
                ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        // Menu rows can only be found once the drawer is open and laid out.
        clickNavigation(activity.getWindow().getDecorView());

        Intent rate = clickRow(activity, R.string.menu_text_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

        Intent share = clickRow(activity, R.string.menu_text_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share and feedback wrap their SEND intent in a chooser; the inner intent sits in
        // EXTRA_INTENT.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://link.example/share"));

        Intent feedback = clickRow(activity, R.string.menu_text_feedback);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent privacy = clickRow(activity, R.string.menu_text_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://link.example/privacy", privacy.getDataString());
    }

    @Test
    public void helpOpensOnTopAndBackOrUpClosesIt() {
        MainActivity activity = start();
        FragmentManager fragments = activity.getSupportFragmentManager();
        clickNavigation(activity.getWindow().getDecorView());
        // Runs twice: first closing help with back, then with the Up button on help's own toolbar.
        for (boolean byBack : new boolean[]{true, false}) {
            clickRow(activity, R.string.menu_text_help);
            // Help is found by its class-name tag and occupies exactly one back-stack entry, which
            // closing pops back to zero.
            Fragment help = fragments.findFragmentByTag(HelpFragment.class.getName());
            Toolbar toolbar = help.getView().findViewById(R.id.titleToolbar);
            assertEquals(activity.getString(R.string.menu_text_help), toolbar.getTitle().toString());
            assertEquals(1, fragments.getBackStackEntryCount());
            if (byBack) {
                activity.onBackPressed();
                frames(40);
            } else {
                // Passing the help toolbar itself makes clickNavigation press its Up button
                // instead of the activity's menu button.
                clickNavigation(toolbar);
            }
            assertNull(fragments.findFragmentByTag(HelpFragment.class.getName()));
            assertEquals(0, fragments.getBackStackEntryCount());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void folderListRowSwitchesTheBrowseModeMainActivityHolds() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.fragment_drawer);
        clickNavigation(activity.getWindow().getDecorView());
        // On the page that is already shown, the folder-list row does nothing: event 8 does not
        // fire and the drawer stays open.
        clickRow(activity, R.string.title_text_folder_list);
        assertFalse(events.contains(8));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // After switching to page 2, the same row returns to page 1, fires event 8, closes the
        // drawer and marks its title selected.
        activity.setPage(2);
        clickRow(activity, R.string.title_text_folder_list);
        assertEquals(1, activity.getPage());
        assertTrue(events.contains(8));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(row(activity, R.string.title_text_folder_list).findViewById(R.id.menu_title_view).isSelected());
    }

    /** Starts the main screen and lets the splash close (the permission request stays unanswered). */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 150 frames of 16 ms is 2400 ms, past the two-second splash delay the start-up test
        // checks.
        frames(150);
        // Drops activities started during start-up, so a test's own getNextStartedActivity calls
        // only see what it triggers.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller.get();
    }

    /**
     * True while any attached fragment is a LogoFragment, the splash.
     */
    private static boolean hasLogo(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LogoFragment) {
                return true;
            }
        }
        return false;
    }

    private static void idle(long millis) {
        // Callers pass deadlines that may already have passed, so negative waits are clamped to
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, millis)));
    }

    /** Lets time pass frame by frame, drawing the window so that the drawer's slide runs. */
    private void frames(int count) {
        View root = controller.get().getWindow().getDecorView();
        // At least 1x1, because Bitmap.createBitmap rejects a zero width or height before the
        // window is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Each step idles about one 60 Hz frame, then draws the window so animations that
            // advance on drawing move on.
            idle(16);
            root.draw(new Canvas(bitmap));
        }
    }

    /** Clicks the navigation button (menu or Up) of the first toolbar shown under {@code root}. */
    private void clickNavigation(View root) {
        // Walks the views in AppRun.views order; the first shown Toolbar wins, and its first
        // ImageButton is taken as the navigation button.
        for (View view : AppRun.views(root)) {
            if (view instanceof Toolbar && view.isShown()) {
                for (View child : AppRun.views(view)) {
                    if (child instanceof ImageButton) {
                        child.performClick();
                        frames(40);
                        return;
                    }
                }
            }
        }
        // Fails the test when no shown toolbar holds an ImageButton.
        throw new AssertionError("no toolbar navigation button");
    }

    private static View row(Activity activity, int title) {
        // Only rows currently laid out as RecyclerView children are searched, which is why the
        // class asks for a tall screen.
        RecyclerView menu = activity.findViewById(R.id.menu_lstV);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = menu.getChildAt(i).findViewById(R.id.menu_title_view);
            // contentEquals compares the String with the view's CharSequence, which need not be a
            // String.
            if (text != null && activity.getString(title).contentEquals(text.getText())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no menu row " + activity.getString(title));
    }

    /** Clicks a side-menu row and returns the activity it started, if any. */
    private Intent clickRow(Activity activity, int title) {
        row(activity, title).performClick();
        frames(40);
        // Null when the row started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }
}
