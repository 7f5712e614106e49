package device;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.x0.strai.frep.DeviceDb;
import com.x0.strai.frep.EffectBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the helper's device-side recorder, which this project does not hold: it records what
 * the stand-in's touchscreen registers (DeviceStandIn.touch) and knows the device's input devices.
 * It listens where the app's link connects, in front of StrServ: of the requests with the key, "d"
 * alone gets the device table (a 'd' packet of the input devices, in slots 1, 2, ...), "G" the next
 * gesture the touchscreen registers, in device units (type 4 when another is already registered,
 * which "0" then gets; an empty 's' when none comes in time). Every other request goes on to StrServ
 * and its reply back.
 */
public class Recorder {
    private static final int WAIT_MS = 10000, GAP_MS = 500;

    private final Context context;
    private final byte[] key;
    private final String host;
    private final int helperPort;

    Recorder(Context context, String key, String host, int helperPort) {
        this.context = context;
        this.key = key.getBytes();
        this.host = host;
        this.helperPort = helperPort;
    }

    /** Answers on server, each request on its own thread, until server is closed. */
    void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> answer(client)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void answer(Socket client) {
        try (Socket c = client) {
            byte[] request = readAll(c.getInputStream());
            byte command = request.length == key.length + 1 && Arrays.equals(key, Arrays.copyOf(request, key.length))
                    ? request[key.length] : 0;
            byte[] reply;
            if (command == 'd')
                reply = deviceTable();
            else if (command == 'G' || command == '0')
                reply = gesture(command == 'G' ? WAIT_MS : 0);
            else
                reply = forward(request);
            c.getOutputStream().write(reply);
        } catch (IOException | InterruptedException e) {
            // the app went away
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }

    private byte[] forward(byte[] request) throws IOException {
        try (Socket helper = new Socket(host, helperPort)) {
            helper.getOutputStream().write(request);
            helper.shutdownOutput();
            return readAll(helper.getInputStream());
        }
    }

    /** The input devices, as the device's input service lists them, each as DeviceDb's entry. */
    private byte[] deviceTable() {
        ArrayList<DeviceDb.DeviceEntry> table = new ArrayList<DeviceDb.DeviceEntry>();
        InputManager inputManager = context.getSystemService(InputManager.class);
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            DeviceDb.DeviceEntry entry = new DeviceDb.DeviceEntry();
            entry.path = "/dev/input/event" + table.size();
            entry.name = device.getName();
            entry.vendor = device.getVendorId();
            entry.product = device.getProductId();
            // input classes: 1 keyboard, 4 touch, 16 multi-touch (the touchscreen reports slots)
            entry.deviceClass = (device.supportsSource(InputDevice.SOURCE_KEYBOARD) ? 1 : 0)
                    | (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN) ? 4 | 16 : 0);
            if (device.getMotionRange(MotionEvent.AXIS_X) != null) {
                entry.xLength = (int) device.getMotionRange(MotionEvent.AXIS_X).getMax();
                entry.yLength = (int) device.getMotionRange(MotionEvent.AXIS_Y).getMax();
            }
            table.add(entry);
        }
        byte[] packet = EffectBuffer.buildFromList(table);
        packet[0] = 'd';
        return packet;
    }

    /** The slot of an input device in the device table. */
    private int slotOf(int deviceId) {
        int[] ids = context.getSystemService(InputManager.class).getInputDeviceIds();
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == deviceId)
                return i + 1;
        return 0;
    }

    /**
     * The touchscreen's next gesture: its reports from a finger's touch to the sync after its lift,
     * and on while the next touch follows within GAP_MS (a double tap is one gesture). Waits up to ms
     * for the first report.
     */
    private byte[] gesture(long ms) throws InterruptedException {
        ArrayList<int[]> events = new ArrayList<int[]>();
        boolean lifting = false, lifted = false;
        for (int[] e; ; events.add(e)) {
            e = DeviceStandIn.touchscreen.pollFirst(events.isEmpty() ? ms : lifted ? GAP_MS : WAIT_MS, TimeUnit.MILLISECONDS);
            if (lifted && (e == null || e[3] != 47 || e[1] > GAP_MS)) {
                if (e != null)
                    DeviceStandIn.touchscreen.putFirst(e);
                break;
            }
            if (e == null)
                return new byte[]{'s'}; // none: a reply the app skips
            lifting = e[3] != 47 && (lifting || e[3] == 57 && e[4] == -1);
            lifted = lifting && e[2] == 0;
        }
        EffectBuffer packet = EffectBuffer.allocate(events.size());
        for (int i = 0; i < events.size(); i++) {
            int[] e = events.get(i);
            packet.writeEvent(i, (short) slotOf(e[0]), i == 0 ? 0 : e[1], (short) e[2], (short) e[3], e[4]);
        }
        byte[] data = packet.getData();
        if (!DeviceStandIn.touchscreen.isEmpty())
            data[0] = 'k'; // another follows
        return data;
    }
}
