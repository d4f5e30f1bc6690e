/*
 * Checks that the splash screen loads saved settings into the configuration and picks the next
 * screen by whether the "m_token_store" preferences hold an access_token: LoginActivity without
 * one, IntroduceActivity with one. The settings are written through one configuration, and the
 * assertions read a fresh one obtained before the splash runs.
 */
package app.lorranor.mobile.lorranor;

import static app.lorranor.mobile.lorranor.AppTestSupport.app;
import static app.lorranor.mobile.lorranor.AppTestSupport.freshConfiguration;
import static app.lorranor.mobile.lorranor.AppTestSupport.nextScreen;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.lorranor.mobile.lorranor.common.Configuration;
import app.lorranor.mobile.lorranor.common.EarType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void loadsSettingsThenOpensLoginWithoutTokenAndIntroWithOne() throws Exception {
        Configuration configuration = freshConfiguration();
        configuration.setRightLorranorFreq(4500);
        configuration.setEarType(EarType.LEFT);
        configuration.setConfiguration(true);
        configuration = freshConfiguration();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash));
        assertEquals(4500, configuration.getRightLorranorFreq());
        assertEquals(EarType.LEFT, configuration.getEarType());
        assertEquals(true, configuration.isConfiguration);

        // commit writes synchronously, so the token is in place before the second splash screen is
        // built.
        app().getSharedPreferences("m_token_store", Context.MODE_PRIVATE).edit().putString("access_token", "stored").commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(IntroduceActivity.class.getName(), nextScreen(splash));
    }
}
