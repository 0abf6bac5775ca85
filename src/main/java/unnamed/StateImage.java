/*
 * Holds up to three theme images for one graphic (normal, focus and disabled) together with
 * frame-strip geometry, and draws whichever one setState selects. A missing focus or disabled
 * variant falls back to the normal image. A missing focus variant also sets focusIsNormal, which
 * shifts single-frame drawing down one pixel and adds a white backing while focused. Multi-frame
 * strips are shown one frame at a time by clipping, with the frame taken from elapsed time or
 * fixed through setFrameIndex.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates image state information and geometry for (possibly framed)
 * button images.
 */
public final class StateImage implements Drawable {
  private Image normalImage;  
  private Image focusImage;  
  private Image disabledImage;
  
  private Image currentImage;
  
  private int frameWidth;
  private int frameHeight;
  private boolean animated = true;
  private int frameCount;
  private int frameIndex;
  
  /**
   * Set when the two-argument constructor finds no focus variant; the one-argument constructor
   * clears it again.
   */
  private boolean focusIsNormal;
  private int state = STATE_NORMAL;
  
  /**
   * Creates a new instance based on consecutive images from the application
   * resource bundle.
   * @param name the resource name of the image
   * @param frames the number of frames to use
   */
  public StateImage(String name, int frames) {
    ThemeManager theme = ThemeManager.getInstance();
    this.normalImage = theme.getImage(name);
    
    this.focusImage = theme.getImage(name + "_focus");
    if(this.focusImage == null) {
      this.focusImage = this.normalImage;
      this.focusIsNormal = true;
    }
    
    this.disabledImage = theme.getImage(name + "_disabled");    
    if(this.disabledImage == null) {
      this.disabledImage = this.normalImage;
    }
    
    this.currentImage = this.normalImage;
    
    this.frameCount = frames;
    if(this.normalImage != null) {
      // Each frame is the strip width divided by the frame count; a 64-pixel image with 4 frames
      // gives 16-pixel frames.
      this.frameWidth = this.normalImage.getWidth() / frames;
      this.frameHeight = this.normalImage.getHeight();
    } else {
      this.frameWidth = 0;
      this.frameHeight = 0;
    }
  }
  
  /**
   * Creates a single frame image based on the specified source. 
   */
  public StateImage(String source) {
    this(source, 1);
    // Because the flag is cleared here, single-frame images from this constructor never get the
    // one-pixel shift or the focus backing, even when the focus image fell back.
    this.focusIsNormal = false;
  }
  
  public final void setState(int newState) {
    this.state = newState;    
    switch(newState) {
      case STATE_FOCUS:
        this.currentImage = this.focusImage != null ? this.focusImage : this.normalImage;
        break;
      case STATE_DISABLED:
        this.currentImage = this.disabledImage != null ? this.disabledImage : this.normalImage;
        break;
      default:
        this.currentImage = this.normalImage;
        break;
    }
  }
  
  public final int getWidth() {
    return this.frameWidth;
  }
  
  public final int getHeight() {
    return this.frameHeight;
  }
  
  public final int getVerticalOffset() {
    return this.focusIsNormal ? 2 : 0;
  }
  
  public final void draw(Graphics g, int x, int y) {
    if(this.frameCount > 1) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      // The clip is narrowed to one frame width at x, keeping the previous vertical clip. The
      // strip is drawn shifted left by frameWidth * frameIndex so only the chosen frame shows, and
      // the old clip is restored afterwards.
      g.clipRect(x, oldClipY, this.frameWidth, oldClipH);
      
      if(this.animated) {
	// Elapsed time shifted right by 8 changes once every 256 units; it is masked to 16 bits and
	// wrapped by the frame count. For example, elapsed 1024 gives 4, which with 3 frames selects
	// frame 1.
	this.frameIndex = (GameCanvas.getElapsedTime() >> 8 & 0xFFFF) % this.frameCount;
      }      
      
      if(this.currentImage != null) {
        g.drawImage(this.currentImage, x - this.frameWidth * this.frameIndex, y, Graphics.LEFT | Graphics.TOP);
      }
      
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    } else {
      if(this.currentImage != null) {
	int theY = y + (this.focusIsNormal ? 1 : 0);
    
	// The white fill covers the image plus one row, and the rectangle extends one pixel past each
	// side; the image is then drawn over both.
	if(this.focusIsNormal && this.state == STATE_FOCUS) {
	  int oldColor = g.getColor();
	  g.setColor(0xFFFFFF);
	  g.fillRect(x, y, this.currentImage.getWidth(), this.currentImage.getHeight() + 1);
	  g.drawRect(x-1, theY, this.currentImage.getWidth()+1, this.currentImage.getHeight()-2);
	  g.setColor(oldColor);
	}
    
        g.drawImage(this.currentImage, x, theY, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  public final void setAnimated(boolean animated) {
    this.animated = animated;
  }

  public final void setFrameIndex(int frameIndex) {
    this.frameIndex = frameIndex;
  }

  private static final int STATE_NORMAL = 0;
  private static final int STATE_FOCUS = 1;
  private static final int STATE_DISABLED = 2;
}
