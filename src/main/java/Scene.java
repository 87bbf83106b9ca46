/*
 * Holds one loaded scene, with its media, layers, timed steps and current frame, and drives its
 * playback for the owning game. load reads a byte stream that may be encrypted, fills the video,
 * image and sound lists, builds layers and steps from their type bytes, picks the start frame and
 * hands the scene to the game. During playback, paint draws the layers, updateActive ticks the
 * active steps and advances layer frames, and seek calls refreshActive to change the time and swap
 * which step of each kind is active. dispose resets layers, releases animations and drops every
 * list.
 */
import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

class Scene {
    Dragri game;
    int width;
    int height;
    int duration;
    int currentTime = 0;
    Layer[] sprites;
    TimedStep[] actions;
    RouteLayer activeLayer;
    boolean dragging;
    /**
     * One slot per step kind, indexed by the value kind() returns; refreshActive fills and clears
     * these slots.
     */
    TimedStep[] activeActions = new TimedStep[5];
    int playSpeed = 100;
    int playDir = 1;
    AnimatedImage[] animations;
    Image[] images;
    Image[] imageCache;
    AudioClip[] sounds;
    boolean loaded = false;
    String basePath;
    boolean inPlace;
    int activeHeadX;
    /**
     * Set by paint when any layer reports that it can animate at the current time.
     */
    boolean anyChanged = false;
    /**
     * Earliest time in milliseconds for the next layer frame advance; 0 means no advance has
     * happened yet.
     */
    long nextUpdateTime = 0L;
    /**
     * True while refreshActive runs, so updateActive does nothing during that pass.
     */
    boolean updating = false;

    Scene(Dragri g, String bp, boolean ip) {
        game = g;
        basePath = bp;
        inPlace = ip;
    }

    /**
     * Resets each layer and releases each animation before nulling every list, then requests
     * garbage collection.
     */
    void dispose() {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].reset();
            }
            sprites[i] = null;
        }
        sprites = null;
        for (int i = 0; actions != null && i < actions.length; i++) {
            actions[i] = null;
        }
        actions = null;
        for (int i = 0; activeActions != null && i < activeActions.length; i++) {
            activeActions[i] = null;
        }
        activeActions = null;
        for (int i = 0; animations != null && i < animations.length; i++) {
            if (animations[i] != null) {
                animations[i].release();
            }
            animations[i] = null;
        }
        animations = null;
        for (int i = 0; images != null && i < images.length; i++) {
            images[i] = null;
        }
        images = null;
        for (int i = 0; imageCache != null && i < imageCache.length; i++) {
            imageCache[i] = null;
        }
        imageCache = null;
        for (int i = 0; sounds != null && i < sounds.length; i++) {
            sounds[i] = null;
        }
        sounds = null;
        System.gc();
    }

    void setActiveLayer(RouteLayer r) {
        activeLayer = r;
    }

    /**
     * Returns false when the content has expired or the magic value is not 3; otherwise fills the
     * scene, sets the start frame and notifies the game. Fields are read in a fixed order: header,
     * videos, images, sounds, size and duration, layers, then steps.
     */
    boolean load(InputStream rawIn) throws IOException {
        int version;
        byte[] data = StreamMathUtil.readAllBytes(rawIn);
        version = 0;
        // Data without the plain 0,3 header is encrypted and carries an extra header.
        if (data[0] != 0 || data[1] != 3) {
            // version 1 marks decrypted data, whose extra header fields are read next.
            version = 1;
            DesCipher des = new DesCipher();
            des.setKey(des.toBytes(""));
            data = des.transform(data);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        if (version != 0) {
            StreamMathUtil.readInt(in);
            int endDate = StreamMathUtil.readInt(in);
            Calendar cal = Calendar.getInstance();
            // Packs the current date as digits: years since 2000 times 10000, plus the month times
            // 100 (+1 because Calendar months start at 0), plus the day; fields 1, 2 and 5 are
            // YEAR, MONTH and DAY_OF_MONTH.
            int today = (cal.get(1) - 2000) * 10000 + (cal.get(2) + 1) * 100 + cal.get(5);
            // An end date of 0 means the content never expires.
            if (endDate != 0 && today > endDate) {
                game.statusMessage = "Content Expired.";
                return false;
            }
            StreamMathUtil.readInt(in);
            if (StreamMathUtil.readByte(in) == 1) {
                game.statusMessage = "DRAGRI  loading ";
            }
        }
        int magic = StreamMathUtil.readUShort(in);
        if (magic != 3) {
            return false;
        }
        int videoCount = StreamMathUtil.readUShort(in);
        animations = new AnimatedImage[videoCount];
        for (int i = 0; i < videoCount; i++) {
            animations[i] = new AnimatedImage(game, this);
            // Each video gets an AnimatedImage, which the game loads by its index.
            game.loadVideo(basePath, animations[i], i);
        }
        int imageCount = StreamMathUtil.readUShort(in);
        images = new Image[imageCount];
        imageCache = new Image[imageCount];
        // Every image is registered under id 0, so a single waitForAll blocks until all images
        // have loaded or failed; any exception from the wait is swallowed and loading goes on.
        MediaTracker mt = new MediaTracker(game);
        for (int i = 0; i < imageCount; i++) {
            String name = StreamMathUtil.readByteString(in);
            images[i] = game.loadImageIn(basePath, name);
            mt.addImage(images[i], 0);
        }
        try {
            mt.waitForAll();
        } catch (Exception ex) {
        }
        int soundCount = StreamMathUtil.readUShort(in);
        sounds = new AudioClip[soundCount];
        for (int i = 0; i < soundCount; i++) {
            String name = StreamMathUtil.readByteString(in);
            sounds[i] = game.loadAudioClip(basePath, name);
        }
        width = StreamMathUtil.readUShort(in);
        height = StreamMathUtil.readUShort(in);
        // duration also bounds the start frame, whose search begins at duration - 1.
        duration = StreamMathUtil.readUShort(in);
        int spriteCount = StreamMathUtil.readUShort(in);
        sprites = new Layer[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            // The type byte picks the layer class; each layer is then linked to this scene and
            // reads its own fields from the same stream.
            int type = StreamMathUtil.readByte(in);
            switch (type) {
                case Layer.TYPE_VIDEO:
                    sprites[i] = new AnimatedSprite();
                    break;
                case Layer.TYPE_IMAGE:
                    sprites[i] = new ImageSprite();
                    break;
                case Layer.TYPE_ROUTE:
                    sprites[i] = new RouteLayer();
                    break;
                default:
                    break;
            }
            sprites[i].host = this;
            sprites[i].load(in);
        }
        int actionCount = StreamMathUtil.readUShort(in);
        actions = new TimedStep[actionCount];
        for (int i = 0; i < actionCount; i++) {
            // Steps are built the same way, from a kind byte each.
            int type = StreamMathUtil.readByte(in);
            switch (type) {
                case TimedStep.KIND_ROUTE:
                    actions[i] = new RouteStep();
                    break;
                case TimedStep.KIND_JUMP:
                    actions[i] = new RandomJump();
                    break;
                case TimedStep.KIND_AUDIO:
                    actions[i] = new AudioEvent();
                    break;
                case TimedStep.KIND_MESSAGE:
                    actions[i] = new MessageEvent();
                    break;
                case TimedStep.KIND_COMMAND:
                    actions[i] = new CommandEvent();
                    break;
                default:
                    break;
            }
            actions[i].host = this;
            actions[i].load(in);
        }
        // Start at the earliest frame any route layer, route step or jump target refers to.
        int startFrame = duration - 1;
        // With duration 100, a route layer range starting at 20 and a jump target of 5, the scene
        // starts at frame 5; a negative result is raised to 0.
        for (int i = 0; i < sprites.length; i++) {
            Layer s = sprites[i];
            if (s.layerType() == Layer.TYPE_ROUTE) {
                for (int j = 0; j < s.ranges.length; j++) {
                    if (s.ranges[j].first < startFrame) {
                        startFrame = s.ranges[j].first;
                    }
                }
                RouteLayer r = (RouteLayer) s;
                for (int j = 0; j < r.nodes.length; j++) {
                    if (r.nodes[j].position < startFrame) {
                        startFrame = r.nodes[j].position;
                    }
                }
            }
        }
        for (int i = 0; i < actions.length; i++) {
            TimedStep a = actions[i];
            if (a.kind() == TimedStep.KIND_ROUTE && a.rangeStart < startFrame) {
                startFrame = a.rangeStart;
            }
            if (a.kind() == TimedStep.KIND_JUMP) {
                RandomJump j = (RandomJump) actions[i];
                for (int k = 0; k < j.jumpTargets.length; k++) {
                    if (j.jumpTargets[k] < startFrame) {
                        startFrame = j.jumpTargets[k];
                    }
                }
            }
        }
        if (startFrame < 0) {
            startFrame = 0;
        }
        currentTime = startFrame;
        loaded = true;
        // Runs only after loaded is set, so any seek the game makes in response refreshes the
        // steps.
        notifyLoaded();
        return true;
    }

    /**
     * A scene loaded in place becomes the game's stage at once; otherwise the game is told it is
     * ready.
     */
    void notifyLoaded() {
        if (inPlace) {
            game.setStage(this);
        } else {
            game.notifyLoaded(this);
        }
    }

    boolean paint(Graphics g) {
        // anyChanged is rebuilt from every layer on each paint, before any drawing happens.
        anyChanged = false;
        for (int i = sprites.length - 1; i >= 0; i--) {
            anyChanged |= sprites[i].canAnimate(currentTime);
        }
        // Layers are drawn from the last index to the first, so layer 0 ends up on top; a layer
        // that returns false, such as a video whose frame is not ready, ends the pass and paint
        // returns false.
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (!sprites[i].draw(g, currentTime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An out-of-range index gives null rather than throwing, and each layer handles the null
     * itself.
     */
    Image getFrameImage(int index, int frame) {
        if (index >= 0 && index < animations.length) {
            return animations[index].imageAt(frame, game);
        }
        return null;
    }

    Image getImage(int i) {
        if (i >= 0 && i < images.length) {
            return images[i];
        }
        return null;
    }

    AudioClip getSound(int i) {
        if (i >= 0 && i < sounds.length) {
            return sounds[i];
        }
        return null;
    }

    /**
     * Returns the active route layer nearest the point by distanceAlong, or null when the point
     * lies outside the scene or no layer qualifies.
     */
    RouteLayer findLayerAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return null;
        }
        int bestIdx = -1;
        int bestDist = 10000000;
        for (int i = 0; i < sprites.length; i++) {
            Layer s = sprites[i];
            if (s.layerType() == Layer.TYPE_ROUTE && s.isActiveAt(currentTime)) {
                RouteLayer r = (RouteLayer) s;
                int d = r.distanceAlong(x, y, currentTime);
                // A layer qualifies when its thickness is 0 or less, which sets no limit, or when
                // its thickness is at least the distance; the strict < keeps the lower index on a
                // tie.
                if ((r.thickness <= 0 || r.thickness >= d) && d < bestDist) {
                    bestDist = d;
                    bestIdx = i;
                }
            }
        }
        if (bestIdx < 0) {
            return null;
        }
        return (RouteLayer) sprites[bestIdx];
    }

    /**
     * Returns true and repaints when any step timer fired or any layer advanced a frame.
     */
    boolean updateActive() {
        if (updating) {
            return false;
        }
        int advanced = 0;
        for (int i = 0; i < 5; i++) {
            if (activeActions[i] != null) {
                // The route step is not ticked while the user is dragging and that step has
                // holdLast set.
                if (i != TimedStep.KIND_ROUTE || !dragging || !((RouteStep) activeActions[i]).holdLast) {
                    if (activeActions[i].checkTimer()) {
                        advanced++;
                    }
                }
            }
        }
        // Layer frames advance at most once every 300 ms, and the first call always advances them.
        if (nextUpdateTime == 0L || nextUpdateTime <= System.currentTimeMillis()) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].isActiveAt(currentTime) && sprites[i].advanceFrame()) {
                    advanced++;
                }
            }
            nextUpdateTime = System.currentTimeMillis() + 300L;
        }
        if (advanced > 0) {
            game.repaint();
            return true;
        }
        return false;
    }

    /**
     * The time is set even before loading finishes, but steps are updated and refreshed only once
     * the scene is loaded.
     */
    void seek(int frame) {
        currentTime = frame;
        if (!loaded) {
            return;
        }
        // Ticks the timers of the current steps before refreshActive swaps in the steps for the
        // new time.
        updateActive();
        refreshActive();
        game.repaint();
    }

    /**
     * Stops each active step that no longer covers the current time, then makes every step that
     * covers it the active step of its kind, stopping the step it replaces and arming its timer.
     * When several steps of one kind cover the time, the later one in actions holds the slot after
     * the pass.
     */
    void refreshActive() {
        updating = true;
        for (int i = 0; i < 5; i++) {
            if (activeActions[i] != null && !activeActions[i].inRange(currentTime)) {
                activeActions[i].stop();
                activeActions[i] = null;
            }
        }
        for (int i = 0; i < actions.length; i++) {
            TimedStep a = actions[i];
            if (a.inRange(currentTime)) {
                int k = a.kind();
                // A step already in its slot is left running, and its timer is not rearmed.
                if (activeActions[k] != a) {
                    if (activeActions[k] != null) {
                        activeActions[k].stop();
                    }
                    activeActions[k] = a;
                    a.armTimer();
                }
            }
        }
        updating = false;
    }
}
