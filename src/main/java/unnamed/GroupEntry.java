package unnamed;

/**
 * A contact group of an account's roster, as the server names it.
 */
public final class GroupEntry
{

    private final String id;
    private final String name;

    public GroupEntry(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public final String getId()
    {
        return id;
    }

    public final String getName()
    {
        return name;
    }
}
