package unnamed;

final class EntryComparator implements Comparator {

    /**
     * Larger sort keys come first: keys 10 and 30 give 20, placing o2 before o1.
     */
    public final int compare(final Object o1,
                             final Object o2) {
        return (int) (((LifestreamEntry) o2).getSortKey()
                - ((LifestreamEntry) o1).getSortKey());
    }
}
