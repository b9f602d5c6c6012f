package ru.privirio.ogpstracker.ui;

import android.content.res.Resources;
import android.os.AsyncTask;

/**
 * Represent base class for Asynchronous with handling progress tracker in UI task
 * @param <P> The type of the parameters sent to the task upon execution
 * @param <PR> The type of the progress units published during the background computation
 * @param <R> The type of the result of the background computation
 */
public abstract class TrackableAsyncTask<P, PR, R> extends AsyncTask<P, PR, R> {
    private IProgressTracker mProgressTracker;
    private String mProgressMessage;

    protected final Resources mResources;

    /**
     * Constructor
     * @param resources Application resources
     * @param initialProgressMessage Message to be displayed initially
     */
    public TrackableAsyncTask(Resources resources, String initialProgressMessage) {
        mResources = resources;
        mProgressMessage = initialProgressMessage;
    }

    /**
     * Set progress tracker for current task
     *
     * @param progressTracker Progress tracker to update UI
     */
    public void setProgressTracker(IProgressTracker progressTracker) {
        this.mProgressTracker = progressTracker;

        if (null != mProgressTracker) {
            mProgressTracker.onProgress(mProgressMessage);

            if (getStatus() == Status.FINISHED && !isCancelled())
                mProgressTracker.onComplete();
        }
    }

    @Override
    protected void onCancelled() {
        mProgressTracker = null;
    }

    @Override
    protected void onProgressUpdate(PR... values) {
        mProgressMessage = prepareProgressMessage(values);

        if (null != mProgressTracker) {
            mProgressTracker.onProgress(mProgressMessage);
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (null != mProgressTracker)
            mProgressTracker.onComplete();

        mProgressTracker = null;
    }

    protected Resources getResources() {
        return mResources;
    }

    /**
     * Prepare message to be displayed
     * @param values Published values from process
     * @return message to be displayed
     */
    abstract protected String prepareProgressMessage(PR... values);
}
