/*
 * Gives every SessionListener callback an empty body, so a listener registered with AppController
 * can extend this class and override only the events it cares about. The other notifications that
 * AppController relays to all of its listeners are then ignored, such as ad, permission, quota and
 * folder scan results.
 */
package app.core;

import app.base.Event;
import app.files.Folder;
import ads.nativead.AdSlot;

import java.util.List;

public abstract class SessionListenerAdapter implements SessionListener {

    @Override
    public void onStarted() {
        // Default implementation.  Override if interested.
    }

    @Override
    public void onFoldersLoaded(List<Folder> folders) {

    }

    @Override
    public void onScanFinished(List<Folder> folders) {

    }

    @Override
    public void onFolderScanned(boolean replaced, Folder folder) {

    }

    @Override
    public void onPathChanged(String path) {

    }

    @Override
    public void onQuotaChanged(boolean isGrant, int code) { }

    @Override
    public void onEvent(Event event) { }


    @Override
    public void onPermissionResult(boolean hasPermission) {

    }

    @Override
    public void onAdFailed(String text) {

    }

    @Override
    public void onAdLoaded(String path, AdSlot slot) {

    }

    @Override
    public void onGrantResult(boolean granted) {

    }

}
