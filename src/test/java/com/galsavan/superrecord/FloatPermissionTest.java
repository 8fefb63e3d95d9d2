/*
 * Checks, on a phone of no particular maker, that the app's overlay-permission check follows
 * Robolectric's canDrawOverlays flag and that FloatWindowManager shows the camera or mini-control
 * window only while that flag is set. It also checks that the settings screen's float switch, when
 * the flag is off, opens a prompt whose right button starts the system's overlay permission screen
 * for this package. Each test starts from Host.reset. PromptSteps is package-visible so the vivo
 * test can drive the same taps and check where they lead.
 */
package com.galsavan.superrecord;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.galsavan.superrecord.activity.SettingActivity;
import com.galsavan.superrecord.importer.FloatPermissionHelper;
import com.galsavan.superrecord.importer.FloatWindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Overlay permission check and prompt on a phone of no particular maker. */
@RunWith(RobolectricTestRunner.class)
public class FloatPermissionTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears static state left by earlier tests, such as the click debounce time, bus
        // subscribers and overlay windows, so a leftover window or flag cannot change these
        // assertions.
        Host.reset();
    }

    @Test
    public void checkFollowsPermissionAndGatesFloatWindows() {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(FloatPermissionHelper.hasFloatPermission(app));
        assertTrue(switchShownOn());
        FloatWindowManager.showCameraWindow(app);
        assertTrue(FloatWindowManager.isCameraWindowShowing());
        // The window is hidden before the flag is cleared so that the second half starts with
        // nothing showing.
        FloatWindowManager.hideCameraWindow(app);

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(FloatPermissionHelper.hasFloatPermission(app));
        assertFalse(switchShownOn());
        // With the flag off, both show calls must leave their windows absent.
        FloatWindowManager.showCameraWindow(app);
        assertFalse(FloatWindowManager.isCameraWindowShowing());
        FloatWindowManager.showMiniControlWindow(app);
        assertFalse(FloatWindowManager.isMiniControlWindowShowing());
    }

    @Test
    public void promptButtonOpensSystemOverlayScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        // The flag is cleared before the screen is built, so the tap on the switch leads to the
        // prompt rather than turning float windows on.
        Intent settings = PromptSteps.tapFloatSwitchThenGoToSettings(Robolectric.buildActivity(SettingActivity.class).setup());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The data must be "package:" followed by this app's package name, so the system screen
        // opens on this app's entry.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    /** Whether the settings screen shows its float switch on. */
    private static boolean switchShownOn() {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        boolean on = screen.get().findViewById(R.id.cb_float).isSelected();
        // Ending the activity before returning means successive calls never share a live screen.
        screen.pause().stop().destroy();
        return on;
    }

    /** The user's steps from the settings screen's float switch through the prompt. */
    static final class PromptSteps {
        static Intent tapFloatSwitchThenGoToSettings(ActivityController<SettingActivity> screen) {
            Application app = RuntimeEnvironment.getApplication();
            screen.get().findViewById(R.id.cb_float).performClick();
            // Robolectric records every dialog shown; the latest one is the prompt the switch tap
            // just opened.
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals("悬浮窗权限", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
            prompt.findViewById(R.id.right_btn).performClick();
            assertFalse(prompt.isShowing());
            screen.pause().stop().destroy();
            // Returns and removes the first activity start queued on the application, which here
            // is the one the right button made.
            return shadowOf(app).getNextStartedActivity();
        }
    }
}
