/*
 * Shows a browsable, filterable list of offline map folders and files, lets the user select files
 * and download them, and offers per-file download, update, delete and info actions through a
 * context menu. refreshEntries rebuilds the shared entries list from the current CacheFolder
 * (mapIndex) and the active Filter. It then makes EntryAdapter redraw and recomputes the selection
 * summary. The adapter, the click handlers and the summary code read and write entries under lock.
 * Downloads pass through startDownload, which checks the network and asks for confirmation when
 * not on Wi-Fi before giving the MapFileInfo objects to MapDownloader. The dialog observes the
 * application's image store and rebuilds the list when an InteractionState notification reports
 * focus.
 */
package com.velnefen.velnefen.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.cache.util.DateUtils;
import app.cache.util.ErrorReporter;
import app.cache.util.NetworkChecker;

import app.state.InteractionState;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.map.CacheFolder;
import com.velnefen.velnefen.map.MapDownloader;
import com.velnefen.velnefen.map.MapFileInfo;

import d.e.h.i.g.g;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OfflineMapsDialog extends BaseDialog implements Observer  {
    /**
     * Decides which rows refreshEntries keeps: folders are tested with hasUnavailableFiles,
     * hasAvailableFiles or hasUpdates, and files with their own downloaded and update flags.
     */
    private enum Filter{
        All, Downloaded, NotDownloaded, OutOfSync
    }
    /**
     * One list row, either a folder (including the ".." row that points at the parent) or a map
     * file. downloaded and outOfSync are copied from the MapFileInfo when the list is rebuilt, so
     * they only change on the next refreshEntries.
     */
    private class MapEntry{
        String name;

        // Either folder or map is set
        CacheFolder folder;
        MapFileInfo map;
        /**
         * Set by the row checkbox or by select-all; only rows with a map count toward the summary
         * and toward downloads.
         */
        boolean selected;

        boolean downloaded;
        boolean outOfSync;
    }
    /**
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView nameText;
        public TextView dateText;
        public TextView sizeText;
        TextView oldDateText;
        TextView oldSizeText;
        CheckBox checkBox;
    }
    public class EntryAdapter extends BaseAdapter {
        private final Context context;

        EntryAdapter(Context cx)
        {
            context = cx;
        }
        /**
         * Copies the checkbox state into the entry and recomputes the summary, so the download
         * button and the select-all icon follow each tap.
         */
        private void setEntryChecked(MapEntry entry, View view)
        {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_select);
            entry.selected = checkBox.isChecked();
            updateSelectionSummary();
        }
        /**
         * Folders come first, with ".." getting the up icon. A map that is both downloaded and out
         * of sync shows the dirty icon, because outOfSync is tested before downloaded.
         */
        int getIconRes(MapEntry entry)
        {
            if (entry.folder != null)
                return entry.name.equals("..") ? R.drawable.icon_folder_up : R.drawable.icon_folder;
            return entry.outOfSync ? R.drawable.icon_offlinemap_dirty : entry.downloaded ? R.drawable.icon_offlinemap_downloaded : R.drawable.icon_offlinemap;
        }
        @Override
        public int getCount() {
           // Locked because refreshEntries clears and refills entries, and a count read
           // mid-rebuild would not match the items.
           synchronized (lock)
           {
               return entries.size();
           }
        }

        @Override
        public Object getItem(int index) {
            synchronized (lock) {
                return entries.get(index);
            }
        }

        @Override
        public long getItemId(int index) {
            // Ids are just positions, so they change every time the list is rebuilt.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;
            // A null view means the list has no row to recycle, so one is inflated and its holder
            // is stored in the tag for later reuse.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.offlinemap_row, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.image_type);
                holder.nameText = (TextView) view.findViewById(R.id.text_name);
                holder.dateText = (TextView) view.findViewById(R.id.text_date);
                holder.sizeText = (TextView) view.findViewById(R.id.text_size);
                holder.oldDateText = view.findViewById(R.id.text_date_old);
                holder.oldSizeText = view.findViewById(R.id.text_size_old);
                holder.checkBox = view.findViewById(R.id.checkbox_select);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            synchronized (lock) {
                // If the list shrank after getCount was read, the row view is returned as it is
                // instead of failing on get().
                if (index < entries.size()) {
                    MapEntry entry = (MapEntry) entries.get(index);
                    holder.icon.setImageResource(getIconRes(entry));
                    holder.nameText.setText(entry.name);
                    // The listener is attached before setChecked. Setting the state in code does
                    // not fire an OnClickListener, so rebinding a recycled row cannot change
                    // another entry's selection. The lambda captures this row's entry.
                    holder.checkBox.setOnClickListener(v -> setEntryChecked(entry, v));
                    holder.checkBox.setChecked(entry.selected);
                    // Folder rows hide the checkbox and all date and size views; map rows show the
                    // main pair and, only when out of sync, the second pair.
                    if (entry.folder != null) {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.dateText.setVisibility(View.GONE);
                        holder.sizeText.setVisibility(View.GONE);
                        holder.oldDateText.setVisibility(View.GONE);
                        holder.oldSizeText.setVisibility(View.GONE);
                    } else {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.dateText.setVisibility(View.VISIBLE);
                        holder.sizeText.setVisibility(View.VISIBLE);
                        if (entry.outOfSync) {
                            holder.oldDateText.setVisibility(View.VISIBLE);
                            holder.oldSizeText.setVisibility(View.VISIBLE);

                            holder.dateText.setText(DateUtils.formatDate(entry.map.localSize));
                            holder.sizeText.setText(DateUtils.formatSize(entry.map.localTime,true));
                            holder.oldDateText.setText(DateUtils.formatDate(entry.map.remoteSize));
                            holder.oldSizeText.setText(DateUtils.formatSize(entry.map.remoteTime,true));
                        } else if (entry.downloaded) {
                            holder.oldDateText.setVisibility(View.GONE);
                            holder.oldSizeText.setVisibility(View.GONE);

                            holder.dateText.setText(DateUtils.formatDate(entry.map.remoteSize));
                            holder.sizeText.setText(DateUtils.formatSize(entry.map.remoteTime,true));
                        } else {
                            holder.oldDateText.setVisibility(View.GONE);
                            holder.oldSizeText.setVisibility(View.GONE);

                            holder.dateText.setText(DateUtils.formatDate(entry.map.localSize));
                            holder.sizeText.setText(DateUtils.formatSize(entry.map.localTime,true));
                        }
                    }
                }
                return view;
            }
        }
    }
    /**
     * Folder whose contents are listed; onEntryClick replaces it when a folder row is tapped.
     */
    private CacheFolder mapIndex;
    private NetworkChecker connectivity;
    private ArrayList<MapEntry> entries;
    private ListView listView;
    private ImageButton selectAllButton;
    private Button downloadButton;
    private TextView selectedSizeLabel;
    private TextView currentFolderLabel;
    private Filter filter;
    /**
     * Mirrors the select-all icon; updateSelectionSummary recomputes it from the actual selection
     * counts.
     */
    private boolean allSelected;
    /**
     * Guards every access to entries, which the adapter, the click handlers and refreshEntries
     * share.
     */
    private final Object lock = new Object();

    /**
     * Does nothing without a context. If waitForNetwork(false) returns false, it shows the offline
     * error and stops. On Wi-Fi it downloads at once. Otherwise it shows a confirmation that
     * cannot be cancelled by tapping outside, so the user must press OK or Cancel.
     */
    private void startDownload(ArrayList<MapEntry> entries)
    {
        Context context = getContext();
        if (context != null)
        {
            if (!connectivity.waitForNetwork(false))
            {
                ErrorReporter.showError(getContext(),getView(),R.string.error_offline);
                return;
            }
            if (connectivity.isWifiConnected())
                downloadMaps(entries);
            else
            {
                StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getContext());
                alert.setIcon(R.drawable.icon_download);
                alert.setTitle(R.string.label_offlinemaps_download);
                alert.setMessage(R.string.label_comfirm_no_wifi);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.button_ok, (dialog, which) -> confirmedDownload(entries, dialog, which));
                alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
                alert.show();
            }
        }
    }
    /**
     * Folder rows carry no map and are skipped, so only files reach the downloader.
     */
    private void downloadMaps(ArrayList<MapEntry> entries)
    {
        ArrayList<MapFileInfo> maps = new ArrayList<>();
        for (MapEntry entry : entries)
        {
            if (entry.map != null)
                maps.add(entry.map);
        }
        MapDownloader downloader = new MapDownloader(application,maps);
        downloader.execute(getActivity());
    }
    /**
     * Runs on the UI thread because it updates views; callers on other threads post it with
     * runOnUiThread. It builds new MapEntry objects, so any selection is lost. For example, inside
     * a subfolder with filter Downloaded, one child folder where hasAvailableFiles is true, and
     * two files of which one is downloaded, the rows are "..", that folder and the downloaded
     * file.
     */
    @SuppressLint("SetTextI18n")
    private void refreshEntries()
    {
        synchronized (lock)
        {
            entries.clear();
            // The ".." row is added only when the current folder's path is non-empty, so the root
            // has no way up.
            if (mapIndex.path.length() != 0)
            {
                MapEntry entry = new MapEntry();
                entry.folder = mapIndex.parent;
                entry.name = "..";
                entries.add(entry);
            }
            for (CacheFolder f : mapIndex.subFolders)
            {

                if (filter == Filter.All
                || (filter == Filter.NotDownloaded && f.hasUnavailableFiles())
                || (filter == Filter.Downloaded && f.hasAvailableFiles())
                || (filter == Filter.OutOfSync && f.hasUpdates()))
                {
                    MapEntry entry = new MapEntry();
                    entry.folder = f;
                    entry.name = f.name;
                    entries.add(entry);
                }
            }
            for (MapFileInfo m : mapIndex.files)
            {
                boolean downloaded = m.isDownloaded();
                boolean outOfSync = m.isUpdateAvailable();
                if (filter == Filter.All
                        || (filter == Filter.NotDownloaded && !downloaded)
                        || (filter == Filter.Downloaded && downloaded)
                        || (filter == Filter.OutOfSync && outOfSync))
                {
                    MapEntry entry = new MapEntry();
                    entry.map = m;
                    entry.name = m.name;
                    entry.downloaded = downloaded;
                    entry.outOfSync = outOfSync;
                    entries.add(entry);
                }

            }
        }
        // View updates run after the lock is released and read the rebuilt list through the
        // adapter.
        currentFolderLabel.setText(mapIndex.getFullPath());
        EntryAdapter adapter = (EntryAdapter)listView.getAdapter();
        adapter.notifyDataSetChanged();
        updateSelectionSummary();
    }
    /**
     * Each filter change rebuilds the list at once.
     */
    private void setFilter(Filter filter)
    {
        this.filter = filter;
        refreshEntries();
    }
    /**
     * Reached from the no-Wi-Fi confirmation, after the network check has already passed.
     */
    private void confirmedDownload(ArrayList<MapEntry> entries, DialogInterface dialog, int which){
        downloadMaps(entries);
    }
    /**
     * Acts only when application.isSessionBusy() returns true. It returns true in every case to
     * mark the menu click as handled, and wraps the single entry in a list for startDownload.
     */
    private boolean onDownloadMenuItem(MapEntry entry, MenuItem item)
    {
        if (application != null && application.isSessionBusy())
        {
            try
            {
                ArrayList<MapEntry> entries = new ArrayList<>();
                entries.add(entry);
                startDownload(entries);
            }
            catch (Exception e)
            {
                ErrorReporter.showException(getContext(), getView(),e);
            }
        }
        return true;
    }
    /**
     * Second step of the toolbar flow: onDownloadClick confirms, then this runs the network check
     * and may ask again about Wi-Fi.
     */
    private void verifiedDownload(ArrayList<MapEntry> entries, DialogInterface dialog, int which)
    {
        startDownload(entries);
    }
    /**
     * Uses the same one-entry download path as onDownloadMenuItem, under the same session
     * condition.
     */
    private boolean onUpdateMenuItem(MapEntry entry, MenuItem item)
    {
        if (application != null && application.isSessionBusy())
        {
            try
            {
                ArrayList<MapEntry> entries = new ArrayList<>();
                entries.add(entry);
                startDownload(entries);
            }
            catch (Exception e)
            {
                ErrorReporter.showException(getContext(), getView(),e);
            }
        }
        return true;
    }
    /**
     * Called on a worker thread. On a successful delete it zeroes remoteSize and remoteTime and
     * posts a rebuild to the UI thread; if delete() returns false nothing changes.
     */
    private void deleteFile(MapEntry entry)
    {
        try
        {
            File file = new File(entry.map.url);
            if (file.delete())
            {
                entry.map.remoteSize = entry.map.remoteTime = 0;
                activity.runOnUiThread(() -> refreshEntries());
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.showException(getContext(), getView(),ex);
        }
    }
    /**
     * Starts the delete on a new thread, so file I/O stays off the UI thread.
     */
    private boolean onDeleteMenuItem(MapEntry entry, MenuItem item)
    {
        if (application != null && application.isSessionBusy())
        {
            Thread thread = new Thread(() ->{
                deleteFile(entry);
            });
            thread.start();
        }
        return true;
    }
    /**
     * Runs the calls on header in the order shown, then uses the result. A null result shows an
     * error dialog. Otherwise the message format gets six values: the entry name, three fields of
     * the result, and the first and last elements of info.f, which become empty strings when
     * info.f is null.
     */
    private boolean onInfoMenuItem(MapEntry entry, MenuItem item)
    {
        if (application != null && application.isSessionBusy())
        {
            d.e.h.i.g.e header = new d.e.h.i.g.e();
            header.l(entry.map.url);
            header.g();
            g info = header.k();
            header.a();
            if (info == null)
                ErrorDialog.showErrorRes(activity,R.string.label_offlinemaps_info_title,R.string.label_offlinemaps_show_out_of_sync);
            else
            {
                AlertDialog.Builder alert = new StyledAlertDialogBuilder(getContext());
                alert.setIcon(R.drawable.icon_offlinemap);
                alert.setTitle(R.string.label_offlinemaps_info_title);
                String format = getContext().getString(R.string.label_offlinemaps_info_details);
                alert.setMessage(String.format(format,entry.name,
                    info.b,
                    info.d,
                    info.e,
                    info.f != null ? String.valueOf(info.f[0]) : "",
                    info.f != null ? String.valueOf(info.f[info.f.length - 1]) : ""));
                alert.setPositiveButton(getContext().getString(R.string.button_ok), (dialog, which) -> dialog.dismiss());
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }
        return true;
    }
    /**
     * A folder row (including "..") opens that folder, rebuilds the list and clears select-all. A
     * map row opens the same context menu as a long press.
     */
    private void onEntryClick(AdapterView<?> parent, View view, int position, long id)
    {
        synchronized (lock) {
            MapEntry entry = (MapEntry)parent.getAdapter().getItem(position);
            if (entry.folder != null)
            {
                mapIndex = entry.folder;
                refreshEntries();
                setAllSelected(false);
            }
            else {
                listView.showContextMenuForChild(view);
            }
        }
    }
    /**
     * Copies the selected entries under lock, so a later rebuild does not change what gets
     * downloaded. With nothing selected, or when the session check fails, the button simply closes
     * the dialog.
     */
    private void onDownloadClick(View view)
    {
        ArrayList<MapEntry> selected = new ArrayList<>();
        synchronized (lock) {
            for (MapEntry entry : entries) {
                if (entry.selected)
                    selected.add(entry);
            }
        }
        if (selected.size() > 0 && application != null && application.isSessionBusy())
        {
            StyledAlertDialogBuilder alert = new StyledAlertDialogBuilder(getContext());
            alert.setIcon(R.drawable.icon_download);
            alert.setTitle(R.string.label_offlinemaps_download);
            alert.setMessage(R.string.label_offlinemaps_download_verify);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.button_ok, (dialog, which)-> verifiedDownload(selected,dialog,which));
            alert.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel());
            alert.show();
        }
        else
            dismiss();
    }
    /**
     * Adds items only for map rows. A file that is not downloaded gets Download only; a downloaded
     * file gets Update, Delete and Info, with ids 14 to 17 and order 1 to 4.
     */
    private void onCreateEntryMenu(ContextMenu menu,
                                   View view,
                                   ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MapEntry entry = entries.get(info.position);
        EntryAdapter adapter = (EntryAdapter)listView.getAdapter();
        if (entry != null && entry.map != null)
        {
            menu.setHeaderIcon(adapter.getIconRes(entry));
            menu.setHeaderTitle(entry.name);
            if (!entry.downloaded)
                menu.add(Menu.NONE, 14, 1, getContext().getString(R.string.menu_offlinemaps_download))
                    .setOnMenuItemClickListener(item ->onDownloadMenuItem(entry,item));
            if (entry.downloaded)
                menu.add(Menu.NONE, 15, 2, getContext().getString(R.string.menu_offlinemaps_update))
                .setOnMenuItemClickListener(item ->onUpdateMenuItem(entry,item));
            if (entry.downloaded)
                menu.add(Menu.NONE, 16, 3, getContext().getString(R.string.menu_offlinemaps_delete))
                .setOnMenuItemClickListener(item ->onDeleteMenuItem(entry,item));
            if (entry.downloaded)
                menu.add(Menu.NONE, 17, 4, getContext().getString(R.string.menu_offlinemaps_info))
                .setOnMenuItemClickListener(item ->onInfoMenuItem(entry,item));
        }
    }
    /**
     * Flips allSelected and applies it to map rows only. updateSelectionSummary then sets
     * allSelected again from the real counts, so the icon always matches the rows.
     */
    private void onSelectAllClick(View view)
    {
        if (application != null && application.isSessionBusy())
        {
            synchronized (lock) {
                setAllSelected(!this.allSelected);
                for (MapEntry entry : entries) {
                    if (entry.map != null)
                        entry.selected = allSelected;
                }
            }
            EntryAdapter adapter = (EntryAdapter)listView.getAdapter();
            adapter.notifyDataSetChanged();
            updateSelectionSummary();
        }
    }
    private void onCloseClick(View view)
    {
        dismiss();
    }
    /**
     * Keeps the flag and the button icon in step; every change of allSelected goes through here.
     */
    private void setAllSelected(boolean selected)
    {
       this.allSelected = selected;
       selectAllButton.setImageResource(allSelected ? R.drawable.icon_select : R.drawable.icon_unselect);
    }
    /**
     * Adds up entry.map.localTime over the selected map rows. The download button is enabled only
     * when that sum is above zero, so selecting only maps with a value of 0 keeps it disabled.
     * Select-all is on when selected equals total: with 3 maps and 3 selected it is on, and with
     * no map rows it is also on, since 0 equals 0.
     */
    @SuppressLint("SetTextI18n")
    private void updateSelectionSummary()
    {
        long size = 0;
        int selected = 0;
        int total = 0;
        synchronized (lock) {
            for (MapEntry entry : entries) {
                if (entry.map != null) {
                    ++total;
                    if (entry.selected) {
                        ++selected;
                        size += entry.map.localTime;
                    }
                }
            }
        }
        if (size > 0)
        {
            downloadButton.setEnabled(true);
            selectedSizeLabel.setText("(" + DateUtils.formatSize(size, true) + ")");
        }
        else {
            downloadButton.setEnabled(false);
            selectedSizeLabel.setText("");
        }
        setAllSelected(selected == total);
    }
    @Override
    protected boolean useLargeWindow()
    {
        return true;
    }
    /**
     * Throws if the application context is not MainApplication, and returns null after reporting
     * when there is no map index. Views and the adapter must be set before setFilter, because
     * refreshEntries uses listView's adapter, the labels, downloadButton and selectAllButton.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.offlinemaps_dialog, container, false);
        setIconAndTitleRes(R.drawable.icon_offlinemap,R.string.label_offlinemaps_title);
        if (getContext() == null || !(getContext().getApplicationContext() instanceof MainApplication))
            throw new IllegalArgumentException("No context");
        mapIndex = activity.getMapController().getRootGroup();
        if (mapIndex == null)
        {
            ErrorReporter.reportMessage(activity,application,"Map index not found");
            dismiss();
            return null;
        }
        connectivity = new NetworkChecker(application);
        currentFolderLabel = (TextView)view.findViewById(R.id.label_current_folder);
        listView = (ListView)view.findViewById(R.id.list_entry);
        Spinner filterSpinner = (Spinner)view.findViewById(R.id.spinner_selection);
        selectAllButton = (ImageButton)view.findViewById(R.id.button_select_all);
        selectedSizeLabel = (TextView)view.findViewById(R.id.label_selectedsize);
        Button closeButton = (Button)view.findViewById(R.id.button_close);
        downloadButton = (Button)view.findViewById(R.id.button_download);
        selectedSizeLabel.setText("");

        entries = new ArrayList<>();
        EntryAdapter adapter = new EntryAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setClickable(true);

        // The list opens showing only maps that are not downloaded, and folders that have such
        // files.
        setFilter(Filter.NotDownloaded);

        listView.setOnItemClickListener((parent, view1, position, id) ->  onEntryClick(parent,view1,position,id));
        listView.setOnCreateContextMenuListener((menu1, view1, menuInfo) ->onCreateEntryMenu(menu1,view1,menuInfo));
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner positions 0 to 3 map to All, Downloaded, NotDownloaded and OutOfSync;
                // any other position is ignored.
                switch(position)
                {
                    case 0:
                        setFilter(Filter.All);
                        break;
                    case 1:
                        setFilter(Filter.Downloaded);
                        break;
                    case 2:
                        setFilter(Filter.NotDownloaded);
                        break;
                    case 3:
                        setFilter(Filter.OutOfSync);
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        selectAllButton.setOnClickListener(v -> onSelectAllClick(v));
        closeButton.setOnClickListener((v)->onCloseClick(v));
        downloadButton.setOnClickListener((v)->onDownloadClick(v));

        // Paired with deleteObserver in onDestroy so the store stops calling a destroyed dialog.
        application.getImageStore().addObserver(this);
        return view;
    }
    @Override
    public void onDestroy()
    {
        application.getImageStore().deleteObserver(this);
        super.onDestroy();
    }
    /**
     * May be called from any thread. Only an InteractionState that reports focus triggers a
     * rebuild, which is posted to the UI thread; other observables are ignored.
     */
    @Override
	public void update(Observable observable, Object data)
    {
        Activity activity = getActivity();
		if (observable != null && activity != null && observable instanceof InteractionState)
		{
			InteractionState state = (InteractionState) observable;
			if(state.isFocused())
                activity.runOnUiThread(() -> refreshEntries());
		}
    }
}
