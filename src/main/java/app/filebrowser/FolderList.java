/*
 * Drives a RecyclerView of folder rows, with native ad rows mixed in and an optional footer row
 * kept last. FolderAdapter owns the row list. Each folder row starts a background task on the
 * shared TaskRunner that checks for removable storage and refreshes the folder, and its view
 * holder redraws when that task finishes. Scrolling asks AppController's scanner to load an ad
 * once the list has moved past the last ad by computeAdInterval rows. An idle scroll or a matching
 * onAdEvent then takes a ready ad and inserts it. lastAdPosition and adItems are shared by the
 * scroll listener, the interval math and the adapter's insertAd.
 */
package app.filebrowser;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatec.nomedia.R;
import com.renvatec.nomedia.view.MenuInfoConstraintLayout;

import ads.nativead.AdSlot;
import ads.nativead.NativeAdHolder;
import ads.nativead.NativeAdRenderer;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.core.AppController;
import app.core.NomediaManager.FolderListener;
import app.files.Folder;
import app.files.FolderComparator;
import app.files.MediaFile;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.image.ViewUtils;
import app.logging.DebugLog;
import app.task.Task;
import app.task.TaskCallback;
import app.task.TaskRunner;
import app.ui.ItemViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FolderList {
    private static final String TAG = FolderListFragment.TAG;
    /**
     * Renderers for the ads inserted so far, keyed by their slot. Its size drives
     * computeAdInterval and stops new requests at 8.
     */
    private final Map<AdSlot, NativeAdRenderer> adItems = new HashMap<>();
    /**
     * Renderers dropped by releaseAds, kept here so onDestroy can still pass them the activity.
     */
    private final List<NativeAdRenderer> pendingAds = new ArrayList<>();
    private final FolderAdapter adapter;
    private final String adKey;
    private final FooterItem footerItem = new FooterItem();
    private final FolderListFragment host;
    private final TaskRunner taskRunner = new TaskRunner();
    private final RecyclerView recyclerView;
    /**
     * Adapter index of the newest inserted ad row, or -1 when there is none. With -1, insertAd
     * puts the next ad at index 8, and onScrolled requests an ad straight away.
     */
    private int lastAdPosition = -1;
    private LinearLayoutManager layoutManager;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Ads are only placed once scrolling stops, so rows do not shift under a moving list.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                insertNativeAd();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // The layout manager reports -1 when no row is laid out yet, so there is nothing to
            // measure against.
            if (firstVisibleItem == -1) {
                return;
            }
            final int adSpace = computeAdInterval();
            // Requests an ad once the first visible row has passed the last ad by more than the
            // interval. For example, with lastAdPosition 8 and one ad inserted, the interval is
            // 18, so a request happens once row 27 is the first visible row.
            if (lastAdPosition != -1) {
                if (firstVisibleItem > lastAdPosition + adSpace) {
                    maybeRequestAd();
                }
            } else {
                maybeRequestAd();
            }
        }
    };

    FolderList(FolderListFragment fragment, RecyclerView rv, String adKey) {
        this.host = fragment;
        this.recyclerView = rv;
        this.adKey = adKey;
        this.recyclerView.addOnScrollListener(scrollListener);
        adapter = new FolderAdapter();
        adapter.attachTo(recyclerView);
        recyclerView.setHasFixedSize(true);
        // With no item animator, the notifyItemInserted and notifyItemChanged calls below redraw
        // rows in place with no change animation.
        recyclerView.setItemAnimator(null);
        layoutManager = new LinearLayoutManager(fragment.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Takes an ad from the scanner for this adKey. It keeps the ad only when the adapter accepted
     * it, so adItems counts ad rows actually inserted. An empty list gets no ad.
     */
    private void insertNativeAd() {
        final FolderAdapter adapter = this.adapter;
        if (adapter == null || adapter.isEmpty()) {
            return;
        }
        AdSlot placement = AppController.INSTANCE.scanner.takeInterstitial(adKey);
        // Results that are not NativeAdHolder are dropped. An accepted placement is stored cast to
        // NativeAdRenderer.
        if (placement instanceof NativeAdHolder) {
            AdItem item = new AdItem((NativeAdHolder) placement);
            if (adapter.insertAd(item)) {
                adItems.put(placement, (NativeAdRenderer) placement);
            }
        }
    }

    /**
     * Rows to leave between ads, from the number already inserted. Counts above 4 mirror as 8
     * minus count, and even counts add 4. For example, 0 ads gives 16+4=20, 3 gives 22, 4 gives
     * 24+4=28, and 6 mirrors to 2, giving 24.
     */
    private int computeAdInterval() {
        int loadingSpace;
        int count = adItems.size();
        if (count > 4) {
            count = 8 - count;
        }
        loadingSpace = 16 + count * 2;
        return Math.max(12, (count % 2 == 0) ? loadingSpace + 4 : loadingSpace);
    }

    private void maybeRequestAd() {
        // Requests stop while the list is hidden or once 8 ads are inserted.
        if (recyclerView.getVisibility() == View.VISIBLE && adItems.size() < 8) {
            AppController.INSTANCE.scanner.loadNativeBanner(adKey);
        }
    }

    void onDestroy() {
        // Both current and released renderers get the host activity, so ads dropped by releaseAds
        // are still told about destruction.
        for (NativeAdRenderer item : adItems.values()) {
            item.onActivityDestroyed(host.getActivity());
        }
        for (NativeAdRenderer pendingAd : pendingAds) {
            pendingAd.onActivityDestroyed(host.getActivity());
        }
    }

    FolderAdapter getAdapter() {
        return adapter;
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    void hideList() {
        recyclerView.setVisibility(View.INVISIBLE);
    }

    void removeFooter() {
        adapter.removeFooter();
    }

    void showList() {
        recyclerView.setVisibility(RecyclerView.VISIBLE);
    }

    void showFooter() {
        adapter.addFooter();
    }

    void setFooterText(String text) {
        // FooterItem is a single shared instance, so the new text shows on the next footer bind,
        // and refreshFooter triggers that bind only when the footer is in the list.
        footerItem.setText(text);
        adapter.refreshFooter();
    }

    void onAdEvent(String key, AdSlot placement) {
        // Only the key is compared. The ad itself is fetched from the scanner in insertNativeAd,
        // not taken from the placement argument.
        if (adKey.equals(key)) {
            insertNativeAd();
        }
    }

    void releaseAds() {
        // Resetting to -1 makes the next ad go back to index 8. Clearing adItems restarts the
        // interval count at zero, and the renderers move to pendingAds for onDestroy.
        lastAdPosition = -1;
        pendingAds.addAll(adItems.values());
        adItems.clear();
    }

    /**
     * Row kind: 0 is a folder, 1 the footer and 2 an ad, matching the cases in onCreateViewHolder
     * and returned by getItemViewType.
     */
    private static class ListItem {
        private final int type;

        private ListItem(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }
    }

    /**
     * recycle and bind do nothing here. Subclasses override them, and the adapter calls them from
     * onViewRecycled and onBindViewHolder.
     */
    private static class BaseViewHolder extends ItemViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void recycle() {
        }

        void bind(ListItem item, int position) {
        }
    }

    private static abstract class AdItemBase extends ListItem {
        private final NativeAdHolder ad;

        AdItemBase(NativeAdHolder ad, int type) {
            super(type);
            this.ad = ad;
        }

        NativeAdHolder getAd() {
            return ad;
        }
    }

    /**
     * Ad row of type 2. getAd returns the same holder that was passed to the constructor.
     */
    private static class AdItem extends AdItemBase {
        private final NativeAdHolder ad;

        AdItem(NativeAdHolder ad) {
            super(ad, 2);
            this.ad = ad;
        }

        @Override
        NativeAdHolder getAd() {
            return ad;
        }
    }

    /**
     * Folder row whose loadTask checks removable storage and refreshes the Folder off the UI
     * thread. loaded gates the switch and the context menu until that task has finished.
     */
    private class FolderItem extends ListItem {
        private final Folder item;
        private boolean loaded = false;
        private boolean removable = false;
        Task loadTask = new Task() {
            @Override
            public void run() {
                // Runs off the UI thread; removable decides whether the path icon is shown.
                removable = AppController.INSTANCE.storageManager.isRemovableStorage(item.getRootFile());
                item.refresh();
            }
        };
        /**
         * Removes itself from the runner and marks the row loaded once its own task finishes.
         * Tasks are compared by identity, so other items' tasks are ignored.
         */
        private TaskCallback eventListener = new TaskCallback() {
            @Override
            public void onTaskFinished(Task task) {
                if (loadTask == task) {
                    getOuter().taskRunner.removeListener(eventListener);
                    loaded = true;
                }
            }
        };

        private FolderItem(Folder item) {
            super(0);
            this.item = item;
        }

        /**
         * Enqueues the load only while it has not finished. After resetLoaded, the next bind runs
         * it again.
         */
        void register() {
            if (!loaded) {
                FolderList.this.taskRunner.addListener(eventListener);
                FolderList.this.taskRunner.enqueue(loadTask);
            }
        }

        void resetLoaded() {
            loaded = false;
        }

        final FolderList getOuter() {
            return FolderList.this;
        }
    }

    private class NativeAdViewHolder extends AdViewHolderBase {

        NativeAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.ad_native_list_item_unified);
        }
    }

    /**
     * Wraps the inflated layout in a UnifiedNativeHolder built with the default view ids, and
     * binds the row's ad into it.
     */
    private abstract class AdViewHolderBase extends BaseViewHolder {
        private AdItemBase item;
        private UnifiedNativeHolder adView;

        AdViewHolderBase(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            final View rootView = getRootView();
            final UnifiedViewIdsBuilder builder = new UnifiedViewIdsBuilder();
            builder.setDefaultIds();
            adView = new UnifiedNativeHolder(rootView, builder);
        }

        @Override
        void recycle() {
            super.recycle();
            this.item = null;
            adView.clearImages();
        }

        @Override
        void bind(ListItem item, int position) {
            super.bind(item, position);
            // Binding again with the same row does not rebind the ad. recycle clears item, so a
            // reused holder always binds its new ad.
            if (this.item != item) {
                this.item = (AdItemBase) item;
                this.item.getAd().bind(adView);
            }
        }
    }

    /**
     * Folder row view. On bind it registers with the host's folder listeners and the task runner,
     * and on recycle it removes both, so only visible rows react to updates.
     */
    private class FolderViewHolder extends BaseViewHolder implements View.OnClickListener, FolderListener {
        Folder folder;
        FolderItem folderItem;
        TextView nameText;
        View markView;
        ImageView folderIcon;
        ImageView switchView;
        ImageView imageView;
        ImageView playView;
        TextView pathText;
        View pathIconView;
        ProgressBar progressBar;
        ImageView menuView;
        /**
         * Set by a switch tap and consumed by the next onFolderUpdated call.
         */
        boolean pendingClick = false;
        /**
         * Path of the thumbnail already loaded, so rebinding the same folder skips reloading the
         * image.
         */
        String currentPath = null;
        boolean mediaLoaded = false;
        private TaskCallback loadListener = new TaskCallback() {
            @Override
            public void onTaskFinished(Task task) {
                // Redraws the switch state and the removable-storage icon only when this row's own
                // load task finishes.
                if (folderItem.loadTask == task) {
                    refreshFolderFlag();
                    updatePathIcon();
                }
            }
        };

        FolderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.folder_list_item, parent, false));
            nameText = findView(R.id.folder_name_tv);
            markView = findView(R.id.img_mark_iv);
            folderIcon = findView(R.id.img_folder);
            switchView = findView(R.id.switch_iv);
            imageView = findView(R.id.img_iv);
            playView = findView(R.id.play_view);
            pathText = findView(R.id.folder_path_tv);
            pathIconView = findView(R.id.path_icon_view);
            progressBar = findView(R.id.progress_bar_view);
            menuView = findView(R.id.menu_view);
            switchView.setOnClickListener(this);
            getRootView().setOnClickListener(this);
        }

        /**
         * Shows the progress bar in place of the switch and marks the folder checked before asking
         * the presenter to toggle it.
         */
        private void startLoading() {
            folder.setChecked(true);
            switchView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            FolderList.this.host.getFolderPresenter().toggleNomedia(folder);
        }

        private void refreshFolderFlag() {
            boolean isExclude = AppController.INSTANCE.pathRegistry.isExcluded(folder.getRootFile());
            updateState(isExclude);
        }

        private void updatePathIcon() {
            if (folderItem.removable) {
                pathIconView.setVisibility(View.VISIBLE);
            } else {
                pathIconView.setVisibility(View.GONE);
            }
        }

        @Override
        void recycle() {
            super.recycle();
            imageView.setImageDrawable(null);
            playView.setImageDrawable(null);
            switchView.setImageDrawable(null);
            switchView.setTag(null);
            currentPath = null;
            mediaLoaded = false;
            // Removes the listeners added in bind, so a recycled holder no longer redraws for a
            // folder it stopped showing.
            FolderList.this.host.getListeners().remove(this);
            FolderList.this.taskRunner.removeListener(loadListener);
        }

        @Override
        public void onClick(View v) {
            if (v.equals(switchView)) {
                // Taps are ignored until the background load has finished.
                if (folderItem.loaded) {
                    pendingClick = true;
                    startLoading();
                }
            } else if (v.equals(getRootView())) {
                // Excluded folders do not open.
                if (AppController.INSTANCE.pathRegistry.isExcluded(folder.getRootFile())) {
                    return;
                }
                final Bundle args = new Bundle();
                // The folder is handed over through the app cache under this key, and the Bundle
                // stays empty.
                AppController.INSTANCE.cache.put("data_hub_file_grid_page_folder", folder);
                FolderList.this.host.navigate(FileGridFragment.class, args);
            } else if (v.equals(menuView)) {
                if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
                    // From Android N, the context menu is anchored at the menu view's x and y
                    // within the row.
                    getRootView().showContextMenu(v.getX(), v.getY());
                } else {
                    getRootView().showContextMenu();
                }
            }
        }

        private void updateState(boolean isExclusive) {
            // The menu button and the long-press context menu work only for a loaded folder that
            // is neither checked nor excluded. Otherwise both are detached.
            if (!folder.isChecked() && !isExclusive && folderItem.loaded) {
                menuView.setOnClickListener(this);
                FolderList.this.host.registerForContextMenu(getRootView());
            } else {
                menuView.setOnClickListener(null);
                FolderList.this.host.unregisterForContextMenu(getRootView());
            }
            // A checked or excluded folder shows the progress bar in place of the switch.
            if (folder.isChecked() || isExclusive) {
                switchView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                switchView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
            // Called on every bind, so a row that is not yet loaded starts its background task
            // when it first shows.
            folderItem.register();
            // Mark, icon and switch state are only set after loading, so a row not yet loaded
            // keeps whatever its views last showed.
            if (folderItem.loaded) {
                if (folder.isHidden()) {
                    markView.setVisibility(View.VISIBLE);
                    folderIcon.setVisibility(View.VISIBLE);
                    if (!mediaLoaded) {
                        mediaLoaded = true;
                    }
                    ViewUtils.setSwitchState(switchView, true);
                } else {
                    markView.setVisibility(View.INVISIBLE);
                    folderIcon.setVisibility(View.INVISIBLE);
                    ViewUtils.setSwitchState(switchView, false);
                }
            }
        }

        @Override
        void bind(ListItem item, int position) {
            super.bind(item, position);
            FolderList.this.host.getListeners().add(this);
            FolderList.this.taskRunner.addListener(loadListener);
            this.folderItem = (FolderItem) item;
            this.folder = this.folderItem.item;
            // The thumbnail comes from the folder's first file, and a null file leaves the image
            // unchanged.
            File imgFile = folder.getFile(0);
            ((MenuInfoConstraintLayout) getRootView()).setMenuInfo(this.folder);
            nameText.setText(folder.getDisplayName());
            pathText.setText(MediaTypes.emptyIfNull(folder.getAbsolutePath()));
            updatePathIcon();
            final boolean isFolderExclusive = AppController.INSTANCE.pathRegistry.isExcluded(folder.getRootFile());
            if (isFolderExclusive && imgFile != null) {
                // For excluded folders the thumbnail is read from a sibling directory with
                // "_nomedia" appended. For example, /sdcard/Pics/a.jpg becomes
                // /sdcard/Pics_nomedia/a.jpg.
                imgFile = new File(imgFile.getParent() + "_nomedia", imgFile.getName());
            }
            if (imgFile != null && !imgFile.getPath().equals(currentPath)) {
                MediaTypes.loadThumbnail(host, imgFile, imageView, host.getErrorImageOptions());
                currentPath = imgFile.getPath();
                if (MediaTypes.isVideoFile(imgFile)) {
                    playView.setVisibility(View.VISIBLE);
                    ViewUtils.loadPlayIcon(host, playView);
                } else {
                    playView.setVisibility(View.INVISIBLE);
                }
            }
            updateState(isFolderExclusive);
        }

        @Override
        public void onFolderUpdated(Folder folder, boolean loading) {
            // Acts only after a switch tap, once loading has ended, on the same Folder instance
            // and while the fragment is attached.
            if (host.isAdded() && pendingClick && !loading && folder == this.folder) {
                if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                    Folder target = this.folder;
                    // From Lollipop, a root that cannot be accessed triggers an access request on
                    // N and above, or a permission dialog below N.
                    if (target.getRootFile() != null && !AppController.INSTANCE.storageManager.canAccess(target.getRootFile())) {
                        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
                            AppController.INSTANCE.storageManager.requestAccess(target.getRootFile(), host.getActivity(), 1);
                        } else {
                            host.showSdcardPermissionDialog(this.folder);
                        }
                        // Queues a retry of startLoading on the host, to run after access is
                        // granted.
                        host.getPendingTasks().add(new Runnable() {
                            @Override
                            public void run() {
                                startLoading();
                            }
                        });
                    }
                }
            }
            // Cleared on every callback, whether or not it matched, so one update ends the wait
            // for a tap.
            this.pendingClick = false;
        }
    }

    private class FooterItem extends ListItem {
        private String text;

        private FooterItem() {
            super(1);
        }

        void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Holds the mixed rows. Folder rows are matched by root path, ads are placed by insertAd, and
     * the footer is kept last by addItem and insertAd.
     */
    class FolderAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private final List<ListItem> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        void attachTo(RecyclerView recyclerView) {
        }

        void updateItem(Folder folder) {
            if (folder == null) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                // Rows are matched by root file path string, not by Folder identity.
                if (!(item instanceof FolderItem) || !((FolderItem) item).item.getRootFile().getPath().equals(folder.getRootFile().getPath())) {
                    continue;
                }
                items.remove(item);
                // The replacement FolderItem starts not loaded, so its background task runs again
                // when the row is bound.
                items.add(i, new FolderItem(folder));
                notifyItemChanged(i);
                break;
            }
        }

        void removeFooter() {
            if (items.contains(footerItem)) {
                final int index = items.indexOf(footerItem);
                items.remove(footerItem);
                notifyItemRemoved(index);
            }
        }

        /**
         * Orders the folder rows with FolderComparator in the slots folder rows hold, so ad rows
         * and the footer keep their positions.
         */
        void sortItems() {
            List<Integer> slots = new ArrayList<>();
            List<FolderItem> folders = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof FolderItem) {
                    slots.add(i);
                    folders.add((FolderItem) items.get(i));
                }
            }
            final FolderComparator comparator = new FolderComparator();
            Collections.sort(folders, new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem item1, FolderItem item2) {
                    return comparator.compare(item1.item, item2.item);
                }
            });
            // For example, with slots [0, 1, 3] and an ad at 2, the sorted folders fill 0, 1 and
            // 3, and the ad stays at 2.
            for (int i = 0; i < slots.size(); i++) {
                items.set(slots.get(i), folders.get(i));
            }
        }

        void clearLoadedFlags() {
            // The next bind of each folder row re-runs its load task.
            for (ListItem item : items) {
                if (item instanceof FolderItem) {
                    ((FolderItem) item).resetLoaded();
                }
            }
        }

        boolean isEmpty() {
            return getItemCount() == 0;
        }

        /**
         * Rebinds all rows while leaving the list itself unchanged.
         */
        void refreshItems() {
            if (!items.isEmpty()) {
                notifyItemRangeChanged(0, items.size());
            }
        }

        void addFooter() {
            // The footer is added at most once, at the end.
            if (!items.contains(footerItem)) {
                items.add(footerItem);
                notifyItemInserted(items.size() - 1);
            }
        }

        void refreshFooter() {
            if (items.contains(footerItem)) {
                int index = items.indexOf(footerItem);
                notifyItemChanged(index);
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ListItem item = items.get(position);
            holder.bind(item, position);
        }

        @Override
        public void onViewRecycled(BaseViewHolder holder) {
            super.onViewRecycled(holder);
            holder.recycle();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = host.getLayoutInflater();
            switch (viewType) {
                case 0:
                    return new FolderViewHolder(inflater, parent);

                case 1:
                    return new FooterViewHolder(inflater, parent);
                case 2:
                    return new NativeAdViewHolder(inflater, parent);
                default:
                    // Any type other than 0, 1 or 2 throws.
                    throw new IllegalArgumentException("new view?");
            }
        }

        /**
         * Replaces every row, including ads and the footer, with fresh unloaded folder rows. A
         * null list leaves the adapter empty.
         */
        void setItems(List<Folder> items) {
            this.items.clear();
            if (items != null) {
                for (Folder folder : items) {
                    this.items.add(new FolderItem(folder));
                }
            }
            notifyDataSetChanged();
        }

        void addItem(Folder folder) {
            if (folder == null) {
                return;
            }
            // Keeps the footer last, so the new row lands at size-2 when a footer is present.
            if (items.contains(footerItem)) {
                items.remove(footerItem);
                items.add(new FolderItem(folder));
                items.add(footerItem);
                notifyItemInserted(items.size() - 2);
            } else {
                items.add(new FolderItem(folder));
                notifyItemInserted(items.size() - 1);
            }
        }

        /**
         * Removes the given folder's files from the row with the same root path. The row is
         * dropped once its file count reaches 0, and otherwise it is only redrawn.
         */
        void removeFileFromItem(Folder folder) {
            if (folder == null) {
                return;
            }
            for (ListItem item : items) {
                if (!(item instanceof FolderItem)) {
                    continue;
                }
                FolderItem data = (FolderItem) item;
                if (!data.item.getRootFile().getPath().equals(folder.getRootFile().getPath())) {
                    continue;
                }
                for (MediaFile file : folder.getFiles()) {
                    data.item.removeFile(file);
                }
                if (data.item.getFileCount() == 0) {
                    final int index = items.indexOf(item);
                    items.remove(item);
                    notifyItemRemoved(index);
                } else {
                    int index = items.indexOf(item);
                    notifyItemChanged(index);
                }
                break;
            }
        }

        /**
         * Places an ad and records its index in lastAdPosition. Returns false for a null ad or an
         * empty list.
         */
        boolean insertAd(AdItem ad) {
            if (ad == null) {
                return false;
            }
            final int count = items.size();
            if (count <= 0) {
                return false;
            }
            final int space = computeAdInterval();
            int adPosition = -1;
            if (lastAdPosition == -1) {
                // The first ad always targets index 8.
                adPosition = 8;
            } else {
                // Later ads go just above the last visible row but at least the interval after the
                // previous ad. For example, with lastAdPosition 8, interval 18 and last visible
                // row 20, the target 19 is pushed to 26.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                adPosition = lastVisibleItem - 1;
                if (adPosition - lastAdPosition < space) {
                    adPosition = lastAdPosition + space;
                }
            }
            // A target past the end is appended instead, before the footer if there is one.
            if (adPosition >= items.size()) {
                if (items.contains(footerItem)) {
                    items.remove(footerItem);
                    items.add(ad);
                    items.add(footerItem);
                    adPosition = items.size() - 2;
                } else {
                    items.add(ad);
                    adPosition = items.size() - 1;
                }
            } else {
                items.add(adPosition, ad);
            }
            notifyItemInserted(adPosition);
            lastAdPosition = adPosition;
            DebugLog.debug(TAG, "mLastAdPosition: " + lastAdPosition);
            return true;
        }
    }

    /**
     * Footer row showing the shared footer text together with a loading bar.
     */
    private class FooterViewHolder extends BaseViewHolder {
        private FooterItem footerItem;
        private ProgressBar loadingBar;
        private TextView tipView;

        FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.folder_list_footer_layout, parent, false));
            loadingBar = findView(R.id.loading_imgV);
            tipView = findView(R.id.tip_txtV);
            tipView.setVisibility(View.VISIBLE);
        }

        private void showLoading() {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        void recycle() {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        void setTip(CharSequence text) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(text);
        }

        @Override
        void bind(ListItem item, int position) {
            super.bind(item, position);
            this.footerItem = (FooterItem) item;
            // Shows the tip only when a FooterItem was bound. The loading bar is shown on every
            // bind and hidden again on recycle.
            if (footerItem != null) {
                setTip(this.footerItem.text);
            }
            showLoading();
        }
    }
}
