package unnamed;

import java.util.Calendar;
import java.util.Date;

import com.ralnerex.messenger.ThemeManager;

/**
 * The lifestream row of a post: the author, the text of the post, then its date and how many
 * comments and likes it has.
 */
public final class LifestreamEntryItem extends LifestreamItem {

    /** Lines a row of the lifestream list shows before it is cut. */
    private static final int LIST_LINES = 3;

    public LifestreamEntryItem(final LifestreamPost post, final Navigator navigator) {
        this(post, navigator, LIST_LINES);
    }

    /**
     * @param maxLines lines shown while collapsed, -1 for all
     */
    public LifestreamEntryItem(final LifestreamPost post, final Navigator navigator, final int maxLines) {
        super(post, describe(post), navigator, maxLines);
    }

    private static String describe(final LifestreamPost post) {
        final ThemeManager theme = ThemeManager.getInstance();
        final String author = post.getContact() != null ? post.getContact().getDisplayName()
                : post.getSource().getDisplayName();
        final String message = post.getProperty("message");
        final StringBuffer text = new StringBuffer("`c0`").append(author).append("\n`c333333`");
        if (message != null) {
            text.append(message);
        }
        text.append("\n`c999999`").append(formatTime(post.getTimestamp()));
        final String comments = post.getProperty("comments_count");
        if (comments != null && !"0".equals(comments)) {
            text.append(", ").append(comments).append(' ').append(theme.getText("%TXT_COMMENTS%"));
        }
        final String likes = post.getProperty("likes_count");
        if (likes != null && !"0".equals(likes)) {
            text.append(", ").append(likes).append(' ').append(theme.getText("%TXT_LIKES%"));
        }
        return text.toString();
    }

    /**
     * Formats a time as day/month hours:minutes, e.g. "7/3 09:05".
     */
    static String formatTime(final long time) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        return cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + " "
                + (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }
}
