/*
 * When the step starts, hands a target string and a link string, both read from the stream, to the
 * game's followLink.
 */
import java.io.IOException;
import java.io.InputStream;

class MessageEvent extends TimedStep {
    String target = "";
    String link = "";

    void load(InputStream in) throws IOException {
        super.load(in);
        target = StreamMathUtil.readByteString(in);
        link = StreamMathUtil.readShortString(in);
    }

    void start() {
        host.game.followLink(target, link);
    }

    int kind() {
        return KIND_MESSAGE;
    }
}
