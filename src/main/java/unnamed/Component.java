package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A node of the UI tree drawn on the canvas: position, padding, vertical scrolling, children,
 * focus, visibility, an id and the Navigator that receives its events. Children are placed in
 * the content area of their parent, which starts at (x + offsetX, y + offsetY) and is scrolled
 * up by scrollY.
 */
public class Component
{
  protected int x;
  protected int y;
  protected int width;
  protected int height;
  /** Left and top padding of the content area. */
  protected int offsetX;
  protected int offsetY;
  protected int innerWidth;
  protected int innerHeight;
  /** Height of the laid out children. */
  protected int contentHeight;
  /** Vertical scroll of the content in pixels. */
  protected int scrollY;
  /** The same scroll in 16.16 fixed point, for line-wise scrolling. */
  protected int scrollPosition;
  protected boolean hasScrollbar = true;
  protected boolean focused;
  protected Navigator listener;
  protected final ThemeManager resources;
  protected int clipHeight;
  /** The state last set by setState. */
  protected int state;
  protected Vector children = new Vector();

  private final String id;
  private Component parent;
  private boolean focusable = true;
  private boolean visible = true;
  private boolean enabled = true;
  private int alignment;
  private Object data;

  public Component()
  {
    this(null, null);
  }

  public Component(String id, Navigator listener)
  {
    this.id = id;
    this.listener = listener;
    this.resources = ThemeManager.getInstance();
  }

  public String getId()
  {
    return id;
  }

  public String toString()
  {
    return id;
  }

  /** Sets x. */
  public void setX(int x)
  {
    this.x = x;
  }

  /** Sets y. */
  public void setY(int y)
  {
    this.y = y;
  }

  public void setWidth(int width)
  {
    this.width = width;
    innerWidth = width - offsetX;
  }

  public void setHeight(int height)
  {
    this.height = height;
    innerHeight = height - offsetY;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  /** Width the item takes in a row. */
  public int getItemWidth()
  {
    return width;
  }

  public int getContentHeight()
  {
    return contentHeight;
  }

  public void setClipHeight(int clipHeight)
  {
    this.clipHeight = clipHeight;
  }

  /**
   * Stacks the visible children from the top of the content area, gives each the inner width
   * less its own x, grows a child container that is shorter than its content, and sums the
   * heights into contentHeight. A centred container centres its children.
   */
  public void updateScrollLayout()
  {
    int top = 0;
    Component placed = null;
    for (int i = 0; i < children.size(); i++) {
      Component c = (Component) children.elementAt(i);
      if (!c.visible)
        continue;
      if (alignment == 2)
        c.setAlignment(2);
      // y first: a child may place its parts from it when its width is set
      c.setY(top);
      if (c.width != innerWidth - c.x) {
        if (c.width == 0 && c.focused)
          placed = c;
        // Message.setWidth flips the expanded state: a message laid out before keeps its own
        if (c.width != 0 && c instanceof Message)
          ((Message) c).setExpanded(!((Message) c).isExpanded());
        c.setWidth(innerWidth - c.x);
      }
      c.updateScrollLayout();
      if (!c.children.isEmpty() && c.innerHeight < c.contentHeight)
        c.setHeight(c.height - c.innerHeight + c.contentHeight);
      top += c.height;
    }
    contentHeight = top;
    setScroll(scrollY);
    // a child that took the focus before it had its place is scrolled into view now, at its first
    // layout only: later ones leave the scroll to the user
    if (placed != null)
      placed.onShow();
  }

  /** Lays out the children again; content grown past this component's box has the parent grow it. */
  public void layout()
  {
    updateScrollLayout();
    if (parent != null && innerHeight < contentHeight)
      parent.layout();
    repaint();
  }

  public void repaint()
  {
    if (MessengerApp.hasInstance() && MessengerApp.getInstance().getCanvas() != null)
      MessengerApp.getInstance().getCanvas().repaint();
  }

  public Component getContainer()
  {
    return parent;
  }

  public void setParent(Component parent)
  {
    this.parent = parent;
  }

  public Vector getChildren()
  {
    return children;
  }

  public void addItem(Component c)
  {
    children.addElement(c);
    c.setParent(this);
  }

  public void insertItem(Component c, int index)
  {
    children.insertElementAt(c, index);
    c.setParent(this);
  }

  public void removeChild(Component c)
  {
    if (children.removeElement(c) && c.parent == this)
      c.parent = null;
  }

  public void removeAllItems()
  {
    for (int i = 0; i < children.size(); i++) {
      Component c = (Component) children.elementAt(i);
      if (c.parent == this)
        c.parent = null;
    }
    children.removeAllElements();
    contentHeight = 0;
    setScroll(0);
  }

  /**
   * Whether c is this component or lies anywhere below it among the children (a hidden tab or panel
   * keeps its parent link but is not among the children: it is not below).
   */
  public boolean contains(Component c)
  {
    for (; c != null; c = c.parent)
      if (c == this)
        return true;
      else if (c.parent != null && !c.parent.children.contains(c))
        return false;
    return false;
  }

  /** Depth-first search below this component; null when no component has the id. */
  public Component find(String id)
  {
    for (int i = 0; i < children.size(); i++) {
      Component c = (Component) children.elementAt(i);
      if (id.equals(c.id))
        return c;
      if ((c = c.find(id)) != null)
        return c;
    }
    return null;
  }

  public boolean isFocusable()
  {
    return focusable;
  }

  public void setFocusable(boolean focusable)
  {
    this.focusable = focusable;
  }

  public boolean isFocused()
  {
    return focused;
  }

  /** Gives or takes the focus; a component that gains it is scrolled into view. */
  public void setSelected(boolean focused)
  {
    this.focused = focused;
    applyColors();
    if (focused)
      onShow();
  }

  /**
   * Scrolls the containers so this component is inside their views: up to its top when above,
   * down to its bottom when below.
   */
  protected void onShow()
  {
    int top = y;
    int bottom = y + height;
    for (Component p = parent; p != null; p = p.parent) {
      if (p.innerHeight > 0 && p.contentHeight > p.innerHeight) {
        if (top < p.scrollY)
          p.setScroll(top);
        else if (bottom > p.scrollY + p.innerHeight)
          p.setScroll(bottom - p.innerHeight);
      }
      top += p.y + p.offsetY - p.scrollY;
      bottom += p.y + p.offsetY - p.scrollY;
    }
  }

  /** Hook for subclasses whose colours follow focus. */
  public void applyColors()
  {
  }

  /**
   * The next component in tree order, wrapping round to the root at the end. Without allowJump
   * there is no wrapping: the walk ends at the component that has the focus.
   */
  public Component nextFocusable(boolean allowJump)
  {
    if (visible && !children.isEmpty())
      return (Component) children.firstElement();
    Component c = this;
    while (c.parent != null) {
      Vector v = c.parent.children;
      int i = v.indexOf(c);
      if (i + 1 < v.size())
        return (Component) v.elementAt(i + 1);
      c = c.parent;
    }
    return allowJump ? c : MessengerApp.getInstance().getScreens().getFocused();
  }

  /** The previous component in tree order; the reverse of nextFocusable. */
  public Component previousFocusable(boolean allowJump)
  {
    if (parent == null)
      return allowJump ? lastDescendant(this) : MessengerApp.getInstance().getScreens().getFocused();
    Vector v = parent.children;
    int i = v.indexOf(this);
    if (i > 0)
      return lastDescendant((Component) v.elementAt(i - 1));
    return parent;
  }

  private static Component lastDescendant(Component c)
  {
    while (c.visible && !c.children.isEmpty())
      c = (Component) c.children.lastElement();
    return c;
  }

  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Shows or hides the component. The space it takes changes, so the tree it hangs in is laid out
   * again from its root once that has a size.
   */
  public void setVisible(boolean visible)
  {
    if (this.visible == visible)
      return;
    this.visible = visible;
    Component root = parent;
    if (root == null)
      return;
    while (root.parent != null)
      root = root.parent;
    if (root.width > 0)
      root.updateScrollLayout();
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** Whether a pointer drag is scrolling this component now. */
  public boolean isScrolling()
  {
    return false;
  }

  public void setAlignment(int alignment)
  {
    this.alignment = alignment;
  }

  public Object getData()
  {
    return data;
  }

  public void setData(Object data)
  {
    this.data = data;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public int getState()
  {
    return state;
  }

  /**
   * Handles a key; game actions are those of Canvas (1 up, 2 left, 5 right, 6 down, 8 fire).
   * Returns true when the key was not consumed.
   */
  public boolean handleKey(int keyCode, int gameAction)
  {
    return true;
  }

  /**
   * Handles a pointer event (type 1 press, 2 drag, 3 release) at a point relative to this
   * component's top-left corner, by passing it to the topmost visible child under it.
   */
  public void onDrag(int x, int y, int type)
  {
    int cx = x - offsetX;
    int cy = y - offsetY + scrollY;
    for (int i = children.size() - 1; i >= 0; i--) {
      Component c = (Component) children.elementAt(i);
      if (c.visible && cx >= c.x && cx < c.x + c.width && cy >= c.y && cy < c.y + c.height) {
        c.onDrag(cx - c.x, cy - c.y, type);
        return;
      }
    }
  }

  public void fireEvent(TabEvent e)
  {
    if (listener != null)
      listener.handleEvent(e);
  }

  /** Turns a screen x into one relative to this component's left edge. */
  public int toLocalX(int screenX)
  {
    int left = x;
    for (Component p = parent; p != null; p = p.parent)
      left += p.x + p.offsetX;
    return screenX - left;
  }

  /** Turns a screen y into one relative to this component's top edge. */
  public int toLocalY(int screenY)
  {
    int top = y;
    for (Component p = parent; p != null; p = p.parent)
      top += p.y + p.offsetY - p.scrollY;
    return screenY - top;
  }

  /** Content never scrolls sideways. */
  public int getScrollX()
  {
    return 0;
  }

  public int getScrollY()
  {
    return scrollY;
  }

  /** Scrolls so the content line y sits in the middle of the view. */
  public void scrollTo(int y)
  {
    setScroll(y - innerHeight / 2);
  }

  private void setScroll(int pos)
  {
    int max = contentHeight - innerHeight;
    if (pos > max)
      pos = max;
    if (pos < 0)
      pos = 0;
    scrollY = pos;
    scrollPosition = pos << 16;
  }

  /**
   * Paints the visible children in the content area, clipped to it and scrolled by scrollY.
   */
  public void paint(Graphics g)
  {
    if (children.isEmpty())
      return;
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    int left = x + offsetX;
    int top = y + offsetY;
    g.clipRect(left, top, innerWidth, innerHeight);
    g.translate(left, top - scrollY);
    for (int i = 0; i < children.size(); i++) {
      Component c = (Component) children.elementAt(i);
      if (c.visible && c.y + c.height > scrollY && c.y < scrollY + innerHeight)
        c.paint(g);
    }
    g.translate(-left, scrollY - top);
    g.setClip(cx, cy, cw, ch);
  }
}
