package ads.nativead;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Ignores every rewarded video callback, including load failures and rewards. Use it where a
 * listener is required but no reaction is wanted.
 */
public class EmptyAdListener implements RewardedVideoAdListener {
    @Override
    public void o() {

    }

    @Override
    public void p() {

    }

    @Override
    public void M() {

    }

    @Override
    public void N() {

    }

    @Override
    public void L() {

    }

    @Override
    public void K() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewarded(RewardItem ad) {

    }
}
