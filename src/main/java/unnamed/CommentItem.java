package unnamed;

/**
 * A comment under a lifestream post in its details: who wrote it and when, then the text.
 */
public final class CommentItem extends Label {

    private final String header;

    public CommentItem(final String from, final long time, final Navigator navigator) {
        super("comment", "", navigator);
        header = "`c0`" + from + " `c999999`" + LifestreamEntryItem.formatTime(time) + "\n`c333333`";
        setFocusable(true);
    }

    /**
     * @param maxLines lines shown, -1 for all
     */
    public final void setMessage(final String message, final int maxLines) {
        setMaxLines(maxLines);
        setText(header + message);
    }
}
