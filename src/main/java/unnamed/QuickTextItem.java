package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ClientInfo;
import com.ralnerex.messenger.ThemeManager;

/**
 * One quick text in the quick-text list. Its text is replaced in the native text box; a changed
 * text is reported as TabEvent id 41 so it is stored. In edit mode (opened from the settings) the
 * row also shows its title.
 */
public final class QuickTextItem extends Label implements CommandListener {

    private final int index;
    private final String title;
    private TextBox input;
    private Command okCommand;
    private Command cancelCommand;
    private Displayable previousScreen;

    public QuickTextItem(final String id, final int index, final String title, final String value, final Navigator navigator, final ClientInfo context) {
        super(id, value, navigator, context);
        this.index = index;
        this.title = title;
        setFocusable(true);
    }

    /**
     * @return the number of the quick text, from 0
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Edit mode shows the title before the text.
     */
    public final void setEditMode(final boolean editMode) {
        setPrefix(editMode ? "`c999999`" + title + ": `c0`" : "");
        setText(getText());
    }

    /**
     * Opens the native text box to replace the text of this quick text.
     */
    public final void edit() {
        final Display display = Display.getDisplay(AppMIDlet.getInstance());
        final ThemeManager theme = ThemeManager.getInstance();
        // The screen shown before is kept so commandAction can restore it.
        previousScreen = display.getCurrent();
        input = new TextBox(title, getText(), Math.max(256, getText().length()), javax.microedition.lcdui.TextField.ANY);
        okCommand = okCommand == null ? new Command(theme.getText("%TXT_OK%"), Command.OK, 1) : okCommand;
        cancelCommand = cancelCommand == null ? new Command(theme.getText("%TXT_CANCEL%"), Command.CANCEL, 2) : cancelCommand;
        input.addCommand(okCommand);
        input.addCommand(cancelCommand);
        input.setCommandListener(this);
        display.setCurrent(input);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
        if (command == okCommand && !input.getString().equals(getText())) {
            setText(input.getString());
            if (getContainer() != null) {
                getContainer().layout();
            }
            listener.handleEvent(new TabEvent(this, 41, getText()));
        }
        previousScreen = null;
        input = null;
    }
}
