package device;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.x0.strai.frep.StrServ;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the helper server StrServ here, on the device stand-in under Robolectric with the device-side
 * recorder in front of it, until it quits; its key comes on stdin as "sign=KEY". The command line is
 * in the README; tests start it with start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class StrServHost {
    @Test
    public void serve() throws Exception {
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        start(RuntimeEnvironment.getApplication(), line.substring(line.indexOf('=') + 1).trim(),
                Integer.getInteger("strserv.port", 6222)).join();
    }

    /**
     * Starts StrServ with the key behind the device-side recorder (Recorder), which listens on a free
     * loopback port; the system properties strserv.host and strserv.port name it to the app's
     * ServerLink, StrServ's pid file is in the app's bin dir (strserv.pid). Returns StrServ's thread
     * once both listen. Its stdin is replaced: the caller puts System.in back after
     * StrServ.mainLooper has quit.
     */
    public static Thread start(Context context, String key) throws Exception {
        // as if started in the app's bin dir, where the launcher installed it
        System.setProperty("strserv.pid", new File(context.getExternalFilesDir(null), "strserv.pid").getPath());
        return start(context, key, freePort());
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    /** StrServ on a free port of its own, the recorder in front of it on port; the recorder stops with StrServ. */
    private static Thread start(Context context, String key, int port) throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int helperPort = freePort();
        System.setProperty("strserv.host", host);
        System.setProperty("strserv.port", String.valueOf(helperPort));
        DeviceStandIn.injected.clear();
        DeviceStandIn.touchscreen.clear();
        DeviceStandIn.plugIn(context);
        System.setIn(new ByteArrayInputStream(("sign=" + key + "\n").getBytes()));
        Thread helper = new Thread(() -> StrServ.main(new String[0]));
        helper.start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket(host, helperPort)) {
                break;
            } catch (IOException e) {
                assertTrue("helper is not listening", System.currentTimeMillis() < end);
            }
        }
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> new Recorder(context, key, host, helperPort).serve(front)).start();
        new Thread(() -> {
            try {
                helper.join();
                front.close();
            } catch (Exception e) {
                // left running
            }
        }).start();
        System.setProperty("strserv.port", String.valueOf(port));
        return helper;
    }
}
