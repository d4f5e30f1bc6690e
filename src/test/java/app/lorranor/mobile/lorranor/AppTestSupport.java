package app.lorranor.mobile.lorranor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import app.lorranor.mobile.lorranor.common.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Plays the phone's part for the tests: fresh settings, the main looper, started screens. */
public class AppTestSupport {

    /** Drops the process-wide Configuration and playlist, as a new process would. */
    public static Configuration freshConfiguration() throws Exception {
        PlayListActivity.selectedFileList = null;
        Field instance = Configuration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Configuration configuration = Configuration.getInstance();
        configuration.setContext(app());
        return configuration;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The class name of the next screen the activity started, waiting for it to be started. */
    public static String nextScreen(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    /** A test MP3 file as the playlist lists it, its duration known to MediaMetadataRetriever. */
    public static PlayListActivity.FileItem mp3(String name, String durationMs) {
        String path = new File("target/test-classes/mp3/" + name).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return new PlayListActivity().new FileItem(name, path);
    }

    /** Opens the player and, as the phone would, gives each SurfaceView a Surface and sizes it. */
    public static PlayerActivity openPlayer() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        player.surfaceHolderLeft = withSurface(player.surfaceHolderLeft);
        player.surfaceHolderRight = withSurface(player.surfaceHolderRight);
        shadowOf(player.surfaceViewLeft).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 100);
        shadowOf(player.surfaceViewRight).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 100);
        return player;
    }

    private static SurfaceHolder withSurface(SurfaceHolder holder) {
        Surface surface = new Surface(new SurfaceTexture(0));
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
    }
}
