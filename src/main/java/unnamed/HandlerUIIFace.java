package unnamed;

/**
 * The MIDlet side that AppHandler drives.
 */
public interface HandlerUIIFace {

    /**
     * Shows the application's canvas, creating it on the first call.
     */
    public void showCurrentScreen();
}
