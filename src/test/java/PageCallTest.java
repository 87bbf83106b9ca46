/*
 * Checks the calls the page makes on the applet (preload, set, enable and seek) against a
 * one-layer scene "main" built in a temporary folder before each test. Completion of a background
 * preload is seen in host.page, where the scripts the applet sends to the window are printed.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageCallTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    static final String[] NONE = {};
    AppletHost host;

    /** The stage: a black scene with one image sprite whose image is missing, drawn white */
    @Before
    public void start() throws Exception {
        // Scene "main" has one layer at (10,10), 50x50, over times 0 to 10, and no steps.
        new SceneFile(0, NONE, NONE, 10).u16(1).layer(1, 10, 10, 50, 50, 0, 10).u16(0xffff).u16(0).write(new File(dir.getRoot(), "main"));
        host = new AppletHost(dir.getRoot(), "DIR", "main", "BGCOLOR", "000000");
        host.init();
        host.loaded();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void preloadCallsThePageBackAndSetMakesTheSceneTheStage() throws Exception {
        new SceneFile(0, NONE, NONE, 10).u16(0).u16(0).write(new File(dir.getRoot(), "other"));
        host.applet.preload("other");
        // Waits on the page callback rather than the stage, because preload alone leaves "main" as
        // the stage.
        AppletHost.waitFor(() -> host.page.toString().contains("loaded('other/')"));
        assertEquals("main/", host.applet.stage.basePath);
        host.applet.set("other");
        assertEquals("other/", host.applet.stage.basePath);
    }

    @Test
    public void setOnASceneStillLoadingMakesItTheStageOnceLoaded() throws Exception {
        new SceneFile(0, new String[] {"x.png"}, NONE, 10).u16(0).u16(0).write(new File(dir.getRoot(), "slow"));
        // "slow" names one image, x.png, so holding the gate keeps it loading while set is called.
        host.gate = new CountDownLatch(1);
        host.applet.preload("slow");
        host.applet.set("slow");
        assertEquals("main/", host.applet.stage.basePath);
        host.gate.countDown();
        // Once images are released, the pending set is expected to take effect without another
        // call.
        AppletHost.waitFor(() -> host.applet.stage.basePath.equals("slow/"));
    }

    @Test
    public void enableHidesALayerAndSeekMovesTheTime() {
        // (30,30) lies inside the sprite's 10..60 square.
        assertEquals(0xffffff, AppletHost.rgb(host.paint(), 30, 30));
        host.applet.enable(0, false);
        assertEquals(0x000000, AppletHost.rgb(host.paint(), 30, 30));
        host.applet.seek(7);
        assertEquals(7, host.applet.stage.currentTime);
    }
}
