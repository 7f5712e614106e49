/*
 * Sends one request over an Android local socket and reads back a reply of bounded size,
 * connecting for each call and closing afterwards. exchange and transmitTagged run connect,
 * transmit and disconnect in that order; transmit on its own needs a prior connect, or it returns
 * 0. The timeout value serves both as the size of the socket buffers and as the cap on reply bytes
 * read. The failed flag records whether the last connect or close threw.
 */
package com.x0.strai.frep;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalSocketClient {
    private String path;
    private LocalSocketAddress.Namespace namespace;
    private LocalSocket socket = null;
    private int timeout = 0;
    private boolean failed = false;

    public LocalSocketClient(String path, int timeout) {
        this(path, LocalSocketAddress.Namespace.ABSTRACT, timeout);
    }

    public LocalSocketClient(String path,
            LocalSocketAddress.Namespace namespace, int timeout) {
        this.path = path;
        this.namespace = namespace;
        this.timeout = timeout;
    }

    /**
     * Puts header into the request's first byte for one full connect-transmit-disconnect round,
     * then restores the caller's byte, so the array comes back unchanged. Returns -1 on empty
     * arrays or a failed connect.
     */
    public int transmitTagged(
            byte header, byte[] request, byte[] response) {
        int ret = -1;
        if (request == null || request.length == 0 ||
                response == null || response.length == 0) {
            return ret;
        }
        byte xheader = request[0];
        request[0] = header;
        boolean ok = connect();
        if (ok) {
            ret = transmit(request, response);
        }
        disconnect();
        request[0] = xheader;
        return ret;
    }

    public int transmit(byte[] request, byte[] response) {
        if (request == null || request.length == 0 ||
                response == null || response.length == 0) {
            return  -1;
        }
        // The result is -1 for missing buffers, 0 when no socket is connected, and otherwise the
        // count of reply bytes, or -1 if an I/O error occurs.
        int ret = 0;
        if (socket == null || !socket.isConnected()) {
            return ret;
        }
        try {
            OutputStream sockos = socket.getOutputStream();
            sockos.write(request);
            sockos.flush();
            // Shutting down output marks the end of the request so the peer can answer, while the
            // input side stays open for the reply.
            socket.shutdownOutput();

            InputStream sockis = socket.getInputStream();
            while (true) {
                // Each read asks only for the room left below min(timeout, response.length). With
                // a timeout of 4096 and a 1024-byte buffer, reading stops at 1024 bytes or at end
                // of stream.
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
            socket.shutdownInput();
        } catch (IOException e) {
            ret = -1;
        }
        return ret;
    }

    public boolean isFailed() {
        return failed;
    }

    public int exchange(byte[] request, byte[] response) {
        int ret = -1;
        boolean ok = connect();
        if (ok) {
            ret = transmit(request, response);
        }
        disconnect();
        return ret;
    }

    /**
     * Reuses a socket that is already connected. Otherwise it connects and sizes both buffers to
     * timeout. It clears failed on success and sets it on any IOException.
     */
    public boolean connect() {
        try {
            if (socket == null) {
                socket = new LocalSocket();
            }
            if (socket.isConnected()) {
                return true;
            }
            LocalSocketAddress addr = (new LocalSocketAddress(
                    path, namespace));
            socket.connect(addr);
            socket.setReceiveBufferSize(timeout);
            socket.setSendBufferSize(timeout);
            failed = false;
        } catch (IOException e) {
            failed = true;
            return false;
        }
        return true;
    }

    public void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            failed = true;
        }
        // Dropping the reference makes the next connect create a new LocalSocket instead of
        // reusing the closed one.
        socket = null;
    }
}
