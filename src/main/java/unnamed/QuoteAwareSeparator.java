package unnamed;

/**
 * Word-splits using quotes
 */
final class QuoteAwareSeparator implements WordSeparator {

    private boolean inQuotes = false;

    // use content in quotes (") as word

    public final boolean isWordBreak(int ch) {
        if (ch == '"') {
            inQuotes = !inQuotes;
        }

        // Each '"' toggles quoting, so spaces between a pair of quotes do not break words; '>'
        // breaks even inside quotes. The state lasts across calls, so a new text needs a new
        // instance.
        return ch == '>' || (ch == ' ' && !inQuotes);
    }
}
