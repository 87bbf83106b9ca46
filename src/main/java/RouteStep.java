import java.io.IOException;
import java.io.InputStream;

class RouteStep extends TimedStep {

	boolean holdLast = true;

	void load(InputStream in) throws IOException {
		super.load(in);
		holdLast = StreamMathUtil.readByte(in) != 0;
	}

	/**
	 * Reaching rangeEnd ends the step instead of rescheduling it.
	 */
	void armTimer() {

		if (host.currentTime == rangeEnd) {
			stop();
			return;
		}

		// The sign only sets the direction; a zero speed re-arms at the plain delay, and start()
		// then keeps the time where it is, so the step stays paused until the speed returns.
		int speed = host.playSpeed * host.playDir;
		if (speed == 0)
			speed = 100;

		if (speed < 0) {
			speed = -speed;
		}
		// delay is scaled by 100/speed, e.g. delay 500 at speed 200 gives 250 ms.
		fireTime = System.currentTimeMillis() + (int) (delay * 100.0 / speed);
	}

	void start() {
		int newTime = host.currentTime;
		int dir = host.playSpeed * host.playDir;
		if (dir > 0) {
			newTime++;
		} else if (dir < 0) {
			newTime--;
		}
		if (newTime < 0)
			newTime = 0;
		if (inRange(newTime))
			host.seek(newTime);
		else
			stop();

		if (!holdLast) {

			host.setActiveLayer(null);
		}
	}

	boolean checkTimer() {
		// Re-arms before start() so the step repeats while it is in range.
		if (fireTime > 0 && fireTime < System.currentTimeMillis()) {
			armTimer();
			start();
			return true;
		}
		return false;
	}

	void stop() {
		fireTime = 0;
		// Clears the slot this step occupies in the host.
		host.activeActions[KIND_ROUTE] = null;
	}

	int kind() {
		return KIND_ROUTE;
	}
}
