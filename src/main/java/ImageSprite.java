/*
 * Paints an image layer from the host scene's image list, scaled to its extent, and draws a white
 * box with a black outline when the image is missing.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

class ImageSprite extends Layer {
    int imageIndex;

    int layerType() {
        return TYPE_IMAGE;
    }

    void load(InputStream in) throws IOException {
        super.load(in);
        imageIndex = StreamMathUtil.readUShort(in);
    }

    boolean draw(Graphics g, int t) {
        if (!isActiveAt(t)) {
            return true;
        }
        Image img = host.getImage(imageIndex);
        if (img != null) {
            g.drawImage(img, originX, originY, extentX, extentY, null);
        } else {
            g.setColor(Color.white);
            g.fillRect(originX, originY, extentX, extentY);
            g.setColor(Color.black);
            g.drawRect(originX, originY, extentX, extentY);
        }
        // Always reports success, whether the layer is inactive, drawn or a placeholder, so unlike
        // a video layer it never stops Scene.paint.
        return true;
    }
}
