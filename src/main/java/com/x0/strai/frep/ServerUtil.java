/*
 * Static helpers that locate the app's private directories, find the pid of a running server
 * process, and read connection settings from SharedPreferences. The "systempath" preference, true
 * by default, makes the directory lookups build the app_<name> path under /data/data/<package>
 * themselves and create it if absent. Pid lookup scans the process list through ProcessMonitor
 * before API 23; on later releases it reads a pid file and checks its recorded start time against
 * the boot time.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ServerUtil
{
	static File getStorageDir(Context ctx, SharedPreferences settings, String filename)
	{
		// With null settings or systempath off this returns Context.getDir; otherwise it returns
		// the built path even when mkdir fails, because that error is ignored.
		if (settings != null && settings.getBoolean("systempath", true)) {
			File dir = ctx.getDir(filename, Context.MODE_PRIVATE);
			File ret = new File("/data/data/" + ctx.getPackageName() + "/app_" + filename);
			try
			{
				if (!ret.exists())
					ret.mkdir();
			}
			catch (Exception e)
			{
				// ignore
			}
			return ret;
		}
		else
			return ctx.getDir(filename, Context.MODE_PRIVATE);
	}

	/**
	 * Looks up the pid of the running server: by process name before API 23,
	 * otherwise from strserv.pid in the given directory.
	 * @return the pid, 0 if the pid file is unreadable or holds no pid, or -1 if not found.
	 */
	static int findRunningPid(Context context, File dir, String filename, boolean pieFile)
	{
		if (context == null || dir == null || filename == null)
			return -1;

		if (Build.VERSION.SDK_INT < 23) {
			// One timestamp is taken once and passed to every findPidWithRefresh call below.
			final long CURRENT_TIME = System.currentTimeMillis();

			final ProcessMonitor monitor = ProcessMonitor.getInstance(context);

			// Names are tried in turn: "./filename" only when pieFile is set, then the bare name,
			// then the name under dir, then under /data/local/tmp; the first non-negative pid is
			// returned.
			if (pieFile) {
				final String DOTFILENAME = "./" + filename;

				int pid = monitor.findPidWithRefresh(DOTFILENAME, CURRENT_TIME);
				if (pid >= 0) return pid;
			}

			int pid = monitor.findPidWithRefresh(filename, CURRENT_TIME);
			if (pid >= 0) return pid;

			pid = monitor.findPidWithRefresh(dir.getAbsolutePath() + "/" + filename, CURRENT_TIME);
			if (pid >= 0) return pid;

			pid = monitor.findPidWithRefresh("/data/local/tmp/" + filename, CURRENT_TIME);
			if (pid >= 0) return pid;

			return -1;
		}

		// SDK_INT >= 23: read the pid file instead

		File[] files = dir.listFiles();
		if (files == null)
			return -1;
		boolean bFound = false;
		// Confirms that strserv.pid is listed in dir before opening it; any path prefix in an
		// entry name is stripped before comparing.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file != null) {
				String base = file.getName();
				if (base != null) {
					int lastslash = base.lastIndexOf(File.separatorChar);
					if (lastslash >= 0 && lastslash + 1 < base.length())
						base = base.substring(lastslash + 1);
					if (base.equals("strserv.pid")){
						bFound = true;
						break;
					}
				}
			}
		}
		if (!bFound)
			return -1;

		File file = new File(dir.getAbsolutePath(), "strserv.pid");
		if (!file.canRead())
			return 0;

		int pid = 0;
		long starttime = 0;

		// Only the first 32 bytes are read, and the text is split at the first space into pid and
		// start time, so "1234 5678" gives pid 1234 and starttime 5678.
		byte[] buf = new byte[32];
		int bytesRead = 0;

		try {
			FileInputStream in = new FileInputStream(file);
			bytesRead = in.read(buf, 0, buf.length);
			in.close();

			if (bytesRead > 0) {
				String text = new String(buf, 0, bytesRead);
				int sep1 = text.indexOf(' ');
				// Text with no space, or with a leading space, sets pid to 0 and leaves starttime
				// at 0.
				if (sep1 > 0)
				{
					pid = Integer.valueOf(text.substring(0, sep1));
					if (sep1 + 1 < text.length())
						starttime = Long.valueOf(text.substring(sep1 + 1));
				}
				else
					pid = 0;
			}
			else
				pid = -1;
		} catch (FileNotFoundException e) {
			pid = -1;
		} catch (NumberFormatException e) {
			pid = -1;
		} catch (IOException e) {
			// silent
		}

		// Boot time is currTime minus elapsedRealtime. With currTime 1,000,000 and elapsedRealtime
		// 300,000, boot is at 700,000, so a start time of 650,000 is rejected and 800,000 is kept.
		// A starttime left at 0 also falls before boot, so any path that parsed no start time ends
		// as -1.
		final long currTime = System.currentTimeMillis();

		// reject the pid if its start time is before boot or in the future
		if (starttime < (currTime - SystemClock.elapsedRealtime()) || currTime < starttime)
			pid = -1;

		return pid;
	}

	static File resolveDataDir(Context context, boolean mounted, SharedPreferences settings, String dataDirName)
	{
		File file;
		// With systempath on and mounted true, it returns app_<dataDirName> under
		// /data/data/<package> if that exists or if the getDir directory does not. With systempath
		// off or null settings and mounted true, it returns getDir. When mounted is false it falls
		// through to getExternalFilesDir(null).
		if (settings != null && settings.getBoolean("systempath", true)){
			if (mounted) {
				File dd = context.getDir(dataDirName, Context.MODE_PRIVATE);
				File ext = new File("/data/data/" + context.getPackageName() + "/app_" + dataDirName);
				try
				{
					if (!ext.exists())
						ext.mkdir();
				}
				catch (Exception e)
				{
					// ignore
				}
				if (ext.exists() || !dd.exists())
					return ext;
				return dd;
			}
		}
		else if (mounted) {
			return context.getDir(dataDirName, Context.MODE_PRIVATE);
		}
		file = context.getExternalFilesDir(null);
		return file;
	}

	/**
	 * @return whether the connection is enabled, with the "conmode" setting overriding the default.
	 */
	static boolean isConnectionEnabled(SharedPreferences settings, boolean usbUp, boolean wifiUp, boolean custom)
	{
		// The default is on only when usbUp and wifiUp are both true and custom is false. Conmode
		// 1 or 3 forces it off and 2 forces it on, so both links up with conmode 3 gives false.
		boolean enableConnection = usbUp && wifiUp && !custom;
		if (settings != null) {
			switch (settings.getInt("conmode", 0)) {
			case 1:
			case 3:
				enableConnection = false;
				break;
			case 2:
				enableConnection = true;
				break;
			case 0:
			default:
				break;
			}
		}
		return enableConnection;
	}

	/**
	 * @return the "inetkey" setting as ASCII bytes, or null if not set.
	 */
	static byte[] getInetKey(SharedPreferences settings)
	{
		if (settings == null)
			return null;
		String inetkeyStr = settings.getString("inetkey", null);
		if (inetkeyStr == null)
			return null;
		return toAsciiBytes(inetkeyStr);
	}

	static byte[] toAsciiBytes(String str){
		byte[] ret = null;
		try
		{
			// getBytes replaces characters outside ASCII instead of rejecting them; any exception,
			// including one from a null str, leaves the result null.
			ret = str.getBytes("US-ASCII");
		}
		catch (Exception e) {
			// ignore
		}
		return ret;
	}
}
