/*
 * Checks the applet's start-up. On the sample scene, init makes the loaded scene the stage and a
 * paint shows its image sprite, route line, video frame and route head. On a missing folder, the
 * load error appears in the status message and the background color is painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppletHost host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void initLoadsTheSceneAsTheStageAndPaintsItsLayers() throws Exception {
        host = new AppletHost(new File("."), "DIR", "sample");
        host.init();
        Scene scene = host.loaded();
        // Without PRELOAD, frames load in the background, so the test waits for frame 3 before
        // painting.
        AppletHost.waitFor(() -> scene.animations[0].frames[3].ready);
        BufferedImage frame = host.paint();
        assertEquals("image sprite", 0x87ceeb, AppletHost.rgb(frame, 5, 5));
        assertEquals("route line", 0xffffff, AppletHost.rgb(frame, 190, 72));
        assertEquals("video frame", 0xff8000, AppletHost.rgb(frame, 60, 60));
        // At time 0 the head sits at the route's first point, (140,160).
        assertEquals("head on the route", 0xff0000, AppletHost.rgb(frame, 135, 160));
    }

    @Test
    public void aMissingScriptShowsTheLoadErrorOnTheBackgroundColor() throws Exception {
        host = new AppletHost(dir.getRoot(), "DIR", "none", "BGCOLOR", "FF0000");
        host.init();
        assertTrue(host.applet.statusMessage, host.applet.statusMessage.startsWith("DRAGRI err: load(none/)"));
        // (300,190) lies clear of any layer, so only the BGCOLOR red should show there.
        assertEquals(0xff0000, AppletHost.rgb(host.paint(), 300, 190));
    }
}
