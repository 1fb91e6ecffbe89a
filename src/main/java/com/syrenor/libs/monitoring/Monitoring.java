package com.syrenor.libs.monitoring;

import android.content.Context;
import android.os.SystemClock;

import com.syrenor.libs.core.Logger;

/**
 * Measures how long each session lasts and logs it. Until build() sets up the monitor, onStart
 * and onStop do nothing.
 */
public class Monitoring {

	private static Monitoring monitor;

	private final boolean debug;

	private long sessionStart = -1;

	private Monitoring(boolean debug) {
		this.debug = debug;
	}

	public static Builder init(Context context) {
		return new Builder();
	}

	public static void onStart() {
		if (monitor != null) {
			monitor.sessionStart = SystemClock.elapsedRealtime();
			if (monitor.debug) {
				Logger.log(Monitoring.class, "Session started");
			}
		}
	}

	/**
	 * A stop without a start logs nothing.
	 */
	public static void onStop() {
		if (monitor != null && monitor.sessionStart >= 0) {
			Logger.log(Monitoring.class, "Session lasted %d ms", SystemClock.elapsedRealtime() - monitor.sessionStart);
			monitor.sessionStart = -1;
		}
	}

	public static class Builder {
		private boolean debug;

		public Builder withDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public void build() {
			monitor = new Monitoring(this.debug);
		}
	}
}
