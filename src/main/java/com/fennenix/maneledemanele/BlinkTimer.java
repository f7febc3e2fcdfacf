/*
 * Calls tick on the main thread once per period: start() schedules the first run one period later,
 * each run reschedules itself, and stop() removes the pending run.
 */
package com.fennenix.maneledemanele;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period, from start() until stop(). */
final class BlinkTimer {
	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A second start() while running is ignored, so repeated calls never queue a second loop.
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
