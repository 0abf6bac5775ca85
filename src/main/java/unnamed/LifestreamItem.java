package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A row of the lifestream that stands for one post. Choosing it asks for the details of the post
 * (TabEvent id 1 with the post as data). Collapsed it shows at most its line limit, expanded the
 * whole text.
 */
public abstract class LifestreamItem extends Label {

    private final LifestreamPost post;
    private final int maxLines;

    LifestreamItem(final LifestreamPost post, final String text, final Navigator navigator, final int maxLines) {
        super(post.getId(), text, navigator);
        this.post = post;
        this.maxLines = maxLines;
        setMaxLines(maxLines);
        setFocusable(true);
    }

    /**
     * @return the post this row shows
     */
    public final LifestreamPost getPost() {
        return post;
    }

    public final void setExpanded(final boolean expanded) {
        setMaxLines(expanded ? -1 : maxLines);
        setText(getText());
    }

    public final boolean handleKey(final int keyCode, final int action) {
        if (action == Canvas.FIRE && listener != null) {
            listener.handleEvent(new TabEvent(this, 1, post));
            return false;
        }
        return super.handleKey(keyCode, action);
    }
}
