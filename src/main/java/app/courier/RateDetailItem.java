/*
 * Pairs a label with its value as two strings set at construction and read back unchanged, with no
 * formatting or null checks.
 */
package app.courier;

/**
 * One labelled line of a rate detail screen, shown by RateDetailAdapter.
 */
public class RateDetailItem {
    private String label;
    private String value;

    public RateDetailItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
