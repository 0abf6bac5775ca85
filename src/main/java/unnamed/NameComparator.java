package unnamed;

/**
 * Sort the contacts by name
 *
 */
public final class NameComparator implements Comparator {

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	public int compare(final Object o1, final Object o2) {
		final Contact f1 = (Contact)o1;
		final Contact f2 = (Contact)o2;

		// Compare display name of friend
		int result = f1.getDisplayName().toLowerCase().compareTo(f2.getDisplayName().toLowerCase());

		if (result != 0) {
			return result;
		}

		// Compare address of friend
		result = f1.getId().toLowerCase().compareTo(f2.getId().toLowerCase());

		if (result != 0) {
			return result;
		}

		return f1.getKey().getClientInfo().compareTo(f2.getKey().getClientInfo());
	}
}
