package net.dravitix.marklogic.bin;

import java.util.HexFormat;

/**
 * Hex text for byte arrays, such as the ids of an Xid.
 */
public class HexFormatter {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Two upper-case hex digits per byte: {0x0a, (byte) 0xff} gives "0AFF".
     */
    public static String toHex(byte[] bytes) {
        return HEX.formatHex(bytes);
    }
}
