package unnamed;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A field whose box is a row of fixed-length digit groups, e.g. 3 and 7 for a phone number.
 * Digits typed on the keypad are written at the cursor, LEFT and RIGHT move it. value always holds
 * valueLength characters; unset places keep the characters of the initial content.
 */
public class NumberField extends TextField
{
  protected final StringBuffer value;
  protected int cursor;
  protected final int valueLength;
  protected final int[] fieldLengths;
  protected int charWidth;

  public NumberField(String id, String title, Navigator navigator, int[] fieldLengths, String initialContent)
  {
    super(id, title, "", navigator);
    this.fieldLengths = fieldLengths;
    int length = 0;
    for (int i = 0; i < fieldLengths.length; i++)
      length += fieldLengths[i];
    this.valueLength = length;
    this.value = new StringBuffer(initialContent == null ? "" : initialContent);
    while (value.length() < length)
      value.append(' ');
    value.setLength(length);
    this.charWidth = ThemeManager.getInstance().measureTextWidth("0", ClientInfo.DEFAULT, 0) + 2;
  }

  /** The character a keypad key types, or 0 for any other key. */
  protected final char keyChar(int keyCode)
  {
    return keyCode >= '0' && keyCode <= '9' ? (char) keyCode : 0;
  }

  public boolean handleKey(int keyCode, int action)
  {
    char digit = keyChar(keyCode);
    if (digit != 0) {
      if (isValidated())
        SignupValidator.cancelValidation(this);
      value.setCharAt(cursor, digit);
      cursor = (cursor + 1) % valueLength;
      return false;
    }
    if (action == Canvas.LEFT && cursor > 0) {
      cursor--;
      return false;
    }
    if (action == Canvas.RIGHT && cursor < valueLength - 1) {
      cursor++;
      return false;
    }
    return true;
  }

  /** One box per digit group, the cursor's digit in orange while focused. */
  protected void paintBox(Graphics g, int left, int top)
  {
    ThemeManager theme = ThemeManager.getInstance();
    int index = 0;
    for (int f = 0; f < fieldLengths.length; f++) {
      int fieldWidth = fieldLengths[f] * charWidth + 2;
      g.setColor(0xffffff);
      g.fillRect(left + 1, top + 1, fieldWidth - 1, boxHeight - 1);
      g.setColor(isFocused() ? 0x000000 : 0x666666);
      g.drawRect(left, top, fieldWidth, boxHeight);
      left += 4;
      for (int i = 0; i < fieldLengths[f]; i++, index++) {
        theme.setTextColor(isFocused() && index == cursor ? 0xfa5800 : 0x666666);
        theme.drawChar(g, value.charAt(index), left, top);
        left += charWidth;
      }
      left += 6;
    }
  }
}
