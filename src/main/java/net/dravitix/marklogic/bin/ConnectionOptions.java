package net.dravitix.marklogic.bin;

/**
 * The connection settings as a data source fills them in.
 */
public interface ConnectionOptions extends BaseSettings {
    default void putProperty(String name, String value) {
        setProperty(name, value);
    }

    default void putProperty(String dataSourceName) {
        setProperty("dataSourceName", dataSourceName);
    }
}
