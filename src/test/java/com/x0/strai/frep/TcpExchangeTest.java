package com.x0.strai.frep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpExchangeTest {
    /** The key goes ahead of the request, the tag replaces byte 0 on the wire only, the reply is read to its end. */
    @Test
    public void taggedRequestCarriesKeyAndTag() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    for (int b; (b = in.read()) >= 0; ) received.write(b);
                    s.getOutputStream().write(new byte[] { 'o', 'k', '!' });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            peer.start();
            TcpExchange link = new TcpExchange(server.getInetAddress().getHostAddress(), server.getLocalPort(), 64,
                    new byte[] { 'K', 'E', 'Y' });
            byte[] request = { 'x', 1, 2 };
            byte[] response = new byte[64];
            assertEquals(3, link.transmitTagged((byte) 'V', request, response));
            peer.join();
            assertArrayEquals(new byte[] { 'K', 'E', 'Y', 'V', 1, 2 }, received.toByteArray());
            assertEquals('x', request[0]);
            assertEquals('!', response[2]);
        }
    }

    @Test
    public void refusedConnectionReportsFailure() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        TcpExchange link = new TcpExchange(InetAddress.getLoopbackAddress().getHostAddress(), port, 64, null);
        assertEquals(-1, link.transmitTagged((byte) 'V', new byte[] { 0 }, new byte[64]));
        assertEquals(true, link.isFailed());
    }
}
