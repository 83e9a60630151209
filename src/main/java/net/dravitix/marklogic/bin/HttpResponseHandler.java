package net.dravitix.marklogic.bin;

import java.nio.CharBuffer;

/**
 * A handler for asynchronous HTTP responses.
 */
public interface HttpResponseHandler {

	/**
	 * The parser passes the raw ASCII byte of the minor version digit, so HTTP/1.1 arrives as 49,
	 * not 1.
	 */
	public void onStatusLine(int httpMinorNumber, int status, CharBuffer statusMessage);
	public void onHeader(CharBuffer name, CharBuffer value);
	public void onHeadersComplete();
	public void onBody(byte[] buf);
	public void onComplete();
	public void onError(Throwable th);
	
	
	/**
	 * Called when this handler is set on a response parser.
	 * 
	 * @param parser the parser the handler was attached to
	 */
	public void onAttach(ResponseParser parser); 
}
