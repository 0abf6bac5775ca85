package unnamed;

/**
 * The title line of an ExpandablePanel. FIRE on it opens or closes the panel; LEFT and RIGHT go
 * to the panel, which closes or opens on them.
 */
public final class TitleLabel extends Label {

    private final ExpandablePanel owner;

    public TitleLabel(ExpandablePanel owner, String id, String title) {
        super(id, title, null);
        this.owner = owner;
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action == 8) {
            owner.setExpanded(!owner.isExpanded());
            return false;
        }
        return owner.handleKey(keyCode, action);
    }
}
