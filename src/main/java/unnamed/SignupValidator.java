package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ThemeManager;
import java.util.Vector;

/**
 * Validates the fields of the signup form.<br>
 *
 * A field is validated only if:
 *
 * <ol>
 * <li>item.getContainer().toString() is equal to "ea_signup"</li>
 * <li>item.toString() names the form field.</li>
 * <li>item.getValidationState() is 0; any other value means the field was already checked.</li>
 * </ol>
 *
 * The states used are 0 (not checked), 1 (invalid), 2 (valid) and 3 (pending).
 * A username of valid length stays pending until the server answers.
 **/
public final class SignupValidator {

    /** fields waiting for the server's username check */
    private static Vector pendingFields = new Vector();

    /**
     * Tries to validate field, possibly sending server requests.
     * If server request must be sent, hands validation right to the server response.
     * @param field text item to be validated.
     **/
    public static void validate(FormField field) {
        // A non-zero state means the field was already checked, and its title is kept.
        if (field.getValidationState() != 0) {
            return;
        } else {
            field.setMessage(null);
        }
        // The field is marked pending before the form check, so a field outside the signup form
        // returns still in state 3.
        field.setValidationState(3);
        
        final Component form = field.getContainer();

        // if text field doesn't belong to signup form, do nothing
        if (!"ea_signup".equals(form.toString())) {
            return;
        }

        if ("username".equals(field.toString())) {
            String username = ((TextField) field).getValue();

            // An empty username is invalid and sends no request.
            if (username.equals("")) {
                field.setMessage(ThemeManager.getInstance().getText("%TXT_USERNAME_EMPTY%"));
                field.setValidationState(1);
                return;
            }

            // An '@' after the first character cuts the text there, so "alice@x" becomes "alice".
            // The state goes back to 0 with a hint, and the field is focused so it is checked
            // again. No request is sent. An '@' at index 0 goes to the length check.
            if (username.indexOf('@') > 0) {
                ((TextField) field).setValue(username.substring(0, username.indexOf('@')));
                field.setValidationState(0);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_LOGINNAME_EMAIL%"));
                ((TextField) field).setModified(true);
                MessengerApp.getInstance().getScreens().focus((Component) field);
            } else if (username.length() < 5 || username.length() > 20) {
                field.setMessage(ThemeManager.getInstance().getText("%TXT_LOGINNAME_LENGTH%"));
                field.setValidationState(1);
                return;
            } else {
                // validation is handed to the server,
                // its answer arrives in applyServerResponse
                final MessengerApp app = MessengerApp.getInstance();

                // register username that's being validated
                pendingFields.addElement(field);                
                // send username checking request to the server
                final Vector requests = app.getPendingRequests();
                // Every queued message is dropped, so the login name check is the only one
                // pending.
                requests.removeAllElements();

                // ensureConnection must run before getConnection for the request to be created.
                app.ensureConnection();
                requests.addElement(app.getConnection().checkAvailability(username));
            }
            return;
        } else if ("password".equals(field.toString())) {
            final String password = ((TextField) field).getValue();
            // The allowed length is 6 to 16 characters, inclusive.
            if (password.length() < 6 || password.length() > 16) {
                field.setMessage(ThemeManager.getInstance().getText("%TXT_PASSWORD_LENGTH%"));
                field.setValidationState(1);
                return;
            }
            field.setValidationState(2);
            return;
        } else if ("password2".equals(field.toString())) {
            // The parent must hold a TextInput named "password". A match counts as valid only when
            // that field is valid (2). Otherwise this field goes back to 0 and is checked again.
            final TextField passwordField = (TextField) form.find("password");
            final String password = passwordField.getValue();
            if (!password.equals(((TextField) field).getValue())) {
                field.setMessage(ThemeManager.getInstance().getText("%TXT_INVALID_PASSWORDS%"));
                field.setValidationState(1);
            } else if (passwordField.getValidationState() == 2) {
                field.setValidationState(2);
                return;
            } else {
                field.setValidationState(0); // reset password item
                return;
            }

            return;
        } else if ("email".equals(field.toString())) {


            final String email = ((TextField) field).getValue();
            
            if (isValidEmail(email) == false) {
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_INVALID_EMAIL%"));
            } else {
                field.setValidationState(2);
            }
            return;
        } else if ("gender".equals(field.toString())) {
            if (((RadioGroup) field).getSelectedValue() == null) {
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_CHOOSE_GENDER%"));
            } else {
                field.setValidationState(2);
            }
            return;
        } else if ("age".equals(field.toString())) {
            Integer age = null;
            try {
                // Text that does not parse leaves age null, which counts as invalid. The valid range
                // is 1 to 99.
                age = new Integer(Integer.parseInt(((TextField) field).getValue()));
            } catch (Exception e) {
            }
            if (age == null || age.intValue() <= 0 || age.intValue() > 99) {
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_AGE_INVALID%"));
            } else {
                field.setValidationState(2);
            }
            return;
        }

        // by default, item is valid
        field.setValidationState(2);
    }

    /**
     * Resets every still pending field to default visual state.
     **/
    public static void clearAll() {
        // After this, server answers for these fields are ignored, because applyServerResponse
        // requires the field to be pending.
        for (int i = 0; i < pendingFields.size(); i++) {
            final FormField field = (FormField) pendingFields.elementAt(i);
            field.setValidationState(0);
        }

        pendingFields.removeAllElements();
    }

    /**
     * Applies the server's answer to a pending username field.
     * @param field field the answer belongs to
     * @param status server operation status, null if the username was accepted
     **/
    public static void applyServerResponse(FormField field, String status) {
        // The field stays in pendingFields after an answer; only clearAll and cancelValidation
        // remove it. A second answer is applied too.
        if (pendingFields.contains(field) && "ea_signup".equals(field.getContainer().toString()) && "username".equals(field.toString())) {
            if (status == null) {
                // accept username
                field.setValidationState(2);
            } else if (status.equals("BLACKLISTED")) {
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_BLACKLISTED%"));
            } else if (status.equals("LOGINNAME_INVALID")) {
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_LOGINNAME_INVALID%"));
            } else {
                // reject username
                field.setValidationState(1);
                field.setMessage(ThemeManager.getInstance().getText("%TXT_USERNAMETAKEN%"));
            }
        }
    }

    /**
     * Traverses the tree of Components, validating every selected field
     * not checked yet, and returns the first field that is invalid or pending.
     *
     * @param parent parent component
     * @return first invalid or pending item, or null
     **/
    public static Component findFirstPending(Component parent) {
        Component pending = null;
        final Vector v = parent.getChildren();
        // The search is depth-first in child order, and a container's children are searched before
        // the container itself. There is no early exit, so every selected, unchecked field in the
        // tree gets validated. Disabled items are skipped together with their children.
        for (int i = 0; i < v.size(); i++) {
            final Component item = (Component) v.elementAt(i);

            if (!item.isEnabled()) {
                continue;
            }

            if (item.getChildren().size() > 0) {
                final Component preferredPending = findFirstPending(item);
                if (pending == null) {
                    pending = preferredPending;
                }
            }

            if (item instanceof FormField) {
                final FormField field = (FormField) item;

                if (!field.isValidated()) {
                    continue;
                }

                switch (field.getValidationState()) {
                    case 0:
                        validate(field);

                        // validate may have changed the state, so it is read again.
                        final int itemCount = field.getValidationState();
                        if ((itemCount == 1 || itemCount == 3) && pending == null) {
                            pending = item;
                        }
                        continue;
                    case 1:
                    case 3:
                        if (pending == null) {
                            pending = item;
                        }
                        continue;
                    case 2:
                    default:
                        // we won't be bothered
                        continue;
                }
            }
        }

        return pending;
    }

    /**
     * Revert the validation associated with a items.
     * @param field field to reset
     */
    public static void cancelValidation(FormField field) {
        pendingFields.removeElement(field);
        field.setValidationState(0);
    }

    /**
     * Checks whether the specified address is a valid email address.
     * 
     * @param email email address to be validated
     * @return true, if the email address is valid, false otherwise
     */
    public static boolean isValidEmail(final String email) {
        if (email == null) {
            return false;
        }
        // The allowed length is 5 to 99 characters.
        if (email.length() < 5 || email.length() >= 100) {
            return false;
        }
        if (email.indexOf(':') != -1 ||
                email.indexOf('&') != -1 ||
                email.indexOf('€') != -1 ||
                email.indexOf('?') != -1 ||
                email.indexOf(';') != -1 ||
                email.indexOf('!') != -1 ||
                email.indexOf('#') != -1 ||
                email.indexOf('*') != -1 ||
                email.indexOf('/') != -1 ||
                email.indexOf('}') != -1 ||
                email.indexOf('{') != -1 ||
                email.indexOf(']') != -1 ||
                email.indexOf('[') != -1 ||
                email.indexOf('%') != -1 ||
                email.indexOf('`') != -1 ||
                email.indexOf('$') != -1 ||
                email.indexOf('=') != -1 ||
                email.indexOf('+') != -1 ||
                email.indexOf('₤') != -1 ||
                email.indexOf('¶') != -1 ||
                email.indexOf('\n') != -1 || // enter
                email.indexOf('|') != -1 ||
                email.indexOf('¿') != -1 ||
                email.indexOf('§') != -1 ||
                email.indexOf('£') != -1 ||
                email.indexOf('<') != -1 ||
                email.indexOf('>') != -1 ||
                email.indexOf('\'') != -1 ||
                email.indexOf('"') != -1 ||
                email.indexOf('¥') != -1 ||
                email.indexOf('~') != -1 ||
                email.indexOf('¤') != -1 ||
                email.indexOf('¡') != -1 ||
                email.indexOf('§') != -1 ||
                email.indexOf('¦') != -1 || // broken pipe
                email.indexOf('(') != -1 ||
                email.indexOf(')') != -1 ||
                email.indexOf('^') != -1 ||
                email.indexOf('\\') != -1 ||
                email.indexOf(',') != -1 ||
                email.indexOf("..") != -1 ||
                // no spaces inside the trimmed address
                email.trim().indexOf(' ') != -1
                ) {
            return false;
        }

        final int at = email.indexOf('@');
        // Exactly one '@' is allowed, and it may be neither first nor last.
        if (at <= 0 || at + 1 >= email.length() || email.indexOf('@', at + 1) != -1) {
            return false;
        }

        // A dot may not start or end the address or stand next to the '@'.
        if (email.charAt(0) == '.' ||
                email.charAt(email.length() - 1) == '.' ||
                email.charAt(at + 1) == '.' ||
                email.charAt(at - 1) == '.') {
            return false;
        }
        // The last dot must come after the character behind the '@' and may not fall in the last
        // two characters. For a 10-character address with '@' at index 1, the dot must be at
        // index 3 to 7.
        final int lastDot = email.lastIndexOf('.');
        if (lastDot < at + 2 || lastDot >= email.length() - 2) {
            return false;
        }
        return true;
    }
}
