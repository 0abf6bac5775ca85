/*
 * Edits a date as three digit groups (day, month and year) held in one shared value buffer from
 * the parent number field. The cursor is a position in that buffer, and fieldIndex names the group
 * the cursor lies in. Digit keys write at the cursor with limits for each position. LEFT and RIGHT
 * leave a group only when it is valid or can be padded, and UP or DOWN reset an unusable group to
 * its placeholder letters. FIRE, or a drag of event type 3, opens a numeric text box for the
 * current group. commandAction checks what was typed, writes it back and moves to the next group.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class DateInputField extends NumberField implements CommandListener
{
  private TextBox input;
  private Command okCommand;
  private Command cancelCommand;
  private int fieldIndex = 0;
  private Displayable previousScreen;

  public DateInputField(String id, String title, Navigator navigator, String initialContent)
  {
    super(id, title, navigator, new int[] { 2, 2, 4 }, initialContent);
    this.charWidth = (ThemeManager.getInstance().measureTextWidth("M", ClientInfo.DEFAULT, 0) + 2);
  }

  public final boolean handleKey(int keyCode, int action)
  {
    char digit = keyChar(keyCode);
    if (Character.isDigit(digit)) {
      // Any accepted digit first cancels an earlier validation of this field through
      // SignupValidator.
      if (isValidated()) SignupValidator.cancelValidation(this);
      switch (this.cursor)
      {
      case 0:
        // A first day digit above 3 cannot begin a valid day, so it is padded. For example, '5'
        // writes "05" and moves the cursor to 2, the first month digit.
        if (digit > '3') {
          this.value.setCharAt(this.cursor, '0');
          this.value.setCharAt(this.cursor + 1, digit);
          this.cursor = ((this.cursor + 2) % this.valueLength);
          updateFieldIndex();
          return false;
        }
        break;
      case 1:
        // After a leading 3, only 0 or 1 are allowed as the second day digit. Any other digit
        // returns without writing anything.
        if ((this.value.charAt(this.cursor - 1) == '3') && (digit > '1')) return true;
        break;
      case 2:
        // A first month digit above 1 is padded the same way. For example, '4' writes "04" and the
        // cursor moves to 4, the start of the year.
        if (digit > '1') {
          this.value.setCharAt(this.cursor, '0');
          this.value.setCharAt(this.cursor + 1, digit);
          this.cursor = ((this.cursor + 2) % this.valueLength);
          updateFieldIndex();
          return false;
        }
        break;
      case 3:
        if ((this.value.charAt(this.cursor - 1) == '1') && (digit > '2')) return true;
        break;
      case 4:
        // A year cannot start with 0. After a leading 1, only 9 is accepted, so years from 1000 to
        // 1899 cannot be typed.
        if (digit < '1') return true;
        break;
      case 5:
        if ((this.value.charAt(this.cursor - 1) == '1') && (digit < '9')) return true;
        break;
      }
      // The accepted digit is written, the cursor steps forward and wraps to 0 after the last
      // position, and fieldIndex follows the cursor.
      this.value.setCharAt(this.cursor, digit);
      this.cursor = ((this.cursor + 1) % this.valueLength);
      updateFieldIndex();
      return false;
    }

    if (action == Canvas.LEFT) {
      // LEFT at the first position of a group leaves the group. Anywhere else in the group it only
      // steps the cursor back.
      if (this.fieldIndex * 2 == this.cursor) {
        if (isFieldValid(this.fieldIndex)) {
          previousField();
          return false;
        }
        // A year is never padded, so an invalid year keeps the cursor where it is.
        if (this.fieldIndex == 2) return true;
        if (fixLeadingDigit()) {
          previousField();
          return false;
        }

        return true;
      }

      // Position 0 is handled above while fieldIndex matches the cursor, so the Java remainder
      // here does not go negative.
      this.cursor = ((this.cursor - 1) % this.valueLength);
    } else if (action == Canvas.RIGHT) {
      // RIGHT moves on from any position in the group. After the year it wraps back to the day.
      if (isFieldValid(this.fieldIndex)) {
        nextField();
        return false;
      }
      if (this.fieldIndex == 2) return true;
      if (fixLeadingDigit()) {
        nextField();
        return false;
      }

      return true;
    }

    if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
      // An invalid group that cannot be padded gets its placeholder letters back. For example, a
      // day of "00" becomes "DD", and a year of "1234" becomes "YYYY".
      if ((!isFieldValid(this.fieldIndex)) && 
        (!fixLeadingDigit())) {
        switch (this.fieldIndex)
        {
        case 0:
          writeField("DD");
          break;
        case 1:
          writeField("MM");
          break;
        case 2:
          writeField("YYYY");
        }
      }
    }
    else if (action == Canvas.FIRE) {
      Display display = Display.getDisplay(AppMIDlet.getInstance());
      // The current screen is remembered so that commandAction can return to it.
      this.previousScreen = display.getCurrent();
      String content = fieldText(this.fieldIndex);
      ThemeManager theme = ThemeManager.getInstance();

      // this device needs one extra character of room in the text box
      String device = theme.getSetting("device");
      boolean needsExtraChar = "lg_kp500".equals((device == null ? "" : device).toLowerCase());

      try
      {
        // Only numeric text is used to prefill the box. Placeholder letters such as "MM" give an
        // empty box.
        Integer.parseInt(content);
      } catch (Exception e) {
        content = null;
      }

      switch (this.fieldIndex)
      {
      case 0:
        // Max size is the field length.
        this.input = new TextBox(theme.getText("%TXT_DAY%"), content, this.fieldLengths[0], javax.microedition.lcdui.TextField.NUMERIC);
        break;
      case 1:
        this.input = new TextBox(theme.getText("%TXT_MONTH%"), content, this.fieldLengths[1], javax.microedition.lcdui.TextField.NUMERIC);
        break;
      case 2:
        this.input = new TextBox(theme.getText("%TXT_YEAR%"), content, this.fieldLengths[2], javax.microedition.lcdui.TextField.NUMERIC);
      }

      if (needsExtraChar) {
        this.input.setMaxSize(this.input.getMaxSize() + 1);
      }

      // Both commands are created on the first FIRE and reused for every later text box.
      this.okCommand = (this.okCommand == null ? new Command(theme.getText("%TXT_OK%"), Command.OK, 1) : this.okCommand);
      this.cancelCommand = (this.cancelCommand == null ? new Command(theme.getText("%TXT_CANCEL%"), Command.CANCEL, 2) : this.cancelCommand);

      this.input.addCommand(this.okCommand);
      this.input.addCommand(this.cancelCommand);
      // The result of the text box comes back through commandAction.
      this.input.setCommandListener(this);
      display.setCurrent(this.input);
    }
    return true;
  }

  private void nextField() {
    // Wraps around, for example from the year back to the day: (2 + 1) % 3 = 0.
    this.fieldIndex = ((this.fieldIndex + 1) % this.fieldLengths.length);
    syncCursor();
  }

  private void previousField() {
    // Stops at the day group instead of wrapping.
    if (this.fieldIndex > 0) {
      this.fieldIndex = ((this.fieldIndex - 1) % this.fieldLengths.length);
      syncCursor();
    }
  }

  /**
   * Pads a day or month of a single digit followed by a non-digit. For example, "5D" becomes "05".
   */
  private boolean fixLeadingDigit()
  {
    boolean fixed = false;
    int index = this.fieldIndex * 2; char c = this.value.charAt(index);

    // Only the day and month are padded. A year is never changed here.
    if ((this.fieldIndex < 2) && (Character.isDigit(c)) && (!Character.isDigit(this.value.charAt(index + 1)))) {
      this.value.setCharAt(index, '0');
      this.value.setCharAt(index + 1, c);
      fixed = true;
    }
    return fixed;
  }

  /**
   * Checks only day 1 to 31, month 1 to 12 and year ≥ 1900. Non-numeric text gives false.
   */
  private static boolean isValidValue(int fieldIndex, String content) {
    try {
      int value = Integer.parseInt(content);

      switch (fieldIndex)
      {
      case 0:
        if (value < 1 || value > 31) return false; break;
      case 1:
        if (value < 1 || value > 12) return false; break;
      case 2:
        if (value < 1900) return false; break;
      }return true;
    } catch (Exception e) {
    }
    return false;
  }

  private boolean isFieldValid(int fieldIndex) {
    return isValidValue(fieldIndex, fieldText(fieldIndex));
  }

  private String fieldText(int fieldIndex) {
    // The groups sit at fixed offsets 0 to 2, 2 to 4 and 4 to 8 of the value. Any other index
    // gives null.
    switch (fieldIndex)
    {
    case 0:
      return this.value.toString().substring(0, 2);
    case 1:
      return this.value.toString().substring(2, 4);
    case 2:
      return this.value.toString().substring(4, 8);
    }

    return null;
  }

  private void writeField(String fieldData) {
    // Writing starts at fieldIndex * 2, which is also the start of the year (2 * 2 = 4). The loop
    // writes every character of fieldData, so callers pass exactly the length of the group.
    int index = this.fieldIndex * 2;

    for (int i = 0; i < fieldData.length(); i++) {
      this.value.setCharAt(index, fieldData.charAt(i));
      index++;
    }
  }

  private void syncCursor() {
    this.cursor = (this.fieldIndex * 2);
  }

  private void updateFieldIndex() {
    int count = 0;

    // Finds the first group whose running total of lengths passes the cursor. For example, cursor
    // 5 is not below 2 + 2 = 4 but is below 8, so fieldIndex becomes 2.
    for (int i = 0; i < this.fieldLengths.length; i++) {
      count += this.fieldLengths[i];

      if (this.cursor < count) {
        this.fieldIndex = i;
        return;
      }
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);

    int left = this.x + this.offsetX;
    // The boxes are drawn 2 pixels below the label.
    int top = this.y + this.offsetY + this.label.height + 2;

    if (isFocused()) {
      ThemeManager.drawGradient(g, this.x, top - 2, this.width, this.boxHeight + 5, 
        ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
    }
    else {
      // Without focus, the cursor is reset to the start of the current group.
      syncCursor();
    }

    ThemeManager theme = ThemeManager.getInstance();
    // The cursor colour and the outer outline of the active box show only while bit 0x200 of the
    // elapsed time is clear, which makes them blink.
    boolean paintCursor = (GameCanvas.getElapsedTime() & 0x200) == 0;
    int cursorIndex = 0;

    for (int fieldIndex = 0; fieldIndex < this.fieldLengths.length; fieldIndex++) {
      int fieldLength = this.fieldLengths[fieldIndex];
      // Each box is as wide as its characters plus 2 pixels. Text starts 4 pixels inside the box,
      // and the next box begins 6 pixels after the last character.
      int fieldWidth = fieldLength * this.charWidth + 2;

      g.setColor(16777215);
      g.fillRect(left + 1, top + 1, fieldWidth - 1, this.boxHeight - 1);

      g.setColor(isFocused() ? (this.fieldIndex == fieldIndex) && (paintCursor) ? 16406528 : 6710886 : 6710886);

      g.drawRect(left, top, fieldWidth, this.boxHeight);

      if ((isFocused()) && (this.fieldIndex == fieldIndex) && (paintCursor))
        g.drawRect(left - 1, top - 1, fieldWidth + 2, this.boxHeight + 2);

      left += 4;

      // cursorIndex keeps counting across all groups, so it indexes the shared buffer directly: 0
      // to 1 is the day, 2 to 3 the month and 4 to 7 the year.
      for (int i = 0; i < fieldLength; cursorIndex++) {
        if ((isFocused()) && (cursorIndex == this.cursor))
          theme.setTextColor(16406528);
        else if (Character.isDigit(this.value.charAt(cursorIndex)))
          theme.setTextColor(6710886);
        else {
          theme.setTextColor(10066329);
        }
        theme.drawChar(g, this.value.charAt(cursorIndex), left, top);
        left += this.charWidth;
        i++;
      }

      left += 6;
    }
  }

  public final void onDrag(int x, int y, int eventType) {
    MessengerApp.getInstance().getScreens().focus(this);
    // Follows the box widths from paint. A tap in the gap after the day box selects the month.
    int dayEnd = this.x + this.offsetX + 2 * this.charWidth + 2;

    if (x < dayEnd)
      this.fieldIndex = 0;
    else if (x < dayEnd + 2 * this.charWidth + 8)
      this.fieldIndex = 1;
    else {
      this.fieldIndex = 2;
    }
    syncCursor();

    if (eventType == 3)
      handleKey(-1, Canvas.FIRE);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Any command other than OK only closes the text box.
    if (command.getCommandType() == Command.OK) {
      // Input that is too long is cut to the group length, which also drops the extra character
      // that the enlarged box allows. For example, five year digits keep the first four.
      String content = this.input.getString();
      int maxLength = this.fieldLengths[this.fieldIndex];

      if (content.length() > maxLength) {
        content = content.substring(0, maxLength);
        this.input.setString(content);
      }

      // On a short year or an invalid value this returns before the screen is restored, so the
      // text box stays open for correction.
      if ((this.fieldIndex == 2) && (content.length() < 4)) {
        return;
      }
      // A single digit for the day or month is padded. For example, "7" becomes "07" and then
      // passes the range check.
      if ((this.fieldIndex == 0) || (this.fieldIndex == 1)) {
        if (content.length() < 2) {
          content = "0" + content;
        }
      }
      if (!isValidValue(this.fieldIndex, content)) {
        return;
      }
      if (isValidated()) SignupValidator.cancelValidation(this);
      writeField(content);
      nextField();
    }

    // Reached after an accepted value or any other command. Both references are cleared so that
    // the next FIRE builds a fresh box.
    Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.previousScreen);
    this.previousScreen = null;
    this.input = null;
  }
}
