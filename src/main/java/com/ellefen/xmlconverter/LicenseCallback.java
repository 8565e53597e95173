package com.ellefen.xmlconverter;

/**
 * Called back by the licence check when it detects errant processing (Manager.setStatus with a
 * user licence). Manager implements it.
 */
public interface LicenseCallback
{
    /**
     * Tells whether the given driver type may run.
     */
    public boolean isAuthorized(int driverType);

    /**
     * Tells whether more processors are installed than were purchased, for the given counting
     * method.
     */
    public boolean cpuViolation(int installed, int purchased, int method);
}
