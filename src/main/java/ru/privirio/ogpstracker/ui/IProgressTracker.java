package ru.privirio.ogpstracker.ui;

/**
 * This interface handles the progress of the task.
 */

public interface IProgressTracker {
	public void onProgress(String message);
	public void onComplete();
}
