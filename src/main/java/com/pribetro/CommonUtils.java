package com.pribetro;

import java.security.MessageDigest;

public class CommonUtils {

    /** The digest as lower-case hex, two digits a byte. */
    public static String digestToHexString(MessageDigest digest) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
