/*
 * Holds one tracking event as two strings, with no city. Both are set at construction and returned
 * unchanged.
 */
package app.courier;

/**
 * One manifest row shown by JtlManifestAdapter: when and what happened.
 */
public class JtlManifestItem {
    private String dateTime;
    private String description;

    public JtlManifestItem(String dateTime, String description) {
        this.dateTime = dateTime;
        this.description = description;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getDescription() {
        return description;
    }
}
