/*
 * Robolectric tests for the ad flow: the controller relaying ad results to listeners, where
 * banners, native ads and interstitials appear and when they are released, rewarded videos, crash
 * reporting, and the timing rules behind them. Screen tests start the app through AppRun on sample
 * media and poll with AppRun.waitFor. Rule tests write settings keys before building fresh
 * AdManager instances, and pin the coin flip with seedFor. AppController.INSTANCE and its random
 * carry state across calls, so each test sets what it depends on before acting.
 */
package com.renvatec.nomedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.renvatec.nomedia.act.MainActivity;
import com.renvatec.nomedia.act.MissingMediaFoundActivity;

import ads.nativead.AdManager;
import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.BannerAd;
import ads.nativead.EmptyAdListener;
import ads.nativead.InterstitialAdSlot;
import ads.nativead.NativeAdHolder;
import ads.nativead.RewardedVideoManager;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.MediaFile;
import app.filebrowser.AdGiftFragment;
import app.filebrowser.HelpFragment;
import app.filebrowser.PlayImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Milliseconds in a minute, so 29 * MINUTE and 31 * MINUTE put a stored time just inside or
     * just outside a thirty-minute window.
     */
    private static final long MINUTE = 60000L;

    /**
     * Creates the sample media before starting the activity, so screens that list files have
     * something to show.
     */
    private static MainActivity launch() throws Exception {
        AppRun.makeSampleMedia(null);
        return AppRun.launch();
    }

    /**
     * Walks every view under the window and keeps only those of the given type that are shown, so
     * views in hidden containers don't count.
     */
    private static <T extends View> List<T> shown(MainActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : AppRun.views(activity.getWindow().getDecorView())) {
            if (type.isInstance(view) && view.isShown()) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    @Test
    public void adResultsReachTheScreensThroughTheController() {
        List<String> heard = new ArrayList<>();
        SessionListener screen = new SessionListenerAdapter() {
            @Override
            public void onAdLoaded(String placement, AdSlot slot) {
                heard.add("loaded:" + placement + ":" + slot.getClass().getSimpleName());
            }

            @Override
            public void onAdFailed(String placement) {
                heard.add("failed:" + placement);
            }
        };
        // Registered before either load so both results are heard; an unknown placement is
        // expected to report a failure rather than an ad.
        AppController.INSTANCE.addListener(screen);
        AppController.INSTANCE.scanner.loadNativeBanner("native_grid");
        AppController.INSTANCE.scanner.loadInterstitial("no_such_placement");
        // The wait's result is not checked; if fewer than two results came, the assertions below
        // print what was heard.
        AppRun.waitFor(() -> heard.size() == 2, 5);
        assertTrue(heard.toString(), heard.contains("loaded:native_grid:NativeAdHolder"));
        assertTrue(heard.toString(), heard.contains("failed:no_such_placement"));
        // The first take hands over the stored native ad and the second gets AdState.INSTANCE, so
        // taking removes the ad; PlayGifPageFragment treats that value as no ad.
        assertTrue(AppController.INSTANCE.scanner.takeInterstitial("native_grid") instanceof NativeAdHolder);
        assertSame(AdState.INSTANCE, AppController.INSTANCE.scanner.takeInterstitial("native_grid"));
        AppController.INSTANCE.removeListener(screen);
    }

    @Test
    public void mainBannerHidesForBackStackAndEvent3AndClosesForThirtyMinutes() throws Exception {
        MainActivity activity = launch();
        ViewGroup container = activity.findViewById(R.id.ad_container);
        // The banner fills in asynchronously, so the test polls before checking that it holds an
        // AdView.
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.VISIBLE, 10));
        assertTrue(container.getChildAt(0) instanceof AdView);

        // Event 3 is what PlayGifPageFragment dispatches when its own ad becomes visible; the main
        // banner is expected to hide at once.
        AppController.INSTANCE.dispatchEvent(new Event(3));
        assertEquals(View.GONE, container.getVisibility());
        activity.getFragmentDelegate().onFragmentNavigate(null, HelpFragment.class, null);
        AppRun.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1, 5);
        // A banner load while a fragment sits on the back stack must leave the container hidden;
        // the wait on a condition that never holds lets that load run for the full wait.
        AppController.INSTANCE.scanner.loadMainBanner(activity, 300);
        AppRun.waitFor(() -> false, 1);
        assertEquals(View.GONE, container.getVisibility());
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.VISIBLE, 5));

        // Closing the banner hides it and makes scanner.isExpired() false, which
        // PlayGifPageFragment's canShowAd also checks, so its page ads stop too.
        activity.findViewById(R.id.ad_close).performClick();
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(AppController.INSTANCE.scanner.isExpired());
    }

    @Test
    public void folderListPlacesNativeAdsAtTheirSpacingAndReleasesThemWithTheScreen() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Forty one-image folders give enough rows for two ad positions at the spacing asserted
        // below.
        for (int i = 0; i < 40; i++) {
            writePng(new File(root, "F" + i + "/p.png"));
        }
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.all_folder_list_view);
        // More items than folders means ad rows were added to the adapter.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 40, 20);
        list.smoothScrollToPosition(30);
        AppRun.waitFor(() -> adPositions(list, 2).size() == 2, 5);
        List<Integer> ads = adPositions(list, 2);
        // The first ad goes to row 8; with one ad placed the next keeps at least 16 + 2 rows away.
        assertEquals(8, (int) ads.get(0));
        assertTrue(ads.toString(), ads.get(1) - ads.get(0) >= 18);
        List<UnifiedNativeAdView> adViews = shown(activity, UnifiedNativeAdView.class);
        assertFalse(adViews.isEmpty());
        assertTrue(AppRun.visibleRows(activity).contains("Ad | Placeholder ad | Open"));
        assertNotNull(ReflectionHelpers.getField(adViews.get(0), "nativeAd"));

        // Recreating the activity destroys the screen; the ad view captured earlier is expected to
        // lose its native ad, the case AdSlot.onActivityDestroyed handles by calling release.
        activity.recreate();
        assertTrue(AppRun.waitFor(() -> ReflectionHelpers.getField(adViews.get(0), "nativeAd") == null, 5));
    }

    /**
     * Writes a real 8x8 PNG, creating missing parent folders, so the file decodes as an image.
     */
    private static File writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static List<Integer> adPositions(RecyclerView list, int adType) {
        List<Integer> positions = new ArrayList<>();
        // Checks every adapter position, not only the bound ones, so ads placed off screen are
        // counted too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == adType) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** Opens the image preview on the first sample photo, as the folder grid does. */
    private static void openImagePreview(MainActivity activity) {
        // Three photos are cached under play_image_files and the first is passed as the opening
        // file.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        ArrayList<MediaFile> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            files.add(MediaFile.fromFile(new File(camera, "photo" + i + ".png")));
        }
        AppController.INSTANCE.cache.put("play_image_files", files);
        Bundle args = new Bundle();
        args.putParcelable("file", files.get(0));
        activity.getFragmentDelegate().onFragmentNavigate(null, PlayImageFragment.class, args);
    }

    @Test
    public void imagePreviewGetsAnAdPageThatRendersTheNativeAd() throws Exception {
        MainActivity activity = launch();
        openImagePreview(activity);
        // Three photos and a page count of 4 mean the preview added one page, the ad page whose
        // native view is checked next.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.page_num_tv) != null
                && "1/4".contentEquals(((TextView) activity.findViewById(R.id.page_num_tv)).getText()), 10));
        View preview = activity.getSupportFragmentManager().findFragmentByTag(PlayImageFragment.class.getName()).getView();
        assertTrue(AppRun.waitFor(() -> !nativeAdViews(preview).isEmpty(), 5));
        assertEquals("Ad", ((TextView) nativeAdViews(preview).get(0).findViewById(R.id.native_headline_view)).getText().toString());
    }

    /**
     * Unlike shown, keeps native ad views whether or not they are on screen.
     */
    private static List<UnifiedNativeAdView> nativeAdViews(View root) {
        List<UnifiedNativeAdView> found = new ArrayList<>();
        for (View view : AppRun.views(root)) {
            if (view instanceof UnifiedNativeAdView) {
                found.add((UnifiedNativeAdView) view);
            }
        }
        return found;
    }

    /** Records the interstitial events a listener hears. */
    private static AdListener recorder(List<String> heard) {
        // Only loads and closes are recorded, so the list gives their order and count.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                heard.add("loaded");
            }

            @Override
            public void onAdClosed() {
                heard.add("closed");
            }
        };
    }

    @Test
    public void leavingTheEighthPreviewShowsTheInterstitial() throws Exception {
        MainActivity activity = launch();
        InterstitialAdSlot slot = activity.getInterstitialAd();
        // The interstitial and getAdPlusManager return one object, so a listener on either hears
        // the same events.
        assertSame(slot, activity.getAdPlusManager());
        List<String> heard = new ArrayList<>();
        AdListener listener = recorder(heard);
        slot.addListener(listener);
        AdManager ads = AppController.INSTANCE.scanner;
        // Updates until the counter passes, then seven more; by the every-eighth pattern checked
        // below the next update passes again, and the test expects opening the preview to make it.
        do {
            ads.updateNativeCounter();
        } while (!ads.hasNativeCounterReached());
        for (int i = 0; i < 7; i++) {
            ads.updateNativeCounter();
        }
        // Makes the controller's next coin flip true, covering the case where the thirty-minute
        // rule asks for one.
        AppController.INSTANCE.random.setSeed(seedFor(true));
        openImagePreview(activity);
        assertTrue(AppRun.waitFor(() -> heard.contains("loaded"), 5));
        activity.getSupportFragmentManager().popBackStack();
        assertTrue(AppRun.waitFor(() -> heard.contains("closed"), 5));
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());

        // After removal a fresh load must add nothing, so heard stays at loaded and closed.
        slot.removeListener(listener);
        slot.load();
        AppRun.waitFor(slot::isReady, 5);
        assertEquals(2, heard.size());
    }

    @Test
    public void giftIconSlidesInWhenTheInterstitialLoadsAndShowsItOnTap() throws Exception {
        MainActivity activity = launch();
        AdGiftFragment gift = null;
        // Keeps the last AdGiftFragment among the activity's fragments.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AdGiftFragment) {
                gift = (AdGiftFragment) fragment;
            }
        }
        View giftLayout = gift.getView().findViewById(R.id.ad_gift_layout);
        List<String> heard = new ArrayList<>();
        activity.getInterstitialAd().addListener(recorder(heard));
        // The gift's own delayed step after a winning roll: flag the show and load the ad.
        ((Runnable) ReflectionHelpers.getField(gift, "loadGiftAdRunnable")).run();
        assertTrue(AppRun.waitFor(() -> giftLayout.getVisibility() == View.VISIBLE, 5));
        // The tap hides the icon at once with INVISIBLE; the interstitial then shows and closes.
        giftLayout.performClick();
        assertEquals(View.INVISIBLE, giftLayout.getVisibility());
        assertTrue(AppRun.waitFor(() -> heard.contains("closed"), 5));
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardedVideoEventsReachTheListenersAndOnlyAPaidRewardAddsScans() throws Exception {
        MainActivity activity = launch();
        RewardedVideoManager videos = activity.getRewardedVideoManager();
        List<String> heard = new ArrayList<>();
        videos.addListener(new EmptyAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                heard.add("loaded");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                heard.add("closed");
            }

            @Override
            public void onRewarded(RewardItem reward) {
                heard.add("reward " + reward.getAmount());
            }
        });
        // Remaining scans before any reward, compared after each show.
        int remaining = AppController.INSTANCE.mediaObserver.getRemaining();
        videos.loadAd();
        assertTrue(AppRun.waitFor(videos::isReady, 5));
        videos.showAd();
        AppRun.waitFor(() -> heard.contains("closed"), 5);
        // Showing without a paid reward hears no onRewarded and leaves the scan count unchanged.
        assertEquals("[loaded, closed]", heard.toString());
        assertEquals(remaining, AppController.INSTANCE.mediaObserver.getRemaining());

        // With one reward of amount 1 paid by AppRun, the second show is expected to hear reward 1
        // between load and close and to add 10 scans.
        AppRun.payRewards(videos, "scan", 1);
        videos.loadAd();
        assertTrue(AppRun.waitFor(videos::isReady, 5));
        videos.showAd();
        AppRun.waitFor(() -> heard.size() == 5, 5);
        assertEquals("[loaded, closed, loaded, reward 1, closed]", heard.toString());
        assertEquals(remaining + 10, AppController.INSTANCE.mediaObserver.getRemaining());
    }

    @Test
    public void exceptionsAndKnownCrashesGoToTheCrashReporter() {
        // Clears earlier log lines so only this test's reports are counted.
        ShadowLog.clear();
        AppController.INSTANCE.errorReporter.recordException(new IllegalStateException("first"));
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // The thread's handler must be the app's CrashHandler; an uncaught OutOfMemoryError is
        // expected as a non-fatal report, like the recorded exception.
        assertTrue(handler instanceof app.core.CrashHandler);
        handler.uncaughtException(Thread.currentThread(), new OutOfMemoryError("second"));
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            reports.add(item.msg);
        }
        assertTrue(reports.toString(), reports.contains("Non-fatal report: java.lang.IllegalStateException: first"));
        assertTrue(reports.toString(), reports.contains("Non-fatal report: java.lang.OutOfMemoryError: second"));
    }


    @Test
    public void scanLogPlacesNativeAdsAndBannersAtItsSpacingAndReleasesThemWithTheScreen() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Found");
        ArrayList<MediaFile> files = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            files.add(MediaFile.fromFile(writePng(new File(dir, "p" + i + ".png"))));
        }
        // The files reach the screen under the same intent extra that MissingMediaNotification
        // uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MissingMediaFoundActivity.class)
                .putParcelableArrayListExtra("scan_log_media_files", files);
        // The screen picks banner or native at random for each request; this seed asks for a native ad first.
        AppController.INSTANCE.random.setSeed(seedFor(false));
        ActivityController<MissingMediaFoundActivity> screen = Robolectric.buildActivity(MissingMediaFoundActivity.class, intent).setup();
        RecyclerView list = null;
        // Keeps the last RecyclerView found in the window as the log list.
        for (View view : AppRun.views(screen.get().getWindow().getDecorView())) {
            list = view instanceof RecyclerView ? (RecyclerView) view : list;
        }
        RecyclerView log = list;
        AppRun.waitFor(() -> !nativeAdViews(screen.get().getWindow().getDecorView()).isEmpty(), 5);
        // Captured before scrolling so the release can be checked on this view after the screen is
        // destroyed.
        UnifiedNativeAdView adView = nativeAdViews(screen.get().getWindow().getDecorView()).get(0);
        log.smoothScrollToPosition(35);
        // Type 3 rows are awaited after the scroll, while type 2 holds the first ad.
        AppRun.waitFor(() -> adPositions(log, 3).size() == 1, 5);
        // The first ad keeps the header and two rows above it; with one ad placed the next keeps 16 + 2 rows away.
        assertEquals("[3]", adPositions(log, 2).toString());
        assertTrue(adPositions(log, 3).get(0) >= 3 + 18);

        screen.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(adView, "nativeAd"));
    }

    // ---- the rules the ads rest on ----

    /** A seed whose first coin flip comes out {@code value}. */
    private static long seedFor(boolean value) {
        // Tries seeds 0, 1, 2 and so on until a new Random's first nextBoolean equals value.
        long seed = 0;
        while (new Random(seed).nextBoolean() != value) {
            seed++;
        }
        return seed;
    }

    @Test
    public void everyEighthOpeningPassesWithACoinFlipWithinThirtyMinutesOfTheLastShow() {
        // Keys s110 and s010 are written before each AdManager is built; with s010 31 minutes
        // back, passes follow the counter alone.
        AppController.INSTANCE.appSettings.putLong("s110", 0L);
        AppController.INSTANCE.appSettings.putLong("s010", System.currentTimeMillis() - 31 * MINUTE);
        AdManager ads = new AdManager(RuntimeEnvironment.getApplication());
        StringBuilder passes = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            ads.updateNativeCounter();
            passes.append(ads.hasNativeCounterReached() ? 'x' : '.');
        }
        // Passes at the 8th and 16th update only.
        assertEquals(".......x.......x", passes.toString());

        // With s010 29 minutes back the eighth update passes only if the coin flip does; each
        // round builds a new AdManager so its count starts over and the first seven fail.
        AppController.INSTANCE.appSettings.putLong("s010", System.currentTimeMillis() - 29 * MINUTE);
        for (boolean flip : new boolean[] {false, true}) {
            ads = new AdManager(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 7; i++) {
                ads.updateNativeCounter();
                assertFalse(ads.hasNativeCounterReached());
            }
            AppController.INSTANCE.random.setSeed(seedFor(flip));
            ads.updateNativeCounter();
            assertEquals(flip, ads.hasNativeCounterReached());
        }
    }

    @Test
    public void closingTheBannerPausesBannersForThirtyMinutes() {
        // With s001 at 0 banners may show; just after saveBannerCloseTime they may not; a close 29
        // minutes back still blocks them and one 31 minutes back frees them.
        AppController.INSTANCE.appSettings.putLong("s001", 0L);
        assertTrue(new AdManager(RuntimeEnvironment.getApplication()).isExpired());
        AdManager ads = new AdManager(RuntimeEnvironment.getApplication());
        ads.saveBannerCloseTime();
        assertFalse(ads.isExpired());
        AppController.INSTANCE.appSettings.putLong("s001", System.currentTimeMillis() - 29 * MINUTE);
        assertFalse(new AdManager(RuntimeEnvironment.getApplication()).isExpired());
        AppController.INSTANCE.appSettings.putLong("s001", System.currentTimeMillis() - 31 * MINUTE);
        assertTrue(new AdManager(RuntimeEnvironment.getApplication()).isExpired());
    }

    @Test
    public void bannersExpireAfterThirtyMinutesAndNativeAdsAfterFortyFive() {
        AdManager ads = new AdManager(RuntimeEnvironment.getApplication());
        List<AdSlot> loaded = new ArrayList<>();
        // Collects ads in arrival order; index 0 is taken as the banner and index 1 as the native
        // ad, so the test relies on that order.
        ads.setListener(new ads.nativead.AdLoadListener() {
            @Override
            public void onAdFailedToLoad(String placement) {
            }

            @Override
            public void onAdLoaded(String placement, AdSlot ad) {
                loaded.add(ad);
            }
        });
        ads.loadInterstitial("banner_grid");
        ads.loadNativeBanner("native_grid");
        AppRun.waitFor(() -> loaded.size() == 2, 5);
        for (String placement : new String[] {"banner_grid", "native_grid"}) {
            AdSlot slot = loaded.get(placement.startsWith("banner") ? 0 : 1);
            // loadTime is the field markLoaded sets in AdSlot; moving it back ages the ad without
            // waiting.
            ReflectionHelpers.setField(AdSlot.class, slot, "loadTime", System.currentTimeMillis() - 29 * MINUTE);
            assertTrue(ads.isInterstitialReady(placement));
            ReflectionHelpers.setField(AdSlot.class, slot, "loadTime", System.currentTimeMillis() - 31 * MINUTE);
            // At 31 minutes only the native ad is still ready, and at 46 neither is, after which
            // takeInterstitial gives AdState.INSTANCE.
            assertEquals(placement.startsWith("native"), ads.isInterstitialReady(placement));
            ReflectionHelpers.setField(AdSlot.class, slot, "loadTime", System.currentTimeMillis() - 46 * MINUTE);
            assertFalse(ads.isInterstitialReady(placement));
            assertSame(AdState.INSTANCE, ads.takeInterstitial(placement));
        }
        assertTrue(loaded.get(0) instanceof BannerAd);
        // By then the expired native ad's source is expected to be destroyed.
        assertTrue((Boolean) ReflectionHelpers.getField(((NativeAdHolder) loaded.get(1)).getSource(), "destroyed"));
    }
}
