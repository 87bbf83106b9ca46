/*
 * Static helpers for big-endian reads of bytes, shorts, ints and length-prefixed strings, for 2D
 * point-line geometry used by the route code, and for decoding an optionally escaped stream into
 * memory. The geometry methods take a base point and a direction or second point and return
 * distances, projection parameters or a side test.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamMathUtil {

	static double distanceToLine(int x0, int y0, double dx, double dy, int x2, int y2) {
		double div = Math.sqrt(dx * dx + dy * dy);
		// A zero-length direction falls back to the distance between the two points.
		if (div < 1e-10) return Math.sqrt((x2 - x0) * (x2 - x0) + (y2 - y0) * (y2 - y0));
		// Cross product over direction length, e.g. base (0,0), direction (1,0), point (3,4) gives
		// 4.
		return Math.abs((y2 - y0) * dx - (x2 - x0) * dy) / div;
	}

	static double distanceToLineAt(int x0, int y0, int x2, int y2, int x, int y) {
		// The direction runs from (x2, y2) to (x0, y0).
		return distanceToLine(x0, y0, x0 - x2, y0 - y2, x, y);
	}

	static double projectOnLine(int x1, int y1, int x2, int y2, int x, int y) {
		double dy = y1 - y2;
		double dx = x1 - x2;
		double d = dy * dy + dx * dx;
		if (d < 1e-10) return 0;
		// Returns 0 at (x1, y1) and 1 at (x2, y2) for points on the line.
		return (dx * (x1 - x) + dy * (y1 - y)) / d;
	}

	static boolean isSameSide(int x0, int y0, double dx, double dy, int x1, int y1, int x2, int y2) {
		double side1 = (x1 - x0) * dy - (y1 - y0) * dx;
		double side2 = (x2 - x0) * dy - (y2 - y0) * dx;
		// A point lying on the line counts as being on either side.
		return side1 * side2 >= 0;
	}

	static int readByte(InputStream in) throws IOException {
		return in.read();
	}

	static int readUShort(InputStream in) throws IOException {
		// Big-endian, e.g. bytes 0x01 0x02 give 258.
		return (in.read() << 8) | in.read();
	}

	static int readInt(InputStream in) throws IOException {
		// A high first byte makes the result negative.
		return (((((in.read() << 8) | in.read()) << 8) | in.read()) << 8) | in.read();
	}

	static String readShortString(InputStream in) throws IOException {
		int length = readUShort(in);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Each byte becomes one char in the range 0..255.
			buf.append((char) in.read());
		}
		return buf.toString();
	}

	static String readByteString(InputStream in) throws IOException {
		int length = readByte(in);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length; i++) {
			buf.append((char) in.read());
		}
		return buf.toString();
	}

	/**
	 * Reads to end of stream and closes it.
	 */
	static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		int bt;
		while ((bt = in.read()) >= 0) {
			outStr.write(bt);
		}
		in.close();
		return outStr.toByteArray();
	}

	// Content marked "NCRF" drops raw CR/LF; 0x01 escapes then stand for 0x01, CR and LF.
	static InputStream decodeStream(InputStream is) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		boolean isCoded = false;
		// The first four bytes are a header; when no marker matches they are kept as data.
		int c0 = is.read();
		int c1 = is.read();
		int c2 = is.read();
		int c3 = is.read();
		if (c0 == 'd' && c1 == 'm' && c2 == 'a' && c3 == 'c')
			throw new IOException("Content Crypted.");
		if (c0 == 'N' && c1 == 'C' && c2 == 'R' && c3 == 'F') {
			isCoded = true;
		} else {
			buffer.write(c0);
			buffer.write(c1);
			buffer.write(c2);
			buffer.write(c3);
		}

		int c;
		while ((c = is.read()) >= 0) {
			if (isCoded) {
				if (c == 13 || c == 10)
					continue;
				else if (c == 1) {
					// E.g. 0x01 0x02 yields 13; any other byte after 0x01 is written as is without
					// the escape.
					c = is.read();
					if (c == 1)
						c = 1;
					else if (c == 2)
						c = 13;
					else if (c == 3)
						c = 10;
				}
			}
			buffer.write(c);
		}
		is.close();
		return new ByteArrayInputStream(buffer.toByteArray());
	}
}
