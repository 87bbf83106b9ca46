/*
 * Per-frame state filled by AnimatedImage: kind, delay, decoded pixels and size, block maps, base
 * index and ready flag.
 */
import java.awt.Image;

class Frame {
    char kind;
    int delay;
    Image sourceImage;
    int pixels[];
    int frameWidth, frameHeight;
    short blockMap[];
    short blockFrame[];
    int baseIndex;
    boolean ready;

    void release() {
        sourceImage = null;
        pixels = null;
        blockMap = null;
        blockFrame = null;
    }
}
