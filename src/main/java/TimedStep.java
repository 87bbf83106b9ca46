/*
 * Base class for timed scene actions. load() reads the start, end and delay as big-endian 32-bit
 * ints; armTimer() sets fireTime delay milliseconds ahead, and each polled checkTimer() fires
 * start() once it has passed, clearing fireTime so a zero value means unarmed.
 */
import java.io.IOException;
import java.io.InputStream;

abstract class TimedStep {

	Scene host; 
	long fireTime; 
	int rangeStart; 
	int rangeEnd; 
	int delay; 

	static final int KIND_ROUTE = 0; 
	static final int KIND_JUMP = 1; 
	static final int KIND_AUDIO = 2; 
	static final int KIND_MESSAGE = 3; 
	static final int KIND_COMMAND = 4; 
	static final int KIND_SIXTH = 5; 

	abstract int kind(); 

	/**
	 * Both range ends are inclusive.
	 */
	boolean inRange(int pos) { 
		return rangeStart <= pos && pos <= rangeEnd;
	}
	void load(InputStream in) throws IOException { 
		rangeStart = StreamMathUtil.readInt(in);
		rangeEnd = StreamMathUtil.readInt(in);
		delay = StreamMathUtil.readInt(in);
	}

	void start() {
	} 

	void stop() {
	} 
	void armTimer() { 
		fireTime = System.currentTimeMillis() + delay;
	} 
	boolean checkTimer() { 
		if (fireTime > 0 && fireTime < System.currentTimeMillis()) {
			fireTime = 0;
			start();
			return true;
		}
		return false;
	}
}
