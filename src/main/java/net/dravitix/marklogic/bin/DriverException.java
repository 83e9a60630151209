package net.dravitix.marklogic.bin;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xquery.XQException;

/**
 * Base class of the driver's own errors, each carrying a vendor code such as "XQJML003". Its
 * static part drops the driver's internal frames (classes of this package) from stack traces.
 */
public class DriverException extends XQException {
    private static final long serialVersionUID = 1L;

    private static final String INTERNAL_PACKAGE = DriverException.class.getPackage().getName() + ".";

    public DriverException(String message, String vendorCode) {
        super(message, vendorCode);
    }

    public DriverException(String message, String vendorCode, Throwable cause) {
        super(message, vendorCode);
        initCause(cause);
    }

    /**
     * True for a class of the driver's internals, for example
     * ItemParser of this package; the public API classes outside it are kept.
     */
    public static boolean isFiltered(String className) {
        return className != null && className.startsWith(INTERNAL_PACKAGE);
    }

    /**
     * Returns the frames whose classes are not filtered, in their order.
     */
    public static StackTraceElement[] filter(StackTraceElement[] frames) {
        List<StackTraceElement> kept = new ArrayList<StackTraceElement>(frames.length);
        for (StackTraceElement frame : frames) {
            if (!isFiltered(frame.getClassName())) kept.add(frame);
        }
        return kept.toArray(new StackTraceElement[0]);
    }
}
