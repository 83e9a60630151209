/*
 * Turns the raw bytes of HTTP responses into calls on an HttpResponseHandler. Bytes collect in a
 * growing header buffer until a CRLF pair ends each line: lines with a colon become headers,
 * colon-free lines of at least twelve bytes are read as the status line, and the empty line
 * switches parseState to body mode. The response ends once Content-Length body bytes have arrived
 * or, for Connection: close, once the connection has closed with nothing queued. finishResponse
 * then calls onComplete, clears the per-response fields and reports to the NioClient. A 401 on a
 * request not yet used is hidden from the handler and sent once more with an Authenticator built
 * from its WWW-Authenticate value.
 */
package net.dravitix.marklogic.bin;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Parses one HTTP response at a time from a socket channel. handleData copies incoming bytes into
 * receivedChunks; run(), on its own thread, takes them off under the same lock and feeds them to
 * handleResponse. resetState clears the per-response state after each response so the same
 * parser reads the next one on this connection.
 */
public class HttpResponseParser implements Runnable, ResponseParser {

	/**
	 * Each header-name table has an upper- and a lower-case form, and a match accepts either case
	 * at each position, so "Content-length" and "CONTENT-LENGTH" both match.
	 */
	private static final byte[] lengthHeaderUpper = { 'C', 'O', 'N', 'T',
			'E', 'N', 'T', '-', 'L', 'E', 'N', 'G', 'T', 'H' };
	private static final byte[] lengthHeaderLower = { 'c', 'o', 'n', 't',
			'e', 'n', 't', '-', 'l', 'e', 'n', 'g', 't', 'h' };
	private static final byte[] connectionHeaderUpper = { 'C', 'O', 'N', 'N',
			'E', 'C', 'T', 'I', 'O', 'N' };
	private static final byte[] connectionHeaderLower = { 'c', 'o', 'n', 'n',
			'e', 'c', 't', 'i', 'o', 'n' };
	private static final byte[] keepAliveHeaderUpper = { 'K', 'E', 'E', 'P',
			'-', 'A', 'L', 'I', 'V', 'E' };
	private static final byte[] keepAliveHeaderLower = { 'k', 'e', 'e', 'p',
			'-', 'a', 'l', 'i', 'v', 'e' };

	/**
	 * Checked only while statusCode is 401.
	 */
	private static final byte[] authHeaderUpper = { 'W', 'W', 'W', '-', 'A',
			'U', 'T', 'H', 'E', 'N', 'T', 'I', 'C', 'A', 'T', 'E' };
	
	private static final byte[] authHeaderLower = { 'w', 'w', 'w', '-', 'a',
		'u', 't', 'h', 'e', 'n', 't', 'i', 'c', 'a', 't', 'e' };

	/**
	 * Holds header bytes of the current response; it doubles as needed and resetState keeps the
	 * larger size.
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * Count of valid bytes in buffer; appendToHeaderBuffer writes at this index.
	 */
	private int bufPos = 0;
	public static byte FLAG_ZERO = '0';
	public static byte FLAG_ONE = '1';

	private boolean connectionAlive = true; // connection open or closed

	private Thread parserThread = null;

	/**
	 * Stays -1 when no Content-Length header arrives, which makes handleBody finish on its first
	 * call.
	 */
	int contentLength = -1;
	int connectionMode = -1; // 0 = close, 1 = keep-alive
	long keepAliveTimeout = -1L;

	/**
	 * Body bytes seen so far, compared against contentLength in handleBody.
	 */
	int bodyBytesRead = 0;

	private byte[] authHeaderValue = null;
	/**
	 * Holds the raw character byte, so version 1.1 is stored as the code of '1', not the number 1.
	 */
	private byte httpVersionDigit = -1;
	private int statusCode = -1;
	
	/**
	 * scanPosition is the next index tested for a CR, lineStart the index where the current header
	 * line begins; both index into buffer.
	 */
	private int scanPosition = 1;
	private int lineStart = 0;
	private int parseState = 1; // 1 = headers, 2 = body



	private Object contextLock = new Object();

	static final ThreadLocal threadContext = new ThreadLocal();

	private HttpConnection session = null;
	private boolean forwardToHandler = true;

	private HttpResponseHandler responseHandler = null;
	private SendRequest request = null;

	private final NioClient client;
	private final SocketChannel channel;

	private byte[] pendingData = null;
	private int pendingCount = 0;
	private int readTimeout;
	private LinkedList receivedChunks = new LinkedList();
	private LinkedList pendingChunks = new LinkedList();
	private InetSocketAddress remoteAddress = null;

	private boolean readEnabled = true;
	
	/**
	 * Copies the bytes so the caller may reuse its ByteBuffer; notify wakes run() if it waits on
	 * an empty queue.
	 */
	private void enqueueBuffer(ByteBuffer src, int offset, int length) 
	{
		byte[] bufCopy = new byte[length];
		src.get(bufCopy, offset, bufCopy.length);
		synchronized (receivedChunks) { // synced to data client data
			receivedChunks.add(bufCopy);
			receivedChunks.notify();
		}
	}

	private HttpResponseParser(NioClient client, SocketChannel channel) {
			NioClient.LOGGER.info("new " + this);

			if (client == null) {
				throw new RuntimeException("Can not create a HttpResponseParser with a null NioClient.");
			}
			if (channel == null) {
				throw new RuntimeException("Can not create a HttpResponseParser with a null SocketChannel.");
			}
			this.client = client;
			this.channel = channel;
	}
	
	public static HttpResponseParser create(NioClient client, SocketChannel channel) {
		HttpResponseParser ret = new HttpResponseParser(client, channel);
		ret.readTimeout =  client.getBufferSize();
		return ret;
	}

	/**
	 * Only prints a warning when a second thread runs this parser; the newer thread is recorded
	 * anyway.
	 */
	private void assignThread(Thread thread) {
		if (this.parserThread!=null && this.parserThread != thread) {
			System.out.println("[WARNING]: new Thread assigned to HttpResponseParser, [was: '"+this.parserThread+"', now: '"+thread+"']");
		}
		this.parserThread = thread;
	}
	
	/**
	 * onAttach is called only for a non-null handler, so resetState clearing the handler causes
	 * no callback.
	 */
	public void setHttpResponseHandler(HttpResponseHandler responseHandler) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info(this + ".setHttpResponseHandler(" + responseHandler + ")");
		}
		this.responseHandler = responseHandler;
		if (this.hasResponseHandler()) {
			responseHandler.onAttach(this); 
		}
	}
	
	private boolean hasResponseHandler() {
		return this.responseHandler != null;
	}
	
	public void onStart() {
	}
	
	public HttpResponseHandler getResponseHandler() {
		return this.responseHandler;
	}
	
	public void setHttpRequest(SendRequest request) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info(this + ".setHttpRequest(" + request + ")");
		}
		this.request = request;
		// remoteAddress keeps the address of the first non-null request; resetState does not
		// clear it.
		if (this.remoteAddress == null && request != null) {
			this.remoteAddress = request.address;
		}
	}
	
	/**
	 * Drains the queue until the connection is closed and no chunks remain, then finishes any
	 * response still owning a handler, such as a Connection: close body.
	 */
	public void run() {
		
		this.assignThread(Thread.currentThread());

		while (true) {
			if (NioClient.LOGGER.isLoggable(Level.INFO)) {
				NioClient.LOGGER.info("HttpResponseParser.run() entered within while()");
			}
			
			// The wait is not in a loop, so after a wake-up with an empty queue the pass simply
			// iterates nothing and the outer loop checks again.
			synchronized (receivedChunks) {
				if (this.receivedChunks.size() == 0) {
					try {
						if (!this.connectionAlive) {
							break;
						}
						else {
							this.receivedChunks.wait();
						}
					} catch(InterruptedException ex) {
						NioClient.LOGGER.throwing("HttpResponseParser", "run", ex);
					}
				}
				// Chunks are parsed with the queue lock held, so enqueueBuffer and
				// onConnectionClosed block until this pass ends; handleBody locks the same monitor
				// again, which Java allows for the owning thread.
				for (Iterator iter = this.receivedChunks.iterator(); iter.hasNext();) {
					byte[] element = (byte[]) iter.next();
					this.handleResponse(element, 0, element.length);
				}
				this.receivedChunks.clear();
			}
			
		}	
		 if (this.hasResponseHandler()) {
			 this.finishResponse();
		 }
	}
	
	
	/**
	 * A handler must be set before data arrives; otherwise the exception is thrown and the bytes
	 * are not queued.
	 */
	public void handleData(ByteBuffer src, int offset, int length) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info(this + ".handleData(byte[]," + offset + "," + length + ") - context=" + this.getParseState());
		}
		if (this.hasResponseHandler()) {
			enqueueBuffer(src, offset, length);
		}
		else {
			throw new RuntimeException("Received HTTP Response Data but no HttpResponseHandler is set.");
		}
	}
	
	
	
	
	/**
	 * Setting the flag under the queue lock and notifying lets a waiting run() see it and exit
	 * once the queue is empty.
	 */
	public void onConnectionClosed() {
		synchronized (this.receivedChunks) { // synced to data client data
			this.connectionAlive = false;
			this.receivedChunks.notify();
		}
	}
	
	/**
	 * Feeds response bytes to the parser.
	 * 
	 * @return true when the response is complete
	 */
	public boolean handleResponse(byte[] buffer, int offset, int length) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info("handleResponse(byte[], "+offset+"," + length + ") " +
					"(hasEndHandler=" + this.hasResponseHandler() + ")");
		}
		// State 1 feeds bytes to the header buffer; state 2, set once the blank line is seen,
		// passes them to handleBody.
		switch(this.getParseState()) {
		case 1: // headers
			return this.parseHeaders(buffer, offset, length);
		case 2: // body
			return this.handleBody(buffer, offset, length);
		default:
			throw new RuntimeException("unknown state");
		}
	}
	
	
	private boolean parseHeaders(byte[] buffer, int offset, int length) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info("headerResponse(byte[], " + offset + ", " + length + ") invoked");
		}
		this.appendToHeaderBuffer(buffer, offset, length);
		return this.scanForLineFeeds();
	}
	
	
	/**
	 * The loop doubles capacity until the data fits with at least one spare byte: with bufPos 1000
	 * and length 100, 1100 is not below 1024, so the buffer grows to 2048.
	 */
	private void appendToHeaderBuffer(byte[] buffer, int offset, int length) {
		while (length + this.bufPos >= this.buffer.length) {
			byte[] tmp = new byte[this.buffer.length * 2];
			System.arraycopy(this.buffer, 0, tmp, 0, this.bufPos);
			this.buffer = tmp;
		}
		System.arraycopy(buffer, offset, this.buffer, this.bufPos, length);
		this.bufPos += length;
	}
	
	
	/**
	 * Returns true only when the blank line is found and the body already in the buffer completes
	 * the response.
	 */
	private boolean scanForLineFeeds() {
		if (NioClient.LOGGER.isLoggable(Level.FINE)) {
			NioClient.LOGGER.fine(this + ".scanForLineFeeds() - context = " + this.getParseState());
		}
		boolean ret = false;
		// Backs up one byte so that a CR ending the previous chunk is paired with an LF at the
		// start of the new one.
		this.scanPosition = Math.max(0, this.scanPosition - 1);

		while (this.scanPosition < this.bufPos - 1) {
			if (  this.buffer[this.scanPosition] == '\r'
					&& this.buffer[this.scanPosition + 1] == '\n') {
				int lineLength = this.scanPosition - this.lineStart;
				if (lineLength != 0) {
					// Header lines are skipped only when a length is already known and the client
					// reports it is not open.
					if (this.contentLength == -1 || this.client.isOpen()) {
						this.handleHeaderLineFeed(this.buffer, this.lineStart, lineLength);
					}
					ret = false;
					this.lineStart = this.scanPosition + 2;
				} else { // an empty line ends the headers
					this.notifyHeadersComplete(); // notify the response handler
					this.setParseState(2); // ready to parse body
					ret = this.handleBody(this.buffer, this.scanPosition + 2, this.bufPos
							- (this.scanPosition + 2));
					if (!ret) {
						this.lineStart = this.scanPosition + 2;
					}
					break; // the rest of the buffer was body
				}
			}
			this.scanPosition++;
		}

		
		if (NioClient.LOGGER.isLoggable(Level.FINE)) {
			NioClient.LOGGER.fine(this + ".scanForLineFeeds() finished - context = " + this.getParseState());
		}
		return ret;
	}
	
	public void notifyHeadersComplete() {
		if (this.forwardToHandler) {
			this.responseHandler.onHeadersComplete();
		}
	}
	
	private boolean isLengthHeader(byte[] src, int offset, int length) {
		if (length != HttpResponseParser.lengthHeaderUpper.length) {
			return false;
		}
		int i = 0;
		for (int j = offset; j < offset + length; j++) {
			if ((src[j] == HttpResponseParser.lengthHeaderUpper[i] || src[j] == HttpResponseParser.lengthHeaderLower[i])) {
				// continue
			}
			else {
				return false;
			}
			i++;
		}
		return true;
	}

	
	private boolean isAuthenticateHeader(byte[] src, int offset, int length) {
		if (length != HttpResponseParser.authHeaderUpper.length) {
			return false;
		}
		int i = 0;
		for (int j = offset; j < offset + length; j++, i++) {
			if ((src[j] == HttpResponseParser.authHeaderUpper[i] || src[j] == HttpResponseParser.authHeaderLower[i])) {
				// continue
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	private boolean isConnectionHeader(byte[] src, int offset, int length) {
		if (length != HttpResponseParser.connectionHeaderUpper.length) {
			return false;
		}
		int i = 0;
		for (int j = offset; j < offset + length; j++) {
			if ((src[j] == HttpResponseParser.connectionHeaderUpper[i] || src[j] == HttpResponseParser.connectionHeaderLower[i])) {
				// continue
			}
			else {
				return false;
			}
			i++;
		}

		return true;
	}
	
	private boolean isKeepAliveHeader(byte[] src, int offset, int length) {
		if (length != HttpResponseParser.keepAliveHeaderUpper.length) {
			return false;
		}
		int i = 0;
		for (int j = offset; j < offset + length; j++) {
			if ((src[j] == HttpResponseParser.keepAliveHeaderUpper[i] || src[j] == HttpResponseParser.keepAliveHeaderLower[i])) {
				// continue
			}
			else {
				return false;
			}
			i++;
		}

		return true;
	}
	
	
	/**
	 * The first colon splits name from value, and the value is taken to start two bytes later,
	 * after one space: for "Content-Length: 42" the colon is at 14, the value starts at 16 and has
	 * length 2.
	 */
	private void handleHeaderLineFeed(byte[] buffer, int offset, int length) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info("handleHeaderLineFeed(byte[" + buffer.length + "], " + offset + ", " + length + ") " + 
					new String(buffer, offset, length));
		}
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			if ( buffer[i] == ':') {
				// Math.min keeps a value that ends right after the colon at length 0 rather than
				// negative.
				int valueStart = Math.min(i + 2, end);
				int valueLength = end - valueStart;
				// The WWW-Authenticate value is copied for the retry in finishResponse and the
				// line returns early, so this header never reaches onHeader.
				if ( this.statusCode == 401
						&& isAuthenticateHeader(buffer, offset, i - offset)) {
					this.authHeaderValue = new byte[valueLength];
					System.arraycopy(buffer, valueStart, this.authHeaderValue, 0, this.authHeaderValue.length);
					return;
				}
				// The -1 guards mean only the first Content-Length, Connection and Keep-Alive
				// headers are used.
				if ( this.contentLength == -1
						&& isLengthHeader(buffer, offset, i - offset)) {
					this.contentLength = HttpResponseParser.parseInt(buffer, valueStart, valueLength);
				}
				// Only the first value byte is checked: 'c' gives close (0), 'k' gives keep-alive
				// (1), anything else leaves -1.
				if ( this.connectionMode == -1
						&& valueLength > 0
						&& isConnectionHeader(buffer, offset, i - offset)) {
					byte b = buffer[valueStart];
					if ( b == 'c' || b == 'C') {
						this.connectionMode = 0;
					} 
					else if ( b == 'k' || b == 'K') {
						this.connectionMode = 1;
					}
				} 
				if ( this.keepAliveTimeout == -1
						&& isKeepAliveHeader(buffer, offset, i - offset)) {
					// look for "timeout=" and read the digits after it
					for (int j = valueStart; j + 7 < end; j++) {
						if ( buffer[j] == 't'
								&& buffer[j + 7] == '=') {
							int k = end - (j + 8);
							for (int m = j + 8 + 1; m < end; m++) {
								if ( buffer[m] < '0'
										|| buffer[m] > '9') {
									k = m - (j + 8);
									break;
								}
							}
							this.keepAliveTimeout = HttpResponseParser.parseLong(buffer, j + 8, k);
							break;
						}
					}
				}

				// toCharBuffer builds new arrays, so the handler may keep name and value after
				// this buffer is reused.
				if(this.client.isOpen()) {
					if (this.forwardToHandler) {
						final CharBuffer name = HttpResponseParser.toCharBuffer(buffer, offset, i - offset);
						final CharBuffer value = HttpResponseParser.toCharBuffer(buffer, 
								valueStart, 
								valueLength);
						this.responseHandler.onHeader(name, value);
					}
				}
				return;
			}
		}
		// a line without ':' is the status line
		this.parseStatusLine(buffer, offset, length);
		return;
	}

	

	/**
	 * Each byte becomes one char by a plain cast, without charset decoding.
	 */
	public final static CharBuffer toCharBuffer(byte[] b, int offset, int length) {
		char[] c = new char[length];
		for (int i = offset+length-1, j = length-1; j >= 0; i--, j--) {
			c[j] = (char)b[i];
		}
		return CharBuffer.wrap(c, 0, length);
	}

	/**
	 * Expects only ASCII digits and no sign; a length of 0 yields 0.
	 */
	public static final int parseInt(byte[] buffer, int offset, int length) {
		int ret = 0;
		for (int i = offset; i < offset + length; i++) {
			ret *= 10;
			ret += (buffer[i] - '0');
		}
		return ret;
	}

	public static final long parseLong(byte[] buffer, int offset, int length) {
		long ret = 0;
		for (int i = offset; i < offset + length; i++) {
			ret *= 10;
			ret += (buffer[i] - '0');
		}
		return ret;
	}

	/**
	 * The slice is copied into a new array so the handler gets bytes independent of the header
	 * buffer or queued chunk.
	 */
	private boolean handleBody(byte[] buffer, int offset, int length) {
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info("bodyResponse(byte[], " + offset + ", " + length + ") invoked");
		}

		byte[] tmpBody = new byte[length];
		System.arraycopy(buffer, offset, tmpBody, 0, length);
		if (this.forwardToHandler) {
			this.responseHandler.onBody(tmpBody);
		}
		
		this.bodyBytesRead += length;

		// With Connection: close the body has no length, so it ends only once the connection is
		// closed and no chunks are waiting.
		if (this.isConnectionClose()) {
			if (NioClient.LOGGER.isLoggable(Level.INFO)) {
				NioClient.LOGGER.info("connectionAlive = " + this.connectionAlive);
			}

			if (NioClient.LOGGER.isLoggable(Level.INFO)) {
				NioClient.LOGGER.info("entering byteQueueLock ...");
			}
			synchronized (this.receivedChunks) { // synced to the queue
				
				if (this.receivedChunks.size() == 0 && !this.connectionAlive) {
					this.finishResponse();
				}
			}
			// the body ends when the connection is closed
			return !this.connectionAlive;
		}
		// With no Content-Length, -1 makes this true on the first call, so such a response ends
		// right after its headers, even with zero body bytes.
		if (this.bodyBytesRead >= this.contentLength) {
			this.finishResponse();
			return true;
		}
		return false;
	}

	public void finishResponse() {
		
		/*
		 * copy the members to locals first, resetState() below
		 * overwrites them.
		 */
		NioClient client = this.client;
		HttpResponseHandler responseHandler = this.responseHandler;
		boolean forwardToHandler = this.forwardToHandler;
		int statusCode = this.statusCode;
		SendRequest request = this.request;
		byte[] authHeaderValue = this.authHeaderValue;
		boolean connectionClose = this.isConnectionClose();
		long keepAliveTimeout = this.keepAliveTimeout;

		if (this.hasResponseHandler()) {
			if (forwardToHandler) {
				responseHandler.onComplete();
			}
		}

		this.resetState();
		
		// Runs after resetState, so the parser already expects a new status line when the client
		// is told the response is done.
		client.responseCompleted(channel, connectionClose, request.address, keepAliveTimeout);

		// Only a 401 kept from the handler switches on its status; a forwarded response uses 0 and
		// skips the retry.
		switch (forwardToHandler ? 0 : statusCode) {
		case 401:
			// resend the request with authentication; a 401 that reached the handler is final
			if (NioClient.LOGGER.isLoggable(Level.INFO)) {
				NioClient.LOGGER.log(Level.INFO, "Received 401, resending request");
			}
			// Marking the request used makes a second 401 for it reach the handler, so the resend
			// happens at most once.
			request.request.markUsed();
			client.setAuthenticator(request.address, new Authenticator(
					authHeaderValue));
			client.sendRequest(request.request, request.address,
					request.handler);
			break;
		}

		if (NioClient.LOGGER.isLoggable(Level.FINEST)) {
			NioClient.LOGGER.finest("context = " + this.getParseState());
		}
	}

	
	private void setParseState(int state) {
		if ( NioClient.LOGGER.isLoggable(Level.FINEST)) {
			NioClient.LOGGER.finest("setContext(" + state + ")");
		}
		this.parseState = state;
	}
	
	private int getParseState() {
		return this.parseState;
	}
	
	/**
	 * Needs "HTTP/1.x NNN" at fixed offsets: in "HTTP/1.0 200 OK" the minor digit is at 7, the
	 * status digits at 9 to 11, and the message starts at 13.
	 */
	private void parseStatusLine(byte[] buffer, int offset, int length) {
		
		//HTTP/1.0 200 OK\r\n
		if (length < 12) {
			return;
		}
		this.httpVersionDigit = buffer[offset + 7];
		this.statusCode = 100 * (buffer[offset + 9] - '0') 
		                   + 10 * (buffer[offset + 10] - '0') 
		                   + (buffer[offset + 11] - '0');
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info("Received Http Status Code = " + this.statusCode);
		}
		// Clearing forwardToHandler hides this whole response, status line, headers, body and
		// onComplete, from the handler.
		if (this.statusCode == 401
				&& !this.request.request.isUsed()) {
			this.forwardToHandler = false;
		}

		if (this.forwardToHandler) {
			if (this.client.isRunning()) {
				this.responseHandler.onStatusLine(this.httpVersionDigit, 
						this.statusCode, HttpResponseParser.toCharBuffer(buffer, 
								offset + 13, 
								Math.max(0, length - 13)));
			}
		}
	}
	
	/**
	 * Only an explicit Connection: close counts; a missing header leaves -1 and is treated as not
	 * closing.
	 */
	public boolean isConnectionClose() {
		return this.connectionMode == 0;
	}

	/**
	 * Clears per-response state; the header buffer keeps its grown size, and remoteAddress and
	 * the closed state of the connection are kept.
	 */
	public void resetState() {
		
		if (NioClient.LOGGER.isLoggable(Level.INFO)) {
			NioClient.LOGGER.info(this + ".resetState()");
		}
		
		this.contentLength = -1;
		this.bodyBytesRead = 0;
		this.setParseState(1);
		// Clearing the handler means setHttpResponseHandler must be called again before the next
		// response's data, or handleData throws.
		this.setHttpResponseHandler(null);
		this.lineStart = 0;
		this.scanPosition = 1;
		this.bufPos = 0;
		this.statusCode = -1;
		this.httpVersionDigit = -1;
		this.forwardToHandler = true;
		this.setHttpRequest(null);
		this.connectionMode = -1;
		this.keepAliveTimeout = -1L;
		synchronized (this.receivedChunks) { // synced to the queue
		}
		if (NioClient.LOGGER.isLoggable(Level.FINE)) {
			NioClient.LOGGER.fine(this + ".context = " + this.getParseState());
		}
	}

	/**
	 * Enables or disables reading on the channel.
	 * 
	 * @param responseHandler
	 * @param isOpRead
	 */
	public void setReadEnabled(HttpResponseHandler responseHandler, boolean isOpRead) {
		// The client is called only when the flag changes, so repeated calls with the same value
		// do nothing.
		if (  this.readEnabled != isOpRead) {
			client.setInterest(channel, isOpRead);
			this.readEnabled  = isOpRead;
		}
	}
}
