package unnamed;

/**
 * Data of a contact list row that runs an action when the row is chosen.
 */
public interface PendingAction {

    void execute();
}
