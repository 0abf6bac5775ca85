package unnamed;

import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the lifestream entries, sorted by EntryComparator, with an index by id and a table of
 * attachments keyed by the same id. Every removal path drops an entry from all three so they stay
 * aligned.
 */
public final class LifestreamController
{

    private final ItemList entries;
    private final Hashtable entriesById;
    private final MessengerApp app;
    private final Hashtable attachments;
    private TwoLineTextItem selected;
    private final Vector listeners;

    public LifestreamController(MessengerApp messengerapp)
    {
        app = messengerapp;
        listeners = new Vector(1);
        entriesById = new Hashtable();
        attachments = new Hashtable();
        entries = new ItemList(new EntryComparator());
    }

    /**
     * Linear scan in list order that returns the first entry whose contact equals the argument, or
     * null. The argument must not be null, since equals is called on it.
     */
    public final LifestreamPost findPost(Contact contact)
    {
        Enumeration enumeration = entries.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                return null;
            LifestreamPost streamentry = (LifestreamPost)enumeration.nextElement();
            if(contact.equals(streamentry.getContact()))
                return streamentry;
        } while(true);
    }

    /**
     * There is no duplicate check, so a panel added twice is told of every change twice.
     */
    public final void addListener(LifestreamPanel lifestreampanel)
    {
        listeners.addElement(lifestreampanel);
    }

    private void notifyListeners()
    {
        // Locks the same monitor that Vector.addElement uses, so a listener added during a
        // notification waits until the loop ends.
        synchronized(listeners)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((LifestreamPanel)listeners.elementAt(i)).refresh();
        }
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while its
     * enumeration is walked.
     */
    public final synchronized void removeEntriesOf(ContactItem key)
    {
        boolean flag = false;
        Vector vector = new Vector();
        Enumeration enumeration = entries.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            LifestreamPost streamentry = (LifestreamPost)enumeration.nextElement();
            if(key.equals(streamentry.getSource()))
            {
                vector.addElement(streamentry);
                flag = true;
            }
        } while(true);
        for(int i = 0; i < vector.size(); i++)
        {
            LifestreamPost streamentry1 = (LifestreamPost)vector.elementAt(i);
            entries.remove(streamentry1);
            entriesById.remove(streamentry1.getId());
            attachments.remove(streamentry1.getId());
        }

        // Listeners hear of removals only if at least one entry matched.
        if(flag)
            notifyListeners();
        // Once the list is empty while the main screen shows, updatePromo switches to the promo or
        // empty-list view.
        if(entries.isEmpty() && app.getScreens().isTabPanel("lifestream_main"))
            updatePromo();
    }

    public final ItemList getEntries()
    {
        return entries;
    }

    public final void addEntry(LifestreamPost streamentry)
    {
        // Checked before inserting. True means this call adds the first entry, which later clears
        // the empty-list message.
        boolean flag = entriesById.isEmpty();
        LifestreamPost streamentry1;
        // An entry with a known id replaces the old one rather than sitting beside it. Its
        // attachment, the row that shows the old one, goes too.
        if((streamentry1 = (LifestreamPost)entriesById.get(streamentry.getId())) != null)
        {
            entries.remove(streamentry1);
            entriesById.remove(streamentry.getId());
            attachments.remove(streamentry.getId());
        }
        entries.add(streamentry);
        entriesById.put(streamentry.getId(), streamentry);
        Contact contact;
        if((contact = streamentry.getContact()) != null)
        {
            // Timestamp and current time are compared as milliseconds, and 172800000 ms is 48
            // hours.
            long l = streamentry.getTimestamp();
            // entries younger than two days mark the contact as recently active
            if(Long.parseLong(MessengerApp.getInstance().getConnection().getServerTime()) - l < 172800000L)
                contact.setRecentActivity(true);
        }
        // keep at most 25 entries, dropping the last one
        if(entries.size() > 25)
        {
            // Trims only when the size reaches 26, so dropping one entry per call keeps the cap.
            // The dropped entry is the last in comparator order, which can be the one just added,
            // and its attachment goes too.
            LifestreamPost streamentry2 = (LifestreamPost)entries.getLast();
            entries.remove(streamentry2);
            entriesById.remove(streamentry2.getId());
            attachments.remove(streamentry2.getId());
        }
        // With entries present, updatePromo computes level 0 and shows the main screen.
        if(flag)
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
     * Remembers the tapped row for getSelected and rebuilds the details form from scratch each
     * time: the expanded entry, then comments, then likes.
     */
    public final void showDetails(LifestreamPost streamentry, TwoLineTextItem twolinetextitem)
    {
        selected = twolinetextitem;
        MainController screenmanager = MessengerApp.getInstance().getScreens();
        StyledItem form = screenmanager.findPanel("lifestream_details");
        form.removeAllItems();
        LifestreamItem item2 = new LifestreamEntryItem(streamentry, MessengerApp.getInstance().getNavigator(), -1);
        item2.setFocusable(true);
        item2.setExpanded(true);
        form.addItem(item2);
        form.addItem(buildCommentsSection(streamentry));
        Component component = buildLikesSection(streamentry);
        form.addItem(component);
        screenmanager.updateContactName("lifestream", "lifestream_details", true);
    }

    public final void updatePromo()
    {
        ThemeManager theme = ThemeManager.getInstance();
        MainController screenmanager = MessengerApp.getInstance().getScreens();
        // 0 while entries exist, otherwise the highest promo level reached by the enabled accounts
        int level;
        if(!entries.isEmpty())
        {
            level = 0;
        } else
        {
            // Starts at 1, so with no enabled accounts the first promo shows. Disabled accounts
            // are skipped, filtered-out ones raise the level to 2, others to 3, or to 4 when their
            // status is 2. The maximum wins, so loop order does not matter.
            level = 1;
            Vector vector = app.getEntries();
            for(int i = vector.size() - 1; i >= 0; i--)
            {
                ContactItem key1;
                if(!(key1 = (ContactItem)vector.elementAt(i)).getClientInfo().isConnected())
                    continue;
                if(!LifestreamManager.getInstance().accepts(key1))
                {
                    if(level < 2)
                        level = 2;
                    continue;
                }
                if(key1.getState() != 2)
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
            screenmanager.updateContactName("lifestream", "lifestream_main", false);
            return;
        }
        if(level == 4)
        {
            StyledItem form;
            // The message is added only if absent, so repeated calls leave a single copy.
            if((form = screenmanager.findPanel("lifestream_main")).find("EMPTY_LIFESTREAM_MESSAGE") == null)
            {
                form.addItem(new Label("EMPTY_LIFESTREAM_MESSAGE", "Your lifestream list is empty.", app.getNavigator()));
            }
            screenmanager.updateContactName("lifestream", "lifestream_main", false);
            return;
        }
        // Levels 1 to 3 pick theme strings by number, e.g. level 3 reads "%TXT_PROMO_TITLE_3%".
        // The button carries the level as its data.
        StyledItem form = screenmanager.findPanel("lifestream_promo");
        ((Label)form.find("promo_title")).setText(theme.getText((new StringBuffer("%TXT_PROMO_TITLE_")).append(level).append("%").toString()));
        ((Label)form.find("promo_content")).setText(theme.getText((new StringBuffer("%TXT_PROMO_CONTENT_")).append(level).append("%").toString()));
        Label button;
        (button = (Label)form.find("promo_btn")).setText(theme.getText((new StringBuffer("%TXT_PROMO_BUTTON_")).append(level).append("%").toString()));
        button.setData(new Integer(level));
        screenmanager.updateContactName("lifestream", "lifestream_promo", false);
    }

    private static Component buildCommentsSection(LifestreamPost streamentry)
    {
        ThemeManager theme = ThemeManager.getInstance();
        ExpandablePanel expandablepanel;
        (expandablepanel = new ExpandablePanel("comments", theme.getText("%TXT_COMMENTS%"), MessengerApp.getInstance().getNavigator())).setCount(0);
        Label labelitem;
        (labelitem = new Label("add_comment_button", theme.getText("%TXT_ADD_COMMENT%"), MessengerApp.getInstance().getNavigator())).setStyle(5);
        labelitem.setFocusable(true);
        labelitem.setData(streamentry);
        expandablepanel.addItem(labelitem);
        int j;
        // A missing or non-numeric comments_count counts as 0, since Integer.parseInt also throws
        // on null.
        try
        {
            j = Integer.parseInt(streamentry.getProperty("comments_count"));
        }
        catch(Exception _ex)
        {
            j = 0;
        }
        int k;
        String s;
        // Comments are read from comment[0] upward and stop at the first index without a body, so
        // a gap hides later ones. A missing or unreadable date shows the current time.
        for(k = 0; (s = streamentry.getProperty((new StringBuffer("comments.comment[")).append(k).append("].body").toString())) != null; k++)
        {
            long l;
            try
            {
                l = Long.parseLong(streamentry.getProperty((new StringBuffer("comments.comment[")).append(k).append("].date").toString()));
            }
            catch(Exception _ex)
            {
                l = System.currentTimeMillis();
            }
            CommentItem commentitem;
            (commentitem = new CommentItem(streamentry.getProperty((new StringBuffer("comments.comment[")).append(k).append("].from.name").toString()), l, MessengerApp.getInstance().getNavigator())).setMessage(s, -1);
            expandablepanel.addItem(commentitem);
        }

        // The shown count is the larger of the declared and loaded counts. Declared 10 with 3
        // loaded shows 10, and declared 0 with 2 loaded shows 2. With both 0 the count stays at 0.
        if(j <= k)
            j = k;
        if(j > 0)
            expandablepanel.setCount(j);
        return expandablepanel;
    }

    private static Component buildLikesSection(LifestreamPost streamentry)
    {
        ThemeManager theme = ThemeManager.getInstance();
        int j;
        try
        {
            j = Integer.parseInt(streamentry.getProperty("likes_count"));
        }
        catch(Exception _ex) { j = 0; }
        ExpandablePanel expandablepanel;
        (expandablepanel = new ExpandablePanel("likes", theme.getText("%TXT_LIKES%"), MessengerApp.getInstance().getNavigator())).setCount(0);
        Label likebutton;
        (likebutton = new Label("like_button", theme.getText(streamentry.isLiked() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"), MessengerApp.getInstance().getNavigator())).setStyle(14);
        likebutton.setFocusable(true);
        likebutton.setData(streamentry);
        expandablepanel.addItem(likebutton);
        int k = 0;
        // "You" comes first when the entry is liked, then names from likes.from[0] up to the first
        // gap.
        Vector vector = new Vector();
        if(streamentry.isLiked())
            vector.addElement(theme.getText("%TXT_YOU%"));
        String s;
        for(; (s = streamentry.getProperty((new StringBuffer("likes.from[")).append(k).append("].name").toString())) != null; k++)
            vector.addElement(s);

        // With likes_count 0 or unreadable, no label is built even if names exist.
        if(j > 0)
        {
            // Likes beyond the listed names become one count item. For likes_count 4 with names A
            // and B the text is "A, B and 2 people like this". A remainder of 1 uses the singular
            // word, and 0 or less adds nothing.
            int i1 = j - vector.size();
            String s4 = null;
            if(i1 == 1)
                s4 = (new StringBuffer()).append(i1).append(" ").append(theme.getText("%TXT_PERSON%")).toString();
            else
            if(i1 > 1)
                s4 = (new StringBuffer()).append(i1).append(" ").append(theme.getText("%TXT_PEOPLE%")).toString();
            if(s4 != null)
                vector.addElement(s4);
            String s5 = "";
            // The last item is joined with the "and" string and the rest with commas. A single
            // item gets no "and".
            String s3 = vector.size() <= 1 ? null : (String)vector.lastElement();
            for(int k1 = 0; k1 < vector.size(); k1++)
            {
                String s1;
                if((s1 = (String)vector.elementAt(k1)).equals(s3) && k1 == vector.size() - 1)
                    s5 = (new StringBuffer(s5)).append(" ").append(theme.getText("%TXT_AND%")).append(" ").append(s3).toString();
                else
                    s5 = (new StringBuffer(s5)).append("".equals(s5) ? "" : ", ").append(s1).toString();
            }

            String s2;
            // The singular verb is used only for exactly one like that is not the user's own, so
            // "You" takes the plural form.
            if(j == 1 && !streamentry.isLiked())
                s2 = (new StringBuffer(s5)).append(" ").append(theme.getText("%TXT_LIKES_THIS%")).toString();
            else
                s2 = (new StringBuffer(s5)).append(" ").append(theme.getText("%TXT_LIKE_THIS%")).toString();
            Label likelabel = new Label("like_label", s2, MessengerApp.getInstance().getNavigator());
            likelabel.setFont(1);
            likelabel.setFocusable(true);
            expandablepanel.addItem(likelabel);
            expandablepanel.setCount(j);
        }
        return expandablepanel;
    }

    public final TwoLineTextItem getSelected()
    {
        return selected;
    }

    public final void clearSelected(TwoLineTextItem twolinetextitem)
    {
        // Clears the selection whatever item is passed.
        selected = null;
    }

    public final LifestreamItem getAttachment(String s)
    {
        // Attachments are keyed by entry id and dropped with their entry on removal or trimming.
        return (LifestreamItem)attachments.get(s);
    }

    public final void putAttachment(String s, LifestreamItem item2)
    {
        attachments.put(s, item2);
    }
}
