/*
 * Shows an authorization web page in a dialog and completes the sign-in when the page redirects
 * back. The redirect URL, the page URL and a code verifier come from the fragment arguments.
 * RedirectWebViewClient checks each URL load, and on a redirect carrying code and state it starts
 * AuthenticateTask. That task exchanges them through the download manager and then queues the
 * initial user-data work. The dialog observes the application's trackable store from onCreateView
 * until onDestroyView, and closes itself when a SessionState reports OK in the Authenticate phase.
 */
package com.velnefen.velnefen.dialogs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import api.parser.HttpStatus;
import app.cache.db.CacheDatabaseHelper;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.Query;
import app.cache.model.QueryType;
import app.cache.model.WorkQueueItem;
import app.cache.model.WorkQueueType;
import app.state.ChangeTracker;
import app.state.SessionState;
import app.cache.util.BackgroundTask;
import app.cache.util.ErrorReporter;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings({"ParameterCanBeLocal", "WeakerAccess"})
public class AuthenticateDialog extends BaseDialog implements Observer {
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.authenticate_dialog, container, false);

        if (null != getContext()) {
            setIconAndTitle(R.drawable.icon_login, getContext().getText(R.string.app_name) + " " + CacheDatabaseHelper.getFullVersion());
        }

        final Bundle arguments = getArguments(); // Get the URLs from the dialog arguments
        // Without arguments the web view stays empty and no observer is registered; deleteObserver
        // in onDestroyView then has nothing to remove.
        if (arguments != null) {
            final String redirectUrl = arguments.getString("redirectUrl");
            final String authenticateUrl = arguments.getString("authenticateUrl");
            final String codeVerifier = arguments.getString("codeVerifier");

            final WebView webView = view.findViewById(R.id.webview);
            // The code verifier travels with the client so that the token exchange can send it
            // together with the returned code.
            webView.setWebViewClient(new RedirectWebViewClient(redirectUrl, codeVerifier));
            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl(authenticateUrl);

            // Registration happens only after the sign-in page is loading, so only a dialog that
            // started a sign-in receives updates.
            application.getTrackableStore().addObserver(this);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        application.getTrackableStore().deleteObserver(this);
    }


    // Drops notifications when the dialog has no view or activity, then posts SessionState changes
    // to the UI thread; other Observable types are ignored.
    @Override
    public void update(final Observable observable, final Object data) {

        final Activity activity = getActivity();
        if (null == observable || null == activity || activity.isDestroyed() || null == getView()) {
            return;
        }

        if (observable instanceof SessionState) {
            final SessionState state = (SessionState) observable;

            // The checks are repeated inside run because the dialog can be torn down between
            // posting the task and running it.
            activity.runOnUiThread(new ChangeTracker.ChangeTask(state) {

                @Override
                public void run() {
                    final Activity activityInRunner = getActivity();
                    if (null == activityInRunner || activityInRunner.isDestroyed() || null == getView()) {
                        return;
                    }

                    // Any non-OK status reports the not-authenticated error, whatever the phase.
                    // An OK status closes the dialog only in the Authenticate phase.
                    if (HttpStatus.OK == state.getStatus()) {
                        switch (state.getPhase()) {
                            case Authenticate:
                                dismiss();

                                break;

                            default:
                                break;
                        }
                    }
                    else {
                        ErrorReporter.reportErrorRes(activityInRunner, application, R.string.error_not_authenticated);
                    }
                }
            });
        }
    }

    @Override
    protected boolean useLargeWindow() {
        return true;
    }

    /**
     * Overriding WebViewClient to get a hook to intercept calls to the redirect URL.
     *
     */
    final class RedirectWebViewClient extends WebViewClient {

        private final String redirectUrl;
        private final String codeVerifier;

        RedirectWebViewClient(final String redirectUrl, final String codeVerifier) {
            this.redirectUrl = redirectUrl;
            this.codeVerifier = codeVerifier;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri url = request.getUrl();

            // only the redirect url, compared without its query, is handled here
            if (Uri.parse(url.toString()).buildUpon().clearQuery().build().toString().equals(redirectUrl)) {
                // The query includes either "code" and "state" in case of success
                // or "error" and "error_description" in case of errors

                String code = url.getQueryParameter("code");
                String state = url.getQueryParameter("state");
                final String error = url.getQueryParameter("error");
                final String errorMessage = url.getQueryParameter("error_description");

                // success case, take the url parameter of "code" and get the request token
                if (code != null && state != null) {
                    // Returning true stops the web view from loading the redirect. The exchange
                    // runs in the background task, which uses the activity stored when the dialog
                    // was shown.
                    new AuthenticateTask(application, activity, code, state, codeVerifier).execute(getActivity());

                    return true;
                }
                else if (error != null) {
                    // The error is logged and shown, yet the method still returns false, so the
                    // web view goes on to load the redirect URL itself.
                    Event.log(application, database, EventType.Api, error + "\n" + errorMessage);
                    ErrorReporter.showErrorString(getActivity(), getView(), error + "\n" + errorMessage);
                }
            }

            return false; // allow webview to handle
        }
    }

    /**
     * An async task that completes the authentication.
     *
     */
    private static class AuthenticateTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Weak references keep the task from holding the activity and application alive while it
         * runs.
         */
        private final WeakReference<MainActivity> activityRef;
        private final WeakReference<MainApplication> applicationRef;
        String code;
        String state;
        String codeVerifier;

        AuthenticateTask(final MainApplication application, final MainActivity activity, final String code, final String state, final String codeVerifier) {
            applicationRef = new WeakReference<>(application);
            activityRef = new WeakReference<>(activity);
            this.code = code;
            this.state = state;
            this.codeVerifier = codeVerifier;
        }

        /**
         * Add any work items necessary to fill the user caches with data.
         */
        private void loadUserData() {
            final MainApplication application = applicationRef.get();
            final MainActivity activity = activityRef.get();
            // Both references must still be alive: each null check yields 1 or 0, and the bitwise
            // & is nonzero only when both are 1.
            final boolean validReferences = ((null != activity ? 1 : 0) & (null != application ? 1 : 0)) != 0;

            if (validReferences) {
                try {
                    // Each call queues one work item; an exception on any of them skips the rest
                    // and is reported instead.
                    WorkQueueItem.enqueue(activity.getDatabase(), WorkQueueType.GetAttributeTypes);
                    WorkQueueItem.enqueue(activity.getDatabase(), WorkQueueType.GetCountries);
                    WorkQueueItem.enqueue(activity.getDatabase(), WorkQueueType.GetStates);
                } catch (Exception ex) {
                    ErrorReporter.reportException(activity, application, ex);
                }
            }

            // The profile query is reset before it starts, and it is started only if the
            // application returns a service.
            final Query query = new Query(QueryType.GetYourUserProfile);
            query.reset();
            final MainService service = applicationRef.get().getService();

            if (null != service) {
                service.startQuery(query);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // send the authorization code to get the session token
            final boolean success = applicationRef
                    .get()
                    .getDownloadManager()
                    .authenticate(code, state, codeVerifier);

            // A failed exchange returns false without queueing anything, and onPostExecute then
            // shows the error.
            if (!success) {
                return false;
            }

            // queue the work items that load the user data
            loadUserData();

            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Success needs no action here; only a failure is reported.
            if (!result) {
                final MainActivity activity = activityRef.get();

                // If the activity has already been collected, the failure is not shown.
                if (null != activity) {
                    ErrorDialog.showError(
                            activity,
                            activity.getString(R.string.label_startup_hdr2),
                            applicationRef.get()
                                    .getDownloadManager()
                                    .getErrorMessage());
                }
            }
        }
    }
}
