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
    private int layoutDepth;

    public ToggleTab(String id) {
        super(id, "", "", MessengerApp.getInstance().getNavigator());
        inputPanel = new ChildPanel(id + "_input", MessengerApp.getInstance().getNavigator());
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
        // the messages start below it
        offsetY = attachment.getHeight() + 4;
    }

    /**
     * The field sits below the messages. The tab fills the page of the tab bar and scrolls its
     * messages itself, so a message added later is drawn without laying out the bar again.
     */
    public final void updateScrollLayout() {
        // A picture scaled to the width can be shorter once the scroll bar narrows the tab, so
        // the bar would come and go for ever: after it came (or went) once, the layout stands.
        if (layoutDepth > 1) {
            return;
        }
        if (getContainer() != null && height != getContainer().innerHeight) {
            setHeight(getContainer().innerHeight);
        }
        layoutDepth++;
        try {
            super.updateScrollLayout();
        } finally {
            layoutDepth--;
        }
        if (toggled && inputPanel.isVisible()) {
            inputPanel.setWidth(innerWidth);
            inputPanel.setY(contentHeight);
            contentHeight += inputPanel.getHeight();
            // the messages' layout keeps the scroll within them: a field with text comes back into view
            if (!inputPanel.isEmpty()) {
                inputPanel.onShow();
            }
        }
    }

    /**
     * The tab bar that shows the tab is its container, not the focus it remembers: that stays
     * null until a message or the field of the chat takes it. Shown, the tab takes the bar's
     * height at once.
     */
    public final void setParent(Component parent) {
        Component focus = getFocused();
        super.setParent(parent);
        setFocused(focus);
        if (parent != null) {
            updateScrollLayout();
        }
    }

    /**
     * While toggled on, typed characters go to the field; with direct text input the first one
     * toggles the tab on (a chat opened from the contact list is not). The soft keys then offer
     * to send, and FIRE sends the field's text (event 23).
     */
    public final boolean handleKey(int keyCode, int action) {
        if (action == 8 && toggled && !inputPanel.isEmpty()) {
            fireEvent(new TabEvent(this, 23, null));
            return false;
        }
        if (keyCode >= 32 && (toggled || !isToggleDisabled())) {
            if (!toggled) {
                setToggled(true);
            }
            boolean unused = inputPanel.handleKey(keyCode, action);
            MessengerApp.getInstance().getScreens().updateSoftKeys();
            return unused;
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
