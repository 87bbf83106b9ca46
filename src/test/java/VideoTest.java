/*
 * Checks that the video decoder builds each frame kind at its time. Frames are read back as raw
 * pixels of a 32-pixel-wide image through the applet's grabPixels. The sample scene covers the
 * preloaded frame kinds. Small videos written into temporary folders cover a packed frame that
 * places one block from a PNG, and a block number that must fail the load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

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
        // grabPixels returns rows one after another, so pixel (x,y) is at y·32 + x.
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
        // 59 and 60 fall on either side of a frame change, and each later time reaches the next
        // frame.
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

    /** A scene folder with no layers and one video, v0.txt: its script and its coded blocks */
    static File video(File scene, String script, int... coded) throws Exception {
        // One video and no images, sounds, layers or steps, so the applet looks for v0.txt in the
        // same folder.
        new SceneFile(1, new String[0], new String[0], 10).u16(0).u16(0).write(scene);
        FileOutputStream video = new FileOutputStream(new File(scene, "v0.txt"));
        video.write(script.getBytes("ISO-8859-1"));
        // write(int) keeps the low 8 bits of each coded value.
        for (int value : coded) {
            video.write(value);
        }
        video.close();
        return scene;
    }

    @Test
    public void aPackedSelfContainedFrameWithWindowsLineEndsPutsItsBlockInPlace() throws Exception {
        // 2 symbols of 0..5 from a tree of two leaves, 1 and 5: one block, the first of p.png, at block 5
        File scene = video(dir.newFolder("packed"), "32 32 0 1\r\nS 0 p.png\r\nC\r\n", 0, 0, 0, 4, 0, 11, 21, 64);
        // An 8x8 all-red block, saved as the p.png the script names.
        BufferedImage block = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = block.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 8, 8);
        ImageIO.write(block, "png", new File(scene, "p.png"));
        host = new AppletHost(dir.getRoot(), "DIR", "packed", "PRELOAD", "TRUE");
        host.init();
        AnimatedImage video = host.loaded().animations[0];
        assertEquals(0xff0000, pixel(video, 0, 12, 12));
        // Block 0 gets nothing, so it reads as 0 after the alpha mask.
        assertEquals(0, pixel(video, 0, 4, 4));
    }

    @Test
    public void anInvalidBlockNumberFailsTheLoad() throws Exception {
        // 2 symbols of 0..5 from a tree that is one leaf, 5: five blocks, the first block 5 of 1
        video(dir.newFolder("bad"), "8 8 0 1\nS 0 s.png\nC\n", 0, 0, 0, 4, 0, 10, 160);
        host = new AppletHost(dir.getRoot(), "DIR", "bad");
        host.init();
        host.loaded();
        // The load error shows as a status message starting with "DRAGRI err: load video".
        assertTrue(host.applet.statusMessage, host.applet.statusMessage.startsWith("DRAGRI err: load video"));
    }
}
