package net.dravitix.marklogic.bin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The HTTP client all connections share. One selector thread (run) opens the channels, writes the
 * requests and hands what it reads to one HttpResponseParser per channel, which parses on a
 * thread of its own. Other threads only queue work for the selector thread. A channel whose
 * response is complete is kept per address for the next request until the Keep-Alive timeout or
 * until the server closes it; a channel still answering never gets another request (a new one
 * is opened).
 */
public class NioClient implements Runnable {

    static final Logger LOGGER = Logger.getLogger(NioClient.class.getName());

    static {
        // The parser logs every header line at INFO: quiet unless the logging configuration
        // names a level for this logger.
        if (LogManager.getLogManager().getProperty(LOGGER.getName() + ".level") == null) {
            LOGGER.setLevel(Level.WARNING);
        }
    }

    private static final int BUFFER_SIZE = 64 * 1024;

    private static final byte[] POST = bytes("POST "),
            CRLF = ProtocolBytes.crlf, AUTHORIZATION = bytes("Authorization"),
            CONTENT_LENGTH = bytes("Content-Length");

    private final Selector selector;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Idle channels per address, most recently used first; selector thread only. */
    private final Map<InetSocketAddress, Deque<HttpConnection>> idle = new HashMap<>();
    private final Map<InetSocketAddress, Authenticator> authenticators = new ConcurrentHashMap<>();
    private volatile boolean running = false;
    private byte[] httpVersion;

    public NioClient() throws IOException {
        selector = Selector.open();
    }

    /**
     * The protocol version that ends the request line.
     */
    public void setHttpVersion(byte[] version) {
        httpVersion = version;
    }

    /**
     * Queues the form for the selector thread. The handler gets the response, or onError when
     * the exchange fails before any byte of it arrives.
     */
    public void sendRequest(UrlEncodedForm form, InetSocketAddress address, HttpResponseHandler handler) {
        SendRequest request = new SendRequest(form, address, handler);
        execute(() -> send(request));
    }

    /**
     * Called by the parser when a response is complete: the channel is closed, or kept idle for
     * keepAliveTimeout seconds (-1: until the server closes it).
     */
    public void responseCompleted(SocketChannel channel, boolean connectionClose, InetSocketAddress address,
            long keepAliveTimeout) {
        execute(() -> completed(channel, connectionClose, keepAliveTimeout));
    }

    public void setAuthenticator(InetSocketAddress address, Authenticator authenticator) {
        authenticators.put(address, authenticator);
    }

    /**
     * Pauses (false) or resumes (true) reading from the channel; ignored while a request is still
     * being written on it.
     */
    public void setInterest(SocketChannel channel, boolean read) {
        execute(() -> {
            SelectionKey key = channel.keyFor(selector);
            if (key != null && key.isValid() && !((HttpConnection) key.attachment()).out.hasRemaining()) {
                key.interestOps(read ? SelectionKey.OP_READ : 0);
            }
        });
    }

    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    public boolean isOpen() {
        return selector.isOpen();
    }

    public boolean isRunning() {
        return running;
    }

    static void writeFully(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    private void execute(Runnable task) {
        tasks.add(task);
        selector.wakeup();
    }

    public void run() {
        running = true;
        ByteBuffer in = ByteBuffer.allocate(BUFFER_SIZE);
        while (true) {
            try {
                step(in);
            } catch (IOException | RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "selector loop", ex);
            }
        }
    }

    /**
     * One round of the selector loop: queued work, ready channels, expired idle channels.
     */
    private void step(ByteBuffer in) throws IOException {
        selector.select(1000);
        for (Runnable task; (task = tasks.poll()) != null;) {
            task.run();
        }
        long now = System.currentTimeMillis();
        for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
            SelectionKey key = it.next();
            it.remove();
            HttpConnection c = (HttpConnection) key.attachment();
            try {
                if (key.isConnectable()) {
                    c.channel.finishConnect();
                    key.interestOps(SelectionKey.OP_WRITE);
                } else if (key.isWritable()) {
                    c.channel.write(c.out);
                    if (!c.out.hasRemaining()) {
                        key.interestOps(SelectionKey.OP_READ);
                    }
                } else if (key.isReadable()) {
                    in.clear();
                    int n = c.channel.read(in);
                    if (n < 0) {
                        throw new EOFException("connection closed by " + c.address);
                    }
                    in.flip();
                    c.received = true;
                    c.parser.handleData(in, 0, n);
                }
            } catch (Exception ex) {
                close(c, ex);
            }
        }
        for (Deque<HttpConnection> channels : idle.values()) {
            for (Iterator<HttpConnection> it = channels.iterator(); it.hasNext();) {
                HttpConnection c = it.next();
                if (c.idleUntil < now) {
                    it.remove();
                    close(c, null);
                }
            }
        }
    }

    private void send(SendRequest r) {
        Deque<HttpConnection> channels = idle.get(r.address);
        HttpConnection c = channels == null ? null : channels.poll();
        try {
            if (c == null) {
                c = new HttpConnection(this, SocketChannel.open(), r.address);
                c.channel.configureBlocking(false);
                c.channel.register(selector, 0, c);
                HttpResponseParser p = c.parser;
                Thread parser = new Thread(p, "xqj-http-parser");
                parser.setDaemon(true);
                // what a handler throws on the parser thread goes to the handler waiting for the response
                parser.setUncaughtExceptionHandler((t, ex) -> {
                    if (p.getResponseHandler() != null) p.getResponseHandler().onError(ex);
                });
                parser.start();
                c.channel.connect(r.address);
            }
            c.request = r;
            c.received = false;
            c.parser.setHttpRequest(r);
            c.parser.setHttpResponseHandler(r.handler);
            c.out = format(r);
            c.channel.keyFor(selector).interestOps(
                    c.channel.isConnected() ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT);
        } catch (Exception ex) {
            if (c == null) {
                r.handler.onError(ex);
            } else {
                c.request = r;
                c.received = false;
                close(c, ex);
            }
        }
    }

    private void completed(SocketChannel channel, boolean connectionClose, long keepAliveTimeout) {
        SelectionKey key = channel.keyFor(selector);
        if (key == null || !key.isValid()) {
            return; // closed already
        }
        HttpConnection c = (HttpConnection) key.attachment();
        c.request = null;
        if (connectionClose) {
            close(c, null);
        } else {
            c.idleUntil = keepAliveTimeout < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + keepAliveTimeout * 1000;
            idle.computeIfAbsent(c.address, a -> new ArrayDeque<>()).push(c);
        }
    }

    /**
     * Closes the channel and ends its parser. A request with no answer yet fails through its
     * handler's onError; a partly read answer is finished by the parser.
     */
    private void close(HttpConnection c, Exception cause) {
        if (cause != null) {
            LOGGER.log(Level.FINE, "closing " + c.channel, cause);
        }
        try {
            c.channel.close();
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "close failed", ex);
        }
        Deque<HttpConnection> channels = idle.get(c.address);
        if (channels != null) {
            channels.remove(c);
        }
        SendRequest r = c.request;
        c.request = null;
        if (r != null && !c.received) {
            c.parser.resetState();
            r.handler.onError(cause);
        }
        c.parser.onConnectionClosed();
    }

    /**
     * The request line, the form's headers and cookies, Authorization when a challenge is stored
     * for the address, Content-Length and the body. Mode 2 sends the parts as the query string and
     * preamble, body and epilogue as the body; otherwise the url-encoded parts are the body.
     */
    private ByteBuffer format(SendRequest r) throws IOException {
        UrlEncodedForm form = r.request;
        ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        head.writeBytes(POST);
        head.writeBytes(form.getPath());
        if (form.getMode() == 2) {
            if (form.hasParts()) {
                head.write('?');
                form.writeTo(Channels.newChannel(head));
            }
            if (form.getPreamble() != null) {
                body.writeBytes(form.getPreamble());
            }
            writeFully(Channels.newChannel(body), form.getBody());
            if (form.getEpilogue() != null) {
                body.writeBytes(form.getEpilogue());
            }
        } else {
            form.writeTo(Channels.newChannel(body));
        }
        String uri = new String(head.toByteArray(), POST.length, head.size() - POST.length,
                StandardCharsets.ISO_8859_1);
        head.write(' ');
        head.writeBytes(httpVersion);
        head.writeBytes(CRLF);
        for (Object name : form.getHeaderNames()) {
            header(head, (byte[]) name, form.getHeader((byte[]) name));
        }
        if (!form.getCookieNames().isEmpty()) {
            head.writeBytes(ProtocolBytes.cookie);
            head.writeBytes(bytes(": "));
            for (Iterator<?> it = form.getCookieNames().iterator(); it.hasNext();) {
                byte[] name = (byte[]) it.next();
                head.writeBytes(name);
                head.write('=');
                head.writeBytes(form.getCookie(name));
                head.writeBytes(bytes(it.hasNext() ? "; " : "\r\n"));
            }
        }
        Authenticator auth = authenticators.get(r.address);
        if (auth != null) {
            header(head, AUTHORIZATION,
                    bytes(auth.answer("POST", uri, form.getUser(), form.getPassword())));
        }
        header(head, CONTENT_LENGTH, bytes(Integer.toString(body.size())));
        head.writeBytes(CRLF);
        body.writeTo(head);
        return ByteBuffer.wrap(head.toByteArray());
    }

    private static void header(ByteArrayOutputStream out, byte[] name, byte[] value) {
        out.writeBytes(name);
        out.write(':');
        out.write(' ');
        out.writeBytes(value);
        out.writeBytes(CRLF);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
