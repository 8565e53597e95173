package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.y;

/**
 *  This class can be used to inquire the current License status of the Converters.
 *
 *
 */
public class Manager implements LicenseCallback
{
    /**
     * Sets the manager status based on the status parameter.
     *
     * @param status  the status string
     *
     * @return True if status is valid, false otherwise.
     *
    */
    static public boolean setStatus(String status) throws IllegalArgumentException, NullPointerException
    {
        // All status handling is delegated to y. Manager holds no fields, so nothing here caches a
        // result between calls.
        return y.y(status);
    }

    /**
     * Sets the manager status based on the user license and status parameters.
     * The License callback parameter will be used when errant processing is detected.
     *
     * @param userLicense the user license string
     * @param status  the status strings
     * @param callback A LicenseCallback to be used when errant processing is detected.
     *
     * @return True if status is valid, false otherwise.
     *
    */
    static public boolean setStatus(String userLicense, String status[], LicenseCallback callback) throws IndexOutOfBoundsException,IllegalArgumentException
    {
        // The callback is passed on to y unchanged. Manager does not pass itself, so its own
        // LicenseCallback methods are not used by this call.
        return y.V(userLicense, status, callback);
    }


    /**
     * This method checks the status obtained via setStatus.
     *
     * @param status The bit mask of results to check.
     *
     *
     * @exception com.ellefen.xmlconverter.exception.ConverterException If it is detected that the requested result is not valid.
    */
    static public void checkStatus( int status) throws ConverterException, IllegalArgumentException, NullPointerException
    {
        // Fails by throwing ConverterException. checkStatusQuiet does the same check but returns
        // false instead of throwing.
        y.Z(status);
    }

    /**
     * This method checks the status obtained via setStatus, returning true if
     * the status is valid and false if it is not.
     *
     * @param status The bit mask of results to check.
     *
     * @return True if status is valid, false otherwise.
    */
    static public boolean checkStatusQuiet( int status) throws IndexOutOfBoundsException,IllegalArgumentException
    {
       return y.z(status);
    }


    /**
     * This method gives the location of the license dat file.
     */
    static public String getDatFileLocation() throws IllegalArgumentException
    {
         // Returns whatever y reports. Nothing here checks that the file exists.
         return y.v();
    }

    // LicenseCallback implementation; never authorizes.
    public boolean isAuthorized(int driverType )
    {
         // Because this is always false, a Manager instance used as the callback treats every
         // driver type as unauthorized.
         return false;
    }

    // LicenseCallback implementation; never reports a violation.
    public boolean cpuViolation(int installed, int purchased, int method)
    {
         return false;
    }

}
