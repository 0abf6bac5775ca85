/*
 * A bottom-docked popup pane with a gradient background, a border, an optional marker arrow under
 * the frame and a scroll bar. Its position and size setters re-run updateLayout, which caps the
 * inner height to fit between the status bar and the soft keys and, unless locked, moves y so the
 * pane sits on the soft keys. When the theme's fps setting is above 10, paint slides the pane up
 * into place over several frames. Each paint fills the background, lets the parent draw the
 * content, and then draws the frame, marker and scroll bar on top. Drags and up/down keys change
 * scrollY only while the pane is focused and its content is taller than the view.
 */
package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Graphics;

public class PopupItem extends Component {

    /**
     * Extra pixels below the frame; setStyle sets it to 5 for a marker index above 0 and to 1
     * otherwise, and every border outline stops this far above the pane's bottom edge.
     */
    private int padding = 5;
    /**
     * Pixels the pane is drawn below its place; updateLayout sets it to the full height while
     * slideIn is on, and paint shrinks it toward 0.
     */
    protected int slideOffset;
    private int thumbLength;
    private int thumbOffset;
    protected boolean slideIn;
    private int borderColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private int bottomColor;
    private int gradientSplit;
    private int highlightColor;
    private int markerIndex;
    protected int reservedHeight;
    private ThemeManager theme;
    private boolean roundedBorder;
    private boolean layoutLocked;
    private int lastTouchY;
    private final MainController controller;

    public PopupItem(String id, Navigator navigator, MainController controller) {
        super(id, navigator);
        this.gradientEndColor = this.gradientStartColor = 16777215;
        this.bottomColor = 16777215;
        this.gradientSplit = 0;
        this.borderColor = 0;
        this.highlightColor = 16777215;
        this.markerIndex = -1;
        this.reservedHeight = 0;
        this.roundedBorder = true;
        this.layoutLocked = false;
        this.setFocusable(false);
        this.controller = controller;
        // With both offsets at 3, updateLayout makes innerWidth width - 6 and height innerHeight +
        // 6 + padding.
        super.offsetX = 3;
        super.offsetY = 3;
        this.theme = ThemeManager.getInstance();
        this.slideIn = Integer.parseInt(this.theme.getSetting("fps")) > 10;
    }

    public final void setStyle(int gradientStartColor, int gradientEndColor, int bottomColor, int gradientSplit, int borderColor, int highlightColor, int markerIndex) {
        this.gradientStartColor = gradientStartColor;
        this.gradientEndColor = gradientEndColor;
        this.bottomColor = bottomColor;
        this.gradientSplit = gradientSplit;
        this.borderColor = borderColor;
        this.highlightColor = highlightColor;
        this.markerIndex = markerIndex;
        // A positive marker index reserves 5 pixels under the frame for the arrow, which paint
        // draws from 6 pixels above the bottom down to the pane's last pixel row.
        if (markerIndex > 0) {
            this.padding = 5;
        } else {
            this.padding = 1;
        }

    }

    protected void updateLayout() {
        super.innerWidth = super.width - 3 - super.offsetX;
        int softKeysHeight = 0;
        int statusBarHeight = 0;

        if (MessengerApp.hasInstance()) {
            softKeysHeight = MessengerApp.getInstance().getScreens().getSoftKeys().getHeight();
            statusBarHeight = MessengerApp.getInstance().getScreens().getStatusBar().getHeight();
        }
        // Example: screen 320, soft keys 30, status bar 20, padding 5 and reservedHeight 0 give
        // 320 - 30 - 20 - 6 - 5 = 259.
        int maxHeight = GameCanvas.getScreenHeight() - softKeysHeight - statusBarHeight - 6 - this.padding - this.reservedHeight;
        
        this.updateScrollLayout();
        // innerHeight takes contentHeight as updateScrollLayout leaves it, and is then capped, so
        // taller content scrolls instead of growing the pane.
        super.innerHeight = super.contentHeight;
        if (super.innerHeight > maxHeight) {
            super.innerHeight = maxHeight;
        }

        // With the numbers above and 400 pixels of content, innerHeight is 259 and height is 270.
        super.height = super.innerHeight + 6 + this.padding;
        // dock the pane just above the soft keys
        if (!this.layoutLocked && this.controller != null) {
            // Docking subtracts the controller's soft-key height, whereas maxHeight used
            // MessengerApp's; with the numbers above y becomes 320 - 30 - 270 = 20, just under the
            // status bar.
            super.y = GameCanvas.getScreenHeight() - this.controller.getSoftKeys().getHeight() - super.height;
        }

        if (this.slideIn) {
            this.slideOffset = super.height;
        }
    }

    public final void setX(int value) {
        super.setX(value);
        this.updateLayout();
    }

    /**
     * Because updateLayout redocks y, a value set here only stays when the layout is locked or
     * there is no controller.
     */
    public final void setY(int value) {
        super.setY(value);
        this.updateLayout();
    }

    public final void setWidth(int value) {
        super.setWidth(value);
        this.updateLayout();
    }

    public final void setHeight(int value) {
        super.setHeight(value);
        this.updateLayout();
    }

    public void onDrag(int x, int y, int event) {
        boolean passToSuper = true;

        // Only a focused pane whose content overflows handles the drag itself; every other case
        // goes to the parent's drag handling.
        if (super.focused && super.contentHeight > super.innerHeight && super.contentHeight > 0) {
            if (event == 1) {
                MainController.dragTarget = this.getContainer();
                this.lastTouchY = y;
            } else if (event == 2) {
                // Dragging down gives a positive delta and lowers scrollY; e.g. lastTouchY 100 and
                // y 110 move scrollY back by 10.
                int delta = y - this.lastTouchY;

                super.scrollY -= delta;
                // scrollY is kept in the range 0 to contentHeight - innerHeight; at either limit
                // lastTouchY is not moved, so the next delta is measured from the last unclamped
                // point.
                if (super.scrollY < 0) {
                    super.scrollY = 0;
                } else if (super.scrollY > super.contentHeight - super.innerHeight) {
                    super.scrollY = super.contentHeight - super.innerHeight;
                } else {
                    this.lastTouchY = y;
                }
                passToSuper = false;
                MainController.dragTarget = this.getContainer();
            }
        }
        if (passToSuper) {
            super.onDrag(x, y, event);
        }
    }

    public void paint(Graphics g) {
        if (this.slideIn) {
            if (this.slideOffset != 0) {
                // Halving uses integer division: 100 goes to 50, 25, 13, 7, 4, 2, and then to 0
                // once it falls under 2.
                this.slideOffset -= this.slideOffset / 2;
                if (Math.abs(this.slideOffset) < 2) {
                    this.slideOffset = 0;
                }
            } else {
                // The animation runs once: after it ends, slideIn stays false, so later
                // updateLayout calls no longer restart it.
                this.slideIn = false;
            }
            // Within this method slideIn only changes before this translate, so the reverse
            // translate at the end always matches it.
            g.translate(0, this.slideOffset);
        }

        // With a split, the top gradientSplit pixels blend start to end, and the rest blends end
        // to bottomColor (or is filled solid when those match). Otherwise one fill runs from start
        // to bottomColor.
        if (this.gradientStartColor != this.gradientEndColor && this.gradientSplit > 0) {
            ThemeManager.drawGradient(g, super.x + super.offsetX, super.y + super.offsetY, super.innerWidth, this.gradientSplit, this.gradientStartColor, this.gradientEndColor);
            if (this.gradientEndColor == this.bottomColor) {
                g.setColor(this.bottomColor);
                g.fillRect(super.x + super.offsetX, super.y + super.offsetY + this.gradientSplit, super.innerWidth, super.innerHeight - this.gradientSplit);
            } else {
                ThemeManager.drawGradient(g, super.x + super.offsetX, super.y + super.offsetY + this.gradientSplit, super.innerWidth, super.innerHeight - this.gradientSplit, this.gradientEndColor, this.bottomColor);
            }
        } else if (this.gradientStartColor == this.bottomColor) {
            g.setColor(this.gradientStartColor);
            g.fillRect(super.x + super.offsetX, super.y + super.offsetY, super.innerWidth, super.innerHeight);
        } else {
            ThemeManager.drawGradient(g, super.x + super.offsetX, super.y + super.offsetY, super.innerWidth, super.innerHeight, this.gradientStartColor, this.bottomColor);
        }
        super.paint(g);

        // Rounded mode draws three nested outlines, with the border colour outermost.
        if (this.roundedBorder) {
            g.setColor(this.highlightColor);
            g.drawRoundRect(super.x + 2, super.y + 2, super.width - 5, super.height - this.padding - 5, 10, 10);
            g.setColor(this.highlightColor);
            g.drawRoundRect(super.x + 1, super.y + 1, super.width - 3, super.height - this.padding - 3, 12, 12);
            g.setColor(this.borderColor);
            g.drawRoundRect(super.x, super.y, super.width - 1, super.height - this.padding - 1, 14, 14);
        } else {
            g.setColor(this.highlightColor);
            g.drawRect(super.x + 2, super.y + 2, super.width - 5, super.height - this.padding - 5);
        }

        if (this.markerIndex != -1) {
            // Index 1, 2 and 3 put the marker's left edge at 1/6, 3/6 and 5/6 of the width; e.g.
            // width 120 and index 2 give x + 60.
            int markerX = super.x + (this.markerIndex * 2 - 1) * super.width / 6;

            int markerY = super.y + super.height - 6;

            g.setColor(this.bottomColor);
            g.fillRect(markerX + 2, markerY - 2, 8, 4);
            g.setColor(this.borderColor);
            g.drawLine(markerX, markerY, markerX + 5, markerY + 5);
            g.drawLine(markerX + 6, markerY + 5, markerX + 11, markerY);
            g.setColor(this.highlightColor);
            g.drawLine(markerX, markerY - 1, markerX + 5, markerY + 4);
            g.drawLine(markerX + 6, markerY + 4, markerX + 11, markerY - 1);
            g.drawLine(markerX, markerY - 2, markerX + 5, markerY + 3);
            g.drawLine(markerX + 6, markerY + 3, markerX + 11, markerY - 2);
            g.drawLine(markerX + 1, markerY - 2, markerX + 5, markerY + 2);
            g.drawLine(markerX + 6, markerY + 2, markerX + 10, markerY - 2);
        }

        boolean showScrollBar = super.focused && super.contentHeight > super.innerHeight && super.contentHeight > 0;

        if (showScrollBar) {
            g.setColor(10066329);
            int barX = super.x + super.width - 3;
            int barY = super.y + super.offsetY;

            g.drawLine(barX, barY, barX, barY + super.innerHeight);
            g.setColor(14737632);
            g.drawLine(barX - 1, barY, barX - 1, barY + super.innerHeight - 1);
            // The thumb length is innerHeight squared over contentHeight, but at least a sixteenth
            // of the screen height; e.g. 200 and 800 give 50, and a 320-pixel screen keeps it at
            // 20 or more.
            this.thumbLength = super.innerHeight * super.innerHeight / super.contentHeight;
            if (this.thumbLength < GameCanvas.getScreenHeight() >> 4) {
                this.thumbLength = GameCanvas.getScreenHeight() >> 4;
            }

            int scrollRange = super.contentHeight - super.innerHeight;

            // Example: innerHeight 200, a thumb of 50 and scrollY 300 out of a 600 range put the
            // thumb 75 pixels down.
            this.thumbOffset = (super.innerHeight - this.thumbLength) * super.scrollY / scrollRange;
            g.setColor(16777215);
            g.fillRect(barX - 3, barY + 1, 3, super.innerHeight - 1);
            g.setColor(0);

            int column;

            for (column = 1; column < 4; ++column) {
                g.drawLine(barX - column, barY + this.thumbOffset, barX - column, barY + this.thumbOffset + this.thumbLength);
            }

            g.setColor(11184810);
            g.drawLine(barX - 4, barY, barX - 4, barY + super.innerHeight - 1);
        }

        if (this.slideIn) {
            g.translate(0, -this.slideOffset);
        }
    }

    public final void useSquareBorder() {
        this.roundedBorder = false;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == 1 || gameAction == 6) {
            if (super.contentHeight <= super.innerHeight) {
                return true;
            }
            // The step is half the view, or half the scroll range when that is smaller.
            int step = Math.min(super.innerHeight / 2, (super.contentHeight - super.innerHeight) / 2);

            if (gameAction == 1 && super.scrollY > 0) {
                // The scrollTo argument is the view's current middle moved by one step; e.g.
                // innerHeight 200, contentHeight 500, scrollY 0 and down give step 100 and
                // scrollTo(200).
                this.scrollTo(super.innerHeight / 2 + super.scrollY - step);
            } else if (gameAction == 6 && super.scrollY + super.innerHeight < super.contentHeight) {
                this.scrollTo(super.innerHeight / 2 + super.scrollY + step);
            }

            // Up and down return false even when the view is already at the top or bottom.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Once locked, updateLayout no longer moves y to dock the pane.
     */
    public final void lockLayout() {
        this.layoutLocked = true;
    }
}
