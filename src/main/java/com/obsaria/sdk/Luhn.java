/*
 * Validates card numbers with the Luhn checksum.
 */
package com.obsaria.sdk;

/**
 * The Luhn checksum of card numbers.
 */
public class Luhn {
    /** Whether the digits pass the Luhn check: doubling every second digit from the right. */
    public static boolean Check(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int n = digits.charAt(i) - '0';
            // Any non-digit, such as a dash, fails the check at once.
            if (n < 0 || n > 9) return false;
            if (doubled) n *= 2;
            // A doubled digit above 9 counts as its digit sum, so a 7 doubled to 14 adds 5.
            sum += n > 9 ? n - 9 : n;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
