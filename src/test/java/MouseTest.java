/*
 * Drives the sample scene's first route layer with synthetic mouse events dispatched on the event
 * thread. Each test then checks the scene's active layer, its current time and painted pixels.
 * Setup loads the preloaded "sample" scene from the working directory, and close restores the host
 * after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MouseTest {
    AppletHost host;
    Scene scene;

    @Before
    public void start() throws Exception {
        host = new AppletHost(new File("."), "DIR", "sample", "PRELOAD", "TRUE");
        host.init();
        scene = host.loaded();
    }

    @After
    public void close() {
        host.close();
    }

    void mouse(int id, int x, int y) {
        // Timestamp 0, no modifiers, a click count of 1 and button 1, aimed at the applet itself.
        MouseEvent event = new MouseEvent(host.applet, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
        AppletHost.onEventThread(() -> host.applet.dispatchEvent(event));
    }

    @Test
    public void hoverDragAlongAndLeaveTheRoute() {
        mouse(MouseEvent.MOUSE_MOVED, 20, 180);
        assertNull(scene.activeLayer);
        // (165,115) is the midpoint of the route's first two points, (140,160) and (190,70).
        mouse(MouseEvent.MOUSE_MOVED, 165, 115);
        assertSame(scene.sprites[0], scene.activeLayer);
        assertEquals("hovered style", 0xff0000, AppletHost.rgb(host.paint(), 190, 72));
        // the route runs from (140,160) at time 0 through (190,70) at 80 and (250,130) at 160
        mouse(MouseEvent.MOUSE_PRESSED, 165, 115);
        // Halfway between the points at times 0 and 80 gives 40, checked within 3.
        assertEquals(40, scene.currentTime, 3);
        // (220,100) is the midpoint of (190,70) and (250,130), so the expected time is halfway
        // between 80 and 160, which is 120.
        mouse(MouseEvent.MOUSE_DRAGGED, 220, 100);
        assertEquals(120, scene.currentTime, 3);
        BufferedImage frame = host.paint();
        assertEquals("dragged style", 0x00a000, AppletHost.rgb(frame, 190, 72));
        assertEquals("head at (220,100)", 0xff0000, AppletHost.rgb(frame, 215, 100));
        assertEquals("video's D frame", 0xffff00, AppletHost.rgb(frame, 32, 32));
        mouse(MouseEvent.MOUSE_RELEASED, 220, 100);
        mouse(MouseEvent.MOUSE_EXITED, 400, 100);
        assertNull(scene.activeLayer);
    }

    @Test
    public void aRouteStepThatDoesNotHoldTheRouteLeavesHoverOff() {
        ((RouteStep) scene.activeActions[0]).holdLast = false;
        mouse(MouseEvent.MOUSE_MOVED, 165, 115);
        assertNull(scene.activeLayer);
    }
}
