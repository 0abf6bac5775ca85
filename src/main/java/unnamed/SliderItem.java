package unnamed;

import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A title over a bar of ten steps, e.g. the sound volume. LEFT and RIGHT (or a tap on the bar)
 * change the value from 0 to 10; each change sends TabEvent id 1 with the new value.
 */
public final class SliderItem extends StyledItem {

    private static final int STEPS = 10;
    private final Label label;
    private final int barHeight;
    private int value;

    public SliderItem(String id, String title, Navigator navigator) {
        super(id, navigator);
        setFocusable(true);
        hasScrollbar = false;
        barHeight = ThemeManager.getInstance().getFontHeight(0);
        label = new Label("", title, null);
        label.setFocusable(false);
        label.setFont(1);
        label.offsetX = 0;
        addItem(label);
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        updateScrollLayout();
        setHeight(offsetY + label.height + barHeight + 8);
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value < 0 ? 0 : value > STEPS ? STEPS : value;
        repaint();
    }

    private void change(int newValue) {
        int old = value;
        setValue(newValue);
        if (value != old) {
            fireEvent(new TabEvent(this, 1, new Integer(value)));
        }
    }

    /** LEFT and RIGHT are taken even at either end, so they never switch the settings tab. */
    public final boolean handleKey(int keyCode, int action) {
        if (action == Canvas.LEFT) {
            change(value - 1);
            return false;
        }
        if (action == Canvas.RIGHT) {
            change(value + 1);
            return false;
        }
        return true;
    }

    /** A tap sets the value of the step under it. */
    public final void onDrag(int x, int y, int type) {
        int barWidth = innerWidth - 4;
        if (type != 2 && type != 3 || barWidth <= 0) {
            return;
        }
        change(((x - offsetX) * STEPS + barWidth / 2) / barWidth);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int left = x + offsetX;
        int top = y + offsetY + label.height + 4;
        int barWidth = innerWidth - 4;
        if (isFocused()) {
            ThemeManager.drawGradient(g, x, top - 3, width, barHeight + 6,
                    ColorUtil.selectColor(ThemeManager.sharedColors), ColorUtil.selectColor(ThemeManager.deepColors));
        }
        g.setColor(0xffffff);
        g.fillRect(left, top, barWidth, barHeight);
        g.setColor(ColorUtil.selectColor(ThemeManager.darkColors));
        g.fillRect(left, top, barWidth * value / STEPS, barHeight);
        g.setColor(0x666666);
        g.drawRect(left, top, barWidth, barHeight);
        // one tick per step
        for (int i = 1; i < STEPS; i++) {
            int tx = left + barWidth * i / STEPS;
            g.drawLine(tx, top + barHeight - 3, tx, top + barHeight);
        }
    }
}
