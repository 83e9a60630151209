/*
 * A DriverException subtype built from a message and a vendor code.
 */
package net.dravitix.marklogic.bin;

public class ClientException extends DriverException {
    public ClientException(final String message, final String vendorCode) {
        super(message, vendorCode);
    }
}
