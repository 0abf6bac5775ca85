package unnamed;

import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Graphics;

/**
 * The tab of a chat: its children are the chat's messages, and below them it shows an inline
 * message field while toggled on. The tab bar toggles a chat tab on when it is selected (unless
 * direct text input is off) and off when another tab is; while on, typed characters go to the
 * field. The data of the tab is its ChatEntry.
 */
public final class ToggleTab extends TwoLineTextItem {

    private final ChildPanel inputPanel;
    private boolean toggled;
    private Drawable attachment;

    public ToggleTab(String key) {
        super(key, "", "", MessengerApp.getInstance().getNotifier());
        inputPanel = new ChildPanel(key + "_input", MessengerApp.getInstance().getNotifier());
        inputPanel.setParent(this);
    }

    public final ChildPanel getInputPanel() {
        return inputPanel;
    }

    public final boolean isToggled() {
        return toggled;
    }

    public final void setToggled(boolean toggled) {
        this.toggled = toggled;
        updateScrollLayout();
        repaint();
    }

    /** Without direct text input the tab never toggles on by itself. */
    public final boolean isToggleDisabled() {
        return !MessengerApp.getInstance().getOptions().isDirectTextInput();
    }

    public final boolean isGroupChat() {
        return getData() instanceof ChatEntry && ((ChatEntry) getData()).getParticipants().size() > 1;
    }

    /** A chat with a single contact. */
    public final boolean isContactTab() {
        return !isGroupChat();
    }

    /** An image shown at the top right of the chat, e.g. the contact's avatar. */
    public final void setAttachment(Drawable attachment) {
        this.attachment = attachment;
    }

    /** The field sits below the messages. */
    public final void updateScrollLayout() {
        super.updateScrollLayout();
        if (toggled && inputPanel.isVisible()) {
            inputPanel.setWidth(innerWidth);
            inputPanel.onLayoutChanged(contentHeight);
            contentHeight += inputPanel.getHeight();
        }
    }

    /** While toggled on, typed characters go to the field. */
    public final boolean handleKey(int keyCode, int action) {
        if (toggled && keyCode >= 32) {
            return inputPanel.handleKey(keyCode, action);
        }
        return super.handleKey(keyCode, action);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (toggled && inputPanel.isVisible()) {
            int left = x + offsetX;
            int top = y + offsetY - scrollY;
            g.translate(left, top);
            inputPanel.paint(g);
            g.translate(-left, -top);
        }
        if (attachment != null) {
            attachment.draw(g, x + width - attachment.getWidth() - 2, y + 2);
        }
    }
}
