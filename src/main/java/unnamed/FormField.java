package unnamed;

/**
 * Interface for a form field that can be validated.
 */
public interface FormField {

    /**
     * Get the validation state of the field: 0 unchecked, 1 invalid, 2 valid, 3 pending.
     *
     * @return Validation state.
     */
    int getValidationState();

    /**
     * Set the validation state of the field.
     *
     * @param state Validation state.
     */
    void setValidationState(final int state);

    /**
     * Determine if this field is validated.
     *
     * @return <code>true</code> if it is validated; otherwise
     * <code>false</code>.
     */
    boolean isValidated();

    /**
     * Set to true if the field should be validated.
     *
     * @param validated Whether the field should be validated.
     */
    void setValidated(boolean validated);

    /**
     * Get the container holding the item.
     *
     * @return Container.
     */
    Component getContainer();

    /**
     * Determine if the item holds an edit not yet committed.
     *
     * @return <code>true</code> while editing.
     */
    boolean isEditing();

    /**
     * Set the message shown with the field, e.g. why its value is invalid.
     *
     * @param message New message.
     */
    void setMessage(String message);
}
