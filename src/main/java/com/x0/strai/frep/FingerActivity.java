/*
 * Supplies the concrete behaviour MainActivity asks for: native-library ABI choice, checksum, size
 * and extraction are handed to NativeLibUtil, and FingerService is started and stopped from here.
 * The "frep" native library is loaded when the class is initialized, before any of these methods
 * can run.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class FingerActivity extends MainActivity {
    static {
        System.loadLibrary("frep");
    }

    @Override
    public int collectAbis(ArrayList<String> abis, String[] filter_abis, int abi_num) {
        return NativeLibUtil.filterAbis(abis, filter_abis, abi_num);
    }

    @Override
    public String getBinaryMd5(String name, int assetIndex) {
        return NativeLibUtil.getLibChecksum(name, assetIndex);
    }

    @Override
    public String pickCpuAbi(String[] abis, int abi_num) {
        return NativeLibUtil.pickAbi(abis, abi_num);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initService(Context context) {
        final Intent intent = new Intent(context, FingerService.class);
        // From API 26 a service started while the app may be in the background has to go through
        // startForegroundService, which then expects the service to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void openManager(Bundle savedInstanceState) {
        final Intent intent = new Intent(this, ManageFingerActivity.class);
        // Saved state travels as intent extras; if the manager is already in the task, CLEAR_TOP
        // closes the activities above it.
        if (savedInstanceState != null) {
            intent.putExtras(savedInstanceState);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean installBinary(File targetFile, String dir, int assetIndex) {
        return NativeLibUtil.extractLib(targetFile, dir, assetIndex);
    }

    @Override
    protected boolean copyFile(String src, String dst) {
        // Success only when the native call returns 0; any other value gives false.
        if (StrNative.createFifoJNI(src, dst) != 0) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean setRootEnabled(boolean onLauncher) {
        // True only when onLauncher is false.
        return !onLauncher;
    }

    @Override
    public long getBinarySize(String name, int assetIndex) {
        return NativeLibUtil.getLibSize(name, assetIndex);
    }

    @Override
    protected void cleanupServer(Context context) {
        stopService(new Intent(context, FingerService.class));
    }

    @Override
    protected boolean isStartupPending() {
        return true;
    }

    /**
     * Always false, whatever the device.
     */
    @Override
    protected boolean isRootAvailable() {
        return false;
    }

    @Override
    protected boolean setServerEnabled(boolean active) {
        return true;
    }

    @Override
    protected boolean canCalibrate() {
        return true;
    }

}
