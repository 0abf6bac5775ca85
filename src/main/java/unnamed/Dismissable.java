package unnamed;

/**
 * A popup that can be told to go away at the next key.
 */
public interface Dismissable {

    void dismiss();
}
