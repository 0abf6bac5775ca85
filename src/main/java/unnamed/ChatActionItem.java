package unnamed;

/**
 * A chat line that offers a one-time action (downloading a picture), started with the Download
 * key or by choosing the line.
 */
public interface ChatActionItem {

    /**
     * @return true once the action has been started
     */
    boolean isUsed();

    /**
     * Starts the action.
     */
    void activate();
}
