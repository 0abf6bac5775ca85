package unnamed;

import com.ralnerex.messenger.Analytics;

/**
 * The "Handler Menu" entry of the contact list menu.
 */
public final class Diagnostics {

    private Diagnostics() {
    }

    /**
     * Starts the feature log afresh.
     */
    public static void reset() {
        Analytics.getInstance().reset();
    }
}
