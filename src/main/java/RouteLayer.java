/*
 * Route layer that draws a polyline or Bezier path through loaded nodes, in one of three styles,
 * with optional end arrows and an animated head. load() parses the style records, flags, frame
 * list, renderer type and nodes, picks the curve, then computes per-node tangents. draw() chooses
 * a style index from the host Scene's dragging and active-layer state, draws either a host image
 * or the path, then moves the head to the current time with updateHead() and hands it to the
 * renderer. projectOnRoute() maps a point onto a route position using the tangents and the
 * visibility marks set by markVisible().
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;

class RouteLayer extends Layer {

	/**
	 * Set when the thickness byte is 128 or more; distanceAlong() then measures to the head
	 * instead of to the route.
	 */
	boolean negativeThickness = false;

	RoutePoint nodes[]; 
	/**
	 * The three style arrays are indexed by the draw state: 0 idle, 1 active layer or just back in
	 * range, 2 host dragging.
	 */
	int imageIndex[] = new int[3];
	int colors[] = new int[3];
	int lineWidths[] = new int[3];
	int routeFlags; 
	int thickness; 
	int frames[];
	int direction; 
	/**
	 * The head starts at the first node; head and tail are both passed to curve.fillPoint() and
	 * updated by it.
	 */
	int headX, headY;
	int tailX, tailY;
	int extended;
	int frameIndex;
	static final int DIRECTION_LEFT = 0;
	static final int DIRECTION_RIGHT = 1;
	Stroker curve;
	FrameRenderer renderer;

	static final int FLAG_START_MARK = 0x0001;
	static final int FLAG_END_MARK = 0x0002;
	static final int FLAG_PROGRESS = 0x0004;

	/**
	 * Set while the current time is outside the layer's ranges so the next visible draw uses style
	 * 1.
	 */
	boolean wasOutside = false;
	/**
	 * Created in drawFrame() at the game's size on first use and kept until reset(); aaBufArray is
	 * twice as wide and twice as high as pixels.
	 */
	Image image = null;
	MemoryImageSource imageSource = null;
	int pixels[] = null;
	byte aaBufArray[] = null;

	/**
	 * Drops this layer's references to nodes, style arrays, frame list, curve, renderer and
	 * drawing buffers.
	 */
	void reset() {
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			nodes[i] = null;
		}
		nodes = null;
		imageIndex = null;
		colors = null;
		lineWidths = null;
		curve = null;
		frames = null;
		image = null;
		imageSource = null;
		pixels = null;
		aaBufArray = null;
		renderer = null;
	}

	int layerType() {
		return TYPE_ROUTE;
	}

	/**
	 * The read order after the base header is the stream format: three style records, flags,
	 * algorithm byte, thickness, frames, extension byte, renderer type, then the nodes.
	 */
	void load(InputStream in) throws IOException {
		super.load(in);

		for (int i = 0; i < 3; i++) {
			imageIndex[i] = StreamMathUtil.readUShort(in);
			lineWidths[i] = StreamMathUtil.readByte(in);
			int red = StreamMathUtil.readByte(in);
			int green = StreamMathUtil.readByte(in);
			int blue = StreamMathUtil.readByte(in);
			// Packs three bytes into 0xRRGGBB, e.g. 0x12, 0x34, 0x56 give 0x123456.
			int color = ((red << 8) | green) << 8 | blue;
			colors[i] = color;
		}
		routeFlags = StreamMathUtil.readByte(in);
		int algo = StreamMathUtil.readByte(in);
		thickness = StreamMathUtil.readByte(in);
		// The byte is read as two's complement: 200 becomes a thickness of 56 with
		// negativeThickness set.
		if (thickness >= 128) {
			thickness = 256 - thickness;
			negativeThickness = true;
		}
		
		int nf = StreamMathUtil.readByte(in);
		frames = new int[nf];
		for (int i = 0; i < nf; i++) {
			frames[i] = StreamMathUtil.readUShort(in);
		}
		// A nonzero value lets draw() render the head even when the time is outside the nodes'
		// position span.
		extended = StreamMathUtil.readByte(in);
		int frtype = StreamMathUtil.readByte(in);
		// Renderer type 1 selects mirrored, 2 rotated, any other value plain.
		if (frtype == 1)
			renderer = new MirroredRenderer();
		else if (frtype == 2)
			renderer = new RotatedRenderer();
		else
			renderer = new PlainRenderer();

		int n = StreamMathUtil.readUShort(in);
		nodes = new RoutePoint[n];
		for (int i = 0; i < n; i++) {
			RoutePoint pt = nodes[i] = new RoutePoint();
			// Node coordinates are signed 16-bit like the origin; position is on the same scale as
			// the times draw() and drawEnds() compare it with.
			pt.x = (short) StreamMathUtil.readUShort(in);
			pt.y = (short) StreamMathUtil.readUShort(in);
			pt.position = StreamMathUtil.readInt(in);
			pt.flag = StreamMathUtil.readByte(in);
		}

		// Reads nodes[0], so the stream must hold at least one node.
		headX = nodes[0].x;
		headY = nodes[0].y;
		tailX = 1;
		tailY = 0;
		// A Bezier curve needs more than two nodes and a nonzero algorithm byte; otherwise the
		// path is a polyline.
		if (n > 2 && algo > 0) {
			curve = new BezierCurve();
		} else {
			curve = new PolylineCurve();
		}
		computeTangents();
	}

	/**
	 * End nodes get their segment direction rotated 90 degrees, not normalised; each interior node
	 * gets a length-10 vector along the bisector of its corner. With fewer than two nodes no
	 * tangent is set.
	 */
	void computeTangents() {
		int n = nodes.length;
		
		if (n < 2)
			return;
		RoutePoint pt0, pt1;
		
		pt0 = nodes[0];
		pt1 = nodes[1];
		double dx0 = pt1.x - pt0.x;
		double dy0 = pt1.y - pt0.y;
		// E.g. from (0,0) to (4,0), dx 4 and dy 0 give the tangent (0,4), perpendicular to the
		// segment.
		pt0.tangentX = -dy0;
		pt0.tangentY = dx0;
		pt0.mark = pt1.mark;
		
		pt0 = nodes[n - 2];
		pt1 = nodes[n - 1];
		dx0 = pt1.x - pt0.x;
		dy0 = pt1.y - pt0.y;
		pt1.tangentX = -dy0;
		pt1.tangentY = dx0;

		pt0 = nodes[0];
		pt1 = nodes[1]; 
		RoutePoint pt2;
		for (int i = 1; i < n - 1; i++) {
			pt2 = nodes[i + 1];
			dx0 = pt1.x - pt0.x;
			dy0 = pt1.y - pt0.y;
			double angle = Math.atan2(dy0, dx0);
			dx0 = pt2.x - pt1.x;
			dy0 = pt2.y - pt1.y;
			double angle1 = Math.atan2(dy0, dx0);
			// Straight through (angle equals angle1 equals 0) gives pi/2 and the tangent (0,10); a
			// left turn from 0 to pi/2 gives 3pi/4 and (-7,7) after truncation.
			angle = angle + (Math.PI - (angle - angle1)) / 2;
			pt1.tangentX = (int) (10 * Math.cos(angle));
			pt1.tangentY = (int) (10 * Math.sin(angle));
			pt0 = pt1;
			pt1 = pt2;
		}
	}

	/**
	 * Marks node i with 1 when the point lies between the tangent lines at nodes i-1 and i, that
	 * is, on node i's side of the first and on node i-1's side of the second; node 0's mark is not
	 * set here.
	 */
	void markVisible(int x, int y) {
		RoutePoint pt0, pt1;
		pt0 = nodes[0];
		boolean tested;
		for (int i = 1; i < nodes.length; i++) {
			pt1 = nodes[i];
			tested = StreamMathUtil.isSameSide(pt0.x, pt0.y, pt0.tangentX, pt0.tangentY, x, y, pt1.x, pt1.y);
			tested &= StreamMathUtil.isSameSide(pt1.x, pt1.y, pt1.tangentX, pt1.tangentY, x, y, pt0.x, pt0.y);
			pt1.mark = tested ? 1 : 0;
			pt0 = pt1;
		}
	}

	/**
	 * position[0] carries the current position in and the result out; segment[0] gets the index of
	 * the node that ends the chosen segment, or of the node snapped to.
	 */
	void projectOnRoute(int x, int y, double position[], int segment[]) {
		markVisible(x, y);
		int idx = -1;
		int idx2 = -1;
		double dist = -1;
		boolean bContinue = false;
		boolean bTestTwoPoints = false;

		// Starts from the segment for the current position held in position[0].
		int nearestSeg = curve.findSegment(nodes, (int) position[0]);

		// Requiring nearestSeg > 0 keeps nodes[nearestSeg - 1] in bounds; a visible current
		// segment is used without searching further.
		if (nearestSeg > 0 && nodes[nearestSeg].mark > 0) {
			bContinue = true;
			bTestTwoPoints = true;
			idx2 = nearestSeg;
			RoutePoint prev = nodes[nearestSeg - 1];
			RoutePoint cur = nodes[nearestSeg];
			dist = StreamMathUtil.distanceToLineAt(cur.x, cur.y, prev.x, prev.y, x, y);
		}
		if (!bContinue) {
			// A point lying exactly on a node takes that node's position and returns at once.
			for (int i = 0; i < nodes.length; i++) {
				RoutePoint rp = nodes[i];
				if (rp.x == x && rp.y == y) {
					segment[0] = i;
					position[0] = rp.position;
					return;
				}
			}
			// The nearer of the two route ends is the baseline a segment must beat, and the
			// fallback when none does.
			RoutePoint rp = nodes[0];
			dist = Math.sqrt((rp.x - x) * (rp.x - x) + (rp.y - y) * (rp.y - y));
			idx = 0;
			rp = nodes[nodes.length - 1];
			double dist2 = Math.sqrt((rp.x - x) * (rp.x - x) + (rp.y - y) * (rp.y - y));
			if (dist2 < dist) {
				idx = nodes.length - 1;
				dist = dist2;
			}
			// Tries the segments just before and just after the current one, each only when its
			// end node is marked visible.
			if (nearestSeg >= 2) {

				RoutePoint prev = nodes[nearestSeg - 2];
				RoutePoint cur = nodes[nearestSeg - 1];
				if (cur.mark > 0) {
					double d1 = StreamMathUtil.distanceToLineAt(cur.x, cur.y, prev.x, prev.y, x, y);
					if (d1 < dist) {
						dist = d1;
						idx2 = nearestSeg - 1;
						bTestTwoPoints = true;
					}
				}
			}
			if (nearestSeg >= 0 && nearestSeg + 1 < nodes.length) {

				RoutePoint cur = nodes[nearestSeg];
				RoutePoint next = nodes[nearestSeg + 1];
				if (next.mark > 0) {
					double d1 = StreamMathUtil.distanceToLineAt(next.x, next.y, cur.x, cur.y, x, y);
					if (d1 < dist) {
						dist = d1;
						idx2 = nearestSeg + 1;
						bTestTwoPoints = true;
					}
				}
			}
			// A scan of every visible segment runs only when neither neighbour beat the nearest
			// end.
			if (!bTestTwoPoints) {

				RoutePoint prev = nodes[0];
				RoutePoint cur;
				for (int i = 1; i < nodes.length; i++) {
					cur = nodes[i];
					if (cur.mark > 0) {
						double d1 = StreamMathUtil.distanceToLineAt(cur.x, cur.y, prev.x, prev.y, x, y);
						if (d1 < dist) {
							dist = d1;
							idx2 = i;
						}
					}
					prev = cur;
				}
			}
		}
		// With idx2 still -1 no segment won, so the result snaps to the nearer route end.
		if (idx2 > 0) {
			RoutePoint pt1 = nodes[idx2];
			RoutePoint pt2 = nodes[idx2 - 1];
			segment[0] = idx2;
			int dx = pt1.x - pt2.x;
			int dy = pt1.y - pt2.y;
			double num1 = pt1.tangentX * dy - pt1.tangentY * dx;
			double num2 = pt2.tangentX * dy - pt2.tangentY * dx;
			// A zero cross product means a tangent is parallel to the segment, so no intersection
			// exists and pt1's position is used.
			if (Math.abs(num1) <= 1e-10 || Math.abs(num2) <= 1e-10) {
				position[0] = pt1.position;
				return;
			}
			// where the line through (x, y) parallel to the segment meets the tangent at pt1
			double x1 = ((pt1.tangentX * dy * x - pt1.tangentY * dx * pt1.x) + dx * pt1.tangentX * (pt1.y - y)) / num1;
			double y1 = ((-pt1.tangentX * dy * pt1.y + pt1.tangentY * dx * y) + dy * pt1.tangentY * (pt1.x - x)) / -num1;
			double dist1 = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
			// the same for the tangent at pt2
			double x2 = ((pt2.tangentX * dy * x - pt2.tangentY * dx * pt2.x) + dx * pt2.tangentX * (pt2.y - y)) / num2;
			double y2 = ((-pt2.tangentX * dy * pt2.y + pt2.tangentY * dx * y) + dy * pt2.tangentY * (pt2.x - x)) / -num2;
			double dist2 = Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
			if (dist1 + dist2 <= 1e-10) {
				position[0] = pt1.position;
				return;
			}
			// The weights are crossed so the nearer tangent line dominates: dist1 1, dist2 3,
			// positions 100 and 0 give (100*3 + 0*1) / 4 = 75.
			position[0] = (pt1.position * dist2 + pt2.position * dist1) / (dist1 + dist2);
		} else {
			position[0] = nodes[idx].position;
			segment[0] = idx;
		}
	}

	int distanceAlong(int x, int y, int tm) {

		// With a negative thickness the result is the distance to the moving head instead of the
		// distance to the route.
		if (negativeThickness) {
			updateHead(tm);
			int dx = headX - x;
			int dy = headY - y;
			return (int) Math.sqrt(dx * dx + dy * dy);
		}
		// Otherwise the curve measures the distance to the whole path.
		return curve.distanceTo(nodes, x, y);
	}

	/**
	 * Returns true in every case; outside its ranges the layer draws nothing and only records that
	 * it was outside.
	 */
	boolean draw(Graphics g, int tm) {

		if (!isActiveAt(tm)) {
			wasOutside = true;
			return true;
		}
		// Dragging takes precedence over the active-layer style.
		int state = 0;
		if (host.dragging)
			state = 2;
		else if (host.activeLayer == this)
			state = 1;

		// After the layer was outside its ranges, it draws in the highlighted style once, until it
		// becomes the host's active layer.
		if (wasOutside)
			state = 1;
		if (host.activeLayer == this)
			wasOutside = false;
		// When the host has no image for this state the path is drawn with lines instead.
		Image stateImage = host.getImage(imageIndex[state]);
		if (stateImage != null) {

			g.drawImage(stateImage, originX, originY, extentX, extentY, null);
		} else {
			drawFrame(g, state);
		}

		int firstPos = nodes[0].position;
		int lastPos = nodes[nodes.length - 1].position;
		// E.g. with positions 100 to 500 and time 600 the head is drawn only when extended is
		// nonzero.
		if (frames.length > 0 && (extended > 0 || (firstPos <= tm && tm <= lastPos))) {
			updateHead(tm);

			renderer.draw(g, this, host);
		}
		return true;
	}

	/**
	 * While the host is idle (not dragging, nothing changed, no route step running) the path is
	 * rendered antialiased into a full-window image over the offscreen pixels; otherwise it is
	 * painted directly with curve.paint().
	 */
	void drawFrame(Graphics g, int ci) {

		if (!host.game.visible)
			return;
		if (lineWidths[ci] <= 0)
			return;

		if (!host.dragging && !host.anyChanged && host.activeActions[TimedStep.KIND_ROUTE] == null) {
			Dimension d = host.game.getSize();
			int width = d.width;
			int height = d.height;
			if (image == null) {
				pixels = new int[width * height];
				imageSource = new MemoryImageSource(width, height, pixels, 0, width);
				imageSource.setAnimated(true);
				imageSource.setFullBufferUpdates(true);
				image = host.game.createImage(imageSource);
				aaBufArray = new byte[width * height * 4];
			}

			// The curve marks coverage in the double-resolution buffer, whose rows are width * 2
			// entries long.
			curve.markPoints(aaBufArray, width * 2, height * 2, nodes, lineWidths[ci]);
			int fgcor = colors[ci];

			// Channels keep their bit positions, so red times 9 stays below 2^31 (0xff0000 * 9 is
			// about 150 million).
			int fgr = fgcor & 0x00ff0000;
			int fgg = fgcor & 0x0000ff00;
			int fgb = fgcor & 0x000000ff;
			int k = 0;
			int p = 0;
			int src[] = host.game.grabPixels(host.game.offscreenImage);
			// each output pixel blends by the 3x3 coverage of the double-resolution buffer
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++, k++, p += 2) {
					if (x != width - 1 && y != height - 1) {
						// p is the top-left of a 3x3 window in the doubled buffer; the last column
						// and row are skipped so p + width * 4 + 2 stays in bounds, and a sum of 9
						// counts as full coverage.
						int sum = aaBufArray[p] + aaBufArray[p + 1] + aaBufArray[p + 2] + aaBufArray[p + width * 2] + aaBufArray[p + width * 2 + 1]
								+ aaBufArray[p + width * 2 + 2] + aaBufArray[p + width * 4] + aaBufArray[p + width * 4 + 1] + aaBufArray[p + width * 4 + 2];
						if (sum == 9) {
							pixels[k] = 0xff000000 | fgcor;
						} else if (sum > 0) {
							// E.g. a sum of 3 mixes one third foreground with two thirds of the
							// underlying pixel.
							int r = (fgr * sum + (src[k] & 0x00ff0000) * (9 - sum)) / 9;
							int gg = (fgg * sum + (src[k] & 0x0000ff00) * (9 - sum)) / 9;
							int b = (fgb * sum + (src[k] & 0x000000ff) * (9 - sum)) / 9;
							pixels[k] = 0xff000000 | (r & 0x00ff0000) | (gg & 0x0000ff00) | (b & 0x000000ff);
						}

					}
				}
				// Each output row consumes two buffer rows: width * 2 from the inner loop plus
				// this width * 2.
				p += width * 2;
			}
			// The source is animated with full-buffer updates, so newPixels() pushes the whole
			// array into the image.
			imageSource.newPixels();
			image.flush();
			
			g.drawImage(image, 0, 0, null);

			g.setColor(new Color(fgcor));
			drawEnds(g, lineWidths[ci]);
			return;
		}
		g.setColor(new Color(colors[ci]));
		curve.paint(g, nodes, lineWidths[ci]);
		drawEnds(g, lineWidths[ci]);
	}

	/**
	 * Draws a filled triangle whose base is centred on (x0, y0) across the segment and whose apex
	 * points away from (x1, y1).
	 */
	void drawArrow(Graphics g, int x0, int y0, int x1, int y1, int width) {
		int x[] = new int[3];
		int y[] = new int[3];
		int dx = x1 - x0;
		int dy = y1 - y0;
		double factor = 2 * width + 3;
		// The arrow size grows with the line width, e.g. width 2 gives a half-width of 7 pixels.
		double line_dist = factor / Math.sqrt(dx * dx + dy * dy);
		int dx1 = (int) (line_dist * dy);
		int dy1 = (int) (line_dist * dx);

		x[0] = x0 - dx1;
		y[0] = y0 + dy1;
		x[1] = x0 + dx1;
		y[1] = y0 - dy1;
		x[2] = x0 - dy1;
		y[2] = y0 - dx1;
		g.fillPolygon(x, y, 3);
		g.drawPolygon(x, y, 3);
	}

	/**
	 * Without FLAG_PROGRESS the start and end flags choose the arrows; with it, e.g. positions 0
	 * to 300, the start arrow shows once time passes 100 and the end arrow while time is below
	 * 200, so both show in between. Needs at least two nodes.
	 */
	void drawEnds(Graphics g, int width) {

		if (width <= 0)
			return;

		int firstPos = nodes[0].position;
		int lastPos = nodes[nodes.length - 1].position;

		RoutePoint pt, t;

		int tm = host.currentTime;

		if ((routeFlags & FLAG_PROGRESS) == 0 && (routeFlags & FLAG_START_MARK) != 0 || (routeFlags & FLAG_PROGRESS) != 0 && tm > (2 * firstPos + lastPos) / 3.) {
			pt = nodes[0];
			t = nodes[1];

			drawArrow(g, pt.x, pt.y, t.x, t.y, width);
		}

		if ((routeFlags & FLAG_PROGRESS) == 0 && (routeFlags & FLAG_END_MARK) != 0 || (routeFlags & FLAG_PROGRESS) != 0 && tm < (firstPos + 2 * lastPos) / 3.) {
			pt = nodes[nodes.length - 1];
			t = nodes[nodes.length - 2];

			drawArrow(g, pt.x, pt.y, t.x, t.y, width);
		}
	}

	/**
	 * Head and tail go through two-element arrays so curve.fillPoint() can update them in place.
	 */
	void updateHead(int tm) {
		int hp[] = new int[2];
		hp[0] = headX;
		hp[1] = headY;
		int tp[] = new int[2];
		tp[0] = tailX;
		tp[1] = tailY;
		curve.fillPoint(nodes, tm, hp, tp);
		headX = hp[0];
		headY = hp[1];
		tailX = tp[0];
		tailY = tp[1];
		// activeHeadX holds the head x of the active layer and is used to pick the facing
		// direction.
		if (headX < host.activeHeadX)
			direction = DIRECTION_LEFT;
		else if (headX > host.activeHeadX)
			direction = DIRECTION_RIGHT;
		if (host.activeLayer == this)
			host.activeHeadX = headX;
	}

	/**
	 * Cycles frameIndex with wrap-around, e.g. 0, 1, 2, 0 for three frames; false when there are
	 * no frames.
	 */
	boolean advanceFrame() {

		if (frames.length == 0)
			return false;
		frameIndex++;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
		return true;
	}

	/**
	 * Animation needs at least two frames.
	 */
	boolean canAnimate(int tm) {

		return isActiveAt(tm) && frames.length >= 2;
	}
}
