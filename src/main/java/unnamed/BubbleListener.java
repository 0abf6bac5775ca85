package unnamed;

/**
 * Told when an AutoDismissBubble is done and should be removed.
 */
public interface BubbleListener {

    void onBubbleDismissed(AutoDismissBubble bubble);
}
