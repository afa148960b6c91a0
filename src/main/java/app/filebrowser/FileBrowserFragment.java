/*
 * Shows a list of storage roots, then the folders and files inside the chosen location, and
 * handles hiding folders, previewing media, deleting several files at once, and placing ads inline
 * and in a banner. FolderManager holds the current NoMediaFolder; showDirectory turns it into
 * displayItems, with each entry followed by the shared spacer row, and FileListAdapter reads that
 * list directly. Selection mode copies displayItems into savedItems and shows a filtered list,
 * which is swapped back when the mode ends. Work that waits on a permission or on SD card access
 * is kept in pendingAction or pendingRefreshes and run from the session listener's result
 * callbacks. Each folder path keeps its own scroll offset.
 */
package app.filebrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ads.nativead.AdManager;
import ads.nativead.AdSlot;
import ads.nativead.AdState;
import ads.nativead.AdTracker;
import ads.nativead.BannerAd;
import ads.nativead.NativeAdHolder;
import ads.nativead.NativeAdRenderer;
import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;
import app.base.Event;
import app.collection.ArrayItemStore;
import app.collection.ItemStore;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.core.VolumeManager.StorageRoot;
import app.core.VolumeManager.StorageRootList;
import app.files.Folder;
import app.files.FolderHolder;
import app.files.MediaFile;
import app.folder.model.NoMediaFolder;
import app.image.DoubleBackExit;
import app.image.MediaTypes;
import app.image.SdkVersion;
import app.image.ViewUtils;
import app.logging.DebugLog;
import app.nomedia.scan.FolderManager;
import app.nomedia.scan.FolderManager.FolderChangeListener;
import app.nomedia.scan.MediaRegistry;
import app.nomedia.scan.TopUpCard;
import androidx.appcompat.view.ActionMode;
import app.task.Task;
import app.task.TaskCallback;
import app.task.TaskRunner;
import app.ui.ActivityCallbackRegistrar;
import app.ui.ItemViewHolder;

import com.renvatec.nomedia.R;
import com.renvatec.nomedia.view.CustomSnackbar;
import com.renvatec.nomedia.view.MenuInfoConstraintLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileBrowserFragment extends MainActivityFragment {

	/**
	 * Used as the tag for debug logging in adjustScrollForActionMode.
	 */
	public static final String TAG = FileBrowserFragment.class.getName();
	private Toolbar toolbar;
	private app.folder.view.FolderViewHolder bottomBar;
	private TopUpCard proCountBanner;
	private ViewGroup bannerContainer;
	private FolderManager fileModel;
	private MediaRegistry folderScanner;

	private RecyclerView fileListView;
	private LinearLayoutManager layoutManager;
	private FileListAdapter adapter;
	/**
	 * Maps each folder path to the scroll offset it had when the user left it, so returning to
	 * that folder restores the position; a path with no entry restores to 0.
	 */
	private Map<String, Integer> scrollPositions = new HashMap<>();
	/**
	 * Running total of vertical dy from onScrolled, reset to the saved value whenever a folder is
	 * shown or selection mode ends; saveScrollPosition stores it under the current path.
	 */
	private int scrollOffset;
	private DoubleBackExit doubleBackExit;
	private AdTracker nativeAdManager;

	/**
	 * Non-null only between enterSelectionMode and the callback's onDestroyActionMode teardown;
	 * isActionModeActive tests just this field.
	 */
	private ActionMode actionMode;
	/**
	 * Count of checked FileItems: click toggles change it by one, select-all sets it to the file
	 * count or 0, and it feeds the action mode title.
	 */
	private int selectedCount = 0;
	/**
	 * Navigation held back until storage permission is granted; onPermissionResult runs it
	 * once and then clears it, and a later deferral replaces an earlier one.
	 */
	private Runnable pendingAction;

	/**
	 * Backing list for the adapter, which indexes it directly, so positions here are adapter
	 * positions, spacer rows included.
	 */
	private final List<ListItem> displayItems = new ArrayList<>();
	/**
	 * Snapshot of the full listing taken on entering selection mode and copied back into
	 * displayItems when the mode ends.
	 */
	private final List<ListItem> savedItems = new ArrayList<>();

	/**
	 * Registered in onActivityCreated to watch the bottom bar toggle; when SD card access has to be
	 * requested, it queues reloadFolder to run again once access is granted.
	 */
	private final RefreshFileListener refreshListener = new RefreshFileListener(new Runnable() {
		@Override
		public void run() {
			reloadFolder();
		}
	});
	/**
	 * A single shared spacer instance goes after every entry, so lookups by identity only work for
	 * non-spacer items.
	 */
	private final SpacerItem spacerItem = new SpacerItem();

	/**
	 * Placeholder passed to every thumbnail load made by the row holders.
	 */
	private final RequestOptions loadingPlaceholder = RequestOptions.placeholderOf(R.drawable.loading_img);
	private final ItemStore<FolderChangeListener> fileChangeListeners = new ArrayItemStore<>();
	/**
	 * Banner ad chosen for each folder path; AdState.INSTANCE stored here means that path was
	 * rolled as showing no banner, and that choice sticks while the fragment lives.
	 */
	private final Map<String, AdSlot> bannerAdCache = new HashMap<>();
	/**
	 * List index of the most recently inserted inline ad, or -1 when the current listing has none;
	 * showDirectory resets it.
	 */
	private int adInsertPosition = -1;
	/**
	 * Ads placed in the current listing; showDirectory moves them to spareAds so a rebuilt listing
	 * reuses them before any new ad is taken.
	 */
	private final List<AdSlot> usedAds = new ArrayList<>();
	private final List<AdSlot> spareAds = new ArrayList<>();

	/**
	 * Runs FolderItem load tasks and delivers onTaskFinished to the callbacks that folder rows
	 * register.
	 */
	private final TaskRunner taskRunner = new TaskRunner();

	private View.OnClickListener bottomBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// During selection mode a bottom bar click only finishes the action mode and
			// performs none of the bar actions.
			if (isActionModeActive()) {
				actionMode.finish();
			} else if (v.equals(bottomBar.backView)) {
				navigateToParent();
			} else if (v.equals(bottomBar.switchView)) {
				// Arming before the toggle means the folder change that reloadFolder causes can
				// trigger an SD card access request if access is missing.
				refreshListener.setArmed(true);
				reloadFolder();
			} else if (v.equals(bottomBar.menuView)) {
				// View.showContextMenu(float, float) exists only from API 24, so older devices use
				// the variant with no anchor point.
				if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
					bottomBar.getRootView().showContextMenu(v.getX(), v.getY());
				} else {
					bottomBar.getRootView().showContextMenu();
				}
			}
		}
	};

	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Inline ads are placed only once scrolling settles, so the list does not shift under
			// the user's finger.
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				insertNativeAd();
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			if (isActionModeActive())
				return;

			// Scroll tracking is paused while selection mode shows the filtered list, so the
			// offset saved earlier stays valid for the full listing.
			scrollOffset += dy;

			int firstItemVisible = layoutManager.findFirstVisibleItemPosition();
			if (firstItemVisible != -1) {
				// Worked case: with one ad already used the threshold is 44, so after an ad at
				// index 20 a new ad is requested only once the first visible row passes 64.
				int threshold = getAdScrollThreshold();
				if (adInsertPosition != -1) {
					if (firstItemVisible > adInsertPosition + threshold) {
						requestNativeAdIfNeeded();
					}
				} else {
					requestNativeAdIfNeeded();
				}
			}
		}
	};

	/**
	 * Actions waiting on SD card access; onGrantResult runs each one on grant, and the list is
	 * cleared after either answer.
	 */
	private final List<Runnable> pendingRefreshes = new ArrayList<>();

	/**
	 * Added in onViewCreated and removed in onDestroyView, so app-wide callbacks reach the fragment only
	 * while its views exist.
	 */
	private final SessionListener storageEventListener = new SessionListenerAdapter() {

		@Override
		public void onAdLoaded(String placement, AdSlot adSlot) {
			// Either banner placement loading retries the banner slot, and the list placement
			// retries inline insertion, because both paths stop early when no ad is ready.
			if ("banner_file_bs".equals(placement) || "native_file_bs_banner".equals(placement)) {
				loadBannerAd();
			} else if ("native_file_bs_list".equals(placement)) {
				insertNativeAd();
			}
		}

		@Override
		public void onGrantResult(boolean allGranted) {
			if (allGranted) {
				for (Runnable refresh : pendingRefreshes) {
					refresh.run();
				}
			}
			pendingRefreshes.clear();
		}

		@Override
		public void onPermissionResult(boolean allGranted) {
			if (allGranted) {
				if (pendingAction != null) {
					pendingAction.run();
					pendingAction = null;
				}
			}
		}

		@Override
		public void onEvent(Event event) {
			switch (event.code) {
				case 9: {
					Object[] args = (Object[])event.payload;
					// The payload is an Object[] whose second element is a Boolean; the model is
					// reset and the view redrawn only when that flag is true and the host's
					// current page is 1.
					if ((Boolean)args[1]
							&& getMainActivity().getPage() == 1) {
						fileModel.refreshFolders();
						showDirectory(fileModel.getCurrentFolder());
					}//end if
					break;
				}
				case 12:
				case 13: {
					showDirectory(fileModel.getCurrentFolder());
					break;
				}
				case 16: {
					// The payload names a folder whose cache entry is dropped; if the user is
					// inside that folder it is selected again, or its parent is selected after
					// dropping the parent's cache entry when the folder no longer exists on disk.
					FolderHolder holder = (FolderHolder)event.payload;
					File currFolder = fileModel.getCurrentFolder().getFolder();
					fileModel.removeFromCache(holder.getFolder().getRootFile());
					if (currFolder.getPath().equals(holder.getFolder().getRootFile().getPath())) {
						if (currFolder.exists()) {
							showDirectory(fileModel.selectFolder(currFolder));
						} else {
							fileModel.removeFromCache(currFolder.getParentFile());
							showDirectory(fileModel.selectFolder(currFolder.getParentFile()));
						}//end if
					}//end if
					break;
				}
				// As the last case this one needs no break.
				case 10:
					folderScanner.clear();
			}//end switch
		}
	};

	/**
	 * Listener on the FolderManager: redraws the current folder, passes the change on to every
	 * listener in fileChangeListeners, and shows the tip snackbar when the folder was hidden.
	 */
	private final FolderChangeListener fileChangeListener = new FolderChangeListener() {
		@Override
		public void onFolderChanged(File folder, boolean hidden) {
			showDirectory(fileModel.getCurrentFolder());
			notifyFileChanged(folder, hidden);
			if (hidden) {
				showNomediaTip(folder);
			}//end if
		}
	};

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// New action mode starts with no files checked; enterSelectionMode has already
			// unchecked every FileItem it shows.
			selectedCount = 0;
			mode.getMenuInflater().inflate(R.menu.fb_action, menu);
			ViewUtils.tintMenuIcons(getContext(), menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was left unchanged on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int id = item.getItemId();
			if (id == R.id.action_delete) {
				showDeleteConfirmDialog();
				return true;
			} else if (id == R.id.action_select_all) {
				// Flips the checkable select-all item and applies its new state to every visible
				// file, then recounts into the title.
				item.setChecked(!item.isChecked());
				selectAll(item.isChecked());
				updateSelectionTitle();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Teardown restores the full listing from savedItems and then the scroll offset saved
			// on entry, because selection mode dropped folders, storage rows and ads from
			// displayItems.
			actionMode = null;
			selectedCount = 0;
			displayItems.clear();
			displayItems.addAll(savedItems);
			adapter.notifyDataSetChanged();
			bottomBar.setVisibility(View.VISIBLE);
			restoreScrollPosition();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_browser, container, false);
	}

	/**
	 * Needs fileListView, which onViewCreated assigns, so that call must come first or the list
	 * setup throws. Builds the model, scanner and adapter, then shows the root listing.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		nativeAdManager = new AdTracker((ActivityCallbackRegistrar)getActivity());
		// The fragment-level refresh listener is added once here; folder rows add and remove their
		// own listeners as they are bound and recycled.
		fileChangeListeners.add(refreshListener);
		Context context = getContext();
		doubleBackExit = new DoubleBackExit(context);
		fileModel = new FolderManager();
		fileModel.setListener(fileChangeListener);
		folderScanner = new MediaRegistry(context);

		fileListView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getContext());
		fileListView.setLayoutManager(layoutManager);
		adapter = new FileListAdapter();
		fileListView.setAdapter(adapter);

		showDirectory(fileModel.selectRoot());
	}

	/**
	 * Only the back and toggle views get the click listener here; menuView gets it or loses it in
	 * updateBottomBar depending on the folder's state.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppController.INSTANCE.addListener(storageEventListener);

		toolbar = findView(R.id.titleToolbar);
		bottomBar = new app.folder.view.FolderViewHolder(findView(R.id.file_browser_bottom_bar_layout));
		proCountBanner = new TopUpCard(findView(R.id.pro_count_top_up_layout), this);
		fileListView = findView(R.id.file_list_view);
		bannerContainer = findView(R.id.banner_ad_container);
		fileListView.addOnScrollListener(scrollListener);
		bottomBar.backView.setOnClickListener(bottomBarClickListener);
		bottomBar.switchView.setOnClickListener(bottomBarClickListener);
	}

	/**
	 * Undoes the registrations from onViewCreated and onActivityCreated and stops the model and the ad
	 * tracker.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppController.INSTANCE.removeListener(storageEventListener);
		proCountBanner.release();
		fileListView.removeOnScrollListener(scrollListener);
		fileModel.shutdown();
		nativeAdManager.destroyAll(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fb, menu);
		// Selection is offered only when the current folder reports items.
		menu.findItem(R.id.action_select).setVisible(fileModel.getCurrentFolder().hasItems());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			// The home button does not navigate here; it posts event 15 for the app controller's
			// listeners.
			AppController.INSTANCE.dispatchEvent(new Event(15));
			return true;
		} else if (id == R.id.action_select) {
			enterSelectionMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (getActivity() != null) {
			getActivity().getMenuInflater().inflate(R.menu.cm_folder_item, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_refresh_folder) {
			// The menu info is the NoMediaFolder that updateBottomBar or FolderViewHolder.bind
			// attached to the long-pressed MenuInfoConstraintLayout.
			MenuInfoConstraintLayout.MenuInfoHolder menuInfo = (MenuInfoConstraintLayout.MenuInfoHolder)item.getMenuInfo();
			NoMediaFolder folder = (NoMediaFolder)menuInfo.getData();
			fileModel.scanFolder(folder.getFolder());
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onBecomeActive() {
		super.onBecomeActive();
		AppCompatActivity activity = getAppCompatActivity();
		activity.setSupportActionBar(toolbar);
		final ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			// The home icon is a tinted menu drawable because updateHomeIndicator is called with
			// false.
			actionBar.setDisplayHomeAsUpEnabled(true);
			updateHomeIndicator(actionBar, false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.title_text_file_browser);
			setHasOptionsMenu(true);
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	protected boolean interceptsBack() {
		// In the first case the base handles back; otherwise, outside the storage-root listing,
		// the DoubleBackExit helper decides whether back is consumed.
		if (getActivity()!= null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			return super.interceptsBack();
		} else if (!fileModel.getCurrentFolder().isImageType()){
			return doubleBackExit.handleBackPress();
		}
		return super.interceptsBack();
	}

	private void reloadFolder() {
		// The pending file is compared by reference in RefreshFileListener, so it must be the same
		// File instance the model passes to its change listeners.
		refreshListener.setPendingFile(fileModel.getCurrentFolder().getFolder());
		// Flips the current folder's hidden flag to the opposite of what its tracker reports.
		fileModel.setFolderHidden(fileModel.getCurrentFolder().getFolder(),
				!fileModel.getCurrentFolder().getTracker().isHidden());
		adapter.notifyDataSetChanged();
		updateBottomBar(fileModel.getCurrentFolder());
	}

	private void updateBottomBar(final NoMediaFolder folderHolder) {
		// Storage-root listing: the bottom bar is hidden and the top-up card is shown instead.
		if (folderHolder.isImageType()) {
			bottomBar.setVisibility(View.GONE);
			proCountBanner.show2();
			return;
		} else {
			bottomBar.setVisibility(View.VISIBLE);
			proCountBanner.hide();
		}

		// A single storage root shows its label and path with no toggle or menu, since there is
		// nothing to hide at that level.
		if (folderHolder.isVideoType()) {
			StorageRoot root = (StorageRoot)folderHolder.getFolder();
			// Example: label "Internal" and path "/storage/emulated/0" give "Internal
			// (/storage/emulated/0)"; the widths only pad shorter strings.
			String text = String.format(Locale.US, "%1s (%2s)", root.getLabel(), root.getPath());
			bottomBar.nameView.setText(text);
			bottomBar.switchView.setVisibility(View.INVISIBLE);
			bottomBar.menuView.setVisibility(View.INVISIBLE);
			bottomBar.menuView.setOnClickListener(null);
			unregisterForContextMenu(bottomBar.getRootView());
		} else {
			((MenuInfoConstraintLayout)bottomBar.getRootView()).setMenuInfo(folderHolder);
			bottomBar.nameView.setText(folderHolder.getFolder().getPath());
			bottomBar.switchView.setVisibility(View.VISIBLE);
			bottomBar.menuView.setVisibility(View.VISIBLE);
			boolean deletable = AppController.INSTANCE.pathRegistry.isBlocked(folderHolder.getTracker().getRootFile());
			// While the tracker is checked or the path registry reports the root as blocked, a
			// progress indicator replaces the toggle and the menu click is removed, so no second
			// change can start.
			if (folderHolder.getTracker().isChecked() || deletable) {
				bottomBar.processingView.setVisibility(View.VISIBLE);
				bottomBar.switchView.setVisibility(View.INVISIBLE);
				bottomBar.menuView.setOnClickListener(null);
				unregisterForContextMenu(bottomBar.getRootView());
			} else {
				bottomBar.processingView.setVisibility(View.INVISIBLE);
				bottomBar.switchView.setVisibility(View.VISIBLE);
				boolean hidden = folderHolder.getTracker().isHidden();
				ViewUtils.setSwitchState(bottomBar.switchView, hidden);
				bottomBar.menuView.setOnClickListener(bottomBarClickListener);
				registerForContextMenu(bottomBar.getRootView());
			}
		}
	}

	/**
	 * true clears the home drawable; false sets the tinted menu icon. A null action bar is
	 * ignored.
	 */
	private void updateHomeIndicator(ActionBar actionBar, boolean showHomeIcon) {
		if (actionBar != null) {
			if (showHomeIcon) {
				actionBar.setHomeAsUpIndicator((Drawable) null);
			} else {
				actionBar.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_menu));
			}
		}
	}

	private void navigateToParent() {
		// Scroll is saved under the folder being left, before the model moves to its parent.
		saveScrollPosition();
		showDirectory(fileModel.selectParent());
	}

	private void navigateTo(File newFolder) {
		saveScrollPosition();
		showDirectory(fileModel.selectFolder(newFolder));
	}

	private void showDirectory(NoMediaFolder folder) {
		// Does nothing when isAdded() is false, so calls that arrive later are dropped rather than
		// touching views.
		if (!isAdded()) {
			return;
		}
		// Clear old items
		displayItems.clear();
		adInsertPosition = -1;
		// Ads shown in the old listing become spares, and insertNativeAd takes from spares before
		// taking a new ad.
		spareAds.addAll(usedAds);
		usedAds.clear();

		if (folder.isImageType()) { // Navigating root directory: show storage items
			// At the root the model's folder is a StorageRootList, and each root becomes a
			// StorageItem row.
			StorageRootList directory = (StorageRootList) folder.getFolder();
			for (StorageRoot storage :directory.getRoots()) {
				displayItems.add(new StorageItem(storage));
				displayItems.add(spacerItem);
			}
		} else {
			List<File> files = folder.getFiles();
			for (File f : files) {
				// Directories become FolderItem rows that load their state lazily; everything else
				// becomes a FileItem row.
				if (f.isDirectory()) {
					displayItems.add(new FolderItem(f));
				} else {
					displayItems.add(new FileItem(f));
				}
				displayItems.add(spacerItem);
			}
		}
		adapter.notifyDataSetChanged();
		updateBottomBar(folder);
		// Restored after the rebuild, using the path of the folder that is now current.
		restoreScrollPosition();
		setHasOptionsMenu(true);
		getAppCompatActivity().invalidateOptionsMenu();
		// The scan and the banner refresh run after the list is rebuilt, since loadBannerAd reads
		// the new current folder.
		folderScanner.addFolder(folder);
		loadBannerAd();
	}

	private void restoreScrollPosition() {
		NoMediaFolder folderHolder = fileModel.getCurrentFolder();
		if (folderHolder != null) {
			// Example: leaving a folder at offset 300 stores 300 under its path; returning sets
			// scrollOffset to 300 and passes -300 with index 0 to the layout manager.
			Integer savedScroll = scrollPositions.get(folderHolder.getFolder().getPath());
			if (savedScroll == null) {
				savedScroll = 0;
			}
			scrollOffset = savedScroll;
			layoutManager.scrollToPositionWithOffset(0, -savedScroll);
		}
	}

	private void saveScrollPosition() {
		NoMediaFolder folderHolder = fileModel.getCurrentFolder();
		if (folderHolder != null) {
			scrollPositions.put(folderHolder.getFolder().getPath(), scrollOffset);
		}
	}

	private void enterSelectionMode() {
		if (!isActionModeActive()) {
			// Saved before the list is filtered so that ending the mode returns to the same spot
			// in the full listing.
			saveScrollPosition();
			actionMode = getAppCompatActivity().startSupportActionMode(actionModeCallback);
			selectedCount = 0;
			savedItems.clear();
			savedItems.addAll(displayItems);
			displayItems.clear();
			// Only plain files are selectable: folders, storage rows, ads and .nomedia files are
			// left out, and each kept file is unchecked and followed by the spacer.
			for (ListItem item: savedItems) {
				if (item instanceof FileItem) {
					final FileItem fileItem = (FileItem)item;
					if (!MediaTypes.isNomediaFile(fileItem.file)) {
						fileItem.setChecked(false);
						displayItems.add(item);
						displayItems.add(spacerItem);
					}
				}
			}//end for
			updateSelectionTitle();
			adapter.notifyDataSetChanged();
			bottomBar.setVisibility(View.GONE);
		}
	}

	private void previewFile(MediaFile file) {
		Folder folder = fileModel.getCurrentFolder().getTracker();
		// Opens the preview at once only when access is already fine; otherwise checkSdcardAccess
		// queues the preview to run once access is granted.
		if (checkSdcardAccess(folder, file)) {
			FilePreviewFragment.launchPreview(this, file, folder);
		}
	}

	/**
	 * Returns true below API 21, when isAdded() is false, or when the file state is neither 2 nor 3.
	 * Otherwise it returns false if the root lacks access, asks for access (directly on API 24+,
	 * through an explaining prompt before that) and queues the preview in pendingRefreshes.
	 */
	private boolean checkSdcardAccess(final Folder content, final MediaFile mediaFile) {
		boolean hasAccess = true;
		final File rootFolder = content.getRootFile();
		if (isAdded() && SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			if ((mediaFile.getState() == 3 ||
					mediaFile.getState() == 2) &&
					!AppController.INSTANCE.storageManager.canAccess(rootFolder)) {
				hasAccess = false;
				final Runnable onRefresh = new Runnable() {
					@Override
					public void run() {
						FilePreviewFragment.launchPreview(FileBrowserFragment.this, mediaFile, content);
					}
				};
				if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
					AppController.INSTANCE.storageManager.requestAccess(rootFolder, getActivity(), 1);
				} else {
					requestSdcardAccess(rootFolder);
				}
				pendingRefreshes.add(onRefresh);
			}//end if
		}//end if
		return hasAccess;
	}

	private void deleteItems(Folder folder) {
		// A null or empty selection does nothing, so the action mode stays open.
		if (folder != null && folder.getFileCount() > 0) {
			AppController.INSTANCE.deleteExecutor.delete(folder);
			if (isActionModeActive()) {
				actionMode.finish();
			}
		}
	}

	private void requestNativeAdIfNeeded() {
		if (!isAdded()) {
			return;
		}
		// No new ad is requested while a reusable one is waiting, while a list ad is already
		// ready, or once more than 8 ads are in the listing.
		if (!spareAds.isEmpty()) {
			return;
		}
		if (AppController.INSTANCE.scanner.isInterstitialReady("native_file_bs_list")) {
			return;
		}
		if (usedAds.size() > 8) {
			return;
		}
		AppController.INSTANCE.scanner.loadNativeBanner("native_file_bs_list");
	}

	// Minimum number of list rows between two inline native ads
	private int getAdScrollThreshold() {
		// Worked values: 0 used ads give 16 rows, 1 gives (10+12)*2 = 44, 2 gives 24, 3 gives 52;
		// odd counts add 12 before doubling, and doubling accounts for the spacer after every
		// entry.
		int adCount = usedAds.size();
		int threshold = 8 + adCount * 2;
		if (adCount % 2 != 0) {
			threshold += 12;
		}
		threshold = Math.max(8, threshold);
		return threshold * 2;
	}

	private void loadBannerAd() {
		if (!isAdded()) {
			return;
		}
		NoMediaFolder folderHolder = fileModel.getCurrentFolder();
		final String folderPath = folderHolder.getFolder().getPath();
		// A root listing with a media count of 10 or less shows no banner, and neither does any
		// folder with more than two files.
		if (AppController.INSTANCE.mediaObserver.getRemaining() <= 10 && folderHolder.isImageType()) {
			bannerContainer.setVisibility(View.GONE);
			return;
		} else if (folderHolder.getFiles().size() > 2) {
			bannerContainer.setVisibility(View.GONE); // Many files, hide the banner
			return;
		}
		AdManager adScanner = AppController.INSTANCE.scanner;
		AdSlot ad = bannerAdCache.get(folderPath);
		if (ad == AdState.INSTANCE) {
			bannerContainer.setVisibility(View.GONE);
			return;
		} else if (ad == null) {
			// First visit to a path: nextInt(4) is 2 one time in four, and that outcome is stored
			// as AdState.INSTANCE so the path never shows a banner.
			boolean showAd = (AppController.INSTANCE.random.nextInt(4) != 2);
			if (!showAd) {
				bannerAdCache.put(folderPath, AdState.INSTANCE);
				bannerContainer.setVisibility(View.GONE);
				return;
			} else {
				// The banner placement is tried first and the native banner placement second; only
				// a real ad is cached and tracked, so an empty result is retried on the next call.
				ad = adScanner.takeInterstitial("banner_file_bs");
				if (ad == AdState.INSTANCE) {
					ad = adScanner.takeInterstitial("native_file_bs_banner");
				}
				if (ad != AdState.INSTANCE) {
					bannerAdCache.put(folderPath, ad);
					nativeAdManager.track(ad);
				}
			}
		}
		// No ad was available: hide the container and start loading both placements, and
		// onAdLoaded calls back into this method when one arrives.
		if (ad == AdState.INSTANCE) {
			bannerContainer.setVisibility(View.GONE);
			adScanner.loadInterstitial("banner_file_bs");
			adScanner.loadNativeBanner("native_file_bs_banner");
		} else if (folderPath.equals(bannerContainer.getTag())) {
			bannerContainer.setVisibility(View.VISIBLE);
		} else {
			if (ad instanceof NativeAdHolder) {
				NativeAdRenderer nativeAd = (NativeAdHolder) ad;
				View adLayout = getLayoutInflater().inflate(R.layout.ad_native_unified_mini, bannerContainer, false);
				UnifiedViewIdsBuilder idsBuilder = new UnifiedViewIdsBuilder();
				idsBuilder.setDefaultIds();
				UnifiedNativeHolder adView = new UnifiedNativeHolder(adLayout, idsBuilder);
				nativeAd.bind(adView);
				bannerContainer.removeAllViews();
				bannerContainer.addView(adView.getRootView());
				bannerContainer.setVisibility(View.VISIBLE);
				bannerContainer.setTag(folderPath);
			} else if (ad instanceof BannerAd) {
				BannerAd banner = (BannerAd) ad;
				bannerContainer.removeAllViews();
				banner.attach(null, bannerContainer);
				bannerContainer.setVisibility(View.VISIBLE);
				bannerContainer.setTag(folderPath);
			}
		}
	}

	private void insertNativeAd() {
		if (!isAdded()) {
			return;
		}
		// No inline ads in selection mode, since that list is a filtered copy restored from
		// savedItems.
		if (isActionModeActive()) {
			return;
		}

		NoMediaFolder folderHolder = fileModel.getCurrentFolder();
		// Folders with fewer than 4 files get no inline ad.
		if (folderHolder.getFiles().size() < 4) {
			return;
		}

		AdSlot adSlot;
		if (!spareAds.isEmpty()) {
			adSlot = spareAds.remove(0);
		} else {
			adSlot = AppController.INSTANCE.scanner.takeInterstitial("native_file_bs_list");
			// Only a real ad taken from the scanner is tracked; spares were tracked when they were
			// first taken.
			if (adSlot != AdState.INSTANCE) {
				nativeAdManager.track(adSlot);
			}
		}
		if (adSlot == AdState.INSTANCE) {
			return;
		}
		AdItem item = null;
		// Only NativeAdHolder slots become list rows; any other kind of slot ends up in neither usedAds
		// nor spareAds.
		if (adSlot instanceof NativeAdHolder) {
			item = new AdItem((NativeAdHolder) adSlot);
		}
		if (item != null) {
			int insertPosition = 0;
			int firstItemVisible = layoutManager.findFirstVisibleItemPosition();
			// Example: first visible 30, last ad at 20, one used ad (threshold 44): the position
			// starts at 40, and since 40-20 is under 44 it moves to 64; with only 50 rows the ad
			// is appended at 50 followed by a spacer.
			insertPosition = Math.max(16, firstItemVisible + 10);

			if (adInsertPosition != -1) {
				int threshold = getAdScrollThreshold();
				if (insertPosition - adInsertPosition < threshold) {
					insertPosition = adInsertPosition + threshold;
				}
			}

			if (insertPosition >= displayItems.size()) {
				displayItems.add(item);
				insertPosition = displayItems.size() - 1;
				displayItems.add(spacerItem);
			} else {
				displayItems.add(insertPosition, item);
				displayItems.add(insertPosition + 1, spacerItem);
			}
			adInsertPosition = insertPosition;
			usedAds.add(adSlot);
			adapter.notifyItemRangeInserted(insertPosition, 2);
		}
	}

	private boolean checkStoragePermission() {
		// Returns the current grant and, when it is missing, asks for it; the answer arrives
		// through onPermissionResult, which runs pendingAction.
		boolean granted = AppController.INSTANCE.permissionsManager.hasPermission();
		if (!granted) {
			AppController.INSTANCE.permissionsManager.requestPermission(getActivity(), 1);
		}
		return granted;
	}

	private boolean isActionModeActive() {
		return actionMode != null;
	}

	private void adjustScrollForActionMode(View rootView, ListItem sourceItem) {
		int[] rowLoc = new int[2];
		int[] parentLoc = new int[2];
		rootView.getLocationInWindow(rowLoc);
		fileListView.getLocationInWindow(parentLoc);
		// Vertical distance of the pressed row from the top of the list in window coordinates; it
		// is measured before anything else reads the row's position.
		int offset = rowLoc[1] - parentLoc[1];
		DebugLog.debugFormat(TAG, "adjustListScrollOnActionMode %d", offset);
		// The item is found by identity in displayItems; if it is absent, i ends up equal to the
		// list size.
		int i = 0;
		for (ListItem item :displayItems) {
			if (sourceItem == item) {
				break;
			}
			i++;
		}
		layoutManager.scrollToPositionWithOffset(i, offset);
	}

	private void updateSelectionTitle() {
		if (actionMode != null) {
			// The count is formatted into the title string; outside selection mode nothing
			// happens.
			actionMode.setTitle(getString(R.string.title_selected, selectedCount));
		}
	}

	private void selectAll(boolean selected) {
		// An empty list returns early and leaves selectedCount unchanged.
		if (displayItems.isEmpty()) {
			return;
		}
		// After the loop the count equals the number of FileItems when selecting and 0 when
		// clearing.
		selectedCount = 0;
		for (ListItem item :displayItems) {
			if (item instanceof FileItem) {
				FileItem fileItem = (FileItem)item;
				fileItem.setChecked(selected);
				if (selected) {
					selectedCount++;
				}
			}//end if
		}//end for
		adapter.refreshAll();
	}

	/**
	 * Row for a storage root, using the internal or SD card icon; a click opens the root at once,
	 * or defers the navigation until storage permission is granted.
	 */
	private class StorageViewHolder extends BaseViewHolder {
		private ImageView iconView;
		private TextView titleView;
		private StorageItem boundStorage;
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.equals(getRootView())) {
					if (checkStoragePermission()) {
						navigateTo(boundStorage.storage);
					} else {
						pendingAction = new Runnable() {
							@Override
							public void run() {
								navigateTo(boundStorage.storage);
							}
						};
					}
				}
			}
		};

		StorageViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.fb_item_storage, parent, false));
			iconView = findView(R.id.icon_view);
			titleView = findView(R.id.title_view);
			getRootView().setOnClickListener(clickListener);
		}

		@Override
		void bind(ListItem item, int position) {
			super.bind(item, position);
			boundStorage = (StorageItem)item;
			final StorageRoot storage = boundStorage.storage;
			titleView.setText(storage.getLabel());
			if (storage.isPrimary()) {
				iconView.setImageResource(R.drawable.ic_storage_internal);
			} else {
				iconView.setImageResource(R.drawable.ic_storage_sdcard);
			}
		}

		@Override
		void recycle() {
		}
	}

	/**
	 * One-shot watcher: once armed, the next change for the pending File (same reference) that is
	 * not a hide, on API 21+ and without access to that folder, requests access and queues
	 * onRefresh. Any change notification disarms it.
	 */
	private class RefreshFileListener implements FolderChangeListener {
		private boolean armed = false;
		private File pendingFile;
		private final Runnable onRefresh;

		public void setPendingFile(File pendingFile) {
			this.pendingFile = pendingFile;
		}

		private RefreshFileListener(Runnable onRefresh) {
			this.onRefresh = onRefresh;
		}

		void setArmed(boolean armed) {
			this.armed = armed;
		}

		@Override
		public void onFolderChanged(File folder, boolean hidden) {
			if (isAdded() && armed && !hidden && folder == pendingFile && SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)
					&& folder != null && !AppController.INSTANCE.storageManager.canAccess(folder)) {
				if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
					AppController.INSTANCE.storageManager.requestAccess(folder, getActivity(), 1);
				} else {
					requestSdcardAccess(folder);
				}//end if
				pendingRefreshes.add(onRefresh);
			}//end if
			armed = false;
		}
	}

	/**
	 * Row holder for the shared spacer item; it has nothing to bind or release.
	 */
	private class DividerViewHolder extends BaseViewHolder {

		DividerViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.list_divider, parent, false));
		}

		@Override
		void recycle() {
		}
	}

	/**
	 * Row for a subfolder with a preview of its first media file, a hidden-state toggle and a
	 * context menu; each holder has its own RefreshFileListener that re-runs updateState for the
	 * folder currently bound.
	 */
	private class FolderViewHolder extends BaseViewHolder {
		private ImageView previewView;
		private ImageView playView;
		private TextView tipsView;
		private View maskView;
		private ImageView folderIconView;
		private TextView titleView;
		private ImageView switchView;
		private ProgressBar processingView;
		private ImageView menuView;
		private FolderItem boundFolder;
		private final RefreshFileListener refreshListener;
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.equals(getRootView())) {
					navigateTo(boundFolder.folder);
				} else if (v.equals(switchView)) {
					refreshListener.setArmed(true);
					updateState();
				} else if (v.equals(menuView)) {
					if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.N)) {
						getRootView().showContextMenu(v.getX(), v.getY());
					} else {
						getRootView().showContextMenu();
					}
				}
			}
		};

		/**
		 * Toggles the bound folder's hidden flag through the model, redraws the row at its last
		 * bound position and refreshes the bottom bar, which may show the same folder's state.
		 */
		private void updateState() {
			NoMediaFolder folderState = fileModel.getFolder(boundFolder.folder);
			refreshListener.setPendingFile(folderState.getFolder());
			fileModel.setFolderHidden(folderState.getFolder(), !folderState.getTracker().isHidden());
			bind(boundFolder, position);
			updateBottomBar(fileModel.getCurrentFolder());
		}

		private TaskCallback folderEventListener = new TaskCallback() {
			@Override
			public void onTaskFinished(Task task) {
				// Redraws only when the task that finished is the bound item's own load task,
				// since the runner's callbacks hear every task.
				if (boundFolder.loadTask == task) {
					bind(boundFolder, position);
				}
			}
		};

		FolderViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.fb_item_folder, parent, false));
			previewView = findView(R.id.preview_view);
			playView = findView(R.id.play_view);
			folderIconView = findView(R.id.img_folder_view);
			maskView = findView(R.id.img_mask_view);
			titleView = findView(R.id.title_view);
			tipsView = findView(R.id.tips_view);
			switchView = findView(R.id.switch_view);
			processingView = findView(R.id.processing_view);
			menuView = findView(R.id.menu_view);
			getRootView().setOnClickListener(clickListener);
			switchView.setOnClickListener(clickListener);
			refreshListener = new RefreshFileListener(new Runnable() {
				@Override
				public void run() {
					updateState();
				}
			});
		}

		@Override
		void bind(final ListItem item, int position) {
			super.bind(item, position);
			// Listeners are added on every bind and removed in recycle, so a recycled holder stops
			// reacting to folder changes and task results.
			fileChangeListeners.add(refreshListener);
			taskRunner.addListener(folderEventListener);
			boundFolder = (FolderItem)item;
			File folder = boundFolder.folder;
			// A cached model entry replaces any state loaded earlier; without one, the load task
			// runs on the task runner and the row stays invisible until folderEventListener rebinds
			// it.
			if (fileModel.isCached(folder)) {
				boundFolder.folderState = fileModel.getFolder(folder);
			}
			NoMediaFolder folderState = boundFolder.folderState;
			if (folderState == null) {
				taskRunner.enqueue(boundFolder.loadTask);
				getRootView().setVisibility(View.INVISIBLE);
				return;
			} else {
				getRootView().setVisibility(View.VISIBLE);
			}
			((MenuInfoConstraintLayout)getRootView()).setMenuInfo(boundFolder.folderState);
			titleView.setText(folderState.getLabel());
			playView.setVisibility(View.INVISIBLE);
			Folder content = folderState.getTracker();
			boolean deletable = AppController.INSTANCE.pathRegistry.isBlocked(content.getRootFile());
			if (content.isChecked() || deletable) {
				processingView.setVisibility(View.VISIBLE);
				switchView.setVisibility(View.INVISIBLE);
				menuView.setOnClickListener(null);
				FileBrowserFragment.this.unregisterForContextMenu(getRootView());
			} else {
				processingView.setVisibility(View.INVISIBLE);
				switchView.setVisibility(View.VISIBLE);
				menuView.setOnClickListener(clickListener);
				FileBrowserFragment.this.registerForContextMenu(getRootView());
			}
			if (content.isHidden()) {
				folderIconView.setVisibility(View.VISIBLE);
				maskView.setVisibility(View.VISIBLE);
				ViewUtils.setSwitchState(switchView, true);
			} else {
				folderIconView.setVisibility(View.INVISIBLE);
				maskView.setVisibility(View.INVISIBLE);
				ViewUtils.setSwitchState(switchView, false);
			}

			// Preview choice: empty folder shows the tip text; a first tracked media file gives
			// its thumbnail, plus a play icon for video or audio; a folder holding only a .nomedia
			// file shows that file; otherwise the folder itself is used.
			if (folderState.getFiles().isEmpty()) {
				tipsView.setVisibility(View.VISIBLE);
				previewView.setImageDrawable(null);
			} else {
				final MediaFile file = content.getFile(0);
				if (file != null) {
					tipsView.setVisibility(View.INVISIBLE);
					MediaTypes.loadThumbnailOrIcon(FileBrowserFragment.this, file, previewView, loadingPlaceholder);
					if (MediaTypes.isVideoOrAudioFile(file)) {
						playView.setVisibility(View.VISIBLE);
						ViewUtils.loadPlayIcon(FileBrowserFragment.this, playView);
					}
				} else {
					final File firstFile = folderState.getFiles().get(0);
					if (MediaTypes.isNomediaFile(firstFile) && folderState.getFiles().size() == 1) {
						tipsView.setVisibility(View.INVISIBLE);
						MediaTypes.loadThumbnailOrIcon(FileBrowserFragment.this, firstFile, previewView, loadingPlaceholder);
					} else {
						tipsView.setVisibility(View.INVISIBLE);
						MediaTypes.loadThumbnailOrIcon(FileBrowserFragment.this, folder, previewView, loadingPlaceholder);
					}//end if
				}//end if
			}//end if
		}

		@Override
		void recycle() {
			// Clears images and the switch tag so a reused holder shows nothing stale before its
			// next bind.
			previewView.setImageDrawable(null);
			playView.setImageDrawable(null);
			switchView.setImageDrawable(null);
			switchView.setTag(null);
			fileChangeListeners.remove(refreshListener);
			taskRunner.removeListener(folderEventListener);
		}
	}

	/**
	 * Row for a single file: outside selection mode a click previews the file or explains
	 * .nomedia, in selection mode it toggles the check, and a long press starts selection with
	 * this row checked.
	 */
	private class FileViewHolder extends BaseViewHolder {
		private ImageView previewView;
		private ImageView playView;
		private TextView textPreviewView;
		private TextView titleView;
		private CheckBox checkBox;
		private FileItem boundItem;
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.equals(getRootView())) {
					if (isActionModeActive()) {
						// Toggling adjusts selectedCount by one each way, which keeps it equal to
						// the number of checked rows without a recount.
						boundItem.toggleChecked();
						if (boundItem.isChecked()) {
							selectedCount++;
						} else {
							selectedCount--;
						}
						updateCheckBox();
						updateSelectionTitle();
					} else {
						if (MediaTypes.isNomediaFile(boundItem.file)) {
							showNomediaInfoDialog();
						} else {
							MediaFile file = null;
							if (boundItem.file instanceof MediaFile) {
								file = (MediaFile) boundItem.file;
							} else {
								// Plain File entries are wrapped in a MediaFile whose state comes
								// from MediaFile.typeOf, the same way asFileEntry does it.
								file = new MediaFile(boundItem.file.getAbsolutePath());
								file.setState(MediaFile.typeOf(boundItem.file));
							}
							// Preview an image or video file
							previewFile(file);
						}//end if
					}//end if
				}//end if
			}
		};
		private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (v.equals(getRootView())) {
					// .nomedia rows never start selection, which matches their being filtered out
					// of the selection list.
					if (MediaTypes.isNomediaFile(boundItem.file)) {
						return false;
					}
					if (!isActionModeActive()) {
						enterSelectionMode();
						// Must come after enterSelectionMode, which unchecks every FileItem it
						// keeps; the same FileItem object stays in the new list, so this check
						// shows up there.
						boundItem.setChecked(true);
						selectedCount++;
						updateSelectionTitle();
						adjustScrollForActionMode(getRootView(), boundItem);
						return true;
					}
				}
				return false;
			}
		};

		FileViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater.inflate(R.layout.fb_item_file, parent, false));
			previewView = findView(R.id.preview_view);
			playView = findView(R.id.play_view);
			textPreviewView = findView(R.id.text_preview_view);
			// The text preview always reads ".nomedia" and is shown only for .nomedia rows.
			textPreviewView.setText(".nomedia");
			titleView = findView(R.id.title_view);
			checkBox = findView(R.id.check_view);
			getRootView().setOnClickListener(clickListener);
			getRootView().setOnLongClickListener(longClickListener);
		}

		@Override
		void recycle() {
			previewView.setImageDrawable(null);
			playView.setImageDrawable(null);
		}

		private void updateCheckBox() {
			if (isActionModeActive()) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(boundItem.isChecked());
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}

		@Override
		void bind(ListItem item, int position) {
			super.bind(item, position);
			boundItem = (FileItem)item;
			final File file = boundItem.file;
			titleView.setText(file.getName());
			// .nomedia rows show the text preview and never a checkbox, whatever the mode.
			if (MediaTypes.isNomediaFile(file)) {
				textPreviewView.setVisibility(View.VISIBLE);
				previewView.setVisibility(View.INVISIBLE);
				checkBox.setVisibility(View.GONE);
			} else {
				textPreviewView.setVisibility(View.INVISIBLE);
				previewView.setVisibility(View.VISIBLE);
				MediaTypes.loadThumbnailOrIcon(FileBrowserFragment.this, file, previewView, loadingPlaceholder);
				if (MediaTypes.isVideoOrAudioFile(file)) {
					playView.setVisibility(View.VISIBLE);
					ViewUtils.loadPlayIcon(FileBrowserFragment.this, playView);
				} else {
					playView.setVisibility(View.INVISIBLE);
				}
				updateCheckBox();
			}//end if
		}
	}

	/**
	 * List entry for a subfolder; folderState stays null until loadTask loads it from the
	 * model on the task runner or bind finds it cached.
	 */
	private class FolderItem extends ListItem {
		private final File folder;
		private NoMediaFolder folderState;
		Task loadTask = new Task() {
			@Override
			public void run() {
				folderState = fileModel.getFolder(folder);
			}
		};
		private TaskCallback eventListener = new TaskCallback() {
			@Override
			public void onTaskFinished(Task task) {
				if (loadTask == task) {
					taskRunner.removeListener(eventListener);
				}
			}
		};

		private FolderItem(File folderEntry) {
			super(ListItem.TYPE_FOLDER);
			this.folder = folderEntry;
		}
	}

	/**
	 * List entry for a plain file; its checked flag exists only for selection mode and is read by
	 * getSelectedItems.
	 */
	private class FileItem extends ListItem {
		private final File file;
		private boolean checked;

		boolean isChecked() {
			return checked;
		}

		/**
		 * Returns the entry itself when it is already a MediaFile, or otherwise a new MediaFile
		 * for the same absolute path with its state set from typeOf.
		 */
		MediaFile asFileEntry() {
			if (file instanceof MediaFile) {
				return (MediaFile) file;
			} else {
				MediaFile newFile = new MediaFile(file.getAbsolutePath());
				newFile.setState(MediaFile.typeOf(file));
				return newFile;
			}
		}

		void toggleChecked() {
			checked = !checked;
		}

		private FileItem(File fileEntry) {
			super(ListItem.TYPE_FILE);
			this.file = fileEntry;
		}

		void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	/**
	 * Native ad row that uses the scan log layout and is created for view type 5.
	 */
	private class ScanLogAdViewHolder extends AdRowHolder {

		ScanLogAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.ad_native_unified_scan_log);
		}
	}

	/**
	 * Native ad row used for the inline list ads that insertNativeAd adds.
	 */
	private class NativeAdViewHolder extends AdRowHolder {

		NativeAdViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.ad_native_list_item_unified);
		}
	}

	private class SpacerItem extends ListItem {

		private SpacerItem() {
			super(ListItem.TYPE_SPACER);
		}
	}

	/**
	 * Binds the native ad views once per ad: a rebind with the same item is skipped, and recycle
	 * clears currentAd so a reused holder binds again.
	 */
	private abstract class AdRowHolder extends BaseViewHolder {
		private AdItemBase currentAd;
		private UnifiedNativeHolder adView;

		AdRowHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
			super(inflater.inflate(layoutResId, parent, false));
			View adLayout = getRootView();
			UnifiedViewIdsBuilder idsBuilder = new UnifiedViewIdsBuilder();
			idsBuilder.setDefaultIds();
			adView = new UnifiedNativeHolder(adLayout, idsBuilder);
		}

		@Override
		void recycle() {
			currentAd = null;
			adView.clearImages();
		}

		@Override
		void bind(ListItem item, int position) {
			super.bind(item, position);
			if (currentAd != item) {
				currentAd = (AdItemBase) item;
				currentAd.getAdItem().bind(adView);
			}
		}
	}

	/**
	 * Base list entry that carries a NativeAdHolder together with the view type chosen by the subclass.
	 */
	private abstract static class AdItemBase extends ListItem {
		private final NativeAdHolder adItem;

		AdItemBase(NativeAdHolder adItem, int type) {
			super(type);
			this.adItem = adItem;
		}

		NativeAdHolder getAdItem() {
			return adItem;
		}
	}

	/**
	 * The type constants double as RecyclerView view types, and onCreateViewHolder maps each one
	 * to a holder class.
	 */
	private static class ListItem {
		private static final int TYPE_FILE = 1;
		private static final int TYPE_FOLDER = 2;
		private static final int TYPE_STORAGE = 3;
		private static final int TYPE_SPACER = 0;
		private static final int TYPE_AD = 4;
		private static final int TYPE_SCAN_LOG_AD = 5;
		private final int type;

		int getType() {
			return type;
		}

		private ListItem(int type) {
			this.type = type;
		}
	}

	/**
	 * Inline list ad entry; it always uses TYPE_AD.
	 */
	private static class AdItem extends AdItemBase {
		private final NativeAdHolder adItem;

		AdItem(NativeAdHolder adItem) {
			super(adItem, ListItem.TYPE_AD);
			this.adItem = adItem;
		}

		@Override
		NativeAdHolder getAdItem() {
			return adItem;
		}
	}

	private class StorageItem extends ListItem {
		private final StorageRoot storage;

		private StorageItem(StorageRoot storageInfo) {
			super(ListItem.TYPE_STORAGE);
			this.storage = storageInfo;
		}
	}

	/**
	 * The item count and view types come straight from displayItems, so every change to that list
	 * is followed by a call on this adapter before the next layout.
	 */
	private class FileListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		void refreshAll() {
			// Skips the call for an empty list and otherwise covers every row from 0 to size.
			if (!displayItems.isEmpty()) {
				notifyItemRangeChanged(0, displayItems.size());
			}
		}

		@Override
		public void onViewRecycled(BaseViewHolder holder) {
			super.onViewRecycled(holder);
			// Hands off to the holder's recycle, which for folder rows removes the listeners added
			// in bind.
			holder.recycle();
		}

		@Override
		public int getItemViewType(int position) {
			return displayItems.get(position).getType();
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseViewHolder vh = null;
			LayoutInflater inflater = getLayoutInflater();
			switch (viewType) {
				case ListItem.TYPE_FOLDER:
					vh = new FolderViewHolder(inflater, parent);
					break;
				case ListItem.TYPE_FILE:
					vh = new FileViewHolder(inflater, parent);
					break;
				case ListItem.TYPE_STORAGE:
					vh = new StorageViewHolder(inflater, parent);
					break;
				case ListItem.TYPE_SPACER:
					vh = new DividerViewHolder(inflater, parent);
					break;
				case ListItem.TYPE_AD:
					vh = new NativeAdViewHolder(inflater, parent);
					break;
				case ListItem.TYPE_SCAN_LOG_AD:
					vh = new ScanLogAdViewHolder(inflater, parent);
					break;
				default:
					// Any type outside the ListItem constants is a programming error and throws.
					throw new IllegalArgumentException("bad view type?");
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			ListItem data = displayItems.get(position);
			holder.bind(data, position);
		}

		@Override
		public int getItemCount() {
			return displayItems.size();
		}
	}

	/**
	 * Keeps the position from the last bind so folder rows can redraw themselves at the same
	 * index.
	 */
	private static abstract class BaseViewHolder extends ItemViewHolder {
		int position;

		BaseViewHolder(View view) {
			super(view);
		}

		void bind(final ListItem item, int position) {
			this.position = position;
		}

		abstract void recycle();
	}

	/**
	 * Explains the SD card request first and calls requestAccess only on the positive button; the
	 * result comes back through onGrantResult. Does nothing without an activity.
	 */
	private void requestSdcardAccess(final File rootFolder) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		new MaterialAlertDialogBuilder(activity)
				.setCancelable(true)
				.setTitle(R.string.permissions_sdcard_request_title)
				.setMessage(R.string.permissions_sdcard_request_message)
				.setPositiveButton(R.string.permissions_sdcard_request_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							AppController.INSTANCE.storageManager.requestAccess(rootFolder, activity, 1);
						}
					}

				})
				.show();
	}

	/**
	 * Fans a model change out to the fragment's refresh listener and to every bound folder row's
	 * listener.
	 */
	private void notifyFileChanged(File folderEntry, boolean hidden) {
		for (FolderChangeListener changedListener :fileChangeListeners.getItems()) {
			changedListener.onFolderChanged(folderEntry, hidden);
		}
	}

	/**
	 * Explains what a .nomedia file is, adding the tips drawable when one is available; does
	 * nothing without an activity.
	 */
	private void showNomediaInfoDialog() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity)
				.setCancelable(true)
				.setTitle(R.string.nomedia_file)
				.setMessage(R.string.tips_what_is_a_nomedia_file)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Drawable imgDrawable = ViewUtils.getTipsDrawable(activity);
		if (imgDrawable != null) {
			dialogBuilder.setIcon(imgDrawable);
		}
		dialogBuilder.show();
	}

	private void showDeleteConfirmDialog() {
		if (!isAdded()) {
			return;
		}
		final Folder selected = getSelectedItems();
		// No prompt appears when nothing is checked; the title includes the count and the positive
		// button passes the same Folder to deleteItems.
		if (selected != null && selected.getFileCount() > 0) {
			new MaterialAlertDialogBuilder(getActivity())
					.setCancelable(true)
					.setTitle(getString(R.string.delete_confirm_title, selected.getFileCount()))
					.setMessage(R.string.delete_confirm_message)
					.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteItems(selected);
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
	}

	/**
	 * Never returns null: it builds a Folder at the current path containing every checked
	 * FileItem, and an empty list gives an empty Folder.
	 */
	private Folder getSelectedItems() {
		Folder filteredFiles = new Folder(fileModel.getCurrentFolder().getFolder().getPath());
		if (displayItems.isEmpty()) {
			return filteredFiles;
		}
		for (ListItem item :displayItems) {
			if (item instanceof FileItem) {
				final FileItem fileData = (FileItem) item;
				if (fileData.isChecked()) {
					filteredFiles.addFile(fileData.asFileEntry());
				}
			}
		}
		return filteredFiles;
	}

	private void showNomediaTip(File folder) {
		if (!isAdded()) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		if (!AppController.INSTANCE.appInfo.isFirstRun()) {
			return;
		}
		// The text is chosen by the folder's current hidden state and names the folder, and the
		// media store line is appended on a new line.
		Folder content = fileModel.getFolder(folder).getTracker();
		StringBuilder tips = new StringBuilder();
		String folderName = content.getRootFile().getName();
		if (content.isHidden()) {
			tips.append(getString(R.string.folder_set_to_nomedia_on_tips, folderName));
		} else {
			tips.append(getString(R.string.folder_set_to_nomedia_off_tips, folderName));
		}
		tips.append("\n").append(getString(R.string.media_store_refresh_immediately));
		CustomSnackbar snackbar = CustomSnackbar.make(findView(R.id.file_list_container), tips.toString(), 4000);
		// The snackbar stays for 4000 and its action turns off further tips through appInfo.
		snackbar.setAction(R.string.common_no_remind_again, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppController.INSTANCE.appInfo.markFirstRunDone();
			}
		});
		snackbar.show();
	}
}
