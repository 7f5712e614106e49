package com.x0.strai.frep;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProcessMonitor {
	private static ProcessMonitor instance = null;
	final private Context appContext; // note: appContext, but not activityContext
	HashMap<Integer, String> pidCmdlines; // used to associate cmdline with pid
	private ArrayList<Integer> matchingPids; // careful of synchronization of multithreads. see getMinOomAdj()
	boolean updated = false; // mark true only when pidCmdlines has been updated
	private byte[] readBuffer = null; // buffer for general data reading
	int cpuUsage = 0;
	long lastCheckTime = 0;
	long lastSampleTime = 0;
	long lastRefreshTime = 0; // tracks last time refreshing pidCmdlines

	public static ProcessMonitor getInstance(Context context) {
		if (instance == null)
			instance = new ProcessMonitor(context.getApplicationContext());
		return instance;
	}

	private ProcessMonitor(Context applicationContext) {
		appContext = applicationContext.getApplicationContext();
		pidCmdlines = new HashMap<Integer, String>(); // Note: need manual synchronization (by synchronized (this))
		matchingPids = new ArrayList<Integer>();
		// initial invocation of refreshProcesses()
		updated = refreshProcesses(System.currentTimeMillis());
	}

	private String readFirstWord(File obj) {
		if (obj == null) // no file given
			return null;
		if (readBuffer == null) // initialize readBuffer
			readBuffer = new byte[1024];
		// Both the buffer and its contents are shared, so reads from different threads are
		// serialised.
		synchronized (readBuffer) {
			String str = null;
			Arrays.fill(readBuffer, (byte)0);
			try {
				FileInputStream in = new FileInputStream(obj);
				int dataLen = 0;
				// Reads at most 1023 bytes. /proc/<pid>/cmdline separates arguments with NUL
				// bytes, which extractToken treats as separators, so only the program name is
				// kept.
				dataLen = in.read(readBuffer, 0, 1023); // max read = 1023 leaves at least one trailing zero byte
				if (dataLen > 0) // valid data read
					str = extractToken(readBuffer, dataLen);
				in.close();
			} catch (Exception e) {}
			return str;
		}
	}
	
	private static String extractToken(final byte[] buffer, final int len) {
		int start;
		// Java bytes are signed, so any byte above 0x7F reads as negative and falls under the <=
		// 0x20 test, acting as a separator.
		for (start = 0; start < len && (buffer[start] <= 0x20 || buffer[start] >= 0x80); start++) {} // find non-empty start
		int end;
		for (end = start + 1; end < len && buffer[end] > 0x20 && buffer[end] < 0x80; end++) {} // find stop
		// end is now one-off the final character
		if (end - start + 1 <= 0)
			return null;
		else
			return new String(buffer, start, end - start);
	}

	private boolean refreshProcesses(long currentTime) { // Refresh pidCmdlines
		// Only a strictly newer time refreshes, so a retry made with the same currentTime gets
		// false here instead of rescanning /proc.
		if (lastRefreshTime >= currentTime) {
			return false;
		}
		String[] rawNameList;
		File procFileList = new File("/proc"); // open the /proc folder
		rawNameList = procFileList.list();
		if (rawNameList == null)
			return false;
		synchronized(this) { // regular synchronization (non-static), using this (ProcessMonitor)
			// Cleared and refilled under the same lock the readers take, so no reader sees a
			// half-built map. This also drops entries added by registerPid.
			pidCmdlines.clear();
			for (String item : rawNameList)
				if (isNumeric(item)) { // is number, i.e. is process
					File procDet = new File("/proc" + File.separator + item + File.separator + "cmdline");
					String proch = readFirstWord(procDet);
					// Only names containing a dot or ending in "strserv" are kept, so other
					// processes are never found by name.
					if (proch != null && proch.length() > 0 && (proch.indexOf('.', 0) >= 0 || proch.endsWith("strserv")))
						pidCmdlines.put(Integer.valueOf(item), proch); // save cmdline with its corresponding pid
				}
		}
		lastRefreshTime = currentTime;

		return true;
	}

	private static boolean isNumeric(String cs) {
		int sz = cs.length();
		for (int i = 0; i < sz; i++)
			if (!Character.isDigit(cs.charAt(i)))
				return false;
		return true;
	}
	
	private static String numericPrefix(String input) {
		int i, sz = input.length();
		for (i = 0; i < sz; i++) {
			char tmp = input.charAt(i);
			// The '-' is kept so negative scores such as "-17" parse. A prefix of "" or "--" makes
			// parseInt throw, and the result becomes null.
			if (!Character.isDigit(tmp))
				if (tmp != '-')
					break;
		}
		return input.substring(0, i);
	}
	
	private static Integer parseLeadingInt(String input) {
		try {
			return Integer.parseInt(numericPrefix(input));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public int getCpuUsage() { // measure the usage over a short default interval
		// Blocks the calling thread for about 360 ms while sampling.
		return measureCpuUsage(360);
	}

	public int getOomAdj(int pid) { // get OomAdj with given pid directly
		// 255 means "unknown". Callers test <= 0 for high priority, so any failure counts as not
		// high priority.
		if (pid < 0)
			return 255;
		File fInstance = new File("/proc" + File.separator + pid + File.separator + "oom_adj");
		String result = readFirstWord(fInstance);
		if (result == null)
			return 255;
		Integer ret = parseLeadingInt(result);
		return (ret == null) ? 255 : (int)ret;
	}
	
	public int measureCpuUsage(long delay) {
		// note: this will induce slight delay in the run of the thread
		long totalIdle1, totalBusy1;
		long totalIdle2, totalBusy2;
        try {

            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The line begins "cpu" followed by two spaces, so toks[1] is empty. That puts user at
            // toks[2], idle at toks[5], and nice, system, iowait, irq and softirq in the other
            // summed slots.
            String[] toks = load.split(" ");
            totalIdle1 = Long.parseLong(toks[5]);
            totalBusy1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try { Thread.sleep(delay); } catch (Exception ex) {} // take a break
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" ");
            totalIdle2 = Long.parseLong(toks[5]);
            totalBusy2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
        // If busy grows by 30 and the total by 120 between samples, the result is 25. With no
        // change at all, 0/0 gives NaN, which the int cast turns into 0.
        double percent = (totalBusy2 - totalBusy1) * 100.0 / ((totalBusy2 + totalIdle2) - (totalBusy1 + totalIdle1));
        cpuUsage = (int) percent;
		return cpuUsage;
	}

	// just find the first match (though actually there should be only one)
	public int findPid(final String procName) {
		if (pidCmdlines == null) // safety guard
			return -1;
		synchronized(this) {
			for (Integer item : pidCmdlines.keySet())
				if (pidCmdlines.get(item).equals(procName)) {
					// The map may hold pids of processes that have already exited, so each
					// candidate is checked against /proc.
					if (new File("/proc" + File.separator + item).exists())
						return item;
				}
		}
		return -1;
	}

	// find the process that is the MOST effective one (the one with the lowest OomAdj)
	// if some instances of the process (with same processName) are running,
	// this will return the first OomAdj at or below threshold among the group of running processes
	public int getMinOomAdj(final String processName, int threshold, long currentTime, boolean reTry) {
		int currentAdj, ret = 255;
		// Every caller shares matchingPids, so this lock keeps one thread from clearing the list
		// while another iterates it.
		synchronized (matchingPids) { // only one thread is running in this function
			// find the possible matching pids first
			matchingPids.clear();
			boolean hit = collectPids(matchingPids, processName);
			if (hit) {
				// now try to find the lowest OomAdj among the foresaid possible matching processes
				int szi = matchingPids.size();
				for (int i = 0; i < szi; i++) {
					if (new File("/proc" + File.separator +
						String.valueOf(matchingPids.get(i))).exists()) {
						File oomH = new File("/proc" + File.separator +
							String.valueOf(matchingPids.get(i)) +
							File.separator + "oom_adj");
						String result = readFirstWord(oomH);
						if (result == null)
							continue;
						Integer ret0 = parseLeadingInt(result);
						if (ret0 == null)
							continue;
						currentAdj = ret0;
						if (currentAdj < ret) {
							ret = currentAdj;
							// Returns at the first score at or below threshold. A lower-but-larger
							// value found here is not returned; the result then comes from the
							// single retry or is 255.
							if (ret <= threshold)
								return ret;
						}
					}
				}
			}
			// when the desired instance can not be found in this specific instance
			// pidCmdlines needs to be updated and we can try again
			// thread synchronization has to be enforced, or matchingPids array is modified by multiple threads at the same time
		}
		if (!reTry)
			return 255; // invalid
		if (refreshProcesses(currentTime))
			return getMinOomAdj(processName, threshold, currentTime, false);
		return 255;
	}

	public int findPidWithRefresh(final String procName, long currentTime) {
		// this will update pidCmdlines only when necessary
		final int ret = findPid(procName);
		if (ret > 0) // pid found
			return ret;
		if (!refreshProcesses(currentTime))
			return -1;
		return findPid(procName);
	}

	public void registerPid(final String cmdline, final int pid) {
		if (pidCmdlines == null)
			return;
		synchronized(this) {
			pidCmdlines.put(pid, cmdline);
		}
	}

	public boolean isRunningHighPriority(String procName,
				long currentTime, boolean refreshCustomProcess) {
		return ((refreshCustomProcess) ? getMinOomAdj(procName, 0, currentTime, true)
				 : getOomAdjByName(procName, currentTime)) <= 0;
	}

	public boolean collectPids(ArrayList<Integer> output, String procName) {
		if (output == null)
			return false;
		int count = 0;
		if (pidCmdlines != null) { // to prevent possible errors, should not be necessary
			synchronized(this) {
				for (Integer item : pidCmdlines.keySet()) {
					if (pidCmdlines.get(item).equals(procName)) {
						// Appends without clearing, so callers must clear output first.
						output.add(item);
						++count;
					}
				}
			}
		}
		return (count > 0); // true once at least one match is found
	}

	// the following getOomAdjByName invokes findPid and then use the cached pidCmdlines table
	// to find the corresponding process, therefore,
	// instances such as kworker (multiple instances are running, while some common processes)
	// can not be used as reference
	public int getOomAdjByName(final String processName, long currentTime) {
		int pid = findPid(processName);
		// check if the pid is within the current /proc/ branches
		if (pid < 0 || !(new File("/proc" + File.separator + pid).exists())) {
			// pid not already in the list
			// refresh is allowed
			if (!refreshProcesses(currentTime)) // not yet updated
				return 255;
			pid = findPid(processName);
			if (pid < 0 || !(new File("/proc" + File.separator + pid).exists()))
				return 255; // indeed fail
		}
		File oomH = new File("/proc" + File.separator + pid + File.separator + "oom_adj");
		String result = readFirstWord(oomH);
		if (result == null)
			return 255;
		Integer ret = parseLeadingInt(result);
		return (ret == null) ? 255 : ret;
	}

	public boolean isPidHighPriority(int pid) {
		return(getOomAdj(pid) <= 0);
	}
}
