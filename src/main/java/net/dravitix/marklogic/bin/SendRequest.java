package net.dravitix.marklogic.bin;

import java.net.InetSocketAddress;

/**
 * A queued request: the form, where it goes and who handles the answer. The response parser
 * sends it again after a 401.
 */
public class SendRequest {
    final UrlEncodedForm request;
    final InetSocketAddress address;
    final HttpResponseHandler handler;

    SendRequest(UrlEncodedForm request, InetSocketAddress address, HttpResponseHandler handler) {
        this.request = request;
        this.address = address;
        this.handler = handler;
    }
}
