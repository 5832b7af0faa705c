/*
 * Handles the overlay actions sent from the filter's notification. Each action string is stored in
 * the static BlueFilter_Constants.SELECTED_OVERLAY_ACTION before the temperature service is
 * started or stopped, so that field holds the latest choice. The preferences field is reloaded on
 * every receive, and startBcstRing writes through it.
 */
package com.jalnelor.blurlightfiltering.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AppUtil;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Constants;

public class BlueFilter_NotificationReciever extends BroadcastReceiver {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Intent styling_navbar;
    private static final String SHARED_PREF = "Shared Pref FloatingNavBar";
    private boolean isHide;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("NotificationService", "" + intent.getAction());

        String action = intent.getAction();
        sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        // Calling equals on the literal means a null action throws nothing and simply matches no
        // branch.
        if("hide_overlay".equals(action)){
            Log.v("NotificationService", "Pause");
            BlueFilter_Constants.SELECTED_OVERLAY_ACTION = "hide_overlay";
            // Hide and show both refresh the notification before starting the service; close skips
            // this and only stops the service.
            BlueFilter_AppUtil.notificationManager(context, true);
            context.startService(new Intent(context, BlueFilter_TemperatureService.class));
        }
        else if("show_overlay".equals(action)){
            Log.v("NotificationService", "Resume");
            BlueFilter_Constants.SELECTED_OVERLAY_ACTION = "show_overlay";
            BlueFilter_AppUtil.notificationManager(context, true);
            context.startService(new Intent(context, BlueFilter_TemperatureService.class));
        }
        else if("close_overlay".equals(action)){
            BlueFilter_Constants.SELECTED_OVERLAY_ACTION = "close_overlay";
            context.stopService(new Intent(context, BlueFilter_TemperatureService.class));
        }

    }

    /**
     * Needs onReceive to have set sharedPreferences first. It stores the navbar styling keys,
     * applies them, then broadcasts "styling_navbar".
     */
    private void startBcstRing(Context context) {

        editor = sharedPreferences.edit();

        editor.putString("which", "Setting");
        editor.putString("setting_sub", "Option_notification");
        editor.putString("noty", "noty");

        editor.putBoolean("hide", isHide);
        styling_navbar = new Intent("styling_navbar");

        editor.apply();

        context.sendBroadcast(styling_navbar);
    }
}
