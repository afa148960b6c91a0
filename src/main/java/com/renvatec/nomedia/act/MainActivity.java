/*
 * Main screen host: it builds the navigator delegate, forwards lifecycle callbacks to the banner
 * and interstitial slots, and manages one banner below the fragment container. A banner is
 * requested on resume or after storage permission is granted, only while no slot is held,
 * permission exists and the scanner reports expiry. When "banner_main" loads, showBannerAd takes
 * the slot from the scanner and attaches it, but only at the root screen. The fields
 * backStackCount and bannerState and the ad container's visibility together decide whether a
 * banner shows, and the fragment container's bottom margin tracks the banner height.
 * Storage-permission denials are counted, and from the third on the app settings open.
 */
package com.renvatec.nomedia.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import ads.nativead.EmptyAdListener;
import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.BannerAd;
import ads.nativead.InterstitialAdSlot;
import ads.nativead.RewardedVideoManager;

import app.base.Event;
import app.logging.DebugLog;
import app.ui.FragmentHostActivity;
import app.core.AppController;
import app.core.MediaScanService;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.FolderHolder;
import app.filebrowser.MainNavigator;
import app.image.FileIntents;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.renvatec.nomedia.R;

public class MainActivity
        extends FragmentHostActivity<MainNavigator>
        implements PlayerHost
{
    @Override
    public RewardedVideoManager getRewardedVideoManager() {
        return adLoader;
    }

    @Override
    public InterstitialAdSlot getInterstitialAd() {
        return interstitialAd;
    }

    /**
     * Returns the same interstitial slot as getInterstitialAd.
     */
    @Override
    public InterstitialAdSlot getAdPlusManager() {
        return interstitialAd;
    }

    /**
     * Page number for PlayerHost callers; starts at 1 and is only stored here.
     */
    private int page = 1;

    @Override
    public int getPage()
    {
        return page;
    }

    @Override
    public void setPage(int page)
    {
        this.page = page;
    }

    @Override
    public MediaScanService getMediaScanner()
    {
        return AppController.INSTANCE.scanService;
    }

    private MainNavigator presenter;
    private View fragmentContainer;

    @Override
    protected MainNavigator createDelegate()
    {
        presenter = new MainNavigator(this);
        return presenter;
    }

    private LinearLayout adContainer;
    private View adCloseButton;
    /**
     * AdState.INSTANCE means no slot has been taken; canShowAd and showBannerAd compare it by
     * identity, and showBannerAd replaces it with the scanner's slot.
     */
    private AdSlot bannerState = AdState.INSTANCE;

    private RewardedVideoManager adLoader;
    private InterstitialAdSlot interstitialAd = new InterstitialAdSlot();


    /**
     * Mirrors the fragment back stack depth; a banner shows only while it is 0.
     */
    private int backStackCount = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.debug("StorageManager", "MainActivity - onActivityResult");
        // Results that arrive while the activity is finishing are ignored.
        if (isFinishing())
        {
            return;
        }

        switch (requestCode)
        {
            // Request code 1 reports the removable-storage grant: a persisted URI means granted; a
            // failed persist (with a toast) or a non-OK result means denied.
            case 1:
            {
                DebugLog.debug("StorageManager", "REQUEST_ACCESS_REMOVABLE_STORAGE");
                if (resultCode == RESULT_OK)
                {
                    if (AppController.INSTANCE.storageManager.takePersistableUri(data))
                    {
                        AppController.INSTANCE.storageManager.notifyGrant(true);
                    }
                    else
                    {
                        AppController.INSTANCE.storageManager.notifyGrant(false);
                        Toast.makeText(this, R.string.permissions_select_sdcard_tips, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    AppController.INSTANCE.storageManager.notifyGrant(false);
                }

                break;
            }
        }
    }

    private final View.OnClickListener closeAdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            hideAd();

            // Hiding also resets the fragment margin to 0 before the close time is handed to the
            // scanner.
            AppController.INSTANCE.scanner.saveBannerCloseTime();
        }
    };
    /**
     * Counts denied results for request code 1 in this activity instance; it is never reset, so
     * from the third denial on each denial opens settings.
     */
    private int permissionDenyCount = 0;

    private final SessionListener storageListener = new SessionListenerAdapter() {
        @Override
        public void onEvent(Event event)
        {
            switch (event.code)
            {
                // Code 2 asks for storage permission under request code 1 when it is missing; the
                // answer arrives in onRequestPermissionsResult.
                case 2:
                {
                    if (!AppController.INSTANCE.permissionsManager.hasPermission())
                    {
                        AppController.INSTANCE.permissionsManager.requestPermission(MainActivity.this, 1);
                    }
                    break;
                }
                case 3:
                {
                    hideAd();
                    break;
                }
                // Code 16 carries a FolderHolder whose count fills the toast; it is skipped once
                // the activity is destroyed.
                case 16:
                {
                    if (!isDestroyedCompat())
                    {
                        final FolderHolder folderHolder = (FolderHolder) event.payload;
                        Toast.makeText(MainActivity.this, getString(R.string.tips_delete_files, folderHolder.getCount()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        @Override
        public void onAdLoaded(String adName, AdSlot slot)
        {
            // Only the main banner's load triggers display; other ad names are ignored here.
            if ("banner_main".equals(adName))
            {
                showBannerAd();
            }
        }

        @Override
        public void onPermissionResult(boolean granted)
        {
            // A denial does nothing here; onRequestPermissionsResult handles the toast and
            // settings.
            if (granted)
            {
                if (canShowAd())
                {
                    showAdRequest(); // 做广告请求
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppController.INSTANCE.attach(this);
        // The base class gets null instead of the saved state, while the ad slots below still
        // receive the real bundle.
        super.onCreate(null);

        // Created per activity; its listener is removed again in onDestroy.
        adLoader = new RewardedVideoManager(this);

        adLoader.addListener(adLoadListener);

        interstitialAd.onActivityCreated(this, savedInstanceState);

        setContentView(R.layout.act_main);
        AppController.INSTANCE.addListener(storageListener);

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        fragmentContainer = findViewById(R.id.main_act_fragment_container);

        adContainer = findViewById(R.id.ad_container);
        // Stays hidden until showBannerAd attaches a banner or reshows it.
        adContainer.setVisibility(View.GONE);

        adCloseButton = findViewById(R.id.ad_close);
        adCloseButton.setOnClickListener(closeAdListener);

        // The banner height is 0 before its first layout, so the margin is set again each time the
        // visible container is laid out.
        adContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (adContainer.getVisibility() == View.VISIBLE)
                {
                    setAdBottomMargin(adContainer.getHeight());
                }
            }
        });

        bannerState.onActivityCreated(this, savedInstanceState);
    }

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener()
    {
        @Override
        public void onBackStackChanged()
        {
            backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            // A pushed screen also puts away a banner already showing; it comes back at the root.
            if (backStackCount > 0 && adContainer.getVisibility() == View.VISIBLE)
            {
                hideAd();
            }
            // Runs on every change; showBannerAd returns early unless the depth is 0 and the
            // banner is hidden.
            showBannerAd();
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // AppController is a shared singleton, so it must stop calling into this destroyed
        // activity.
        AppController.INSTANCE.removeListener(storageListener);
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);

        bannerState.onActivityDestroyed(this);
        interstitialAd.onActivityDestroyed(this);

        adLoader.removeListener(adLoadListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        bannerState.onActivityPaused(this);
        interstitialAd.onActivityPaused(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Permission state is refreshed before it is read, since the controller's cached value may
        // predate the dialog.
        if (requestCode == 1)
        {
            AppController.INSTANCE.permissionsManager.refreshPermission();
            if (!AppController.INSTANCE.permissionsManager.hasPermission())
            {
                ++permissionDenyCount;
                Toast.makeText(this, R.string.permissions_explanation_write_external_storage, Toast.LENGTH_LONG).show();
                // Example: the third denial brings the count to 3 and opens settings; a fourth
                // opens it again.
                if (permissionDenyCount >= 3)
                {
                    FileIntents.openAppSettings(this, getPackageName());
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        bannerState.onActivityResumed(this);
        interstitialAd.onActivityResumed(this);

        // The request only starts the load; showing happens when onAdLoaded receives
        // "banner_main".
        if (canShowAd())
        {
            showAdRequest(); // 做广告请求
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        bannerState.onActivitySaveInstanceState(this, outState);
        interstitialAd.onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        bannerState.onActivityStarted(this);
        interstitialAd.onActivityStarted(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        bannerState.onActivityStopped(this);
        interstitialAd.onActivityStopped(this);
    }

    /**
     * Each reward adds a bonus through the media observer.
     */
    private final EmptyAdListener adLoadListener = new EmptyAdListener()
    {
        @Override
        public void onRewarded(RewardItem reward)
        {
            super.onRewarded(reward);

            AppController.INSTANCE.mediaObserver.addBonus();
        }
    };

    private void setAdBottomMargin(int margin)
    {
        // Zero stays 0, so hiding removes all spacing; any other height gets half a vertical
        // margin added, for example 150 plus 12 gives 162.
        if (margin!= 0)
        {
            margin += getResources().getDimensionPixelSize(R.dimen.vertical_margin_half);
        }

        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
        lp.bottomMargin = margin;
        fragmentContainer.setLayoutParams(lp);
    }

    /**
     * All three must hold: no slot taken yet, storage permission granted, and the scanner
     * reporting expiry.
     */
    private boolean canShowAd()
    {
        return bannerState == AdState.INSTANCE && AppController.INSTANCE.permissionsManager.hasPermission() && AppController.INSTANCE.scanner.isExpired();
    }

    private void hideAd()
    {
        adContainer.setVisibility(View.GONE);
        setAdBottomMargin(0);
    }

    private void showAdRequest()
    {
        if (!isDestroyedCompat())
        {
            final float density = getResources().getDisplayMetrics().density;
            // Width in dp: screen pixels over density, minus 24. Example: 1080 px at density 3
            // gives 360 - 24 = 336.
            final int adWidth = (int) (getResources().getDisplayMetrics().widthPixels / density - 24);
            AppController.INSTANCE.scanner.loadMainBanner(this, adWidth);
        }
    }

    private void showBannerAd()
    {
        // Each guard ends quietly: finishing, already visible, or a screen pushed above the root.
        if (isFinishing())
        {
            return;
        }

        if (adContainer.getVisibility() == View.VISIBLE)
        {
            return;
        }

        if (backStackCount > 0)
        {
            return;
        }

        if (AppController.INSTANCE.scanner.isExpired())
        {
            if (bannerState == AdState.INSTANCE)
            {
                // Only a BannerAd is attached; any other slot is kept but leaves the container
                // hidden.
                bannerState = AppController.INSTANCE.scanner.takeInterstitial("banner_main");
                if (bannerState instanceof BannerAd)
                {
                    // More than one child means an earlier ad view sits at index 0; it is removed
                    // so the new one takes that place.
                    if (adContainer.getChildCount() > 1)
                    {
                        adContainer.removeViewAt(0);
                    }
                    ((BannerAd) bannerState).attach(new BannerAd.BannerLoadListener()
                    {
                        @Override
                        public void onAttach(AdView adView)
                        {
                            adContainer.addView(adView, 0);
                        }
                    }, null);
                    adContainer.setVisibility(View.VISIBLE);
                    // The height may still be stale here; the layout listener corrects the margin
                    // after the next layout pass.
                    setAdBottomMargin(adContainer.getHeight());
                }
            }
            else
            {
                // A slot is already held, so the container is shown again and re-laid out, letting
                // the layout listener reset the margin.
                adContainer.setVisibility(View.VISIBLE);
                setAdBottomMargin(adContainer.getHeight());
                adContainer.requestLayout();
            }
        }
    }
}
