package com.jalnelor.blurlightfiltering.ScreenServices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalnelor.blurlightfiltering.Activities.BlueFilter_MainActivity;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;

/**
 * Runs the schedule below API 26, where BlueFilter_AppUtil.refreshServices starts it while the
 * schedule is on. Each start applies the schedule once, as the alarms do: the filter is on inside
 * the window and off outside it.
 */
public class BlueFilter_SchedulerService extends Service {

    public static boolean isEnabled(Context context) {
        return BlueFilter_Prefs.get(context).getBoolean("main_scheduler", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long now = System.currentTimeMillis();
        boolean inWindow = now >= BlueFilter_MainActivity._getCalendarForStart(this).getTimeInMillis()
                && now < BlueFilter_MainActivity._getCalendarForEnd(this).getTimeInMillis();
        BlueFilter_Prefs.get(this).edit().putBoolean("main_service", inWindow).apply();
        Intent temperatureService = new Intent(this, BlueFilter_TemperatureService.class);
        if (inWindow) {
            startService(temperatureService);
        } else {
            stopService(temperatureService);
        }
        sendBroadcast(new Intent("toggle_bc"));
        return START_NOT_STICKY;
    }
}
