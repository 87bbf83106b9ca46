import java.awt.Graphics;
import java.awt.Image;

class RotatedRenderer extends FrameRenderer {
	/**
	 * Simply rotate according to the direction of the motion
	 */
	void draw(Graphics g, RouteLayer lr, Scene sc) {
		Image image, rotatedImage;
		int srcX;
		double distance;
		int x, y, w, h, max_w, i, srcY;
		int a, b, i_a, i_b;
		int[] pixels, ibuf;

		image = sc.getImage(lr.frames[lr.frameIndex]);
		if (image == null) {
			// a frame whose image is not available is skipped
			return;
		}
		w = image.getWidth(null);
		h = image.getHeight(null);
		// The tail vector gives the direction of motion; its length normalises the rotation below.
		distance = Math.sqrt((lr.tailX * lr.tailX) + (lr.tailY * lr.tailY));
		if (distance <= 0) {
			// no direction known: draw unrotated
			g.drawImage(image, lr.headX - w / 2, lr.headY - h / 2, null);
			return;
		}
		pixels = sc.game.grabPixels(image);
		// The output is a square of three times the larger side, so a 40x20 frame gives a 120x120
		// buffer.
		max_w = (w > h) ? w : h;
		int rotatedWidth = max_w * 3;
		int rotatedHeight = max_w * 3;
		ibuf = new int[rotatedWidth * rotatedHeight]; // 3x the size leaves room for rotation

		// create the new image by going over all pixels in the new (rotated) image
		i = 0;
		for (y = 0; y < rotatedHeight; y++) {
			b = y - rotatedHeight / 2;
			// position dependent terms
			i_a = b * lr.tailY;
			i_b = b * lr.tailX;
			for (x = 0; x < rotatedWidth; x++) {
				a = x - rotatedWidth / 2;
				// Inverse mapping: each output pixel is rotated back into source coordinates, at
				// half scale, so every output pixel gets exactly one value and no holes appear.
				srcX = (int) ((i_a + a * lr.tailX) / distance / 2) + w / 2;
				srcY = (int) ((-a * lr.tailY + i_b) / distance / 2) + h / 2;
				if ((srcX >= 0 && srcX < w) && (srcY >= 0 && srcY < h)) {
					ibuf[i] = pixels[srcY * w + srcX];
				} else {
					// Pixels that map outside the source stay 0, which is fully transparent.
					ibuf[i] = 0;
				}
				i++;
			}
		}

		rotatedImage = sc.game.createImageFromPixels(ibuf, rotatedWidth, rotatedHeight);

		// The buffer is drawn scaled to half its size and centred on the head, so 120 pixels
		// become 60.
		g.drawImage(rotatedImage, lr.headX - max_w * 3 / 4, lr.headY - max_w * 3 / 4, max_w * 3 / 2, max_w * 3 / 2,
				null);
	}
}
