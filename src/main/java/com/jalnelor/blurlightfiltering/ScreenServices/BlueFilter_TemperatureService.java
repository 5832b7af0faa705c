/*
 * Runs a foreground service that lays two full-screen, click-through overlay windows over the
 * display: a tinted color filter and a black dimming layer, each a BlueFilter_TemperatureView.
 * Each start command reads opacity, color and dim level from the shared preferences, adds the
 * windows the first time and only repaints them on later starts. viewDimming either adds the dim
 * layer or removes the windows when the selected overlay action is hide_overlay. A receiver
 * registered in onCreate repaints the live windows or toggles a notification, and onDestroy
 * removes the windows and, for close_overlay, records the service as off.
 */
package com.jalnelor.blurlightfiltering.ScreenServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.jalnelor.blurlightfiltering.R;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AppUtil;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Constants;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;
import com.jalnelor.blurlightfiltering.Util.RGBConvertereKt;
import com.jalnelor.blurlightfiltering.custom_views.BlueFilter_TemperatureView;

public class BlueFilter_TemperatureService extends Service {
    /**
     * Fallback heights in dp, used only when the platform does not expose its own status or
     * navigation bar dimension.
     */
    private final int DEFAULT_STATUS_BAR_HEIGHT_DP = 25;
    private final int DEFAULT_NAV_BAR_HEIGHT_DP = 48;
    /**
     * Holds -1 until first measured; each call to the height helpers measures again and overwrites
     * it.
     */
    private int mStatusBarHeight = -1;
    private int mNavigationBarHeight = -1;
    SharedPreferences sharedPreferences;
    WindowManager wm;
    /**
     * mView is the colored filter layer and mDimView the black dimming layer; both null means no
     * overlay window is attached.
     */
    private BlueFilter_TemperatureView mView, mDimView;
    NotificationCompat.Builder mBuilder;
    NotificationManager notificationManager;

    public BlueFilter_TemperatureService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("view_bc");
        filter.addAction("view_color_bc");
        // The receiver stays registered for the whole service lifetime and is unregistered in
        // onDestroy.
        registerReceiver(viewBroadcast, filter);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reused by the receiver to post notification 1000 on the overlay_service channel.
        mBuilder = new NotificationCompat.Builder(this, "overlay_service").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getSimpleName(), "onStartCommand");
        sharedPreferences = BlueFilter_Prefs.get(getBaseContext());

        // isEnabled as written returns true, so only the overlay permission check below can stop
        // the service at this point.
        if (!BlueFilter_TemperatureService.isEnabled(getBaseContext())) {
            Log.e(getClass().toString(), "BlueFilter_TemperatureService enabled but the screen dim is disabled. Shutting down service...");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!BlueFilter_AppUtil.canDrawOverlay(getBaseContext())) {
            Log.e(getClass().toString(), "Permission not granted, stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Defaults: 20 percent opacity and the color produced by rgbFromTemperature(80) when no
        // overlay_color was saved.
        int opacity = sharedPreferences.getInt("opacity_percent", 20);
        int color = sharedPreferences.getInt("overlay_color", RGBConvertereKt.rgbFromTemperature(80));

        // A repeated start command finds mView already attached and only repaints it instead of
        // adding a second window.
        if (mView == null) {
            mView = new BlueFilter_TemperatureView(this);
            mView.setOpacityPercent(opacity);
            mView.setColor(color);

            // wm must be assigned before getScreenHeight runs, since that helper reads the default
            // display from it.
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // The window is taller than the screen by one status bar and shifted up by the same
            // amount, so it also covers the status bar; with a 2340 px screen and a 63 px bar it
            // is 2403 px tall at y = -63. FLAG_LAYOUT_NO_LIMITS lets it extend past the screen
            // edge, and the not-focusable and not-touchable flags pass all input to the apps
            // below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getScreenHeight(),
                    0,
                    -statusBarHeightPx(),
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.horizontalMargin = 0;
            params.verticalMargin = 0;
            wm.addView(mView, params);
        } else {
            mView.setOpacityPercent(opacity);
            mView.setColor(color);
            mView.redraw();
        }
        // Runs after the color layer is handled, so on hide_overlay it can remove mView that was
        // just added or updated.
        viewDimming();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BlueFilter_AppUtil.notificationManager(this, sharedPreferences.getBoolean("main_notification", false));
            // Notification id 10 keeps the service in the foreground; from Android O onward it is
            // built on the overlay_service channel.
            startForeground(10, new NotificationCompat.Builder(this, "overlay_service").build());
        } else {
            startForeground(10, new Notification());
        }
        // START_STICKY asks the system to restart the service after it is killed, which recreates
        // the overlays from the saved preferences.
        return START_STICKY;
    }

    private void viewDimming() {
        // The dim layer is plain black, so only its opacity, read from dim_brightness with a
        // default of 20, sets how dark the screen gets.
        int opacity = sharedPreferences.getInt("dim_brightness", 20);
        int color = getResources().getColor(R.color.black);
        if (mDimView == null) {
            mDimView = new BlueFilter_TemperatureView(this);
            mDimView.setOpacityPercent(opacity);
            mDimView.setColor(color);

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getScreenHeight(),
                    0,
                    -statusBarHeightPx(),
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.horizontalMargin = 0;
            params.verticalMargin = 0;
            // The new dim view is not in the window yet, so on the hide action only mView is removed.
            if (BlueFilter_Constants.SELECTED_OVERLAY_ACTION == "hide_overlay") {
                if (mView != null) {
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mView);
                    mDimView = null;
                    mView = null;
                }
            } else {
                wm.addView(mDimView, params);
            }
        } else {
            // With both views attached, the hide action detaches both windows and clears the
            // fields, so onDestroy later skips removal.
            if (BlueFilter_Constants.SELECTED_OVERLAY_ACTION == "hide_overlay") {
                if (mView != null) {
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mView);
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mDimView);
                    mDimView = null;
                    mView = null;
                }
            } else {
                mDimView.setOpacityPercent(opacity);
                mDimView.setColor(color);
                mDimView.redraw();
            }
        }
    }

    /**
     * Real metrics include the system bars. In landscape the width is used, so the height is
     * always the long side: a 2340 by 1080 landscape display with a 63 px bar gives 2403.
     */
    private int getScreenHeight() {
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        return isPortrait() ? dm.heightPixels + statusBarHeightPx() : dm.widthPixels + statusBarHeightPx();
    }

    private int statusBarHeightPx() {
        // getIdentifier returns 0 when the platform has no such dimen, which selects the dp
        // fallback.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        } else {
            mStatusBarHeight = dpToPx(DEFAULT_STATUS_BAR_HEIGHT_DP);
        }
        return mStatusBarHeight;
    }

    private int navigationBarHeightPx() {
        // Same lookup as the status bar helper, falling back to 48 dp, for example 144 px at
        // density 3.
        int navBarHeightId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (navBarHeightId > 0) {
            mNavigationBarHeight = getResources().getDimensionPixelSize(navBarHeightId);
        } else {
            mNavigationBarHeight = dpToPx(DEFAULT_NAV_BAR_HEIGHT_DP);
        }
        return mNavigationBarHeight;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int dpToPx(int dp) {
        // The cast truncates: 25 dp at density 2.75 is 68.75, which becomes 68 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(viewBroadcast);
        Log.d(getClass().getSimpleName(), "onDestroy");
        // Both windows are removed together because they are attached and detached as a pair;
        // after a hide action both fields are null and this is skipped.
        if (mView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mView);
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDimView);
            mDimView = null;
            mView = null;
            BlueFilter_AppUtil.notificationManager(this, false);
            stopForeground(true);
        }

        // On close_overlay the main_service flag is stored as off and toggle_bc is broadcast so
        // other parts of the app can catch up with the stopped state.
        if (BlueFilter_Constants.SELECTED_OVERLAY_ACTION.equals("close_overlay")) {
            sharedPreferences.edit().putBoolean("main_service", false).apply();
            sendBroadcast(new Intent("toggle_bc"));
        }
    }

    public static boolean isEnabled(Context context) {
        BlueFilter_Prefs.get(context);
        return true;
    }

    /**
     * @return true if state changed, false otherwise.
     */
    public static boolean enable(Context context) {
        // Returns true only when filter_enabled flips from false to true; refreshServices is
        // called in either case.
        SharedPreferences prefs = BlueFilter_Prefs.get(context);
        boolean res = false;
        if (!prefs.getBoolean("filter_enabled", false)) {
            prefs.edit().putBoolean("filter_enabled", true).apply();
            res = true;
        }
        BlueFilter_AppUtil.refreshServices(context);

        return res;
    }

    public static boolean disable(Context context) {
        SharedPreferences prefs = BlueFilter_Prefs.get(context);
        boolean res = false;
        // Mirror of enable: true only when the flag goes from true to false.
        if (prefs.getBoolean("filter_enabled", false)) {
            prefs.edit().putBoolean("filter_enabled", false).apply();
            res = true;
        }
        BlueFilter_AppUtil.refreshServices(context);

        return res;
    }

    public BroadcastReceiver viewBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action != null) {
                if (action.equals("view_bc")) {
                    Log.i("TemperatureService", "view_bc");
                    // view_bc cancels notification 1000 when main_notification is on and posts it
                    // otherwise.
                    if (sharedPreferences.getBoolean("main_notification", false)) {
                        notificationManager.cancel(1000);
                    } else {
                        notificationManager.notify(1000, mBuilder.build());
                    }
                } else if (action.equals("view_color_bc")) {
                    Log.i("TemperatureService", "view_color_bc");
                    int clr_opacity_percent = sharedPreferences.getInt("opacity_percent", 20);
                    int clr_floatColor = sharedPreferences.getInt("overlay_color", RGBConvertereKt.rgbFromTemperature(80));
                    // Values are re-read from preferences on every broadcast; the dim layer keeps
                    // its black color and only its opacity changes.
                    int dimBrightness = sharedPreferences.getInt("dim_brightness", 0);

                    // Only repaints when both layers are attached; after a hide action the
                    // broadcast changes nothing on screen.
                    if (mView != null && mDimView != null) {
                        mView.setOpacityPercent(clr_opacity_percent);
                        mView.setColor(clr_floatColor);
                        mDimView.setOpacityPercent(dimBrightness);
                        mView.redraw();
                        mDimView.redraw();
                    }
                }
            }

        }
    };
}
