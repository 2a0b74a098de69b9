/*
 * Turns a string into a hex MD5 name. AdFiles uses it to name a downloaded APK after its download
 * URL.
 */
package com.tapsdk.tapad.internal.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHashUtils {

    /**
     * The MD5 digest of the string's UTF-8 bytes, in lower-case hex.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and formats a negative byte as unsigned, so -1
                // becomes "ff". The 16 digest bytes always give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }
}
