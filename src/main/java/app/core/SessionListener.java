package app.core;

import app.base.Listener;
import app.nomedia.scan.ScanQuota;
import ads.nativead.AdListener;

/**
 * Gathers every callback the controller forwards into one type, so one registration receives all
 * of them.
 */
public interface SessionListener extends Listener, NomediaCallback, AdListener, PermissionsManager.PermissionListener, StorageAccess.GrantCallback, ScanQuota.QuotaListener {


}
