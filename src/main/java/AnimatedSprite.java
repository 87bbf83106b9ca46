/*
 * Paints a video layer by asking the host scene for the frame of one video that matches the scene
 * time, and reports when that frame is not ready yet.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

class AnimatedSprite extends Layer {
    int videoIndex;

    int layerType() {
        return TYPE_VIDEO;
    }

    void load(InputStream in) throws IOException {
        super.load(in);
        videoIndex = StreamMathUtil.readUShort(in);
    }

    boolean draw(Graphics g, int t) {
        if (!isActiveAt(t)) {
            return true;
        }
        // The frame number counts from the start of the first range and uses the scene's current
        // time rather than t, so a range starting at 40 gives frame 5 at time 45.
        Image frame = host.getFrameImage(videoIndex, host.currentTime - ranges[0].first);
        if (frame != null) {
            g.drawImage(frame, originX, originY, extentX, extentY, null);
            return true;
        }
        // Returning false makes Scene.paint stop drawing the remaining layers for this pass.
        return false;
    }
}
