import java.awt.Graphics;

/**
 * Strategy class: one way to draw each frame of an animated sprite.
 */
abstract class FrameRenderer {
	/**
	 * Draws the current frame of the sprite layer in question
	 * 
	 * @param g the graphics to draw into
	 * @param theLayer the sprite layer in question
	 * @param theScene  the scene
	 */
	abstract void draw(Graphics g, RouteLayer theLayer, Scene theScene);
}
