/*
 * Runs one background task at a time and shows its progress in a cancelable progress dialog with
 * no fixed end. The task reports through onProgress and onComplete. Cancelling the dialog or
 * finishing the task hands the task to the completion listener and then clears it, so isWorking
 * turns false. Across a configuration change, retainTask detaches the task and drops the dialog,
 * and handleRetainedTask on a fresh manager rebuilds the dialog and reattaches the task.
 */
package ru.privirio.ogpstracker.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * This class runs a TraceableAsyncTask and manages the progress dialog
 */
public final class AsyncTaskManager<T extends TraceableAsyncTask<P, PR, R>, P, PR, R>
        implements IProgressTracker, DialogInterface.OnCancelListener {

    private ProgressDialog mProgressDialog;
    private T mAsyncTask;
    private final ITaskCompletionListener<T, P, PR, R> mCompletionListener;
    private String mProgressMessage;

    public AsyncTaskManager(Context context, ITaskCompletionListener<T, P, PR, R> completionListener) {
        mCompletionListener = completionListener;
        // Create a progress dialog
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
    }

    public void setupTask(T task, P... params) {
        mAsyncTask = task;
        // The tracker is attached before execute so that progress published from the first moment
        // reaches this manager.
        mAsyncTask.setProgressTracker(this);
        mAsyncTask.execute(params);
    }

    @Override
    public void onProgress(String message) {
        // The message is kept so that a dialog rebuilt in handleRetainedTask can show it again.
        mProgressMessage = message;
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            mProgressDialog.setMessage(mProgressMessage);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The task is cancelled with interruption and then still passed to the listener, which
        // must check isCancelled to tell this path from normal completion.
        mAsyncTask.cancel(true);
        mProgressDialog.dismiss();
        mProgressDialog = null;
        mCompletionListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public void onComplete() {
        // Hide the dialog
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mCompletionListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    public TraceableAsyncTask<P, PR, R> retainTask() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mAsyncTask != null) {
            // Detaching stops the task from calling back into this manager, whose dialog belongs
            // to the activity being torn down.
            mAsyncTask.setProgressTracker(null);
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Context context, T task) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
        mProgressDialog.setMessage(mProgressMessage);
        mAsyncTask = task;
        mAsyncTask.setProgressTracker(this);
    }

    public boolean isWorking() {
        return mAsyncTask != null;
    }
}
