package unnamed;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.ThemeManager;
import javax.microedition.lcdui.Graphics;

/**
 * A label whose text, after an optional prefix, is wrapped to the item width, with an optional
 * suffix image at the right edge. Changes to prefix, indent, font, max lines and the single-line flag
 * take effect only at the next setText, setSuffix or state change, since only those re-run
 * layoutLines.
 */
public class Label extends StyledItem
{

    private String text;
    private String prefix;
    private int textColor;
    private int backgroundColor;
    private Drawable suffix;
    private int maxLines;
    private int fixedHeight;
    protected ClientInfo clientInfo;
    private boolean singleLine;
    private boolean centered;
    protected Object lines[][];
    protected Object wrappedLines[][];
    protected int indent;
    private int styleMode;
    protected int lineHeight;
    protected int textHeight;
    protected int fontIndex;
    private int contentWidth;
    private boolean dimmed;
    private int shadowColor;
    private final ThemeManager theme;
    private long hideAt;
    /** Room kept between rows; a subclass widens it in expandPadding. */
    protected int spacing;

    public Label(String id, String text, Navigator navigator)
    {
        this(id, text, navigator, ClientInfo.DEFAULT);
    }

    public Label(String id, String text, Navigator navigator, ClientInfo clientInfo)
    {
        super(id, navigator);
        prefix = "";
        textColor = 0;
        backgroundColor = 0xffffff;
        // In maxLines and fixedHeight, -1 means no limit and a height taken from the content. In
        // shadowColor, -1 turns off the shadow pass in paint.
        maxLines = -1;
        fixedHeight = -1;
        indent = 0;
        fontIndex = 0;
        shadowColor = -1;
        this.text = text;
        setStyle(3);
        offsetX = 8;
        theme = ThemeManager.getInstance();
        this.clientInfo = clientInfo;
    }

    public void setState(int state)
    {
        // Read before super.setState, so the comparison is with the state before this call. Layout
        // is redone only when the state changes.
        int oldState = this.state;
        super.setState(state);
        if(oldState != state)
        {
            layoutLines();
            if(isFocused())
                applyColors();
        }
        // With singleLine the height is one row, otherwise textHeight, which holds the measures
        // of all wrapped lines added together. Three pixels are added, and a fixed height
        // overrides both.
        if(fixedHeight == -1)
            setHeight((singleLine ? lineHeight : textHeight) + 3);
        else
            setHeight(fixedHeight);
    }

    public final void setStyle(int style)
    {
        super.setStyle(style);
        // Style 6 sizes itself from the first image plus 4 pixels, which also turns on
        // singleLine.
        if(style == 6)
            setFixedHeight(buttonImages[0].getHeight() + 4);
    }

    public final void setMaxLines(int maxLines)
    {
        this.maxLines = maxLines;
    }

    public final void setText(String text, ClientInfo clientInfo)
    {
        // A null style falls back to ClientInfo.DEFAULT.
        this.clientInfo = clientInfo != null ? clientInfo : ClientInfo.DEFAULT;
        setText(text);
    }

    public final void setText(String text)
    {
        this.text = text;
        layoutLines();
        if(fixedHeight == -1)
            setHeight((singleLine ? lineHeight : textHeight) + 3);
        else
            setHeight(fixedHeight);
        applyColors();
    }

    public final void setIcon(Drawable icon)
    {
        suffix = icon;
        layoutLines();
        applyColors();
    }

    protected void layoutLines()
    {
        String rows[];
        // Room kept for the suffix is its width plus 7 pixels.
        int suffixRoom = suffix != null ? suffix.getWidth() + 7 : 0;
        rows = theme.wrapText(prefix + text, innerWidth - indent - suffixRoom, clientInfo, fontIndex);
        if(maxLines != -1 && maxLines < rows.length)
        {
            // cut to maxLines and end the last line with an ellipsis
            String cut[] = new String[maxLines];
            System.arraycopy(rows, 0, cut, 0, cut.length);
            rows = cut;
            int j;
            // Four characters give way to "...", so a 10-character last line becomes its first 6
            // plus "...". Lines of 4 characters or fewer stay uncut and get no ellipsis.
            if((j = cut[cut.length - 1].length() - 4) > 0)
                rows[rows.length - 1] = rows[rows.length - 1].substring(0, j) + "...";
        }
        wrappedLines = new Object[rows.length][];
        textHeight = 0;
        for(int j = 0; j < rows.length; j++)
        {
            wrappedLines[j] = (new RichText(rows[j], clientInfo)).toItems(true);
            textHeight += theme.measureHeight(wrappedLines[j], fontIndex);
        }

        // For several lines, lines also gets a single row holding the prefix and as much text as
        // fits, used when singleLine is set. The content width is then the full item width.
        if(rows.length > 1)
        {
            int rowWidth = innerWidth - indent - ThemeManager.ellipsisWidths[fontIndex] - theme.measureTextWidth(prefix, clientInfo, fontIndex) - suffixRoom;
            theme.wrapText(text, rowWidth, clientInfo, fontIndex);
            Object textItems[] = RichText.wrap(fontIndex, theme, rowWidth, text, clientInfo);
            lines = new Object[1][];
            Object prefixItems[] = (new RichText(prefix, clientInfo)).toItems(false);
            lines[0] = new Object[prefixItems.length + textItems.length];
            System.arraycopy(prefixItems, 0, lines[0], 0, prefixItems.length);
            System.arraycopy(textItems, 0, lines[0], prefixItems.length, textItems.length);
            lineHeight = theme.measureHeight(lines[0], fontIndex);
            if(suffix != null)
                lineHeight = Math.max(suffix.getHeight(), lineHeight);
            contentWidth = width;
        } else
        {
            if(suffix != null)
                textHeight = Math.max(suffix.getHeight(), textHeight);
            lines = wrappedLines;
            lineHeight = textHeight;
            // A single line reports its measured width plus indent and suffix room.
            contentWidth = theme.measureTotalWidth(lines[0], fontIndex) + indent + suffixRoom;
        }
    }

    public void applyColors()
    {
        super.applyColors();
        // Image items follow focus, with state 1 when focused and 0 otherwise. In single-line mode only
        // the single row of lines is visited.
        int imageState = isFocused() ? 1 : 0;
        if(singleLine && lines != null)
        {
            for(int j = 0; j < lines[0].length; j++)
                if(lines[0][j] instanceof StateImage)
                    ((StateImage)lines[0][j]).setState(imageState);

        } else
        if(wrappedLines != null)
        {
            for(int k = 0; k < wrappedLines.length; k++)
            {
                for(int l = 0; l < wrappedLines[k].length; l++)
                    if(wrappedLines[k][l] instanceof StateImage)
                        ((StateImage)wrappedLines[k][l]).setState(imageState);

            }

        }
        // Outside style 4 the suffix must be a StateImage, or the cast fails.
        if(suffix != null && style != 4)
            ((StateImage)suffix).setState(imageState);
    }

    /** Called when the label takes the focus; a message becomes its chat's remembered focus. */
    public void onFocusGained()
    {
    }

    public void setSelected(boolean sel)
    {
        if(sel)
            onFocusGained();
        super.setSelected(sel);
    }

    /** Widens the padding; a subclass adds its own to this. */
    protected void expandPadding()
    {
    }

    public void onDrag(int x, int y, int type)
    {
        // Style 14 fires command 8 as soon as type is 3, with no separate focus step. Other styles
        // first take focus on type 3, or on 1 for styles 5 and 6, and fire only when already focused.
        if(style == 14 && isFocusable())
        {
            if(type == 3)
            {
                MessengerApp.getInstance().getScreens().focus(this);
                handleKey(-1, 8);
            }
        } else
        if((type == 3 || type == 1 && (style == 5 || style == 6)) && !isFocused() && isFocusable())
        {
            MessengerApp.getInstance().getScreens().focus(this);
        } else
        if(type == 3 && isFocused())
            handleKey(-1, 8);
        else
        if(type == 1 && (style == 5 || style == 6))
            listener.handleEvent(new TabEvent(this, 1, null));
    }

    public boolean handleKey(int keyCode, int gameAction)
    {
        // Command 8 hands the text to the listener and returns false. Without a listener it falls
        // through to the superclass.
        if(gameAction == 8 && listener != null)
        {
            listener.handleEvent(new TabEvent(this, 1, text));
            return false;
        } else
        {
            return super.handleKey(keyCode, gameAction);
        }
    }

    public void paint(Graphics g)
    {
        if(hideAt > 0 && GameCanvas.getElapsedTime() > hideAt)
        {
            hideAt = 0;
            setVisible(false);
            return;
        }
        super.paint(g);
        int color = textColor;
        if(isFlat())
        {
            theme.setTextColor(textColor);
        } else
        {
            // Focused or dimmed text is drawn in the background colour, or in a fixed colour for
            // style 6. Unfocused text uses textColor, or a fixed colour in style mode 1.
            color = !isFocused() && !dimmed ? (styleMode == 1 ? 0x9e0b0f : textColor) : (style == 6 ? 0x29ade7 : backgroundColor);
            theme.setTextColor(color);
        }
        int top = y + offsetY;
        // With a fixed height, drawing starts at its middle.
        if(fixedHeight != -1)
            top += fixedHeight / 2;
        Object rows[][];
        if((rows = singleLine ? lines : wrappedLines) != null)
        {
            int offset = 0;
            for(int k = 0; k < rows.length; k++)
            {
                // draw the line once in shadowColor, then the text itself shifted by one pixel
                if(shadowColor != -1 && color == textColor)
                {
                    theme.setTextColor(shadowColor);
                    if(style == 6 && centered)
                        theme.drawItems(g, rows[k], x + (offsetX + width) / 2, top, centered, fixedHeight != -1, fontIndex);
                    else
                    if(centered)
                        theme.drawItems(g, rows[k], x + offsetX + (indent + innerWidth >> 1), top, centered, fixedHeight != -1, fontIndex);
                    else
                        theme.drawItems(g, rows[k], x + offsetX + indent, top, centered, fixedHeight != -1, fontIndex);
                    theme.setTextColor(color);
                    // the text lies one pixel right of and below its shadow; the rows keep their
                    // measured heights, so the last one stays inside the label
                    offset = 1;
                }
                if(style == 6 && centered)
                    top += theme.drawItems(g, rows[k], x + (offsetX + width) / 2 + offset, top + offset, centered, fixedHeight != -1, fontIndex);
                else
                if(centered)
                    top += theme.drawItems(g, rows[k], x + offsetX + (indent + innerWidth >> 1) + offset, top + offset, centered, fixedHeight != -1, fontIndex);
                else
                    top += theme.drawItems(g, rows[k], x + offsetX + indent + offset, top + offset, centered, fixedHeight != -1, fontIndex);
            }
        }
        // The suffix sits 2 pixels from the right edge, centred vertically. The shift binds after
        // the subtraction, giving (height - suffix height) / 2.
        if(suffix != null)
            suffix.draw(g, x + offsetX + width - suffix.getWidth() - 2, y + offsetY + (height - suffix.getHeight() >> 1));
    }

    /**
     * A new width re-wraps the text.
     */
    public void setWidth(int width)
    {
        super.setWidth(width);
        if(text != null)
            setText(text);
    }

    /**
     * Alignment 2 centres the text, except on a button, whose frame starts at its left edge.
     */
    public void setAlignment(int alignment)
    {
        super.setAlignment(alignment);
        setCentered(alignment == 2 && style != 5 && style != 14);
    }

    /**
     * Bold text uses font 1, plain text font 0.
     */
    public final void setBold(boolean bold)
    {
        setFont(bold ? 1 : 0);
        setText(text);
    }

    /**
     * The line hides itself once ms have passed; 0 or less keeps it.
     */
    public final void setTimeout(int ms)
    {
        hideAt = ms > 0 ? GameCanvas.getElapsedTime() + ms : 0;
    }

    public boolean isStretchable()
    {
        return true;
    }

    public final String getText()
    {
        return text;
    }

    public final void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public final int getColor()
    {
        return textColor;
    }

    public final void setColor(int color)
    {
        textColor = color;
    }

    public final void setBackgroundColor(int color)
    {
        backgroundColor = color;
    }

    public final void setIndent(int indent)
    {
        this.indent = indent;
    }

    public final void setSingleLine(boolean singleLine)
    {
        this.singleLine = singleLine;
    }

    public final boolean isCentered()
    {
        return centered;
    }

    public final void setCentered(boolean centered)
    {
        this.centered = centered;
    }

    public final int getStyleMode()
    {
        return styleMode;
    }

    public final void setStyleMode(int styleMode)
    {
        this.styleMode = styleMode;
    }

    public final void setFixedHeight(int fixedHeight)
    {
        this.fixedHeight = fixedHeight;
        // A fixed height also switches to the single-row mode.
        singleLine = true;
    }

    public final void setFont(int fontIndex)
    {
        this.fontIndex = fontIndex;
    }

    public final int getContentWidth()
    {
        return contentWidth;
    }

    public final void setShadowColor(int shadowColor)
    {
        this.shadowColor = shadowColor;
    }

    public final void setDimmed(boolean dimmed)
    {
        this.dimmed = dimmed;
    }
}
