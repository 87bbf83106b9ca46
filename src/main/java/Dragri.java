/*
 * Runs an applet that loads a scene from the script dragri.txt on a loader thread, animates it and
 * lets the user drag along routes to seek. init reads the HTML parameters, builds the back buffer
 * and the first Scene, then starts loading; start launches the thread whose run loop calls
 * updateActive every 33 ms once the scene is loaded, or repaints every 100 ms before that.
 * paintFrame either composites the scene into the back buffer or shows a splash image with the
 * status text. The mouse handlers, the loop and paintFrame share stage, err, statusMessage,
 * frameCount and busyCursor. The load, preload, set and unset methods switch scenes through the
 * loadedScenes table.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * DRAGRI applet.
 * <p>
 * <b>HTML Invocation Parameters </b>
 * <p>
 * DIR, BGCOLOR, PRELOAD, MESSAGE, IMAGE and VISIBLE.
 * <p>
 * <b>Implementation Description </b>
 * <p>
 * The program consists of a scene object populated with layer objects. The
 * scene is specified by a control script, the text file dragri.txt in the
 * scene directory. The frame of the current time is the composite image of all
 * the active layers.
 */
public class Dragri extends Applet implements Runnable, MouseListener, MouseMotionListener {

 /** Back buffer */
 Image offscreenImage;

 /** Background graphics context */
 Graphics offscreenGraphics;

 /** The scene */
 Scene stage;

  boolean destroyed;
  /**
   * True only when the PRELOAD parameter equals TRUE in any letter case.
   */
  boolean preload; // preload before starting

  /**
   * Once err is set, run stops its loop and paintFrame prints statusMessage instead of drawing the
   * scene; skipResourceLookup sends every lookup straight to a URL relative to the document base.
   */
  boolean err, skipResourceLookup = false;
  /**
   * Shown as the loading text and overwritten with the error text whenever a step fails.
   */
  String statusMessage; // message

  Image splashImage; // custom loading image

  /** The background color */
  Color backgroundColor;

  /** False when the VISIBLE parameter is FALSE */
  boolean visible = true;

  /**
   * Counts repaints; it drives both the blinking video notice and the growing row of dots.
   */
  private int frameCount = 0;
  /**
   * Records that paintFrame set the wait cursor, so the default cursor is restored only once, on
   * the first frame that paints fully.
   */
  private boolean busyCursor = false;

  /**
   * Animation thread
   */
  Thread animationThread;

  /**
   * Currently playing audio clip
   */
  AudioClip currentClip;

  /** Scenes by name */
  Hashtable loadedScenes = new Hashtable();

  /** Returns the code base followed by the scene's base path */
  String getDataUrl() {
    // Before any scene exists there is no base path to add.
    if (stage == null) {
      return "";
    } else {
      return getCodeBase().toString() + stage.basePath;
    }
  }

  /**
   * Opens a URL or resource as an input stream, trying resource lookup first
   * unless it is skipped
   */
  InputStream openResource(String name) throws IOException {
    // Lookup on the class path takes a leading slash so the name is read from the root of the
    // class path.
    InputStream in = null;
    if (!skipResourceLookup) {
      in = getClass().getResourceAsStream("/" + name);
    }
    if (in != null) {
      return in;
    } else {
      // Fallback: the name is resolved relative to the HTML page, so a scene directory sits beside
      // the page.
      return new URL(getDocumentBase(), name).openStream();
    }
  }

  /**
   * Reads a resource or URL as an array of bytes
   */
  byte[] readBytes(String name) throws IOException {
    InputStream in = openResource(name);
    if (in == null) {
      return null;
    } else {
      return StreamMathUtil.readAllBytes(in);
    }
  }

  /**
   * Initializes this applet
   */
  public void init() {
    // On a Netscape VM all class-path lookups are skipped for the life of the applet.
    if (System.getProperty("java.vendor").startsWith("Netscape")) {
      skipResourceLookup = true;
    }
    addMouseListener(this);
    addMouseMotionListener(this);

    destroyed = false;
    err = false;

    Dimension d = getSize();
    // The back buffer is created once, at the size the applet has at init.
    offscreenImage = createImage(d.width, d.height);
    offscreenGraphics = offscreenImage.getGraphics();

    String dir, param;
    dir = getParameter("DIR");
    // A trailing slash is added so paths concatenate, e.g. DIR=scenes makes the script path
    // scenes/dragri.txt.
    if (dir == null) {
      dir = "";
    } else {
      dir = dir + "/";
    }

    backgroundColor = new Color(255, 255, 255);
    param = getParameter("BGCOLOR");
    if (param != null) {
      // BGCOLOR is hex RGB, e.g. ff0000 gives red; a non-hex value throws NumberFormatException
      // out of init.
      backgroundColor = new Color(Integer.parseInt(param, 16));
    }

    preload = false;
    param = getParameter("PRELOAD");
    if (param != null && param.toUpperCase().equals("TRUE")) {
      preload = true;
    }

    statusMessage = getParameter("MESSAGE");
    if (statusMessage == null) {
      statusMessage = "DRAGRI  loading ";
    }

    param = getParameter("IMAGE");
    if (param != null) {
      splashImage = loadImage(param);
    }

    param = getParameter("VISIBLE");
    if (param != null && param.toUpperCase().equals("FALSE")) {
      visible = false;
    }

    // The first scene is activated at once; its base path is the DIR prefix.
    stage = new Scene(this, dir, true);
    startLoading(stage);
  }

  /**
   * Starts scene loading. The loader runs as a separate thread.
   */
  void startLoading(Scene st) {
    try {
      // The script is decoded before the loader thread parses it; if opening fails, err stops the
      // run loop and the message names the base path.
      InputStream in = StreamMathUtil.decodeStream(openResource(st.basePath + "dragri.txt"));

      new LoaderThread(st, in).start();

    } catch (Exception e) {
      err = true;
      statusMessage = "DRAGRI err: load(" + st.basePath + ") " + e;
    }
  }

  /**
   * Cleans up this applet.
   */
  public void destroy() {
    destroyed = true;

    if (stage != null) {
      stage.dispose();
    }
    stage = null;
    // The scene and its images are dropped before requesting garbage collection, so nothing keeps
    // them reachable.
    System.gc();
  }

  /**
   * Prints to the specified graphics output.
   */
  public void print(Graphics g) {
    // does nothing
  }

  /**
   * Updates and paints the current image frames
   */
  void paintFrame(Graphics g) {

    Dimension d = getSize();

    // The scene is drawn only when it is loaded and no error occurred; otherwise control falls
    // through to the splash display.
    if (stage != null && stage.loaded && !err) {
      offscreenGraphics.setColor(backgroundColor);
      offscreenGraphics.fillRect(0, 0, d.width, d.height);
      try {
        // paint returning false means the video data is not yet ready; a blinking notice is shown
        // instead of the frame.
        if (stage.paint(offscreenGraphics)) {
          // The back buffer reaches the screen only when the scene reported a complete frame, so a
          // half-ready frame is never shown.
          g.drawImage(offscreenImage, 0, 0, this);
          if (busyCursor) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            busyCursor = false;
          }
        } else {
          // blink the loading notice
          if (frameCount++ % 10 < 5) {
            g.setColor(Color.black);
          } else {
            g.setColor(Color.white);
          }
          g.drawString("Loading video...", 0, d.height - 2);
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          busyCursor = true;
        }
      } catch (Exception e) {
        err = true;
        statusMessage = "DRAGRI err: " + e;
      }
      return;
    }

    // The splash and status path keeps the wait cursor until a real frame is painted.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    busyCursor = true;
    g.setColor(backgroundColor);
    if (splashImage != null) {
      // center the splash image and fill the borders around it
      int left = (d.width - splashImage.getWidth(this)) / 2;
      int top = (d.height - splashImage.getHeight(this)) / 2;
      if (left > 0) {
        g.fillRect(0, 0, left, d.height);
        g.fillRect(d.width - left, 0, left, d.height);
      }
      if (top > 0) {
        g.fillRect(0, 0, d.width, top);
        g.fillRect(0, d.height - top, d.width, top);
      }
      g.drawImage(splashImage, left, top, this);
    } else {
      g.fillRect(0, 0, d.width, d.height);
    }

    String message = statusMessage;
    if (err) {
      System.err.println(statusMessage);
    } else if (!message.equals("")) {
      // Appends frameCount % 10 dots, e.g. 3 gives "message o o o", so the text grows and resets
      // every ten repaints.
      for (int i = 0; i < frameCount % 10; i++) {
        message = message + " o";
      }
      frameCount++;
    }
    // Picks a contrasting text color: each channel becomes (c + 128) % 255, so white 255 maps to
    // 128 and black 0 maps to 128.
    g.setColor(new Color((backgroundColor.getRed() + 128) % 255, (backgroundColor.getGreen() + 128) % 255,
        (backgroundColor.getBlue() + 128) % 255));
    g.drawString(message, 0, 20);
  }

  public void paint(Graphics g) {
    paintFrame(g);
  }

  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Clearing dragging first lets mouseMoved select the layer under the cursor; setting it again
   * makes mouseDragged seek to the pressed point at once.
   */
  public void mousePressed(MouseEvent e) {
    if (stage != null && stage.loaded) {
      stage.dragging = false;
      mouseMoved(e);
      stage.dragging = true;
      mouseDragged(e);
    }
  }

  public void mouseMoved(MouseEvent e) {
    if (stage != null && stage.loaded) {
      // While a route step without holdLast runs, hover does nothing.
      if (stage.activeActions[TimedStep.KIND_ROUTE] != null && !((RouteStep) stage.activeActions[TimedStep.KIND_ROUTE]).holdLast) {
        return;
      }
      int x = e.getX();
      int y = e.getY();
      // Repaints only when the hovered layer changes, not on every move.
      RouteLayer layer = stage.findLayerAt(x, y);
      if (layer != null) {
        if (stage.activeLayer != layer) {
          stage.setActiveLayer(layer);
          repaint();
        }
      } else if (stage.activeLayer != null) {
        stage.setActiveLayer(null);
        repaint();
      }
      if (stage.activeLayer != null) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      } else {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (stage != null && stage.loaded) {
      // Without a press in progress a drag event acts as a hover.
      if (!stage.dragging) {
        mouseMoved(e);
        return;
      }
      if (stage.activeActions[TimedStep.KIND_ROUTE] != null && !((RouteStep) stage.activeActions[TimedStep.KIND_ROUTE]).holdLast) {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return;
      }
      if (stage.activeLayer != null) {
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      }
      int x = e.getX();
      int y = e.getY();
      RouteLayer layer = stage.activeLayer;
      if (layer == null) {
        return;
      }
      // One-element arrays serve as in/out values for projectOnRoute; position starts at the
      // current scene time.
      double[] position = new double[1];
      int[] segment = new int[1];
      position[0] = stage.currentTime;
      // switch to the layer under the mouse if the active one does not cover the position
      if (!layer.isActiveAt((int) position[0])) {
        RouteLayer other = stage.findLayerAt(x, y);
        if (other != null && stage.activeLayer != other) {
          stage.setActiveLayer(other);
          other.projectOnRoute(x, y, position, segment);
          layer = other;
        }
      }
      layer.projectOnRoute(x, y, position, segment);
      // Segment 0 is raised to 1 before nodes[segment] is read.
      if (segment[0] == 0) {
        segment[0] = 1;
      }
      // A node flag of 0 on the current layer hands the drag to another layer under the cursor, if
      // one exists.
      if (layer.nodes[segment[0]].flag == 0) {
        RouteLayer other = stage.findLayerAt(x, y);
        if (other != null && stage.activeLayer != other) {
          stage.setActiveLayer(other);
          other.projectOnRoute(x, y, position, segment);
        }
      }
      // Seeks to the nearest whole position, e.g. 12.5 becomes 13.
      stage.seek((int) (position[0] + 0.5));
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (stage != null && stage.loaded) {
      stage.dragging = false;
      repaint();
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
    // Leaving the applet mid-drag keeps the selection so the drag can continue.
    if (stage != null && stage.loaded && !stage.dragging) {
      stage.setActiveLayer(null);
      repaint();
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void start() {
    // Only one animation thread runs; stop clears the field, and run exits because its loop
    // compares the field with the current thread.
    if (animationThread == null) {
      animationThread = new Thread(this);
      animationThread.start();
    }
  }

  public void stop() {
    if (currentClip != null) {
      currentClip.stop();
    }
    animationThread = null;
  }

  public void run() {
    // A delay of 33 ms gives about 30 updates per second once loaded; before that, 100 ms repaints
    // animate the loading text.
    while (animationThread == Thread.currentThread() && !err) {
      int delay;
      if (stage != null && stage.loaded) {
        stage.updateActive();
        delay = 33;
      } else {
        repaint();
        delay = 100;
      }
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
      }
    }
  }

  Image loadImageIn(String dir, String name) {
    return loadImage(dir + name);
  }

  /**
   * Loads an image from a resource, a URL or the bytes read from it
   */
  Image loadImage(String name) {
    // Tries the class path, then a URL relative to the document base, then the raw bytes; each
    // step is reached only when the previous one gave null or threw.
    Image image = null;
    if (!skipResourceLookup) {
      URL resource = getClass().getResource("/" + name);
      if (resource != null) {
        image = getImage(resource);
      }
    }
    if (image != null) {
      return image;
    }
    Image urlImage;
    try {
      urlImage = getImage(new URL(getDocumentBase(), name));
    } catch (Exception e) {
      urlImage = null;
    }
    if (urlImage != null) {
      return urlImage;
    }
    try {
      byte[] bytes = readBytes(name);
      if (bytes == null) {
        return null;
      }
      return getToolkit().createImage(bytes);
    } catch (Exception e) {
    }
    return null;
  }

  boolean waitForImage(Image image) {
    // Blocks until the image is loaded or fails; false only when the wait is interrupted.
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try {
      tracker.waitForAll();
      return true;
    } catch (Exception e) {
      System.err.println("wf_image interrupted:" + e);
      return false;
    }
  }

  int[] grabPixels(Image image) {
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    // Assumes the image is already loaded, since the sizes come from getWidth and getHeight; the
    // pixels are row-major with the width as the scan size.
    int[] pixels = new int[width * height];
    PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
    try {
      grabber.grabPixels();
      return pixels;
    } catch (InterruptedException e) {
      System.err.println("gi_pix interrupted " + e);
      return null;
    }
  }

  Image createImageFromPixels(int[] pixels, int width, int height) {
    // Rebuilds an image from row-major pixels laid out as grabPixels returns them.
    return createImage(new MemoryImageSource(width, height, pixels, 0, width));
  }

  /** Loads the video script v&lt;hex index&gt;.txt from the given directory */
  void loadVideo(String dir, AnimatedImage video, int index) {
    try {
      // The index is written in hex, e.g. index 26 loads v1a.txt.
      video.load(StreamMathUtil.decodeStream(openResource(dir + "v" + Integer.toString(index, 16) + ".txt")));
    } catch (IOException e) {
      err = true;
      statusMessage = "DRAGRI err: load video" + e;
    }
  }

  AudioClip loadAudioClip(String dir, String name) {
    AudioClip clip = null;
    // On failure err is set and null is returned, which playClip treats as silence.
    if (!skipResourceLookup) {
      URL resource = getClass().getResource("/" + dir + name);
      if (resource != null) {
        clip = getAudioClip(resource);
      }
    }
    if (clip != null) {
      return clip;
    }
    try {
      clip = getAudioClip(new URL(getDocumentBase(), dir + name));
    } catch (Exception e) {
      err = true;
      statusMessage = "DRAGRI err: file read: " + name;
    }
    return clip;
  }

  void stopClip() {
    if (currentClip != null) {
      currentClip.stop();
      currentClip = null;
    }
  }

  void playClip(AudioClip clip, boolean loop) {
    // Any clip already playing is stopped first, so at most one clip plays at a time.
    stopClip();
    currentClip = clip;
    if (currentClip == null) {
      return;
    }
    if (loop) {
      currentClip.loop();
    } else {
      currentClip.play();
    }
  }

  void callJavaScript(String script, String name) {
    JsBridge.evalScript(this, script, name);
  }

  /**
   * Follows a link: runs javascript, loads a scene or shows a document in the
   * given target frame
   */
  void followLink(String target, String link) {
    // Target "javascript" runs the link as script, "load" switches scene, and an empty target
    // becomes "page".
    if (target.equals("javascript")) {
      callJavaScript(link, null);
      return;
    }
    if (target.equals("load")) {
      load(link);
      return;
    }
    if (target.equals("")) {
      target = "page";
    }
    try {
      URL url;
      // Links starting with "http:" are used as given; other links are resolved against the
      // document base.
      if (link.startsWith("http:")) {
        url = new URL(link);
      } else {
        url = new URL(getDocumentBase(), link);
      }
      getAppletContext().showDocument(url, target);
    } catch (MalformedURLException e) {
      err = true;
      statusMessage = "DRAGRI err: bad URL: " + link;
    }
  }

  void setStage(Scene scene) {
    this.stage = scene;
    // The scene resumes at its own current time rather than at zero.
    scene.seek(scene.currentTime);
  }

  void notifyLoaded(Scene scene) {
    // Calls the page function loaded with the base path, e.g. loaded('intro/').
    callJavaScript("loaded('" + scene.basePath + "')", "loaded");
  }

  void loadScene(String name, boolean activate) {
    System.gc();
    Scene scene = new Scene(this, name + "/", activate);
    // The scene is registered before loading so set can find it while it is still loading.
    loadedScenes.put(name, scene);
    startLoading(scene);
  }

  public void load(String name) {
    loadScene(name, true);
    // The name is then removed, so a later set(name) starts a fresh load.
    unset(name);
  }

  public void preload(String name) {
    loadScene(name, false);
  }

  public void set(String name) {
    // An unknown name is loaded, a loaded scene is shown now, and a scene still loading is flagged
    // inPlace for the scene to act on.
    Scene scene = (Scene) loadedScenes.get(name);
    if (scene == null) {
      load(name);
    } else if (scene.loaded) {
      setStage(scene);
    } else {
      scene.inPlace = true;
    }
  }

  public void unset(String name) {
    loadedScenes.remove(name);
    System.gc();
  }

  public void enable(int layer, boolean enabled) {
    // Out-of-range layer numbers and calls before loading are ignored.
    if (stage != null && stage.loaded && layer >= 0 && layer < stage.sprites.length) {
      stage.sprites[layer].ready = enabled;
      repaint();
    }
  }

  public void seek(int position) {
    // Seeks before the scene has loaded are ignored.
    if (stage != null && stage.loaded) {
      stage.seek(position);
    }
  }
}
