/*
 * Keeps the session ID, transaction ID and transaction mode parsed from response header bytes,
 * with flags marking whether each ID is present. parseHeader routes a header by its name prefix to
 * a parser that reads the value at a fixed offset after the name. A mode change sets a flag that
 * stays set until setTransactionModeChanged clears it.
 */
package net.dravitix.marklogic.bin;

import java.util.Arrays;

/**
 * Holds session and transaction state read from the server's response headers.
 */
public class SessionState
        implements Cloneable {
    /**
     * Fixed 16-byte storage; hasSessionId decides whether getSessionId exposes it.
     */
    private byte[] sessionId = new byte[16];
    private boolean hasSessionId = false;
    /**
     * Starts as the shared auto array; modes are compared by reference.
     */
    private byte[] transactionMode = ProtocolBytes.auto;
    private boolean transactionModeChanged = false;
    private byte[] transactionId = new byte[16];
    private boolean hasTransactionId = false;
    private boolean trackingEnabled = false;

    //Accessors
    public byte[] getTransactionId() {
        // Returns the held array itself, not a copy, when an ID is present, and null otherwise.
        return hasTransactionId() ? transactionId : null;
    }

    public byte[] getTransactionMode() {
        return transactionMode;
    }

    public byte[] getSessionId() {
        return hasSessionId ? sessionId : null;
    }

    public boolean hasSessionId() {
        return hasSessionId;
    }

    public boolean hasTransactionId() {
        return hasTransactionId;
    }

    public boolean isTransactionModeChanged() {
        return transactionModeChanged;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean newEnabled) {
        trackingEnabled = newEnabled;
    }

    /**
     * Clears tracking and both ID flags; the ID bytes, the mode and the changed flag are kept.
     */
    public void reset() {
        trackingEnabled = false;
        hasTransactionId = false;
        hasSessionId = false;
    }

    public void setTransactionModeChanged(boolean newChanged) {
        transactionModeChanged = newChanged;
    }

    public void parseHeader(byte[] header, int position, int length) {
        // Each value offset is the header name's length plus one byte: 9 + 1 = 10, 7 + 1 = 8 and 5
        // + 1 = 6.
        if (Messages.startsWith(header, ProtocolBytes.sessionIdHeader)) {
            parseSessionId(header, 10, header.length);
        }
        else if (Messages.startsWith(header, ProtocolBytes.txnModeHeader)) {
            parseTxnMode(header, 8, header.length);
        }
        else if (Messages.startsWith(header, ProtocolBytes.txnIdHeader)) {
            parseTxnId(header, 6, header.length);
        }
    }

    /*
     * Set the transaction mode and mark it as changed if it differs.
     */
    public void setTransactionMode(byte[] newTransactionMode) {
        final byte[] oldTransactionMode = transactionMode;
        transactionMode = newTransactionMode;

        // This is a reference comparison, so an array with the same bytes but a different instance
        // still counts as a change.
        if (oldTransactionMode != transactionMode) {
            transactionModeChanged = true;
        }
    }

    /*
     * The mode is recognised by the first byte of the header value.
     */
    private void parseTxnMode(byte[] header, int offset, int valueLength) {
        final byte[] oldTransactionMode = transactionMode;
        // Any other first byte leaves the mode as it was and sets no flag.
        switch (header[offset]) {
            case 'a':
                transactionMode = ProtocolBytes.auto;
                break;

            case 'q':
                transactionMode = ProtocolBytes.query;
                break;

            case 'u':
                transactionMode = ProtocolBytes.update;
                break;
        }

        if (oldTransactionMode != transactionMode) {
            transactionModeChanged = true;
        }
    }

    /*
     * Copies the 16-byte session ID that follows the header name.
     */
    private void parseSessionId(byte[] header, int offset, int valueLength) {
        // Exactly 16 bytes are copied, so a header shorter than offset + 16 throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(header, offset, sessionId, 0,
                16);
        hasSessionId = true;
    }

    private boolean isNullValue(byte[] header, int offset) {
        // Matches the four bytes n, u, l, l at the start of the value; a header with fewer than
        // four bytes there throws ArrayIndexOutOfBoundsException.
        return ((header[offset] == 'n') && (header[offset + 1] == 'u')
                && (header[offset + 2] == 'l') && (header[offset + 3] == 'l'));
    }

    private void parseTxnId(byte[] header, int offset, int valueLength) {
        // A null value clears hasTransactionId but leaves the old ID bytes in place, where
        // getTransactionId hides them.
        if (!isNullValue(header, offset)) {
            System.arraycopy(header, offset, transactionId, 0,
                    16);
            hasTransactionId = true;
        }
        else {
            hasTransactionId = false;
        }
    }

    @Override
    public Object clone() {
        SessionState newState = null;
        try {
            newState = (SessionState) super.clone();
        } catch (final CloneNotSupportedException e) {
            // Cannot happen.
            throw new RuntimeException(e);
        }

        // The ID arrays are copied so parsing into the clone cannot touch the original, while
        // transactionMode is shared by reference.
        newState.sessionId = Arrays.copyOfRange(sessionId, 0,
                sessionId.length);
        newState.transactionId = Arrays.copyOfRange(transactionId, 0,
                transactionId.length);

        return newState;
    }
}
