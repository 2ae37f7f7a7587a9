/*
 * Drives a first-run wizard through the Step values, redrawing labels and buttons in updateStep
 * whenever step changes. showStep sets the starting step before the dialog is shown, so the first
 * updateStep in onCreateView renders that step. Continue moves Welcome to Authenticate and, once
 * the network is up and queries are not blocked, to AuthenticateWait while a background thread
 * flushes the download manager's cache. Session-state notifications then advance to
 * DownloadingProfile or fall back to Authenticate; OK and Cancel both dismiss and call
 * database.setCreated(false). The observer is registered in onCreateView and removed in onDestroy.
 */
package com.velnefen.velnefen.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.cache.util.DebugLog;
import app.cache.util.NetworkChecker;
import app.state.SessionState;
import api.parser.HttpStatus;
import api.parser.RemoteSync;

import com.velnefen.velnefen.R;
import com.velnefen.velnefen.activities.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class StartupDialog extends BaseDialog implements View.OnClickListener, DialogInterface.OnDismissListener, Observer {

    public enum Step {
        Welcome, Authenticate, AuthenticateWait, DownloadingProfile;

        /**
         * Maps a stored ordinal back to a step; a value with no match, such as 7 or -1, yields
         * Welcome, while 2 yields AuthenticateWait.
         */
        public static Step fromOrdinal(int i) {
            for (Step value : values()) {
                if (value.ordinal() == i) {
                    return value;
                }
            }
            return Welcome;
        }
    }

    private TextView headerLabel;
    private TextView textLabel;
    private Button continueButton;
    private Button cancelButton;
    private Button okButton;
    private ProgressBar progressBar;

    private Step step = Step.Welcome;

    private void updateStep() {
        // Everything is hidden first so each case turns on only the controls its step uses;
        // AuthenticateWait, for example, ends with just Cancel and the progress bar visible.
        this.okButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);
        this.continueButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);

        switch (this.step) {
            case Welcome:
                this.headerLabel.setText(R.string.label_startup_hdr1);
                this.textLabel.setText(R.string.label_startup_txt1);
                this.continueButton.setVisibility(View.VISIBLE);
                break;
            case Authenticate:
                this.headerLabel.setText(R.string.label_startup_hdr2);
                this.textLabel.setText(R.string.label_startup_txt2);
                this.continueButton.setVisibility(View.VISIBLE);
                this.cancelButton.setVisibility(View.VISIBLE);
                break;
            case AuthenticateWait:
                this.headerLabel.setText(R.string.label_startup_hdr2);
                this.textLabel.setText(R.string.info_wait);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.VISIBLE);
                break;
            case DownloadingProfile:
                this.headerLabel.setText(R.string.label_startup_hdr5);
                this.textLabel.setText(R.string.label_startup_hdr3);
                this.okButton.setVisibility(View.VISIBLE);
                break;
            default:
                DebugLog.log(this,"unknown step");
                break;
        }
    }

    public Step getStep() {
        return this.step;
    }

    /**
     * The starting step must be set before show2, because onCreateView renders whatever step holds
     * at that moment.
     */
    public void showStep(MainActivity mainActivity, Step startingStep, DialogInterface.OnDismissListener dismissListener) {
        this.step = startingStep;
        setDismissListener(dismissListener);
        show2(mainActivity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_continue:
                // Built on every continue press, but consulted only in the Authenticate case.
                NetworkChecker networkChecker = new NetworkChecker(this.application);
                switch (this.step) {
                    case Welcome:
                        this.step = Step.Authenticate;
                        break;
                    case Authenticate:
                        // Without network, or with queries blocked, step stays Authenticate and
                        // updateStep just redraws the same screen.
                        if (networkChecker.waitForNetwork(false) && !this.application.isQueryBlocked(this.getActivity())) {
                            this.step = Step.AuthenticateWait;

                            // Service Call
                            new Thread() {
                                // Runs off the UI thread; a missing download manager is skipped.
                                @Override
                                public void run() {
                                    RemoteSync dl = StartupDialog.this.application.getDownloadManager();
                                    if (dl != null) {
                                        dl.flushCache();
                                    }
                                }
                            }.start();
                        }
                    // The Authenticate case falls through to here, which does nothing further.
                    default:
                        break;
                }
                // Runs after each continue press, so the screen matches the step reached by the
                // transitions above.
                updateStep();
                break;
            case R.id.button_ok:
                this.dismiss();
                database.setCreated(false);
                break;
            case R.id.button_cancel:
                this.dismiss();
                database.setCreated(false);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.startup_dialog, container, false);

        setIconAndTitleRes(R.drawable.icon_maid, R.string.label_startup_title);

        this.headerLabel = (TextView) view.findViewById(R.id.label_header);
        this.textLabel = (TextView) view.findViewById(R.id.label_text);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressbar_wait);
        this.okButton = (Button) view.findViewById(R.id.button_ok);
        this.cancelButton = (Button) view.findViewById(R.id.button_cancel);
        this.continueButton = (Button) view.findViewById(R.id.button_continue);

        updateStep();

        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        this.continueButton.setOnClickListener(this);

        // Paired with deleteObserver in onDestroy so the store stops calling update once the
        // dialog is gone.
        application.getTrackableStore().addObserver(this);

        return view;
    }

    @Override
    public void onDestroy() {
        application.getTrackableStore().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void update(Observable o, Object state) {
        // Only SessionState notifications are acted on; anything else is ignored.
        if (o instanceof SessionState) {
            boolean updated = false;
            SessionState sessionState = (SessionState) o;

            // An OK status in the Authenticate phase means sign-in finished; other phases leave
            // the step alone. A non-OK status while waiting returns to Authenticate, bringing
            // Continue back for a retry.
            if (sessionState.getStatus() == HttpStatus.OK) {
                switch (sessionState.getPhase()) {
                    case Authenticate:
                        this.step = Step.DownloadingProfile;
                        updated = true;
                        break;
                }
            } else {
                switch (this.step) {
                    case AuthenticateWait:
                        this.step = Step.Authenticate;
                        updated = true;
                        break;
                }
            }

            if (updated) {
                StartupDialog startupDialog = this;
                // Views are touched only through runOnUiThread, so update can run on any thread;
                // nothing is posted when the step did not change.
                this.activity.runOnUiThread(() -> startupDialog.updateStep());
            }
        }
    }
}
