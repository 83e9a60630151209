package net.dravitix.marklogic.bin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An HTTP request body with headers, cookies and url-encoded form parts.
 */
public class UrlEncodedForm {

	/**
	 * Keys are byte arrays, which HashMap compares by identity, so getHeader and getCookie find a
	 * value only with the same array instance that was put.
	 */
	private Map headers = new HashMap();
	private Map cookies = new HashMap();
	
	private byte[] preamble = null;
	private ByteBuffer body = null;
	private byte[] epilogue = null;
	private int mode = 0; // 0 = length unknown, 1 = url-encoded parts, 2 = body


	private byte[] path;

	private byte[] user;

	private byte[] password;
	private int useCount = 0;

	// Array of array of strings.
	private byte[][] partNames = new byte[15][];
	/**
	 * Parallel to partNames: slot i of both arrays is the same part, and growParts grows them
	 * together. A null buffer marks a part without a value.
	 */
	private ByteBuffer[] partBuffers = new ByteBuffer[15];

	// Number of parts, also the index of the next free slot.
	private int partCount = 0;
	/**
	 * Shared one-byte separators; writeTo rewinds each before writing so the byte is sent again
	 * from position 0.
	 */
	private final ByteBuffer equalsSeparator = ByteBuffer.wrap(new byte[] { 0x3D });
	private final ByteBuffer ampersandSeparator = ByteBuffer.wrap(new byte[] { 0x26 });
	private static final byte[] hostHeader = { 'H', 'o', 's', 't' };
	
	/**
	 * Every form carries a Host header from construction on.
	 */
	public UrlEncodedForm(byte[] path, byte[] host) {
		this.setPath(path);
		this.putHeader(hostHeader, host);
	}

	public void setPath(byte[] path) {
		this.path = path;
	}
	
	public byte[] getPath() {
		return this.path;
	}

	/**
	 * Returns The properties names
	 * 
	 * @return The properties names
	 */
	public Set getHeaderNames() {
		return headers.keySet();
	}

	/**
	 * Assign a property to the request.
	 * 
	 * @param name
	 *            The property name
	 * @param value
	 *            The property value
	 */
	public void putHeader(byte[] name, byte[] value) {
		headers.put(name, value);
	}

	/**
	 * Returns The value of a property.
	 * 
	 * @param name
	 *            The name of the requested property
	 * @return The property value
	 */
	public byte[] getHeader(byte[] name) {
		return (byte[])headers.get(name);
	}
	
	/**
	 * Returns The cookie names
	 * 
	 * @return The cookie names
	 */
	public Set getCookieNames() {
		return cookies.keySet();
	}

	/**
	 * Assign a cookie to the request.
	 * 
	 * @param name
	 *            The cookie name
	 * @param value
	 *            The cookie value
	 */
	public void putCookie(byte[] name, byte[] value) {
		cookies.put(name, value);
	}

	/**
	 * Returns The value of a cookie.
	 * 
	 * @param name
	 *            The name of the requested cookie
	 * @return The cookie value
	 */
	public byte[] getCookie(byte[] name) {
		return (byte[])cookies.get(name);
	}

	/**
	 * Returns the names of all form parts.
	 * 
	 * @return A Set of part names.
	 */
	public Set getPartNames() {
		// Names match by content, as in getPartBuffers: of parts with equal bytes only the first
		// one's array is added.
		HashSet set = new HashSet(this.partCount);
		for (int i = 0; i < this.partCount; i++) {
			int first = 0;
			while (!Arrays.equals(this.partNames[first], this.partNames[i])) first++;
			if (first == i) set.add(this.partNames[i]);
		}
		return set;
	}

	/**
	 * Adds a part to the form.
	 * 
	 * @param partName
	 * @param buf
	 *            The buffer containing the part data.
	 */
	public void addPart(byte[] partName, ByteBuffer buf) {
		if (this.partCount == this.partNames.length) {
			growParts();
		}
		this.partNames[this.partCount] = partName;
		this.partBuffers[this.partCount] = buf;
		this.partCount++;
	}

	/**
	 * Adds a part to the form.
	 * 
	 * @param partName
	 * @param bytes
	 */
	public void addPart(byte[] partName, byte[] bytes) {
		this.addPart(partName, ByteBuffer.wrap(bytes));
	}

	/**
	 * Adds a part without a value to the form.
	 * 
	 * @param partName
	 */
	public void addPart(byte[] partName) {
		this.addPart(partName, (ByteBuffer)null);
	}


	public boolean hasPart(byte[] partName) {
		for (int i = 0; i < this.partNames.length; i++) {
			if (Arrays.equals(partName, this.partNames[i])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Writes the parts as name=value pairs separated by '&'.
	 */
	public void writeTo(WritableByteChannel channel) throws IOException {
		for (int i = 0; i < this.partCount; i++) {
			NioClient.writeFully(channel, ByteBuffer.wrap(this.partNames[i]));
			ByteBuffer buf = this.partBuffers[i];
			{
				if (buf != null) {
					this.equalsSeparator.rewind();
					NioClient.writeFully(channel, this.equalsSeparator);
					// A read-only view is written so the stored buffer's position does not move
					// and the form can be written again, as on a resend.
					NioClient.writeFully(channel, buf.asReadOnlyBuffer());
				}
				
				if (i + 1 != this.partCount) {
					this.ampersandSeparator.rewind();
					NioClient.writeFully(channel, this.ampersandSeparator);
				}
			}
		}
	}
	
	/**
	 * Count first, then fill, so the result has exactly one slot per match. Names match by content
	 * here; parts without a value are left out.
	 */
	public ByteBuffer[] getPartBuffers(byte[] partName) {
		int count = 0;
		for (int i = 0; i < this.partNames.length; i++) {
			if (Arrays.equals(partName, this.partNames[i]) && this.partBuffers[i] != null) {
				count++;
			}
		}
		ByteBuffer[] ret = new ByteBuffer[count];
		int idx = 0;
		for (int i = 0; i < this.partNames.length; i++) {
			if (Arrays.equals(partName, this.partNames[i]) && this.partBuffers[i] != null) {
				ret[idx++] = this.partBuffers[i];
			}
		}
		return ret;
	}

	/**
	 * @return the user
	 */
	public byte[] getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(byte[] user) {
		this.user = user;
	}

	public byte[] getPassword() {
		return password;
	}
	
	public boolean hasParts() {
		return this.partCount != 0;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public void setBody(ByteBuffer buffer) {
		this.body = buffer;
	}
	
	public ByteBuffer getBody() {
		// Rewound on every call so each caller reads the body from the start.
		this.body.rewind();
		return this.body;
	}
	
	

	/**
	 * Computes the Length of the request body.
	 * 
	 * @return The length of the request body or -1 if none can be calculated.
	 */
	public int computeLength() {
		int ret = 0;
		switch (this.mode) {
		case 0:
			return -1;
		case 1:
			Iterator names = this.getPartNames().iterator();
			while (names.hasNext()) {
				byte[] partName = (byte[])names.next();
				ByteBuffer buffers[] = this.getPartBuffers(partName);
				// A part without a value is written as its name alone.
				if (buffers.length == 0) {
					ret += partName.length;
				}
				for (int i = 0; i < buffers.length; i++) {
					// Each value adds name, '=' and value, with '&' between pairs. For q=abc and
					// x=1: (1+1+3) + 1 + (1+1+1) = 9, the length of "q=abc&x=1". limit() is
					// counted, so this equals the bytes written only when each buffer starts at
					// position 0.
					ret += partName.length + 1 + buffers[i].limit();
					if (i + 1 < buffers.length) {
						ret++;
					}
				}
				if (names.hasNext()) {
					ret++;
				}
			}
			break;
		case 2:
			if (this.preamble != null) {
				ret += this.preamble.length;
			}
			// Mode 2 needs a body to be set; preamble and epilogue may be null.
			ret += this.body.limit();
			if (this.epilogue != null) {
				ret += this.epilogue.length;
			}
			break;
		default:
			break;
		}
		
		return ret;
	}

	/**
	 * grows the array used to store the form parts.
	 */
	private void growParts() {
		// Called only when the arrays are full, so doubling partCount doubles the capacity: 15
		// slots become 30.
		byte[][] columns = new byte[this.partCount << 1][];
		ByteBuffer[] buffers = new ByteBuffer[this.partCount << 1];

		System.arraycopy(this.partNames, 0, columns, 0, this.partCount);
		System.arraycopy(this.partBuffers, 0, buffers, 0, this.partCount);
		this.partNames = columns;
		this.partBuffers = buffers;
	}

	/**
	 * @return the preamble
	 */
	public byte[] getPreamble() {
		return preamble;
	}

	/**
	 * @param preamble the preamble to set
	 */
	public void setPreamble(byte[] preamble) {
		this.preamble = preamble;
	}

	/**
	 * @return the epilogue
	 */
	public byte[] getEpilogue() {
		return epilogue;
	}

	/**
	 * @param epilogue the epilogue to set
	 */
	public void setEpilogue(byte[] epilogue) {
		this.epilogue = epilogue;
	}
	
	public void markUsed() {
		this.useCount++;
	}
	
	public boolean isUsed() {
		// True after the first markUsed; the response parser marks a request used before resending
		// it after a 401.
		return this.useCount >= 1;
	}

}
