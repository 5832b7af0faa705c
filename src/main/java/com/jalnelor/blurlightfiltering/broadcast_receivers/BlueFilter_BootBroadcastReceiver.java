/*
 * Re-arms the two daily filter alarms once the device finishes booting, since alarms set through
 * AlarmManager do not survive a reboot. onReceive reads the saved start and end times from
 * BlueFilter_Prefs and passes each pair to a helper. The helper computes the next time that hour
 * and minute occur and registers an RTC_WAKEUP alarm aimed at BlueFilter_ClockBroadcastReceiver.
 * The start alarm uses action "alaram_start" with request code 0, and the end alarm uses
 * "alaram_end" with request code 1. These match the intents the clock receiver builds, so its
 * later rescheduling replaces these same alarms.
 */
package com.jalnelor.blurlightfiltering.broadcast_receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;

import java.util.Calendar;

public class BlueFilter_BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
            SharedPreferences prefs = BlueFilter_Prefs.get(context);
            // Missing keys default to 0, so an unset schedule arms both alarms for midnight.
            int scheduleFromHour = prefs.getInt("scheduleFromHour", 0);
            int scheduleFromMinute = prefs.getInt("scheduleFromMinute", 0);
            int scheduleToHour = prefs.getInt("scheduleToHour", 0);
            int scheduleToMinute = prefs.getInt("scheduleToMinute", 0);

            setFromAlaram(context, scheduleFromHour,scheduleFromMinute);
            setToAlaram(context,scheduleToHour,scheduleToMinute);
        }

    }

    private void setFromAlaram(Context context,int hour, int minute)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_start");
        // The request code and action together identify this PendingIntent, so reusing them
        // elsewhere targets the same alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The scheduled time has already passed today
        if(currentHour > hour || (currentHour == hour && Calendar.getInstance().get(Calendar.MINUTE) >= minute))
        {
            Log.e("Alarm", "Alarm will schedule for next day!");
            // The day is added before hour and minute are set, so the date stays on tomorrow. At
            // 21:40 with a 21:30 start, the alarm lands tomorrow at 21:30:00; at 21:20 it lands
            // today.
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
        // Request code 1 keeps the end alarm apart from the start alarm, even though both go to
        // the same receiver class.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The scheduled time has already passed today
        if(currentHour > hour || (currentHour == hour && Calendar.getInstance().get(Calendar.MINUTE) >= minute))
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

        // RTC_WAKEUP fires on wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
}
