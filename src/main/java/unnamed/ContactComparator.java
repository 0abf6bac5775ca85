package unnamed;

/**
 * Sorts contacts alphabetically. 
 * First compares their user ids, next their names and
 * finally their networks
 */
public final class ContactComparator implements Comparator {

    /**
     * Order is user id, then name (both ignoring case), then network. Anything other than
     * Contact, or a null user id, name or network, makes the compare throw.
     */
    public final int compare(Object o1, Object o2) {
        Contact c1 = (Contact) o1;
        Contact c2 = (Contact) o2;

        int comparison;
        
        // if user ids are different - return immediately
        if ((comparison = c1.getId().toLowerCase().compareTo(c2.getId().toLowerCase())) != 0) {
            return comparison;
        }
        
        // if names are different - return immediately
        if ((comparison = c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase())) != 0) {
            return comparison;
        }

        // otherwise compare by network
        return c1.getKey().getClientInfo().compareTo(c2.getKey().getClientInfo());
    }
}
