/*
 * Holds one description string for a manifest entry, read through its getter.
 */
package app.courier;

public class ManifestNote {
    private String description;

    public ManifestNote(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
