package unnamed;

/**
 * Orders contacts by their last chat, the most recent first.
 */
public final class ItemComparator implements Comparator
{

    public final int compare(Object o1, Object o2)
    {
        long t1 = ((Contact)o1).getLastChatTime();
        long t2 = ((Contact)o2).getLastChatTime();
        return t1 > t2 ? -1 : (t1 < t2 ? 1 : 0);
    }
}
