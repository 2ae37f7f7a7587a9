package com.velnefen.velnefen.dialogs;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.cache.db.CacheDatabaseHelper;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.FileUtil;
import app.cache.util.ThemeUtils;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Displays header info (version etc.) and help texts
 */
@SuppressWarnings({"ParameterCanBeLocal", "WeakerAccess"})
public class AboutDialog extends BaseDialog {
    // Set by showPage before the dialog is shown, and read when the view is created.
    private String pageName;
    private WebView webView;
    private int titleIcon2;

    private void close(@SuppressWarnings("UnusedParameters") final View parent) {
        dismiss();
    }

    /**
     * Load a page from the web_ + [name] + .html file found in the assets folder, inject the styles and show it in the web view.
     *
     * @param name The name of the page.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void loadPage(final String name) {
        if (null != getContext()) {
            final String filename = "web_" + name + ".html";
            String html;
            InputStream in = null;

            try {
                in = getContext().getAssets().open(filename);
                html = FileUtil.readStream(in);
                // Every "&#37;" in the asset becomes "%s" before the styles are injected.
                html = html.replace("&#37;", "%s");
                html = ThemeUtils.injectStyles(getContext(), html);
            } catch (final IOException ex) {
                // A missing or unreadable asset shows the exception message as the page text.
                html = ex.getMessage();
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (final IOException ex) {
                        DebugLog.logException(this, ex);
                    }
                }
            }

            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");
        }
    }

    /**
     * Prepare and show the about dialog with the content of the help page.
     *
     * @param activity          Main activity instance.
     * @param pageName          Name of the page.
     * @param iconId            Id of the icon to be used.
     */
    public void showPage(final MainActivity activity, final String pageName, final int iconId) {
        // These fields must be set before show2, because onCreateView reads them.
        this.pageName = pageName;
        this.titleIcon2 = iconId;

        show2(activity);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.about, container, false);

        if (null != getContext()) {
            setIconAndTitle(this.titleIcon2, getContext().getText(R.string.app_name) + " " + CacheDatabaseHelper.getFullVersion());
        }

        final Button button = view.findViewById(R.id.button_close);

        button.setOnClickListener(this::close);
        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new AboutWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Text is drawn at 110 percent of the normal size.
        webView.getSettings().setTextZoom(110);

        this.loadPage(this.pageName);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected boolean useLargeWindow() {
        return true;
    }

    /**
     * Overriding WebViewClient to get a hook to intercept calls to URLs.
     *
     */
    final class AboutWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final String url = request.getUrl().toString();

            // Check for URLs with "about" scheme, load this page in the web view itself.
            try {
                if (url.startsWith("about://")) {
                    loadPage(url.substring(8));

                    return true;
                }
            } catch (final Exception e) {
                // After an error the URL falls through to the external viewer below.
                ErrorReporter.reportException(activity, application, e);
            }

            // For the other URLs, open the default intent.
            if (null != getContext()) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }

            // Always true, so the web view itself never navigates away from the asset pages.
            return true;
        }
    }
}
