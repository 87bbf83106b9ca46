/*
 * Base for route strokers: subclasses supply point lookup, hit distance, mask marking and painting
 * over a RoutePoint array, and this class provides shared helpers. findSegment finds the route
 * segment that holds a position. plotDot and plotLine stamp dots into a byte mask of width maxX,
 * and drawThickLine paints the matching thick line on a Graphics.
 */
import java.awt.Graphics;

abstract class Stroker {
    /**
     * Returns the index i of the first pair with points[i - 1].position <= position <=
     * points[i].position, or 0 when none matches; points must be non-empty. With positions 0, 10,
     * 25 and position 10 it returns 1, since the bounds are inclusive.
     */
    int findSegment(RoutePoint points[], int position) {
        RoutePoint lastPoint = points[0];
        for (int i = 1; i < points.length; i++) {
            RoutePoint point = points[i];
            if ((lastPoint.position <= position) &&
                    (position <= point.position))
                return i;
            lastPoint = point;
        }

        return 0;
    }

    abstract void fillPoint(RoutePoint route[],
                            double position,
                            int pos[], int tan[]);
    abstract int distanceTo(
        RoutePoint route[],
        int x, int y);
    abstract void markPoints(byte pixels[],
                             int maxX, int maxY,
                             RoutePoint route[],
                             int size);

    abstract void paint(Graphics g,
                        RoutePoint route[],
                        int width);

    // Marks a 2x2 square for size 2, a disc of radius size - 1 for larger sizes.
    void plotDot(byte pixels[],
                            int maxX, int maxY,
                            int x, int y, int size) {
        // Each mark is bounds-checked against maxX by maxY and written row-major with stride maxX;
        // a size of 1 or less marks a single pixel.
        if (size > 1) {
            if (size == 2) {
                for (int row = 0;
                        row <= 1; row++)
                    for (int i = 0;
                            i <= 1; i++) {
                        int px = x + i;
                        int py =
                            y + row;
                        if ((px >= 0) &&
                                (px < maxX) &&
                                (py >= 0) &&
                                (py < maxY))
                            pixels[
                                py *
                                maxX + px] = 1;
                    }

                return;
            }

            int radius = (size - 1);
            // Adding 1 to radius squared rounds the disc out: for size 3, radius 2 and limit 5
            // keep offsets such as (1, 2) but drop the corners (2, 2).
            int limit = radius * radius + 1;

            for (int dy = -radius;
                    dy <= radius; dy++)
                for (int dx = -radius;
                        dx <= radius; dx++)
                    if ((dx * dx) +
                            (dy * dy) > limit)
                        continue;
                    else {
                        int px = x + dx;
                        int py =
                            y + dy;
                        if ((px >= 0) &&
                                (px < maxX) &&
                                (py >= 0) &&
                                (py < maxY))
                            pixels[
                                py *
                                maxX + px] = 1;
                    }
        } else {
            if ((x < 0) ||
                    (x >= maxX) ||
                    (y < 0) ||
                    (y >= maxY))
                return;

            pixels[y * maxX + x] = 1;
        }
    }

    // Steps along the longer axis, stamping a dot at each point.
    void plotLine(byte pixels[],
                             int maxX, int maxY,
                             int x0,
                             int y0,
                             int x1, int y1,
                             int boxSize) {
        // A zero-length line marks nothing, not even its start point. Otherwise steps + 1 dots are
        // stamped, both ends included, and starting at +0.5 rounds each coordinate: (0,0) to (3,1)
        // marks (0,0), (1,0), (2,1) and (3,1).
        int dx = x1 - x0;
        int dy = y1 - y0;
        int absDx = ((dx >= 0) ? dx : -dx);
        int steps = ((dy >= 0) ? dy : -dy);
        steps = ((steps > absDx) ? steps : absDx);

        if (steps == 0)
            return;

        double stepX = (double) dx / steps;
        double stepY = (double) dy / steps;

        double x = x0 + 0.5;
        double y = y0 + 0.5;

        while (true) {
            plotDot(pixels, maxX, maxY,
                    (int) x, (int) y, boxSize);

            x += stepX;
            y += stepY;

            if (--steps < 0)
                return;
        }
    }

    /**
     * Width 1 uses Graphics.drawLine. Otherwise it stamps filled circles of diameter 2 * boxSize,
     * centred on steps + 1 points stepped as in plotLine, and a zero-length line draws nothing.
     */
    void drawThickLine(Graphics g,
                                  int x0, int y0,
                                  int x1, int y1,
                                  int boxSize) {
        if (boxSize == 1) {
            g.drawLine(x0, y0,
                       x1, y1);
            return;
        }

        int dx = x1 - x0;
        int dy = y1 - y0;
        int absDx = ((dx >= 0) ? dx : -dx);
        int steps = ((dy >= 0) ? dy : -dy);
        steps = ((steps > absDx) ? steps : absDx);

        if (steps == 0)
            return;

        double stepX = (double) dx / steps;
        double stepY = (double) dy / steps;

        double x = x0 + 0.5;
        double y = y0 + 0.5;

        while (steps-- >= 0) {
            g.fillOval(((int) x) - boxSize,
                       ((int) y) - boxSize,
                       boxSize * 2,
                       boxSize * 2);

            x += stepX;
            y += stepY;
        }
    }

}
