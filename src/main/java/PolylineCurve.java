import java.awt.Graphics;

/**
 * Polyline stroke: straight segments between route points
 */
class PolylineCurve extends Stroker {
	/**
	 * Fills pos and tan with the position and tangent between sampled points along a polygonal stroke
	 */
	void fillPoint(RoutePoint[] p, double position, int[] pos, int[] tan) {
		RoutePoint p0, p1;
		int segment;
		int x, y;
		double frac;

		// Only positions inside the route produce output; otherwise pos and tan are left as they
		// were.
		segment = findSegment(p, (int) position);
		if (segment <= 0) {
			return;
		}
		p0 = p[segment - 1];
		p1 = p[segment];

		if (p0.position == p1.position) {
			frac = 0;
		} else {
			frac = (position - p0.position) / (p1.position - p0.position);
		}
		// A fraction outside [0,1] means position lies outside this segment, and nothing is
		// written.
		if ((frac < 0) || (frac > 1)) {
			return;
		}
		x = (int) ((1 - frac) * p0.x + frac * p1.x + 0.5);
		y = (int) ((1 - frac) * p0.y + frac * p1.y + 0.5);

		pos[0] = x;
		pos[1] = y;

		// The tangent is the whole segment vector, not a unit vector.
		tan[0] = p1.x - p0.x;
		tan[1] = p1.y - p0.y;

	} // end fillPoint

	/**
	 * Returns the distance from the point x,y to the closest route point or segment
	 */
	int distanceTo(RoutePoint[] p, int x, int y) {
		// The starting value 1E07 exceeds any expected distance.
		double l, lx = 1E07;
		int i;
		for (i = 0; i < p.length; i++) {
			int xd = p[i].x - x;
			int yd = p[i].y - y;
			l = Math.sqrt((xd * xd) + (yd * yd));
			if (l < lx) {
				lx = l;
			}
		}

		// test all segments as well
		RoutePoint p0 = p[0];
		for (i = 1; i < p.length; i++) {
			RoutePoint p1 = p[i];
			double prel = StreamMathUtil.projectOnLine(p0.x, p0.y, p1.x, p1.y, x, y);
			// The perpendicular distance counts only when its foot lies within the segment; the
			// endpoints are covered by the loop above.
			if ((prel >= 0) && (prel <= 1)) {
				l = StreamMathUtil.distanceToLineAt(p0.x, p0.y, p1.x, p1.y, x, y);
				if (l < lx) {
					lx = l;
				}
			}
			p0 = p1;
		}
		return (int) lx;
	}

	/**
	 * Marks the polygonal curve into the byte map at twice the resolution
	 */
	void markPoints(byte[] ba, int w, int h, RoutePoint[] p, int size) {
		int i, p1x, p1y;
		RoutePoint p0 = p[0];
		p1x = p0.x;
		p1y = p0.y;
		for (i = 1; i < p.length; i++) {
			p0 = p[i];
			// Coordinates are doubled to fit the map's twice-resolution grid.
			plotLine(ba, w, h, p1x * 2, p1y * 2, p0.x * 2, p0.y * 2, size * 2);

			p1x = p0.x;
			p1y = p0.y;

		}
	}

	void paint(Graphics g, RoutePoint[] p, int width) {
		RoutePoint p0 = p[0];
		int p1x, p1y, i;
		p1x = p0.x;
		p1y = p0.y;
		for (i = 1; i < p.length; i++) {
			p0 = p[i];
			drawThickLine(g, p1x, p1y, p0.x, p0.y, width);
			p1x = p0.x;
			p1y = p0.y;
		}
	}

}
