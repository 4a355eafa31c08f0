package com.mivorio.dev513556.app473897;

/**
 * A plain DownloadTask: a flag set from one thread and read by the worker.
 */
public class CancelSignal implements DownloadTask {
	/**
	 * volatile, so a cancel() from another thread is seen at the worker's next check.
	 */
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
