/*
 * Tests how a scene file's raw bytes are read. The NCRF coding with stray line breaks and escaped
 * bytes must still load, content starting with the given crypted marker must be refused, and a
 * header other than the plain 0,3 one must leave the scene unloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    AppletHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * newFolder("s") fails if it is called twice in one test, so each test writes one script.
     */
    void script(byte[] content) throws Exception {
        FileOutputStream file = new FileOutputStream(new File(dir.newFolder("s"), "dragri.txt"));
        file.write(content);
        file.close();
        host = new AppletHost(dir.getRoot(), "DIR", "s");
        host.init();
    }

    @Test
    public void ncrfContentDropsRawLineBreaksAndKeepsEscapedBytes() throws Exception {
        // duration 0x0a0d is a line feed and a carriage return, which the coding escapes
        byte[] plain = new SceneFile(0, new String[0], new String[0], 0x0a0d).u16(0).u16(0).bytes.toByteArray();
        ByteArrayOutputStream coded = new ByteArrayOutputStream();
        coded.write("NCRF\r\n".getBytes("ISO-8859-1"));
        for (byte c : plain) {
            // Bytes 1, 13 and 10 are escaped as 1 followed by 1, 2 or 3.
            if (c == 1 || c == 13 || c == 10) {
                coded.write(1);
                coded.write(c == 1 ? 1 : c == 13 ? 2 : 3);
            } else {
                coded.write(c);
            }
            // A raw CR after each even byte and an LF after each odd byte, all of which the reader
            // must skip.
            coded.write(c % 2 == 0 ? '\r' : '\n');
        }
        script(coded.toByteArray());
        Scene scene = host.loaded();
        assertEquals(320, scene.width);
        // The duration is checked as well, because its bytes 0x0a and 0x0d only survive through
        // the escapes.
        assertEquals(0x0a0d, scene.duration);
    }

    @Test
    public void cryptedContentIsRefused() throws Exception {
        script("dmac0123".getBytes("ISO-8859-1"));
        assertTrue(host.applet.err);
        assertTrue(host.applet.statusMessage, host.applet.statusMessage.endsWith("Content Crypted."));
    }

    @Test
    public void contentWithoutThePlainHeaderIsNotLoaded() throws Exception {
        // The Scene is built directly, with no host, and given the bytes as a stream.
        Scene scene = new Scene(new Dragri(), "", true);
        try {
            // The first short is 2 rather than 3.
            scene.load(new ByteArrayInputStream(new byte[] {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        } catch (RuntimeException e) {
            // its key is not in the code
        }
        assertFalse(scene.loaded);
    }
}
