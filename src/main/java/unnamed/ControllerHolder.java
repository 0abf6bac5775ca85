package unnamed;

/**
 * Keeps the screen manager that built the current screens.
 */
final class ControllerHolder {

    private static MainController controller;

    private ControllerHolder() {
    }

    static void set(MainController screens) {
        controller = screens;
    }
}
