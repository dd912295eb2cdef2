package app.styles;

/**
 * One entry of a country list, kept as the raw string that the list's adapter parses.
 */
public class CountryItem {
    private final String value;

    public CountryItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
