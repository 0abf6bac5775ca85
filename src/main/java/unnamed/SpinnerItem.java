/*
 * Draws a spinner image with wrapped, centred text below it, and places the pair in the middle of
 * the container's visible area below this item's top. paint wraps the text again on every call and
 * drops the lines that do not fit. setWidth stretches the item down to the visible bottom of the
 * container.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ThemeManager;

public final class SpinnerItem extends StyledItem {
    private final Drawable spinner;
    private Font font;
    private int lineSpacing;
    private String text;
    private Vector lines;

    public SpinnerItem(final String id, final String text, final Navigator navigator) {
        super(id, navigator);
        this.lineSpacing = 2;
        this.font = ThemeManager.getInstance().getFont(2);
        this.lines = new Vector();
        this.spinner = new StateImage("spinner", 7);
        this.text = text;
    }

    public final void paint(final Graphics g) {
        // The height left for text after the spinner and a gap of lineSpacing text lines.
        final int availableHeight = this.innerHeight - (this.spinner.getHeight() + this.font.getHeight() * this.lineSpacing);
        final String text = this.text;
        final int availableWidth = this.innerWidth - this.offsetX;
        final Font font = this.font;
        // wrap the text at spaces, keeping only as many lines as fit below the spinner
        final Vector lines = new Vector();
        int start = 0;
        int lineCount = 0;
        int wordLength = 0;
        do {
            int length;
            // Grows the line one step at a time, where a step is a word or a single space, until
            // the line is wider than availableWidth. It then takes back the last step.
            for (length = 0; start + length < text.length(); length += wordLength) {
                if (font.stringWidth(text.substring(start, start + length)) > availableWidth) {
                    length -= wordLength;
                    break;
                }
                wordLength = 0;
                while (text.charAt(start + length + wordLength) != ' ') {
                    wordLength++;
                    if (start + length + wordLength == text.length()) {
                        // Stops before charAt would run past the end of the text, so the last
                        // characters are added one at a time.
                        wordLength--;
                        break;
                    }
                }
                if (wordLength == 0) {
                    wordLength = 1;
                }
            }
            lines.addElement(text.substring(start, start + length));
            start += length;
            lineCount++;
            // Once the count passes the number of whole lines that fit, the overflowing line is
            // removed. For example, an available height of 50 with 16-pixel lines keeps 3 lines.
            if (lineCount > availableHeight / font.getHeight()) {
                lines.removeElementAt(lines.size() - 1);
                break;
            }
        } while (start < text.length());
        this.lines = lines;
        final int blockHeight = this.spinner.getHeight() + this.font.getHeight() * (this.lines.size() + this.lineSpacing);
        // The distance from this item's top down to the container's visible bottom, allowing for
        // the current scroll offset.
        final int visibleHeight = this.getContainer().getHeight() - (this.offsetY + this.y - this.getContainer().getScrollY());
        final int spinnerX = this.offsetX + this.x + (this.innerWidth - this.spinner.getWidth()) / 2;
        // Centres the spinner and text block vertically within that visible part, measured from
        // the scroll position.
        final int spinnerY = this.getContainer().getScrollY() + (visibleHeight - blockHeight) / 2;
        this.spinner.draw(g, spinnerX, spinnerY);
        g.setFont(this.font);
        g.setColor(0);
        final int textX = this.offsetX + this.x;
        final int textY = spinnerY + (this.spinner.getHeight() + this.font.getHeight() * this.lineSpacing);
        for (int j = 0; j < this.lines.size(); ++j) {
            final String line = (String) this.lines.elementAt(j);
            // The line is anchored at its top left, so x is shifted by half the difference between
            // the inner width and the line width.
            g.drawString(line, textX + (this.innerWidth / 2 - this.font.stringWidth(line) / 2), textY + j * this.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setWidth(final int width) {
        super.setWidth(width);
        this.updateScrollLayout();
        synchronized(this) {
            // The item reaches from its current on-screen top to the bottom of the container.
            // innerHeight leaves a 4-pixel margin, and height adds that margin back.
            this.innerHeight = this.getContainer().getHeight() - (this.offsetY + this.y - this.getContainer().getScrollY()) - 4;
            this.height = this.innerHeight + 4;
        }
    }
}
