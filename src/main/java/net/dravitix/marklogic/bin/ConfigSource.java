package net.dravitix.marklogic.bin;

/**
 * The driver configuration read from system properties: "xqj.log.level" is the log level,
 * 0 (the default) meaning no logging.
 */
public class ConfigSource {
    private final int logLevel;

    private ConfigSource(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Reads the system properties now; a malformed level counts as 0.
     */
    public static ConfigSource current() {
        return new ConfigSource(Integer.getInteger("xqj.log.level", 0));
    }

    int getLogLevel() {
        return logLevel;
    }
}
