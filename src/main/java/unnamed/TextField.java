package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * A title over a one-line value box, with an optional message line under the box. FIRE (or a tap
 * on the focused field) opens the value in a native TextBox; OK takes the text back. The value
 * then counts as being edited until the field is left, which commits it.
 *
 * Events: id 1 when OK changed the value, id 2 when the TextBox closes on a field that has lost
 * the focus meanwhile (it wants the focus back).
 */
public class TextField extends StyledItem implements FormField, CommandListener
{
  protected final Label label;
  protected final int boxHeight;
  protected String text;
  private String defaultText = "";
  private Label message;
  private boolean password;
  private int maxLength = 256;
  private boolean editable = true;
  /** Constraints of the TextBox, those of javax.microedition.lcdui.TextField. */
  private int constraints;
  private boolean validated;
  private boolean editing;
  private boolean modified;
  private TextBox box;
  private Command okCommand;
  private Command cancelCommand;
  private Displayable previousScreen;

  public TextField(String id, String title, String value, Navigator navigator)
  {
    super(id, navigator);
    setFocusable(true);
    hasScrollbar = false;
    this.text = value == null ? "" : value;
    boxHeight = ThemeManager.getInstance().getFontHeight(0) + 4;
    label = new Label("", title, null);
    label.setFocusable(false);
    label.setFont(1);
    label.offsetX = 0;
    addItem(label);
  }

  public void setWidth(int width)
  {
    super.setWidth(width);
    updateScrollLayout();
  }

  /** The box sits under the title and the message under the box. */
  public void updateScrollLayout()
  {
    super.updateScrollLayout();
    int h = label.height + boxHeight + 6;
    if (message != null) {
      message.setY(h);
      h += message.height;
    }
    setHeight(offsetY + h + 2);
  }

  public final void setPassword()
  {
    password = true;
  }

  public final void setTitleFontColor(int color)
  {
    label.setColor(color);
  }

  /** The title is drawn once in this colour one pixel above itself. */
  public final void setTitleShadowColor(int color)
  {
    label.setShadowColor(color);
  }

  /** Shown greyed while the value is empty. */
  public final void setDefaultText(String value)
  {
    defaultText = value;
  }

  public final void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }

  public final boolean isEditable()
  {
    return editable;
  }

  public final void setEditable(boolean editable)
  {
    this.editable = editable;
  }

  public final void setConstraints(int constraints)
  {
    this.constraints = constraints;
  }

  public final void setLabel(String title)
  {
    label.setText(title);
  }

  public final String getValue()
  {
    return text;
  }

  public final void setValue(String value)
  {
    this.text = value == null ? "" : value;
  }

  /** Takes the value as final: the field no longer counts as being edited. */
  public final void commitValue()
  {
    editing = false;
  }

  public final boolean isModified()
  {
    return modified;
  }

  public final void setModified(boolean modified)
  {
    this.modified = modified;
  }

  public boolean handleKey(int keyCode, int action)
  {
    if (action == 8 && editable && isEnabled()) {
      openEditor();
      return false;
    }
    return true;
  }

  public void onDrag(int x, int y, int type)
  {
    if (type != 3)
      return;
    if (isFocused())
      handleKey(-1, 8);
    else
      MessengerApp.getInstance().getScreens().focus(this);
  }

  private void openEditor()
  {
    ThemeManager theme = ThemeManager.getInstance();
    Display display = Display.getDisplay(AppMIDlet.getInstance());
    previousScreen = display.getCurrent();
    String content = text.length() > maxLength ? text.substring(0, maxLength) : text;
    box = new TextBox(label.getText(), content, maxLength,
        constraints | (password ? javax.microedition.lcdui.TextField.PASSWORD : 0));
    okCommand = okCommand == null ? new Command(theme.getText("%TXT_OK%"), Command.OK, 1) : okCommand;
    cancelCommand = cancelCommand == null ? new Command(theme.getText("%TXT_CANCEL%"), Command.CANCEL, 2) : cancelCommand;
    box.addCommand(okCommand);
    box.addCommand(cancelCommand);
    box.setCommandListener(this);
    display.setCurrent(box);
  }

  public void commandAction(Command command, Displayable displayable)
  {
    boolean changed = false;
    if (command.getCommandType() == Command.OK) {
      String typed = box.getString();
      changed = !typed.equals(text);
      text = typed;
      modified |= changed;
      editing = true;
      if (isValidated())
        SignupValidator.cancelValidation(this);
    }
    Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
    previousScreen = null;
    box = null;
    if (changed)
      fireEvent(new TabEvent(this, 1, text));
    if (!isFocused())
      fireEvent(new TabEvent(this, 2, text));
    repaint();
  }

  /** The title, then the box under it, with the focus colours behind the box. */
  public void paint(Graphics g)
  {
    super.paint(g);
    int top = y + offsetY + label.height + 2;
    if (isFocused()) {
      ThemeManager.drawGradient(g, x, top - 2, width, boxHeight + 5,
          ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
    }
    paintBox(g, x + offsetX, top);
  }

  /** Draws the box with its text at (left, top). */
  protected void paintBox(Graphics g, int left, int top)
  {
    ThemeManager theme = ThemeManager.getInstance();
    // as wide as the content area less a right margin equal to the left one
    int w = innerWidth - offsetX - 1;
    g.setColor(editable && isEnabled() ? 0xffffff : 0xe0e0e0);
    g.fillRect(left + 1, top + 1, w - 1, boxHeight - 1);
    g.setColor(isFocused() ? 0x000000 : 0x666666);
    g.drawRect(left, top, w, boxHeight);
    int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
    g.clipRect(left + 2, top + 1, w - 3, boxHeight - 1);
    theme.setTextColor(text.length() == 0 ? 0x999999 : 0x000000);
    // a chat's field, typed into in place, draws a value wider than its box shifted left, so its
    // end (where typing goes on) is seen; other fields show their value from its start
    Object[] shown = new RichText(getShownText()).toItems(false);
    int overflow = text.length() == 0 || !(this instanceof ChildPanel) ? 0 : Math.max(0, theme.measureTotalWidth(shown, 0) - (w - 5));
    theme.drawItems(g, shown, left + 3 - overflow, top + 2, false, false, 0);
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /** The text drawn in the box: the value, stars for a password, or the default text. */
  private String getShownText()
  {
    if (text.length() == 0)
      return defaultText;
    if (!password)
      return text;
    StringBuffer stars = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
      stars.append('*');
    return stars.toString();
  }

  /** The validation state: 0 unchecked, 1 invalid, 2 valid, 3 pending. */
  public final int getValidationState()
  {
    return label.getState();
  }

  public final void setValidationState(int state)
  {
    label.setState(state);
  }

  /** Whether the field is validated. */
  public final boolean isValidated()
  {
    return validated;
  }

  public final void setValidated(boolean validated)
  {
    this.validated = validated;
  }

  public final boolean isEditing()
  {
    return editing;
  }

  /** A message under the box, e.g. why the value is invalid; null or empty removes it. */
  public final void setMessage(String messageText)
  {
    if (messageText != null && messageText.length() > 0) {
      if (message == null) {
        message = new Label("", messageText, null);
        message.setFocusable(false);
        message.setFont(2);
        message.setColor(0x9e0b0f);
        message.offsetX = 0;
        addItem(message);
      } else {
        message.setText(messageText);
      }
    } else if (message != null) {
      removeChild(message);
      message = null;
    } else {
      return;
    }
    updateScrollLayout();
    if (getContainer() != null)
      getContainer().updateScrollLayout();
  }
}
