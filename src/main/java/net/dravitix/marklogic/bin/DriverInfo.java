package net.dravitix.marklogic.bin;

/**
 * The name and version of this driver, for the data source description and the User-Agent.
 */
public class DriverInfo {
    private static final String NAME = "XQJ driver for XDBC";
    private static final String VERSION = "1.0.0";

    public static String getDriverName() {
        return NAME;
    }

    public static String getVersion() {
        return VERSION;
    }
}
