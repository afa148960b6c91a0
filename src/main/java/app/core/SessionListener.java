package app.core;

import app.base.Listener;
import app.nomedia.scan.ScanQuota;
import ads.nativead.AdSlot;

/**
 * Gathers every callback the controller forwards into one type, so one registration receives all
 * of them.
 */
public interface SessionListener extends Listener, NomediaCallback, PermissionsManager.PermissionListener, VolumeManager.GrantCallback, ScanQuota.QuotaListener {

    /**
     * An ad for the placement has loaded (relayed from AdManager's onAdLoaded).
     */
    void onAdLoaded(String placement, AdSlot slot);

    /**
     * The ad for the placement failed to load (relayed from AdManager's onAdFailedToLoad).
     */
    void onAdFailed(String placement);


}
