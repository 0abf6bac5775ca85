package unnamed;

/**
 * Orders two objects: negative, zero or positive as the first comes before, with or after the
 * second.
 */
public interface Comparator
{

    public abstract int compare(Object o1, Object o2);
}
