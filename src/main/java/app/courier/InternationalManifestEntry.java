/*
 * Holds one international tracking event as three strings. They are set once in the constructor
 * and only read back through getters, with no null checks, so missing values reach the adapter as
 * null.
 */
package app.courier;

/**
 * One manifest row shown by InternationalManifestAdapter: when, what happened and where.
 */
public class InternationalManifestEntry {
    private String dateTime;
    private String description;
    private String cityName;

    public InternationalManifestEntry(String dateTime, String description, String cityName) {
        this.dateTime = dateTime;
        this.description = description;
        this.cityName = cityName;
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
}
