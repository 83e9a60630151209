package net.dravitix.marklogic.bin;

import java.io.PrintWriter;
import java.util.Properties;

import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;

/**
 * The parts of a data source that do not depend on the server: the log writer, the login timeout
 * and the properties "description" and "dataSourceName". A subclass handles its own property
 * names and passes every other name here.
 */
public abstract class AbstractDataSource implements XQDataSource {
    protected String dataSourceName;
    protected String description;
    private PrintWriter logWriter;
    private int loginTimeout;

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    public String[] getSupportedPropertyNames() {
        return new String[] { "description", "dataSourceName" };
    }

    /**
     * An unknown name, null included, is an XQException.
     */
    public void setProperty(String name, String value) throws XQException {
        if ("description".equals(name))
            description = value;
        else if ("dataSourceName".equals(name))
            dataSourceName = value;
        else
            throw new XQException("Unsupported property '" + name + "'.");
    }

    /**
     * An unknown name gives null.
     */
    public String getProperty(String name) {
        return "description".equals(name) ? description
            : "dataSourceName".equals(name) ? dataSourceName : null;
    }

    public void setProperties(Properties props) throws XQException {
        if (props == null)
            throw new XQException("The properties are null.");
        for (String name : props.stringPropertyNames())
            setProperty(name, props.getProperty(name));
    }
}
