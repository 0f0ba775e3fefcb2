/*
 * Keeps frame timing in static fields shared by all instances: tick counts a tick whenever more
 * than interval ms have passed since the last counted one, and setHoldMode starts a timed hold
 * that isHeld reports on. Both read now, so tick must run first.
 */
package app.draw;

public class FrameTimer {
	static boolean active;
	static long interval = 1L;
	static long holdDuration;
	static long pressStart;
	static long pressLast;
	public static long now;
	public static long lastTick;
	public static int count;

	public void reset() {
		FrameTimer.lastTick = 0L;
		FrameTimer.now = 0L;
		FrameTimer.active = false;
		FrameTimer.interval = 1L;
		FrameTimer.holdDuration = 0L;
		FrameTimer.pressStart = 0L;
		FrameTimer.pressLast = 0L;
		FrameTimer.count = 0;
	}

	public void tick() {
		FrameTimer.now = System.currentTimeMillis();
		if (FrameTimer.now - FrameTimer.lastTick > FrameTimer.interval) {
			FrameTimer.count++;
			FrameTimer.lastTick = FrameTimer.now;
		}
	}

	public boolean isHeld() {
		if (FrameTimer.holdDuration == 0L) {
			FrameTimer.active = false;
			return false;
		}
		if (!FrameTimer.active) {
			FrameTimer.holdDuration = 0L;
			return false;
		}
		// Elapsed time is the one stored at the previous call: after setHoldMode(500) at 1000,
		// isHeld at 1600 still returns true and stores 1600, and the next call returns false.
		if (FrameTimer.pressLast - FrameTimer.pressStart >= FrameTimer.holdDuration) {
			FrameTimer.active = false;
			FrameTimer.holdDuration = 0L;
			FrameTimer.pressStart = 0L;
			FrameTimer.pressLast = 0L;
			return false;
		}
		FrameTimer.pressLast = FrameTimer.now;
		return true;
	}

	/**
	 * duration is in ms measured from the current now; 0 cancels the hold.
	 */
	public void setHoldMode(int duration) {
		if (duration == 0) {
			FrameTimer.active = false;
			FrameTimer.pressStart = FrameTimer.now;
			FrameTimer.pressLast = FrameTimer.now;
		} else {
			FrameTimer.active = true;
			FrameTimer.pressStart = FrameTimer.now;
			FrameTimer.pressLast = FrameTimer.now;
		}
		FrameTimer.holdDuration = duration;
	}

	public void setInterval(long n) {
		// n = 29 gives 33 ms between ticks.
		FrameTimer.interval = 1000L / (1L + n);
	}
}
