package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable object
 */
public interface Drawable {

	/**
	 * Draw object at a point
	 * @param g graphics context
	 * @param x left edge
	 * @param y top edge
	 */
	public void draw(final Graphics g, final int x, final int y);
	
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
