package app.courier;

/**
 * Utility class for extracting strings
 */

public class TextSplitter {

    // Get the part before the first comma
    public static String beforeComma(String input) {
        // Input without a comma is returned whole. "A, B" gives "A".
        String[] components = input.split(",");
        return components[0];
    }

    // Get the part after the first dash
    public static String afterDash(String input) {
        String[] components = input.split("-");
        // Needs at least one dash, otherwise this throws. "city-151" gives "151", but "a-b-c"
        // gives "b".
        return components[1];
    }

    // Get the part before the first dash
    public static String beforeDash(String input) {
        String[] components = input.split("-");
        return components[0];
    }
}
