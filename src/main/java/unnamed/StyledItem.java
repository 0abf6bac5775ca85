/*
 * Extends Component with numbered drawing styles. setStyle picks the content offsets, and for
 * style 6 loads shared button images once. updateBounds turns width, height and offsets into the
 * inner area, and paint draws the style's background or border, then the children, then a
 * scrollbar strip. The scrollbar takes 4 pixels of inner width while active; updateScrollLayout
 * repeats layout when content overflow and scrollActive disagree. Drags on the bar move the thumb,
 * drags elsewhere scroll the content, and other drag actions reach Component only if the preceding
 * drag moved less than 5 pixels.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;
import com.ralnerex.messenger.MessengerApp;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Component with a selectable drawing style and an optional scrollbar.
 */
public class StyledItem extends Component
{
  protected int style;
  protected int borderStyle;
  /**
   * Shared by every instance: indices 0 to 2 are the idle left, repeater and right images, and 3
   * to 5 the hit versions. Style 6 painting adds 3 to the index when focused.
   */
  protected static Image[] buttonImages;
  public static int baseWidth = 25;
  
  private boolean          drawBackground    = false;
  private boolean flat                  = false;
  private boolean selected;
  private boolean          scrollable        = false;
  /**
   * Sum of absolute vertical movement during a content drag. A total of 5 or more keeps the next
   * non-scroll action from reaching Component, and isScrolling reports true while the sum is
   * nonzero.
   */
  private int              dragAccumulator   = 0;

  
  static {
    ThemeManager theme = ThemeManager.getInstance();
    int h = theme.getFontHeight(0);
    boolean isBigFont = String.valueOf(3).equals(
        theme.getSetting("fontsize"));
    // Twice the font-0 height, minus 4 unless the fontsize setting is "3"; a 12-pixel font gives
    // 20, or 24 at size 3.
    baseWidth = isBigFont ? (h << 1) : ((h << 1) - 4);
  }
  
  public StyledItem(String id, Navigator navigator)
  {
    super(id, navigator);
    setFocusable(false);
    offsetX = 2;
    offsetY = 2;
  }
  
  /**
   * Styles without a case keep their earlier offsets, and styles 5, 14, 6 and 10 also move x.
   * Every call ends in updateBounds, so the inner area always follows the new offsets.
   */
  public void setStyle(int style) {
    this.style = style;
    switch (style) {
      case 0:
      case 1:
      case 15:
        offsetX = 0;
        offsetY = 1;
        break;
      case 5:
      case 14: {
        x = 4;
        offsetX = 6;
        break;
      }
      case 6:
      {
        // Loaded lazily, only once for all instances, when the first item takes style 6.
        if (buttonImages == null) {
          buttonImages = new Image[6];
          ThemeManager theme = ThemeManager.getInstance();
          // idle state
          buttonImages[0] = theme.getImage("btn_blue_idle_left");
          buttonImages[1] = theme.getImage("btn_blue_idle_repeater");
          buttonImages[2] = theme.getImage("btn_blue_idle_right");
          // hit state
          buttonImages[3] = theme.getImage("btn_blue_hit_left");
          buttonImages[4] = theme.getImage("btn_blue_hit_repeater");
          buttonImages[5] = theme.getImage("btn_blue_hit_right");
        }
        x = 0;
        offsetX = 20;
        offsetY = 0;
        break;
      }
  
      case 8: {
        // hasIcon reads the flat flag, so setFlat(true) must come before setStyle(8) for the wider
        // offset to apply.
        offsetX = hasIcon() ? 8 : 3;
        offsetY = 3;
        break;
      }
      case 9: {        
        offsetX = 0;
        offsetY = 0;
        break;
      }
      case 10: {
        x = 4;
        offsetX = 4;
        offsetY = 4;
        break;
      }
      case 11: {
        offsetX = 0;
        offsetY = 0;
        break;
      }
      
      default:
        break;
    }
  
    updateBounds();
  }
  
  public final int getStyle() {
    return this.style;
  }

  /**
   * Example: width 100 and height 40 under style 4 with offsetX 2 and offsetY 2 give innerWidth
   * 100 - 4 = 96 and innerHeight 40 - 2 - 2 = 36.
   */
  protected void updateBounds() {
    switch (style) {
      case 0:
      case 1:
      case 9:
      case 11:
      case 13:
      case 15: {
        innerWidth = width - offsetX;
        innerHeight = height - offsetY;
        break;
      }
      case 4:
      case 10:
      case 12: {
        innerWidth = width - (offsetX << 1);
        innerHeight = height - 2 - offsetY;
        break;
      }
      case 5:
      case 6:
      case 14: {
        innerWidth = width - 2 - offsetX;
        innerHeight = height - 2 - offsetY;
        break;
      }
      case 8: {
        innerWidth = width - 4 - offsetX;
        innerHeight = height - 4 - offsetY - 2;
        break;
      }
      default: {
        innerWidth = width - 2 - offsetX;
        innerHeight = height - 2 - offsetY;
      }
    }
  
    // The scrollbar stays when content overflows a positive inner height, or when enableScroll was
    // called and the bar is already active; in both cases 4 pixels leave the inner width.
    if (hasScrollbar && (contentHeight > innerHeight && innerHeight > 0
        || scrollable && scrollActive)) {
      scrollActive = true;
      innerWidth -= 4;
    } else {
      scrollActive = false;
    }
  }

  public void updateScrollLayout() {
    super.updateScrollLayout();
  
    // Overflow with no active bar re-runs updateBounds, which sets scrollActive and narrows the
    // inner width by 4, then lays out again at that width. Content that fits while a bar is
    // active, without enableScroll, does the reverse.
    if (hasScrollbar && contentHeight > innerHeight && innerHeight > 0 && !scrollActive) {
      // content changed, add scrollbar if needed
      updateBounds();
      updateScrollLayout();
    } else if (hasScrollbar && contentHeight < innerHeight && scrollActive
        && !scrollable) {
      // remove scrollbar if not needed
      updateBounds();
      updateScrollLayout();
    }
  }

  public final void setX(int x) {
    super.setX(x);
    updateBounds();
  }

  public final void setY(int y) {
    super.setY(y);
    updateBounds();
  }

  public void setWidth(int width) {
    super.setWidth(width);
    updateBounds();
  }

  public void setHeight(int height) {
    super.setHeight(height);
    updateBounds();
  }
  
  public void onDrag(int x, int y, int action) {
    Component focused = MessengerApp.getInstance().getScreens().getFocused();

    // A drag on the scrollbar strip (x right of offsetX + innerWidth - 2) works as follows: action
    // 1 records the start, and action 2 moves the content twice the finger distance. For example,
    // 10 pixels down adds 20 to scrollY, which is then held within 0 to contentHeight -
    // innerHeight.
    if (hasScrollbar && x > (offsetX + innerWidth - 2)
        && contentHeight > innerHeight && contentHeight > 0) {
      if (action == 1) {
        lastY = y;
        return;
      } else if (action == 2) {
        scrollY += (y - lastY) << 1;
        lastY = y;
        if (scrollY < 0) {
          scrollY = 0;
          return;
        } else if (scrollY > contentHeight - innerHeight) {
          scrollY = contentHeight - innerHeight;
          return;
        }
      }
    } else if (hasScrollbar && action == 2
        && contentHeight > innerHeight && contentHeight > 0
        && (focused == null || focused == this || (focused != null && !focused.isScrolling()))) {
      // scrollY falls as the finger moves down. This branch runs only if no other focused
      // component reports it is mid-scroll.
      scrollY -= y - lastY;
      dragAccumulator += Math.abs(y - lastY);
      lastY = y;
      if (scrollY < 0) {
        scrollY = 0;
        return;
      } else if (scrollY > contentHeight - innerHeight) {
        scrollY = contentHeight - innerHeight;
        return;
      }
    } else {
      // Any other action, such as a tap or a drag without overflow, resets the baseline. It
      // reaches Component only if the preceding content drag moved under 5 pixels in total, and
      // the sum is then cleared for the next gesture.
      lastY = y;
  
      if (dragAccumulator < 5) {
        super.onDrag(x, y, action);
      }
  
      dragAccumulator = 0;
    }
  }

  /**
   * The style background is drawn first and super.paint draws the children over it; the scrollbar
   * comes last so it stays on top.
   */
  public void paint(Graphics g) {
    switch (style) {
      case 0:
      case 1:
      case 11: {
        if (drawBackground) {
          g.setColor(0xffffff);
          g.fillRect(x, y, width, height);
        }
        break;
      }
      
      case 2: {
        g.setColor(0xE1E1E3);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(isFocused() ? ColorUtil.selectColor(ThemeManager.sharedColors) : 0xffffff);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        break;
      }
  
      case 3:
      case 7:
      case 15: {        
        if (drawBackground || isFocused()) {
          g.setColor(0xffffff);
          g.fillRect(x, y, width, height);
        }
        if (isFocused() && !flat) { 
          ThemeManager.drawGradient(g, x, y, width, height, ColorUtil.selectColor(ThemeManager.sharedColors),
              ColorUtil.selectColor(ThemeManager.deepColors));
        }
        break;
      }
      
      case 4:
      case 12: {
        if((getContainer() != null && getContainer().isFocused()) 
            || isFocused()) {
          // Inside a ChoiceField whose item reports online, the focus gradient is a fixed grey
          // instead of the theme colours.
          if(getContainer() instanceof ChoiceField && ((ChoiceField)getContainer()).getItem().isOnline()) {
            ThemeManager.drawGradient(g, x, y, width, height,
                0xB0B0B0, 0x5C5C5C);
          } else {
            ThemeManager.drawGradient(g, x, y, width, height,
                ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
          }
        } else if(this instanceof Label) {
          if(isFocusable())
            ThemeManager.drawGradient(g, x, y, width, height,
                0xE0E0E0, 0x999999);          
        }

        // The white field starts 4 pixels left of the content origin and reaches 7 pixels past the
        // inner width. Style 4 outlines it as a rectangle; style 12 draws four sides that stop 2
        // pixels short of each corner.
        int x2 = x + offsetX - 4;
        int y2 = y + 2;
        int w = innerWidth + 7;
        int h = height - 5;
        g.setColor(0xffffff);        
        g.fillRect(x2 + 1, y2 + 1, w - 1, h - 1);
                
        g.setColor(0x666666);
        if(this.style == 4) {
          g.drawRect(x2, y2, w, h);
        } else {
          g.drawLine(x2 + 2, y2, x2 + w - 2, y2);
          g.drawLine(x2 + 2, y2 + h, x2 + w - 2, y2 + h);
          
          g.drawLine(x2, y2 + 2, x2, y2 + h - 2);
          g.drawLine(x2 + w, y2 + 2, x2 + w, y2 + h - 2);
          
        }
        
        
        break;
      }
      
      case 5:
      case 14: {
        int col1, col2;
        if (isFocused()) {
          col1 = ColorUtil.selectColor(ThemeManager.sharedColors);
          col2 = ColorUtil.selectColor(ThemeManager.deepColors);
        } else {
          col1 = 0xfefefe;
          col2 = 0xbebebe;
        }
        int w = width;
        // Labels fit the chamfered button to their content width plus 10 pixels instead of using
        // the full width.
        if (this instanceof Label) {
          w = ((Label) this).getContentWidth() + 10;
        }
        ThemeManager.drawGradient(g, x+1, y+1, w-3, height-2, col1, col2);
        g.setColor(isFocused() ? 0x000000 : 0x666666);
        g.drawLine(x, y + 2, x + 2, y);
        g.drawLine(x + 3, y, x + w - 3, y);
        g.drawLine(x + w - 3, y, x + w - 2, y + 1);
  
        g.drawLine(x, y + 3, x, y + height - 3);
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + height - 4);
  
        g.drawLine(x + 1, y + height - 2, x + 2, y + height - 1);
        g.drawLine(x + 3, y + height - 1, x + w - 3, y + height - 1);
        g.drawLine(x + w - 1, y + height - 3, x + w - 3, y + height - 1);
        break;
      }
      case 6: {
        int w = width;
        int offX = x;
        if (this instanceof Label) {
          // A style 6 label is its content width plus 40. A centred label puts the button in the
          // middle of its container, 2 pixels left; for example, container width 176 and w 100
          // give offX 36. The repeater tiles the gap between the end caps, and the right cap
          // starts at offX + w - wRight.
          w = ((Label) this).getContentWidth() + 40;
          if (((Label)this).isCentered()) {
            offX = (getContainer().getWidth() - w) / 2 - 2;
          }
        }
        if (this.isFocused()) {
          ThemeManager.drawGradient(g, x, y, width, height - 2, 
              ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
        }
        int j = isFocused() ? 3 : 0;
        int wLeft = buttonImages[j].getWidth();
        int wRight = buttonImages[j + 2].getWidth();
  
        g.drawImage(buttonImages[j], offX, y + 2, Graphics.LEFT | Graphics.TOP);
        ThemeManager.tileHorizontally(buttonImages[j + 1], offX + wLeft, y + 2, w
            - wLeft - wRight, g);
        g.drawImage(buttonImages[j + 2], offX + wLeft + (w - wLeft - wRight), y + 2,
            Graphics.LEFT | Graphics.TOP);
  
        break;
      }
  
      case 8: {
        if (drawBackground) {
          g.setColor(0xffffff);
          g.fillRect(x, y, width, height);
        }
        if (hasIcon() && isFocused()) {
          g.setColor(0xEFF5F7);
          g.fillRect(x + 4, y + 2, offsetX + innerWidth - 4, height - 4);
          g.setColor(0x6DD0F7);
          g.drawRect(x + 4, y + 2, offsetX + innerWidth - 4, height - 4);
  
          g.setColor(0x999999);
          g.drawLine(x + offsetX + innerWidth + 1, y + 3, x + offsetX + innerWidth + 1, y + height - 1);
          g.drawLine(x + 5, y + height - 1, x + offsetX + innerWidth + 1, y + height - 1);
        }
        break;
      }
  
      case 9: {
        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        ThemeManager.drawGradient(g, x, y - scrollThumbOffset, width,
            height / 3, ColorUtil.selectColor(ThemeManager.bubbleColors),
            ColorUtil.selectColor(ThemeManager.whiteColors));
        break;
      }
      case 10: {
        if (drawBackground || isFocused()) {
          g.setColor(0xffffff);
          g.fillRect(x, y, width, height);
        }
        if (isFocused() && !flat) {
          ThemeManager.drawGradient(g, x - 4, y, width, height, ColorUtil.selectColor(ThemeManager.sharedColors),
              ColorUtil.selectColor(ThemeManager.deepColors));
        }
        g.setColor(0xE0E0E0);
        g.fillRect(x, y + 2, innerWidth, height - 4);
        g.setColor(0x666666);
        g.drawRect(x, y + 2, innerWidth, height - 5);
        break;
      }
  
      case 13: {
        if (drawBackground || isFocused()) {
          g.setColor(0xffffff);
          g.fillRect(x, y, width, height);
        }
        int h = height;
        boolean expanded = false;
        if (this instanceof ExpandablePanel) {
          expanded = ((ExpandablePanel) this).isExpanded();
        }
        if (expanded) {
          // An expanded panel fills its whole area with the pastel colour and limits the focus
          // gradient to the height of the child found under that id.
          Component panel = find("ex_panel_title_name");
          h = panel.height;
          g.setColor(ColorUtil.selectColor(ThemeManager.pastelColors));
          g.fillRect(x, y, width, height + 2);
        }
        if (isFocused() && !flat) {
          g.setColor(0xffffff);
          ThemeManager.drawGradient(g, x, y, width, h, ColorUtil.selectColor(ThemeManager.sharedColors),
              ColorUtil.selectColor(ThemeManager.deepColors));
        }
        break;
      }
  
      default:
        break;
    }
  
    super.paint(g);
  
    if (hasScrollbar && (contentHeight > innerHeight && contentHeight != 0 || scrollable
        && scrollActive && contentHeight > innerHeight)) {
      int scrollableHeight = contentHeight - innerHeight;
      // The thumb height is innerHeight squared over contentHeight, but at least a sixteenth of
      // the screen height, and its offset scales scrollY across the track. For example, inner
      // height 100, content 400 and scrollY 150 give a thumb of 25 at offset (100 - 25) * 150 /
      // 300 = 37.
      scrollThumbHeight = innerHeight * innerHeight / contentHeight;
  
      if (scrollThumbHeight < GameCanvas.getScreenHeight() >> 4) {
        scrollThumbHeight = GameCanvas.getScreenHeight() >> 4;
      }
      scrollThumbOffset = (innerHeight - scrollThumbHeight) * scrollY / scrollableHeight;
  
      g.setColor(0xffffff);
      // The bar is a 5-pixel white strip on the right edge, outlined in grey on three sides, with
      // a 3-pixel black thumb inside.
      g.fillRect(x + width - 5, y, 5, height);
      g.setColor(0xACACAC);
      g.drawLine(x + width - 5, y, x + width - 5, y + height);
      g.drawLine(x + width - 5, y, x + width - 1, y);
      g.drawLine(x + width - 1, y, x + width - 1, y + height);
      g.setColor(0x000000);
      g.fillRect(x + width - 4, y + 1 + scrollThumbOffset, 3, scrollThumbHeight);
    }
  }

  private int              scrollThumbOffset;
  private int              scrollThumbHeight;
  private int              lastY;
  private boolean          scrollActive;

  public final void setBackgroundVisible(boolean drawBackground) {
    this.drawBackground = drawBackground;
  }

  /**
   * Once set, updateBounds keeps an active scrollbar even when the content fits, and
   * updateScrollLayout does not remove it.
   */
  public final void enableScroll() {
    this.scrollable = true;
  }

  /** The border style the item asks for. */
  public final void setBorderStyle(int borderStyle) {
    this.borderStyle = borderStyle;
  }

  public final boolean isFlat() {
    return flat;
  }

  public final void setFlat(boolean flat) {
    this.flat = flat;
  }
  public final boolean isSelected(){
    return selected;
  }

  /**
   * The flag is stored here as well as passed on, so isSelected answers from this class.
   */
  public void setSelected(boolean sel) {
    this.selected = sel;
    super.setSelected(sel);
  }

  /**
   * A compact item (a chat message on one row) has the wider left offset of style 8 and its
   * focus box; the same flag as isFlat.
   */
  public boolean hasIcon() {
    return flat;
  }

  /** Whether the item takes the width the others of its row leave; text does. */
  public boolean isStretchable() {
    return false;
  }

  /**
   * True while a content drag has accumulated movement; onDrag on other items checks this on the
   * focused component before scrolling.
   */
  public boolean isScrolling() {
    return dragAccumulator > 0;
  }
}
