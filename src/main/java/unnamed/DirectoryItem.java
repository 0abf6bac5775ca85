package unnamed;

/**
 * Marks a directory entry on the add-account panel, which offers no sign-in key.
 */
public interface DirectoryItem {
}
