package com.sollavex.filemanager.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work that runs {@link #doInBackground} on the shared pool of its {@link TaskPriority} and reports
 * back on the main thread, in the way of {@code android.os.AsyncTask}: {@link #onPreExecute} runs on
 * the calling thread inside {@link #execute}, {@link #onProgressUpdate}, {@link #onPostExecute} and
 * {@link #onCancelled(Object)} on the main looper. A task runs once. A task is its own
 * {@link CancelSignal}: long work hands it to the file-system calls, which stop when it is cancelled.
 */
public abstract class BackgroundTask<Params, Progress, Result> implements CancelSignal {

    /** Which shared pool runs the task (see {@link ExecutorFactory}). */
    public enum TaskPriority {
        LOW, NORMAL, HIGH, HIGHER
    }

    /** PENDING until executed, RUNNING from execute until the result is delivered, then FINISHED. */
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final String TAG = "BackgroundTask";

    private final TaskPriority priority;
    private final FutureTask<Result> future;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private volatile Params[] params;
    private volatile TaskStatus status = TaskStatus.PENDING;

    public BackgroundTask() {
        this(TaskPriority.NORMAL);
    }

    public BackgroundTask(TaskPriority priority) {
        this.priority = priority == null ? TaskPriority.NORMAL : priority;
        Callable<Result> worker = new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                taskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    Log.e(TAG, "doInBackground failed", t);
                    cancelled.set(true);
                    throw t;
                } finally {
                    postResult(result);
                }
                return result;
            }
        };
        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                // Delivers a result when the worker never ran (cancelled before it started).
                if (!taskInvoked.get()) {
                    postResult(null);
                }
            }
        };
    }

    private static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    protected abstract Result doInBackground(Params... params);

    /** Runs on the thread that calls execute, before doInBackground. */
    protected void onPreExecute() {
    }

    /** Runs on the main thread with doInBackground's result, unless the task was cancelled. */
    protected void onPostExecute(Result result) {
    }

    /** Runs on the main thread with values given to {@link #publishProgress}. */
    protected void onProgressUpdate(Progress... values) {
    }

    /** Runs on the main thread instead of onPostExecute when the task was cancelled. */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Asks the task to stop: doInBackground sees it through {@link #isCancelled}, and the main thread
     * gets onCancelled instead of onPostExecute. The worker thread is not interrupted.
     * Returns false when the task had already completed.
     */
    public final boolean cancel() {
        cancelled.set(true);
        return future.cancel(false);
    }

    /**
     * Starts the task on the pool of its priority: onPreExecute runs now on this thread.
     * A task can be executed once.
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException(status == TaskStatus.RUNNING
                    ? "Cannot execute task: the task is already running."
                    : "Cannot execute task: the task has already been executed.");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        this.params = params;
        ExecutorFactory.forPriority(priority).execute(future);
        return this;
    }

    /** Blocks until doInBackground has returned, and gives its result. */
    public final Result waitForResult() throws InterruptedException, ExecutionException {
        return future.get();
    }

    /** Called from doInBackground: hands values to onProgressUpdate on the main thread. */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postResult(final Result result) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    private void finish(Result result) {
        if (status == TaskStatus.FINISHED) {
            return;
        }
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = TaskStatus.FINISHED;
    }
}
