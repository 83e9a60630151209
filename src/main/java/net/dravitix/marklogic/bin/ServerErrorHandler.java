package net.dravitix.marklogic.bin;

/**
 * HTTP 500: the server's error XML, parsed by ResponseReader.
 */
public class ServerErrorHandler extends ResponseReader implements ErrorResponseHandler {
}
