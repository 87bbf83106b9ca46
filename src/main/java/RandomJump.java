/*
 * Moves the host scene to a frame picked at random from a list read from the stream, stopping any
 * active route step first.
 */
import java.io.IOException;
import java.io.InputStream;

class RandomJump extends TimedStep {
    int[] jumpTargets;

    void load(InputStream in) throws IOException {
        super.load(in);
        int cnt = StreamMathUtil.readUShort(in);
        jumpTargets = new int[cnt];
        for (int i = 0; i < cnt; i++) {
            jumpTargets[i] = StreamMathUtil.readInt(in);
        }
    }

    void start() {
        if (host.activeActions[KIND_ROUTE] != null) {
            host.activeActions[KIND_ROUTE].stop();
        }
        int cnt = jumpTargets.length;
        // With no targets, the route step is still stopped but the time does not change.
        if (cnt <= 0) {
            return;
        }
        // The index is uniform over 0 to cnt-1; with three targets, a random value of 0.7 gives
        // 2.1, so index 2.
        int target = jumpTargets[(int) (Math.random() * cnt)];
        host.seek(target);
    }

    int kind() {
        return KIND_JUMP;
    }
}
