/*
 * Holds one tracking event as three strings fixed at construction. The constructor takes the
 * manifest code second and the description third, unlike ManifestEntry, and swapping them would
 * still compile.
 */
package app.courier;

/**
 * One manifest row shown by ManifestAdapter: when, the manifest code and what happened.
 */
public class ManifestItem {
    private String dateTime;
    private String manifestCode;
    private String description;

    public ManifestItem(String dateTime, String manifestCode, String description) {
        this.dateTime = dateTime;
        this.manifestCode = manifestCode;
        this.description = description;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getManifestCode() {
        return manifestCode;
    }

    public String getDescription() {
        return description;
    }
}
