package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.LicenseCallback;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * The licence check behind Manager and ConverterFactory. It refuses every key: no key format is
 * part of this code, so no status string or user licence is ever accepted, every resource check
 * fails with a readable message, and no licence file is read.
 */
public class y {
    // Prevent instantiation of class.
    private y() {
    }

    /**
     * Never changes the status: every key is refused.
     * @param status the status string (unlock key)
     * @return false
     */
    public static boolean y(String status) {
        return false;
    }

    /**
     * Never changes the status: every user licence is refused, so the callback is not needed.
     * @return false
     */
    public static boolean V(String userLicense, String[] status, LicenseCallback callback) {
        return false;
    }

    /**
     * Refuses the resource.
     * @param resourceCode the resource asked for
     * @throws ConverterException always, with the licence message
     */
    public static void Z(int resourceCode) throws ConverterException {
        throw new ConverterException(Translate.format("license.Refused", Integer.toString(resourceCode)));
    }

    /**
     * Quiet form of Z: the resource is refused.
     * @return false
     */
    public static boolean z(int resourceCode) {
        return false;
    }

    /**
     * No licence file is looked for.
     * @return null
     */
    public static String v() {
        return null;
    }
}
