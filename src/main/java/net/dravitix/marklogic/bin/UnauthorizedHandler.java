package net.dravitix.marklogic.bin;

/**
 * HTTP 401 after the credentials were sent: XQJNC001.
 */
public class UnauthorizedHandler extends AuthErrorHandler implements ErrorResponseHandler {
}
