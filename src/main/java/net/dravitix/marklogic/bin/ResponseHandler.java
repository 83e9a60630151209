package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

import javax.xml.xquery.XQException;

/**
 * Forwards HTTP parser callbacks to a delegate chosen from the status code. Header, body and
 * completion callbacks need onStatusLine or onError to have run first, because delegate is null
 * until one of them does.
 */
public class ResponseHandler implements HttpResponseHandler {
    final private ConnectionSettings connection;
    final private int responseType;
    private int statusCode = 0;
    private HttpResponseHandler delegate;
    private ResponseParser listener;

    public ResponseHandler(final ConnectionSettings connection, final int newresponseType) {
        this.connection = connection;
        this.responseType = newresponseType;
    }

    /**
     * Type 1 gives item results and type 2 gives binary results. Type 3 fails the request through
     * onError; any other value leaves delegate unset.
     */
    private void createResponseHandler() {
        switch (responseType) {
            case 1:
                this.delegate = new ItemParser(connection);
                break;
            case 2:
                this.delegate = new BinaryResponseHandler(connection);
                break;
            case 3:
                onError(new UnsupportedOperationException(
                        "Compressed Response Handler not yet implemented."));
        }
    }

    private void createServerErrorHandler() {
        delegate = new ServerErrorHandler();
    }

    private void createUnauthorizedHandler() {
        delegate = new UnauthorizedHandler();
    }

    private void createFailureHandler() {
        delegate = new FailureHandler();
    }

    private void createNotFoundHandler() {
        delegate = new NotFoundHandler();
    }

    public synchronized void onStatusLine(final int httpMinorNumber, final int status, final CharBuffer reason) {
        // A nonzero status is what tells awaitStatus that the status line has arrived. Statuses
        // not supported fail the request through onError, which sets the failure handler.
        this.statusCode = status;

        // Create the response handler based on the status code.
        switch (statusCode) {
            case 200:
                createResponseHandler();
                break;
            case 307:
                onError(new UnsupportedOperationException(
                        "MarkLogic XQJ currently does not support a HTTP response code of "
                                + "307 (HTTP_TEMPORARY_REDIRECT)."));
                break;
            case 400:
                onError(new UnsupportedOperationException(
                        "MarkLogic XQJ currently does not support a HTTP response code of "
                                + "400 (HTTP_BAD_REQUEST)."));
                break;
            case 401:
                createUnauthorizedHandler();
                break;
            case 404:
                createNotFoundHandler();
                break;
            case 500:
                createServerErrorHandler();
                break;
            case 503:
                onError(new UnsupportedOperationException(
                        "MarkLogic XQJ currently does not support a HTTP response code of "
                                + "503 (HTTP_UNAVAILABLE)."));
                break;
            default:
                onError(new UnsupportedOperationException("Unsupported HTTP response code " + status + "."));
        }

        // Notify normal completion.
        notify();
    }

    public void onHeader(final CharBuffer name, final CharBuffer value) {
        delegate.onHeader(name, value);
    }

    public void onHeadersComplete() {
        delegate.onHeadersComplete();
    }

    public void onBody(final byte[] bytes) {
        delegate.onBody(bytes);
    }

    public void onComplete() {
        delegate.onComplete();
    }

    public synchronized void onError(final Throwable throwable) {
        // Create the failure handler.
        createFailureHandler();
        delegate.onError(throwable);
        statusCode = -1;

        // Notify error completion.
        notify();
    }

    /**
     * Blocks until a status line or an error is reported, then passes the listener stored by
     * onAttach to the delegate. onAttach must therefore be called first.
     */
    public synchronized int awaitStatus() {
        // Wait for completion notification.
        while (statusCode == 0) {
            try {
                wait();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // We're now locked onto a particular response type.
        delegate.onAttach(listener);

        return statusCode;
    }

    public ItemIterator getResult() throws XQException {
        awaitStatus();

        if (statusCode == 200) {
            return ((ItemParser) delegate);
        } else {
            statusCode = 0; // a retry sends this handler again and waits for the new status
            throw ((ErrorResponseHandler) delegate).toException();
        }
    }

    public void onAttach(ResponseParser listener) {
        this.listener = listener;
    }
}
