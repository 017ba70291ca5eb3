/*
 * Robolectric tests of the launch screen. It must open MainActivity exactly once, not before both
 * the ad step and the background preload have finished, and not at all once it is destroyed. Part
 * of the splash's work runs on the app's executor. waitForMain therefore mixes real sleeps with
 * advancing the main looper's clock. The second test swaps the ad service on the SplashAdManager
 * singleton through reflection to model an ad that never answers.
 */
package com.lordavia.videomp3converter.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.ad.api.SplashAd;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.videomp3converter.ad.SplashAdManager;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.xiaomi.videotomp3converter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Waits (bounded) for the executor's preload, idling the main looper by step ms each round. */
    static Intent waitForMain(SplashActivity splash, long step) throws InterruptedException {
        Intent next = null;
        // At most 100 rounds. Each round sleeps 20 ms of real time for the executor and advances
        // the looper by step ms. With a step of 500 the looper clock can move up to 50 s before
        // null is returned.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step));
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void startWalksFromSplashToMain() throws Exception {
        // Guards what the splash relies on: the application class, its executor and the exit ad
        // unit must already exist.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(MyApp.getExecutor());
        assertNotNull(NativeAdManager.exitAdUnit);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash.getString(R.string.app_name), ((TextView) splash.findViewById(R.id.app_name)).getText().toString());
        ImageView icon = (ImageView) splash.findViewById(R.id.icon);
        // getCreatedFromResId shows which drawable resource the icon was built from.
        assertEquals(R.drawable.splash_ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());

        Intent next = waitForMain(splash, 500);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself when it hands over to MainActivity.
        assertTrue(splash.isFinishing());
        // Builds MainActivity from the exact intent the splash sent, to check that this intent
        // opens a working home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.btn_convert_video));
    }

    @Test
    public void leavesOnceOnlyAfterAdAndPreload() throws Exception {
        // No fill: MainActivity opens 500 ms after the ad's failure and the preload.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A step of 100 ms gives finer resolution, so the 500 ms minimum is checked closely.
        assertNotNull(waitForMain(splash, 100));
        assertTrue(SystemClock.uptimeMillis() - start >= 500);
        // The pending 3 s ad wait runs out later: no second MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // An ad that never answers is awaited 3 s after the preload.
        ReflectionHelpers.setField(SplashAdManager.getInstance(), "splashAdService", new SplashAd() {
            @Override
            public void showSplashAd(ViewGroup container, SplashAdListener listener) {
            }
        });
        start = SystemClock.uptimeMillis();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(waitForMain(splash, 100));
        // The jump must come at least 3000 ms of looper time after the start.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
    }

    @Test
    public void backOnSplashIsConsumed() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // onKeyDown returning true means back was consumed instead of closing the splash.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // Once destroyed, the pending jump is dropped.
        controller.pause().stop().destroy();
        // Advances well past any pending delay after destroy, so a jump still scheduled would have
        // fired.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
