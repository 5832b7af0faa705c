/*
 * Drives the temperature service from the main screen's switches and from the notification's
 * buttons. It checks the overlay windows the service lays, the flags it stores and the
 * notifications it posts under ids 1000 and 7. Each test grants overlay permission first, except
 * the one that checks the service stopping itself without it.
 */
package com.jalnelor.blurlightfiltering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.jalnelor.blurlightfiltering.Activities.BlueFilter_MainActivity;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;

public class FilterServiceTest extends BlueFilterTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Joins the button titles with single spaces, so two buttons give a string such as "Pause
     * Settings" for the tests to compare.
     */
    private static String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    /** Switches the filter on from the main screen and lets the system start the service. */
    private ServiceController<BlueFilter_TemperatureService> filterOn(BlueFilter_MainActivity main) {
        ((SwitchCompat) main.findViewById(R.id.main_service)).setChecked(true);
        // Checking the switch only asks the system to start the service; the helper then creates a
        // real instance from that request.
        return startRequestedTemperatureService();
    }

    @Test
    public void mainSwitchLaysOverlaysAndSwitchingOffRemovesThem() {
        ShadowSettings.setCanDrawOverlays(true);
        BlueFilter_MainActivity main = startMain();
        ServiceController<BlueFilter_TemperatureService> service = filterOn(main);
        assertTrue(prefs.getBoolean("main_service", false));
        // Two layers: the colour filter and the dim layer.
        assertEquals(2, overlays().size());

        // Waits out the 1 s guard, so the switch change that follows is not ignored.
        later(1100);
        ((SwitchCompat) main.findViewById(R.id.main_service)).setChecked(false);
        assertStopRequested(BlueFilter_TemperatureService.class);
        // Destroying the instance is what the system does after a stop request; no overlay window
        // may remain afterwards.
        service.destroy();
        assertEquals(0, overlays().size());
    }

    @Test
    public void serviceWithoutOverlayPermissionStopsItself() {
        // Overlay permission is never granted here, and the service is built without an intent.
        ServiceController<BlueFilter_TemperatureService> service = Robolectric.buildService(BlueFilter_TemperatureService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, overlays().size());
    }

    @Test
    public void notificationSwitchShowsAndRemovesNotificationWhileRunning() {
        ShadowSettings.setCanDrawOverlays(true);
        BlueFilter_MainActivity main = startMain();
        filterOn(main);
        // The broadcast goes to the running service; later(10) lets its receiver run before
        // notification 1000 is checked.
        app.sendBroadcast(new Intent("view_bc"));
        later(10);
        assertNotNull(notifications().getNotification(1000));
        later(1100);
        SwitchCompat notification = main.findViewById(R.id.notification);
        notification.setChecked(true);
        assertTrue(prefs.getBoolean("main_notification", false));
        // Notification 7 offers Pause and Settings while the overlays show.
        assertEquals("Pause Settings", actions(notifications().getNotification(7)));

        later(1100);
        notification.setChecked(false);
        assertNull(notifications().getNotification(7));
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Stored before the screen starts, so notification 7 is already posted when the filter
        // comes on.
        prefs.edit().putBoolean("main_notification", true).apply();
        BlueFilter_MainActivity main = startMain();
        ServiceController<BlueFilter_TemperatureService> service = filterOn(main);
        Notification shown = notifications().getNotification(7);
        assertEquals("Pause Settings", actions(shown));

        // Fires the Pause button's intent, lets it be handled, then gives the service a second
        // start command (start id 2).
        shown.actions[0].actionIntent.send();
        later(10);
        service.startCommand(0, 2);
        assertEquals(0, overlays().size());
        Notification paused = notifications().getNotification(7);
        assertEquals("Resume Settings", actions(paused));
        // A fresh instance started while paused must also lay no overlays, since the paused choice
        // is held outside the instance.
        service = Robolectric.buildService(BlueFilter_TemperatureService.class).create().startCommand(0, 1);
        assertEquals(0, overlays().size());

        paused.actions[0].actionIntent.send();
        later(10);
        // Resume followed by start id 3 brings both layers back and turns the button back to
        // Pause.
        service.startCommand(0, 3);
        assertEquals(2, overlays().size());
        assertEquals("Pause Settings", actions(notifications().getNotification(7)));
    }
}
