package unnamed;

/**
 * The inline message field of a chat tab. With direct text input, typed characters are appended
 * as they come; FIRE opens the native editor as in any TextField.
 */
public final class ChildPanel extends TextField {

    public ChildPanel(String id, Navigator navigator) {
        super(id, "", "", navigator);
    }

    public final boolean isEmpty() {
        return text.length() == 0;
    }

    /** Text put into the field (typed, an emoticon, a quick text) switches its chat tab on. */
    public final void append(String text) {
        setValue(this.text + text);
        if (getContainer() instanceof ToggleTab && !((ToggleTab) getContainer()).isToggled()) {
            ((ToggleTab) getContainer()).setToggled(true);
        }
        // the field lies below the messages: it comes into view with its text
        onShow();
        repaint();
    }

    /** Deletes the last character. */
    public final void deleteLast() {
        if (text.length() > 0) {
            setValue(text.substring(0, text.length() - 1));
            repaint();
        }
    }

    /** While the chat shows its participants, the field is hidden. */
    public final void setParticipantsShown(boolean shown) {
        setVisible(!shown);
    }

    public final boolean handleKey(int keyCode, int action) {
        if (keyCode >= 32) {
            append(String.valueOf((char) keyCode));
            return false;
        }
        return super.handleKey(keyCode, action);
    }
}
