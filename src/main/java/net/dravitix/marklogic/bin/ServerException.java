/*
 * A DriverException subtype built from a message and a vendor code.
 */
package net.dravitix.marklogic.bin;

public class ServerException extends DriverException {
    public ServerException(final String message, final String vendorCode) {
        super(message, vendorCode);
    }
}
