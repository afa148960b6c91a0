/*
 * View holder for a top-up card. A tap either shows a ready rewarded video ad or starts loading
 * one, and the card shows a spinner while it waits. Every ad callback ends the wait and redraws
 * the card with the count from mediaObserver.getRemaining(). The ad listener is added in the
 * constructor and stays attached until release() removes it.
 */
package app.nomedia.scan;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ads.nativead.EmptyAdListener;
import ads.nativead.RewardedVideoManager;
import app.analytics.EventLogger;
import app.core.AppController;
import app.filebrowser.FileBrowserFragment;
import app.image.ViewUtils;
import app.ui.BaseViewHolder;

import com.renvatec.nomedia.R;

/**
 * 顶部区域，充值面板
 */

public class TopUpCard extends BaseViewHolder {
    private final FileBrowserFragment host;
    private final RewardedVideoManager adManager;
    private final TextView countView;
    private final ProgressBar loadingView;
    private final View topUpView;
    /**
     * Set by a tap and cleared by each ad callback. While true, the spinner replaces the top-up
     * view.
     */
    private boolean waitingForAd = false;

    public TopUpCard(View itemView, FileBrowserFragment fragment) {
        setRootView(itemView);
        this.host = fragment;
        this.adManager = fragment.getMainActivity().getRewardedVideoManager();
        countView = (TextView) findView(R.id.pro_count_view);
        loadingView = (ProgressBar) findView(R.id.loading_view);
        topUpView = findView(R.id.top_up_view);
        ImageView iconView = (ImageView) findView(R.id.pro_icon_view);

        // 给图标着色
        ViewUtils.tintDrawable(fragment.getActivity(), iconView.getDrawable());

        getRootView().setOnClickListener(topUpClickListener);

        // The listener is added here and removed by release when the host's view is destroyed.
        fragment.getMainActivity().getRewardedVideoManager().addListener(adListener);
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space in the layout, so the card does not
     * change size when the views swap.
     */
    private void updateView() {
        if (waitingForAd) {
            loadingView.setVisibility(View.VISIBLE);
            topUpView.setVisibility(View.INVISIBLE);
            topUpView.invalidate();
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            topUpView.setVisibility(View.VISIBLE);
        }

        // The count shown is the ScanQuota uses left.
        countView.setText(String.valueOf(AppController.INSTANCE.mediaObserver.getRemaining()));
    }

    private final View.OnClickListener topUpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only taps on the card's root view are acted on.
            if (v.equals(getRootView())) {
                if (adManager.isReady()) {
                    adManager.showAd();
                } else {
                    adManager.loadAd();
                    Toast.makeText(host.getContext(),
                            R.string.fb_pro_loading_ad_tips, Toast.LENGTH_SHORT).show();
                }

                // Set after both branches, so the spinner also shows while an ad that was ready is
                // being displayed.
                waitingForAd = true;
                updateView();

                EventLogger.logValueEvent("fb_pro_top_up",
                        AppController.INSTANCE.mediaObserver.getRemaining());
            }
        }
    };
    private final EmptyAdListener adListener = new EmptyAdListener() {
        @Override
        public void onRewardedVideoAdClosed() {
            super.onRewardedVideoAdClosed();

            waitingForAd = false;
            updateView();
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            super.onRewardedVideoAdLoaded();
            // When the loaded ad is ready while the user still waits on a visible
            // screen, the new ad is shown straight away.
            if (host.isResumed() && adManager.isReady() && waitingForAd) {
                // 如果广告已经缓存完毕，直接显示
                adManager.showAd();
            }

            // The wait ends whether or not the ad was shown, so the next tap decides again between
            // showing and loading.
            waitingForAd = false;
            updateView();
        }

        @Override
        public void onRewarded(com.google.android.gms.ads.reward.RewardItem error) {
            super.onRewarded(error);

            waitingForAd = false;
            updateView();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            super.onRewardedVideoAdFailedToLoad(errorCode);

            // 仅在Fragment可见且正在等待时显示提示消息，其他时间只做终止等待处理
            if (host.isResumed() && waitingForAd) {
                Toast.makeText(host.getActivity(), R.string.fb_pro_load_ad_fail, Toast.LENGTH_SHORT).show();
            }

            waitingForAd = false;
            updateView();
        }
    };

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The count is read again each time the card is shown.
     */
    public void show2() {
        setVisibility(View.VISIBLE);

        updateView();
    }

    /**
     * Must be called when the host's view goes away, or the ad manager keeps calling this card.
     */
    public void release() {
        adManager.removeListener(adListener);
    }
}
