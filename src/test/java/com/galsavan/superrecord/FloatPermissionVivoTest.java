package com.galsavan.superrecord;

import android.content.ComponentName;
import android.content.Intent;

import com.galsavan.superrecord.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prompt on a vivo phone. permission.PermissionUtils picks its checker once, when the class
 * loads, as in the phone's process; the permission package is instrumented only here, which gives
 * this class a sandbox of its own where those classes load after the maker is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.galsavan.superrecord.permission")
public class FloatPermissionVivoTest {

    private static final ComponentName VIVO_SCREEN = new ComponentName("com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("vivo");
        Host.reset();
        ShadowSettings.setCanDrawOverlays(false);
        // The phone has vivo's permission manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIVO_SCREEN);
    }

    @Test
    public void promptButtonOpensMakersScreen() {
        Intent settings = FloatPermissionTest.PromptSteps.tapFloatSwitchThenGoToSettings(
                Robolectric.buildActivity(SettingActivity.class).setup());
        assertEquals(VIVO_SCREEN, settings.getComponent());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), settings.getStringExtra("packagename"));
    }
}
