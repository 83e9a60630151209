package net.dravitix.marklogic.bin;

/**
 * HTTP 404: XQJNF001.
 */
public class NotFoundHandler extends HttpErrorHandler implements ErrorResponseHandler {
}
