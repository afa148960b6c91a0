/*
 * Shows one folder's media files in a RecyclerView that switches between a four-column grid and a
 * single-column list, and opens FilePreviewFragment when an item is tapped. FileAdapter wraps each
 * MediaFile in a FileEntry whose view type picks FileGridHolder or FileListHolder, and those
 * holders turn clicks and long clicks into previews or into a selection action mode whose count
 * lives in selectedCount. Deleting the selected files, and previewing files in state 2 or 3, first
 * check storage write access; a blocked preview waits in pendingActions until adListener reports
 * the grant. An ad container is filled from AppController's scanner only while the folder holds
 * few files, and adListener also applies folder updates to the adapter.
 */
package app.filebrowser;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.renvatec.nomedia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.BannerAd;
import ads.nativead.NativeAdHolder;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.analytics.EventLogger;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.Folder;
import app.files.FolderHolder;
import app.files.MediaFile;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.image.ViewUtils;
import app.base.Event;
import app.ui.ItemViewHolder;

/**
 * Folder detail page. Shows the files of a folder in a grid or a list and opens a preview on item click.
 */

public class FileGridFragment extends MainActivityFragment {
    /**
     * Taken from the "folder" argument, or else from the app cache; it may stay null if neither
     * has it, and FileAdapter then starts empty.
     */
    private Folder folder;
    private FileAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Built once and passed to every thumbnail load in FileItemHolder.bind.
     */
    private final RequestOptions placeholderImage = RequestOptions.placeholderOf(R.drawable.loading_img);
    private RecyclerView gridView;
    private Toolbar toolbar;

    /**
     * Non-null only while the selection action mode is open: it is set in startActionMode and
     * cleared in the callback method that takes only the mode. isActionModeActive is just this
     * null check.
     */
    private ActionMode actionMode;
    /**
     * Kept by hand rather than counted from the entries: startActionMode and selectAllItems reset
     * it, a long click adds one, and toggleSelection moves it up or down. Any new way of changing
     * selection must update it too, or the title shows the wrong number.
     */
    private int selectedCount = 0;
    private LinearLayout adContainer;
    /**
     * Starts as AdState.INSTANCE, and canShowAds allows ads only while it still holds that value.
     * showBannerAd and showNativeAd store whatever the scanner returns. The lifecycle overrides
     * forward to it whatever it holds.
     */
    private AdSlot adSlot = AdState.INSTANCE;
    /**
     * True matches both the first layout set in onActivityCreated and FileEntry's initial view type 0.
     */
    private boolean gridMode = true;
    /**
     * Counts the load requests made from adListener.onAdFailed; once it reaches 2, that method
     * makes no more requests.
     */
    private int adRequests = 0;
    /**
     * Filled only by ensureItemPermission. The entries are run only if onGrantResult reports a
     * grant, and the list is cleared either way.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventLogger.logSelectContent("page_in_file_grid");
        inflater = getActivity().getLayoutInflater();
        Bundle args = getArguments();
        if (args != null) {
            folder = args.getParcelable("folder");
        }
        if (folder == null) {
            // The cast assumes that whatever is cached under this key is a Folder.
            Object cached = AppController.INSTANCE.cache.fetch("data_hub_file_grid_page_folder", false);
            folder = (Folder) cached;
        }

        gridView.setHasFixedSize(true);
        setGridLayout();
        // The adapter copies the folder's file list once; later changes reach it only through
        // onFolderUpdated.
        adapter = new FileAdapter(folder);
        gridView.setAdapter(adapter);
        adSlot.onActivityCreated(getActivity(), savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_file_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView(); the two must stay paired, or the listener keeps
        // receiving events for this fragment.
        AppController.INSTANCE.addListener(adListener);
        toolbar = findView(R.id.titleToolbar);

        gridView = findView(R.id.grid_view);
        adContainer = findView(R.id.ad_container);
        // Stays hidden until showBannerAd or showNativeAd puts an ad into it.
        adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_grid, menu);
    }

    /**
     * Handles the four toolbar actions and passes any other id to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select:
                startActionMode();
                return true;

            case R.id.action_info:
                showInfoDialog();
                return true;

            case R.id.action_view_mode:
                toggleViewMode(item);
                return true;

            case android.R.id.home:
                close();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();
        // Installs the fragment's own toolbar, then sets the title and a tinted back arrow.
        // setHasOptionsMenu(true) and invalidateOptionsMenu run only when an action bar exists.
        final androidx.appcompat.app.AppCompatActivity activity = getAppCompatActivity();
        activity.setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.title_text_folder_detail);
            actionBar.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(activity, R.drawable.ic_arrow_back));
            setHasOptionsMenu(true);
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppController.INSTANCE.removeListener(adListener);
        adSlot.onActivityDestroyed(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        adSlot.onActivityPaused(getActivity());
    }

    /**
     * Besides the resume forwarded to adSlot, this tries to show an ad straight away. If no ad was
     * taken, it asks for a native ad and schedules the delayed banner check.
     */
    @Override
    public void onResume() {
        super.onResume();
        adSlot.onActivityResumed(getActivity());
        refreshAds();
        if (canShowAds()) {
            AppController.INSTANCE.scanner.loadNativeBanner("native_grid");
            scheduleBannerCheck();
        }
    }

    /**
     * If no "native_grid" ad is ready yet, it checks again 5000 ms later. It then asks for a grid
     * banner only if isAdded() still passes, no ad has been taken, and the grid is compact. These
     * conditions are checked inside the Runnable because the page may have changed during the
     * delay.
     */
    private void scheduleBannerCheck() {
        if (!AppController.INSTANCE.scanner.isInterstitialReady("native_grid")) {
            AppController.INSTANCE.handlers.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && adSlot == AdState.INSTANCE && isGridCompact()) {
                        AppController.INSTANCE.scanner.loadGridBanner();
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        adSlot.onActivityStarted(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        adSlot.onActivityStopped(getActivity());
    }

    /**
     * True only while no ad has been taken and the adapter holds at most 8 entries. For example, a
     * folder of 9 files gives false, so neither refreshAds nor onResume requests anything.
     */
    private boolean canShowAds() {
        int itemCount = adapter.getItemCount();
        if (itemCount > 8) return false;
        return adSlot == AdState.INSTANCE;
    }

    private void setGridLayout() {
        GridLayoutManager glm = new GridLayoutManager(getContext(), 4);
        gridView.setLayoutManager(glm);
    }

    private void setListLayout() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        gridView.setLayoutManager(llm);
    }

    /**
     * Compact folders (1 to 4 entries) try the banner first and fall back to the native ad.
     * Folders of 5 to 8 entries go straight to the native ad. A successful show posts Event(3)
     * through AppController.
     */
    private void refreshAds() {
        if(!isAdded()) return;
        boolean hit = false;
        if (canShowAds() && adSlot == AdState.INSTANCE) {
            if (isGridCompact()) {
                hit = showBannerAd();
            }
            if (!hit) {
                hit = showNativeAd();
            }
        }
        if (hit) {
            AppController.INSTANCE.dispatchEvent(new Event(3));
        }
    }

    /**
     * Counts entries, not pixels: 4 entries gives true and 5 gives false.
     */
    private boolean isGridCompact() {
        return adapter.getItemCount() <= 4;
    }

    /**
     * The slot taken for "native_grid" is stored in adSlot whether or not it is a NativeAdHolder.
     * On a hit, the mini unified layout is inflated, the ad is bound into it, and it becomes the
     * container's only child.
     */
    private boolean showNativeAd() {
        adSlot = AppController.INSTANCE.scanner.takeInterstitial("native_grid");
        boolean hit = adSlot instanceof NativeAdHolder;
        if (hit) {
            NativeAdHolder nativeAd = (NativeAdHolder) adSlot;
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View adView = layoutInflater.inflate(R.layout.ad_native_unified_mini, adContainer, false);
            UnifiedViewIdsBuilder viewIds = new UnifiedViewIdsBuilder();
            viewIds.setDefaultIds();
            UnifiedNativeHolder unifiedNativeHolder = new UnifiedNativeHolder(adView, viewIds);
            nativeAd.bind(unifiedNativeHolder);
            adContainer.removeAllViews();
            adContainer.addView(unifiedNativeHolder.getRootView());
            adContainer.setVisibility(View.VISIBLE);
        }
        return hit;
    }

    /**
     * Same pattern as showNativeAd, using the "banner_grid" slot. The banner attaches itself to
     * the container, with null passed as the first argument.
     */
    private boolean showBannerAd() {
        adSlot = AppController.INSTANCE.scanner.takeInterstitial("banner_grid");
        boolean hit = adSlot instanceof BannerAd;
        if (hit) {
            BannerAd bannerAd = (BannerAd) adSlot;
            bannerAd.attach(null, adContainer);
            adContainer.setVisibility(View.VISIBLE);
        }
        return hit;
    }

    /**
     * Shows the folder's absolute path in a cancelable dialog whose only button dismisses it.
     */
    private void showInfoDialog() {
        final String folderPath = MediaTypes.emptyIfNull(folder.getAbsolutePath());

        new MaterialAlertDialogBuilder(getActivity())
                .setCancelable(true)
                .setMessage(folderPath)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * The menu item always shows the mode you would switch to. setAllCompact
     * leaves selection alone: it sets every entry's view type, 0 for grid or 1 for list, so the
     * adapter creates the matching holder.
     */
    private void toggleViewMode(MenuItem item) {
        gridMode = !gridMode;
        if (gridMode) {
            item.setIcon(R.drawable.ic_view_list);
            item.setTitle(R.string.action_view_list);
            setGridLayout();
        } else {
            item.setIcon(R.drawable.ic_view_grid);
            item.setTitle(R.string.action_view_grid);
            setListLayout();
        }
        adapter.setAllCompact(gridMode);
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    /**
     * Does nothing if a mode is already open. Otherwise every selection is cleared and the count
     * set to 0, so each session starts empty; the long-click path relies on this and selects its
     * own item afterwards.
     */
    private void startActionMode() {
        if (!isActionModeActive()) {
            actionMode = getAppCompatActivity().startSupportActionMode(actionModeCallback);
            selectedCount = 0;
            adapter.selectAllItems(false);
            updateActionModeTitle();
        }
    }

    private void updateActionModeTitle() {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.title_selected, selectedCount));
        }
    }

    /**
     * Explains the SD card request before making it. The positive button calls requestWriteAccess
     * on the folder root with the same argument 1 used for direct requests. Without an activity,
     * nothing is shown.
     */
    private void requestStoragePermission() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;
        new MaterialAlertDialogBuilder(activity)
                .setCancelable(true)
                .setTitle(R.string.permissions_sdcard_request_title)
                .setMessage(R.string.permissions_sdcard_request_message)
                .setPositiveButton(R.string.permissions_sdcard_request_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppController.INSTANCE.storageManager.requestAccess(folder.getRootFile(), activity, 1);
                        }
                    }
                }).show();
    }

    /**
     * Returns true, letting the preview open now, when isAdded() fails, when the SDK is below Lollipop,
     * when the item's state is neither 2 nor 3, or when write access to the root already exists.
     * Otherwise it requests access (directly on N and up, through the explanation dialog below
     * that), queues the preview and returns false. The queued launch reads this.folder, not the
     * parameter.
     */
    private boolean ensureItemPermission(Folder folder, final MediaFile item) {
        final File file = folder.getRootFile();
        if (!isAdded()
                || !SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                || !(item.getState() == 3 || item.getState() == 2)
                || AppController.INSTANCE.storageManager.canAccess(file)) {
            return true;
        }
        if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
            AppController.INSTANCE.storageManager.requestAccess(file, getActivity(), 1);
        } else {
            requestStoragePermission();
        }
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                FilePreviewFragment.launchPreview(FileGridFragment.this, item, FileGridFragment.this.folder);
            }
        });
        return false;
    }

    /**
     * The same access check without the item-state condition. Nothing is queued, so after a grant
     * the delete has to be chosen again.
     */
    private boolean ensureDeletePermission(Folder folder) {
        final File file = folder.getRootFile();
        if (isAdded() && SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
                && !AppController.INSTANCE.storageManager.canAccess(file)) {
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
                AppController.INSTANCE.storageManager.requestAccess(file, getActivity(), 1);
            } else {
                requestStoragePermission();
            }
            return false;
        }
        return true;
    }

    /**
     * Works on a new Folder that holds only the selected files. It stops when nothing is selected
     * or when access is missing. The title is formatted with the selected count, for example 3
     * when three files are ticked.
     */
    private void confirmDelete() {
        if (!isAdded()) return;
        final Folder selected = adapter.getSelectedFolder();
        if (selected == null || selected.getFileCount() <= 0) return;
        if (!ensureDeletePermission(selected)) return;
        new MaterialAlertDialogBuilder(getActivity())
                .setCancelable(true)
                .setTitle(getString(R.string.delete_confirm_title, selected.getFileCount()))
                .setMessage(R.string.delete_confirm_message)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteFolder(selected);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Hands the files to deleteExecutor.delete and closes the action mode. The entries are not
     * removed here; the adapter drops them only in onFolderUpdated.
     */
    private void deleteFolder(Folder folder) {
        if (folder != null && folder.getFileCount() > 0) {
            AppController.INSTANCE.deleteExecutor.delete(folder);
            if (isActionModeActive()) {
                actionMode.finish();
            }
        }
    }

    /**
     * Requests are keyed by the reason string. "banner_grid" leads to a native request, and
     * "native_grid" on a compact grid leads to a grid banner request. Together they make at most 2
     * requests, and none once canShowAds fails.
     */
    private final SessionListener adListener = new SessionListenerAdapter() {
        @Override
        public void onAdFailed(String reason) {
            if(!canShowAds() || !isAdded()) return;
            if(adRequests < 2) {
                if ("banner_grid".equals(reason)) {
                    AppController.INSTANCE.scanner.loadNativeBanner("native_grid");
                    adRequests++;
                }
                if ("native_grid".equals(reason) && isGridCompact()) {
                    AppController.INSTANCE.scanner.loadGridBanner();
                    adRequests++;
                }
            }
        }

        @Override
        public void onAdLoaded(String path, AdSlot slot) {
            refreshAds();
        }

        @Override
        public void onGrantResult(boolean granted) {
            if (granted) {
                for (Runnable r : pendingActions) r.run();
            }
            pendingActions.clear();
        }

        @Override
        public void onEvent(Event event) {
            if (event.code == 16) {
                FolderHolder fh = (FolderHolder) event.payload;
                if (adapter != null) {
                    adapter.onFolderUpdated(fh.getFolder());
                }
            }
        }
    };

    /**
     * On creation, the selection menu is inflated with tinted icons. Select-all flips its own
     * check mark and applies it to every entry. When the mode ends, actionMode is nulled before
     * adapter.refresh, so the rebound rows hide their checkboxes.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectedCount = 0;
            mode.getMenuInflater().inflate(R.menu.file_grid_action, menu);
            ViewUtils.tintMenuIcons(getContext(), menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    item.setChecked(!item.isChecked());
                    selectAll(item.isChecked());
                    return true;
                case R.id.action_delete:
                    confirmDelete();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.refresh();
        }
    };

    /**
     * selectAllItems recounts selectedCount itself, so the title shows either 0 or the full entry
     * count.
     */
    private void selectAll(boolean selectState) {
        adapter.selectAllItems(selectState);
        updateActionModeTitle();
    }

    /**
     * The view type is 0 for FileGridHolder and 1 for FileListHolder, the same values
     * FileAdapter's view-type switch expects.
     */
    private static class ListEntry {

        protected int viewType;

        int getViewType() {
            return viewType;
        }

        private ListEntry(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Starts with view type 0, the grid layout, to match gridMode's initial value.
     */
    private class FileEntry extends ListEntry {

        private final MediaFile file;
        private boolean selected;

        /**
         * true maps to 0 (grid) and false maps to 1 (list).
         */
        void setCompact(boolean compact) {
            viewType = compact ? 0 : 1;
        }

        void toggleSelected() {
            selected = !selected;
        }

        private FileEntry(MediaFile file) {
            super(0);
            this.file = file;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        boolean isSelected() {
            return selected;
        }
    }

    /**
     * The entry is stored on each bind; recycle is called from FileAdapter.onViewRecycled when the view
     * is recycled.
     */
    private static abstract class BaseItemHolder extends ItemViewHolder {

        ListEntry item;

        BaseItemHolder(View itemView) {
            super(itemView);
        }

        void bind(ListEntry item, int position) {
            this.item = item;
        }

        abstract void recycle();
    }

    /**
     * Subclasses choose the view that receives clicks through getTouchTarget, and must call
     * bindListeners after their own views are found.
     */
    private abstract class FileItemHolder extends BaseItemHolder {
        private ImageView imageView, playIcon;
        private CheckBox checkBox;
        MediaFile file;

        FileItemHolder(View view) {
            super(view);
            imageView = findView(R.id.img_iv);
            playIcon = findView(R.id.play_iv);
            checkBox = findView(R.id.check_view);
        }

        private FileEntry getItem() {
            return (FileEntry) item;
        }

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.equals(getTouchTarget())) {
                    handleClick();
                }
            }
        };

        protected abstract View getTouchTarget();

        protected void setCheckVisibility(int visibility) {}

        /**
         * Here, folder is the fragment's field. In action mode a tap only toggles selection;
         * otherwise the preview opens at once, or is queued by ensureItemPermission.
         */
        private final void handleClick() {
            if (isActionModeActive()) {
                toggleSelection();
            } else if (ensureItemPermission(folder, file)) {
                // if actionMode inactive commences FilePreviewFragment
                FilePreviewFragment.launchPreview(FileGridFragment.this, file, folder);
            }
        }

        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // startActionMode clears all selections and sets the count to 0, so selecting this
                // entry afterwards gives a count of exactly 1. With a mode already open, it
                // returns false so the long click is not consumed.
                if (view.equals(getTouchTarget()) && !isActionModeActive()) {
                    // start ActionMode and select current item
                    startActionMode();
                    getItem().setSelected(true);
                    selectedCount++;
                    updateActionModeTitle();
                    return true;
                }
                return false;
            }
        };

        private void updateCheckState() {
            if (isActionModeActive()) {
                checkBox.setVisibility(View.VISIBLE);
                setCheckVisibility(View.VISIBLE);
                checkBox.setChecked(getItem().isSelected());
            } else {
                checkBox.setVisibility(View.GONE);
                setCheckVisibility(View.GONE);
            }
        }

        @Override
        void bind(ListEntry entry, int position) {
            super.bind(entry, position);
            file = getItem().file;
            if(MediaTypes.isVideoOrAudioFile(file)) {
                playIcon.setVisibility(View.VISIBLE);
                ViewUtils.loadPlayIcon(FileGridFragment.this, playIcon);
            } else {
                playIcon.setVisibility(View.INVISIBLE);
            }
            MediaTypes.loadThumbnailOrIcon(FileGridFragment.this, file, imageView, placeholderImage);
            updateCheckState();
        }

        @Override
        void recycle() {
            imageView.setImageDrawable(null);
            playIcon.setImageDrawable(null);
        }

        final void bindListeners() {
            View touchTarget = getTouchTarget();
            touchTarget.setOnLongClickListener(longClickListener);
            touchTarget.setOnClickListener(clickListener);
        }

        /**
         * The count follows the new flag. For example, with 2 selected, tapping a selected entry
         * leaves 1.
         */
        protected final void toggleSelection() {
            getItem().toggleSelected();
            updateCheckState();
            if (getItem().isSelected()) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            updateActionModeTitle();
        }
    }

    /**
     * The whole row takes touches, and the row also shows the file name.
     */
    private class FileListHolder extends FileItemHolder {
        private TextView nameView;

        FileListHolder(ViewGroup parent) {
            super(inflater.inflate(R.layout.files_list_item, parent, false));
            nameView = findView(R.id.name_tv);
            bindListeners();
        }

        @Override
        protected View getTouchTarget() {
            return getRootView();
        }

        @Override
        void bind(ListEntry entry, int position) {
            super.bind(entry, position);
            nameView.setText(file.getName());
        }
    }

    /**
     * Touches go to the selector overlay, and the check background is hidden or shown together
     * with the checkbox.
     */
    private class FileGridHolder extends FileItemHolder {
        private View selectorView, checkBg;

        FileGridHolder(ViewGroup parent) {
            super(inflater.inflate(R.layout.files_grid_item, parent, false));
            selectorView = findView(R.id.itemSelector);
            checkBg = findView(R.id.check_view_bg);
            bindListeners();
        }

        @Override
        protected View getTouchTarget() {
            return selectorView;
        }

        @Override
        protected void setCheckVisibility(int visibility) {
            checkBg.setVisibility(visibility);
        }
    }

    /**
     * Keeps one entry per file, in folder order, so list indexes match adapter positions. count
     * remembers the folder's file count when it was built or last refreshed, so that
     * onFolderUpdated can notice changes that removed nothing.
     */
    private class FileAdapter extends RecyclerView.Adapter<BaseItemHolder> {
        private int count = 0;
        private Folder folder;
        private final List<ListEntry> items = new ArrayList<>();

        FileAdapter(Folder folder) {
            this.folder = folder;
            if (folder != null) {
                count = this.folder.getFileCount();
                for (int i = 0; i < count; i++) {
                    MediaFile file = folder.getFile(i);
                    items.add(new FileEntry(file));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Changes every entry's view type, then notifies the adapter.
         */
        void setAllCompact(boolean compact) {
            for (ListEntry item : items) {
                if (item instanceof FileEntry) {
                    ((FileEntry) item).setCompact(compact);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a new Folder at the same root path that holds only the selected files. With no
         * selection, it returns an empty Folder, which confirmDelete rejects.
         */
        Folder getSelectedFolder() {
            Folder selectedFolder = new Folder(folder.getRootFile().getPath());
            if (items.isEmpty()) {
                return selectedFolder;
            }
            FileEntry fileEntry;
            for (ListEntry item : items) {
                if (item instanceof FileEntry) {
                    fileEntry = (FileEntry) item;
                    if (fileEntry.isSelected()) {
                        selectedFolder.addFile(fileEntry.file);
                    }
                }
            }
            return selectedFolder;
        }

        void refresh() {
            if (!items.isEmpty()) {
                notifyItemRangeChanged(0, items.size());
            }
        }

        @Override
        public void onBindViewHolder(BaseItemHolder holder, int position) {
            holder.bind(items.get(position), position);
        }

        @Override
        public void onViewRecycled(BaseItemHolder holder) {
            super.onViewRecycled(holder);
            holder.recycle();
        }

        @Override
        public BaseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new FileGridHolder(parent);
                case 1:
                    return new FileListHolder(parent);
                default:
                    throw new IllegalArgumentException("new view?");
            }
        }

        /**
         * Updates for a different root path are ignored. Each listed file removes at most one
         * matching entry. If 1 entry goes, only its position is notified; if 2 or more go, the
         * whole adapter is notified. For example, an update listing 3 files of which 2 match gives
         * removed = 2. With no removals, a changed file count triggers a full notification.
         */
        void onFolderUpdated(Folder updatedFolder) {
            if(!folder.getRootFile().getPath().equals(updatedFolder.getRootFile().getPath())) {
                return;
            }
            List<MediaFile> files = updatedFolder.getFiles();
            int removed = 0;
            int index = -1;
            for (MediaFile file : files) {
                int found = removeItem(file);
                if(found != -1) {
                    index = found;
                    removed++;
                }
            }
            if(removed > 0) {
                if(removed == 1) {
                    notifyItemRemoved(index);
                } else {
                    notifyDataSetChanged();
                }
            } else if(count != folder.getFileCount()) {
                notifyDataSetChanged();
                count = folder.getFileCount();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        /**
         * Resets the fragment's selectedCount and counts each entry it selects, so checking all of
         * 6 entries gives 6.
         */
        void selectAllItems(boolean checked) {
            if (items.isEmpty()) {
                return;
            }
            selectedCount = 0;
            for (ListEntry item : items) {
                if (item instanceof FileEntry) {
                    FileEntry fileEntry = (FileEntry) item;
                    fileEntry.setSelected(checked);
                    if (checked) {
                        selectedCount++;
                    }
                }
            }
            notifyItemRangeChanged(0, items.size());
        }

        /**
         * Finds the first entry with an equal path and returns its index from before the removal,
         * or -1 if none matches. Returning straight after the removal means the for-each loop
         * never continues over the changed list.
         */
        private int removeItem(MediaFile file) {
            FileEntry fileEntry;
            int index;
            for (ListEntry item : items) {
                if (item instanceof FileEntry) {
                    fileEntry = (FileEntry) item;
                    if (file.getPath().equals(fileEntry.file.getPath())) {
                        index = items.indexOf(item);
                        items.remove(item);
                        return index;
                    }
                }
            }
            return -1;
        }
    }
}
