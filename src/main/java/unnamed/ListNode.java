/*
 * Circular list node; a new node points next, prev and last at itself.
 */
package unnamed;

final class ListNode {

    ListNode next;
    ListNode prev;
    ListNode last;
    Object value;
    boolean selected;

    public ListNode() {
        selected = false;
        last = next = prev = this;
    }
}
