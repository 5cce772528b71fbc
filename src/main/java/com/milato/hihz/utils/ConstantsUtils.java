package com.milato.hihz.utils;

public class ConstantsUtils {

    /** Mainland China mobile number: 11 digits starting 13-19. */
    public static boolean isPhoneNumber(String number) {
        return number != null && number.matches("^1[3-9]\\d{9}$");
    }
}
