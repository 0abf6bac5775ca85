/*
 * Keeps the lifestream posts in a sorted ItemList and two tables keyed by post id, one for the
 * posts and one for the rows shown for them ("attachments"). Every insertion or removal has to
 * update all three together. addEntry replaces a post with the same id, caps the list at 25 and
 * marks recently active contacts. removeEntriesOf drops every post from one account. Both then
 * refresh the registered LifestreamPanel listeners, and updatePromo decides whether the tab shows
 * the list, an empty-list message or a promo page. showDetails fills the details panel with the
 * post and its comments and likes sections.
 */
package unnamed;

import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifestreamController
{

    /**
     * Posts in the order set by EntryComparator; getLast and the 25-entry cap depend on that
     * order.
     */
    private final ItemList entries;
    /**
     * Post id to post, used to find a replaced post and to tell whether this is the first post
     * added.
     */
    private final Hashtable entriesById;
    private final MessengerApp app;
    /**
     * Post id to the LifestreamItem row shown for it, filled through putAttachment and cleared
     * whenever that post leaves the list.
     */
    private final Hashtable attachments;
    /**
     * Tab last passed to showDetails, until clearSelected resets it.
     */
    private TwoLineTextItem selected;
    private final Vector listeners;

    public LifestreamController(MessengerApp app)
    {
        this.app = app;
        listeners = new Vector(1);
        entriesById = new Hashtable();
        attachments = new Hashtable();
        entries = new ItemList(new EntryComparator());
    }

    /**
     * Linear scan in list order that returns the first post for the contact, or null. The contact
     * must not be null, since equals is called on it.
     */
    public final LifestreamPost findPost(Contact contact)
    {
        Enumeration enumeration = entries.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                return null;
            LifestreamPost post = (LifestreamPost)enumeration.nextElement();
            if(contact.equals(post.getContact()))
                return post;
        } while(true);
    }

    public final void addListener(LifestreamPanel panel)
    {
        listeners.addElement(panel);
    }

    private void notifyListeners()
    {
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((LifestreamPanel)listeners.elementAt(i)).refresh();
        }
    }

    /**
     * Matches are gathered first and removed afterwards, so the enumeration is never walked over a
     * list being changed.
     */
    public final synchronized void removeEntriesOf(ContactItem key)
    {
        boolean removed = false;
        Vector matches = new Vector();
        Enumeration enumeration = entries.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            LifestreamPost post = (LifestreamPost)enumeration.nextElement();
            if(key.equals(post.getSource()))
            {
                matches.addElement(post);
                removed = true;
            }
        } while(true);
        for(int i = 0; i < matches.size(); i++)
        {
            LifestreamPost post = (LifestreamPost)matches.elementAt(i);
            entries.remove(post);
            entriesById.remove(post.getId());
            attachments.remove(post.getId());
        }

        // Listeners get refresh here, while addEntry calls requestRefresh.
        if(removed)
            notifyListeners();
        // If the last post went away while isTabPanel reports lifestream_main, the promo logic
        // picks what the empty tab shows.
        if(entries.isEmpty() && app.getScreens().isTabPanel("lifestream_main"))
            updatePromo();
    }

    public final ItemList getEntries()
    {
        return entries;
    }

    public final void addEntry(LifestreamPost post)
    {
        // Read before the add, so it is true only when the store held nothing before this call.
        boolean first = entriesById.isEmpty();
        LifestreamPost old;
        // An entry with a known id replaces the old one rather than sitting beside it. Its
        // attachment, the row that shows the old one, goes too.
        if((old = (LifestreamPost)entriesById.get(post.getId())) != null)
        {
            entries.remove(old);
            entriesById.remove(post.getId());
            attachments.remove(post.getId());
        }
        entries.add(post);
        entriesById.put(post.getId(), post);
        Contact contact;
        if((contact = post.getContact()) != null)
        {
            long timestamp = post.getTimestamp();
            // entries younger than two days mark the contact as recently active
            if(Long.parseLong(MessengerApp.getInstance().getConnection().getServerTime()) - timestamp < 172800000L)
                contact.setRecentActivity(true);
        }
        // keep at most 25 entries, dropping the last one
        if(entries.size() > 25)
        {
            LifestreamPost last = (LifestreamPost)entries.getLast();
            entries.remove(last);
            entriesById.remove(last.getId());
            attachments.remove(last.getId());
        }
        // The first post removes the empty-list message. updatePromo then sees a non-empty list
        // and selects lifestream_main.
        if(first)
        {
            StyledItem form = app.getScreens().findPanel("lifestream_main");
            form.removeChild(form.find("EMPTY_LIFESTREAM_MESSAGE"));
            updatePromo();
        }
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((LifestreamPanel)listeners.elementAt(i)).requestRefresh();

        }
    }

    /**
     * Rebuilds the details panel from scratch on each call: the expanded, focusable entry, then
     * comments, then likes, and only then switches the tab to it.
     */
    public final void showDetails(LifestreamPost post, TwoLineTextItem tab)
    {
        selected = tab;
        MainController screens = MessengerApp.getInstance().getScreens();
        StyledItem form = screens.findPanel("lifestream_details");
        form.removeAllItems();
        LifestreamItem item = new LifestreamEntryItem(post, MessengerApp.getInstance().getNavigator(), -1);
        item.setFocusable(true);
        item.setExpanded(true);
        form.addItem(item);
        form.addItem(buildCommentsSection(post));
        form.addItem(buildLikesSection(post));
        screens.selectTabPanel("lifestream", "lifestream_details", true);
    }

    public final void updatePromo()
    {
        ThemeManager theme = ThemeManager.getInstance();
        MainController screens = MessengerApp.getInstance().getScreens();
        // 0 while entries exist, otherwise the highest promo level reached by the enabled accounts
        int level;
        if(!entries.isEmpty())
        {
            level = 0;
        } else
        {
            level = 1;
            Vector accounts = app.getEntries();
            // Only connected accounts count, and the highest level wins: not accepted by
            // LifestreamManager gives 2, accepted but in a state other than 2 gives 3, state 2
            // gives 4. For example, one unaccepted account and one accepted account in state 2
            // give 4. With no connected accounts the level stays 1.
            for(int i = accounts.size() - 1; i >= 0; i--)
            {
                ContactItem key;
                if(!(key = (ContactItem)accounts.elementAt(i)).getClientInfo().isConnected())
                    continue;
                if(!LifestreamManager.getInstance().accepts(key))
                {
                    if(level < 2)
                        level = 2;
                    continue;
                }
                if(key.getState() != 2)
                {
                    if(level < 3)
                        level = 3;
                } else
                if(level < 4)
                    level = 4;
            }

        }
        if(level == 0)
        {
            screens.selectTabPanel("lifestream", "lifestream_main", false);
            return;
        }
        // Level 4 keeps the main panel and adds the empty message once, looked up by id so that it
        // is not added twice.
        if(level == 4)
        {
            StyledItem form;
            if((form = screens.findPanel("lifestream_main")).find("EMPTY_LIFESTREAM_MESSAGE") == null)
            {
                form.addItem(new Label("EMPTY_LIFESTREAM_MESSAGE", "Your lifestream list is empty.", app.getNavigator()));
            }
            screens.selectTabPanel("lifestream", "lifestream_main", false);
            return;
        }
        // Levels 1 to 3 fill the promo panel from text keys built with the level, such as
        // "%TXT_PROMO_TITLE_2%". The button keeps the level as its data.
        StyledItem form = screens.findPanel("lifestream_promo");
        ((Label)form.find("promo_title")).setText(theme.getText("%TXT_PROMO_TITLE_" + level + "%"));
        ((Label)form.find("promo_content")).setText(theme.getText("%TXT_PROMO_CONTENT_" + level + "%"));
        Label button = (Label)form.find("promo_btn");
        button.setText(theme.getText("%TXT_PROMO_BUTTON_" + level + "%"));
        button.setData(new Integer(level));
        screens.selectTabPanel("lifestream", "lifestream_promo", false);
    }

    private static Component buildCommentsSection(LifestreamPost post)
    {
        ThemeManager theme = ThemeManager.getInstance();
        ExpandablePanel panel = new ExpandablePanel("comments", theme.getText("%TXT_COMMENTS%"), MessengerApp.getInstance().getNavigator());
        // The count starts at 0 and is set only once a positive total is known.
        panel.setCount(0);
        Label addButton = new Label("add_comment_button", theme.getText("%TXT_ADD_COMMENT%"), MessengerApp.getInstance().getNavigator());
        addButton.setStyle(5);
        addButton.setFocusable(true);
        // The add-comment button carries the post as its data.
        addButton.setData(post);
        panel.addItem(addButton);
        int count;
        try
        {
            count = Integer.parseInt(post.getProperty("comments_count"));
        }
        catch(Exception e)
        {
            count = 0;
        }
        int index;
        String body;
        // Comments are read by index until a body is missing. An unparsable date falls back to the
        // current time.
        for(index = 0; (body = post.getProperty("comments.comment[" + index + "].body")) != null; index++)
        {
            long date;
            try
            {
                date = Long.parseLong(post.getProperty("comments.comment[" + index + "].date"));
            }
            catch(Exception e)
            {
                date = System.currentTimeMillis();
            }
            CommentItem comment = new CommentItem(post.getProperty("comments.comment[" + index + "].from.name"), date, MessengerApp.getInstance().getNavigator());
            comment.setMessage(body, -1);
            panel.addItem(comment);
        }

        // The shown count is never below the number of comments found. With comments_count "2" and
        // three bodies it becomes 3.
        if(count <= index)
            count = index;
        if(count > 0)
            panel.setCount(count);
        return panel;
    }

    private static Component buildLikesSection(LifestreamPost post)
    {
        ThemeManager theme = ThemeManager.getInstance();
        int count;
        try
        {
            count = Integer.parseInt(post.getProperty("likes_count"));
        }
        catch(Exception e) { count = 0; }
        ExpandablePanel panel = new ExpandablePanel("likes", theme.getText("%TXT_LIKES%"), MessengerApp.getInstance().getNavigator());
        panel.setCount(0);
        Label likeButton = new Label("like_button", theme.getText(post.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"), MessengerApp.getInstance().getNavigator());
        likeButton.setStyle(14);
        likeButton.setFocusable(true);
        likeButton.setData(post);
        panel.addItem(likeButton);
        int index = 0;
        Vector names = new Vector();
        // When the user has liked the post, the "you" text comes first in the names.
        if(post.isLiked())
            names.addElement(theme.getText("%TXT_YOU%"));
        String name;
        for(; (name = post.getProperty("likes.from[" + index + "].name")) != null; index++)
            names.addElement(name);

        // With a count of 0 or an unparsable one, no text label is added and the count stays 0,
        // even when names exist.
        if(count > 0)
        {
            // Likes beyond the listed names become one "N people" entry. With count 5, liked, and
            // two names, names holds 3, so others is 2.
            int others = count - names.size();
            String othersText = null;
            if(others == 1)
                othersText = others + " " + theme.getText("%TXT_PERSON%");
            else
            if(others > 1)
                othersText = others + " " + theme.getText("%TXT_PEOPLE%");
            if(othersText != null)
                names.addElement(othersText);
            String joined = "";
            // Only the last name of two or more is joined with "and". Checking the index as well
            // keeps an equal string earlier in the list from taking it. The example above gives
            // "You, A, B and 2 people".
            String last = names.size() <= 1 ? null : (String)names.lastElement();
            for(int i = 0; i < names.size(); i++)
            {
                String entry;
                if((entry = (String)names.elementAt(i)).equals(last) && i == names.size() - 1)
                    joined = joined + " " + theme.getText("%TXT_AND%") + " " + last;
                else
                    joined = joined + ("".equals(joined) ? "" : ", ") + entry;
            }

            String text;
            // The singular verb is used only for a single like that is not the user's own.
            if(count == 1 && !post.isLiked())
                text = joined + " " + theme.getText("%TXT_LIKES_THIS%");
            else
                text = joined + " " + theme.getText("%TXT_LIKE_THIS%");
            Label likeLabel = new Label("like_label", text, MessengerApp.getInstance().getNavigator());
            likeLabel.setFont(1);
            likeLabel.setFocusable(true);
            panel.addItem(likeLabel);
            panel.setCount(count);
        }
        return panel;
    }

    public final TwoLineTextItem getSelected()
    {
        return selected;
    }

    public final void clearSelected(TwoLineTextItem tab)
    {
        selected = null;
    }

    public final LifestreamItem getAttachment(String id)
    {
        return (LifestreamItem)attachments.get(id);
    }

    public final void putAttachment(String id, LifestreamItem item)
    {
        attachments.put(id, item);
    }
}
