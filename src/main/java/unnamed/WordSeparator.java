package unnamed;

/**
 * Decides where a text is split into words.
 */
interface WordSeparator {

    /**
     * @param ch the next character of the text
     * @return true when ch ends a word
     */
    boolean isWordBreak(int ch);
}
