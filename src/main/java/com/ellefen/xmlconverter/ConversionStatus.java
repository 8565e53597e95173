package com.ellefen.xmlconverter;

/**
 * This class holds the status of a single data conversion.
 *
 */
public abstract class ConversionStatus
{
    /**
     * Values returned by getStatus. RUNNING means the conversion is still in progress. FINISHED
     * and FAILED are end states, and getException should be non-null only after a failure.
     */
    public static int RUNNING   = 1;
    public static int FINISHED  = 2;
    public static int FAILED    = 3;



    /**
     * Get the current status of the conversion.
     * <p>
     * The following values can be used:
     *   ConversionStatus.RUNNING    - The conversion is running.
     *   ConversionStatus.FINISHED   - The conversion completed successfully.
     *   ConversionStatus.FAILED     - The conversion finished with an error.
     * </p>
     */
    abstract public int getStatus();


    /**
     * Get the exception, if any, which caused the current conversion to terminate.
     * If no error has occurred, this will return null.
     */
    abstract public java.lang.Throwable getException();
}
