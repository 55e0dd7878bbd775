/*
 * Derives a short reference code from an origin and a destination by hashing them.
 */
package app.courier;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ReferenceCodeGenerator {
    public static String generateCode(String origin, String destination) {
        // The two strings are joined with no separator, so "ab" with "c" and "a" with "bc" give
        // the same code.
        String base = origin + destination;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest((base).getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives 32
            // characters.
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte b : array)
            {
                // Masks the byte to 0–255 so that negative bytes give two hex digits, not a
                // sign-extended value.
                int i = b & 255;
                // Pads values below 16, so 10 becomes "0a" rather than "a".
                if (i < 16) sb.append('0');
                sb.append(Integer.toHexString(i));
            }
            base = sb.toString();

            // Only the first six hex characters are used, as three pairs.
            char a = base.substring(0, 1).charAt(0);
            char b = base.substring(1, 2).charAt(0);
            char c = base.substring(2, 3).charAt(0);
            char d = base.substring(3, 4).charAt(0);
            char e = base.substring(4, 5).charAt(0);
            char f = base.substring(5, 6).charAt(0);

            // each part is the numeric sum of two hex digit characters
            return String.valueOf(a + b) + "-" + String.valueOf(c + d) + "-" + String.valueOf(e + f);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
