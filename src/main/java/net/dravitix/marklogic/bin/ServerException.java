package net.dravitix.marklogic.bin;

/**
 * Server-side error type, kept apart from client errors by its class.
 */
public class ServerException extends ExceptionStackFilter {
    public ServerException(final String errorCode, final String message) {
        super(errorCode, message);
    }
}
