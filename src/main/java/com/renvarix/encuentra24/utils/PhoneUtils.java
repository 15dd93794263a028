/*
 * Rebuilds a phone string from an encoded form by shifting each character by an amount that
 * depends on its position and on the first two characters, returning an empty string for any input
 * that fails the checks.
 */
package com.renvarix.encuentra24.utils;

import com.zenmeren.commons.utils.StringUtils;

public class PhoneUtils {

    public static String decodePhone(String encodedNumber) {

        if (StringUtils.isEmpty(encodedNumber))
            return "";

        if (encodedNumber.length() < 3)
            return "";

        // Inputs need at least three characters. The first must lie between '#' and '-', and the
        // second minus '(' must give 1 to 10.
        char borrar = encodedNumber.charAt(0);
        if (borrar < '#' || borrar > '-')
            return "";

        char numeroCaracter = encodedNumber.charAt(1);

        int numeroInt = numeroCaracter - '(';

        if ((numeroInt < 1) || (numeroInt > 10))
            return "";

        String resto = encodedNumber.substring(2);

        StringBuilder textoFinal = new StringBuilder();

        for (int i = 0; i < resto.length(); i++) {
            // Adds 27, minus the first character, minus i, plus the 1-to-10 value, so the shift
            // drops by one at each position.
            int c = ((resto.charAt(i)) + 28 - borrar - i - 1) + numeroInt;
            textoFinal.append(Character.toChars(c));
        }

        return textoFinal.toString();
    }

}
