package unnamed;

/**
 * A row of the contact list that advertises an offer; choosing it visits the offer of area 0. It
 * is tested both as a tree node and as the focused component, so it is a marker for either.
 */
public interface AdNode {
}
