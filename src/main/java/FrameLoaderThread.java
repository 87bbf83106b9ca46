/**
 * Runs AnimatedImage.decodeFrames on its own thread so load can return early.
 */
class FrameLoaderThread extends Thread {
    AnimatedImage owner;

    FrameLoaderThread(AnimatedImage owner) {
        this.owner = owner;
    }

    public void run() {
        owner.decodeFrames();
    }

};
