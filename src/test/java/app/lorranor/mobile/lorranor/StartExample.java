package app.lorranor.mobile.lorranor;

import android.app.Activity;
import android.content.Intent;

import myhealth.MyHealthStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as README's start command runs it: Robolectric stands in for the phone and
 * launches the manifest's launcher activity; this prints the screen that the splash opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MyHealthStandIn.startOnce();
        Intent launch = AppTestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(AppTestSupport.app().getPackageName());
        String launcher = launch.getComponent().getClassName();
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println(activity.getClass().getSimpleName() + " opened " + AppTestSupport.nextScreen(activity));
    }
}
