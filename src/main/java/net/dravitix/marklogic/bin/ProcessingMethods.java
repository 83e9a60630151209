/*
 * Provides shared static Properties that each select a processing method by namespaced name, plus
 * one DriverLog built from the current configuration when the class loads.
 */
package net.dravitix.marklogic.bin;

import java.util.Properties;

public final class ProcessingMethods {
	public static final Properties xqueryProperties = new Properties();
	static {
		xqueryProperties.setProperty("method","{http://www.dravitix.net/}xquery");
	}

	public static final Properties noXmlProperties = new Properties();
	static {
		noXmlProperties.setProperty("method","{http://www.dravitix.net/}no-xml-processing");
	}

	public static final DriverLog defaultInstance = DriverLog.create(ConfigSource.current());
}
