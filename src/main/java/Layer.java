/*
 * Base class for time-limited layers of a scene. load() reads a header of signed origin, unsigned
 * extent and a count of inclusive time ranges, and isActiveAt() tests a time against those ranges.
 * Subclasses supply layerType() and draw() and may override reset(), advanceFrame() and
 * canAnimate(), whose defaults do nothing or return false.
 */
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;

abstract class Layer {

	Scene host;
	IntPair ranges[];
	boolean ready;
	int originX, originY;
	int extentX, extentY;

	static final int TYPE_VIDEO = 0;
	static final int TYPE_IMAGE = 1;
	static final int TYPE_ROUTE = 2;

	void reset() {
	}

	abstract int layerType();

	abstract boolean draw(Graphics g, int curTime);

	void load(InputStream in) throws IOException {

		ready = true;
		// The cast to short makes origins signed 16-bit, e.g. 0xFFFF gives -1, while extents stay
		// unsigned 0..65535.
		originX = (short) StreamMathUtil.readUShort(in);
		originY = (short) StreamMathUtil.readUShort(in);
		extentX = StreamMathUtil.readUShort(in);
		extentY = StreamMathUtil.readUShort(in);
		int n = StreamMathUtil.readUShort(in);
		ranges = new IntPair[n];
		for (int i = 0; i < n; i++) {
			ranges[i] = new IntPair();
			ranges[i].first = StreamMathUtil.readInt(in);
			ranges[i].second = StreamMathUtil.readInt(in);
		}
	}

	/**
	 * Always false before load() has run; both range ends count, e.g. pair (10, 20) accepts 10 and
	 * 20.
	 */
	boolean isActiveAt(int tm) {

		if (!ready)
			return false;
		for (int i = 0; i < ranges.length; i++) {
			if (tm >= ranges[i].first && tm <= ranges[i].second)
				return true;
		}
		return false;
	}

	boolean advanceFrame() {
		return false;
	}

	boolean canAnimate(int tm) {
		return false;
	}
}
