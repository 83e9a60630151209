package net.dravitix.marklogic.bin;

/**
 * The driver's error and diagnostic log. A message is written to System.err when its level is
 * between 1 and the configured level; a configured level of 0 turns the log off.
 */
public class DriverLog {
    private final int level;

    private DriverLog(int level) {
        this.level = level;
    }

    public static DriverLog create(ConfigSource config) {
        return new DriverLog(config.getLogLevel());
    }

    public boolean isEnabled() {
        return level > 0;
    }

    public void log(int level, String msg) {
        if (level > 0 && level <= this.level) System.err.println("[xqj " + level + "] " + msg);
    }
}
