package ru.privirio.ogpstracker.ui;

import android.content.res.Resources;
import android.os.AsyncTask;

/**
 * <pre>
 * AsyncTask enhanced with progress tracking and remembering the result.
 * 
 * <b>I. Progress tracking</b>.
 * 
 * Abstract class, which can be tracked. I.e. clients can listen 
 * onProgress() events to get progress messages and
 * onComplete() events to get notification about finishing work.
 * Tracking handler is passed in setProgressTracker(), progress messages -
 * as AsyncTask's progress args, result - as AsyncTask's result.
 * 
 * Also implements rotation-like behavior:
 * current progress message remembered when paused and passed to
 * IProgressTracker in setProgressTracker(...).
 * 
 * <b>II. Remembering the result</b>
 * 
 * Instances of this class can be retained through rotation by AsyncTaskManager.
 * 
 * You can add such behavior by returning AsyncTaskManager.retainTask() when rotation occurred and
 * calling AsyncTaskManager.handleRetainedTask() in onCreate().
 * 
 * </pre>
 * @param <P> Parameter type
 * @param <PR> Progress type
 * @param <R> Result type
 */
public abstract class TraceableAsyncTask<P, PR, R> extends AsyncTask<P, PR, R> {


	private String mProgressMessage;
	private IProgressTracker mProgressTracker;
	protected final Resources mResources;

	/**
	 * Creates tracable task with starting progress message.
	 * @param resources Used to notify messages
	 * @param startProgressMessage Reported on the start of task
	 */
	public TraceableAsyncTask(Resources resources, String startProgressMessage) {
		super();
		mResources = resources;
		mProgressMessage = startProgressMessage;
	}

	/**
	 * Connects TraceableAsyncTask to external progress delegate.
	 * 
	 * Used to connect frequently created instances of TraceableAsyncTask
	 * to exactly one client (IProgressTracker).
	 *
	 * @param pt Progress tracker
	 */
	public void setProgressTracker(IProgressTracker pt) {
		mProgressTracker = pt;
		
		// A tracker attached after the task has finished receives the last message and then
		// onComplete immediately, whatever the result, unless the task was cancelled.
		if (pt!=null) {
			pt.onProgress(mProgressMessage);
			if (getStatus() == Status.FINISHED && !isCancelled()) { //was completed before
				mProgressTracker.onComplete();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// After cancellation no callbacks reach the tracker.
		mProgressTracker = null;
	}

	@Override
	protected void onProgressUpdate(PR... progress) {
		// The message is remembered even without a tracker, so a tracker attached later sees the
		// most recent one.
		mProgressMessage = prepareProgressMessage(progress);
		if (mProgressTracker != null) {
			mProgressTracker.onProgress(mProgressMessage);
		}
	}

	@Override
	protected void onPostExecute(R result) {
		if (mProgressTracker!=null) {
			mProgressTracker.onComplete();
		}

		// Detaches the tracker after it has been notified once, so the activity is not held after
		// completion.
		mProgressTracker = null;
	}

	/**
	 * Implement to produce progress message from progress array
	 * @param progress Progress array passed to onProgressUpdate()
	 * @return Progress message
	 */
	abstract protected String prepareProgressMessage(PR... progress);

	/**
	 * 
	 * @return {@link Resources} passed in constructor or null (if was no one)
	 */
	protected Resources getResources() {
		return mResources;
	}
}
