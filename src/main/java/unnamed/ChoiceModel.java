package unnamed;

import java.util.Vector;

/**
 * The options of a ChoiceField: one Label per option, whose data is the value it stands for, and
 * the index of the selected one (-1 while there is none).
 */
public final class ChoiceModel {

    private final Vector items = new Vector();
    private int selectedIndex = -1;

    /** The option labels, in order. */
    public Vector getItems() {
        return items;
    }

    /** The value of option i. */
    public Object getValue(int i) {
        return ((Label) items.elementAt(i)).getData();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /** The value of the selected option, or null. */
    public Object getSelected() {
        return selectedIndex < 0 ? null : getValue(selectedIndex);
    }

    /** The text of option i. */
    String getText(int i) {
        return ((Label) items.elementAt(i)).getText();
    }

    /** Adds an option whose value is its text. */
    public void addItem(String text) {
        add(text, text);
    }

    public void add(String text, Object value) {
        Label item = new Label("", text, null);
        item.setData(value);
        items.addElement(item);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    public void clear() {
        items.removeAllElements();
        selectedIndex = -1;
    }
}
