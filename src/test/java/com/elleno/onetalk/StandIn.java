package com.elleno.onetalk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the backend stand-in (stubs/backend) once per JVM, in its own process, and returns its
 * check URL. The process is found again through a system property, which every class loader
 * (Robolectric's sandboxes too) sees; it ends with this JVM.
 */
public final class StandIn {
    private static final String KEY = "onetalk.standin.check";

    private StandIn() {
    }

    public static String checkUrl() {
        // KEY is an interned literal: one object for every class loader
        synchronized (KEY) {
            // A non-null property means an earlier call, possibly from another class loader,
            // already started the process, so its URL is reused without a second launch.
            String url = System.getProperty(KEY);
            if (url != null) return url;
            try {
                url = start();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            // Set only after start returned; if starting fails the property stays unset and the
            // next call tries again.
            System.setProperty(KEY, url);
            return url;
        }
    }

    private static String start() throws Exception {
        // Under Surefire the test class path has its own property, because java.class.path may
        // then hold only a booter jar; otherwise the JVM's own class path is used.
        String cp = System.getProperty("surefire.test.class.path");
        if (cp == null || cp.isEmpty()) cp = System.getProperty("java.class.path");
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add("backend.Backend");
        // any free port, and the releases it publishes: the app's (its APK played by the build's resource APK) and the
        // web UI's
        cmd.add("0");
        // new File(URI) accepts only file: URIs, so this works while release.json is a plain file
        // on disk, not inside a jar.
        cmd.add(new File(StandIn.class.getResource("/release.json").toURI()).getPath());
        // stderr is merged into stdout so one reader sees everything and the child cannot stall on
        // an unread error pipe.
        final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // If the stream ends before a CHECK line, the child has exited and control falls through
        // to the exception with its exit code.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("CHECK ")) {
                // Its later output is drained so that the process never blocks on a full pipe.
                Thread drain = new Thread(() -> {
                    try {
                        while (out.readLine() != null) { /* discarded */ }
                    } catch (Exception ignored) {
                    }
                }, "standin-out");
                drain.setDaemon(true);
                drain.start();
                // Drops the six-character prefix "CHECK " and trims what is left, giving the URL.
                return line.substring(6).trim();
            }
        }
        throw new IllegalStateException("backend stand-in exited: " + process.waitFor());
    }
}
