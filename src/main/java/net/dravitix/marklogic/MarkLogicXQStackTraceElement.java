/*
 * Stack trace frame that adds the operation, context item, context position and XQuery version to
 * the standard module, position, function and variable data. Every value is fixed by the
 * constructor and is only read through getters.
 */
package net.dravitix.marklogic;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQStackTraceElement;
import javax.xml.xquery.XQStackTraceVariable;

public class MarkLogicXQStackTraceElement extends XQStackTraceElement {

	private String operation = null;
	private String contextItem = null;
	private long contextPosition = -1;
	private String xqueryVersion = "1.0-ml";

		
	public MarkLogicXQStackTraceElement (
	String moduleUri,
	int beginLine,
	int beginColumn,
	int beginOffset, 
	QName functionName, 
	XQStackTraceVariable[] variables,
	String operation,
	String contextItem,
	long contextPosition,
	String xqueryVersion)
	{
		// The standard frame data goes to XQStackTraceElement; only the four extra values are kept
		// in this class.
		super(moduleUri, beginLine, beginColumn, beginOffset, functionName, variables);
		this.operation = operation;
		this.contextItem = contextItem;
		this.contextPosition = contextPosition;
		this.xqueryVersion = xqueryVersion;
	}



	public String getOperation(){
		return this.operation;
	}
	
	public String getContextItem(){
		return this.contextItem;
	}

	public long getContextPosition(){
		return this.contextPosition;
	}
	
	public String getXQueryVersion(){
		return this.xqueryVersion;
	}

}
