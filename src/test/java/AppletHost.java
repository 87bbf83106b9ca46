/*
 * Hosts one Dragri applet for the tests by acting as both its stub and its applet context. The
 * constructor records the scene folder's URL and the name/value parameters, and it sends standard
 * output into page. init attaches the applet to a frame that gets native peers but is never shown,
 * sizes the applet and calls its init. close stops the applet, disposes of the frame and restores
 * the saved output. Between those calls, tests poll state with waitFor, paint into offscreen
 * images on the event thread, and read calls and page to see clip calls, shown documents and
 * scripts the applet sent.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The test's page: does the browser's part for one Dragri, held in a java.awt.Frame, with its
 * document base in a scene folder. Clip calls and shown documents are recorded in calls; what
 * the page's window is asked to run is read from standard output.
 */
class AppletHost implements AppletStub, AppletContext {
    /**
     * Captured once when the class loads, before any constructor swaps System.out, so close can
     * put back the stream that was in use before the first host.
     */
    static final PrintStream stdout = System.out;
    final URL base;
    final Hashtable<String, String> params = new Hashtable<>();
    /**
     * A Vector, because clip and document calls can come from the applet's threads while the test
     * reads the list. Clip entries are "play", "loop" or "stop". Document entries are the target,
     * a space, then the URL.
     */
    final Vector<String> calls = new Vector<>();
    /**
     * Collects every line printed while a host is open, including the scripts that the JSObject
     * class's eval prints.
     */
    final ByteArrayOutputStream page = new ByteArrayOutputStream();
    final Dragri applet = new Dragri();
    final java.awt.Frame frame = new java.awt.Frame();
    /** While set, getImage waits for it */
    volatile CountDownLatch gate;

    AppletHost(File base, String... params) throws MalformedURLException {
        this.base = base.toURI().toURL();
        // Parameters come in pairs, name then value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            this.params.put(params[i], params[i + 1]);
        }
        // Autoflush is on, so each println lands in page at once. The swap affects the whole JVM
        // until close runs.
        System.setOut(new PrintStream(page, true));
    }

    Dragri init() {
        // The stub must be set before init so the applet can already read its parameters and
        // document base.
        applet.setStub(this);
        // With no layout manager, the 320x200 bounds below stay as set. addNotify makes the
        // components displayable without showing the frame.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 320, 200);
        frame.addNotify();
        applet.init();
        return applet;
    }

    /** Waits until the stage is loaded */
    Scene loaded() {
        // Polls until a stage exists and reports itself loaded, failing after waitFor's 10 second
        // limit.
        waitFor(() -> applet.stage != null && applet.stage.loaded);
        return applet.stage;
    }

    BufferedImage paint() {
        // Same size as the applet's bounds. TYPE_INT_RGB has no alpha, so unpainted pixels read as
        // black.
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        // invokeAndWait returns only after paint has finished, so the image is complete when
        // returned.
        onEventThread(() -> applet.paint(image.getGraphics()));
        return image;
    }

    /** Runs on the event thread, where the browser paints and hands on mouse events */
    static void onEventThread(Runnable job) {
        try {
            // invokeAndWait throws if called from the event thread itself. An exception thrown by
            // the job arrives wrapped in InvocationTargetException and is rethrown unchecked here.
            EventQueue.invokeAndWait(job);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void close() {
        applet.stop();
        frame.dispose();
        System.setOut(stdout);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Checks repeat every 5 ms, and interrupts are ignored.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    static int rgb(BufferedImage image, int x, int y) {
        // The mask drops the alpha byte, so comparisons use plain 0xRRGGBB values.
        return image.getRGB(x, y) & 0xffffff;
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    /** As IcedTea-Web's does, it throws for a null URL */
    public AudioClip getAudioClip(URL url) {
        if (url == null) {
            throw new NullPointerException("no clip URL");
        }
        // The clip plays no sound; it only records which method was called.
        return new AudioClip() {
            public void play() {
                calls.add("play");
            }

            public void loop() {
                calls.add("loop");
            }

            public void stop() {
                calls.add("stop");
            }
        };
    }

    public Image getImage(URL url) {
        if (url == null) {
            return null;
        }
        try {
            // While a test holds gate, every image load blocks here until countDown. An
            // interrupted wait goes on to load.
            if (gate != null) {
                gate.await();
            }
        } catch (InterruptedException e) {
        }
        // createImage returns at once and loads the image data asynchronously.
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return null;
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        calls.add(target + " " + url);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
