/*
 * Plays one of the host scene's sounds through the game's clip player when the step starts,
 * looping it if the stream says so.
 */
import java.applet.AudioClip;
import java.io.IOException;
import java.io.InputStream;

class AudioEvent extends TimedStep {
    boolean looping;
    int soundIndex;

    void load(InputStream in) throws IOException {
        super.load(in);
        // Any positive flag byte marks the clip as looping.
        looping = StreamMathUtil.readByte(in) > 0;
        soundIndex = StreamMathUtil.readUShort(in);
    }

    void start() {
        AudioClip clip = host.getSound(soundIndex);
        host.game.playClip(clip, looping);
    }

    /**
     * Only a looping clip is stopped here; a one-shot clip is left to play out.
     */
    void stop() {
        if (looping) {
            host.game.stopClip();
        }
    }

    int kind() {
        return KIND_AUDIO;
    }
}
