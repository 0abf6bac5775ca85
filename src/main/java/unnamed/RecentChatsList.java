package unnamed;

/**
 * The tree group of the most recent chats. Its rows stand for contacts that are also in the
 * contact list, in the order they are added.
 */
public final class RecentChatsList extends ItemGroup
{

    public RecentChatsList(String title)
    {
        super(title, null, null);
    }

    public final void addItem(Contact item)
    {
        super.addItem(new WrappedItem(item));
    }

    /**
     * Shows the current rows.
     */
    public final void refresh()
    {
        changed();
    }
}
