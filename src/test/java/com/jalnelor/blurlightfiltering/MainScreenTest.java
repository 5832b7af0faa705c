/*
 * Exercises the main screen end to end under Robolectric. The tests cover the stored defaults
 * shown at start, the sliders and what they do to the overlays, the preset tiles and the colour
 * picker, the schedule switch and its alarms, the drawer items, the information pager, the
 * sequence of back presses and the first-start flow. Each test starts a fresh main activity.
 * Results are read from views, the shared preferences, started intents, dialogs, toasts, and the
 * shadow alarm and window managers. Because overlay permission is missing by default, the first
 * start also opens the information screen, and several tests drain that intent first.
 */
package com.jalnelor.blurlightfiltering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;
import com.jalnelor.blurlightfiltering.Activities.BlueFilter_InformationScreenActivity;
import com.jalnelor.blurlightfiltering.Activities.BlueFilter_MainActivity;
import com.jalnelor.blurlightfiltering.Activities.BlueFilter_PrivacyPolicyActivity;
import com.jalnelor.blurlightfiltering.Activities.ExitActivity;
import com.jalnelor.blurlightfiltering.Util.RGBConvertereKt;
import com.jalnelor.blurlightfiltering.custom_views.BlueFilter_TemperatureView;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends BlueFilterTestBase {

    @Test
    public void startShowsTitleTilesAndStoredValues() {
        BlueFilter_MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        assertEquals("Screen Color Filter", text(screen, R.id.title_header));
        // Twelve tiles; tile 8 is used below as a preset and tile 11 as the custom-colour tile.
        assertEquals(12, ((RecyclerView) main.findViewById(R.id.shown_res)).getAdapter().getItemCount());
        // With empty preferences the dim and filter sliders both show 20%.
        assertEquals("20%", text(screen, R.id.dimming_intensity));
        assertEquals("20%", text(screen, R.id.intensity_indicator));
        // 2900K is what the temperature mapping gives for step 80 (80*30+500).
        assertEquals("2900K", text(screen, R.id.tempreture_ind));
        // Default schedule window, 20:00 to 06:00, shown in 12-hour format.
        assertEquals("08:00 PM", text(screen, R.id.bFrom));
        assertEquals("06:00 AM", text(screen, R.id.bTo));
    }

    @Test
    public void slidersStoreShowAndRedrawTheOverlays() {
        ShadowSettings.setCanDrawOverlays(true);
        BlueFilter_MainActivity main = startMain();
        ((SwitchCompat) main.findViewById(R.id.main_service)).setChecked(true);
        // Overlay windows exist only while the service runs, so it is started before the sliders
        // move.
        startRequestedTemperatureService();

        ((SeekBar) main.findViewById(R.id.dimming_seek)).setProgress(55);
        ((SeekBar) main.findViewById(R.id.sbDarkenIntensity)).setProgress(70);
        ((SeekBar) main.findViewById(R.id.tempareture_seek3)).setProgress(200);
        // Lets the posted work run so the labels, preferences and overlay views carry the new
        // values.
        later(10);

        assertEquals("55%", text(main.getWindow().getDecorView(), R.id.dimming_intensity));
        assertEquals("70%", text(main.getWindow().getDecorView(), R.id.intensity_indicator));
        // Step 200 maps to 200*30+500 = 6500K.
        assertEquals("6500K", text(main.getWindow().getDecorView(), R.id.tempreture_ind));
        assertEquals(55, prefs.getInt("dim_brightness", 0));
        assertEquals(70, prefs.getInt("opacity_percent", 0));
        assertTrue(prefs.getBoolean("filter_enabled", false));
        assertEquals(RGBConvertereKt.rgbFromTemperature(200), prefs.getInt("overlay_color", 0));
        List<BlueFilter_TemperatureView> overlays = overlays();
        int filter = pixel(overlays.get(0));
        // 70*255/100 = 178 with integer division, the same formula onDraw uses.
        assertEquals(70 * 255 / 100, Color.alpha(filter));
        // Allows a difference of 2, because writing a translucent pixel to the bitmap and reading
        // it back can round the colour channels.
        assertEquals(Color.blue(RGBConvertereKt.rgbFromTemperature(200)), Color.blue(filter), 2);
        // The dim layer is black at 55*255/100 = 140 alpha.
        assertEquals(Color.argb(55 * 255 / 100, 0, 0, 0), pixel(overlays.get(1)));
    }

    private View tile(BlueFilter_MainActivity main, int position) {
        RecyclerView tiles = main.findViewById(R.id.shown_res);
        // Only laid-out positions have a view holder, so the list scrolls first and later(100)
        // lets the layout pass run.
        tiles.scrollToPosition(position);
        later(100);
        return tiles.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void presetTileAndColourPickerSetTheColour() {
        BlueFilter_MainActivity main = startMain();
        tile(main, 8).performClick();
        later(100);
        // The tile's label reads 3300K, while the stored colour comes from step 93 (93*30+500 =
        // 3290K).
        assertEquals("3300K", text(main.getWindow().getDecorView(), R.id.tempreture_ind));
        assertEquals("3300K", prefs.getString("overlay_color_name", null));
        assertEquals(RGBConvertereKt.rgbFromTemperature(93), prefs.getInt("overlay_color", 0));
        // Only the chosen tile shows its check mark; the others are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, tile(main, 8).findViewById(R.id.selection_done).getVisibility());
        assertEquals(View.INVISIBLE, tile(main, 7).findViewById(R.id.selection_done).getVisibility());

        tile(main, 11).performClick();
        // Tile 11 opens a colour-picker dialog instead of applying a preset.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(10);
        // A picked colour shows "-" in place of a kelvin value.
        assertEquals("-", text(main.getWindow().getDecorView(), R.id.tempreture_ind));
        assertEquals("-", prefs.getString("pref_temp_indicator", null));
        ColorPickerView wheel = picker.findViewById(com.skydoves.colorpickerview.R.id.colorPickerView);
        // The stored colour must equal whatever the wheel held when the dialog was confirmed.
        assertEquals(wheel.getColor(), prefs.getInt("overlay_color", 0));
    }

    @Test
    public void scheduleSwitchArmsAndCancelsAlarmsAndPickersReArm() {
        // Local time 12:30 with a 21:30 to 07:15 window: the start is still ahead today and the
        // end falls tomorrow.
        atLocalTime(12, 30);
        storeSchedule(21, 30, 7, 15);
        BlueFilter_MainActivity main = startMain();
        SwitchCompat schedule = main.findViewById(R.id.schedular_service);
        schedule.setChecked(true);
        assertTrue(prefs.getBoolean("main_scheduler", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.expandable_layout_sc).getVisibility());
        assertAlarmAt("alaram_start", 0, 21, 30);
        assertAlarmAt("alaram_end", 1, 7, 15);

        main.findViewById(R.id.bFrom).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        from.updateTime(22, 45);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(22, prefs.getInt("scheduleFromHour", 0));
        assertEquals("10:45 PM", text(main.getWindow().getDecorView(), R.id.bFrom));
        // 22:45 is still after 12:30, so the start stays today.
        assertAlarmAt("alaram_start", 0, 22, 45);
        main.findViewById(R.id.bTo).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(6, 5);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:05 AM", text(main.getWindow().getDecorView(), R.id.bTo));
        // 06:05 has already passed today, so the end moves to tomorrow.
        assertAlarmAt("alaram_end", 1, 6, 5);
        main.findViewById(R.id.bFrom).performClick();
        from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        from.updateTime(12, 10);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 12:10 is before the current 12:30, so the start moves to tomorrow; the end at 12:20
        // below does the same.
        assertAlarmAt("alaram_start", 1, 12, 10);
        main.findViewById(R.id.bTo).performClick();
        to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(12, 20);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertAlarmAt("alaram_end", 1, 12, 20);

        // Waits out the 1 s guard on the switch.
        later(1100);
        schedule.setChecked(false);
        // Switching off cancels both alarms and hides autorun_txt, which is visible again after
        // the next second.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.autorun_txt).getVisibility());
        later(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.autorun_txt).getVisibility());

        // With every preference cleared, the defaults apply again: 20:00 is after 12:30, so it
        // falls today, and 06:00 has passed, so it falls tomorrow.
        prefs.edit().clear().apply();
        later(100);
        schedule.setChecked(true);
        assertAlarmAt("alaram_start", 0, 20, 0);
        assertAlarmAt("alaram_end", 1, 6, 0);
    }

    @Test
    public void drawerItemsShareOpenPrivacyRateAndTroubleshoot() {
        BlueFilter_MainActivity main = startMain();
        View header = ((NavigationView) main.findViewById(R.id.dnavview)).getHeaderView(0);

        header.findViewById(R.id.menu_share).performClick();
        // Share starts a chooser; the real share intent rides inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.jalnelor.blurlightfiltering"));

        // Longer than the 500 ms guard between drawer items.
        later(600);
        header.findViewById(R.id.menu_privacy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(BlueFilter_PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        BlueFilter_PrivacyPolicyActivity policy = Robolectric.buildActivity(BlueFilter_PrivacyPolicyActivity.class, privacy).setup().get();
        policy.findViewById(R.id.privacy_back).performClick();
        assertTrue(policy.isFinishing());

        header.findViewById(R.id.menu_rateus).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.rate_now));
        // Closes the rating dialog through its remind-me button before the next item opens a
        // dialog of its own.
        rate.findViewById(R.id.remindme).performClick();

        header.findViewById(R.id.menu_troubleshoot).performClick();
        Dialog troubleshoot = ShadowDialog.getLatestDialog();
        // The test device's brand and maker match no entry in the auto-start table, so the item
        // ends in a toast and the dialog closes.
        troubleshoot.findViewById(R.id.autostartper).performClick();
        assertEquals("Auto start is not supported in your device", ShadowToast.getTextOfLatestToast());
        assertFalse(troubleshoot.isShowing());
        header.findViewById(R.id.menu_troubleshoot).performClick();
        // At the test's API level, protected apps asks to ignore battery optimisation for this
        // package.
        troubleshoot.findViewById(R.id.protectedapp).performClick();
        Intent battery = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.jalnelor.blurlightfiltering", battery.getDataString());

        // From here on, starting an activity that nothing resolves makes the start fail instead of
        // being recorded.
        shadowOf(app).checkActivities(true);
        shadowOf(main).clearNextStartedActivities();
        header.findViewById(R.id.menu_troubleshoot).performClick();
        // Below API 23 the item must start nothing, since none of the makers' screens resolve
        // here. SDK_INT is put back before any assertion, so a failure cannot leave it lowered.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        troubleshoot.findViewById(R.id.protectedapp).performClick();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertNull(shadowOf(main).getNextStartedActivity());
        header.findViewById(R.id.menu_rateus).performClick();
        // With activity checks still on, no store app handles the rate intent, so the toast is
        // shown instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_now).performClick();
        assertEquals("No app store found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonOpensThreePagesAndAsksForOverlayPermission() {
        BlueFilter_MainActivity main = startMain();
        // Drains the information screen opened on first start, so the next intent read is the one
        // from info_btn.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.info_btn).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(BlueFilter_InformationScreenActivity.class.getName(), info.getComponent().getClassName());

        BlueFilter_InformationScreenActivity screen = Robolectric.buildActivity(BlueFilter_InformationScreenActivity.class, info).setup().get();
        ViewPager pages = screen.findViewById(R.id.info_pager);
        assertEquals(3, pages.getAdapter().getCount());
        pages.setCurrentItem(2);
        // Gives the pager time to create and attach the third page, whose title must then appear
        // exactly once.
        later(100);
        ArrayList<View> shown = new ArrayList<>();
        pages.findViewsWithText(shown, screen.getString(R.string.info_title_3), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        View button = screen.findViewById(R.id.info_button);
        // Without permission, the button opens Settings' overlay permission page for this package
        // and the screen stays open.
        button.performClick();
        Intent permission = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:com.jalnelor.blurlightfiltering", permission.getDataString());
        assertFalse(screen.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted, the same button closes the screen.
        button.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesDrawerThenPromptsRatingThenOpensExit() {
        BlueFilter_MainActivity main = startMain();
        shadowOf(main).getNextStartedActivity();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens with no animation, but closing it animates. The loop steps frames by
        // advancing the looper and calling computeScroll, 20 × 50 ms = 1 s in all.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        for (int frame = 0; frame < 20; frame++) {
            later(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The second back press shows the rating prompt and starts nothing.
        main.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The third back press opens the exit screen, whose Yes button finishes it.
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        ExitActivity exitScreen = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        exitScreen.findViewById(R.id.exit_yes).performClick();
        assertTrue(exitScreen.isFinishing());
    }

    @Test
    public void firstStartOpensInformationWithoutPermissionElseShowsTurnOnTarget() {
        BlueFilter_MainActivity main = startMain();
        // Without permission, the first start opens the information screen.
        assertEquals(BlueFilter_InformationScreenActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, a second start opens nothing, the first-start flag is stored,
        // and a tap target is laid over the window as the decor view's last child.
        main = startMain();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(prefs.getBoolean("first_tine_info", false));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
    }
}
