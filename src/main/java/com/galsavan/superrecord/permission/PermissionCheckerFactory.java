/*
 * Picks a permission checker for the device's ROM by testing RomUtils in a fixed order (Vivo,
 * Oppo, Huawei, MIUI, Meizu, Samsung), returning a new checker for the first match, or the default
 * checker when none matches.
 */
package com.galsavan.superrecord.permission;

import com.galsavan.superrecord.common.callback.PermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.DefaultPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.HuaweiPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.MeizuPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.MiuiPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.OppoPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.SamsungPermissionChecker;
import com.galsavan.superrecord.permission.checker.rom.VivoPermissionChecker;

/**
 * 权限检查工厂
 */

public class PermissionCheckerFactory {

    public static PermissionChecker create() {
        // Order decides ties: a device reported as more than one ROM gets the checker of the
        // earliest test.
        if (RomUtils.isVivo()) {
            return new VivoPermissionChecker();
        } else if (RomUtils.isOppo()) {
            return new OppoPermissionChecker();
        } else if (RomUtils.isHuawei()) {
            return new HuaweiPermissionChecker();
        } else if (RomUtils.isMiui()) {
            return new MiuiPermissionChecker();
        } else if (RomUtils.isMeizu()) {
            return new MeizuPermissionChecker();
        } else if (RomUtils.isSamsung()) {
            return new SamsungPermissionChecker();
        } else  {
            return new DefaultPermissionChecker();
        }
    }
}
