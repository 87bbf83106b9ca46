/*
 * Tests route geometry directly on hand-built points with PolylineCurve and BezierCurve, then
 * tests route drawing through the applet. The drawing checks cover blending over a background
 * color, renderers whose head frame names a missing image, the VISIBLE parameter, and mirrored and
 * rotated head drawing. Scenes come from SceneFile in a temporary folder or from the "sample"
 * scene in the working directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouteDrawingTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppletHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** Route points from x, y, position triples */
    static RoutePoint[] route(int... xyp) {
        // Integer division ignores any trailing values that do not make a full triple.
        RoutePoint[] points = new RoutePoint[xyp.length / 3];
        for (int i = 0; i < points.length; i++) {
            points[i] = new RoutePoint();
            points[i].x = xyp[i * 3];
            points[i].y = xyp[i * 3 + 1];
            points[i].position = xyp[i * 3 + 2];
        }
        return points;
    }

    @Test
    public void polylinePositionsAndDistances() {
        PolylineCurve line = new PolylineCurve();
        // The points are (0,0) at position 0, (100,0) at 100 and (100,50) at 150.
        RoutePoint[] points = route(0, 0, 0, 100, 0, 100, 100, 50, 150);
        // Prefilled with -1 to show whether fillPoint writes anything.
        int[] pos = {-1, -1};
        int[] tan = new int[2];
        // 200 lies past the last position, 150, and the assertion expects pos to be left
        // untouched.
        line.fillPoint(points, 200, pos, tan);
        assertArrayEquals("past the end", new int[] {-1, -1}, pos);
        // 125 is halfway from position 100 to 150, giving (100,25). The tangent (0,50) is the
        // second segment's vector, (100,50) minus (100,0).
        line.fillPoint(points, 125, pos, tan);
        assertArrayEquals(new int[] {100, 25}, pos);
        assertArrayEquals(new int[] {0, 50}, tan);
        // (50,10) is 10 below the first segment, y = 0.
        assertEquals(10, line.distanceTo(points, 50, 10));
        // (110,60) is closest to the end point (100,50). The distance is sqrt(100 + 100), about
        // 14.14, which is expected as 14.
        assertEquals("beyond the last point", 14, line.distanceTo(points, 110, 60));
    }

    @Test
    public void bezierPositionsAndDistances() {
        BezierCurve curve = new BezierCurve();
        // Points (0,0), (50,100) and (100,0) at positions 0, 50 and 100.
        RoutePoint[] points = route(0, 0, 0, 50, 100, 50, 100, 0, 100);
        int[] pos = new int[2];
        int[] tan = new int[2];
        // A quadratic Bézier on these points at its midpoint gives x = 0.5·50 + 0.25·100 = 50 and
        // y = 0.5·100 = 50. Its tangent there is horizontal.
        curve.fillPoint(points, 50, pos, tan);
        assertArrayEquals(new int[] {50, 50}, pos);
        assertTrue(tan[0] > 0 && Math.abs(tan[1]) <= 1);
        curve.fillPoint(points, 100, pos, tan);
        assertArrayEquals(new int[] {100, 0}, pos);
        // The curve's highest y is 50, so (50,80) is 30 away in y, within 1.
        assertEquals("below the top of the curve", 30, curve.distanceTo(points, 50, 80), 1);
    }

    @Test
    public void aStillRouteIsBlendedOverTheLayersBelow() throws Exception {
        // a red route over blue, without a head or a route step
        SceneFile file = new SceneFile(0, new String[0], new String[0], 10).u16(1).layer(2, 0, 0, 320, 200, 0, 10);
        file.u16(0xffff).b(1, 255, 0, 0).u16(0xffff).b(1, 255, 0, 0).u16(0xffff).b(1, 255, 0, 0).b(0, 0, 10, 0, 0, 0);
        // Two route points follow the count 2: (20,50) at position 0 and (300,57) at position 10,
        // each with one byte of value 1.
        file.u16(2).u16(20).u16(50).i32(0).b(1).u16(300).u16(57).i32(10).b(1).u16(0).write(new File(dir.getRoot(), "s"));
        // BGCOLOR makes the background pure blue, so any mixing with the red line shows up in the
        // red and blue channels.
        host = new AppletHost(dir.getRoot(), "DIR", "s", "BGCOLOR", "0000FF");
        host.init();
        host.loaded();
        BufferedImage frame = host.paint();
        int blended = 0;
        // Column x = 160 crosses the line at about y = 50 + 7·140/280 = 53.5, well inside the
        // scanned rows 40..69.
        for (int y = 40; y < 70; y++) {
            int rgb = AppletHost.rgb(frame, 160, y);
            int red = rgb >> 16;
            // Partly red pixels are edge pixels. Zero green and red plus blue near 255 show a mix
            // of red and blue rather than another color.
            if (red > 0 && red < 255) {
                blended++;
                assertEquals(0, rgb & 0xff00);
                assertTrue(Integer.toHexString(rgb), red + (rgb & 0xff) >= 253);
            }
        }
        assertTrue(blended > 0);
    }

    @Test
    public void thePlainAndRotatedRenderersSkipAHeadWithoutAnImage() throws Exception {
        // two red routes whose one frame names image 3 of none, drawn plain and rotated
        SceneFile file = new SceneFile(0, new String[0], new String[0], 10).u16(2);
        // Writes two layers, one for renderer 0 and one for renderer 2.
        for (int renderer = 0; renderer <= 2; renderer += 2) {
            file.layer(2, 0, 0, 320, 200, 0, 10);
            file.u16(0xffff).b(1, 255, 0, 0).u16(0xffff).b(1, 255, 0, 0).u16(0xffff).b(1, 255, 0, 0).b(0, 0, 10, 1).u16(3);
            file.b(0, renderer).u16(2).u16(20).u16(50).i32(0).b(1).u16(300).u16(57).i32(10).b(1);
        }
        file.u16(0).write(new File(dir.getRoot(), "s"));
        host = new AppletHost(dir.getRoot(), "DIR", "s");
        host.init();
        host.loaded();
        host.paint();
        // err must stay false after painting. statusMessage serves as the failure text.
        assertFalse(host.applet.statusMessage, host.applet.err);
    }

    @Test
    public void visibleFalseLeavesTheRouteLineUndrawn() throws Exception {
        host = new AppletHost(new File("."), "DIR", "sample", "VISIBLE", "FALSE", "PRELOAD", "TRUE");
        host.init();
        host.loaded();
        // StartTest finds the white route line at this spot. With VISIBLE set to FALSE, the
        // sky-blue image sprite shows through instead.
        assertEquals(0x87ceeb, AppletHost.rgb(host.paint(), 190, 72));
    }

    /** Draws the head at (50,50) on the event thread, where the program's paints move it */
    static void draw(RouteLayer layer, int direction, int tailX, int tailY, FrameRenderer renderer, Graphics g) {
        // Sets the head fields and draws in one event-thread job, so a paint cannot move the head
        // in between.
        AppletHost.onEventThread(() -> {
            layer.headX = 50;
            layer.headY = 50;
            layer.direction = direction;
            layer.tailX = tailX;
            layer.tailY = tailY;
            renderer.draw(g, layer, layer.host);
        });
    }

    @Test
    public void theMirroredAndRotatedRenderersFlipAndTurnTheHead() throws Exception {
        host = new AppletHost(new File("."), "DIR", "sample", "PRELOAD", "TRUE");
        host.init();
        Scene scene = host.loaded();
        RouteLayer layer = (RouteLayer) scene.sprites[0];
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // the head is red on its left half, yellow on its right
        draw(layer, RouteLayer.DIRECTION_LEFT, 1, 0, new MirroredRenderer(), g);
        assertEquals(0xff0000, AppletHost.rgb(image, 45, 50));
        draw(layer, RouteLayer.DIRECTION_RIGHT, 1, 0, new MirroredRenderer(), g);
        assertEquals(0xffff00, AppletHost.rgb(image, 45, 50));
        assertEquals(0xff0000, AppletHost.rgb(image, 54, 50));
        // moving down turns the right half under the head
        draw(layer, RouteLayer.DIRECTION_LEFT, 0, 10, new RotatedRenderer(), g);
        assertEquals(0xff0000, AppletHost.rgb(image, 50, 45));
        assertEquals(0xffff00, AppletHost.rgb(image, 50, 55));
    }
}
