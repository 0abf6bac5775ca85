/*
 * A form field that shows a header label, a list of name/value options drawn as radio rows, and an
 * optional message label under the rows. focusIndex is the row the cursor is on and checkedIndex
 * is the chosen one: keys move focusIndex, FIRE copies it into checkedIndex, and a tap picks a row
 * and fires. paint also resets focusIndex, to -1 when the field is not selected and to 0 when it
 * is selected with no row focused. Validation state lives on the header label, and setMessage adds
 * or removes the message label and re-lays out the container.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioGroup extends StyledItem
        implements FormField {

    /**
     * Options are kept here rather than as children; only the header and the message label are
     * added with addItem, and paint draws the rows itself.
     */
    private final Vector items = new Vector();
    private Label messageLabel;
    private Label header;
    /**
     * Both indexes start at -1; a checked index of -1 makes getSelectedValue return null, and a
     * focus index of -1 means no row is focused.
     */
    private int checkedIndex;
    private int focusIndex;
    private final Image uncheckedIcon;
    private final Image checkedIcon;
    /**
     * Width of the unchecked icon, used to space the labels for both icons.
     */
    private final int radioWidth;
    private boolean validated;

    public RadioGroup(String id, String headerText, Navigator navigator) {
        super(id, navigator);
        this.checkedIndex = -1;
        this.focusIndex = -1;
        this.setFocusable(true);
        super.offsetX = 4;

        this.header = new Label("", headerText, null);
        this.header.setFocusable(false);
        this.header.setColor(6710886);
        this.header.setFont(1);
        this.header.offsetX = 0;
        super.addItem(this.header);
        ThemeManager theme = ThemeManager.getInstance();

        this.checkedIcon = theme.getImage("radio_checked_idle");
        this.uncheckedIcon = theme.getImage("radio_clear_idle");
        this.radioWidth = this.uncheckedIcon.getWidth();
    }

    /**
     * Only appends; the field's height follows on the next updateScrollLayout, such as the one
     * setWidth runs.
     */
    public final void addOption(String name, String val) {
        this.items.addElement(new RadioItem(name, val));
    }

    public final void setWidth(int value) {
        super.setWidth(value);
        this.updateScrollLayout();
    }

    /**
     * Row height is the height of font 1 plus 2; rows sit itemHeight + 4 apart.
     */
    private static int itemHeight() {
        return ThemeManager.getInstance().getFontHeight(1) + 2;
    }

    public final void setTitleFontColor(int color) {
        this.header.setColor(color);
    }

    /** The header text is drawn once in this colour one pixel above itself. */
    public final void setTitleShadowColor(int color) {
        this.header.setShadowColor(color);
    }

    public final void setHeaderAlign(int align) {
        this.header.setAlignment(align);
    }

    public final void updateScrollLayout() {
        super.updateScrollLayout();
        // Rows are painted 4 pixels apart; e.g. 3 items with a 14-pixel font give 3 * 20 = 60.
        super.contentHeight = this.items.size() * (itemHeight() + 4);
        if (this.messageLabel != null) {
            // The message label starts 2 pixels below the rows, and innerHeight ends 2 pixels
            // below the label.
            this.messageLabel.y = this.header.y + this.header.height + super.contentHeight + 2;
            super.innerHeight = this.messageLabel.y + this.messageLabel.height + 2;
        } else {
            super.innerHeight = this.header.y + this.header.height + super.contentHeight;
        }

        super.height = super.innerHeight + 4;
    }

    public final void onDrag(int x, int y, int event) {
        // Any drag event makes this field the current view; only event 3 also picks a row and
        // fires.
        MessengerApp.getInstance().getScreens().setCurrentView(this);
        if (event == 3) {
            // Walk the rows as paint lays them out (from 8 pixels down, 4 pixels apart), each up to
            // the middle of the gap below it. A tap below all rows leaves focusIndex unchanged.
            int rowBottom = super.offsetY + this.header.y + this.header.height + 6 - itemHeight() / 2;

            // Example with offsetY 0, the header at 0 and 16 high, and itemHeight 16: the start is
            // 14, row 0 ends at 34 and row 1 at 54, midway in the gaps between the rows centred at
            // 24, 44 and 64.
            for (int index = 0; index < this.items.size(); ++index) {
                rowBottom += itemHeight() + 4;
                if (y <= rowBottom) {
                    this.focusIndex = index;
                    break;
                }
            }
            // The tap always fires, so a tap that leaves focusIndex at -1 clears the choice.
            this.handleKey(-1, Canvas.FIRE);
            return;
        }
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            int index = this.focusIndex;

            // A validated field calls SignupValidator.cancelValidation before the choice changes.
            if (this.validated) {
                SignupValidator.cancelValidation(this);
            }
            this.checkedIndex = index;
            return false;
        } else if (gameAction == Canvas.LEFT) {
            // LEFT and RIGHT wrap: with 3 options LEFT from 0 gives 2 and RIGHT from 2 gives 0,
            // and from -1 they give the last and the first row.
            this.focusIndex = this.focusIndex - 1 < 0 ? this.items.size() - 1 : this.focusIndex - 1;
            return false;
        } else if (gameAction == Canvas.RIGHT) {
            this.focusIndex = (this.focusIndex + 1) % this.items.size();
            return false;
        } else {
            // UP and DOWN stop at the ends and return true there instead of wrapping.
            if (gameAction == Canvas.UP) {
                if (this.focusIndex > 0) {
                    --this.focusIndex;
                    return false;
                }
            } else if (gameAction == Canvas.DOWN && this.focusIndex < this.items.size() - 1) {
                ++this.focusIndex;
                return false;
            }
            return true;
        }
    }

    public final void paint(Graphics g) {
        this.focusIndex = this.isSelected() ? (this.focusIndex == -1 ? 0 : this.focusIndex) : -1;
        ThemeManager themeMgr = ThemeManager.getInstance();
        super.paint(g);

        int cursorX = super.x + super.offsetX + 4;
        // The first row is centred 8 pixels below the header, and each later row is radioSize + 4
        // below the one before.
        int cursorY = super.y + super.offsetY + this.header.y + this.header.height + 8;

        int radioSize = itemHeight();

        for (int i = 0; i < this.items.size(); ++i) {
            RadioItem item = (RadioItem) this.items.elementAt(i);
            boolean isSelected = i == this.checkedIndex;
            boolean isFocused = i == this.focusIndex;

            if (this.isSelected() && isFocused) {
                // The highlight bar is centred on cursorY because the icon is drawn with VCENTER |
                // LEFT.
                ThemeManager.drawGradient(g, super.x, cursorY - radioSize / 2, super.width, radioSize, ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
            }
            g.drawImage(isSelected ? this.checkedIcon : this.uncheckedIcon, cursorX, cursorY, Graphics.VCENTER | Graphics.LEFT);

            // Labels start 4 pixels right of the icon.
            int labelX = cursorX + (this.radioWidth + 4);
            themeMgr.setTextColor(0);
            if (this.isSelected() && isFocused) {
                themeMgr.setTextColor(16777215);
            }

            themeMgr.drawText(g, item.getText(), labelX, cursorY, false, true, null);
            cursorY += radioSize + 4;
            cursorX = super.x + super.offsetX + 4;
        }
    }

    /**
     * Returns the value of the checked option, or null when none is checked.
     */
    public final String getSelectedValue() {
        if (this.checkedIndex < 0) {
            return null;
        } else {
            RadioItem item = (RadioItem) this.items.elementAt(this.checkedIndex);

            return item.getValue();
        }
    }

    /**
     * This reports the header's state.
     */
    public final int getValidationState() {
        return this.header.getState();
    }

    /**
     * State 1 shows the background; any other value also removes the message label.
     */
    public final void setValidationState(int state) {
        this.header.setState(state);
        if (state == 1) {
            super.setBackgroundVisible(true);
        } else {
            this.setMessage(null);
            super.setBackgroundVisible(false);
        }
    }

    /** A choice is taken at once, so nothing is left to commit. */
    public final boolean isEditing() {
        return false;
    }

    public final boolean isValidated() {
        return this.validated;
    }

    public final void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * A null or empty message removes the message label. Either change alters the height, so the
     * parent re-lays out.
     */
    public final void setMessage(String message) {
        if (message != null && message.length() > 0) {
            // The first message creates the label and adds it as a child; later messages only
            // replace its text.
            if (this.messageLabel == null) {
                this.messageLabel = new Label("", message, super.listener);
                this.messageLabel.setFocusable(false);
                this.messageLabel.setColor(10357519);
                this.messageLabel.setFont(1);
                this.messageLabel.offsetX = 4;
                super.addItem(this.messageLabel);
            } else {
                this.messageLabel.setText(message);
            }
            if (super.getContainer() != null) {
                super.getContainer().updateScrollLayout();
            }
        } else if (this.messageLabel != null) {
            // The label leaves the children and is built again on the next non-empty message.
            super.removeChild(this.messageLabel);
            this.messageLabel = null;
            if (super.getContainer() != null) {
                super.getContainer().updateScrollLayout();
            }
        }
    }
}
