/*
 * The validators return false for null, the emptiness checks treat null as empty, and the
 * conversions turn null into the empty string.
 */
package com.zenmeren.commons.utils;

import android.util.Patterns;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(Object value) {
        // Tests any object through its toString, so an empty StringBuilder also counts as empty.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        // Unlike isEmpty, whitespace-only text such as "  " counts as blank because of trim.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Digits with an optional sign and decimal part: "00507" and "12.5" pass, "+507" fails.
     */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isValidEmail(String value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    public static boolean isValidPhone(String value) {
        return value != null && Patterns.PHONE.matcher(value).matches();
    }

    public static boolean isValidUrl(String value) {
        return value != null && Patterns.WEB_URL.matcher(value).matches();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String valueOf(long value) {
        return String.valueOf(value);
    }

    public static String valueOf(Long value) {
        // A null Long becomes "", while the primitive overload can never receive null.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The text with its first letter in upper case; null gives "".
     */
    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return "";
        }
        // Only the first character changes: "hELLO" becomes "HELLO".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
