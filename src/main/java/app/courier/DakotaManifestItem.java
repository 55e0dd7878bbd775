/*
 * Holds one tracking event as three strings. They are set once in the constructor and only read
 * back through the getters, and nulls pass through unchecked, so a row may show a null field.
 */
package app.courier;

/**
 * One manifest row shown by DakotaManifestAdapter: when, what happened and where.
 */
public class DakotaManifestItem {
    private String dateTime;
    private String description;
    private String cityName;

    public DakotaManifestItem(String dateTime, String description, String cityName) {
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
