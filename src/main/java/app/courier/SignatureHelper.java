/*
 * Computes a hex SHA-1 fingerprint of the public key in the app's first signing certificate. It
 * reads the package info with GET_SIGNATURES, parses the first signature's bytes as an X.509
 * certificate, and digests the certificate's encoded public key. Each digest byte becomes two
 * lowercase hex digits, so a full result is 40 characters long.
 */
package app.courier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureHelper {
    public static String getSignatureHash(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is used, even when the package carries more.
        byte[] certificateBytes = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(certificateBytes);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            // Certificate couldn't be generated
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getPublicKey().getEncoded());
            hexString = "";
            for (byte aPublicKey : publicKey) {
                // Masking with 0xFF turns the signed byte into 0 to 255, e.g. byte -12 becomes 244
                // and then "f4".
                String appendString = Integer.toHexString(0xFF & aPublicKey);
                // Pads one-digit values, e.g. 0x0A gives "a", which is written as "0a", keeping
                // two characters per byte.
                if (appendString.length() == 1) hexString += "0";
                hexString += appendString;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString;
    }
}
