package device;

import com.x0.strai.frep.StrServ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the helper server StrServ here, on the device stand-in under Robolectric, until it quits; its
 * key comes on stdin as "sign=KEY". The command line is in the README.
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
}
