package com.mivorio.dev513556.app473897;

/**
 * A running cache load, save or download that another thread can ask to stop. The worker polls
 * isCancelled() and stops at its next check.
 */
public interface DownloadTask {
	void cancel();

	boolean isCancelled();
}
