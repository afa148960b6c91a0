/*
 * Builds the side menu as a RecyclerView list and carries out each entry's action: switching
 * between the folder-list and file-browser pages, rating, sharing, feedback, help and privacy.
 * Opening the file browser spends one unit of the shared scan quota. With no quota left, a dialog
 * offers a rewarded video ad, and the awaitingAd flag ties the ad callbacks and the app-wide
 * session listener together so that a later quota change opens the browser once. Listeners are
 * registered in onViewCreated and removed in onDestroyView, while the items and adapter are built
 * in onActivityCreated.
 */
package app.filebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatec.nomedia.R;

import java.util.ArrayList;
import java.util.List;

import app.analytics.EventLogger;
import app.base.Event;
import app.core.AppController;
import app.core.SessionListener;
import app.core.SessionListenerAdapter;
import app.image.ViewUtils;
import app.io.IntentHelper;
import app.logging.DebugLog;
import app.nomedia.scan.ScanQuota;
import app.ui.ItemViewHolder;
import ads.nativead.EmptyAdListener;
import ads.nativead.RewardedVideoManager;

public class MenuFragment extends MainActivityFragment {

    private TextView versionView;
    private RecyclerView recyclerView;

    private MenuAdapter adapter;

    /**
     * Everything the adapter shows, in display order; adapter positions index straight into this
     * list.
     */
    private final List<ListItem> menuItems = new ArrayList<>();
    /**
     * Entries whose selected flag follows the activity's current page; each of them also appears
     * in menuItems.
     */
    private final List<FileBrowserItem> selectableItems = new ArrayList<>();

    private final MenuEntry adPlusItem = new AdPlusItem();
    /**
     * Kept as a field so the rewarded ad callbacks can turn its loading spinner on and off.
     */
    private final ProItem proItem = new ProItem();

    /**
     * Set when the user accepts the ad offer. It is cleared when a quota change opens the browser,
     * when the ad fails to load, or when event code 11 arrives. While it is set, a loaded ad is
     * shown at once and a load failure shows a toast.
     */
    private boolean awaitingAd = false;

    private final SessionListener playerListener = new SessionListenerAdapter() {
        @Override
        public void onEvent(Event event) {
            // Only code 11 changes state; code 1 and every other code are ignored.
            switch (event.code) {
                case 1:
                    break;
                case 11:
                    awaitingAd = false;
            }
        }

        @Override
        public void onQuotaChanged(boolean available, int count) {
            super.onQuotaChanged(available, count);

            // Opens the browser only for a quota change the user is waiting on. The flag is
            // cleared afterwards, so a later quota change does not open it again.
            if (available && awaitingAd) {
                openFileBrowser();
                awaitingAd = false;
            }

            // Redrawn on every quota change, so the pro entry's count and lock icon match the
            // current quota.
            adapter.notifyDataSetChanged();
        }
    };

    private final com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdClosed() {
            // The adapter is null until onActivityCreated, hence the null check.
            if (adapter != null && menuItems.contains(adPlusItem)) {
                menuItems.remove(adPlusItem);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAdLoaded() {
            if (adapter != null && menuItems.contains(adPlusItem)) {
            }
        }

    };

    /**
     * Callbacks from the rewarded video manager; both of them clear the pro entry spinner that
     * showRewardedAd turns on.
     */
    private final EmptyAdListener rewardedAdListener = new EmptyAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            super.onRewardedVideoAdLoaded();

            RewardedVideoManager manager = getMainActivity().getRewardedVideoManager();

            // If the loaded ad is ready and the user still waits, it is shown straight
            // away.
            if (manager.isReady() && awaitingAd) {
                manager.showAd();
            }

            proItem.setLoading(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            super.onRewardedVideoAdFailedToLoad(errorCode);

            // The fragment may already be detached; getContext() can then be null, so the toast is shown
            // only with a context.
            Context context = getContext();

            proItem.setLoading(false);
            adapter.notifyDataSetChanged();

            if (context != null && awaitingAd) {
                Toast.makeText(getContext(),
                        R.string.fb_pro_load_ad_fail,
                        Toast.LENGTH_LONG).show();
            }

            // Runs on every load failure, whether or not the user was waiting.
            AppController.INSTANCE.mediaObserver.restoreOne();

            awaitingAd = false;
        }
    };

    private Activity requireHostActivity() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        versionView = findView(R.id.version_name);
        recyclerView = findView(R.id.menu_lstV);

        ImageView iconView = findView(R.id.icon_view);
        ViewUtils.setLauncherIcon(requireHostActivity(), iconView);

        // Registered here and removed in onDestroyView, so these callbacks only arrive while the
        // view exists.
        AppController.INSTANCE.addListener(playerListener);

        getMainActivity().getAdPlusManager().addListener(adListener);
        getMainActivity().getRewardedVideoManager().addListener(rewardedAdListener);
    }

    @SuppressLint("SetTextI18n")
    private void showVersion() {
        // Shows the app name, a space and the package's version name. A NameNotFoundException is
        // only logged and leaves the text as it was.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = packageManager
                        .getPackageInfo(activity.getPackageName(), 0);

                versionView.setText(getString(R.string.app_name) + " " + packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Marks the user as waiting first, so the load callbacks know to show the ad or report a
     * failure. A ready ad is shown at once. Otherwise a load starts, the pro entry shows its
     * spinner, and a short toast asks the user to wait.
     */
    private void showRewardedAd() {
        awaitingAd = true;

        RewardedVideoManager manager = getMainActivity().getRewardedVideoManager();

        if (manager.isReady()) {
            manager.showAd();
        } else {
            manager.loadAd();

            proItem.setLoading(true);
            adapter.notifyDataSetChanged();

            Toast.makeText(getActivity(),
                    R.string.fb_pro_loading_ad_tips,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        EventLogger.logSelectContent("menu_rate_cli");
        IntentHelper.openAppStore(requireHostActivity(), requireHostActivity().getPackageName());
    }

    private void sendFeedback() {
        EventLogger.logSelectContent("menu_feedback_cli");

        // The message/rfc822 type makes the chooser offer mail apps for this ACTION_SEND.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{"feedback@mail.example"});

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text));
        startActivity(Intent.createChooser(intent, getString(R.string.email_choose_send_app)));
    }

    private void shareApp() {
        EventLogger.logSelectContent("menu_share_cli");

        String chooserTitle = getString(R.string.share_choose_send_app);
        String subject = getString(R.string.share_subject);
        // The share link is appended after a space to the localized share text.
        String text = getString(R.string.share_text) + " " + "http://link.example/share";

        IntentHelper.shareText(getActivity(), null, chooserTitle, subject, text);
    }

    private void showAdPlus() {
        EventLogger.logSelectContent("menu_ad_plus_cli");
        getMainActivity().getAdPlusManager().show();
    }

    /**
     * When quota remains, each call switches to page 2 and then consumes one unit. With nothing
     * left, the pro offer dialog is shown instead.
     */
    private void openFileBrowser() {
        ScanQuota quota = AppController.INSTANCE.mediaObserver;

        if (quota.hasRemaining()) {
            selectMenu(2);
            quota.consume();
            EventLogger.logSelectContent("menu_file_browser_show");
        } else {
            showProIntroDialog();
        }
    }

    private void showProIntroDialog() {
        // Skips the dialog when isAdded() is false so no dialog is built for a fragment in that state.
        if (!isAdded()) {
            return;
        }

        // The dialog is cancelable. The negative button only dismisses it, and the positive button
        // starts the rewarded ad flow.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.requireHostActivity())
                .setCancelable(true).setTitle(R.string.fb_pro_intro_title).setMessage(R.string.fb_pro_intro_message).setNegativeButton(R.string.fb_pro_intro_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    dialog.dismiss();
                                }
                            }
                        }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showRewardedAd();
                }
            }
        }).show();
    }

    private void openFolderList() {
        // Page 1 is the same value as FileBrowserItem's mode for menu id 7, so the folder list
        // entry becomes the selected one.
        selectMenu(1);
    }

    private void openHelp() {
        EventLogger.logSelectContent("menu_help_cli");
        navigate(HelpFragment.class, null);
    }

    private void openPrivacyPolicy() {
        EventLogger.logSelectContent("menu_policy_cli");
        IntentHelper.openUrl(getContext(), "https://link.example/privacy");
    }

    /**
     * Sets selected on each entry whose mode equals the activity's page and clears it on the rest.
     * Example: page 2 selects the pro entry (menu id 8, mode 2) and clears the folder list entry
     * (mode 1).
     */
    private void updateSelection() {
        int selected = getMainActivity().getPage();

        for (FileBrowserItem item : selectableItems) {
            item.selected = (item.mode == selected);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppController.INSTANCE.removeListener(playerListener);
        getMainActivity().getAdPlusManager().removeListener(adListener);
        getMainActivity().getRewardedVideoManager().removeListener(rewardedAdListener);
    }

    /**
     * Does nothing when the page is already current. Otherwise it updates the activity's page,
     * refreshes the selected flags and the list, then dispatches event code 8 through the app
     * controller.
     */
    private void selectMenu(int selected) {
        if (getMainActivity().getPage() == selected) {
            return;
        }

        getMainActivity().setPage(selected);

        updateSelection();
        adapter.notifyDataSetChanged();

        AppController.INSTANCE.dispatchEvent(new Event(8));
    }

    /**
     * Common holder type, so the adapter can hold dividers and clickable rows in one list.
     */
    private abstract class BaseHolder extends ItemViewHolder {

        BaseHolder(View itemView) {
            super(itemView);
        }
    }

    private class DividerHolder extends BaseHolder {

        DividerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Clickable row: the whole row is the click target and forwards to the bound entry's
     * performAction.
     */
    private class MenuItemHolder extends BaseHolder implements View.OnClickListener {
        private MenuEntry item;
        TextView titleView;

        public MenuItemHolder(View itemView) {
            super(itemView);

            getRootView().setOnClickListener(this);

            titleView = findView(R.id.menu_title_view);
        }

        /**
         * Sets the title and a start-side icon, then tints the compound drawables. Rebinding also
         * replaces the entry that clicks go to.
         */
        void bind(MenuEntry item) {
            this.item = item;

            titleView.setText(item.titleRes);
            androidx.core.widget.TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(titleView, item.iconRes, 0, 0, 0);
            ViewUtils.tintCompoundDrawables(MenuFragment.this.getContext(), titleView);
        }

        @Override
        public void onClick(View v) {
            // The listener is registered only on the root view, so this check matches every click
            // it receives.
            if (v.equals(getRootView())) {
                item.performAction();
            }
        }
    }

    private class SelectableHolder extends MenuItemHolder {
        private SelectableItem selectableItem;

        SelectableHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(MenuEntry item) {
            super.bind(item);

            // The cast holds because view types 2 and 3 are only produced by SelectableItem
            // subclasses.
            this.selectableItem = (SelectableItem) item;
            titleView.setSelected(selectableItem.selected);
        }
    }

    private class AdHolder extends MenuItemHolder {
        public AdHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row for the file browser entry, adding a spinner, a remaining-count text and a lock or
     * unlock icon.
     */
    private class ProHolder extends SelectableHolder {
        private ProgressBar loadingView;

        private TextView proCountView;
        private ImageView proIconView;

        private ProItem menuItem;

        ProHolder(View itemView) {
            super(itemView);

            loadingView = findView(R.id.loading_view);
            proCountView = findView(R.id.pro_count_view);
            proIconView = findView(R.id.pro_icon_view);
        }

        @Override
        void bind(MenuEntry item) {
            super.bind(item);

            menuItem = (ProItem) item;

            // While an ad loads, only the spinner shows. Otherwise the count and icon show: with 3
            // uses left the row reads 3 next to the unlock icon, and with none the count is hidden
            // and the lock icon shows.
            if (menuItem.loading) {
                loadingView.setVisibility(View.VISIBLE);
                proCountView.setVisibility(View.INVISIBLE);
                proIconView.setVisibility(View.INVISIBLE);
            } else {
                loadingView.setVisibility(View.INVISIBLE);
                proCountView.setVisibility(View.VISIBLE);
                proIconView.setVisibility(View.VISIBLE);

                ScanQuota quota = AppController.INSTANCE.mediaObserver;

                if (quota.hasRemaining()) {
                    proCountView.setText(String.valueOf(quota.getRemaining()));
                    proIconView.setImageResource(R.drawable.ic_unlock);
                } else {
                    proCountView.setVisibility(View.INVISIBLE);
                    proIconView.setImageResource(R.drawable.ic_lock);

                }

                // Tints whichever icon was just set, so it must run after setImageResource.
                ViewUtils.tintDrawable(MenuFragment.this.getContext(), proIconView.getDrawable());
            }
        }
    }

    /**
     * Base of every list entry. Its type is the RecyclerView view type and picks both layout and
     * holder in MenuAdapter.
     */
    private abstract class ListItem {
        private final int type;

        ListItem(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }
    }

    private class DividerItem extends ListItem {
        DividerItem() {
            super(1);
        }
    }

    /**
     * Entry whose title, icon and action are chosen by menuId: 8 file browser, 7 folder list, 1
     * rate, 2 share, 3 feedback, 4 help, 5 privacy policy, 6 ad plus. Any other id throws.
     */
    private class MenuEntry extends ListItem {
        final int menuId;
        final int titleRes;
        final int iconRes;

        /**
         * A plain entry with view type 0.
         */
        MenuEntry(int menuId) {
            this(0, menuId);
        }

        MenuEntry(int type, int menuId) {
            super(type);

            this.menuId = menuId;

            switch (this.menuId) {
                case 8:
                    this.titleRes = R.string.title_text_file_browser;
                    this.iconRes = R.drawable.ic_file_browser;
                    break;
                case 7:
                    this.titleRes = R.string.title_text_folder_list;
                    this.iconRes = R.drawable.ic_view_list;
                    break;
                case 1:
                    this.titleRes = R.string.menu_text_rate;
                    this.iconRes = R.drawable.ic_rate;
                    break;
                case 2:
                    this.titleRes = R.string.menu_text_share;
                    this.iconRes = R.drawable.ic_share;
                    break;
                case 3:
                    this.titleRes = R.string.menu_text_feedback;
                    this.iconRes = R.drawable.ic_feedback;
                    break;
                case 4:
                    this.titleRes = R.string.menu_text_help;
                    this.iconRes = R.drawable.ic_help;
                    break;
                case 5:
                    this.titleRes = R.string.menu_text_privacy_policy;
                    this.iconRes = R.drawable.ic_info;
                    break;
                case 6:
                    this.titleRes = R.string.menu_text_ad_plus;
                    this.iconRes = R.drawable.ic_support_developer;
                    break;
                default:
                    throw new IllegalArgumentException("menu Id undefind.");
            }
        }

        void performAction() {
            // Uses the same ids as the constructor, so an unknown id would already have thrown
            // there.
            switch (menuId) {
                case 8:
                    EventLogger.logSelectContent("menu_file_browser_cli");
                    openFileBrowser();
                    break;
                case 6:
                    showAdPlus();
                    // falls through to the folder list
                case 7:
                    openFolderList();
                    break;
                case 1:
                    rateApp();
                    break;
                case 2:
                    shareApp();
                    break;
                case 3:
                    sendFeedback();
                    break;
                case 4:
                    openHelp();
                    break;
                case 5:
                    openPrivacyPolicy();
                    break;
                default:
                    throw new IllegalArgumentException("menu Id undefind.");
            }
        }
    }

    private class SelectableItem extends MenuEntry {
        boolean selected = false;

        SelectableItem(int type, int menuId) {
            super(type, menuId);
        }
    }

    /**
     * Entry tied to a page. Its mode is the page number it stands for and is compared with the
     * activity's page in updateSelection.
     */
    private class FileBrowserItem extends SelectableItem {
        private final int mode;

        /**
         * View type 2 by default; ProItem passes 3 instead.
         */
        FileBrowserItem(int menuId) {
            this(2, menuId);
        }

        FileBrowserItem(int type, int menuId) {
            super(type, menuId);

            // Only the two page ids are accepted: 8 maps to page 2 and 7 to page 1, and other ids
            // throw.
            switch (menuId) {
                case 8:
                    this.mode = 2;
                    break;
                case 7:
                    this.mode = 1;
                    break;
                default:
                    throw new IllegalArgumentException("bad menu Id.");
            }
        }
    }

    /**
     * The file browser entry, given view type 3 so it gets the ProHolder layout; its loading flag
     * drives that holder's spinner.
     */
    private class ProItem extends FileBrowserItem {

        private boolean loading = false;

        ProItem() {
            super(3, 8);
        }

        void setLoading(boolean loading) {
            this.loading = loading;
        }
    }

    /**
     * Ad plus entry with menu id 6, shown with view type 4.
     */
    private class AdPlusItem extends MenuEntry {
        AdPlusItem() {
            super(4, 6);
        }
    }

    private class MenuAdapter extends RecyclerView.Adapter<BaseHolder> {

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder;
            LayoutInflater inflater = MenuFragment.this.getLayoutInflater();

            switch (viewType) {
                case 0:
                    holder = new MenuItemHolder(
                            inflater.inflate(R.layout.menu_item_layout, parent, false));
                    break;
                case 1:
                    holder = new DividerHolder(
                            inflater.inflate(R.layout.menu_divider_layout, parent, false));
                    break;
                case 2:
                    holder = new SelectableHolder(
                            inflater.inflate(R.layout.menu_select_item_layout, parent, false));
                    break;
                case 3:
                    holder = new ProHolder(
                            inflater.inflate(R.layout.menu_file_browser_item_layout, parent, false));
                    break;
                case 4:
                    holder = new AdHolder(
                            inflater.inflate(R.layout.menu_ad_item_layout, parent, false));
                    break;
                default:
                    throw new IllegalArgumentException("bad view type?");
            }

            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return menuItems.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return menuItems.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            ListItem item = menuItems.get(position);

            // Dividers (type 1) have nothing to bind. Every other type is built as a
            // MenuItemHolder subclass, so the cast holds.
            switch (item.getType()) {
                case 0:
                case 2:
                case 3:
                case 4:
                    ((MenuItemHolder) holder).bind((MenuEntry) item);
                    break;
                case 1:
                    break;
                default:
                    throw new IllegalArgumentException("bad view type?");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the list once the activity exists: first the two page entries, marked for the
        // current page, then a divider and five plain entries, eight rows in all. The adapter is
        // attached only after the list is filled.
        super.onActivityCreated(savedInstanceState);

        showVersion();

        selectableItems.add(new FileBrowserItem(7));
        selectableItems.add(proItem);

        updateSelection();

        menuItems.addAll(selectableItems);
        menuItems.add(new DividerItem());
        menuItems.add(new MenuEntry(1));
        menuItems.add(new MenuEntry(2));
        menuItems.add(new MenuEntry(3));
        menuItems.add(new MenuEntry(4));
        menuItems.add(new MenuEntry(5));

        adapter = new MenuAdapter();

        recyclerView.setAdapter(adapter);
        // The adapter's contents never change the RecyclerView's own size, so updates can skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
    }
}
