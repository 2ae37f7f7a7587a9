/*
 * Shows saved mails in an expandable list, filled by a background search whose mode comes from the
 * "search" extra or the stored "search_mail" preference. applySearch sets the mode and header,
 * then SearchMailsTask loads mails off the UI thread into the shared searchState and, back on the
 * UI thread, builds a MailAdapter, updates the count label and expands the first group. The
 * context menu can open a mail, mark it read or delete it; deletion needs a confirmed dialog and
 * then runs DeleteMailsTask, which removes the row from the current adapter. onActivityCreated
 * wires the list listeners before calling deliver, so the first search starts only once the view
 * exists.
 */
package com.velnefen.velnefen.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.model.SavedMail;
import app.cache.ui.GroupedListAdapter;
import app.cache.ui.MailAdapter;
import app.cache.util.BackgroundTask;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.dialogs.StyledAlertDialogBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MailListFragment extends BaseExpandableListFragment implements app.cache.model2.MailListener {

    /**
     * Shared by the UI thread and both tasks: SearchMailsTask writes mails, sortOrder and
     * searchMenuId, which onPostExecute, the adapter and onPrepareOptionsMenu then read.
     */
    private final MailSearchState searchState = new MailSearchState();

    /**
     * Holds the fragment through a weak reference, so a pending search does not keep a destroyed
     * fragment alive; each callback fetches it again and does nothing if it is gone.
     */
    private static class SearchMailsTask extends BackgroundTask<Void, Void, Boolean> {

        WeakReference<MailListFragment> fragmentRef;

        SearchMailsTask(final MailListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.onItemPositionChanged(R.string.info_searchingmails);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                if (!fragment.isUnavailable()) {
                    try {
                        // Latest and Sender load the same mails, capped at
                        // settings.getSearchMax(), and differ only in the adapter sort order and
                        // which search menu item gets checked; Unknown empties the list and resets
                        // the menu id to 0.
                        switch (fragment.searchState.mode) {
                            case Latest:
                                fragment.searchState.mails = SavedMail.loadMails(fragment.settings.getSearchMax());
                                fragment.searchState.sortOrder = MailAdapter.MailSort.Date;
                                fragment.searchState.searchMenuId = R.id.menu_list_search_mails_latest;
                                break;
                            case Sender:
                                fragment.searchState.mails = SavedMail.loadMails(fragment.settings.getSearchMax());
                                fragment.searchState.sortOrder = MailAdapter.MailSort.Sender;
                                fragment.searchState.searchMenuId = R.id.menu_list_search_mails_sender;
                                break;
                            default:
                                fragment.searchState.mails.clear();
                                fragment.searchState.searchMenuId = 0;
                                break;
                        }
                        // Invalidating the options menu makes onPrepareOptionsMenu run again, so
                        // the newly stored searchMenuId is checked in the submenu.
                        if (fragment.getMainActivity() != null) {
                            fragment.getMainActivity().invalidateOptionsMenu();
                        }
                        return true;
                    } catch (Exception e) {
                        ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                ExpandableListView listView = fragment.getListView();
                // The fragment may have lost its view or activity while the search ran, so all of
                // these are checked again before the adapter is replaced.
                if (result && !fragment.isUnavailable() && fragment.hasView() && fragment.getMainActivity() != null && listView != null) {
                    final GroupedListAdapter<SavedMail> adapter = new MailAdapter(fragment.getMainActivity(), fragment.getListView(), fragment.database, fragment.settings, fragment.getMainActivity().getLayoutInflater(), fragment.searchState.mails, fragment.searchState.sortOrder);
                    final TextView textCount = (TextView) fragment.getViewById(R.id.label_count);
                    textCount.setText(fragment.settings.formatCount(fragment.searchState.mails.size()));
                    fragment.setListAdapter(adapter);
                    // Only the first group is opened; an empty result gives no groups and
                    // expandGroup is skipped.
                    if (adapter.getGroupCount() > 0) {
                        listView.expandGroup(0);
                    }
                }
                // Runs even when the search failed or the view is gone.
                fragment.onDeactivated();
            }
        }
    }

    /**
     * Deletes the single mail given to the constructor; the row is removed from the list in
     * onPostExecute on the UI thread.
     */
    private static class DeleteMailsTask extends BackgroundTask<SavedMail, Integer, Integer> {

        WeakReference<MailListFragment> fragmentRef;
        private final SavedMail mail;

        DeleteMailsTask(final MailListFragment fragment, SavedMail mailList) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.mail = mailList;
        }

        @Override
        protected void onPreExecute() {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.onItemPositionChanged(R.string.info_deletingfiles);
            }
        }

        @Override
        protected Integer doInBackground(final SavedMail... params) {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                if (!fragment.isUnavailable()) {
                    try {
                        mail.delete();
                    } catch (Exception e) {
                        ErrorReporter.reportException(fragment.getMainActivity(), fragment.app, e);
                    }
                }
            }
            // The result is not read by onPostExecute.
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            final MailListFragment fragment = this.fragmentRef.get();
            if (fragment != null && !fragment.isUnavailable() && fragment.hasView()) {
                fragment.onDeactivated();
                // Removes the mail from the adapter in place and takes the new count from the
                // adapter, so the list keeps its current grouping without a new search.
                final MailAdapter adapter = (MailAdapter) fragment.getListAdapter();
                adapter.removeItem(mail);
                adapter.notifyDataSetChanged();
                final TextView textCount = (TextView) fragment.getViewById(R.id.label_count);
                textCount.setText(fragment.settings.formatCount(adapter.getItemCount()));
            }
        }

    }

    /**
     * Search state kept between searches: the selected mode, the header text, the loaded mails,
     * their sort order and the id of the menu item to check.
     */
    private static class MailSearchState {

        private int searchMenuId;
        private MailSearchMode mode = MailSearchMode.Unknown;
        private String header;
        private ArrayList<SavedMail> mails = new ArrayList<>();
        private MailAdapter.MailSort sortOrder;

    }

    /**
     * A null command restores the last choice from the "search_mail" preference (default
     * "latest"), and a non-null command is saved there. For "sender" the header becomes the
     * select-mails title, " - ", then the sender-search title. An unknown value sets mode Unknown
     * and returns before the header or a search is touched.
     */
    private void applySearch(final String command) {
        String selectedSearch = command;
        if (selectedSearch == null) {
            selectedSearch = this.settings.getStringPref("search_mail", "latest");
        } else {
            this.settings.setStringPref("search_mail", selectedSearch);
        }
        switch (selectedSearch) {
            case "latest":
                this.searchState.header = this.getString(R.string.menu_list_search_mails_latest);
                this.searchState.mode = MailSearchMode.Latest;
                break;
            case "sender":
                this.searchState.header = this.getString(R.string.menu_list_search_mails_sender);
                this.searchState.mode = MailSearchMode.Sender;
                break;
            default:
                this.searchState.mode = MailSearchMode.Unknown;
                return;
        }
        this.searchState.header = this.getString(R.string.menu_list_select_mails) + " - " + this.searchState.header;
        final TextView header = (TextView) this.getViewById(R.id.label_header);
        header.setText(this.searchState.header);
        new SearchMailsTask(this).execute(getMainActivity());
    }

    @Override
    public void doDeactivate() {
        super.doDeactivate();
    }

    @Override
    public void notifyStatus(final boolean isActive) {
    }

    @Override
    public void doActivate() {
        super.doActivate();
    }

    @Override
    public void deliver(final Bundle extras) {
        // Bundles arriving before the view exists are ignored, because applySearch writes to the
        // header label.
        if (isViewCreated()) {
            String searchText = null;
            if (extras != null) {
                searchText = extras.getString("search");
            }
            applySearch(searchText);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        final ExpandableListView listView = getListView();
        if (listView == null) {
            return;
        }

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // The clicked child is resolved through the current MailAdapter, so a search must
                // have set the adapter before clicks arrive.
                final SavedMail mailToOpen = (SavedMail) ((MailAdapter) getListAdapter()).getChild(groupPosition, childPosition);
                try {
                    mailToOpen.open(getMainActivity());
                    ((MailAdapter) getListAdapter()).notifyDataSetChanged();
                    return true;
                } catch (IOException e) {
                    // Returning false on an IOException reports the click as unhandled to the
                    // list.
                    DebugLog.logException(this, e);
                    return false;
                }
            }
        });

        registerForContextMenu(listView);
        // Rows are resolved to mails when the menu is built; a long press on a row the adapter
        // cannot resolve gets no menu items.
        listView.setOnCreateContextMenuListener((menu, view, menuInfo) -> buildContextMenu(menu, view, menuInfo));

        // Called last, so the listeners are in place before the arguments, which may carry
        // "search", start the first search.
        deliver(getArguments());
    }

    private void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        final SavedMail mail = ((MailAdapter) getListAdapter()).getItemFromMenuInfo(info);
        if (mail == null) {
            return;
        }

        menu.setHeaderIcon(R.drawable.icon_mail);
        menu.setHeaderTitle(mail.getSubject());
        // Item ids 14, 15 and 16 must match the cases in onContextItemSelected; the third argument
        // fixes their order in the menu.
        menu.add(0, 14, 1, getString(R.string.menu_list_mail_open));
        MenuItem item = menu.add(0, 15, 2, getString(R.string.menu_list_mail_markasread));
        // Mark-as-read stays visible for a mail that is already read but cannot be chosen.
        if (mail.isRead()) {
            item.setEnabled(false);
        }
        menu.add(0, 16, 3, getString(R.string.menu_list_mail_delete));
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        if (isViewCreated() && isReady() && getMainActivity() != null) {
            // The mail is looked up again from the selected item, because the one found in
            // buildContextMenu is not kept.
            final SavedMail mail = ((MailAdapter) getListAdapter()).getItemFromMenu(item);
            switch (item.getItemId()) {
                case 14:
                    try {
                        mail.open(getMainActivity());
                        ((MailAdapter) getListAdapter()).notifyDataSetChanged();
                    } catch (IOException e) {
                        ErrorReporter.reportException(getMainActivity(), app, e);
                    }
                    return true;

                case 15:
                    try {
                        mail.markRead();
                        ((MailAdapter) getListAdapter()).notifyDataSetChanged();
                    } catch (IOException e) {
                        ErrorReporter.reportException(getMainActivity(), app, e);
                    }
                    // Breaks instead of returning, so after marking the mail read the item is also
                    // passed to super.onContextItemSelected.
                    break;

                case 16:
                    StyledAlertDialogBuilder deleteMailDialog = new StyledAlertDialogBuilder(getContext());
                    deleteMailDialog.setIcon(R.drawable.icon_mail);
                    deleteMailDialog.setTitle(R.string.label_mail_delete);
                    deleteMailDialog.setMessage(mail.getSubject());
                    // The dialog cannot be dismissed by back or an outside touch; OK starts the
                    // deletion and Cancel closes it without changes.
                    deleteMailDialog.setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, position) -> deleteMail(mail, dialog, position));
                    deleteMailDialog.setNegativeButton(R.string.button_cancel, (dialog, position) -> dialog.cancel());

                    deleteMailDialog.show();
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    private void deleteMail(final SavedMail mailToDelete, DialogInterface dialog, int position) {
        // Passes the activity and the mail to execute; the mail deleted is the one given to the
        // task constructor.
        new DeleteMailsTask(this, mailToDelete).execute(getMainActivity(), mailToDelete);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Runs only while the list tab is shown and a menu handler exists: the select and
        // mail-search items get true flags, the other-filter item false, then the mails entry and
        // the current search are checked.
        if (isReady() && this.navigator != null && this.navigator.isListTab() && this.menuHandler != null) {
            this.prepareMenuItems(menu, R.id.menu_list_select, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_search_mails, true, true);
            this.prepareMenuItems(menu, R.id.menu_list_filter_other, false, false);

            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_select, R.id.menu_list_select_mails);
            this.menuHandler.checkSubMenuItem(menu, R.id.menu_list_search_mails, this.searchState.searchMenuId);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (isViewCreated() && isReady()) {
            switch (item.getItemId()) {
                // The parent search item is consumed with no action; its children trigger the
                // actual searches.
                case R.id.menu_list_search_mails:
                    return true;

                // Each child search also saves its choice to the preference through applySearch.
                case R.id.menu_list_search_mails_latest:
                    applySearch("latest");
                    return true;

                case R.id.menu_list_search_mails_sender:
                    applySearch("sender");
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, @NonNull Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Whatever super.onCreateView returns is discarded; this fragment uses the expandable_list
        // layout.
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unknown is the starting mode and the fallback for unrecognised search values.
     */
    private enum MailSearchMode {
        Unknown, Latest, Sender
    }

}
