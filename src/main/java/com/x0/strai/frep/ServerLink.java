package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's link to the helper server, one request and its reply per write. Mode 1 (legacy) goes
 * through the input and output FIFOs in the bin dir, mode 2 (rooted) through a local socket, and
 * mode 3 through TCP to StrServ, the helper started through ADB, with the inet key ahead of each
 * request.
 */
public class ServerLink {
    // StrServ's address and buffer size; the system properties strserv.host and strserv.port
    // point the link elsewhere, as they do StrServ
    private static final String INET_HOST = "127.0.0.1";
    private static final int INET_PORT = 6222;
    private static final int BUFFER_SIZE = 65572;
    private static final String SOCKET_NAME = "strserv";

    private static ServerLink instance = null;

    private final int mode;
    private final String binDir;
    private TcpExchange inet = null;
    private LocalSocketClient local = null;
    private byte[] readBuffer = null;

    private ServerLink(int mode, String binDir, byte[] inetKey) {
        this.mode = mode;
        this.binDir = binDir;
        if (mode == 3) {
            inet = new TcpExchange(System.getProperty("strserv.host", INET_HOST),
                    Integer.getInteger("strserv.port", INET_PORT), BUFFER_SIZE, inetKey);
        } else if (mode == 2) {
            local = new LocalSocketClient(SOCKET_NAME, BUFFER_SIZE);
        }
    }

    /**
     * 1 for the legacy FIFOs, 2 for a rooted server's local socket, 3 for TCP with the inet key.
     */
    static int getModeFor(boolean rootLocal, boolean rooted) {
        if (rootLocal)
            return 1;
        return rooted ? 2 : 3;
    }

    // the same choice MainActivity makes from its settings
    private static int modeFor(Context context, boolean rooted) {
        SharedPreferences prefs = context.getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
        return getModeFor(ServerUtil.isConnectionEnabled(prefs, Shell.isSelinuxEnforcing(),
                Build.VERSION.SDK_INT < 24, rooted), rooted);
    }

    static ServerLink createInstance(Context context, String binDir, boolean rooted, byte[] inetKey) {
        instance = new ServerLink(modeFor(context, rooted), binDir, inetKey);
        return instance;
    }

    static ServerLink getInstance(Context context, String binDir, boolean rooted, byte[] inetKey) {
        if (instance == null)
            return createInstance(context, binDir, rooted, inetKey);
        return instance;
    }

    /**
     * Makes a new link when the settings now call for another mode.
     */
    static ServerLink getInstanceForMode(Context context, String binDir, boolean rooted, byte[] inetKey) {
        if (instance == null || instance.mode != modeFor(context, rooted))
            return createInstance(context, binDir, rooted, inetKey);
        return instance;
    }

    static String getInputPath(String dir) {
        return dir + "/input";
    }

    static String getOutputPath(String dir) {
        return dir + "/output";
    }

    int getMode() {
        return mode;
    }

    void updateKey(byte[] inetKey) {
        if (inet != null)
            inet.setHeader(inetKey);
    }

    /**
     * Sends one request; the reply is kept for takeReadBuffer. Returns the reply's length, 0 or
     * less on failure.
     */
    int write(byte[] request) {
        return writeTagged(request[0], request);
    }

    int writeText(String text) {
        return write(text.getBytes());
    }

    /**
     * Sends the request with its first byte replaced by tag.
     */
    int writeTagged(byte tag, byte[] request) {
        readBuffer = new byte[BUFFER_SIZE];
        if (inet != null)
            return inet.transmitTagged(tag, request, readBuffer);
        if (local != null)
            return local.transmitTagged(tag, request, readBuffer);
        byte first = request[0];
        request[0] = tag;
        int ret = exchangeFifo(request, readBuffer);
        request[0] = first;
        return ret;
    }

    private int exchangeFifo(byte[] request, byte[] response) {
        int ret = 0;
        try {
            FileOutputStream out = new FileOutputStream(getInputPath(binDir));
            out.write(request);
            out.close();
            FileInputStream in = new FileInputStream(getOutputPath(binDir));
            for (int n; ret < response.length && (n = in.read(response, ret, response.length - ret)) > 0; )
                ret += n;
            in.close();
        } catch (IOException e) {
            return -1;
        }
        return ret;
    }

    /**
     * The reply to the last write, zeros when it failed.
     */
    byte[] takeReadBuffer() {
        return readBuffer;
    }
}
