/*
 * Gives retryable query errors a distinct type that a catch clause can select;
 * ErrorXmlHandler.buildException picks it when the error body's retryable flag is true. Its
 * constructor passes every argument unchanged to XQueryException, including the retryable flag
 * itself.
 */
package net.dravitix.marklogic.bin;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQStackTraceElement;

import net.dravitix.marklogic.exceptions.XQueryException;

public class RetryableXQueryException extends XQueryException {
    public RetryableXQueryException(final String message, final String errorCode, final QName name, final int beginLine,
            final int beginColumn, final int beginOffset, final String baseUri, final XQSequence dataSequence,
            final XQStackTraceElement[] stack, final String xqueryVersion, final String formatString,
            final boolean retryable, final String expr) {
        super(message, errorCode, name, beginLine, beginColumn, beginOffset, baseUri,
                dataSequence, stack, xqueryVersion, formatString, retryable, expr);
    }
}
