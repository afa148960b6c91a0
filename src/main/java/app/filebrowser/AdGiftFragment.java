/*
 * Offers a gift icon that leads to an interstitial ad. Once AppController is started, either at
 * once or after a one-shot listener's onStarted, showRandomGift rolls a chance from the launch
 * count. On a win it picks a random icon and, 5000 ms later, loadGiftAdRunnable sets a pending flag
 * and requests an ad load. When adListener's onAdLoaded() runs with the flag set, the gift slides
 * down the screen. Tapping it hides it, marks the ad as requested and calls closeNow(). The listener is
 * added in onViewCreated and removed in onDestroyView, together with the delayed runnable and a
 * start listener that has not run yet.
 */
package app.filebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import ads.nativead.InterstitialAdSlot;

import app.analytics.EventLogger;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;

import com.renvatec.nomedia.R;

import java.util.Random;

public class AdGiftFragment extends MainActivityFragment {

    /**
     * The index comes from the array length, so an added drawable joins the random choice with no
     * other change.
     */
    private static final int giftIcons[] = new int[]{
            R.drawable.ad_icon_gift,
            R.drawable.ad_icon_gift_1,
            R.drawable.ad_icon_gift_2,
    };

    private View giftLayout;
    private ImageView giftIconView;

    /**
     * Set by loadGiftAdRunnable and cleared by adListener, so ad loads that finish while it is false
     * leave the gift hidden.
     */
    private boolean adShowPending = false;

    /**
     * The one-shot listener waiting for AppController to start; onDestroyView removes it if it
     * has not run.
     */
    private SessionListener startListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppController.INSTANCE.isStarted()) {
            showRandomGift();
        } else {
            AppController.INSTANCE.addListener(startListener =
                    new SessionListenerAdapter() {
                        @Override
                        public void onStarted() {
                            // Removes itself before rolling, so this listener triggers the gift
                            // roll only once.
                            AppController.INSTANCE.removeListener(this);
                            showRandomGift();
                        }
                    }
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad_gift, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        giftLayout = findView(R.id.ad_gift_layout);
        giftIconView = findView(R.id.ad_icon_view);

        giftLayout.setVisibility(View.INVISIBLE);
        giftLayout.setOnClickListener(giftClickListener);
        getMainActivity().getInterstitialAd().addListener(adListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().getInterstitialAd().removeListener(adListener);
        AppController.INSTANCE.removeListener(startListener);
        // Removing both the listener and the delayed runnable stops a slide-in or ad load from
        // being started by this fragment after onDestroyView().
        giftLayout.removeCallbacks(loadGiftAdRunnable);
    }

    private void showRandomGift() {

        int chance = 0;
        AppController app = AppController.INSTANCE;
        Random random = app.random;
        long launchCount = app.appInfo.getLaunchCount();
        // From 32 launches up, a win needs nextInt(launchCount / 4) to return 2, for example 100
        // launches gives nextInt(25), a 1 in 25 chance; the bound is at least 8, so 2 can always
        // come up.
        if (launchCount < 32) {
            // Below 32, even counts win on nextInt(2) == 1 (1 in 2), other multiples of three on
            // nextInt(3) == 2 (1 in 3, e.g. 9), the rest on nextInt(4) == 3 (1 in 4, e.g. 7); 6 is
            // even, so it never reaches the three test.
            if (launchCount % 2 == 0) {
                // even
                // 50% chance
                chance = random.nextInt(2)  == 1 ? 1 : 0;
            } else if (launchCount % 3 == 0) {
                // div by three
                chance = random.nextInt(3)  == 2 ? 1 : 0;
            } else {
                chance = random.nextInt(4)  == 3 ? 1 : 0;
            }
        } else {
            // about 1 in (launchCount / 4)
            chance = random.nextInt((int) (launchCount / 4)) == 2 ? 1 : 0;
        }
        if (chance == 1) {
            // The icon is set now, but the layout stays INVISIBLE until adListener slides it in.
            giftIconView.setImageResource(giftIcons[random.nextInt(giftIcons.length)]);
            // show gift
            giftLayout.postDelayed(loadGiftAdRunnable, 5000);
        }
    }

    private void slideInGiftLayout() {
        View root = getView();
        if (root != null) {
            giftLayout.setVisibility(View.VISIBLE);
            // It starts one layout height above the top and moves by the root height plus its own
            // height over 16000 ms, e.g. root 1000 and layout 100 takes y from -100 to 1000, just
            // past the bottom edge.
            giftLayout.setY(-giftLayout.getHeight());
            giftLayout.animate()
                    .setDuration(16000)
                    .setInterpolator(new DecelerateInterpolator())
                    .yBy(root.getHeight() + giftLayout.getHeight())
                    .start();
        }
    }

    private final View.OnClickListener giftClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.equals(giftLayout)) {
                        InterstitialAdSlot ad = getMainActivity().getInterstitialAd();
                        ad.show();
                        ad.setShowRequested(true);
                        // An INVISIBLE view gets no clicks, so hiding it at once stops a second
                        // tap from repeating this.
                        giftLayout.setVisibility(View.INVISIBLE);
                        EventLogger.logSelectContent("ad_gift_click");
                        closeNow();
                    }
                }
            };

    private final com.google.android.gms.ads.AdListener adListener =
            new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adShowPending) {
                        adShowPending = false;
                        slideInGiftLayout();
                        EventLogger.logSelectContent("ad_gift_show");
                    }
                }
            };

    private final Runnable loadGiftAdRunnable =
            new Runnable() {
                @Override
                public void run() {

                    // Neither the flag nor the load happens unless isAdded() is true and
                    // permissionsManager.hasPermission() returns true.
                    if (isAdded() && AppController.INSTANCE.permissionsManager.hasPermission()) {
                        adShowPending = true;
                        getMainActivity().getInterstitialAd().load();
                    }
                }
    };
}
