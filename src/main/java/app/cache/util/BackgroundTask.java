package app.cache.util;

import android.app.Activity;

/**
 * Processa le task in background
 */
public abstract class BackgroundTask<Params, Progress, Result> implements Runnable {

    /**
     * I parametri
     */
    private Params[] argv;

    /**
     * L'activity chiamante
     */
    private Activity callerActivity;

    /**
     * Flag di cancellazione
     */
    private boolean isCancelled;

    /**
     * Il thread relativo
     */
    private Thread thread;

    private void dispatchProgress(final Progress[] values) {
        onProgressUpdate(values);
    }

    private void dispatchResult(final Result result) {
        onPostExecute(result);
    }

    public void cancel(final boolean mayInterruptIfRunning) {

        // Only sets the flag, with an optional interrupt. doInBackground must check isCancelled()
        // itself to stop early.
        isCancelled = true;
        if (mayInterruptIfRunning) {
            thread.interrupt();
        }
    }

    /**
     * onPreExecute runs on the calling thread before the worker starts. Later callbacks are posted
     * through callerActivity; without one (the app's start task) they do not run. Each call starts
     * a new thread.
     */
    @SafeVarargs
    public final void execute(final Activity callerActivity, final Params... argv) {

        this.callerActivity = callerActivity;
        this.argv = argv;
        onPreExecute();
        thread = new Thread(this);
        thread.start();
    }

    public final boolean isCancelled() {

        return isCancelled;
    }

    @SafeVarargs
    @SuppressWarnings("unused")
    protected final void publishProgress(final Progress... values) {

        if (!isCancelled) {
            callerActivity.runOnUiThread(() -> dispatchProgress(values));
        }
    }

    @Override
    public void run() {

        try {
            final Result result = doInBackground(argv);
            // A cancelled task runs onCancelled instead of onPostExecute, and the result is
            // discarded.
            if (isCancelled) {
                callerActivity.runOnUiThread(this::onCancelled);
            }
            else {
                callerActivity.runOnUiThread(() -> dispatchResult(result));
            }
        } catch (final Exception e) {
            DebugLog.logException(this, e);
            if (callerActivity != null) {
                callerActivity.runOnUiThread(this::onCancelled);
            }
        }
    }

    protected abstract Result doInBackground(Params... argv);

    protected void onCancelled() {
    }

    protected abstract void onPostExecute(Result result);

    protected abstract void onPreExecute();

    protected void onProgressUpdate(final Progress[] values) {
    }
}
