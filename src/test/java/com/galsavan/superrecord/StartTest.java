/*
 * Checks the splash screen's two launch paths under Robolectric by advancing the main looper clock
 * by hand. On a first launch the agreement dialog is showing; tapping its top button clears the
 * first-launch flag in UserPrefs, starts MainActivity and finishes the splash. That intent then
 * opens MainActivity on its first page with the record controls shown. On a later launch no dialog
 * appears and MainActivity is started only once about two seconds have passed.
 */
package com.galsavan.superrecord;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.galsavan.superrecord.activity.MainActivity;
import com.galsavan.superrecord.activity.SplashActivity;
import com.galsavan.superrecord.data.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)                         // text measured as on a device
    public void firstLaunchAgreesThenOpensRecordTab() {
        // setup() runs create, start and resume, so the dialog is already shown when it is
        // fetched.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        MediaHost.tap(dialog.findViewById(R.id.top_btn));            // through the window, where a finger reaches
        // After agreeing, the splash must have moved on within one second of looper time.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The flag is read back through the splash's own context, the same one the agreement wrote
        // through.
        assertFalse(UserPrefs.isFirstLaunch(splash));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Bound before MainActivity is built, as the activity connects during setup().
        Host.bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.vp_viePager);
        // Page 0 is the record page; its control area being shown proves the page is laid out and
        // on screen.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.rl_record_control).isShown());
    }

    @Test
    public void laterLaunchGoesOnAfterTwoSeconds() {
        // Stored before the splash is built, so its onCreate sees a launch that is not the first.
        UserPrefs.saveFirstLaunch(RuntimeEnvironment.getApplication(), false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // 1900 ms then 200 ms brackets the delay: nothing started at 1.9 s, MainActivity started
        // by 2.1 s, so the wait lies in between.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
