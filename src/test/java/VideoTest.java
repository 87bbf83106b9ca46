import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppletHost host;

    @After
    public void close() {
        host.close();
    }

    int pixel(AnimatedImage video, int time, int x, int y) {
        return host.applet.grabPixels(video.imageAt(time, host.applet))[y * 32 + x] & 0xffffff;
    }

    @Test
    public void preloadedFramesOfEachKindShowAtTheirTimes() throws Exception {
        host = new AppletHost(new File("."), "DIR", "sample", "PRELOAD", "TRUE");
        host.init();
        AnimatedImage video = host.loaded().animations[0];
        for (Frame frame : video.frames) {
            assertTrue(frame.ready);
        }
        int[] times = {59, 60, 120, 180};
        // N: all orange; S: its blocks reversed, blue above white; D: block 0 yellow; d: block 5 magenta
        int[][] expected = {{0xff8000, 0xff8000, 0xff8000}, {0x0000ff, 0x0000ff, 0xffffff},
            {0xffff00, 0x0000ff, 0xffffff}, {0xffff00, 0xff00ff, 0xffffff}};
        for (int i = 0; i < times.length; i++) {
            assertEquals("block 0 at " + times[i], expected[i][0], pixel(video, times[i], 4, 4));
            assertEquals("block 5 at " + times[i], expected[i][1], pixel(video, times[i], 12, 12));
            assertEquals("block 12 at " + times[i], expected[i][2], pixel(video, times[i], 4, 28));
        }
    }

    @Test
    public void anInvalidBlockNumberFailsTheLoad() throws Exception {
        File scene = new SceneFile(1, new String[0], new String[0], 10).u16(0).u16(0).write(dir.newFolder("bad"));
        FileOutputStream video = new FileOutputStream(new File(scene, "v0.txt"));
        video.write("8 8 0 1\nS 0 s.png\nC\n".getBytes("ISO-8859-1"));
        // 2 symbols of 0..5 from a tree that is one leaf, 5: five blocks, the first block 5 of 1
        video.write(new byte[] {0, 0, 0, 4, 0, 10, (byte) 160});
        video.close();
        host = new AppletHost(dir.getRoot(), "DIR", "bad");
        host.init();
        host.loaded();
        assertTrue(host.applet.statusMessage, host.applet.statusMessage.startsWith("DRAGRI err: load video"));
    }
}
