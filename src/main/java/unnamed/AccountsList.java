package unnamed;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ContactListener;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;

import java.util.Enumeration;

/**
 * Fills the accounts panel of the settings with one row for the main account, one per network
 * account and a last row to add one. Choosing a row sends screen command 2 (edit) with the
 * account, or 66 (add).
 */
public final class AccountsList implements ContactListener, Navigator {

    private final MessengerApp app;
    private final StyledItem panel;
    private Account account;
    private ContactItem pendingKey;
    // the network account whose row was chosen last
    private ContactItem chosen;

    public AccountsList(MessengerApp app, StyledItem panel) {
        this.app = app;
        this.panel = panel;
        app.addListener(this);
        refresh();
    }

    /**
     * Builds the rows again; a row that had the focus hands it to its new copy.
     */
    public final void refresh() {
        Component focused = app.getScreens().getFocused();
        String focusedId = focused != null && panel.contains(focused) ? focused.getId() : null;
        panel.removeAllItems();
        if (account != null) {
            addRow("account", "`istatus_normal_ralnerex` " + account.getUser(), account);
        }
        for (Enumeration e = app.getEntries().elements(); e.hasMoreElements();) {
            ContactItem key = (ContactItem) e.nextElement();
            addRow(key.getKey(), rowText(key), key);
        }
        Label add = new Label("add_account", ThemeManager.getInstance().getText("%TXT_ADD%"), this);
        add.setStyle(5);
        add.setFocusable(true);
        panel.addItem(add);
        panel.layout();
        if (focusedId != null && panel.find(focusedId) != null) {
            app.getScreens().focus(panel.find(focusedId));
        }
    }

    public final void setAccount(Account account) {
        this.account = account;
        refresh();
    }

    /**
     * The network account of the focused row (null on the other rows); while the focus is outside
     * the list (on the form that edits an account), the network account of the row chosen last.
     */
    public final ContactItem getSelected() {
        Component focused = app.getScreens().getFocused();
        if (focused == null || !panel.contains(focused)) {
            return chosen;
        }
        if (focused.getData() instanceof ContactItem) {
            return (ContactItem) focused.getData();
        }
        return null;
    }

    /**
     * True when the row of the main account has the focus.
     */
    public final boolean isAccountFocused() {
        Component focused = app.getScreens().getFocused();
        return focused != null && panel.contains(focused) && focused.getData() instanceof Account;
    }

    /**
     * The account about to be replaced by one added again.
     */
    public final ContactItem getPendingKey() {
        return pendingKey;
    }

    public final void setPendingKey(ContactItem pendingKey) {
        this.pendingKey = pendingKey;
    }

    /**
     * Shows a changed name of the account.
     */
    public final void updateEntry(ContactItem key) {
        Component row = findRow(key);
        if (row != null) {
            ((Label) row).setText(rowText(key));
            panel.layout();
        }
    }

    public final void onContactAdded(ContactItem key) {
        if (findRow(key) == null) {
            refresh();
        }
    }

    public final void onContactRemoved(ContactItem key) {
        Component row = findRow(key);
        if (row != null) {
            panel.removeChild(row);
            panel.layout();
        }
    }

    /**
     * A row was chosen.
     */
    public final void handleEvent(TabEvent e) {
        Object data = e.getSource().getData();
        chosen = data instanceof ContactItem ? (ContactItem) data : null;
        app.getNavigator().handleEvent(new TabEvent(app.getScreens(), data == null ? 66 : 2, data));
    }

    private void addRow(String id, String text, Object data) {
        Label row = new Label(id, text, this);
        row.setFocusable(true);
        row.setData(data);
        panel.addItem(row);
    }

    private Component findRow(ContactItem key) {
        for (Enumeration e = panel.getChildren().elements(); e.hasMoreElements();) {
            Component row = (Component) e.nextElement();
            if (row.getData() == key) {
                return row;
            }
        }
        return null;
    }

    private static String rowText(ContactItem key) {
        return "`i" + key.getClientInfo().getIconName() + "` " + key.getDisplayName();
    }
}
