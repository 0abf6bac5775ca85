package unnamed;

import com.ralnerex.messenger.MessengerApp;

/**
 * Ends the edit of the field the focus leaves: committed and validated when the focus simply
 * moves on, or dropped without validation.
 */
public final class InputHelper {

    private InputHelper() {
    }

    /** Ends the edit of the focused field without validating it. */
    public static void cancelEditing() {
        Component c = MessengerApp.getInstance().getScreens().getFocused();
        if (c instanceof TextField) {
            ((TextField) c).commitValue();
        }
    }

    /** Commits the edit of the field being left, and validates it if it asks for that. */
    public static void finishEditing(FormField field) {
        if (field instanceof TextField) {
            ((TextField) field).commitValue();
        }
        if (field.isValidated()) {
            SignupValidator.validate(field);
        }
    }
}
