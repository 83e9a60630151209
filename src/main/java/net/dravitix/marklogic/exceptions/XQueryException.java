/*
 * Builds an XQuery failure exception that keeps extra query details and renders everything as a
 * multi-line text report. getLocalizedMessage assembles the reason, the location, the vendor code
 * and any query stack frames with their variables. toString puts the class name in front of that
 * report, and every printStackTrace overload ends in the PrintWriter version, which prints the
 * report followed by Java frames. Java frames whose class name DriverException.isFiltered accepts
 * are left out, for this exception's frames and for its cause's.
 */
package net.dravitix.marklogic.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStackTraceElement;
import javax.xml.xquery.XQStackTraceVariable;

import net.dravitix.marklogic.bin.DriverException;

/*
 *  An XQQueryException that also carries the XQuery version, format string,
 *  retryable flag and expression of the failed query.
 */
public class XQueryException extends XQQueryException {
    /*
     *  Constructs the exception from the query error details plus the
     *  XQuery version, format string, retryable flag and expression.
     */
    public XQueryException(String message, String vendorCode, QName errorCode,
                           int lineNumber, int columnNumber, int position,
                           String moduleURI, XQSequence sequence, XQStackTraceElement[] trace,
                           String xquery_version, String format_string, boolean isRetryable, String expression)
    {
        // The superclass keeps the standard query error details; the four extra values live only
        // in this class's fields and are read back through the getters below.
        super(message, vendorCode, errorCode, lineNumber, columnNumber, position, moduleURI, sequence, trace);
        _xqueryVersion = xquery_version;
        _formatString = format_string;
        _isRetryable = isRetryable;
        _expression = expression;
    }

    public String getXQueryVersion() { return _xqueryVersion; }
    public String getFormatString() { return _formatString; }
    public boolean isRetryable() { return _isRetryable; }
    public String getExpresion() { return _expression; }

    @Override
    public String getLocalizedMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append("Reason: " + this.getMessage() + ".\n");
        sb.append("  Occurred ");
        // A null module URI is reported as user XQuery rather than printed as null.
        if (this.getModuleURI() != null) {
            sb.append("in module '" + this.getModuleURI() + "', ");
        } else {
            sb.append("in user XQuery, ");
        }

        // A line number of -1 drops the line part, leaving "Occurred in user XQuery, C.".
        if (this.getLineNumber() != -1) {
            sb.append("line " + this.getLineNumber() + ", ");
        }

        sb.append(this.getVendorCode() + ".\n\n");

        XQStackTraceElement[] qST = this.getQueryStackTrace();
        // A null or empty query trace leaves out the whole section, heading included.
        if (qST != null && qST.length > 0) {
            sb.append("  XQuery stack trace:\n\n");
            for (int iX = 0; iX < qST.length; ++iX) {
                sb.append("  ");
                if (qST[iX].getModuleURI() != null) {
                    sb.append(qST[iX].getModuleURI() + ", ");
                } else {
                    sb.append("user XQuery, ");
                }
                // A null function name marks a frame in the query body.
                if (qST[iX].getFunctionQName() != null) {
                    sb.append("in function " + qST[iX].getFunctionQName() + ", ");
                } else {
                    sb.append("in query body, ");
                }

                // A line number of -1 means unknown and is left out; the frame's line ends either way.
                if (qST[iX].getLineNumber() != -1) {
                    sb.append("line " + qST[iX].getLineNumber());
                }
                sb.append("\n");

                // print XQuery variables if any
                XQStackTraceVariable[] qVars = qST[iX].getVariables();
                if (qVars != null && qVars.length > 0) {
                    sb.append("    XQuery variables:\n");
                    for (int iy = 0; iy < qVars.length; ++iy) {
                        sb.append("      ");
                        // String concatenation turns a null name or value into the text "null"
                        // instead of failing.
                        sb.append(qVars[iy].getQName() + " = " + qVars[iy].getValue() + "\n");
                    }
                }
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // printStackTrace prints this value as its header, so the header is this whole report.
        return this.getClass().getName() + ":\n  " + getLocalizedMessage();
    }

    @Override
    public void printStackTrace() {
        // Both the no-argument and PrintStream overloads delegate to the PrintWriter overload; the
        // autoflushing writer passes each println on to the stream.
        this.printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintStream s) {
        this.printStackTrace(new PrintWriter(s, true));
    }

    @Override
    public void printStackTrace(PrintWriter w) {
        // Locking the writer keeps this report from interleaving with other threads that lock the
        // same writer.
        synchronized (w) {
            w.println(this);

            if (this.getCause() != null) {
                w.println("  Root Cause:");
                w.println("  " + this.getCause());
            }

            // This calls the overridden getStackTrace, so these frames have already been through
            // DriverException.filter before the per-frame isFiltered check.
            StackTraceElement ste[] = getStackTrace();

            w.println("  Java Stack Trace:\n");
            for (int i = 0; i < ste.length; i++) {
                if (!DriverException.isFiltered(ste[i].getClassName())) {
                    w.println("  at " + ste[i]);
                }
            }

            if (this.getCause() != null) {
                // The cause's frames come straight after this exception's, under the same heading
                // and with no separator.
                ste = this.getCause().getStackTrace();

                for (int i = 0; i < ste.length; i++) {
                    if (!DriverException.isFiltered(ste[i].getClassName())) {
                        w.println("  at " + ste[i]);
                    }
                }
            }
        }
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        StackTraceElement ste[] = super.getStackTrace();
        // Overriding getStackTrace means every caller, including printStackTrace below, gets the
        // frames after DriverException.filter, not the raw ones.
        return DriverException.filter(ste);
    }

    /**
     * These four fields are set only by the constructor, and no method changes them.
     */
    private String _xqueryVersion;
    private String _formatString;
    private boolean _isRetryable;
    private String _expression;
}
