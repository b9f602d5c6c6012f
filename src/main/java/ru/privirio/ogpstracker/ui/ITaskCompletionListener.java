/*
 * Callback that receives the finished or cancelled task from AsyncTaskManager.
 */
package ru.privirio.ogpstracker.ui;

public interface ITaskCompletionListener<T extends TraceableAsyncTask<P, PR, R>, P, PR, R> {
	public void onTaskComplete(T task);
}
