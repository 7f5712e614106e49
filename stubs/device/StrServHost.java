package device;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.x0.strai.frep.StrServ;

import java.io.ByteArrayInputStream;
import java.io.File;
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
 * Runs the helper server StrServ here, on the device stand-in under Robolectric, until it quits; its
 * key comes on stdin as "sign=KEY". The command line is in the README; tests start it with start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class StrServHost {
    @Test
    public void serve() throws InterruptedException {
        DeviceStandIn.plugIn(RuntimeEnvironment.getApplication());
        // StrServ makes its own Looper, so it needs a thread without one
        Thread server = new Thread(() -> StrServ.main(new String[0]));
        server.start();
        server.join();
    }

    /**
     * Starts StrServ with the key on a free loopback port, which the system properties strserv.host
     * and strserv.port name to it and to the app's ServerLink, its pid file in the app's bin dir
     * (strserv.pid); returns its thread once it listens.
     * Its stdin is replaced: the caller puts System.in back after StrServ.mainLooper has quit.
     */
    public static Thread start(Context context, String key) throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        System.setProperty("strserv.host", host);
        System.setProperty("strserv.port", String.valueOf(port));
        // as if started in the app's bin dir, where the launcher installed it
        System.setProperty("strserv.pid", new File(context.getExternalFilesDir(null), "strserv.pid").getPath());
        DeviceStandIn.injected.clear();
        DeviceStandIn.plugIn(context);
        System.setIn(new ByteArrayInputStream(("sign=" + key + "\n").getBytes()));
        Thread helper = new Thread(() -> StrServ.main(new String[0]));
        helper.start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket(host, port)) {
                return helper;
            } catch (IOException e) {
                assertTrue("helper is not listening", System.currentTimeMillis() < end);
            }
        }
    }
}
