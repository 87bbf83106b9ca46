import java.awt.Graphics;
import java.awt.Image;

/**
 * FrameRenderer that draws the frame unchanged
 */
class PlainRenderer extends FrameRenderer {

	/**
	 * Simply paint the frame of the sprite centred on its head position
	 */
	void draw(Graphics g, RouteLayer lr, Scene sc) {

		// Draws the current frame without any change, centred on the head. For a 30x20 frame, the
		// top left is at headX-15, headY-10.
		// A frame whose image is not available is skipped.
		Image image = sc.getImage(lr.frames[lr.frameIndex]);
		if (image == null)
			return;
		int w = image.getWidth(null), h = image.getHeight(null);

		g.drawImage(image, lr.headX - w / 2, lr.headY - h / 2, null);

	}
}
