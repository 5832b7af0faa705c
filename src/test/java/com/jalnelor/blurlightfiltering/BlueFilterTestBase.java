/*
 * Shared base for the app's Robolectric tests. It puts static app state back to its defaults
 * before each test, then lets click guards expire and restores the default time zone after each
 * one. Its helpers record which services count as running, hand a requested start to a real
 * service instance, and consume stop requests. They also collect the overlay windows and read
 * their drawn colour, and find alarms and check their time against a local time the test sets.
 * Tests call later() whenever work posted to the main looper must run before the next check.
 */
package com.jalnelor.blurlightfiltering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalnelor.blurlightfiltering.Activities.BlueFilter_MainActivity;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Constants;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;
import com.jalnelor.blurlightfiltering.custom_views.BlueFilter_TemperatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Robolectric plays the phone: it reports which services run, starts the services the app asked
 * for, and holds the alarms, windows and notifications.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BlueFilterTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app uses, so a test can seed settings before starting a screen and
     * read back what the app stored.
     */
    protected final SharedPreferences prefs = BlueFilter_Prefs.get(app);
    /**
     * Taken when the test instance is built and restored in settle(), because atLocalTime()
     * replaces the JVM-wide default zone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void resetAppState() {
        // Statics survive from one test to the next. A hide or close action, or an open rating
        // flag, left by one test would otherwise change what the next one sees.
        BlueFilter_Constants.SELECTED_OVERLAY_ACTION = "show_overlay";
        BlueFilter_MainActivity.isRateusOpen = false;
    }

    /** Lets the app's 500 ms and 1 s click guards run out, since they are static. */
    @After
    public void settle() {
        // Twice the longer of the two guards, so no guard is still active when the next test
        // clicks.
        later(2000);
        TimeZone.setDefault(timeZone);
    }

    protected void later(long millis) {
        // Advances the main looper's clock and runs every task posted to fall within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected BlueFilter_MainActivity startMain() {
        // setup() runs create, start, post-create, resume and visible, so the layout is attached
        // and its listeners are set before the test touches it.
        return Robolectric.buildActivity(BlueFilter_MainActivity.class).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Marks these services as running, as ActivityManager would report them. */
    protected void running(Class<?>... services) {
        // The list handed to the shadow takes the place of the previous one, so each call must
        // name every service that should count as running; a call with no arguments means none
        // run.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Starts the temperature service that the app asked for, as the system would. */
    protected ServiceController<BlueFilter_TemperatureService> startRequestedTemperatureService() {
        // Consumes the oldest start request not yet read; if there is none the result is null, and
        // the next line fails on it.
        Intent requested = shadowOf(app).getNextStartedService();
        assertEquals(BlueFilter_TemperatureService.class.getName(), requested.getComponent().getClassName());
        // Marked as running before the instance is created, so any check for running services made
        // during create or onStartCommand already sees it.
        running(BlueFilter_TemperatureService.class);
        // Replays what the system would do with the app's own intent and extras: create, then one
        // start command with flags 0 and start id 1.
        return Robolectric.buildService(BlueFilter_TemperatureService.class, requested).create().startCommand(0, 1);
    }

    /** Asserts that the app asked the system to stop this service. */
    protected void assertStopRequested(Class<?> service) {
        Intent stopped;
        // Requests for other services are consumed and dropped along the way. The loop stops at
        // the first match or when the queue runs dry (null), which the assertion reports.
        do {
            stopped = shadowOf(app).getNextStoppedService();
        } while (stopped != null && !service.getName().equals(stopped.getComponent().getClassName()));
        assertNotNull(service.getSimpleName() + " stopped", stopped);
    }

    /** The filter and dim layers over the screen, in the order they were laid. */
    protected List<BlueFilter_TemperatureView> overlays() {
        List<BlueFilter_TemperatureView> overlays = new ArrayList<>();
        // The shadow window manager keeps every view added through addView; the type check skips
        // any window that is not an overlay layer.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof BlueFilter_TemperatureView) {
                overlays.add((BlueFilter_TemperatureView) view);
            }
        }
        return overlays;
    }

    /** The colour a layer puts on the screen. */
    protected static int pixel(View overlay) {
        // One pixel is enough because the layer's onDraw fills the whole canvas with one colour,
        // and ARGB_8888 keeps the alpha, so the pixel shows opacity too.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The armed alarm with this action, null if none. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the action of the intent saved in each alarm's PendingIntent; if several
            // alarms share an action, the first one listed is returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Asserts the alarm falls at hour:minute, daysAhead days from today. */
    protected void assertAlarmAt(String action, int daysAhead, int hour, int minute) {
        // Both calendars use the default zone, so a zone set by atLocalTime() shifts the expected
        // day and the alarm alike.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, daysAhead);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(action).getTriggerAtMs());
        assertEquals(action + " day", expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Compared as minutes of the day, so 21:30 becomes 21*60+30 = 1290.
        assertEquals(action + " time", hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    /** Moves the default time zone so that the local time is now hour:minute. */
    protected static void atLocalTime(int hour, int minute) {
        // Minutes since UTC midnight; seconds are dropped.
        long minuteOfDayUtc = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset is the wanted minute minus the UTC minute, wrapped into -720..719. Example:
        // UTC 10:00 (600) and wanted 12:30 (750) give 750-600+720 = 870, floorMod 1440 = 870,
        // minus 720 = +150 min. UTC 23:00 (1380) and wanted 01:00 (60) give -600, which wraps to
        // 840 and yields +120 min.
        long offset = Math.floorMod(hour * 60 + minute - minuteOfDayUtc + 12 * 60, 24 * 60) - 12 * 60;
        // SimpleTimeZone takes its raw offset in milliseconds and has no daylight saving, so the
        // local time is exactly UTC plus the offset.
        TimeZone.setDefault(new SimpleTimeZone((int) offset * 60000, "Test"));
    }

    protected void storeSchedule(int fromHour, int fromMinute, int toHour, int toMinute) {
        // apply() updates the in-memory values at once, so a screen started right after this call
        // reads the new window.
        prefs.edit().putInt("scheduleFromHour", fromHour).putInt("scheduleFromMinute", fromMinute)
                .putInt("scheduleToHour", toHour).putInt("scheduleToMinute", toMinute).apply();
    }
}
