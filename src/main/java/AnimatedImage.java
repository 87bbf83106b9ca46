/*
 * Loads a block-coded animation from a text header, one line per frame and a Huffman-coded block
 * table, then turns an elapsed time into an AWT image. load parses the lines and fills each
 * frame's blockMap and blockFrame. It then decodes pixels either inline or on a FrameLoaderThread,
 * and decodeFrames marks frames ready one at a time. imageAt picks a frame by its delay and
 * composes it into one shared pixel buffer that a MemoryImageSource republishes, using blitFrame
 * to copy 8x8 blocks.
 */
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class AnimatedImage {
    int width;
    int height;
    int mode;
    Frame[] frames;
    /**
     * Image size in 8-pixel blocks, rounded up; blockCount is the length of each frame's blockMap
     * and blockFrame.
     */
    int blocksWide;
    int blocksHigh;
    int blockCount;
    Dragri host;
    Scene scene;
    
    /**
     * Created lazily by imageAt and reused on every later call, so each returned image shows
     * whatever the buffer held at the last newPixels.
     */
    MemoryImageSource source = null;
    Image image = null;
    int pixels[] = null;
    
    AnimatedImage(Dragri host, Scene scene) {
        this.host = host;
        this.scene = scene;
    }

    /**
     * Drops each frame's data and the shared output buffer so they can be collected.
     */
    void release() {
        for (int i = 0; (frames != null) &&
                 (i < frames.length); i++) {
            if (frames[i] != null)
                frames[i].release();
            frames[i] = null;
        }
        frames = null;
        pixels = null;
        image = null;
        source = null;
    }

    /**
     * Reads bytes until CR, LF or end of stream, mapping each byte straight to a char; at end of
     * stream it returns whatever was collected, possibly an empty string.
     */
    String readLine(InputStream stream) throws IOException {
        StringBuffer line = new StringBuffer();

        for (;;) {
            int value = stream.read();

            // A line feed after a carriage return ends the same line.
            if (value == '\r') {
                // mark and reset push the peeked byte back when it is not the LF of a CRLF pair.
                stream.mark(1);
                if (stream.read() != '\n')
                    stream.reset();
            }

            if ((value == '\r') || (value == '\n') ||
                    (value < 0))
                break;

            line.append((char) value);
        }

        return line.toString();
    }

    void load(InputStream stream) throws IOException {
        // The header line holds width, height, mode and frame count as whitespace-separated
        // integers; a missing token makes nextToken throw.
        StringTokenizer tokens =
            new StringTokenizer(readLine(stream));

        width = Integer.parseInt(tokens.nextToken());
        height = Integer.parseInt(tokens.nextToken());

        mode = Integer.parseInt(tokens.nextToken());
        int frameLimit =
            Integer.parseInt(tokens.nextToken());
        if (frameLimit < 0)
            throw new IOException("Invalid frame count: " + frameLimit);
        frames = new Frame[frameLimit];

        // Rounding up counts partial edge blocks: a width of 20 gives 3 blocks.
        blocksWide = (width + 7) / 8;
        blocksHigh = (height + 7) / 8;

        blockCount = blocksWide * blocksHigh;

        // Index of the latest 'N' or 'S' frame; every other kind keeps it as baseIndex, the full
        // frame it is drawn over.
        int lastKeyFrame = 0;

        for (int frameNo = 0;
                frameNo < frameLimit; frameNo++) {
            // Stops quietly if the host is torn down mid-load, leaving the remaining frame slots
            // null.
            if (host.destroyed)
                return;

            Frame frame = frames[frameNo] = new Frame();

            tokens = new StringTokenizer(readLine(stream));

            // Each frame line is a kind letter, a delay and, except for kind 'd', an image name
            // resolved against the scene's base path.
            frame.kind = tokens.nextToken().charAt(0);
            frame.delay = Integer.parseInt(tokens.nextToken());

            if (frame.kind != 'd')
                frame.sourceImage =
                    host.loadImageIn(scene.basePath,
                              tokens.nextToken());

            frame.blockMap = new short[blockCount];
            frame.blockFrame = new short[blockCount];

            if ((frame.kind != 'N') &&
                    (frame.kind != 'S'))
                frame.baseIndex = lastKeyFrame;
            else
                lastKeyFrame = frameNo;
        }

        // With no frames there is no encoding line or block table to read.
        if (frameLimit <= 0)
            return;

        String encoding = readLine(stream);
        HuffmanDecoder decoder = new HuffmanDecoder();

        if (encoding.equals("C"))
            decoder.readTable(stream);

        for (int frameNo = 0;
                frameNo < frameLimit; frameNo++) {
            if (host.destroyed)
                return;

            Frame frame = frames[frameNo];

            // An 'S' frame lists the screen blocks its own image supplies: the i-th listed block
            // number maps to image block i, stored 1-based so 0 still means empty.
            if (frame.kind == 'S') {
                int usedBlocks = decoder.next();
                for (int i = 0;
                        i < usedBlocks; i++) {
                    int blockNo = decoder.next();

                    if ((blockNo < 0) || (blockNo >= blockCount))
                        throw new IOException("Invalid block number: " + blockNo);

                    frame.blockMap[blockNo] =
                        (short) (i + 1);
                }
            } else if (frame.kind == 'D') {
                // A 'D' frame's pieces go into other frames: piece k of its image lands at
                // refBlock of refFrame, again stored as k + 1.
                int piecesUsed = decoder.next();
                for (int blockNo = 0;
                        blockNo < piecesUsed; blockNo++) {
                    int refFrame = decoder.next();
                    int refBlock = decoder.next();

                    if ((refFrame < 0) || (refFrame >= frameLimit) ||
                            (refBlock < 0) || (refBlock >= blockCount))
                        throw new IOException("Invalid block reference: " +
                                              refFrame + " " + refBlock);

                    frames[refFrame].blockMap[refBlock] =
                        (short) (blockNo + 1);
                }
            }
        }

        Frame lastFrame = null;
        int lastKeyInit = 0;

        // From frame 1 on, each non-'N' frame copies unset blocks from the frame just before it
        // unless that one is 'S'. It tags its set blocks with the latest 'D' frame index (0 before
        // any), which blitFrame then uses as the source frame.
        for (int frameNo = 1;
                frameNo < frameLimit; frameNo++) {
            if (host.destroyed)
                return;

            Frame frame = frames[frameNo];

            if (frame.kind == 'N')
                continue;

            lastFrame = frames[frameNo - 1];

            if (frame.kind == 'D')
                lastKeyInit = frameNo;

            for (int i = 0; i < blockCount; i++) {
                short blockIndex = frame.blockMap[i];

                if (blockIndex == 0) {
                    if (lastFrame.kind != 'S') {
                        frame.blockMap[i] =
                            lastFrame.blockMap[i];
                        frame.blockFrame[i] =
                            lastFrame.blockFrame[i];
                    }
                } else {
                    frame.blockFrame[i] =
                        (short) lastKeyInit;
                }
            }
        }


        // With preload, decoding finishes before load returns; otherwise it runs in the
        // background, and imageAt returns null for frames not yet ready.
        if (host.preload) {
            decodeFrames();
        } else {
            new FrameLoaderThread(this).start();
        }
    }
    
    /**
     * Waits for each frame's image, grabs its pixels and size, then drops the AWT image; 'd'
     * frames have no image and are only marked ready.
     */
    void decodeFrames() {
        for (int frameNo = 0;
                frameNo < frames.length; frameNo++) {
            if (host.destroyed)
                return;

            Frame frame = frames[frameNo];

            if (frame.kind != 'd') {
                host.waitForImage(frame.sourceImage);
                frame.pixels = host.grabPixels(frame.sourceImage);
                frame.frameWidth = frame.sourceImage.getWidth(null);
                frame.frameHeight = frame.sourceImage.getHeight(null);
                frame.sourceImage.flush();
                frame.sourceImage = null;

                // Rearrange the frame's own blocks into screen order.

                if (frame.kind == 'S') {
                    // 'S' pixels become a full width by height buffer with unlisted blocks left as
                    // 0, so imageAt can copy them like an 'N' frame.
                    int targetPixels[] =
                        new int[width * height];

                    blitFrame(null, frame, targetPixels);
                    frame.pixels = targetPixels;
                }
            }

            try {
                // Sleeping 1 ms between frames gives other threads a turn.
                Thread.sleep(1);
            } catch (InterruptedException ex) { }

            // Set only after the pixels are stored; imageAt checks this flag before using the
            // frame.
            frame.ready = true;
        }

        // Ensure first paint occurs.
        host.repaint();
    }

    /**
     * Copies the base image, if any, into targetPixels, then overwrites each mapped 8x8 block from
     * its source frame's image, clipping at both the target and the source edges.
     */
    void blitFrame(int pixels[], Frame frame,
                   int targetPixels[]) {
        if (pixels != null)
            System.arraycopy(pixels, 0, targetPixels, 0,
                             width * height);

        for (int targetBlock = 0;
                targetBlock < blockCount; targetBlock++) {
            int blockNo = frame.blockMap[targetBlock];

            if (blockNo == 0)
                continue;

            // Map entries are 1-based; 0 was skipped above.
            blockNo--;

            // Self-contained frames take blocks from their own image.
            Frame sourceFrame =
                (frame.kind == 'S') ?
                frame :
                frames[frame.blockFrame[targetBlock]];

            // Source blocks run row by row across the source image's own width: for frameWidth 20
            // (3 blocks wide), block 4 starts at x 8, y 8.
            int blocksWide =
                (sourceFrame.frameWidth + 7) / 8;
            int sourceX = (blockNo % blocksWide) * 8;
            int sourceY = (blockNo / blocksWide) * 8;

            int frameX = (targetBlock % this.blocksWide) * 8;
            int frameY = (targetBlock / this.blocksWide) * 8;

            int sourcePixels[] = sourceFrame.pixels;

            for (int i = 0; (i < 8) &&
                     (frameY + i < height) &&
                     (sourceY + i < sourceFrame.frameHeight); i++) {
                int scanBase = (frameY + i) * width;
                int sourceBase = (sourceY + i) *
                                 sourceFrame.frameWidth;

                for (int j = 0; (j < 8) &&
                         (frameX + j < width) &&
                         (sourceX + j < sourceFrame.frameWidth); j++) {
                    targetPixels[scanBase + frameX + j] =
                        sourcePixels[sourceBase +
                                     sourceX + j];
                }
            }
        }
    }

    /**
     * Returns the composed image for elapsedMS, or null when there are no frames or the chosen
     * frame is not decoded yet.
     */
    Image imageAt(int elapsedMS, Dragri theApplet) {
        int frameNo;

        if (frames.length <= 0)
            return null;

        // Delays act as start times: the last frame whose delay is at or below elapsedMS is
        // chosen, and frame 0 shows before frame 1's delay. With delays 0, 100, 250 and 120 ms the
        // loop stops at 2 and steps back to 1.
        for (frameNo = 1; (frameNo < frames.length) &&
                 (frames[frameNo].delay <= elapsedMS); frameNo++)
            ;

        frameNo--;

        Frame frame = frames[frameNo];
        if (!frame.ready)
            return null;

        // Full-buffer updates make newPixels resend the whole image on each call.
        if (pixels == null) {
            pixels = new int[width * height];

            source = new MemoryImageSource(width,
                                           height, pixels, 0, width);
            source.setAnimated(true);
            source.setFullBufferUpdates(true);
            image = theApplet.createImage(source);
        }

        if ((frame.kind == 'N') ||
                (frame.kind == 'S'))
            System.arraycopy(frame.pixels, 0, pixels, 0,
                             width * height);
        else {
            // Other kinds start from their key frame's pixels and paste their blocks over them.
            int lastPixels[] =
                frames[frame.baseIndex].pixels;

            blitFrame(lastPixels, frame, pixels);
        }

        // Tells the image's consumers that the shared buffer changed.
        source.newPixels();

        return image;
    }

}
