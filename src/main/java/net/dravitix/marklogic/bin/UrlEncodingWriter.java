package net.dravitix.marklogic.bin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes character data to an underlying Writer object, and converts special
 * characters into their URL encoded versions.
 * 
 * Here's a table of all the characters that are substituted.
 *
 *<table border='1' summary="(table that describes the escape sequences used during URL encoding)">
 *<tr><th>Escape Sequence</th><th>Equivalent character</th><th>String representation of equivalent character</th></tr>
 *<tr><td>{@code "%09"}</td><td>0x9</td><td>{@code "\t"}</td></tr>
 *<tr><td>{@code "%0A"}</td><td>0xA</td><td>{@code "\n"}</td></tr>
 *<tr><td>{@code "+"}</td><td>0x20</td><td>{@code " "}</td></tr>
 *<tr><td>{@code "%21"}</td><td>0x21</td><td>{@code "!"}</td></tr>
 *<tr><td>{@code "%23"}</td><td>0x23</td><td>{@code "#"}</td></tr>
 *<tr><td>{@code "%24"}</td><td>0x24</td><td>{@code "$"}</td></tr>
 *<tr><td>{@code "%25"}</td><td>0x25</td><td>{@code "%"}</td></tr>
 *<tr><td>{@code "%26"}</td><td>0x26</td><td>{@code "&"}</td></tr>
 *<tr><td>{@code "%27"}</td><td>0x27</td><td>{@code "'"}</td></tr>
 *<tr><td>{@code "%28"}</td><td>0x28</td><td>{@code "("}</td></tr>
 *<tr><td>{@code "%29"}</td><td>0x29</td><td>{@code ")"}</td></tr>
 *<tr><td>{@code "%2A"}</td><td>0x2A</td><td>{@code "*"}</td></tr>
 *<tr><td>{@code "%2B"}</td><td>0x2B</td><td>{@code "+"}</td></tr>
 *<tr><td>{@code "%2C"}</td><td>0x2C</td><td>{@code ","}</td></tr>
 *<tr><td>{@code "%2F"}</td><td>0x2F</td><td>{@code "/"}</td></tr>
 *<tr><td>{@code "%3A"}</td><td>0x3A</td><td>{@code ":"}</td></tr>
 *<tr><td>{@code "%3B"}</td><td>0x3B</td><td>{@code ";"}</td></tr>
 *<tr><td>{@code "%3D"}</td><td>0x3D</td><td>{@code "="}</td></tr>
 *<tr><td>{@code "%3F"}</td><td>0x3F</td><td>{@code "?"}</td></tr>
 *<tr><td>{@code "%40"}</td><td>0x40</td><td>{@code "@"}</td></tr>
 *<tr><td>{@code "%5B"}</td><td>0x5B</td><td>{@code "["}</td></tr>
 *<tr><td>{@code "%5D"}</td><td>0x5D</td><td>{@code "]"}</td></tr>
 *</table>
 */


public class                    UrlEncodingWriter extends Writer
{
    private Writer              out;

    /**
     * Every escape here is three chars except SPACE, and the lengths passed to writeChunk in write
     * must match.
     */
    private final static char[] TAB                 = new char[] {'%','0','9'};
    private final static char[] NEWLINE             = new char[] {'%','0','A'};
    private final static char[] SPACE               = new char[] {'+'};
    private final static char[] EXCLAMATION         = new char[] {'%','2','1'};
    private final static char[] ASTERISK            = new char[] {'%','2','A'};
    private final static char[] QUOTE               = new char[] {'%','2','7'};
    private final static char[] OPEN_PAREN          = new char[] {'%','2','8'};
    private final static char[] CLOSE_PAREN         = new char[] {'%','2','9'};
    private final static char[] SEMICOLON           = new char[] {'%','3','B'};
    private final static char[] COLON               = new char[] {'%','3','A'};
    private final static char[] AT                  = new char[] {'%','4','0'};
    private final static char[] AMPERSAND           = new char[] {'%','2','6'};
    private final static char[] EQUALS              = new char[] {'%','3','D'};
    private final static char[] PLUS                = new char[] {'%','2','B'};
    private final static char[] DOLLAR              = new char[] {'%','2','4'};
    private final static char[] PERCENT             = new char[] {'%','2','5'};
    private final static char[] COMMA               = new char[] {'%','2','C'};
    private final static char[] SLASH               = new char[] {'%','2','F'};
    private final static char[] QUESTION            = new char[] {'%','3','F'};
    private final static char[] HASH                = new char[] {'%','2','3'};
    private final static char[] OPEN_BRACKET        = new char[] {'%','5','B'};
    private final static char[] CLOSE_BRACKET       = new char[] {'%','5','D'};

    
    public UrlEncodingWriter(Writer writer)
    {
        setWriter(writer);
    }
    
    /**
     * Encodes the whole array through a new writer chain and returns the bytes that the writer
     * from XmlSupport.createWriter produced. Any exception, checked or not, is rethrown as a
     * RuntimeException with the same message. For example "a b&c" gives "a+b%26c".
     */
    public final static byte[] encode(char[] src)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Writer cw = XmlSupport.createWriter(baos);
            UrlEncodingWriter ew = new UrlEncodingWriter(cw);
            ew.write(src);
            // Must run before toByteArray, or characters still held by the writer chain would be
            // missing from the result.
            ew.flush();
            return baos.toByteArray();
            
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public final static byte[] encode(String src)
    {
        // A null string fails here with NullPointerException before any encoding starts.
        return encode(src.toCharArray());
    }
    
    /**
     * Set the Writer object to write URL Encoded characters to.
     */
    public void setWriter(Writer writer)
    {
        this.out = writer;
    }

    /**
     * Copies each run of characters that need no escape with a single write. On each listed
     * character it first writes the pending run [cursor, i), then that character's escape.
     * Characters with no case, including anything non-ASCII, pass through unchanged. For
     * "x=1 y" this writes "x", "%3D", "1", "+" and "y", giving "x%3D1+y".
     */
    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // tail is exclusive; cursor always marks the first character not yet written.
        int tail = off + len;
        int cursor = off;
        
        for (int i = off; i < tail; i++)
        {
            switch (cbuf[i])
            {
                case '\t':
                { // 0x9 009
                    // The run is empty when two listed characters are adjacent; writeChunk drops
                    // it.
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(TAB, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '\n':
                { // 0xa 010
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(NEWLINE, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ' ':
                { // 0x20 032
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(SPACE, 0, 1);
                    cursor = i + 1;
                    break;
                }
                case '!':
                { // 0x21 033
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(EXCLAMATION, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '#':
                { // 0x23 035
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(HASH, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '$':
                { // 0x24 036
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(DOLLAR, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '%':
                { // 0x25 037
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(PERCENT, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '&':
                { // 0x26 038
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(AMPERSAND, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '\'':
                { // 0x27 039
                    writeChunk(cbuf, cursor, i - cursor);
                    // Quotes go through writeQuote, which is public and not final. A subclass that
                    // overrides it changes how quotes alone are written.
                    writeQuote();
                    cursor = i + 1;
                    break;
                }
                case '(':
                { // 0x28 040
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(OPEN_PAREN, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ')':
                { // 0x29 041
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(CLOSE_PAREN, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '*':
                { // 0x2A 042
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(ASTERISK, 0, 3);
                    cursor = i + 1;
                    break;
                }
                // The plus sign must be escaped because a space is written as "+"; otherwise a
                // decoder could not tell the two apart.
                case '+':
                { // 0x2B 043
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(PLUS, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ',':
                { // 0x2C 044
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(COMMA, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '/':
                { // 0x2F 047
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(SLASH, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ':':
                { // 0x3A 058
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(COLON, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ';':
                { // 0x3B 059
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(SEMICOLON, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '=':
                { // 0x3D 061
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(EQUALS, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '?':
                { // 0x3F 063
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(QUESTION, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case '@':
                { // 0x40 064
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(AT, 0, 3);
                    cursor = i + 1;
                    break;
                }
                
                case '[':
                { // 0x5B 091
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(OPEN_BRACKET, 0, 3);
                    cursor = i + 1;
                    break;
                }
                case ']':
                { // 0x5D 093
                    writeChunk(cbuf, cursor, i - cursor);
                    writeChunk(CLOSE_BRACKET, 0, 3);
                    cursor = i + 1;
                    break;
                }
 
            }
        }
        
        // This run is empty when the input ends with a listed character or len is 0, and then
        // nothing reaches out.
        writeChunk(cbuf, cursor, tail - cursor); // write the remaining chars
    }

    /**
     * Writes the encoded form of a single quote.
     */
    public void writeQuote() throws IOException
    {
        writeChunk(QUOTE, 0, 3);
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    /**
     * Also closes the underlying writer; this object keeps no state of its own to release.
     */
    @Override
    public void close() throws IOException
    {
        out.close();
    }
    
    /**
     * Zero-length chunks are dropped so empty runs never reach the underlying writer.
     */
    public void writeChunk(char[]cbuf, int off, int len)
            throws IOException
    {
        if (len == 0) return;
        out.write(cbuf, off, len);
    }
}
