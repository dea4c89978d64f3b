/*
 * Turns text into its SHA-1 digest, written as lower-case hex.
 */
package com.jalreza.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

    private Sha1() {
    }

    /**
     * The SHA-1 of the UTF-8 text, as 40 lower-case hex digits.
     */
    public static String generate(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking makes the byte an int from 0 to 255, so each byte gives exactly two digits:
            // byte -1 becomes 255, "ff", and byte 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
