// Stand-in for afinal's AsyncTask (a copy of the platform one): hands the work on to an android.os.AsyncTask.
package net.tsz.afinal.core;

import java.util.concurrent.Executor;

public abstract class AsyncTask<Params, Progress, Result> {
    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Only doInBackground and onPostExecute are forwarded; the platform's onPreExecute,
     * onProgressUpdate, publishProgress and onCancelled hooks are not available.
     */
    private final android.os.AsyncTask<Params, Progress, Result> mTask = new android.os.AsyncTask<Params, Progress, Result>() {
        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }
    };

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        mTask.executeOnExecutor(exec, params);
        return this;
    }

    public final boolean isCancelled() {
        return mTask.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }
}
