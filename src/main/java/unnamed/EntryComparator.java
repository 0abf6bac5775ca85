package unnamed;

final class EntryComparator implements Comparator {

    /**
     * Later timestamps come first: 10 and 30 give a positive result, placing o2 before o1.
     */
    public final int compare(final Object o1,
                             final Object o2) {
        final long t1 = ((LifestreamPost) o1).getTimestamp();
        final long t2 = ((LifestreamPost) o2).getTimestamp();
        return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
    }
}
