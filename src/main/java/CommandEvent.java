/*
 * Runs a semicolon-separated list of playback commands when the step starts, setting the host
 * scene's play direction or speed and then re-evaluating which timed steps are active.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

class CommandEvent extends TimedStep {
    String commands = "";

    void load(InputStream in) throws IOException {
        super.load(in);
        commands = StreamMathUtil.readShortString(in);
        // Overrides the delay set by the base load with zero.
        delay = 0;
    }

    void start() {
        StringTokenizer st = new StringTokenizer(commands, ";");
        while (st.countTokens() > 0) {
            String token = st.nextToken();
            // The value follows the ten-character prefix, so "$play_dir=-1" sets playDir to -1; a
            // non-numeric value throws NumberFormatException, and tokens that match neither prefix
            // are ignored.
            if (token.startsWith("$play_dir=")) {
                host.playDir = Integer.parseInt(token.substring(10));
                host.refreshActive();
                continue;
            }
            if (token.startsWith("$play_speed=")) {
                host.playSpeed = Integer.parseInt(token.substring(12));
                host.refreshActive();
            }
        }
    }

    int kind() {
        return KIND_COMMAND;
    }
}
