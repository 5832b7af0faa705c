package com.jalnelor.blurlightfiltering.Util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

/**
 * Opens the auto-start settings screen of the phone's maker, so the schedule's alarms and the boot
 * receiver can start the app.
 */
public class BlueFilter_AutoStartHelper {

    private static final BlueFilter_AutoStartHelper INSTANCE = new BlueFilter_AutoStartHelper();

    /** Maker (brand or manufacturer, lower case), then the package and class of its screen. */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"oneplus", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"nokia", "com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"}};

    public static BlueFilter_AutoStartHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Throws when no screen is known for this maker, or (ActivityNotFoundException) when the known
     * screen is not on the phone.
     */
    public void getAutoStartPermission(Context context) {
        String brand = Build.BRAND.toLowerCase(Locale.ROOT);
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        for (String[] screen : AUTO_START_SCREENS) {
            if (screen[0].equals(brand) || screen[0].equals(manufacturer)) {
                context.startActivity(BlueFilter_Constants.component(screen[1], screen[2])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        throw new UnsupportedOperationException("No auto start screen is known for " + Build.MANUFACTURER);
    }
}
