package com.calmefen.investment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the server stand-in of stubs/server once for the test JVM (or uses one already listening on
 * its ports), and lets tests wait for the app's background loads.
 */
public final class StandIn {

    public static final File TRACKING_LOG = new File(System.getProperty("java.io.tmpdir"), "standin-tracking-hits.log");
    /** The stand-in's certificate (written at its start, before its https port opens). */
    public static final File TRUST_STORE = new File(System.getProperty("java.io.tmpdir"), "standin-truststore.p12");
    private static final int[] PORTS = { 8780, 8781, 8443 };

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        // The app's trust manager hands its checks to the platform's trust, which trusts the stand-in this way.
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        if (listening()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StandInServer.java", "--tracking-log=" + TRACKING_LOG,
                "--trust-store=" + TRUST_STORE);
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

    /**
     * The app's download directory, laid out as on a device for its FileProvider (res/xml/file_paths.xml:
     * <external storage>/Android/data/<package>/files/Download). Robolectric leaves out "files" and keeps external
     * storage elsewhere; FileProvider keeps its roots for the process, so they are dropped.
     */
    public static File downloadsAsOnADevice(Context context) throws IOException {
        File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File app = downloads.getParentFile();
        Files.createSymbolicLink(new File(app, "files").toPath(), app.toPath());
        ShadowEnvironment.setExternalStorageDirectory(app.getParentFile().getParentFile().getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return downloads;
    }

    /**
     * Runs the main looper until the condition holds, while the app's background threads work; the clock moves on
     * as the time passes (Picasso hands its finished images over in batches after a delay).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the shell shows in its main content. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main_content);
    }

    public static String asset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a list row as the user does. */
    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The position of the first row whose view with that id shows the text. */
    public static int position(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = (TextView) row(list, i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of one view in every row that has it (a header row has none). */
    public static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = (TextView) row(list, i).findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
