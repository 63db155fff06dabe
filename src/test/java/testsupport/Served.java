package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.oblania.app.AppSettings;

import gameserver.GameServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;

/** A temporary folder that the stand-in game server serves, with the app's base URL setting pointing at it. */
public final class Served extends TemporaryFolder {
    public GameServer server;

    @Override
    protected void before() throws Throwable {
        // The folder must exist before the server serves it.
        super.before();
        server = new GameServer(getRoot(), 0);
        point(RuntimeEnvironment.getApplication(), server);
    }

    @Override
    protected void after() {
        // A test may have stopped the server already, so stop can run a second time here; it runs
        // before the folder is deleted.
        server.stop();
        super.after();
    }

    /** Points the base URL setting at the server; the app reads it when its activities init AppSettings. */
    public static void point(Context context, GameServer server) {
        context.getSharedPreferences("settings", 0).edit().putString("base_url", server.baseUrl()).commit();
    }

    /** For calls that no activity of the app precedes. */
    public static GameServer serve(Context context, File folder) throws IOException {
        GameServer server = new GameServer(folder, 0);
        point(context, server);
        AppSettings.init(context);
        return server;
    }

    public static File write(File file, String text) throws IOException {
        // Missing parent folders are created; the text is written as UTF-8 and the file returned
        // for chaining.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void writeDeflated(File file, String text) throws IOException {
        // The data is in zlib format, header included, as DeflaterOutputStream writes it; unlike
        // write, this needs the parent folder to exist already.
        try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper, then sleeps 5 ms; the condition is tested before the
        // deadline, so one that holds at the deadline still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs anything posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
