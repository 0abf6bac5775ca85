/*
 * Holds the popups shown over the main screen in two ordered lists of PopupItems, plus one Overlay
 * above them. Only one list entry is active at a time: the first of primaryItems or, if that list
 * is empty, the first of secondaryItems. Keys, pointer events and soft-key setup go to the overlay
 * first and then to that entry, and paint draws the overlay over the entry. show appends to
 * secondaryItems, so queued popups appear one after another as the front one is dismissed or
 * closed. Each change to the lists or the overlay ends with owner.updateSoftKeys, so the soft keys
 * follow the new front.
 */
package unnamed;

import com.ralnerex.messenger.ThemeManager;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupStack implements BubbleListener {

    private final Vector primaryItems;
    private final Vector secondaryItems;
    /**
     * Drawn over the active entry and given input before it; null when there is none.
     */
    private Overlay activeOverlay;
    private final MainController owner;
    private final ThemeManager resources;

    public PopupStack(MainController owner) {
        this.owner = owner;
        resources = ThemeManager.getInstance();
        primaryItems = new Vector();
        secondaryItems = new Vector();
    }

    /**
     * Identifies the active entry by its toString and ignores the overlay; the empty string means
     * neither list has an entry.
     */
    public final String getCurrentId() {
        if (!primaryItems.isEmpty()) {
            return primaryItems.firstElement().toString();
        }
        if (!secondaryItems.isEmpty()) {
            return secondaryItems.firstElement().toString();
        }
        return "";
    }

    public final Object getCurrentData() {
        if (!primaryItems.isEmpty()) {
            return ((PopupItem) primaryItems.firstElement()).getData();
        }
        if (!secondaryItems.isEmpty()) {
            return ((PopupItem) secondaryItems.firstElement()).getData();
        }
        return null;
    }

    /**
     * Removes every entry whose toString equals name from both lists, not only the front one; the
     * overlay is untouched.
     */
    public final void close(String name) {
        if (!primaryItems.isEmpty()) {
            for (int i = 0; i < primaryItems.size(); i++) {
                PopupItem item = (PopupItem) primaryItems.elementAt(i);

                if (item.toString().equals(name)) {
                    // Stepping i back after a removal re-checks the element that slid into slot i;
                    // e.g. [a, a, b] with name a removes both a entries.
                    primaryItems.removeElementAt(i--);
                }
            }

        }
        if (!secondaryItems.isEmpty()) {
            for (int i = 0; i < secondaryItems.size(); i++) {
                PopupItem item = (PopupItem) secondaryItems.elementAt(i);

                if (item.toString().equals(name)) {
                    secondaryItems.removeElementAt(i--);
                }
            }

        }
        owner.updateSoftKeys();
    }

    /**
     * The overlay is only cleared and is not looked for in the lists; any other item is removed
     * once from each list that holds it.
     */
    final void removeItem(PopupItem item) {
        if (item == activeOverlay) {
            activeOverlay = null;
        } else {
            primaryItems.removeElement(item);
            secondaryItems.removeElement(item);
        }
        owner.updateSoftKeys();
    }

    /**
     * With removeAll false, an open overlay is the only thing closed; otherwise the front entry is
     * dropped. With removeAll true, the overlay and both lists are all cleared.
     */
    public final void dismiss(boolean removeAll) {
        if (activeOverlay != null) {
            activeOverlay = null;
            if (!removeAll) {
                owner.updateSoftKeys();
                return;
            }
        }
        if (removeAll) {
            primaryItems.removeAllElements();
            secondaryItems.removeAllElements();
        } else if (!primaryItems.isEmpty()) {
            primaryItems.removeElementAt(0);
        } else if (!secondaryItems.isEmpty()) {
            secondaryItems.removeElementAt(0);
        }
        owner.updateSoftKeys();
    }

    /**
     * Clips to the band between the status bar and the soft keys and paints only the active entry;
     * the clip is left set when the overlay is painted afterwards.
     */
    public final void paint(Graphics g) {
        if (!primaryItems.isEmpty()) {
            g.setClip(0, owner.getStatusBar().getHeight(), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - owner.getStatusBar().getHeight() - owner.getSoftKeys().getHeight());
            ((PopupItem) primaryItems.firstElement()).paint(g);
        } else if (!secondaryItems.isEmpty()) {
            g.setClip(0, owner.getStatusBar().getHeight(), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() - owner.getStatusBar().getHeight() - owner.getSoftKeys().getHeight());
            ((PopupItem) secondaryItems.firstElement()).paint(g);
        }
        if (activeOverlay != null) {
            activeOverlay.paint(g);
        }
    }

    /**
     * Unlike painting, layout runs for every queued entry, so entries waiting behind the front one
     * are laid out too.
     */
    public final void layout() {
        if (activeOverlay != null) {
            activeOverlay.updateLayout();
        }
        Enumeration e = primaryItems.elements();

        while (e.hasMoreElements()) {
            ((PopupItem) e.nextElement()).updateLayout();
        }
        e = secondaryItems.elements();
        while (e.hasMoreElements()) {
            ((PopupItem) e.nextElement()).updateLayout();
        }
    }

    /**
     * Returns true when the overlay or an entry took the event, and false when nothing is shown.
     */
    public final boolean handlePointer(int x, int y, int event) {
        if (activeOverlay != null) {
            activeOverlay.onDrag(x, y, event);
            return true;
        }
        if (primaryItems.size() > 0) {
            ((PopupItem) primaryItems.firstElement()).onDrag(x, y, event);
            return true;
        }
        if (!secondaryItems.isEmpty()) {
            ((PopupItem) secondaryItems.firstElement()).onDrag(x, y, event);
            return true;
        }
        return false;
    }

    /**
     * Fills the menu for the overlay, for an AlertDialog entry according to its kind, or for an
     * Overlay entry, and returns true; any other entry type, or an empty stack, sets nothing and
     * returns false.
     */
    public final boolean updateSoftKeys(SoftKeys menu) {
        if (activeOverlay != null) {
            menu.setKey(0, resources.getText("%TXT_OPTIONS%"), 5, null);
            menu.addSeparator();
            menu.setKey(1, resources.getText("%TXT_SELECT%"), 4, null);
            menu.setKey(2, resources.getText("%TXT_CANCEL%"), 5, null);
            return true;
        }
        if ((primaryItems.size() > 0) || (secondaryItems.size() > 0)) {
            PopupItem item = null;

            if (!primaryItems.isEmpty()) {
                item = (PopupItem) primaryItems.firstElement();
            } else if (!secondaryItems.isEmpty()) {
                item = (PopupItem) secondaryItems.firstElement();
            }
            // Each AlertDialog kind sets its own keys in slots 0, 1 and 2; a kind without a case
            // sets no keys but still returns true.
            if ((item instanceof AlertDialog)) {
                switch (((AlertDialog) item).getKind()) {
                    case 0:
                        menu.setKey(0, resources.getText("%TXT_OK%"), 6, null);
                        break;

                    case 6:
                        menu.setKey(0, resources.getText("%TXT_RETRY%"), 53, null);
                        menu.setKey(1, resources.getText("%TXT_SEND%"), 6, null);
                        menu.setKey(2, resources.getText("%TXT_CANCEL%"), 7, null);
                        break;

                    case 2:
                        menu.setKey(0, resources.getText("%TXT_OK%"), 6, null);
                        menu.setKey(2, resources.getText("%TXT_CANCEL%"), 7, null);
                        break;

                    case 5:
                        menu.setKey(0, resources.getText("%TXT_GOTO%"), 50, null);
                        menu.setKey(1, resources.getText("%TXT_RETRY%"), 47, null);
                        menu.setKey(2, resources.getText("%TXT_QUIT%"), 54, null);
                        break;

                    case 3:
                        menu.setKey(0, resources.getText("%TXT_OK%"), 6, null);
                        menu.setKey(2, resources.getText("%TXT_RETRY%"), 53, null);
                        break;

                    case 4:
                        menu.setKey(2, resources.getText("%TXT_CANCEL%"), 7, null);
                        break;

                    case 1:
                        menu.setKey(0, resources.getText("%TXT_YES%"), 8, null);
                        menu.setKey(2, resources.getText("%TXT_NO%"), 9, null);
                        break;

                    case 7:
                        menu.setKey(0, resources.getText("%TXT_OK%"), 6, null);
                        menu.setKey(2, resources.getText("%TXT_DONTSHOW%"), 10, null);
                        break;

                    case 8:
                        menu.setKey(0, resources.getText("%TXT_YES%"), 8, null);
                        menu.setKey(1, resources.getText("%TXT_VISITAD%"), 11, null);
                        menu.setKey(2, resources.getText("%TXT_NO%"), 9, null);
                        break;
                    case 9:
                         // Kind 9 also hands the entry's data to both keys as their target.
                         menu.setKeyWithTarget(0, resources.getText("%TXT_CAMERA%"), 12, null, item.getData());
                         menu.setKeyWithTarget(2, resources.getText("%TXT_PHONE_MEM%"), 13, null, item.getData());
                         break;
                }
                return true;
            }
            // An Overlay entry gets the same keys as an active overlay.
            if ((item instanceof Overlay)) {
                menu.setKey(0, resources.getText("%TXT_OPTIONS%"), 5, null);
                menu.addSeparator();
                menu.setKey(1, resources.getText("%TXT_SELECT%"), 4, null);
                menu.setKey(2, resources.getText("%TXT_CANCEL%"), 5, null);
                return true;
            }
        }
        return false;
    }

    public final boolean isShowing() {
        if (activeOverlay != null) {
            return true;
        }
        return (primaryItems.size() > 0) || (secondaryItems.size() > 0);
    }

    /**
     * Passing null clears the overlay; a new overlay replaces the old one without touching the
     * lists.
     */
    public final void setOverlay(Overlay overlay) {
        activeOverlay = overlay;
        owner.updateSoftKeys();
    }

    /**
     * Appends to the back; showing the same item twice queues it twice, and removeItem takes out
     * only one matching element per list per call.
     */
    public final void show(PopupItem item) {
        // items added after the popup was built (an offer, a name line) take their place
        item.updateLayout();
        secondaryItems.addElement(item);
        owner.updateSoftKeys();
    }

    /**
     * A bubble that is done leaves the stack.
     */
    public final void onBubbleDismissed(AutoDismissBubble bubble) {
        removeItem(bubble);
    }

    /**
     * While the overlay is set, keys go only to it and false is returned whatever it answers;
     * otherwise the active entry's answer is returned, and true when nothing is shown.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (isShowing()) {
            if (activeOverlay != null) {
                activeOverlay.handleKey(keyCode, gameAction);
                return false;
            }
            if (!primaryItems.isEmpty()) {
                return ((PopupItem) primaryItems.firstElement()).handleKey(keyCode, gameAction);
            }
            if (!secondaryItems.isEmpty()) {
                return ((PopupItem) secondaryItems.firstElement()).handleKey(keyCode, gameAction);
            }
        }
        return true;
    }
}
