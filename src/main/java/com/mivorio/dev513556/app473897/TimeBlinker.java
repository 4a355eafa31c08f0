package com.mivorio.dev513556.app473897;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens give
 * it the task that shows and hides the current time label while playback is paused.
 */
public class TimeBlinker {
	private static final long INTERVAL_MILLIS = 500L;

	/**
	 * Bound to the main looper, so the task runs on the UI thread whatever thread builds this.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// If the task calls stop(), the repost below still happens; this check ends the loop
			// on the next tick.
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public TimeBlinker(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts blinking at once; a second start while running changes nothing.
	 */
	public void start() {
		if (!running) {
			running = true;
			// Posted rather than run directly, so the first run comes after the current message.
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
