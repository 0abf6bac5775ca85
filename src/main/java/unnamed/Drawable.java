package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable object
 */
public interface Drawable {

	/**
	 * Draw object into an image
	 * @param g graphics context
	 * @param width width of image
	 * @param height height of image
	 */
	public void draw(final Graphics g, final int width, final int height);
	
	/**
	 * Get desired width
	 * @return desired width
	 */
	public int getWidth();
	
	/**
	 * Get desired height
	 * @return desired height
	 */
	public int getHeight();	
}
