package net.dravitix.marklogic.bin;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One channel of NioClient: the parser that reads it, the request it answers (null while the
 * channel is idle) and the request bytes still to write. Only the selector thread touches it.
 */
class HttpConnection {
    final SocketChannel channel;
    final InetSocketAddress address;
    final HttpResponseParser parser;
    SendRequest request;
    ByteBuffer out;
    /** Whether any byte of the answer to request has arrived. */
    boolean received;
    long idleUntil;

    HttpConnection(NioClient client, SocketChannel channel, InetSocketAddress address) {
        this.channel = channel;
        this.address = address;
        this.parser = HttpResponseParser.create(client, channel);
    }
}
