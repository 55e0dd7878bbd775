/*
 * Holds one tracking event as four strings fixed at construction. All constructor arguments are
 * Strings, so a caller that passes them in the wrong order still compiles, and the row then shows
 * the values under the wrong labels.
 */
package app.courier;

/**
 * One manifest row shown by SapManifestAdapter: when, what happened, where, and the manifest code.
 */
public class ManifestEntry {
    private String dateTime;
    private String description;
    private String cityName;
    private String manifestCode;

    /**
     * Argument order is date, description, city, code, which differs from ManifestItem's order.
     */
    public ManifestEntry(String dateTime, String description, String cityName, String manifestCode) {
        this.dateTime = dateTime;
        this.description = description;
        this.cityName = cityName;
        this.manifestCode = manifestCode;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getDescription() {
        return description;
    }

    public String getCityName() {
        return cityName;
    }

    public String getManifestCode() {
        return manifestCode;
    }
}
