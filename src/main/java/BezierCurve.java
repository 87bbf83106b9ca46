import java.awt.Graphics;

/**
 * Bezier curve stroke for route playback and rendering.
 */
class BezierCurve extends Stroker {
	/**
	 * Computes the binomial coefficient C(k, n) = n! / (k!(n-k)!) via
	 * multiplicative formula (k should be smaller than n-k)
	 */
	private double binomial(int k, int n) {
		double ans = 1.0;
		// C(k,n) equals C(n-k,n), so the smaller k is used to keep the loop short.
		if ((n - k) < k) {
			k = n - k;
		}
		while (k > 0) {
			// Each step multiplies before it divides; C(2,4) gives 4/2=2, then 2*3/1=6.
			ans = ans * n / k;
			k--;
			n--;
		}
		return ans;
	}

	private void evaluateBezier(RoutePoint[] p, double t, double[] xy) {
		// Fewer than two control points leaves xy unchanged.
		int i, nl = p.length; // one more than the order of the curve

		if (nl < 2) {
			return;
		}

		double term, prodt, prod1_t;

		xy[0] = 0;
		xy[1] = 0;
		// Bernstein form: each point's weight is C(i,n-1) t^i (1-t)^(n-1-i).
		for (i = 0; i < nl; i++) { // evaluate normalized curve
			term = binomial(i, nl - 1);
			prodt = Math.pow(t, i);
			prod1_t = Math.pow((1 - t), nl - i - 1);
			term = term * prodt * prod1_t;
			xy[0] += p[i].x * term;
			xy[1] += p[i].y * term;
		}
	}

	/**
	 * Fills pos and tan with the position and tangent on the Bezier curve at the
	 * given route position
	 */
	void fillPoint(RoutePoint[] p, double position, int[] pos, int[] tan) {
		int i;

		// Segment 0 or below means the position is before the route, so pos and tan are left
		// unchanged.
		int segment = findSegment(p, (int) position);
		if (segment <= 0) {
			return;
		}

		double total_length = 0, length_to_segment = 0, frac;

		// compute the total length
		RoutePoint p0, p1 = p[0];
		for (i = 1; i < p.length; i++) {
			p0 = p1;
			p1 = p[i];
			double length = Math.sqrt((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y));
			total_length += length;
			// Sums the chord lengths of the points before the segment; the total covers every
			// chord.
			if (i < segment) {
				length_to_segment += length;
			}
		}
		if (total_length <= 0) {
			return;
		}

		p0 = p[segment - 1];
		p1 = p[segment];
		if (p0.position == p1.position) {
			frac = 0;
		} else {
			frac = (position - p0.position) / (p1.position - p0.position);
		}
		if ((frac < 0) || (frac > 1)) {
			return;
		}

		// project the frac distance (along the curve segment) onto the x,y plane and adjust frac
		int x, y;
		x = (int) ((1 - frac) * p0.x + frac * p1.x + 0.5);
		y = (int) ((1 - frac) * p0.y + frac * p1.y + 0.5);
		int dx = x - p0.x, dy = y - p0.y;
		length_to_segment += Math.sqrt(dx * dx + dy * dy);
		// The fraction of the chord polygon's length traveled so far is used as the Bezier
		// parameter t.
		double overall_frac = length_to_segment / total_length;

		double[] F = new double[2];
		evaluateBezier(p, overall_frac, F);
		pos[0] = (int) F[0];
		pos[1] = (int) F[1];

		// tangent from a nearby sample in the direction of travel
		if (overall_frac < .9) {
			evaluateBezier(p, overall_frac + .05, F);
			tan[0] = (int) F[0] - pos[0];
			tan[1] = (int) F[1] - pos[1];

		} else {
			evaluateBezier(p, overall_frac - .05, F);
			tan[0] = pos[0] - (int) F[0];
			tan[1] = pos[1] - (int) F[1];

		}

	} // end fillPoint

	/**
	 * Returns the distance from the point x,y to the closest sampled point on the bezier curve
	 */
	int distanceTo(RoutePoint[] p, int x, int y) {
		double d, t, bestdist;
		double[] xy = new double[2];

		// junk value for the initial best distance
		// expecting distances much shorter than that
		bestdist = 10 * 1000 * 1000;

		for (t = 0; t <= 1.0; t += .01) {
			evaluateBezier(p, t, xy);
			int xd = (int) xy[0] - x;
			int yd = (int) xy[1] - y;

			d = Math.sqrt((xd * xd) + (yd * yd));
			if (d < bestdist) {
				bestdist = d;
			}
		}
		return (int) bestdist;
	}

	/**
	 * Marks the bezier curve into the byte map at twice the resolution
	 */
	void markPoints(byte[] ba, int w, int h, RoutePoint[] p, int size) {
		int i, end;
		double p0x, p0y, t;
		// Uses 10 line pieces per control point, all doubled into the map's half-pixel grid.
		end = p.length * 10;

		double[] xy = new double[2];
		p0x = p[0].x;
		p0y = p[0].y;

		for (i = 1; i <= end; i++) {
			t = (double) i / (double) end;
			evaluateBezier(p, t, xy);

			// multiply endpoints by two resolutions
			plotLine(ba, w, h, (int) (p0x * 2 + 0.5), (int) (p0y * 2 + 0.5), (int) (xy[0] * 2 + 0.5), (int) (xy[1] * 2 + 0.5), size * 2);
			p0x = xy[0];
			p0y = xy[1];
		}

	}

	/**
	 * Draws the curve as 10 thick line pieces per control point, rounding each endpoint.
	 */
	void paint(Graphics g, RoutePoint[] p, int width) {
		int i, end;
		double p0x, p0y, t;
		end = p.length * 10;

		double[] xy = new double[2];
		p0x = p[0].x;
		p0y = p[0].y;

		for (i = 1; i <= end; i++) {
			t = (double) i / (double) end;
			evaluateBezier(p, t, xy);

			drawThickLine(g, (int) (p0x + 0.5), (int) (p0y + 0.5), (int) (xy[0] + 0.5), (int) (xy[1] + 0.5), width);
			p0x = xy[0];
			p0y = xy[1];
		}
	}

}
