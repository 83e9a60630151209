/*
 * A ClientException subtype built from a message and a vendor code.
 */
package net.dravitix.marklogic.bin;

public class ClientRequestException extends ClientException {
    public ClientRequestException(final String message, final String vendorCode) {
        super(message, vendorCode);
    }
}
