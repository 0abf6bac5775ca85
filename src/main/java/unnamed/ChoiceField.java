package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A field whose value is picked from a list of options instead of typed: LEFT and RIGHT step
 * through the options, FIRE (or a tap on the focused field) moves to the next one, wrapping
 * round. A choice made by the user sends TabEvent id 11 with the option's text.
 */
public class ChoiceField extends TextField {

    private final ChoiceModel model = new ChoiceModel();

    public ChoiceField(String id, String title, String[] options, Navigator navigator) {
        super(id, title, "", navigator);
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                model.addItem(options[i]);
            }
        }
        update();
    }

    public final ChoiceModel getModel() {
        return model;
    }

    public final boolean hasSelection() {
        return model.getSelected() != null;
    }

    /** The account of the selected option, or null when the options are no accounts. */
    public final ContactItem getItem() {
        return model.getSelected() instanceof ContactItem ? (ContactItem) model.getSelected() : null;
    }

    public final void select(int index) {
        model.setSelectedIndex(index < model.getItems().size() ? index : -1);
        update();
    }

    /** Selects the first option whose text or value equals o. */
    public final void selectItem(Object o) {
        for (int i = 0; i < model.getItems().size(); i++) {
            if (o.equals(model.getText(i)) || o.equals(model.getValue(i))) {
                select(i);
                return;
            }
        }
    }

    /** Shows the selected option again after the options changed. */
    public final void update() {
        int i = model.getSelectedIndex();
        setValue(i < 0 ? "" : model.getText(i));
        repaint();
    }

    public final boolean handleKey(int keyCode, int action) {
        int count = model.getItems().size();
        if (count == 0 || !isEditable() || !isEnabled()) {
            return true;
        }
        int i = model.getSelectedIndex();
        if (action == Canvas.LEFT) {
            i = i <= 0 ? count - 1 : i - 1;
        } else if (action == Canvas.RIGHT || action == Canvas.FIRE) {
            i = (i + 1) % count;
        } else {
            return true;
        }
        select(i);
        fireEvent(new TabEvent(this, 11, getValue()));
        return false;
    }
}
