/*
 * Loads a scene from a stream on a separate thread; an IOException sets the game's error flag and
 * status text.
 */
import java.io.IOException;
import java.io.InputStream;

class LoaderThread extends Thread {
	final InputStream stream;
	final Scene owner;

	LoaderThread(Scene owner, InputStream stream) {
		this.owner = owner;
		this.stream = stream;
	}

	public void run() {
		try {
			owner.load(stream);
		} catch (IOException e) {
			owner.game.err = true;
			owner.game.statusMessage = "DRAGRI err: loader" + e;
		}
	}
}
