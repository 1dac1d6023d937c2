package com.app.yoursingleradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the radio's server of stubs/ for a test, and waits on the app's network answers. */
public final class RadioServer {
    public static final String DATA = "stubs/data";
    public static final File STORE = new File("target/messages");
    private static Process server;

    /** Starts the server on the data folder given, and tells the media player any stream is playable. */
    public static void start(String data) throws Exception {
        stop();
        STORE.mkdirs();
        server = new ProcessBuilder("python3", "stubs/server.py", data, STORE.getPath()).inheritIO().start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 100));
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 3000)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    public static void stop() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** Runs the main looper until done holds, 10 s at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
