package unnamed;

/**
 * One row of a RadioGroup: the text shown and the value it stands for.
 */
final class RadioItem {

    private final String text;
    private final String value;

    RadioItem(String text, String value) {
        this.text = text;
        this.value = value;
    }

    String getText() {
        return text;
    }

    String getValue() {
        return value;
    }
}
