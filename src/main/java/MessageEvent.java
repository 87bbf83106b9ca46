import java.io.IOException;
import java.io.InputStream;

class MessageEvent extends TimedStep {
    String title = "";
    String message = "";

    void load(InputStream in) throws IOException {
        super.load(in);
        title = StreamMathUtil.readByteString(in);
        message = StreamMathUtil.readShortString(in);
    }

    void start() {
        host.game.followLink(title, message);
    }

    int kind() {
        return KIND_MESSAGE;
    }
}
