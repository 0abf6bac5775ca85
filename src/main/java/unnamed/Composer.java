package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The phone's own text editor, screen 1, used to write a chat message, a lifestream status post
 * or a comment on a post. Its commands return to the canvas and send TabEvent(null, id, text) to
 * the Navigator: a chat message 4 (cancel 5), a post 8 (cancel 9), a comment 6 (cancel 7),
 * emoticons 2 and quick texts 3. The last message of the chat runs in the ticker.
 */
public final class Composer extends TextBox implements CommandListener {

    private final Navigator navigator;
    private final GameCanvas canvas;
    private final Command send;
    private final Command cancel;
    private final Command emoticons;
    private final Command quickTexts;
    private ContactItem key;
    private Contact contact;
    private String recipient;
    private LifestreamPost post;
    private boolean posting;

    public Composer(Navigator navigator, GameCanvas canvas) {
        super("", "", 500, TextField.ANY);
        this.navigator = navigator;
        this.canvas = canvas;
        ThemeManager theme = ThemeManager.getInstance();
        send = new Command(theme.getText("%TXT_SEND%"), Command.OK, 1);
        emoticons = new Command(theme.getText("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 2);
        quickTexts = new Command(theme.getText("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 3);
        cancel = new Command(theme.getText("%TXT_CANCEL%"), Command.BACK, 4);
        addCommand(send);
        addCommand(emoticons);
        addCommand(quickTexts);
        addCommand(cancel);
        setCommandListener(this);
    }

    /**
     * Prepares a chat message.
     *
     * @param key account of the chat
     * @param contact the buddy of a chat without a tab, else null
     * @param recipient name of the chat or room, null with a buddy
     */
    public final void open(ContactItem key, Contact contact, String recipient) {
        this.key = key;
        this.contact = contact;
        this.recipient = recipient;
        this.post = null;
        this.posting = false;
        setTitle(recipient != null ? recipient : contact.getDisplayName());
    }

    /**
     * Prepares a status post for the lifestream.
     */
    public final void prepareForPost() {
        this.posting = true;
        this.post = null;
        setTitle("");
        setTicker(null);
    }

    public final LifestreamPost getPost() {
        return post;
    }

    /**
     * Prepares a comment on the post; null ends that.
     */
    public final void setPost(LifestreamPost post) {
        this.post = post;
        if (post != null) {
            setTitle("");
            setTicker(null);
        }
    }

    public final String getRecipient() {
        return recipient;
    }

    public final ContactItem getKey() {
        return key;
    }

    public final Contact getContact() {
        return contact;
    }

    /**
     * The chat the message is written for.
     */
    public final ChatEntry getChatEntry() {
        TwoLineTextItem tab = MessengerApp.getInstance().getScreens().findEntry(key, recipient != null ? recipient : contact.getId());
        return tab == null ? null : (ChatEntry) tab.getData();
    }

    /**
     * Shows a text quoted above the input; an empty text shows none.
     */
    public final void setQuote(String quote) {
        setTicker(quote == null || quote.length() == 0 ? null : new Ticker(quote));
    }

    /**
     * Inserts a text at the caret, e.g. an emoticon code or a quick text.
     */
    public final void insert(String text) {
        insert(text, getCaretPosition());
    }

    public final void commandAction(Command c, Displayable d) {
        int id;
        if (c == send) {
            id = post != null ? 6 : (posting ? 8 : 4);
        } else if (c == cancel) {
            id = post != null ? 7 : (posting ? 9 : 5);
        } else if (c == emoticons) {
            id = 2;
        } else {
            id = 3;
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(canvas);
        navigator.handleEvent(new TabEvent(null, id, getString()));
    }
}
