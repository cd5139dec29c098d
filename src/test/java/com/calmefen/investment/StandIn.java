package com.calmefen.investment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Starts the server stand-in of stubs/server once for the test JVM (or uses one already listening on
 * its ports), and lets tests wait for the app's background loads.
 */
public final class StandIn {

    public static final File TRACKING_LOG = new File(System.getProperty("java.io.tmpdir"), "standin-tracking-hits.log");
    private static final int[] PORTS = { 8780, 8781, 8443 };

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", "--tracking-log=" + TRACKING_LOG);
        builder.redirectErrorStream(true).redirectOutput(new File("target/standin-server.log"));
        final Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in server did not start, see target/standin-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        for (int port : PORTS) {
            try (Socket socket = new Socket("localhost", port)) {
                // open
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
