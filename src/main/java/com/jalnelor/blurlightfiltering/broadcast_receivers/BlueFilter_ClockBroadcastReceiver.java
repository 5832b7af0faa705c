/*
 * Carries out the scheduled on and off switching of the filter and keeps the daily cycle going. On
 * "alaram_start", onReceive stores main_service as true, broadcasts "toggle_bc", re-arms the start
 * alarm and starts BlueFilter_TemperatureService. On "alaram_end", it stores false, broadcasts,
 * stops the service and re-arms the end alarm. An alarm set with AlarmManager.set fires once, so
 * each firing has to schedule the next one. The helpers use the same action and request code pairs
 * as the boot receiver, so they replace those alarms instead of adding duplicates.
 */
package com.jalnelor.blurlightfiltering.broadcast_receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AppUtil;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;

import java.util.Calendar;

public class BlueFilter_ClockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = BlueFilter_Prefs.get(context);

        String action = intent.getAction();
        Log.i("Alarm", "received " + action);

        // A missing action, or any action other than the two handled below, does nothing.
        if(action!=null)
        {
            if(action.equals("alaram_start"))
            {
                // The flag is written before the "toggle_bc" broadcast, so listeners that read
                // main_service see the new state; apply updates the in-memory preferences at once.
                prefs.edit().putBoolean("main_service", true).apply();
                context.sendBroadcast(new Intent("toggle_bc"));
                int scheduleFromHour = prefs.getInt("scheduleFromHour", 0);
                int scheduleFromMinute = prefs.getInt("scheduleFromMinute", 0);
                setFromAlaram(context, scheduleFromHour,scheduleFromMinute);

                // From Android O a service started from the background must go through
                // startForegroundService; older versions use BlueFilter_AppUtil.refreshServices
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, BlueFilter_TemperatureService.class));
                } else {
                    BlueFilter_AppUtil.refreshServices(context);
                }
            }
            else if(action.equals("alaram_end"))
            {
                prefs.edit().putBoolean("main_service", false).apply();
                context.sendBroadcast(new Intent("toggle_bc"));
                context.stopService(new Intent(context,BlueFilter_TemperatureService.class));

                int scheduleToHour = prefs.getInt("scheduleToHour", 0);
                int scheduleToMinute = prefs.getInt("scheduleToMinute", 0);
                setToAlaram(context,scheduleToHour,scheduleToMinute);
            }
        }
    }

    private void setFromAlaram(Context context,int hour, int minute)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_start");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Only the hour is compared, so any current hour at or past the scheduled hour moves the
        // alarm to the next day. When called from a firing alarm, the hours are equal: a 22:15
        // start that fires at 22:15 re-arms for 22:15 tomorrow.
        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour)
        {
            Log.e("Alarm", "Alarm will schedule for next day!");
            calendar.add(Calendar.DAY_OF_YEAR,1);
        }
        else
        {
            Log.e("Alarm", "Alarm will schedule for today!");
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private void setToAlaram(Context context,int hour, int minute)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_end");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The same hour-only rule applies here: a 07:00 end that fires at 07:00 re-arms for 07:00
        // the next day.
        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= hour)
        {
            Log.e("Alarm", "Alarm will schedule for next day!");
            calendar.add(Calendar.DAY_OF_YEAR,1);
        }
        else
        {
            Log.e("Alarm", "Alarm will schedule for today!");
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
