/*
 * Sends a request over a new TCP connection, prefixed by an optional fixed header, and reads back
 * a reply capped at timeout bytes. Each public call runs connect, exchange and disconnect in order
 * on the calling thread. When called from the main looper thread, that round runs instead on a new
 * worker thread, and the caller waits for it to finish. Sockets are held per thread, so all three
 * steps must run on one thread to see the same socket, while the header and the failed flag are
 * shared by all threads.
 */
package com.x0.strai.frep;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TcpExchange {
    private byte[] header = null;
    private String host = null;
    private int port = 0;
    // each thread's round trip its own socket: a request from another thread (the launcher's stop)
    // goes out while a play's request waits for its reply
    private final ThreadLocal<Socket> sockets = new ThreadLocal<Socket>();
    private int timeout = 0;
    private boolean failed = false;

    public TcpExchange(
            String host, int port, int timeout, byte[] header) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        setHeader(header);
    }

    /**
     * Writes header then request, half-closes output, and reads into response starting at offset
     * 0. Returns -1 for missing buffers or an I/O error, 0 if this thread has no connected socket,
     * and otherwise the number of bytes received.
     */
    private int exchange(byte[] request, byte[] response) {
        if (request == null || request.length == 0 ||
                response == null || response.length == 0) {
            return -1;
        }
        int ret = 0;
        Socket socket = sockets.get();
        if (socket == null || !socket.isConnected()) {
            return ret;
        }
        try {
            OutputStream sockos = socket.getOutputStream();
            if (header != null && header.length > 0) {
                sockos.write(header);
            }
            sockos.write(request);
            sockos.flush();
            // Half-closing output marks the end of the request so the peer can reply on the same
            // connection.
            socket.shutdownOutput();
            InputStream sockis = socket.getInputStream();
            while (true) {
                // Reads until end of stream or until timeout bytes (at most the buffer's length) have arrived in total.
                int rcvd = sockis.read(
                        response, ret, Math.min(timeout, response.length) - ret);
                if (rcvd < 0) {
                    break;
                }
                ret += rcvd;
                if (ret >= timeout || ret >= response.length) {
                    break;
                }
            }
        } catch (IOException e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * True only when the calling thread's looper is the main looper; a thread without a looper
     * counts as not main.
     */
    protected static boolean isMainThread() {
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Creates and stores this thread's socket on first use. Any exception from building the
     * address or connecting sets failed and returns false.
     */
    private boolean connect() {
        Socket socket = sockets.get();
        try {
            if (socket == null) {
                socket = new Socket();
                sockets.set(socket);
            }
            if (socket.isConnected()) {
                return true;
            }
            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket.connect(addr);
            socket.setReceiveBufferSize(timeout);
            socket.setSendBufferSize(timeout);
            // failed is one flag for all threads, so it reflects whichever thread last connected
            // or closed.
            failed = false;
        } catch (Exception e) {
            failed = true;
            return false;
        }
        return true;
    }

    private void disconnect() {
        Socket socket = sockets.get();
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            failed = true;
        }
        // Removing the entry lets this thread's next connect build a fresh socket.
        sockets.remove();
    }

    public int transmitTagged(final byte header, final byte[] request, final byte[] response) {
        int ret = -1;
        if (request == null || request.length == 0 ||
                response == null || response.length == 0) {
            return ret;
        }
        // The original first byte is restored only after the round trip has ended, on both the
        // worker path and the direct path.
        final byte xheader = request[0];
        request[0] = header;
        // From the main thread the round trip runs on a new thread. join(0) waits with no time
        // limit, so the call still blocks until the reply is read. The one-element array carries
        // the worker's result back to the caller.
        if (isMainThread()) {
            final int[] result = { -1 };
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = connect();
                    if (ok) {
                        result[0] = exchange(request, response);
                    }
                    disconnect();
                }
            });
            t.start();
            try {
                t.join(0);
            } catch (InterruptedException e) {
                result[0] = -1;
            }
            request[0] = xheader;
            return result[0];
        }
        boolean ok = connect();
        if (ok) {
            ret = exchange(request, response);
        }
        disconnect();
        request[0] = xheader;
        return ret;
    }

    public int transmit(final byte[] request, final byte[] response) {
        if (isMainThread()) {
            final int[] result = { -1 };
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = connect();
                    if (ok) {
                        result[0] = exchange(request, response);
                    }
                    disconnect();
                }
            });
            t.start();
            try {
                t.join(0);
            } catch (InterruptedException e) {
                result[0] = -1;
            }
            return result[0];
        }
        int ret = -1;
        boolean ok = connect();
        if (ok) {
            ret = exchange(request, response);
        }
        disconnect();
        return ret;
    }

    /**
     * Keeps the given array itself, not a copy, and skips the assignment when the contents already
     * match.
     */
    void setHeader(byte [] aheader) {
        if (Arrays.equals(header, aheader)) {
            return;
        }
        header = aheader;
    }

    public boolean isFailed() {
        return failed;
    }
}
