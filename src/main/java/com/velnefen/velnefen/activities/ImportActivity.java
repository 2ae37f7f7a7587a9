package com.velnefen.velnefen.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import app.cache.model.Geocache;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.db.DatabaseWrapper;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.IntentGuard;
import app.cache.util.LocaleHelper;

import com.velnefen.velnefen.R;

import java.io.File;

public class ImportActivity extends BaseActivity {

    /**
     * Normalizes the code, then shows or fetches the cache. For the path "/gc12ab" the slash is
     * dropped and the case raised, giving "GC12AB". Codes of two characters or fewer and codes not
     * starting with GC are ignored. Exceptions are reported instead of thrown, so onCreate still
     * reaches finish.
     */
    private void openCacheByCode(String cacheCode) {

        try {
            MainApplication app = ((MainApplication) getApplication());
            // The length test runs before the leading slash is removed, so the slash counts toward
            // the three characters.
            if (cacheCode != null && cacheCode.length() > 2) {

                if (cacheCode.startsWith("/"))
                    cacheCode = cacheCode.substring(1);
                cacheCode = cacheCode.toUpperCase();

                Geocache cache;
                DatabaseWrapper database = app.getDatabase();
                if (cacheCode.startsWith("GC"))
                    cache = Geocache.findByGcCode(database, cacheCode);
                else
                    return;

                if (cache != null) {
                    Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    intent.setAction("show_cache");
                    intent.putExtra("cache_id", cache.getCacheId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // Cache is not stored locally yet: download it
                    MainService service = app.getService();
                    // The download is skipped without notice when the service is not bound yet or
                    // reports a blocked query.
                    if (service != null && !app.isQueryBlocked(this)) {

                        ErrorReporter.showErrorWithTitle(this, getRootView(), R.string.info_wait, R.string.info_downloading);
                        Query searchCaches = new Query(QueryType.RefreshCache);
                        searchCaches.setSearchType(Query.SearchType.CacheCodes);
                        searchCaches.setCacheCodes(cacheCode);
                        // The refresh for this single code fetches at most three logs and three
                        // trackable logs.
                        searchCaches.setMaxLogs(3);
                        searchCaches.setMaxTrackableLogs(3);
                        searchCaches.setEnabled(true);
                        service.startQuery(searchCaches);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportExceptionSimple(this, e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped through LocaleHelper before the framework attaches it, so
        // this activity's resource lookups go through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        IntentGuard.checkIntent(this, intent);
        Uri uri = intent.getData();

        // Hosts are compared exactly, so any other host, including geocaching.com without www,
        // falls through to the import branch.
        if (uri != null && uri.getHost() != null && uri.getHost().equals("coord.info"))
            openCacheByCode(uri.getPath());
        else if (uri != null && uri.getHost() != null && uri.getHost().equals("www.geocaching.com")) {
            String wp = uri.getQueryParameter("wp");
            // A geocaching.com link without a wp parameter leads to nothing but finish.
            if (wp != null)
                openCacheByCode(wp);
        } else if (intent.getData() != null) {
            String url = intent.getData().toString();
            boolean delete = false;
            // import_url takes file:// and http(s) only, so a file shared as content:// is first
            // copied to a temporary file with the extension of its display name
            if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    // When the provider returns no cursor or no row, the URI path stands in for
                    // the display name, so the extension comes from the path instead.
                    String name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
                    File temp = FileUtil.createTempFileInCache("import", FileUtil.getFileExtension(name));
                    FileUtil.copyUriToFile(this, uri, temp.getAbsolutePath());
                    url = "file://" + temp.getAbsolutePath();
                    delete = true;
                } catch (Exception e) {
                    // A failed copy leaves url as the original content URI and delete as false,
                    // and the import request is still sent.
                    ErrorReporter.reportExceptionSimple(this, e);
                }
            }
            Intent startService = new Intent(this, MainService.class);
            startService.putExtra("action", "import_url");
            startService.putExtra("url", url);
            // The delete flag is true only when the service receives the temporary copy made
            // above.
            startService.putExtra("delete", delete);
            startService(startService);
        }
        // finish runs on every path, so the activity closes right after dispatching.
        finish();
    }
}
