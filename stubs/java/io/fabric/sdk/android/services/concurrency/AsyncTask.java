// Stand-in for io.fabric.sdk.android.services.concurrency.AsyncTask of the Fabric SDK (not served by any registry here).
package io.fabric.sdk.android.services.concurrency;

/**
 * Runs {@link #doInBackground} on a background thread and {@link #onPostExecute} on the main
 * thread, through the framework's AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        // No onPreExecute, progress or cancel here, unlike Fabric's AsyncTask.
        new android.os.AsyncTask<Params, Progress, Result>() {
            @Override
            protected Result doInBackground(Params... taskParams) {
                return AsyncTask.this.doInBackground(taskParams);
            }

            @Override
            protected void onPostExecute(Result result) {
                AsyncTask.this.onPostExecute(result);
            }
        }.execute(params);
        return this;
    }
}
