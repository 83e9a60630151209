/*
 * Holds connection configuration for XQJ clients as string properties and turns it into
 * connections. The setters and the generic setProperty write into one Properties map, and mode and
 * port are checked on the way in. getConnection then copies that map into a cloned
 * ConnectionSettings and passes it, with user and password, to a new MarkLogicXQConnection. Names
 * this class does not handle go to AbstractDataSource, and getSupportedPropertyNames reports both
 * sets.
 */
package net.dravitix.marklogic;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;

import net.dravitix.marklogic.bin.ConnectionSettings;
import net.dravitix.marklogic.bin.MarkLogicXQConnection;
import net.dravitix.marklogic.bin.AbstractDataSource;
import net.dravitix.marklogic.bin.DriverInfo;
import net.dravitix.marklogic.bin.DriverException;

public class MarkLogicXQDataSource extends AbstractDataSource implements XQDataSource {

    /**
     * Keyed by property name with text values; numeric and boolean settings are stored as strings
     * and parsed only when read back.
     */
    private Properties properties = new Properties();
    /**
     * Shared by every instance and never changed here, only cloned once for each connection.
     */
    private static final ConnectionSettings connectionTemplate = new ConnectionSettings();

    public MarkLogicXQDataSource()
    {
		// These defaults are what a connection gets when no setter is called; user, password, port
		// and databaseName start unset.
		properties.setProperty("serverName","localhost");
		properties.setProperty("mode","xdbc");
		properties.setProperty("forceXDBC4","false");
		properties.setProperty("maxAutoRetry","5");
		properties.setProperty("autoRetryDelayMillis","200");
		properties.setProperty("description", DriverInfo.getDriverName() + " (XQDataSource).");
    }
    
    private ConnectionSettings createConnectionSettings() {
    	// Each connection gets its own clone filled from the current map, so setter calls made
    	// after a connection exists do not reach it.
    	ConnectionSettings cs = (ConnectionSettings) connectionTemplate.clone();
    	cs.reset();
    	// dataSourceName is inherited from AbstractDataSource and is written before the configured
    	// properties are copied.
    	cs.setProperty("dataSourceName", dataSourceName);
    	
    	// Copy every configured property into the settings.
    	for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
    		String name = (String)e.nextElement();
    		cs.setProperty(name, properties.getProperty(name));
    	}
    	return cs;
    }

    
    public XQConnection getConnection() throws XQException {
        // Both values come from the property map, so they are null unless setUser and setPassword
        // were called.
        return getConnection(this.getUser(), this.getPassword());
    }

    @Override
    public XQConnection getConnection(String username, String password) throws XQException {
		return new MarkLogicXQConnection(this.createConnectionSettings(),
			username, password, this);
    }
    
    /**
     * The server name to connect to.
     * @param serverName the server name
     */
    public void setServerName(String serverName) {
    	properties.setProperty("serverName", serverName);
    }
    
    public String getServerName() {
    	return properties.getProperty("serverName");
    }
    
    /**
     * The database name to connect as a default database
     * @param databaseName the database name
     */
    public void setDatabaseName(String databaseName) {
    	properties.setProperty("databaseName", databaseName);
    }
    
    public void setMode(String value) throws XQException {
		if (value == null)
			throw new XQException("value can not be null.");
		// Only these two exact, case-sensitive values pass; "XDBC" throws and leaves the previous
		// mode in place.
		if (!value.equals("xdbc") && !value.equals("conformance"))
			throw new XQException("value must be either 'xdbc' or 'conformance'.");
		properties.setProperty("mode", value);
    }

	public void setMaxAutoRetry(String newValue)
	{
		// Stored unchecked: a value such as "abc" is accepted here and fails with
		// NumberFormatException only when getMaxAutoRetry parses it.
		properties.setProperty("maxAutoRetry",newValue);
	}
			    
	public void setMaxAutoRetry(int newValue)
	{
		setMaxAutoRetry(String.valueOf(newValue));
	}

	public int getMaxAutoRetry()
	{
		return Integer.parseInt(properties.getProperty("maxAutoRetry"));
	}

	public void setAutoRetryDelayMillis(String newValue)
	{
		// As with maxAutoRetry, the text is parsed only by getAutoRetryDelayMillis, which gives
		// 200 for the default.
		properties.setProperty("autoRetryDelayMillis",newValue);
	}
			    
	public void setAutoRetryDelayMillis(long newValue)
	{
		setAutoRetryDelayMillis(String.valueOf(newValue));
	}

	public long getAutoRetryDelayMillis()
	{
		return Long.parseLong(properties.getProperty("autoRetryDelayMillis"));
	}

	public void setUser(String name)
	{
		properties.setProperty("user", name);
	}
	
	public String getUser()
	{
		return properties.getProperty("user");
	}

	public void setPassword(String pwd)
	{
		properties.setProperty("password", pwd);
	}
	
	public String getPassword()
	{
		return properties.getProperty("password");
	}

	public void setPort(int value) {
		properties.setProperty("port", String.valueOf(value));
	}
	public void setPort(String value) throws XQException {
		// "8000" is stored as "8000"; "80a" or null makes parseInt throw, which becomes an
		// XQException with the same message, and the stored port stays as it was.
		try {setPort(Integer.parseInt(value));}
		catch (NumberFormatException e) {throw new XQException(e.getMessage());}
	}
	
	/**
	 * If true, attempts to force XDBC 4
	 * @param value whether to force XDBC 4
	 */
	public void setForceXDBC4(boolean value) {
		properties.setProperty("forceXDBC4", String.valueOf(value));
	}
	
	public void setForceXDBC4(String value) throws XQException {
		// parseBoolean gives true only for "true" in any letter case, so "yes", "1" or null store
		// "false".
		try {setForceXDBC4(java.lang.Boolean.parseBoolean(value));}
		catch (Exception e) {throw new DriverException("Invalid value format '" + value + "'.",
				"XQJMD002", e);}
	}
	
	@Override
	public String[] getSupportedPropertyNames() {
		// The result lists the superclass names first, then this class's nine names in the order
		// below.
		String[] superNames = super.getSupportedPropertyNames();
		String[] names = new String[] { "serverName", "databaseName", "port", 
				"user", "password", "mode", "forceXDBC4", "maxAutoRetry", "autoRetryDelayMillis" };
		String[] newArrays = new String[superNames.length+names.length];
		System.arraycopy(superNames, 0, newArrays, 0, superNames.length);
		System.arraycopy(names, 0, newArrays, superNames.length, names.length);
		return newArrays;
	}
	
	@Override
	public void setProperty(String name, String value) throws XQException {
		// The nine names handled here go through their setters so the mode and port checks apply;
		// any other name, a misspelt one included, goes to the superclass.
		if ("serverName".equals(name))
			setServerName(value);
		else if ("databaseName".equals(name))
			setDatabaseName(value);
		else if ("port".equals(name))
			setPort(value);
		else if ("user".equals(name))
			setUser(value);
		else if ("password".equals(name))
			setPassword(value);
		else if ("mode".equals(name))
			setMode(value);
		else if ("forceXDBC4".equals(name))
			setForceXDBC4(value);
		else if ("maxAutoRetry".equals(name))
			setMaxAutoRetry(value);
		else if ("autoRetryDelayMillis".equals(name))
			setAutoRetryDelayMillis(value);
		else
		    super.setProperty(name, value);
	}
	
	@Override
	public String getProperty(String name) {
		// Reads the same nine names from the local map, giving null for databaseName or port until
		// they are set; other names are answered by the superclass.
		if ("serverName".equals(name) || "databaseName".equals(name) || "port".equals(name)
				|| "user".equals(name) || "password".equals(name) || "mode".equals(name)
				|| "forceXDBC4".equals(name) || "maxAutoRetry".equals(name) || "autoRetryDelayMillis".equals(name))
			return properties.getProperty(name);
		else
		    return super.getProperty(name);
	}

	
    /**
     * Connecting through a JDBC connection is unsupported; this always throws.
     * 
     * @param c A JDBC connection.
     */
    @Override
    public XQConnection getConnection(Connection c) throws XQException {
    	throw new DriverException(getClass().getName() + ".getConnection(java.sql.Connection c) is unsupported.", "XQJMD001");
    }

}
