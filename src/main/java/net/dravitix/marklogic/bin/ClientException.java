package net.dravitix.marklogic.bin;

/**
 * Base type for client-side errors, carrying an error code and a message.
 */
public class ClientException extends ExceptionStackFilter {
    public ClientException(final String errorCode, final String message) {
        super(errorCode, message);
    }
}
