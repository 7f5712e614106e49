package com.x0.strai.frep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The helper "strserv" the app bundles in its assets, read through the app's class loader (assets/
 * is part of the package). It is a shell script (see README), so it serves every ABI and SDK level.
 */
public class NativeLibUtil {
    private static final String ASSET = "assets/strserv";

    private static InputStream open() {
        return NativeLibUtil.class.getClassLoader().getResourceAsStream(ASSET);
    }

    /**
     * Fills abis with the device's ABIs that have a bundled helper (each once, in the device's
     * order of preference) and returns their count.
     */
    public static int filterAbis(ArrayList<String> abis, String[] supportedAbis, int sdkInt) {
        abis.clear();
        if (supportedAbis != null) {
            for (String abi : supportedAbis) {
                if (abi != null && abi.length() > 0 && !abis.contains(abi))
                    abis.add(abi);
            }
        }
        return abis.size();
    }

    /** The device's preferred ABI that has a bundled helper, or null. */
    public static String pickAbi(String[] supportedAbis, int sdkInt) {
        ArrayList<String> abis = new ArrayList<String>();
        return filterAbis(abis, supportedAbis, sdkInt) > 0 ? abis.get(0) : null;
    }

    /** The bundled helper's size in bytes, -1 when it is missing. */
    public static long getLibSize(String abi, int sdkInt) {
        long size = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = open()) {
            if (in == null)
                return -1;
            for (int n; (n = in.read(buf)) > 0; )
                size += n;
        } catch (IOException e) {
            return -1;
        }
        return size;
    }

    /** The bundled helper's md5 in hex, or null (no check) when it can't be read. */
    public static String getLibChecksum(String abi, int sdkInt) {
        byte[] buf = new byte[8192];
        try (InputStream in = open()) {
            if (in == null)
                return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0; )
                bytes.write(buf, 0, n);
            return AndroidUtils.md5Hex(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Writes the bundled helper to target; false when it can't. */
    public static boolean extractLib(File target, String abi, int sdkInt) {
        byte[] buf = new byte[8192];
        try (InputStream in = open()) {
            if (in == null)
                return false;
            try (OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
