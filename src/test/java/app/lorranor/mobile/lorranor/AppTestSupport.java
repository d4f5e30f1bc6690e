package app.lorranor.mobile.lorranor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.lorranor.mobile.lorranor.common.Configuration;
import org.robolectric.RuntimeEnvironment;

/** Plays the phone's part for the tests: fresh settings, the main looper, started screens. */
public class AppTestSupport {

    /** Drops the process-wide Configuration, as a new process would, and points it at the app. */
    public static Configuration freshConfiguration() throws Exception {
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
}
