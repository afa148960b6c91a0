/*
 * Shows the scanned folders in two lists, a full list and a search-result list, and switches
 * between them through one view-state field with loading, no-permission, normal and search states.
 * Data arrives through a session listener registered with AppController in onActivityCreated: scan
 * callbacks add or update rows, a finished scan drops the footers and marks the data as loaded,
 * and a loaded-folders callback replaces the full list. Text typed in the toolbar SearchView goes
 * to MediaFilter, whose onResults fills the search list and enters the search state.
 * NomediaManager reports changed folders through onFolderUpdated, which re-sorts the lists,
 * forwards the change to registered listeners and may show a tip. Runnables held in pendingTasks
 * run only when a grant result arrives, and onDestroyView unregisters the listener and stops both
 * presenters.
 */
package app.filebrowser;

import ads.nativead.AdSlot;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchView.OnCloseListener;
import androidx.appcompat.widget.SearchView.OnQueryTextListener;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.analytics.EventLogger;
import app.base.Event;
import app.collection.ArrayItemStore;
import app.collection.ItemStore;
import app.core.AppController;
import app.core.MediaFilter;
import app.core.MediaFilter.FilterListener;
import app.core.NomediaManager;
import app.core.NomediaManager.FolderListener;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.files.Folder;
import app.files.FolderHolder;
import app.image.ViewUtils;

import com.bumptech.glide.request.RequestOptions;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvatec.nomedia.R;
import com.renvatec.nomedia.view.CustomSnackbar;
import com.renvatec.nomedia.view.MenuInfoConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class FolderListFragment extends MainActivityFragment implements FolderListener, FilterListener, OnClickListener, MarkerInterface {

	public final static String TAG = FolderListFragment.class.getName();

	/**
	 * Set to false when loadFolders starts a scan and to true by onScanFinished; while false the
	 * lists show a footer and the empty view stays hidden even over an empty list.
	 */
	private boolean dataLoaded = false;

	private final RequestOptions errorImageOptions = RequestOptions.placeholderOf(R.drawable.error_img);
	/**
	 * Handed out through getPendingTasks, so callers add to this same list; onGrantResult runs its
	 * entries in order on a grant and empties it either way.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * Each entry receives every onFolderUpdated call, forwarded by notifyListeners after the lists
	 * have been re-sorted.
	 */
	private final ItemStore<FolderListener> listeners = new ArrayItemStore<>();

	private Toolbar toolbar;
	private NomediaManager folderPresenter;
	private MediaFilter searchPresenter;

	private FolderList allFolderAdapter;
	private FolderList searchFolderAdapter;
	private ProgressBar progressBar;
	private EmptyStateHolder noDataHolder;
	private FolderFilterHolder filterTagView;
	private SearchView searchView;

	/**
	 * A tag tap only changes the text in the search box; any search then follows from the
	 * SearchView's query text listener reacting to that change.
	 */
	private final FolderFilterHolder.TagClickListener filterListener = new FolderFilterHolder.TagClickListener() {
		@Override
		public void onTagClick(String text) {
			applySearchQuery(text);
		}
	};

	/**
	 * Registered in onActivityCreated and removed in onDestroyView, so these callbacks reach the
	 * fragment only between those two calls.
	 */
	private final SessionListener dataListener = new SessionListenerAdapter() {
		@Override
		public void onAdLoaded(String slotName, AdSlot adHolder) {
			// Both lists get every ad event; each FolderList was created with its own slot name,
			// "native_list" or "native_list_search".
			allFolderAdapter.onAdEvent(slotName, adHolder);
			searchFolderAdapter.onAdEvent(slotName, adHolder);
		}

		@Override
		public void onFolderScanned(boolean replaced, Folder folder) {
			// The full list takes every scanned folder: replaced picks an update of the existing
			// row, otherwise a new row is added.
			FolderList.FolderAdapter adapter = allFolderAdapter.getAdapter();
			if (replaced) {
				adapter.updateItem(folder);
			} else {
				adapter.addItem(folder);
			}

			// The search list changes only while search is shown and only for folders that match
			// the current query; a folder scanned while search is off reaches the search list only
			// with the next onResults.
			if (viewState == VIEW_STATE_SEARCH) {
				FolderList.FolderAdapter searchAdapter = searchFolderAdapter.getAdapter();
				if (searchPresenter.matchesQuery(folder)) {
					if (replaced) {
						searchAdapter.updateItem(folder);
					} else {
						searchAdapter.addItem(folder);
					}
				}
			}
		}

		@Override
		public void onScanFinished(List<Folder> folders) {
			// A finished scan counts as load completion, so later state changes can show the empty view.
			dataLoaded = true;
			// Both footers go, because the search list shows one too when search is entered before
			// loading ends.
			allFolderAdapter.removeFooter();
			searchFolderAdapter.removeFooter();
		}

		@Override
		public void onPermissionResult(boolean granted) {
			// Runs whether or not the permission was granted; loadFolders checks the permission
			// again and picks the loading or the no-permission state.
			loadFolders();
		}

		/**
		 * 授权成功时执行排队的任务，否则丢弃。
		 */
		@Override
		public void onGrantResult(boolean granted) {
			if (granted) {
				for (Runnable task : pendingTasks) {
					task.run();
				}
			}
			// Cleared on both outcomes, so tasks queued for one request don't run on a later
			// grant.
			pendingTasks.clear();
		}

		@Override
		public void onEvent(Event event) {
			switch (event.code) {
				case 9:
					// The payload must be an Object[] whose second element is a boolean; the casts
					// throw otherwise. Re-sorting happens only when that flag is true and the
					// activity reports page 2.
					Object[] payload = (Object[]) event.payload;
					boolean changed = (boolean) payload[1];
					if (changed && getMainActivity().getPage() == 2) {
						allFolderAdapter.getAdapter().sortItems();
						allFolderAdapter.getAdapter().refreshItems();
						if (viewState == VIEW_STATE_SEARCH) {
							searchFolderAdapter.getAdapter().sortItems();
							searchFolderAdapter.getAdapter().refreshItems();
						}
					}
					break;
				case 12:
				case 13:
					// Codes 12 and 13 redraw the rows without re-sorting them.
					allFolderAdapter.getAdapter().refreshItems();
					if (viewState == VIEW_STATE_SEARCH) {
						searchFolderAdapter.getAdapter().refreshItems();
					}
					break;
				case 16:
					// The payload must be a FolderHolder; its folder goes to removeFileFromItem on
					// the full list and, during search, on the search list.
					FolderHolder holder = (FolderHolder) event.payload;
					allFolderAdapter.getAdapter().removeFileFromItem(holder.getFolder());
					if (viewState == VIEW_STATE_SEARCH) {
						searchFolderAdapter.getAdapter().removeFileFromItem(holder.getFolder());
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onPathChanged(String path) {
			// The footer shows the path being scanned; the search list's footer is updated only
			// while search is shown.
			allFolderAdapter.setFooterText(path);
			if (viewState == VIEW_STATE_SEARCH) {
				searchFolderAdapter.setFooterText(path);
			}
		}

		@Override
		public void onFoldersLoaded(List<Folder> folders) {
			// Loaded folders replace the full list and the rows' loaded flags are cleared right
			// after, so each row loads its state again.
			allFolderAdapter.getAdapter()
					.setItems(AppController.INSTANCE.scanService.getFoldersCopy());
			allFolderAdapter.getAdapter().clearLoadedFlags();
			// Leaves the loading state; if the view is already normal the early return in
			// setViewState skips the refresh, and if it was in search the normal branch clears the
			// query.
			setViewState(VIEW_STATE_NORMAL);
		}
	};

	/**
	 * 通知所有观察者，文件夹已更新。
	 */
	private void notifyListeners(Folder folder, boolean userClick) {
		for (FolderListener listener : listeners.getItems()) {
			listener.onFolderUpdated(folder, userClick);
		}
	}

	/**
	 * Starts at 0, which matches none of the constants below, so the first setViewState call
	 * always runs its switch.
	 */
	private int viewState;
	private static final int VIEW_STATE_SEARCH = 2;
	private static final int VIEW_STATE_NORMAL = 1;
	private static final int VIEW_STATE_LOADING = 3;
	private static final int VIEW_STATE_NO_PERMISSION = 4;

	/**
	 * Returns early when the state is unchanged, so a branch runs only on a real change, and an
	 * unknown value throws; onResults sets viewState to normal by hand so the search branch runs
	 * again for each new result.
	 */
	private void setViewState(int state) {
		if (viewState == state) {
			return;
		}
		viewState = state;
		switch (viewState) {
			case VIEW_STATE_SEARCH:
				progressBar.setVisibility(View.INVISIBLE);
				allFolderAdapter.hideList();
				searchFolderAdapter.showList();
				// While the scan is still running the search list shows the footer, and the empty
				// view stays hidden by the check below.
				if (!dataLoaded) {
					searchFolderAdapter.showFooter();
				}

				searchFolderAdapter.getAdapter().refreshItems();
				// Scrolls to the top only when there are rows to scroll to.
				if (!searchFolderAdapter.getAdapter().isEmpty()) {
					searchFolderAdapter.getRecyclerView().smoothScrollToPosition(0);
				}
				if (dataLoaded && searchFolderAdapter.getAdapter().isEmpty()) {
					noDataHolder.setVisibility(View.VISIBLE);
				} else {
					noDataHolder.setVisibility(View.INVISIBLE);
				}
				break;
			case VIEW_STATE_NORMAL:
				// viewState is already normal at this point, so if clearing the text fires the
				// empty-query callback, its setViewState(VIEW_STATE_NORMAL) returns early instead
				// of entering this branch again.
				applySearchQuery("");
				showFilterTags(false);
				searchPresenter.cancel();

				progressBar.setVisibility(View.INVISIBLE);
				allFolderAdapter.showList();
				searchFolderAdapter.hideList();
				if (!dataLoaded) {
					allFolderAdapter.showFooter();
				}
				allFolderAdapter.getAdapter().refreshItems();
				if (dataLoaded && allFolderAdapter.getAdapter().isEmpty()) {
					noDataHolder.setVisibility(View.VISIBLE);
				} else {
					noDataHolder.setVisibility(View.INVISIBLE);
				}
				break;
			case VIEW_STATE_NO_PERMISSION:
				progressBar.setVisibility(View.INVISIBLE);
				allFolderAdapter.hideList();
				searchFolderAdapter.hideList();
				noDataHolder.setVisibility(View.VISIBLE);
				// The empty view is reused for the permission prompt; loadFolders restores its
				// text and hides the button once the permission is present.
				noDataHolder.noDataView.setText(R.string.permissions_external_storage_permission_request);
				noDataHolder.actionButton.setVisibility(View.VISIBLE);
				break;
			case VIEW_STATE_LOADING:
				progressBar.setVisibility(View.VISIBLE);
				allFolderAdapter.hideList();
				searchFolderAdapter.hideList();
				noDataHolder.setVisibility(View.INVISIBLE);
				break;
			default:
				throw new IllegalArgumentException("bad view state.");
		}
	}

	/**
	 * A null indicator drops the custom icon so the action bar falls back to its default up arrow;
	 * otherwise the tinted menu icon is shown. Does nothing without an action bar.
	 */
	private void updateNavigationIcon(ActionBar actionBar, boolean showBack) {
		if (actionBar != null) {
			if (showBack) {
				actionBar.setHomeAsUpIndicator((Drawable) null);
			} else {
				actionBar.setHomeAsUpIndicator(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_menu));
			}
		}
	}

	/**
	 * Installs this fragment's toolbar as the action bar each time it becomes active and
	 * invalidates the menu so onCreateOptionsMenu runs again, which inflates the menu only while
	 * isActiveInDelegate holds.
	 */
	@Override
	protected void onBecomeActive() {
		super.onBecomeActive();
		final AppCompatActivity activity = getAppCompatActivity();
		activity.setSupportActionBar(toolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			updateNavigationIcon(actionBar, false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.title_text_folder_list);
			setHasOptionsMenu(true);
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Back during search returns to the full list, but the superclass result still decides whether
	 * back is consumed.
	 */
	@Override
	protected boolean interceptsBack() {
		if (viewState == VIEW_STATE_SEARCH) {
			setViewState(VIEW_STATE_NORMAL);
		}

		return super.interceptsBack();
	}

	/**
	 * These package-private accessors return the fields themselves, so changes callers make act on
	 * this fragment's state; folderPresenter stays null until onActivityCreated.
	 */
	NomediaManager getFolderPresenter() {
		return folderPresenter;
	}

	ItemStore<FolderListener> getListeners() {
		return listeners;
	}

	RequestOptions getErrorImageOptions() {
		return errorImageOptions;
	}

	List<Runnable> getPendingTasks() {
		return pendingTasks;
	}

	/**
	 * dataListener is removed before the lists are torn down, so scan callbacks stop reaching
	 * them; the scan service's tasks are cancelled as well.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppController.INSTANCE.removeListener(dataListener);
		AppController.INSTANCE.scanService.cancelTasks();
		searchPresenter.detach();
		folderPresenter.shutdownExecutor();
		searchFolderAdapter.onDestroy();
		allFolderAdapter.onDestroy();
	}

	/**
	 * Skips when old and new text are both null or equal; with no SearchView yet, getSearchQuery
	 * gives null and nothing is set, e.g. applySearchQuery("") then passes both checks and does
	 * nothing.
	 */
	private void applySearchQuery(String newText) {

		String oldText = getSearchQuery();
		if (oldText == null && newText == null) {
			return;
		}
		if (oldText != null && oldText.equals(newText)) {
			return;
		}
		if (searchView != null) {
			searchView.setQuery(newText, false);
		}
	}

	/**
	 * Null until a SearchView is wired in setupSearchView, which happens only when the search menu
	 * item is selected.
	 */
	private String getSearchQuery() {
		if (searchView != null) {
			CharSequence text = searchView.getQuery();
			if (text != null) {
				return text.toString();
			}
		}
		return null;
	}

	private boolean isSearchVisible() {
		return searchView != null && searchView.getVisibility() == View.VISIBLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_folder_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolbar = findView(R.id.titleToolbar);

		// Each list wraps its own view and ad slot; "native_list" is the slot loadFolders asks the
		// scanner to load.
		allFolderAdapter = new FolderList(this,
				findView(R.id.all_folder_list_view),
				"native_list");

		searchFolderAdapter = new FolderList(this,
				findView(R.id.search_folder_list_view),
				"native_list_search");

		filterTagView = new FolderFilterHolder(
				findView(R.id.folder_filter_tag_layout), filterListener);

		// searchView is still null here, so isSearchVisible is false and this call hides the tags.
		showFilterTags(false);

		progressBar = findView(R.id.progress_bar_view);
		noDataHolder = new EmptyStateHolder(findView(R.id.no_data_layout));
		noDataHolder.actionButton.setOnClickListener(this);
	}

	private void showFilterTags(boolean showTag) {
		// Tags show only when asked for and the SearchView is visible; every other case removes
		// them from the layout with GONE.
		if (showTag && isSearchVisible()) {
			filterTagView.setVisibility(View.VISIBLE);
		} else {
			filterTagView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(noDataHolder.actionButton)) {
			// Asks for the permission with request code 1; the result returns through
			// onPermissionResult, which calls loadFolders again.
			AppController.INSTANCE.permissionsManager.requestPermission(getActivity(), 1);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is registered before loadFolders starts the scan, so the scan's callbacks
		// reach this fragment.
		AppController.INSTANCE.addListener(dataListener);
		EventLogger.logSelectContent("page_in_folder_list");
		folderPresenter = new NomediaManager(getActivity());
		folderPresenter.setListener(this);
		searchPresenter = new MediaFilter(getActivity());
		searchPresenter.setListener(this);
		loadFolders();
	}

	/**
	 * With the permission, resets the empty view, marks data as not loaded, shows the progress bar
	 * and starts a scan whose results come back through dataListener; without it, shows the
	 * no-permission prompt.
	 */
	private void loadFolders() {
		if (AppController.INSTANCE.permissionsManager.hasPermission()) {
			noDataHolder.noDataView.setText(R.string.common_no_data);
			noDataHolder.actionButton.setVisibility(View.GONE);
			dataLoaded = false;
			setViewState(VIEW_STATE_LOADING);
			AppController.INSTANCE.scanService.refresh();
			AppController.INSTANCE.scanner.loadNativeBanner("native_list");
		} else {
			setViewState(VIEW_STATE_NO_PERMISSION);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (getActivity() != null) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.cm_folder_item, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh_folder) {
			// The menu info must be a MenuInfoHolder; only Folder data is acted on, yet the item
			// counts as handled either way.
			MenuInfoConstraintLayout.MenuInfoHolder data = (MenuInfoConstraintLayout.MenuInfoHolder) item.getMenuInfo();
			Object object = data.getData();
			if (object instanceof Folder) {
				Folder folder = (Folder) object;

				folderPresenter.applyNomediaState(folder);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The same view returns early; a previous view loses all four listeners first, so it no longer
	 * drives this fragment.
	 */
	private void setupSearchView(SearchView searchView) {
		if (this.searchView == searchView) {
			return;
		}
		if (this.searchView != null) {
			this.searchView.setOnCloseListener(null);
			this.searchView.setOnSearchClickListener(null);
			this.searchView.setOnQueryTextListener(null);
			this.searchView.setOnQueryTextFocusChangeListener(null);
		}
		this.searchView = searchView;
		searchView.setQueryHint(getString(R.string.folder_list_search_hint));
		searchView.setOnCloseListener(new OnCloseListener() {

			@Override
			public boolean onClose() {
				setViewState(VIEW_STATE_NORMAL);
				showFilterTags(false);
				// Returning false lets the SearchView finish its own close handling.
				return false;
			}
		});

		searchView.setOnSearchClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the search icon reruns the search for text already left in the box.
				CharSequence query = searchView.getQuery();
				if (!TextUtils.isEmpty(query)) {
					runSearch(query.toString(), true);
				}
			}

		});

		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String query) {
				// Empty text means search was cleared, so the full list returns. Tag queries (#) run
				// only when isKnownFilter allows and then hide the keyboard; other text runs without
				// hiding it.
				if (TextUtils.isEmpty(query)) {
					setViewState(VIEW_STATE_NORMAL);
				} else {
					if (searchPresenter.isFilter(query)) {
						if (searchPresenter.isKnownFilter(query)) {
							runSearch(query, true);
						}
					} else {
						runSearch(query, false);
					}
				}
				// Returning true marks each text change as handled by this listener.
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				if (!TextUtils.isEmpty(query)) {
					runSearch(query, true);
				}
				return true;
			}
		});

		searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showFilterTags(true);
				} else {
					showFilterTags(false);
				}
			}

		});
	}

	/**
	 * Results come back through onResults; hideKeyboard is passed to the presenter and also hides
	 * the keyboard and drops focus here.
	 */
	private void runSearch(String query, boolean hideKeyboard) {
		searchPresenter.search(query, hideKeyboard);
		if (hideKeyboard) {
			ViewUtils.hideKeyboard(getActivity());
			if (searchView != null) {
				searchView.clearFocus();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search: {
				EventLogger.logSelectContent("title_search_cli");
				// The SearchView gets its listeners only on this first selection, so no search
				// callbacks exist before the search item is tapped.
				setupSearchView((SearchView) item.getActionView());
				return true;
			}
			case android.R.id.home:
				// The home button sends an Event with code 15 through AppController instead of
				// navigating here.
				AppController.INSTANCE.dispatchEvent(new Event(15));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isActiveInDelegate()) {
			inflater.inflate(R.menu.folder_list, menu);
		}
	}

	/**
	 * Returns without a dialog when the fragment is detached; the positive button requests access
	 * to the folder's root file with request code 1.
	 */
	void showSdcardPermissionDialog(Folder conflictFolder) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		new MaterialAlertDialogBuilder(activity).setCancelable(true)
				.setTitle(R.string.permissions_sdcard_request_title)
				.setMessage(R.string.permissions_sdcard_request_message)
				.setPositiveButton(R.string.permissions_sdcard_request_positive,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									AppController.INSTANCE
											.storageManager
											.requestAccess(conflictFolder.getRootFile(),
													activity, 1);
								}
							}
						}).show();
	}

	/**
	 * Runs only while attached and while appInfo reports a first run; the action marks the first
	 * run done, so later calls return early.
	 */
	private void showFolderTips(Folder folder) {
		if (!isAdded()) {
			return;
		}
		if (getActivity() == null) {
			return;
		}

		if (!AppController.INSTANCE.appInfo.isFirstRun()) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		String rootName = folder.getRootFile().getName();
		String tips;
		// rootName becomes the root file's name plus the path, e.g. root "0" and path
		// "/storage/emulated/0/Movies" give "0 (/storage/emulated/0/Movies) ".
		rootName += " (" + folder.getAbsolutePath() + ") ";
		// The hidden flag picks the on or off message; both add the media-store line after a
		// newline.
		if (folder.isHidden()) {
			tips = sb.append(getString(R.string.folder_set_to_nomedia_on_tips,
					rootName)).append("\n").append(getString(R.string.media_store_refresh_immediately)).toString();
		} else {
			tips = sb.append(getString(R.string.folder_set_to_nomedia_off_tips,
					rootName)).append("\n").append(getString(R.string.media_store_refresh_immediately)).toString();
		}
		CustomSnackbar snackbar = CustomSnackbar.make(findView(R.id.fragment_folder_list),
				tips, 4000);
		snackbar.setAction(R.string.common_no_remind_again, new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppController.INSTANCE.appInfo.markFirstRunDone();
			}
		});
		snackbar.show();
	}

	@Override
	public void onFolderUpdated(Folder folder, boolean userClick) {
		// Unchecks the folder and re-sorts the full list, plus the search list while search is
		// shown, before listeners are told; tips appear only for user clicks.
		folder.setChecked(false);
		allFolderAdapter.getAdapter().sortItems();
		allFolderAdapter.getAdapter().refreshItems();
		if (viewState == VIEW_STATE_SEARCH) {
			searchFolderAdapter.getAdapter().sortItems();
			searchFolderAdapter.getAdapter().refreshItems();
		}

		notifyListeners(folder, userClick);

		if (userClick) {
			showFolderTips(folder);
		}
	}

	@Override
	public void onResults(String query, List<Folder> folders)
	{
		// Results that arrive after the fragment is detached are dropped.
		if (!isAdded())
		{
			return;
		}
		searchFolderAdapter.getAdapter().setItems(folders);
		// Ads are released after the new rows are set.
		searchFolderAdapter.releaseAds();
		showFilterTags(false);
		// Setting the field directly skips the normal branch, so the query is kept; it only
		// defeats setViewState's early return, e.g. a second result while viewState is 2 becomes
		// 1, then 2 again, so the refresh and scroll run.
		viewState = VIEW_STATE_NORMAL;
		setViewState(VIEW_STATE_SEARCH);
	}
}
