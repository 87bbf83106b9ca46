import java.awt.Graphics;

abstract class Stroker {
    int findSegment(RoutePoint points[], int person) {
        RoutePoint lastPoint = points[0];
        for (int i = 1; i < points.length; i++) {
            RoutePoint point = points[i];
            if ((lastPoint.position <= person) &&
                    (person <= point.position))
                return i;
            lastPoint = point;
        }

        return 0;
    }

    abstract void fillRange(RoutePoint route[],
                            double person,
                            int smallX[], int smallY[]);
    abstract int sampleIndex(
        RoutePoint route[],
        int maxX, int maxY);
    abstract void markPoints(byte pixels[],
                             int maxX, int maxY,
                             RoutePoint route[],
                             int size);

    abstract void paint(Graphics g,
                        RoutePoint route[],
                        int personEna);

    // Marks a 2x2 square for size 2, a disc of radius size - 1 for larger sizes.
    void plotDot(byte pixels[],
                            int maxX, int maxY,
                            int mouseX, int mouseY, int box) {
        if (box > 1) {
            if (box == 2) {
                for (int unit = 0;
                        unit <= 1; unit++)
                    for (int i = 0;
                            i <= 1; i++) {
                        int mathAngle = mouseX + i;
                        int indicator =
                            mouseY + unit;
                        if ((mathAngle >= 0) &&
                                (mathAngle < maxX) &&
                                (indicator >= 0) &&
                                (indicator < maxY))
                            pixels[
                                indicator *
                                maxX + mathAngle] = 1;
                    }

                return;
            }

            int box5 = (box - 1);
            int vector = box5 * box5 + 1;

            for (int accord = -box5;
                    accord <= box5; accord++)
                for (int person = -box5;
                        person <= box5; person++)
                    if ((person * person) +
                            (accord * accord) > vector)
                        continue;
                    else {
                        int mathAngle = mouseX + person;
                        int indicator =
                            mouseY + accord;
                        if ((mathAngle >= 0) &&
                                (mathAngle < maxX) &&
                                (indicator >= 0) &&
                                (indicator < maxY))
                            pixels[
                                indicator *
                                maxX + mathAngle] = 1;
                    }
        } else {
            if ((mouseX < 0) ||
                    (mouseX >= maxX) ||
                    (mouseY < 0) ||
                    (mouseY >= maxY))
                return;

            pixels[mouseY * maxX + mouseX] = 1;
        }
    }

    // Steps along the longer axis, stamping a dot at each point.
    void plotLine(byte pixels[],
                             int maxX, int maxY,
                             int maxFoundBehaviour,
                             int minFoundDisplay,
                             int mathAngle, int indicator,
                             int boxSize) {
        int add = mathAngle - maxFoundBehaviour;
        int sum = indicator - minFoundDisplay;
        int organizationRadius = ((add >= 0) ? add : -add);
        int org = ((sum >= 0) ? sum : -sum);
        org = ((org > organizationRadius) ? org : organizationRadius);

        if (org == 0)
            return;

        double stepX = (double) add / org;
        double stepY = (double) sum / org;

        double angle = maxFoundBehaviour + 0.5;
        double tn = minFoundDisplay + 0.5;

        while (true) {
            plotDot(pixels, maxX, maxY,
                    (int) angle, (int) tn, boxSize);

            angle += stepX;
            tn += stepY;

            if (--org < 0)
                return;
        }
    }

    void drawThickLine(Graphics g,
                                  int maxFoundBehaviour, int minFoundDisplay,
                                  int mathAngle, int indicator,
                                  int boxSize) {
        if (boxSize == 1) {
            g.drawLine(maxFoundBehaviour, minFoundDisplay,
                       mathAngle, indicator);
            return;
        }

        int add = mathAngle - maxFoundBehaviour;
        int sum = indicator - minFoundDisplay;
        int organizationRadius = ((add >= 0) ? add : -add);
        int org = ((sum >= 0) ? sum : -sum);
        org = ((org > organizationRadius) ? org : organizationRadius);

        if (org == 0)
            return;

        double stepX = (double) add / org;
        double stepY = (double) sum / org;

        double angle = maxFoundBehaviour + 0.5;
        double tn = minFoundDisplay + 0.5;

        while (org-- >= 0) {
            g.fillOval(((int) angle) - boxSize,
                       ((int) tn) - boxSize,
                       boxSize * 2,
                       boxSize * 2);

            angle += stepX;
            tn += stepY;
        }
    }

}
