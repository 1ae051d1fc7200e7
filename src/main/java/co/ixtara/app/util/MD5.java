/*
 * Computes a hex digest of a file's bytes and compares it with an expected value. checkMD5 returns
 * false for an empty expected value, a null file, or a null result from calculateMD5; otherwise it
 * compares ignoring case.
 */
package co.ixtara.app.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final String TAG = "";

    public static boolean checkMD5(String md5, File file) {
        if (TextUtils.isEmpty(md5) || file == null) {
            return false;
        }
        String calculatedDigest = calculateMD5(file);
        if (calculatedDigest == null) {
            return false;
        }

        return calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * Returns null if the digest or the file cannot be opened. A read error becomes a
     * RuntimeException, and the stream is closed in finally either way.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(TAG);
        } catch (NoSuchAlgorithmException e) {

            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {

            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Reads 8192-byte chunks and feeds only the bytes actually read, until read returns no
            // more.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive, so toString(16) gives plain hex digits with no
            // minus sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);

            output = String.format(TAG, output).replace(' ', '0');

            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }
}
