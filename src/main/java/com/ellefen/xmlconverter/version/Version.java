package com.ellefen.xmlconverter.version;

/**
 * The public interface to determine product information.
 */
public class Version
{
    /**
     * All full-name strings are built from these constants, so a change reaches main and
     * getFullProductName together.
     */
    private static final String BUILD_NUMBER = "1386e";
    private static final String PRODUCT_VERSION = "4.1";
    private static final String PRODUCT_NAME = "DataDirect XML Converters";
    /**
     * This uses lower-case "build" with no colon, so main prints a different form than
     * getFullProductName returns.
     */
    private static final String FULL_PRODUCT_NAME = PRODUCT_NAME + " "+ PRODUCT_VERSION + " build " + BUILD_NUMBER;

    /**
     * This is kept apart from the product version and can change independently.
     */
    private static final String API_VERSION = "4.1.1";

    /**
     * This constructor is not used, the version class has only public static methods.
     */
    private Version()
    {
    }

    /**
     * Returns the build number.
     *
     * @return build number.
     */
    public static String getBuildNumber()
    {
        return BUILD_NUMBER;
    }

    /**
     * Returns the product version.
     *
     * @return product version.
     */
    public static String getProductVersion()
    {
        return PRODUCT_VERSION;
    }

    /**
     * Returns the product name.
     *
     * @return product name
     */
    public static String getProductName()
    {
        return PRODUCT_NAME;
    }

    /**
     * Provides access to version information from the command line.
     * <p>
     *  The implementation prints the full version string.
     *
     * @param args Unused.
     */
    public static void main(String[] args)
    {
        System.out.println(FULL_PRODUCT_NAME);
    }

    /**
     * Returns the product name, version and build number.
     */
    public static String getFullProductName()
    {
        // This form has a colon and a capital "Build", unlike the string main prints.
        return PRODUCT_NAME + " " + PRODUCT_VERSION + ": " + "Build " + BUILD_NUMBER;
    }

    /**
     * Get the version of the API that this driver supports.
     */
    public static String getAPIVersion()
    {
        return API_VERSION;
    }
}
