package unnamed;

/**
 * Marks an information entry on the add-account panel, which offers no sign-in key.
 */
public interface InfoItem {
}
