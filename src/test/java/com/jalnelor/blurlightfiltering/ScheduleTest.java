/*
 * Fixes the local time and stores an on/off schedule. It then fires the clock receiver, the boot
 * broadcast or the scheduler service, and checks the results: the "main_service" flag, a start or
 * stop of the temperature service, a "toggle_bc" broadcast, and the alarm that gets armed next.
 */
package com.jalnelor.blurlightfiltering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_SchedulerService;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.broadcast_receivers.BlueFilter_ClockBroadcastReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScheduleTest extends BlueFilterTestBase {

    /**
     * Calls onReceive directly, so no real alarm delivery is involved; the action string picks the
     * start or end branch.
     */
    private void alarmGoesOff(String action) {
        new BlueFilter_ClockBroadcastReceiver().onReceive(app, new Intent(app, BlueFilter_ClockBroadcastReceiver.class).setAction(action));
    }

    /**
     * Only the newest recorded broadcast is checked, so earlier ones in the same test don't
     * interfere. An empty list fails with an index error.
     */
    private void lastBroadcastIsToggle() {
        assertEquals("toggle_bc", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void startAlarmTurnsFilterOnAndEndAlarmTurnsItOffEachReArming() {
        atLocalTime(12, 0);
        storeSchedule(21, 30, 7, 15);
        alarmGoesOff("alaram_start");
        assertTrue(prefs.getBoolean("main_service", false));
        assertEquals(BlueFilter_TemperatureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // At 12:00 the start time of 21:30 is still ahead, so it stays on day 0. The end time of
        // 07:15 has passed, so it lands on day 1.
        assertAlarmAt("alaram_start", 0, 21, 30);

        alarmGoesOff("alaram_end");
        assertFalse(prefs.getBoolean("main_service", true));
        assertStopRequested(BlueFilter_TemperatureService.class);
        lastBroadcastIsToggle();
        assertAlarmAt("alaram_end", 1, 7, 15);
    }

    @Test
    public void clockReceiverMovesToTomorrowOnceTheHourIsReached() {
        // The receiver compares hours only. At 20:50 the 21:30 alarm stays today. At 21:10 hour 21
        // is already reached, so it moves to tomorrow, even though 21:30 hasn't come yet.
        storeSchedule(21, 30, 21, 30);
        atLocalTime(20, 50);
        alarmGoesOff("alaram_start");
        assertAlarmAt("alaram_start", 0, 21, 30);
        atLocalTime(21, 10);
        alarmGoesOff("alaram_end");
        assertAlarmAt("alaram_end", 1, 21, 30);
    }

    @Test
    public void bootArmsBothAlarmsMovingToTomorrowOnceTheMinuteIsReached() {
        // The boot path compares hour and minute. At 21:10 the 21:30 start stays today, while the
        // 21:10 end has been reached and moves to tomorrow.
        storeSchedule(21, 30, 21, 10);
        atLocalTime(21, 10);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        later(10);
        assertAlarmAt("alaram_start", 0, 21, 30);
        assertAlarmAt("alaram_end", 1, 21, 10);
    }

    @Test
    public void schedulerServiceAppliesTheWindowAcrossMidnight() {
        // The window from 20:00 to 06:00 wraps past midnight. 23:00 falls inside it and turns the
        // filter on; 12:00 falls outside and turns it off. Both cases send the toggle broadcast.
        storeSchedule(20, 0, 6, 0);
        atLocalTime(23, 0);
        Robolectric.buildService(BlueFilter_SchedulerService.class).create().startCommand(0, 1);
        assertTrue(prefs.getBoolean("main_service", false));
        assertEquals(BlueFilter_TemperatureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        lastBroadcastIsToggle();

        atLocalTime(12, 0);
        Robolectric.buildService(BlueFilter_SchedulerService.class).create().startCommand(0, 1);
        assertFalse(prefs.getBoolean("main_service", true));
        assertStopRequested(BlueFilter_TemperatureService.class);
        lastBroadcastIsToggle();
    }
}
