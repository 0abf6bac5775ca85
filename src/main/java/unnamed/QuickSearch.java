/*
 * Turns keypad presses into characters for a ContactList. handleKey and paint share the pending
 * letter in currentKeyGroup, letterIndex and expiryTime, and paint draws the row of choices while
 * a letter is pending. commitChar hands a character to the host only when the host is the focused
 * screen, and clears the pending state either way.
 */
package unnamed;

import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import com.ralnerex.messenger.Analytics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-tap letter picker. Keys 2-9 cycle through their letters in a popup strip, and the pending
 * letter is committed by the first paint after the timeout or by the next other key.
 */
public final class QuickSearch
{

    /**
     * Rows follow keys 2 to 9, so a key's row is its digit minus 2; keys 7 and 9 have four
     * letters.
     */
    private static final char KEY_LETTERS[][] =
    {
        {
            'a', 'b', 'c'
        }, {
            'd', 'e', 'f'
        }, {
            'g', 'h', 'i'
        }, {
            'j', 'k', 'l'
        }, {
            'm', 'n', 'o'
        }, {
            'p', 'q', 'r', 's'
        }, {
            't', 'u', 'v'
        }, {
            'w', 'x', 'y', 'z'
        }
    };
    private final ContactList host;
    private final ThemeManager resources;
    private final Image leftImage;
    private final Image middleImage;
    private final Image selectedMiddleImage;
    private final Image rightImage;
    private final int textOffset;
    private int currentKeyGroup;
    private int letterIndex;
    /**
     * Time in milliseconds when the pending letter lapses; commitChar resets it to 0.
     */
    private long expiryTime;

    public QuickSearch(ContactList host)
    {
        this.host = host;
        resources = ThemeManager.getInstance();
        leftImage = resources.getImage("quicksearch_left");
        middleImage = resources.getImage("quicksearch_middle");
        selectedMiddleImage = resources.getImage("quicksearch_middle_selected");
        rightImage = resources.getImage("quicksearch_right");
        textOffset = resources.getFontHeight(0);
    }

    public final boolean handleKey(int key)
    {
        int group = 0;
        switch (key)
        {
        case '2':
            group = 2;
            break;

        case '3':
            group = 3;
            break;

        case '4':
            group = 4;
            break;

        case '5':
            group = 5;
            break;

        case '6':
            group = 6;
            break;

        case '7':
            group = 7;
            break;

        case '8':
            group = 8;
            break;

        case '9':
            group = 9;
            break;

        default:
            break;
        }
        // a pending letter is committed before another key, or the same key after the timeout
        if ((currentKeyGroup != 0) && ((expiryTime < System.currentTimeMillis()) || (group != currentKeyGroup)))
            commitChar(KEY_LETTERS[currentKeyGroup - 2][letterIndex]);
        if (group == 0)
        {
            // Keys 0, 1 and other characters from space to '}' are committed directly, except '`',
            // the character that paint's colour prefixes begin with; anything outside that range
            // returns true.
            if ((key >= ' ') && (key <= '}') && (key != '`'))
            {
                commitChar((char)key);
                return false;
            }
            return true;
        }
        // repeated presses of the same key within the timeout cycle through its letters
        long now = System.currentTimeMillis();
        if ((expiryTime < now) || (group != currentKeyGroup))
        {
            currentKeyGroup = group;
            letterIndex = 0;
        } else
        {
            // Within the timeout 7 cycles through p, q, r, s and then back to p, since (3 + 1) % 4
            // = 0.
            letterIndex = (letterIndex + 1) % KEY_LETTERS[group - 2].length;
        }
        expiryTime = now + 1500L;
        return false;
    }

    public final void paint(Graphics g)
    {
        // Commit happens here when paint runs after expiry; without a repaint the letter stays
        // pending until the next key.
        if (expiryTime - System.currentTimeMillis() > 0L)
        {
            // currentKeyGroup is 2 to 9 here, because expiryTime is only set above 0 together with
            // it and commitChar zeroes both.
            int numChoices = KEY_LETTERS[currentKeyGroup - 2].length;
            int imageHeight = leftImage.getHeight();
            int totalWidth = leftImage.getWidth() + numChoices * middleImage.getWidth() + rightImage.getWidth();
            // The strip is placed at half of the host's right edge minus its width; e.g. host x 0
            // and width 240 with a 100-pixel strip give x 70.
            int x = (host.getX() + host.getWidth() - totalWidth) / 2;
            int y = (host.getY() + host.getHeight() - imageHeight) / 2;

            g.drawImage(leftImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += leftImage.getWidth();
            int textY = y + (imageHeight - textOffset) / 2;

            for (int i = 0; i < numChoices; i++)
            {
                boolean isFocused = letterIndex == i;
                String style = isFocused ? "`cffffff`" : "`c0`";
                String letter = String.valueOf(KEY_LETTERS[currentKeyGroup - 2][i]).toUpperCase();
                int strWidth = resources.measureTextWidth(letter, ClientInfo.DEFAULT, 0);
                // Centres the letter in its cell with 2 pixels held back; e.g. a cell of 20 and a
                // letter of 8 give a 5-pixel inset.
                int padding = (middleImage.getWidth() - strWidth - 2) / 2;

                g.drawImage(isFocused ? selectedMiddleImage : middleImage, x, y, Graphics.TOP | Graphics.LEFT);
                resources.drawText(g, style + letter, x + padding, textY, false, false, ClientInfo.DEFAULT);
                x += middleImage.getWidth();
            }

            g.drawImage(rightImage, x, y, Graphics.TOP | Graphics.LEFT);
        } else
        if (currentKeyGroup != 0)
        {
            commitChar(KEY_LETTERS[currentKeyGroup - 2][letterIndex]);
            return;
        }
    }

    private void commitChar(char c)
    {
        // Tracked as a qsearch event on every commit, including commits the host never receives.
        Analytics.getInstance().track("qsearch");
        if (MessengerApp.getInstance().getScreens().getFocused() == host)
        {
            host.handleChar(c);
        }
        currentKeyGroup = 0;
        letterIndex = 0;
        expiryTime = 0L;
    }
}
