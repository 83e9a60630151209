package net.dravitix.marklogic.bin;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HexFormat;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQException;

/**
 * Byte, char and text helpers, plus the numbered message table used by format.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * MessageFormat patterns by id; "{0,number,#}" keeps an int ungrouped.
     */
    private static String pattern(int id) {
        switch (id) {
            case 83: return "Result item proxy {0} attached to connection {1}.";
            case 130: return "Xid with format id {0,number,#}, global transaction id {1}, branch qualifier {2}";
            default: throw new IllegalArgumentException("No message with id " + id);
        }
    }

    public static String format(int id, Object... args) {
        return MessageFormat.format(pattern(id), args);
    }

    public static boolean startsWith(byte[] a, byte[] prefix) {
        return startsWith(a, 0, prefix);
    }

    /**
     * True when buf holds prefix from offset on; false when buf ends before it.
     */
    public static boolean startsWith(byte[] buf, int offset, byte[] prefix) {
        if (offset < 0 || buf.length - offset < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (buf[offset + i] != prefix[i]) return false;
        }
        return true;
    }

    /**
     * An XQuery string literal in double quotes, with '"' doubled and '&' written as "&amp;":
     * the text {@code a"b&c} gives {@code "a""b&amp;c"}.
     */
    public static String quote(String s) {
        return '"' + s.replace("&", "&amp;").replace("\"", "\"\"") + '"';
    }

    /**
     * Reads the reader to its end; it is left open.
     */
    public static char[] readAll(Reader reader) {
        try {
            CharArrayWriter out = new CharArrayWriter();
            char[] chunk = new char[8192];
            for (int n; (n = reader.read(chunk)) != -1;) out.write(chunk, 0, n);
            return out.toCharArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the stream to its end; it is left open.
     */
    public static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the reader to its end and closes it. An IOException becomes XQJML008.
     */
    public static char[] readChars(Reader reader) throws XQException {
        try (Reader r = reader) {
            return readAll(r);
        } catch (UncheckedIOException e) {
            throw new DriverException(e.getCause().getMessage(), "XQJML008", e.getCause());
        } catch (IOException e) {
            throw new DriverException(e.getMessage(), "XQJML008", e);
        }
    }

    /**
     * A UTF-8 reader over a classpath resource, such as "/dir/file.xqy".
     */
    public static Reader openResource(String classpathPath) {
        InputStream in = Messages.class.getResourceAsStream(classpathPath);
        if (in == null) throw new IllegalArgumentException("No classpath resource " + classpathPath);
        return new InputStreamReader(in, ProtocolBytes.UTF8);
    }

    /**
     * The bytes of an xs:base64Binary lexical form (whitespace ignored).
     */
    public static Object decodeBase64Binary(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /**
     * xs:boolean: "true" and "1" give TRUE, anything else FALSE.
     */
    public static Object parseBoolean(String s) {
        String t = s.trim();
        return Boolean.valueOf(t.equals("true") || t.equals("1"));
    }

    /**
     * The bytes of an xs:hexBinary lexical form; an odd length or a non-hex digit is an
     * IllegalArgumentException.
     */
    public static Object decodeHexBinary(String s) {
        return HexFormat.of().parseHex(s.trim());
    }

    /**
     * "p:local" gives QName(nsUri, "local", "p"); a name without a prefix gets the default prefix.
     */
    public static Object toQName(String lexical, String nsUri) {
        String t = lexical.trim();
        int colon = t.indexOf(':');
        if (colon < 0) return new QName(nsUri, t);
        return new QName(nsUri, t.substring(colon + 1), t.substring(0, colon));
    }

    /**
     * Unsigned decimal digits, unchecked: "42" gives 42, a length of 0 gives 0.
     */
    public static int parseDigits(char[] chars, int off, int len) {
        int n = 0;
        for (int i = off; i < off + len; i++) n = n * 10 + (chars[i] - '0');
        return n;
    }

    public static int parseDigitBytes(byte[] bytes, int off, int len) {
        int n = 0;
        for (int i = off; i < off + len; i++) n = n * 10 + (bytes[i] - '0');
        return n;
    }
}
