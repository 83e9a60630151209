/*
 * Receives an HTTP response through callbacks on one thread and lets another thread walk the
 * multipart body item by item. Body bytes are appended to pending under dataLock, flushChunk moves
 * them into buffer, and the reading side parses from position within buffer. hasMore waits for the
 * headers, then parseNextItem reads an item's header lines. A part whose Content-Type line sets
 * hasEnd has its values decoded into textBuffer; any other part is streamed through
 * ItemInputStream up to the boundary built from the last 16 Content-Type characters. next returns
 * the parser itself, so an item's data only lasts until the next hasMore.
 */
package net.dravitix.marklogic.bin;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.CharBuffer;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.xml.xquery.XQException;

public class ItemParser implements TextSource, HttpResponseHandler, ItemIterator {

    private int statusCode = 0;
    protected int position = 1;
    private int itemStart;

    private static final char[]
        contentTypeChars = { 'C', 'o', 'n', 't', 'e', 'n', 't',
                '-', 'T', 'y', 'p', 'e' },
        contentLengthChars = { 'C', 'o', 'n', 't', 'e', 'n', 't',
                '-', 'L', 'e', 'n', 'g', 't', 'h' },
        setCookieChars = { 'S', 'e', 't', '-', 'C', 'o', 'o', 'k', 'i', 'e' },
        quoteEntityChars = { '&', 'q', 'u', 'o', 't', ';' };

    /* item header tags, following the "X-" prefix */

    private static final byte[]
        primTag = { 'P', 'r', 'i', 'm' },
        attrTag = { 'A', 't', 't', 'r' },
        pathTag = { 'P', 'a', 't', 'h' },
        uriTag = { 'U', 'R', 'I' },
        errorTag = { 'E', 'r', 'r', 'o', 'r' };

    /**
     * Last 16 characters of the response Content-Type value, narrowed to bytes; after a leading
     * "--" they form the boundary searched for between items.
     */
    private byte[] digest = new byte[16];

    /**
     * Indexed directly by type id (43 entries, ids 0 to 42); baseType returns the entry.
     */
    private static final int[] typeCodes = { 4, 28, 8, 9, 1, 10, 11, 16, 6,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 13, 1, 29, 1, 30, 5, 7, 4,
            4, 4, 4, 4, 4, 5, 1, 1, 1, 5, 1, 1, 1, 4, 4, 4 };

    /**
     * Sorted ascending so typeIdOf can binary search a hashName result; a hit at index k yields
     * typeIds[k].
     */
    private static final int[] typeHashes =
        new int[] { -1992012396, -1738611069, -1553732708,
                -1495017568, -1412663328, -1360216880, -1325958191, -1271637415,
                -1216012752, -1040172413, -891985903, -877022482, -421443371,
                -397519558, -309888867, -258517763, 97739, 107868, 3076014,
                3136949, 3560141, 64711720, 77225596, 93090393, 97526364,
                97874244, 106845584, 304624957, 798026520, 935766780,
                937628866, 1201997559, 1542263633, 1711173493, 1792749467,
                1958052158, 1995631901, 2049608444 };

    private static final int[] typeIds = new int[] { 11, 15, 17, 34, 2, 28, 10,
            14, 3, 20, 21, 22, 33, 31, 32, 36, 27, 29, 6, 13, 23, 5, 1, 40, 12,
            16, 30, 8, 42, 24, 4, 25, 9, 37, 7, 19, 41, 18 };

    /**
     * Indexed by type id like typeCodes; itemKind returns the entry.
     */
    private static final int[] typeCategories = new int[] { 1, 1, 1, 1, 9, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 1, 11, 1, 1, 1, 5, 1, 1,
            1, 1, 1, 2, 10, 3, 4, 7, 5, 4, 4, 1, 1, 1 };

    /* internal state */

    private ConnectionSettings sink;

    /**
     * Cleared by a Content-Length of 0 or by a closing boundary; once false, parseNextItem returns
     * false.
     */
    private boolean moreItems = true;
    /**
     * Set by scanDelimiter when the streamed item's boundary is in buffer; ItemInputStream then
     * stops at itemEnd.
     */
    boolean delimiterFound = false;
    /**
     * True while the current item is read through ItemInputStream instead of textBuffer.
     */
    private boolean streaming = false;
    private int contentLength = -1;

    /**
     * Guarded by endLock; hasMore waits until it is set.
     */
    private boolean flushed = false;
    private boolean completed = false;
    private Throwable failure = null;
    private Object endLock = new Object();
    private Object dataLock = new Object();
    /**
     * Bytes received by onBody and not yet moved into buffer; it grows and never shrinks.
     */
    private byte[] pending = new byte[1024 * 8];
    private int pendingLength = 0;

    private Object bufferLock = new Object();
    /**
     * Bytes from 0 to bufferLimit are valid and position is the next one to parse; flushChunk
     * appends under bufferLock, while consume and readItemLine shift the contents left.
     */
    byte[] buffer = new byte[1024 * 8];
    int bufferLimit;

    /**
     * readItemLine compacts buffer once position passes this many bytes (1 MiB).
     */
    final int chunkLimit = 1024 * 1024;

    private int currentType = 0;

    private boolean hasXmlPrologue = false, hasEnd = false;

    int markStart = 0, markEnd = 0;

    protected CharBuilder textBuffer = new CharBuilder();

    private int chunkStart, chunkEnd, codePoint, pendingBytes;

    /**
     * Index of the newline before the header line being scanned; a line runs from lineStart + 1 to
     * the next newline.
     */
    int lineStart = 0;

    /**
     * 4 while an item's header lines are being scanned, -1 otherwise.
     */
    int headerStage = -1;

    CharBuilder uriText = new CharBuilder(), pathText = new CharBuilder(),
            attrText = new CharBuilder();

    protected ResponseParser listener;

    /**
     * Bytes of the streamed item not yet handed out lie from itemMark up to itemEnd in buffer.
     */
    int itemMark = 0, itemEnd = 0;

    private DelimiterSearch delimiterMatcher = null;

    /**
     * Created on demand and reused for every streamed item, since all its state lives in this
     * parser.
     */
    private InputStream itemStream = null;

    private static ThreadLocal threadCache = new ThreadLocal();

    public ItemParser(ConnectionSettings sink) {
        this.sink = sink;
    }

    synchronized public void onStatusLine(int httpMinorNumber,
            int status, CharBuffer statusMessage) {
        this.statusCode = status;
    }

    /**
     * Compares from the last character down; arrays of different length never match.
     */
    public static boolean equalsChars(char[] a, char[] b) {
        if (a.length != b.length) return false;
        for (int i = a.length - 1; i >= 0; i--)
            if (a[i] != b[i]) return false;
        return true;
    }

    private static boolean isContentType(char[] chars) {
        return equalsChars(contentTypeChars, chars);
    }

    private static boolean isContentLength(char[] chars) {
        return equalsChars(contentLengthChars, chars);
    }

    private static boolean isSetCookie(char[] chars) {
        return equalsChars(setCookieChars, chars);
    }

    public void onHeader(CharBuffer nameBuffer, CharBuffer valueBuffer) {
        char[] chars = nameBuffer.array();
        if (isContentType(chars)) {
            char[] valueChars = valueBuffer.array();
            // Takes the last 16 characters of the value; each one is cast to a byte, keeping its
            // low 8 bits.
            int valueLength = valueChars.length, charsStart = valueLength - 16;
            for (int i = 0; i < 16; i++) {
                digest[i] = (byte) valueChars[charsStart + i];
            }
        } else if (isContentLength(chars)) {
            char[] valueChars = valueBuffer.array();
            contentLength = Messages.parseDigits(valueChars, 0, valueChars.length);
            // A zero length means an empty body, so hasMore reports no items.
            moreItems = contentLength != 0;
        } else if (isSetCookie(chars)) {
            char[] valueChars = valueBuffer.array();
            // Each char is narrowed to its low 8 bits before sink.parseHeader sees the value.
            byte[] cookies = new byte[valueChars.length];
            for (int i = 0; i < valueChars.length; i++) {
                cookies[i] = (byte) valueChars[i];
            }
            sink.parseHeader(cookies, 0, cookies.length);
        }
    }

    public void onHeadersComplete() {
        synchronized (endLock) {
            flushed = true;
            endLock.notify();
        }
    }

    public void onBody(byte[] bytes) {
        synchronized (dataLock) {
            // growArray adds its second argument to the length: 8000 pending bytes plus a 500-byte
            // body in an 8192 array give required 8500, a growth of max(8500, 16384) and a new
            // length of 24576.
            int required = pendingLength + bytes.length;
            if (required >= pending.length)
                pending = growArray(pending, Math.max(required, pending.length << 1));
            System.arraycopy(bytes, 0, pending, pendingLength, bytes.length);
            pendingLength += bytes.length;
            // Once 10 MiB are pending, the listener stops reading; flushChunk turns reading back
            // on after draining pending.
            if (pendingLength >= 10 * 1024 * 1024)
                if (listener != null) listener.setReadEnabled(this, false);
            dataLock.notify();
        }
    }

    /**
     * Moves all pending bytes to the end of buffer. Waits once when nothing is pending; an
     * interrupt, or a response that ended or failed with nothing pending, throws. Locks are taken
     * dataLock then bufferLock; keep that order.
     */
    public void flushChunk() {
        synchronized (dataLock) {
            if (pendingLength == 0) {
                try {
                    if (!completed) dataLock.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (pendingLength == 0 && completed)
                    throw new RuntimeException("The response ended before its last item.", failure);
            }
            synchronized (bufferLock) {
                // Same growth rule as onBody: when the appended bytes would reach the end, the
                // array grows by max(required, twice its length).
                int required = pendingLength + bufferLimit;
                if (required >= buffer.length)
                    buffer = growArray(buffer, Math.max(required, buffer.length << 1));
                System.arraycopy(pending, 0, buffer, bufferLimit, pendingLength);
                bufferLimit += pendingLength;
            }
            // A wait that ends with nothing pending while the response is still open adds no
            // bytes, so callers loop until buffer holds what they need.
            pendingLength = 0;
            if (listener != null) listener.setReadEnabled(this, true);
        }
    }

    /**
     * Reads one value, a type name up to ':' and then the value into textBuffer, and checks
     * whether a boundary follows. A '-' at position starts "--" plus the 16 digest bytes, so
     * position moves past them, and a further '-' ends the response. Any other byte leaves hasEnd
     * set, so the next parseNextItem reads another value from the same part.
     */
    private void readDelimiter() throws XQException {
        readTypeName();
        readLine();
        while (position >= bufferLimit) {
            flushChunk();
        }
        if (buffer[position] == '-') {
            hasEnd = false;
            int i = position + 2 + 16;
            while (i >= bufferLimit) {
                flushChunk();
            }
            // a '-' right after the boundary marks the closing delimiter
            boolean last = buffer[i] == '-';
            position = i;
            if (last) {
                moreItems = false;
                return;
            }
            // Skips the one byte after the boundary; lineStart sits just before the next part's
            // first header line, which parseNextItem expects.
            position = i + 1;
            lineStart = position - 1;
            moreItems = true;
            return;
        } else {
            moreItems = true;
        }
    }

    /**
     * Waits until at least 17 bytes past position are buffered, then hashes the bytes before the
     * ':' into currentType and leaves position after the colon; the name has at least one byte
     * because the scan advances before its first test.
     */
    private void readTypeName() throws XQException {
        while (position + 17 > bufferLimit) {
            flushChunk();
        }
        int start = position;
        do {
            position++;
        } while (buffer[position] != ':');
        currentType =
                typeIdOf(buffer, start, position - start);
        position++;
    }

    private void readLine() {
        readItemLine(true);
    }

    /**
     * Reads the value at position into textBuffer and leaves position after its terminator;
     * clearText is false only when a line continues after flushChunk.
     */
    private void readItemLine(boolean clearText) {
        // Once position passes chunkLimit, the unparsed bytes move to index 0, and both position
        // and bufferLimit drop by the old position.
        if (position > chunkLimit) {
            System.arraycopy(buffer, position, buffer, 0, bufferLimit - position);
            bufferLimit -= position;
            position = 0;
        }
        if (clearText) textBuffer.truncate(0);
        if (currentType == 21 || currentType == 24) {
            // value is prefixed with its length in characters
            int start = position, valueLength;
            do {
                position++;
                while (position >= bufferLimit)
                    flushChunk();
            } while (buffer[position] != ':');
            // The digits before the colon count code points, not bytes: for "5:héllo" five code
            // points (six bytes) are decoded, and then position++ skips the byte after them.
            valueLength = Messages.parseDigitBytes(buffer, start, position - start);
            position++;
            for (int i = 0; i < valueLength; i++) {
                appendChar(readCodePoint());
            }
            position++;
        } else if (currentType == 1 || currentType == 2) {
            int c;
            while ((c = readCodePoint()) != '\n') {
                appendChar(c);
            }
        } else {
            while (position < bufferLimit) {
                if (buffer[position] == '\n') {
                    position++;
                    return;
                }
                textBuffer.append((char) buffer[position]);
                position++;
            }
            // The line ran past the buffered bytes, so fetch more and continue, keeping the text
            // read so far.
            if (position >= bufferLimit) {
                flushChunk();
                readItemLine(false);
            }
        }
    }

    /**
     * Decodes one UTF-8 character, recursing once per continuation byte; codePoint and
     * pendingBytes keep a partly read sequence across flushChunk. For C3 A9, the lead byte leaves
     * codePoint 0x03 with one byte pending, and A9 gives (0x03 << 6) | 0x29 = 0xE9. A stray
     * continuation byte, or a lead or ASCII byte while bytes are pending, throws.
     */
    public final int readCodePoint() {
        int result = -1;
        if (position < bufferLimit) {
            byte c = buffer[position++];
            if (c < 0 || pendingBytes != 0) {
                if ((c & 0xc0) == 0x80 && pendingBytes != 0) {
                    codePoint <<= 6;
                    codePoint |= (c & 0x3f);
                    pendingBytes--;
                    if (pendingBytes == 0) {
                        result = codePoint;
                    } else {
                        result = readCodePoint();
                    }
                } else if ((c & 0xe0) == 0xc0 && pendingBytes == 0) {
                    codePoint = (c & 0x1f);
                    pendingBytes = 1;
                    result = readCodePoint();
                } else if ((c & 0xf0) == 0xe0 && pendingBytes == 0) {
                    codePoint = (c & 0x0f);
                    pendingBytes = 2;
                    result = readCodePoint();
                } else if ((c & 0xf8) == 0xf0 && pendingBytes == 0) {
                    codePoint = (c & 0x07);
                    pendingBytes = 3;
                    result = readCodePoint();
                } else if ((c & 0xfc) == 0xf8 && pendingBytes == 0) {
                    codePoint = (c & 0x03);
                    pendingBytes = 4;
                    result = readCodePoint();
                } else if ((c & 0xfe) == 0xfc && pendingBytes == 0) {
                    codePoint = (c & 0x01);
                    pendingBytes = 5;
                    result = readCodePoint();
                } else {
                    throw new RuntimeException("Invalid UTF-8 Encoding");
                }
            } else {
                // A byte below 0x80 with nothing pending is returned unchanged.
                return c;
            }
        } else {
            // Out of bytes, so wait for more; -1 comes back only if buffer stays empty and no
            // sequence is open.
            flushChunk();
            chunkStart = 0;
            chunkEnd = bufferLimit;
            if (chunkEnd > 0) {
                result = readCodePoint();
            } else {
                if (pendingBytes == 0) {
                    result = -1;
                } else {
                    throw new RuntimeException("Unexpected end of stream");
                }
            }
        }
        return result;
    }

    /**
     * Code points above U+FFFF become a surrogate pair: for U+1F600, cp - 0x10000 is 0xF600, whose
     * top bits 0x3D give 0xD83D and whose low ten bits 0x200 give 0xDE00.
     */
    public static final void appendCodePoint(CharBuilder b, int cp) {
        if (cp < 65536) {
            b.append((char) cp);
        } else if (cp > 1114111) {
            throw new RuntimeException(
                    "Cannot convert U+" + Integer.toHexString(cp) + " to char"
                            + " (code greater than U+10FFFF)");
        } else {
            char hi = (char) ((cp - 0x10000 >> 10) + 0xd800);
            char lo = (char) ((cp - 0x10000 & 0x3ff) + 0xdc00);
            b.append(hi);
            b.append(lo);
        }
    }

    public final void appendChar(int c) {
        appendCodePoint(textBuffer, c);
    }

    /**
     * Returns true once an item is ready, either as values in textBuffer or as a streamed item
     * with itemMark at its first byte. It first finishes the previous item: hasEnd means more
     * values or a boundary follow, and streaming means the rest of the streamed item and its
     * boundary must be skipped.
     */
    private boolean parseNextItem() throws XQException {
        boolean first = true;
        if (!moreItems) return false;
        // headerStage 4 means this call continues the headers of an item after flushChunk.
        if (hasEnd && headerStage != 4) {
            readDelimiter();
            return true;
        }
        if (streaming) {
            if (resumeStream()) {
                return parseNextItem();
            }
            moreItems = false;
            return false;
        }
        // URI, path and attr text from headers already scanned are kept when the scan restarts
        // after flushChunk.
        if (headerStage != 4) {
            uriText.clear();
            pathText.clear();
            attrText.clear();
        }
        headerStage = 4;
        for (; position < bufferLimit; position++) {
            if (buffer[position] == '\n') {
                // lineStart is the previous newline, so the line spans lineStart + 1 up to
                // position; length 0 is the blank line that ends the headers.
                int lineBegin = lineStart + 1, length = position - lineStart - 1;
                if (first) {
                    if (Messages.startsWith(buffer, lineBegin, ProtocolBytes.contentType)) {
                        // Both flags come from the bytes just before this line's newline.
                        hasXmlPrologue = endsWithXml(position);
                        hasEnd = endsWithEncoding(position);
                    } else {
                        if (buffer[lineBegin] == 'X') {
                            // Header tags start two bytes in, after the 'X' and one more byte.
                            int tagStart = lineBegin + 2;
                            // The type name of a Prim header starts 13 bytes into the line.
                            if (Messages.startsWith(buffer, tagStart, primTag)) {
                                // primitive value
                                currentType = typeIdOf(buffer, lineBegin + 13, length - 13);
                            } else if (Messages.startsWith(buffer, tagStart, attrTag)) {
                                // The value is UTF-8 decoded from 8 bytes into the line, and
                                // position is then restored to the newline so the scan goes on
                                // from there.
                                int lineEnd = position;
                                position = lineBegin + 8;
                                while (position < lineEnd) {
                                    appendCodePoint(attrText, readCodePoint());
                                }
                                position = lineEnd;
                            } else if (Messages.startsWith(buffer, tagStart, uriTag)) {
                                int lineEnd = position;
                                // URI values start 7 bytes in, while Path and Attr values start 8.
                                position = lineBegin + 7;
                                while (position < lineEnd) {
                                    appendCodePoint(uriText, readCodePoint());
                                }
                                position = lineEnd;
                            } else if (Messages.startsWith(buffer, tagStart, pathTag)) {
                                int lineEnd = position;
                                position = lineBegin + 8;
                                while (position < lineEnd) {
                                    appendCodePoint(pathText, readCodePoint());
                                }
                                position = lineEnd;
                            } else if (Messages.startsWith(buffer, tagStart, errorTag)) {
                                // error headers are ignored
                            }
                        }
                    }
                    // A blank line ends the headers: a part with hasEnd is read at once, otherwise
                    // the item streams from the byte after the blank line.
                    if (length == 0) {
                        headerStage = -1;
                        position = position + 1;
                        itemStart = position;
                        if (hasEnd) {
                            readDelimiter();
                            return true;
                        }
                        streaming = true;
                        itemMark = itemStart;
                        itemEnd = itemMark;
                        return true;
                    }
                }
                lineStart = position;
            }
        }
        // The headers ran past the buffered bytes: fetch more and go on with them.
        if (position >= bufferLimit) {
            flushChunk();
            return parseNextItem();
        } else {
            return true;
        }

    }

    @Override
    public boolean hasMore() throws XQException {
        // The headers (Content-Length 0 means no items) must be read before the first item.
        synchronized (endLock) {
            // onComplete also sets flushed, so a response that ended or failed without headers
            // still releases this wait.
            while (!flushed) {
                try {
                    endLock.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return parseNextItem();
    }

    @Override
    public TextSource next() {
        return this;
    }

    public void onComplete() {
        // Marks the headers complete as well, so a hasMore waiter wakes even when the response
        // ends early.
        onHeadersComplete();
        synchronized (dataLock) {
            completed = true;
            dataLock.notify();
        }
    }

    public void onError(Throwable t) {
        // Stored before onComplete so that flushChunk can attach it to the exception it throws.
        failure = t;
        onComplete();
    }

    public void onAttach(ResponseParser listener) {
        this.listener = listener;
    }

    /**
     * Returns the XQITEMKIND code of the current type.
     */
    public int itemKind() {
        return typeCategories[currentType];
    }

    public int baseType() {
        return typeCodes[currentType];
    }

    public boolean hasUri() {
        return uriText.size() > 0;
    }

    public String getUri() {
        return uriText.toString();
    }

    public Reader asReader() {
        if (isStreaming()) {
            return new InputStreamReader(asInputStream(), ProtocolBytes.UTF8);
        } else {
            return new CharArrayReader(textBuffer.getBuffer(), 0,
                    textBuffer.length());
        }
    }

    public CharBuffer asCharBuffer() throws XQException {
        if (isStreaming()) {
            throw new DriverException("internally calling getCharBuffer() on a streaming item.", "XQJSH001");
        } else {
            return CharBuffer.wrap(textBuffer.getBuffer(), textBuffer
                    .getOffset(), textBuffer.size());
        }
    }

    public char[] getCharArray() throws XQException {
        throw new DriverException("This method is being dropped, use getCharBuffer instead", "XQJ-DROPPED-2");
    }

    /**
     * Builds the 18-byte boundary, two '-' followed by the 16 digest bytes, on first use, and
     * reuses it afterwards.
     */
    private void ensureDigest() {
        if (delimiterMatcher == null) {
            byte[] matcherSeq = new byte[18];
            matcherSeq[0] = matcherSeq[1] = '-';
            System.arraycopy(digest, 0, matcherSeq, 2, 16);
            delimiterMatcher = new DelimiterSearch(matcherSeq);
        }
    }
    /**
     * Works out how far the streamed item extends in buffer and returns that as the new itemEnd,
     * leaving position where the next search must start.
     */
    public final int scanDelimiter() {
        ensureDigest();
        // After a partial match, wait until the buffer can hold the rest of the 18 bytes before
        // searching again.
        if (delimiterMatcher.getRemaining() != 0) {
            while (position + (18 - delimiterMatcher.getRemaining()) >= this.bufferLimit) {
                flushChunk();
            }
        }
        while (position >= this.bufferLimit) {
            flushChunk();
        }
        int p = position;
        int bl = this.bufferLimit;
        p = delimiterMatcher.search(buffer, position, bl);
        if (p == -1) { // we didn't find the delimiter
            if (delimiterMatcher.getRemaining() == 0) {
                // we didn't find the delimiter and there was no
                // partial match at the buffer end
                p = position = bl;
            }
            else {
                // we didn't find the delimiter, but there was a
                // partial match at the end. return the offset to
                // the end of the partial match, and keep going.
                p = position = bl - delimiterMatcher.getRemaining();
            }
        }
        else { // we found the delimiter
            // Returns p - 1: with the boundary at index 500 the item ends at 499, so byte 499,
            // just before the boundary, is never handed out.
            delimiterFound = true;
            position = p;
            p--;
        }
        return p;
    }

    /**
     * Drops everything before itemMark + len and moves the rest to index 0, shifting itemEnd,
     * bufferLimit and position by the same amount. With itemMark 100, len 50 and bufferLimit 1000,
     * bytes 150 to 999 move to 0 and bufferLimit becomes 850. bufferLock keeps flushChunk from
     * appending during the shift.
     */
    void consume(int len) {
        synchronized (bufferLock) {
            int page = itemMark + len, start = itemMark;
            itemMark = 0;
            itemEnd -= page;
            bufferLimit -= page;
            this.position -= page;
            System.arraycopy(buffer, start + len, buffer, 0, bufferLimit);
        }
    }

    /**
     * A non-streaming item is re-encoded from textBuffer as UTF-8.
     */
    public InputStream asInputStream() {
        if (isStreaming()) {
            return getStreamForType();
        } else {
            System.out
                    .println("[WARNING]: Streaming item which isn't supposed to be streamable.");
            return new ByteArrayInputStream(textBuffer.toString().getBytes(ProtocolBytes.UTF8));
        }
    }

    private InputStream createAttrStream() {
        // Builds name="value" with each '"' in the value written as &quot;; the whole value is
        // read into memory first.
        String prefix = attrText.toString() + "=\"";
        try {
            SequenceInputStream quotedAttrStream =
                    new SequenceInputStream(new ByteArrayInputStream(prefix
                            .getBytes(ProtocolBytes.UTF8)),
                            new ByteArrayInputStream(new String(
                                    Messages.readChars(
                                            new InputStreamReader(
                                                    getItemStream(), ProtocolBytes.UTF8)))
                                    .replace("\"", "&quot;")
                                    .getBytes(ProtocolBytes.UTF8)));
            return new SequenceInputStream(quotedAttrStream,
                    new ByteArrayInputStream(new byte[] { '\"' }));
        } catch (XQException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream getItemStream() {
        InputStream result;
        if (itemStream != null) {
            result = itemStream;
        } else {
            itemStream = result = new ItemInputStream(this);
        }
        return result;
    }

    /**
     * Type 32 items are wrapped as name="value"; all other types stream the raw item bytes.
     */
    private InputStream getStreamForType() {
        int type = currentType;
        if (type == 32) {
            return createAttrStream();
        } else {
            return getItemStream();
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * increase is added to the current length rather than used as the new length; a null array
     * yields one of exactly increase bytes.
     */
    public byte[] growArray(byte[] bytes, int increase) {
        if (bytes == null) {
            return new byte[increase];
        }
        byte[] old = bytes;
        int oLength = bytes.length;

        try {
            bytes = new byte[oLength + increase];
        } catch (OutOfMemoryError err) {
            throw new OutOfMemoryError("Could not reserve "
                    + NumberFormat.getInstance().format(oLength + increase)
                    + " bytes of data in the Java heap space.");
        }
        System.arraycopy(old, 0, bytes, 0, oLength);
        return bytes;
    }

    /**
     * p is the index of the line's newline; checks the three bytes before it.
     */
    private final boolean endsWithXml(int p) {
        return buffer[p - 1] == 'l'
                && buffer[p - 2] == 'm'
                && buffer[p - 3] == 'x';
    }

    /**
     * Checks the three bytes before the newline at p and a '.' at p - 9.
     */
    private final boolean endsWithEncoding(int p) {
        return buffer[p - 1] == 'e'
                && buffer[p - 2] == 'c'
                && buffer[p - 3] == 'n'
                && buffer[p - 9] == '.';
    }

    /**
     * Drains whatever the caller left unread of the streamed item, with each available call
     * possibly searching for the boundary, and then moves past the boundary as readDelimiter does.
     * It returns false on the closing boundary.
     */
    private boolean resumeStream() throws XQException {
        try {
            int available;
            while ((available = getItemStream().available()) != 0) {
                getItemStream().skip(available);
            }
            streaming = false;
            // Reset so the next streamed item searches afresh; position now sits at the boundary
            // that scanDelimiter found, shifted along by consume.
            delimiterFound = false;
            int i = position + 2 + 16;
            while (i >= bufferLimit) {
                flushChunk();
            }
            // a '-' right after the boundary marks the closing delimiter
            boolean last = buffer[i] == '-';
            position = i;
            if (last) {
                return false;
            }
            position = i + 1;
            lineStart = position - 1;
            return true;
        } catch (IOException e) {
            throw new DriverException(e.getMessage(), "XQJML006", e);
        }
    }

    /**
     * Looks a name up by its hash alone; a hash missing from typeHashes throws.
     */
    private static int typeIdOf(byte[] bytes, int s, int len) throws XQException {
        int i = Arrays.binarySearch(typeHashes, hashName(bytes, s, len));
        if (i >= 0) return typeIds[i];
        throw new DriverException("XDBC server produced a result item with an unrecognized data type '"
                        + new String(bytes, s, len) + "'.\n\t"
                        + "Please raise an issue at http://tracker.example/issues",
                        "XQJML007");
    }

    /**
     * Same recurrence as String.hashCode, 31 * h plus each signed byte, so for an ASCII name the
     * result equals that string's hash code.
     */
    private static final int hashName(byte[] bytes, int s, int len) {
        int h = 0;
        int e = s + len;
        for (int i = s; i < e; i++) {
            h = 31 * h + bytes[i];
        }
        return h;
    }

}
