/*
 * Accepts non-null text with one @, no whitespace, and a domain ending in a dot-free label.
 */
package com.pribetro;

import java.util.regex.Pattern;

public class EmailAddressValidator {
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    public static boolean isValidAddress(String address) {
        return address != null && ADDRESS.matcher(address).matches();
    }
}
