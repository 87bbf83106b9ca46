import java.awt.Graphics;
import java.awt.Image;

/**
 * Uses mirror-imaged frames when the layer's direction is not zero, caching
 * the mirrored images in the scene.
 */
class MirroredRenderer extends FrameRenderer {
	/**
	 * Draws the current frame centred on the layer's head, mirrored left to right when direction
	 * is non-zero. A frame whose image is not available is skipped silently.
	 */
	void draw(Graphics g, RouteLayer lr, Scene sc) {
		Image image, flippedImage;
		int w, h, i, j;
		int[] ibuf;

		image = sc.getImage(lr.frames[lr.frameIndex]);

		if (image == null) {
			return;
		}

		w = image.getWidth(null);
		h = image.getHeight(null);

		if (lr.direction == RouteLayer.DIRECTION_LEFT) {
			g.drawImage(image, lr.headX - w / 2, lr.headY - h / 2, null);
		} else {
			// The mirrored copy is built once per frame index and kept in the scene's image cache,
			// so later draws reuse it.
			flippedImage = sc.imageCache[lr.frames[lr.frameIndex]];
			if (flippedImage == null) {
				ibuf = sc.game.grabPixels(image);
				int temp;
				for (j = 0; j < h; j++) {
					// mirror this row left to right
					i = j * w;
					// Swaps pixels from both ends of the row toward the middle; for an odd width
					// the centre pixel stays put.
					int k = i + w - 1;
					while (i < k) {
						temp = ibuf[i];
						ibuf[i] = ibuf[k];
						ibuf[k] = temp;
						i++;
						k--;
					}
				}
				flippedImage = sc.game.createImageFromPixels(ibuf, w, h);
				sc.imageCache[lr.frames[lr.frameIndex]] = flippedImage;
			}
			g.drawImage(flippedImage, lr.headX - w / 2, lr.headY - h / 2, null);
		}
	}
}
