/*
 * Holds the raw bytes that the protocol code compares and writes, so header names, values and
 * paths can be matched byte by byte without decoding them to strings, along with the UTF-8
 * charset. SessionState matches incoming headers against the session and transaction header arrays
 * and assigns the mode arrays auto, query and update directly.
 */
package net.dravitix.marklogic.bin;

import java.nio.charset.Charset;

/**
 * Byte constants for fast checking for protocol values.
 */
public final class ProtocolBytes {
    /**
     * Each constant is one shared array instance. SessionState compares transaction modes with !=
     * on references, so re-applying the same mode raises no change flag only when it is this exact
     * array. The final modifier fixes only the reference, so writing into an element would change
     * the constant for every user. Lengths matter to callers: SessionState skips a header name's
     * length plus one byte, so sessionIdHeader's 9 bytes give value offset 10.
     */
    public static final byte[] locale = { 108, 111, 99, 97, 108, 101 },
            lang = { 108, 97, 110, 103 },
            defaultNs = { 100, 101, 102, 97, 117, 108, 116, 110, 115 },
            quality = { 113, 117, 97, 108, 105, 116, 121 },
            repair = { 114, 101, 112, 97, 105, 114 },
            none = { 110, 111, 110, 101 },
            full = { 102, 117, 108, 108 },
            encoding = { 101, 110, 99, 111, 100, 105, 110, 103 },
            format = { 102, 111, 114, 109, 97, 116 },
            xml = { 120, 109, 108 },
            text = { 116, 101, 120, 116 },
            placeKey = { 112, 108, 97, 99, 101, 75, 101, 121 },
            noColls = { 110, 111, 99, 111, 108, 108, 115 },
            coll = { 99, 111, 108, 108 },
            noPerms = { 110, 111, 112, 101, 114, 109, 115 },
            perm = { 112, 101, 114, 109 },
            uri = { 117, 114, 105 },
            contentType = { 67, 111, 110, 116, 101, 110, 116, 45, 84, 121,
                    112, 101 },
            xPrimitive = { 88, 45, 80, 114, 105, 109, 105, 116, 105, 118, 101,
                    10 },
            cookie = { 67, 111, 111, 107, 105, 101 },
            textXml = { 116, 101, 120, 116, 47, 120, 109, 108 },
            tzOffset = { 116, 122, 111, 102, 102, 115, 101, 116 },
            dbName = { 100, 98, 110, 97, 109, 101 },
            xdbc = { 88, 68, 66, 67, 47, 49, 46, 48 },
            accept = { 65, 99, 99, 101, 112, 116 },
            acceptSequence = { 116, 101, 120, 116, 47, 104, 116, 109, 108, 44,
                    32, 116, 101, 120, 116, 47, 120, 109, 108, 44, 32, 105, 109,
                    97, 103, 101, 47, 103, 105, 102, 44, 32, 105, 109, 97, 103,
                    101, 47, 106, 112, 101, 103, 44, 32, 97, 112, 112, 108, 105,
                    99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 109, 97,
                    114, 107, 108, 111, 103, 105, 99, 46, 115, 101, 113, 117,
                    101, 110, 99, 101 },
            acceptBasic = { 116, 101, 120, 116, 47, 104, 116, 109, 108, 44, 32,
                    116, 101, 120, 116, 47, 120, 109, 108, 44, 32, 105, 109, 97,
                    103, 101, 47, 103, 105, 102, 44, 32, 105, 109, 97, 103, 101,
                    47, 106, 112, 101, 103 },
            userAgent = { 85, 115, 101, 114, 45, 65, 103, 101, 110, 116 },
            formEncoded = { 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110,
                    47, 120, 45, 119, 119, 119, 45, 102, 111, 114, 109, 45, 117,
                    114, 108, 101, 110, 99, 111, 100, 101, 100, 59, 32, 99, 104,
                    97, 114, 115, 101, 116, 61, 85, 84, 70, 45, 56 },
            host = { 72, 111, 115, 116 },
            connectionHeader = { 67, 111, 110, 110, 101, 99, 116, 105, 111,
                    110 },
            keepAlive = { 75, 101, 101, 112, 45, 65, 108, 105, 118, 101 },

            evalPath = { 47, 101, 118, 97, 108 },
            insertPath = { 47, 105, 110, 115, 101, 114, 116 },
            invokePath = { 47, 105, 110, 118, 111, 107, 101 },
            xquery = { 120, 113, 117, 101, 114, 121 },
            module = { 109, 111, 100, 117, 108, 101 },

            conformancePath = { 37, 50, 70, 120, 113, 106, 45, 99, 111, 110,
                    102, 111, 114, 109, 97, 110, 99, 101, 46, 120, 113, 121 },
            xsString = { 120, 115, 37, 51, 65, 115, 116, 114, 105, 110, 103 },
            evn0 = { 101, 118, 110, 48 },
            evl0 = { 101, 118, 108, 48 },
            evt0 = { 101, 118, 116, 48 },
            evv0 = { 101, 118, 118, 48 },

            // 0D0A
            crlf = { (byte) 13, (byte) 10 },

            // Frequently used constant values
            empty = new byte[0],

            // Transaction-related
            sessionIdHeader = { 83, 101, 115, 115, 105, 111, 110, 73, 68 },
            txnModeHeader = { 84, 120, 110, 77, 111, 100, 101 },
            txnIdHeader = { 84, 120, 110, 73, 68 },
            update = { 117, 112, 100, 97, 116, 101 },
            query = { 113, 117, 101, 114, 121 },
            auto = { 97, 117, 116, 111 };

    /**
     * Charset.forName throws for unknown names, but UTF-8 is a charset the Java platform always
     * provides, so this initializer cannot fail.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
