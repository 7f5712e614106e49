package com.x0.strai.frep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs shell commands: through sh as the app's own user, or through su as root where su works.
 */
public class Shell {
    public static final Runner user = new Runner("sh");
    public static final Runner root = new Runner("su");

    /**
     * Feeds the commands to one shell process (env as in Runtime.exec, null keeps the app's own)
     * and returns what it printed, stderr too if asked, or null when the shell cannot be run.
     */
    public static List<String> run(String shell, String[] commands, String[] env, boolean wantStderr) {
        final List<String> output = Collections.synchronizedList(new ArrayList<String>());
        try {
            Process process = Runtime.getRuntime().exec(new String[] { shell }, env);
            Thread errors = readLines(process.getErrorStream(), wantStderr ? output : null);
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes());
            }
            stdin.write("exit\n".getBytes());
            stdin.close();
            readLines(process.getInputStream(), output).join();
            if (wantStderr) {
                errors.join();
            }
            process.waitFor();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        }
        return output;
    }

    // stderr is drained even when unwanted, so the shell never blocks on it
    private static Thread readLines(final InputStream in, final List<String> lines) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (lines != null)
                            lines.add(line);
                    }
                    reader.close();
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * True when the kernel says SELinux enforces its policy.
     */
    public static boolean isSelinuxEnforcing() {
        File file = new File("/sys/fs/selinux/enforce");
        try {
            FileInputStream in = new FileInputStream(file);
            int state = in.read();
            in.close();
            return state == '1';
        } catch (IOException e) {
            return false;
        }
    }

    public static class Runner {
        private final String shell;

        Runner(String shell) {
            this.shell = shell;
        }

        public List<String> run(String[] commands) {
            return Shell.run(shell, commands, null, false);
        }

        /**
         * Runs one command through sh: its output lines, or null on failure.
         */
        public static List<String> run(String command) {
            return user.run(new String[] { command });
        }

        /**
         * True when this shell runs as root (its id is 0); su counts only where Android keeps it.
         */
        public boolean isAvailable() {
            if (this == root && !new File("/system/xbin/su").exists() && !new File("/system/bin/su").exists())
                return false;
            List<String> lines = run(new String[] { "id" });
            if (lines == null)
                return false;
            for (String line : lines) {
                if (line.contains("uid=0"))
                    return true;
            }
            return false;
        }
    }
}
