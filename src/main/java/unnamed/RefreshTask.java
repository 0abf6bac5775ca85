package unnamed;

/**
 * The work a RefreshTimer runs when it fires: rebuilding the rows of a lifestream panel.
 */
final class RefreshTask implements Runnable {

    private final LifestreamPanel panel;

    RefreshTask(final LifestreamPanel panel) {
        this.panel = panel;
    }

    public final void run() {
        LifestreamPanel.doRebuild(panel);
    }
}
