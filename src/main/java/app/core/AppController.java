package app.core;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import app.base.ListenerManager;
import app.files.Folder;
import app.nomedia.scan.ScanQuota;
import ads.nativead.AdLoadListener;
import ads.nativead.AdManager;
import ads.nativead.AdSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppController extends ListenerManager<SessionListener>  {

    /**
     * Eager singleton; fields that need a Context stay null until attach() has run.
     */
    public static final AppController INSTANCE = new AppController();

    // Sub-controllers
    public final MediaScanService scanService = new MediaScanService();
    public SettingsStore appSettings;
    public AnalyticsTracker errorReporter;
    public VolumeManager storageManager;
    public AppInfoManager appInfo;
    public AdManager scanner;
    public final PermissionsManager permissionsManager = new PermissionsManager();
    public final ValueStore cache = new ValueStore();
    public final ThreadHandlers handlers = new ThreadHandlers();
    /**
     * Seeded from the clock, so sequences differ between launches.
     */
    public final Random random = new Random(System.currentTimeMillis());
    public final PathRegistry pathRegistry = new PathRegistry();
    public ScanQuota mediaObserver;
    public final DeleteTaskExecutor deleteExecutor = new DeleteTaskExecutor();
    /**
     * Written only on the main thread in notifyReady(); read through isStarted().
     */
    private boolean started = false;

    /**
     * Only the folder listener can be set here, since the other sub-controllers need a Context and
     * are built in attach().
     */
    private AppController(){

        // Listen for folder changes
        scanService.setCallback(folderListener);
    }
    /**
     * Runs on the background thread, so these steps happen in order after attach() has built every
     * sub-controller they use.
     */
    private void initialize(){

        // Perform anything that needs to be done that shouldn't be done
        // on the main thread.
        handlers.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                storageManager.initPermissions();
                appInfo.loadState();

                // notifyReady() is called last, so listeners hear onStarted() only after
                // permissions, state and the ad manager are set up.
                scanner.refreshAppOpenTime();

                notifyReady();
            }
        });


    }

    /**
     * Called on the background thread once initialization is finished; notifies the listeners
     * on the main thread.
     */
    private void notifyReady(){

        handlers.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Set on the main thread before listeners run, so a callback that calls
                // isStarted() sees true.
                started = true;

                // Notify everybody interested
                // We create a copy so that our callbacks can be safe when they modify the
                // callback list
                List<SessionListener> listeners = new ArrayList<>(AppController.this.listeners.getItems());
                // Iterates the copy so a listener that unregisters itself during the callback
                // doesn't disturb the loop.
                for(SessionListener listener : listeners){
                    listener.onStarted();
                }

            }
        });

    }


    public boolean isStarted() {
        return started;
    }

    @Override
    public void attach(Context context){
        // A second attach() is ignored, so the sub-controllers are never rebuilt or
        // re-initialized.
        if(getContext() != null){
            // Already attached
            return;
        }
        super.attach(context);

        // Install the crash handler first.
        CrashHandler.install();

        // The order matters: AppInfoManager.loadState() later reads appSettings through the
        // singleton, and the background task uses storageManager, appInfo and scanner.
        appSettings = new SettingsStore(getContext(), handlers);
        errorReporter = new AnalyticsTracker(getContext());
        appInfo = new AppInfoManager(getContext());
        scanner = new AdManager(getContext());
        scanner.setListener(adListener);
        storageManager = new VolumeManager(getContext(), sdListener);
        permissionsManager.setListener(permissionListener);

        scanService.initialize(getContext());
        mediaObserver = new ScanQuota(storageListener);

        // Finish initialization in the background
        initialize();
    }

    /**
     * Each forwarder walks the live listener list, unlike notifyReady(), so a listener must not
     * register or unregister inside these callbacks.
     */
    private final NomediaCallback folderListener = new NomediaCallback() {
        @Override
        public void onFoldersLoaded(List<Folder> folders) {
            for(SessionListener listener : listeners.getItems()){
                listener.onFoldersLoaded(folders);
            }
        }

        @Override
        public void onScanFinished(List<Folder> folders) {
            for(SessionListener listener : listeners.getItems()){
                listener.onScanFinished(folders);
            }
        }

        @Override
        public void onFolderScanned(boolean replaced, Folder folder) {
            for(SessionListener listener : listeners.getItems()){
                listener.onFolderScanned(replaced, folder);
            }
        }

        @Override
        public void onPathChanged(String path) {
            for(SessionListener listener : listeners.getItems()){
                listener.onPathChanged(path);
            }
        }
    };
    private final AdLoadListener adListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(String path, AdSlot type) {
            for(SessionListener listener : listeners.getItems()){
                listener.onAdLoaded(path, type);
            }
        }

        @Override
        public void onAdFailedToLoad(String text) {
            for(SessionListener listener : listeners.getItems()){
                listener.onAdFailed(text);
            }
        }
    };

    private final VolumeManager.GrantCallback sdListener = new VolumeManager.GrantCallback() {
        @Override
        public void onGrantResult(boolean granted) {
            for(SessionListener listener : listeners.getItems()){
                listener.onGrantResult(granted);
            }
        }
    };
    private final PermissionsManager.PermissionListener permissionListener = new PermissionsManager.PermissionListener() {
        @Override
        public void onPermissionResult(boolean hasPermission) {
            for(SessionListener listener : listeners.getItems()){
                listener.onPermissionResult(hasPermission);
            }
        }
    };
    private final ScanQuota.QuotaListener storageListener = new ScanQuota.QuotaListener() {
        @Override
        public void onQuotaChanged(boolean success, int errorCode) {
            for(SessionListener listener : listeners.getItems()){
                listener.onQuotaChanged(success, errorCode);
            }
        }
    };

}
