/*
 * Runs the main screen of a screen-colour filter: seek bars for dimming, opacity and colour
 * temperature, a row of preset temperatures and a colour picker, each writing to shared
 * preferences and then sending BlueFilter_AppUtil.broadcast_intent so the overlay service picks up
 * the new values. The three switches share onCheckedChanged, which hands the toggle to
 * BlueFilter_AppUtil.toggleButtons and, for the scheduler, sets or cancels a start alarm and an
 * end alarm aimed at the clock receiver. Schedule times are kept under the scheduleFrom/scheduleTo
 * hour and minute keys; the two static calendar helpers turn them into the current or next window,
 * and reloadButtonUIs uses that window for a countdown timer and the button labels. A navigation
 * drawer offers rate, share, privacy and a troubleshooting dialog for auto-start and battery
 * settings. The receiver registered in onCreate keeps the main switch in step with the stored
 * service flag and is unregistered in onDestroy.
 */
package com.jalnelor.blurlightfiltering.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jalnelor.blurlightfiltering.Adapter.BlueFilter_TemperatureItems;
import com.jalnelor.blurlightfiltering.R;
import com.jalnelor.blurlightfiltering.RateUsContent.BlueFilter_AppRaterDialog;
import com.jalnelor.blurlightfiltering.RateUsContent.BlueFilter_RateUsDialog;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AppUtil;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AutoStartHelper;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_Prefs;
import com.jalnelor.blurlightfiltering.Util.RGBConvertereKt;
import com.jalnelor.blurlightfiltering.broadcast_receivers.BlueFilter_ClockBroadcastReceiver;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Implements the checked-change listener so the main, notification and scheduler switches all go
 * through the single onCheckedChanged below.
 */
public class BlueFilter_MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    DrawerLayout menu_drawer;
    LinearLayout bannerads_placement;
    ImageView back_nav;
    Dialog dialog;
    Dialog dialogTransparent;
    LinearLayout cancle_btn, menu_rateus, menu_shareapp, menu_privacy, menu_troubleshoot;
    RecyclerView shown_res, hidden_res, hidden_res_2;
    BlueFilter_TemperatureItems SCFTemperatureItems;
    NavigationView navigationView;
    DrawerLayout drawer_layout;
    View headerview;
    ExpandableLayout expanded_view, expandable_layout_sc;
    ExpandableLayout expanded_view_scheduler;
    SwitchCompat main_service;
    SwitchCompat notification, schedular_service;
    SharedPreferences sharedPreferences;
    SeekBar dimming_seek, tempareture_seek3;
    ArrayList<BlueFilter_TemperatureItems.OverlayItemsModel> list_shown;
    TextView save_btn;
    /**
     * Request code that onActivityResult compares against.
     */
    int REQUEST_CODE = 101;
    AlertDialog.Builder alertBuilder;
    ImageView img1, img2, img3, img4;
    TextView txt1, txt2, txt3, txt4;
    /**
     * Reacts only to the "toggle_bc" action by setting the main switch from stored main_service,
     * with true when the key is absent; "view_color_bc" is in the filter too but falls through
     * here. setChecked fires onCheckedChanged whenever it changes the switch state.
     */
    public BroadcastReceiver toggleBc = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("toggle_bc")) {
                main_service.setChecked(sharedPreferences.getBoolean("main_service", true));
            }
        }
    };
    /**
     * Text of the last tapped temperature item; colorPickerDialog stores it as overlay_color_name
     * when a custom colour is applied.
     */
    private String OverLayName;
    /**
     * The one countdown owned by reloadButtonUIs; it is cancelled before a new one replaces it and
     * again in onDestroy.
     */
    private CountDownTimer timer;
    String TAG = "adsLog";
    /**
     * Debounce flag for share and privacy taps: a tap sets it false and a Handler resets it after
     * 500 ms, so a second tap within that span does nothing.
     */
    private boolean isClickable = true;
    /**
     * Set by the rate menu item; onBackPressed only logs it.
     */
    public static Boolean isRateusOpen = false;

    /**
     * Returns today's date at the stored schedule start, 20:00 if nothing is stored, or
     * yesterday's while a window that spans midnight has not yet ended today. Seconds are
     * cleared, but milliseconds keep the current value.
     */
    public static Calendar _getCalendarForStart(Context context) {
        SharedPreferences prefs = BlueFilter_Prefs.get(context);
        int hour = prefs.getInt("scheduleFromHour", 20);
        int minute = prefs.getInt("scheduleFromMinute", 0);
        Calendar start = Calendar.getInstance();
        // Schedule end in minutes since midnight, so it compares directly with the start (hour *
        // 60 + minute) and with now.
        int endOfDay = prefs.getInt("scheduleToHour", 6) * 60 + prefs.getInt("scheduleToMinute", 0);
        int nowOfDay = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
        // End before start means the window crosses midnight, and now before end means the
        // activity is still inside last night's window. Example: start 22:30, end 07:15, now 03:00
        // gives endOfDay 435 < 1350 and nowOfDay 180 < 435, so the start becomes yesterday 22:30.
        // With end equal to start there is no shift.
        if (endOfDay < hour * 60 + minute && nowOfDay < endOfDay) {
            start.add(Calendar.DATE, -1);
        }
        // The date shift happens first so that setting the hour and minute keeps the chosen day.
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.clear(Calendar.SECOND);
        return start;
    }

    /**
     * Returns the schedule end, 06:00 if nothing is stored, the first one after the start, so the
     * pair is the current or next window.
     */
    public static Calendar _getCalendarForEnd(Context context) {
        SharedPreferences prefs = BlueFilter_Prefs.get(context);
        int hour = prefs.getInt("scheduleToHour", 6);
        int minute = prefs.getInt("scheduleToMinute", 0);
        // Despite its name this holds the end time, first placed on today.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.clear(Calendar.SECOND);
        // An end earlier than the start moves a day on, so the window can span midnight. With
        // the defaults at 21:00, the window is today 20:00 to tomorrow 06:00; at 02:00 it is
        // yesterday 20:00 to today 06:00.
        if (start.getTimeInMillis() < _getCalendarForStart(context).getTimeInMillis()) {
            start.add(Calendar.DATE, 1);
        }
        return start;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Window window = getWindow();
        // The layout draws under the status and navigation bars. clearFullScreen clears these
        // flags while the tap target is shown, and restoreFullScreen puts them back.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The receiver reads sharedPreferences and main_service, both of which init assigns just
        // after registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("toggle_bc");
        filter.addAction("view_color_bc");
        registerReceiver(toggleBc, filter);
        init();
        // Only when the app may draw overlays and the service is off does the first-run hint on
        // the main switch appear, with first_tine_info set true; in every other case under this
        // check the flag is written false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BlueFilter_AppUtil.IS_AT_LEAST_MARSHMALLOW) {
            if (!Settings.canDrawOverlays(this)) {
                sharedPreferences.edit().putBoolean("first_tine_info", false).apply();
            } else {
                if (!sharedPreferences.getBoolean("main_service", false)) {
                    Log.e("main_service", "" + sharedPreferences.getBoolean("main_service", false));
                    clearFullScreen(this);
                    sharedPreferences.edit().putBoolean("first_tine_info", true).apply();
                    BlueFilter_AppUtil.showTapTargetView(this, R.id.main_service, null);

                } else {
                    sharedPreferences.edit().putBoolean("first_tine_info", false).apply();
                }
            }
        }
        // Called after first_tine_info is written; apply() updates the in-memory preferences at
        // once, so this call sees this launch's value.
        BlueFilter_AppUtil.firstTimeScreen(this);
        // The menu_drawer view becomes the visible button that opens the drawer.
        settingToolbar(findViewById(R.id.menu_drawer));
        // headerview is assigned in init, so these header lookups depend on init having run above.
        back_nav = headerview.findViewById(R.id.back_nav);
        back_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer_layout.closeDrawer(Gravity.START);
            }
        });
        menu_rateus = headerview.findViewById(R.id.menu_rateus);
        menu_rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the tapped item in red; the drawer's onDrawerClosed puts every item
                // back to its normal look.
                menu_rateus.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round_red));
                img1.setColorFilter(getResources().getColor(R.color.white));
                txt1.setTextColor(getResources().getColor(R.color.white));
                drawer_layout.closeDrawer(Gravity.START);
                isRateusOpen = true;
                BlueFilter_AppRaterDialog.showRateDialog(BlueFilter_MainActivity.this, R.layout.rateus_layout_only_rate, R.id.nothanks, R.id.remindme, R.id.rate_now, "start");
            }
        });
        menu_shareapp = headerview.findViewById(R.id.menu_share);
        menu_shareapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_shareapp.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round_red));
                img2.setColorFilter(getResources().getColor(R.color.white));
                txt2.setTextColor(getResources().getColor(R.color.white));
                // Styles change on every tap, but the share sheet opens only when the 500 ms
                // debounce allows it.
                if (isClickable) {
                    isClickable = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                        }
                    }, 500);
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // The shared text carries a store link built from this app's package name.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                    drawer_layout.closeDrawer(Gravity.START);
                }
            }
        });
        menu_privacy = headerview.findViewById(R.id.menu_privacy);
        menu_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_privacy.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round_red));
                img3.setColorFilter(getResources().getColor(R.color.white));
                txt3.setTextColor(getResources().getColor(R.color.white));
                if (isClickable) {
                    isClickable = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                        }
                    }, 500);
                    Intent toPrivacy = new Intent(getApplicationContext(), BlueFilter_PrivacyPolicyActivity.class);
                    startActivity(toPrivacy);
                    drawer_layout.closeDrawer(Gravity.START);
                }
            }
        });
        menu_troubleshoot = headerview.findViewById(R.id.menu_troubleshoot);
        menu_troubleshoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_troubleshoot.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round_red));
                img4.setColorFilter(getResources().getColor(R.color.white));
                txt4.setTextColor(getResources().getColor(R.color.white));
                drawer_layout.closeDrawer(Gravity.START);
                // The drawer is closed before the troubleshooting dialog is shown over the screen.
                permissionDialog(BlueFilter_MainActivity.this);

            }
        });

        // Only onDrawerClosed does real work: it resets all four header items to the round
        // background and text_drawer colour, undoing the red highlight the click handlers apply.
        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                Log.e("Drawer", "Open");
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                Log.e("Drawer", "Close");
                menu_rateus.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round));
                menu_shareapp.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round));
                menu_privacy.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round));
                menu_troubleshoot.setBackground(getResources().getDrawable(R.drawable.nav_item_background_round));
                img1.setColorFilter(getResources().getColor(R.color.text_drawer));
                txt1.setTextColor(getResources().getColor(R.color.text_drawer));
                img2.setColorFilter(getResources().getColor(R.color.text_drawer));
                txt2.setTextColor(getResources().getColor(R.color.text_drawer));
                img3.setColorFilter(getResources().getColor(R.color.text_drawer));
                txt3.setTextColor(getResources().getColor(R.color.text_drawer));
                img4.setColorFilter(getResources().getColor(R.color.text_drawer));
                txt4.setTextColor(getResources().getColor(R.color.text_drawer));
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Clears the two window flags added in onCreate and zeroes the toolbar's top margin, since the
     * toolbar no longer sits under the status bar. The cast needs llToolbar's parent to be a
     * LinearLayout. Below Lollipop nothing changes.
     */
    public void clearFullScreen(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            LinearLayout llToolbar = findViewById(R.id.llToolbar);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llToolbar.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            llToolbar.setLayoutParams(params);
        }
    }

    /**
     * Reverse of clearFullScreen. It restores the flags and a 50 px top margin (setMargins
     * takes pixels) so the toolbar clears the status bar.
     */
    public void restoreFullScreen(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            LinearLayout llToolbar = findViewById(R.id.llToolbar);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llToolbar.getLayoutParams();
            params.setMargins(0, 50, 0, 0);
            llToolbar.setLayoutParams(params);
        }
    }

    /**
     * Sets the fixed title, shows the info button and makes the given view open the start drawer;
     * the info button opens the information screen only when BlueFilter_AppUtil.isClickable allows
     * it.
     */
    public void settingToolbar(View view) {
        TextView title_header = findViewById(R.id.title_header);
        title_header.setText("Screen Color Filter");
        findViewById(R.id.info_btn).setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlueFilter_AppUtil.drawerOpen(drawer_layout, Gravity.START);
            }
        });
        findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BlueFilter_AppUtil.isClickable()) {
                    Intent intent = new Intent(view.getContext(), BlueFilter_InformationScreenActivity.class);
                    startActivity(intent);
                }
            }


        });
    }

    /**
     * Binds views, fills the preset list and loads stored values into the controls.
     * sharedPreferences must come first because nearly every later step reads it, and list_shown
     * and shown_res must exist before setRecyclerview.
     */
    private void init() {
        sharedPreferences = BlueFilter_Prefs.get(BlueFilter_MainActivity.this);
        list_shown = new ArrayList<>();
        navigationView = findViewById(R.id.dnavview);
        headerview = navigationView.getHeaderView(0);
        dialog = new Dialog(BlueFilter_MainActivity.this);
        img1 = headerview.findViewById(R.id.img1);
        img2 = headerview.findViewById(R.id.img2);
        img3 = headerview.findViewById(R.id.img3);
        img4 = headerview.findViewById(R.id.img4);
        txt1 = headerview.findViewById(R.id.txt1);
        txt2 = headerview.findViewById(R.id.txt2);
        txt3 = headerview.findViewById(R.id.txt3);
        txt4 = headerview.findViewById(R.id.txt4);
        dimming_seek = findViewById(R.id.dimming_seek);
        tempareture_seek3 = findViewById(R.id.tempareture_seek3);
        drawer_layout = findViewById(R.id.drawer_layout);
        expanded_view = findViewById(R.id.expanded_view);
        expandable_layout_sc = findViewById(R.id.expandable_layout_sc);
        main_service = findViewById(R.id.main_service);
        notification = findViewById(R.id.notification);
        schedular_service = findViewById(R.id.schedular_service);
        shown_res = findViewById(R.id.shown_res);

        setRecyclerview();
        navigationView = findViewById(R.id.dnavview);
        navigationView.setItemIconTintList(null);
        navigationViewClickListner();
        // The three switches share this activity's onCheckedChanged.
        main_service.setOnCheckedChangeListener(this);
        notification.setOnCheckedChangeListener(this);
        schedular_service.setOnCheckedChangeListener(this);
        BlueFilter_AppUtil.drawerClose(drawer_layout, Gravity.START);

        // The schedule panel opens at start only when main_scheduler is stored true, with false as
        // the default.
        if (sharedPreferences.getBoolean("main_scheduler", false)) {
            expandable_layout_sc.expand();
        }
        // Temperature progress runs 0 to 200 and maps to 500 to 6500 K through progress * 30 +
        // 500; dimming is a 0 to 100 percent value.
        tempareture_seek3.setMax(200);
        dimming_seek.setMax(100);

        // Defaults to 20 percent and is written back, so the key exists even on the first run.
        // setProgress runs before the listener is attached, so this initial value triggers no
        // broadcast.
        int dimming_percent = sharedPreferences.getInt("dim_brightness", 20);
        dimming_seek.setProgress(dimming_percent);

        ((TextView) findViewById(R.id.dimming_intensity)).setText(dimming_percent + "%");
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt("dim_brightness", dimming_percent);
        ed.apply();
        dimming_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, from the user or from code, starts the temperature
                // service if needed before the new value is stored and broadcast.
                BlueFilter_AppUtil.touchServiceOn(BlueFilter_MainActivity.this, BlueFilter_TemperatureService.class);
                ((TextView) findViewById(R.id.dimming_intensity)).setText(progress + "%");
                SharedPreferences.Editor ed = sharedPreferences.edit();
                ed.putInt("dim_brightness", progress);
                ed.apply();
                BlueFilter_AppUtil.broadcast_intent(getApplicationContext());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        tempareture_seek3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 80 gives 80 * 30 + 500 = 2900 K, and the maximum 200 gives
                // 6500 K.
                int kelvin = progress * 30 + 500;
                ((TextView) findViewById(R.id.tempreture_ind)).setText(kelvin + "K");
                sharedPreferences.edit().putString("pref_temp_indicator", kelvin + "K").apply();
                // The overlay colour comes from the progress step, not from the kelvin value, and
                // each key goes through its own editor.
                sharedPreferences.edit().putInt("overlay_color", RGBConvertereKt.rgbFromTemperature(progress)).apply();
                BlueFilter_AppUtil.broadcast_intent(getApplicationContext());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView bFrom = findViewById(R.id.bFrom);
        TextView bTo = findViewById(R.id.bTo);
        reloadButtonUIs();
        // Opens a 12-hour picker preset to the stored start time, 20:00 if none. On confirm it
        // stores the new start, rebuilds labels and countdown, then schedules the start alarm.
        bFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = BlueFilter_Prefs.get(getApplicationContext());
                int hour = prefs.getInt("scheduleFromHour", 20);
                int minute = prefs.getInt("scheduleFromMinute", 0);


                TimePickerDialog mTimePicker = new TimePickerDialog(v.getContext(), R.style.DialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                BlueFilter_Prefs.get(timePicker.getContext()).edit().putInt("scheduleFromHour", selectedHour).putInt("scheduleFromMinute", selectedMinute).apply();
                                reloadButtonUIs();
                                setFromAlaram(selectedHour, selectedMinute);
                            }
                        }, hour, minute, false);
                mTimePicker.setTitle("");
                mTimePicker.show();
            }
        });

        // Same flow for the end time, 06:00 by default, scheduling the end alarm.
        bTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = BlueFilter_Prefs.get(getApplicationContext());
                int hour = prefs.getInt("scheduleToHour", 6);
                int minute = prefs.getInt("scheduleToMinute", 0);


                TimePickerDialog mTimePicker = new TimePickerDialog(v.getContext(), R.style.DialogTheme,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                                BlueFilter_Prefs.get(timePicker.getContext()).edit().putInt("scheduleToHour", selectedHour).putInt("scheduleToMinute", selectedMinute).apply();
                                reloadButtonUIs();
                                setToAlaram(selectedHour, selectedMinute);
                            }
                        }, hour, minute, false);
                mTimePicker.setTitle("");
                mTimePicker.show();
            }
        });

        SeekBar sbDarkenIntensity = findViewById(R.id.sbDarkenIntensity);
        // Opacity defaults to 20 percent and, like dimming, is loaded before its listener is
        // attached.
        int opacity_percent = sharedPreferences.getInt("opacity_percent", 20);
        sbDarkenIntensity.setProgress(opacity_percent);
        ((TextView) findViewById(R.id.intensity_indicator)).setText(opacity_percent + "%");
        sbDarkenIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One editor carries both opacity_percent and filter_enabled, so they are applied
                // together: progress 0 stores false, and any positive value stores true.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("opacity_percent", progress);
                BlueFilter_AppUtil.touchServiceOn(BlueFilter_MainActivity.this, BlueFilter_TemperatureService.class);
                ((TextView) findViewById(R.id.intensity_indicator)).setText(progress + "%");
                if (progress > 0) {
                    editor.putBoolean("filter_enabled", true);
                } else {
                    editor.putBoolean("filter_enabled", false);
                }
                editor.apply();
                BlueFilter_AppUtil.broadcast_intent(getApplicationContext());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Cleared only after every listener above is attached.
        BlueFilter_AppUtil.isCheckedClicked = false;
    }

    private void timePicker() {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     * Each preset's last value is a seek-bar step, (kelvin - 500) / 30 in integer division.
     * Example: 2900 gives 80, 500 gives 0 and 8000 gives 250; 3300 gives 2800 / 30 = 93, losing
     * the remainder. The picker entry uses -1.
     */
    private void setRecyclerview() {
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("2900K", R.drawable.ic_1, R.color.select, (2900 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("500K", R.drawable.ic_2, R.color.select, (500 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("1100K", R.drawable.ic_3, R.color.select, (1100 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("3500K", R.drawable.ic_4, R.color.select, (3500 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("6500K", R.drawable.ic_5, R.color.select, (6500 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("4100K", R.drawable.ic_6, R.color.select, (4100 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("1700K", R.drawable.ic_7, R.color.select, (1700 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("3200K", R.drawable.ic_8, R.color.select, (3200 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("3300K", R.drawable.ic_9, R.color.select, (3300 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("2000K", R.drawable.ic_10, R.color.select, (2000 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("8000K", R.drawable.ic_11, R.color.select, (8000 - 500) / 30));
        list_shown.add(new BlueFilter_TemperatureItems.OverlayItemsModel("picker", R.drawable.ic_12, R.color.select, -1));
        // The adapter calls back with the item's step and label.
        SCFTemperatureItems = new BlueFilter_TemperatureItems(this, list_shown, new BlueFilter_TemperatureItems.ItemSelected() {
            @Override
            public void itemclicked(int step, String text) {
                OverLayName = text;
                BlueFilter_AppUtil.touchServiceOn(BlueFilter_MainActivity.this, BlueFilter_TemperatureService.class);
                // Step 93 is the one preset the integer division rounds down: 93 * 30 + 500 would
                // show 3290 K, so the extra 10 restores 3300 K. Every other preset divides
                // exactly, for example 3500 gives 100 and back 3500.
                if (step == 93) {
                    ((TextView) findViewById(R.id.tempreture_ind)).setText((step * 30 + 510) + "K");
                    sharedPreferences.edit().putString("pref_temp_indicator", step * 30 + 510 + "K").apply();
                    sharedPreferences.edit().putInt("overlay_color", RGBConvertereKt.rgbFromTemperature(step)).apply();
                    BlueFilter_AppUtil.broadcast_intent(getApplicationContext());
                    sharedPreferences.edit().putString("overlay_color_name", text).apply();
                    SCFTemperatureItems.notifyDataSetChanged();
                }
                else if(step==-1){
                    colorPickerDialog();
                }
                else {
                    Log.e("temp", "else");
                    ((TextView) findViewById(R.id.tempreture_ind)).setText((step * 30 + 500) + "K");
                    sharedPreferences.edit().putString("pref_temp_indicator", step * 30 + 500 + "K").apply();
                    sharedPreferences.edit().putInt("overlay_color", RGBConvertereKt.rgbFromTemperature(step)).apply();
                    BlueFilter_AppUtil.broadcast_intent(getApplicationContext());
                    sharedPreferences.edit().putString("overlay_color_name", text).apply();
                    SCFTemperatureItems.notifyDataSetChanged();
                }
            }
        });
        // Lays the presets out in one horizontal row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        shown_res.setLayoutManager(linearLayoutManager);
        shown_res.setAdapter(SCFTemperatureItems);
    }


    /**
     * Menu items mirror the header buttons, with the same 500 ms debounce on privacy and share.
     * Returning false leaves the tapped item unselected. The item ids are distinct, so at most one
     * branch runs per tap.
     */
    private void navigationViewClickListner() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();

                if (itemId == R.id.menuprivacypolicy) {
                    if (isClickable) {
                        isClickable = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;

                            }
                        }, 500);
                        Intent toPrivacy = new Intent(getApplicationContext(), BlueFilter_PrivacyPolicyActivity.class);
                        startActivity(toPrivacy);
                        drawer_layout.closeDrawer(Gravity.START);
                    }
                }
                if (itemId == R.id.menurateus) {
                    BlueFilter_AppRaterDialog.showRateDialog(BlueFilter_MainActivity.this, R.layout.rateus_layout_only_rate, R.id.nothanks, R.id.remindme, R.id.rate_now, "start");

                }
                if (itemId == R.id.menushareapp) {
                    if (isClickable) {
                        isClickable = false;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;

                            }
                        }, 500);
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(sharingIntent, "Share"));
                        drawer_layout.closeDrawer(Gravity.START);
                    }
                }
                if (itemId == R.id.permission_dialog) {
                    drawer_layout.closeDrawer(Gravity.START);
                    permissionDialog(BlueFilter_MainActivity.this);
                }

                return false;
            }
        });
    }

    /**
     * Schedules a one-shot RTC_WAKEUP broadcast with action alaram_start and request code 0 for
     * the next hour:minute. A later call with the same intent and code replaces the pending alarm.
     * Example: at 21:10 a 20:00 start goes to tomorrow, while at 19:59 it stays today. Seconds
     * become 0, but milliseconds keep the current value.
     */
    private void setFromAlaram(int hour, int minute) {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Intent myIntent = new Intent(this, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_start");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
        Calendar updated = Calendar.getInstance();
        updated.setTimeInMillis(System.currentTimeMillis());
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The alarm moves to tomorrow when hour:minute is now or earlier today, as on boot.
        if (currentHour > hour || (currentHour == hour && Calendar.getInstance().get(Calendar.MINUTE) >= minute)) {
            Log.e("Alarm", "Alarm will schedule for next day!");
            updated.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            Log.e("Alarm", "Alarm will schedule for today!");
        }
        updated.set(Calendar.HOUR_OF_DAY, hour);
        updated.set(Calendar.MINUTE, minute);
        updated.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, updated.getTimeInMillis(), pendingIntent);
    }

    /**
     * Same as setFromAlaram but with action alaram_end and request code 1, so the end alarm and
     * the start alarm never replace each other.
     */
    private void setToAlaram(int hour, int minute) {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Intent myIntentto = new Intent(this, BlueFilter_ClockBroadcastReceiver.class);
        myIntentto.setAction("alaram_end");
        PendingIntent pendingIntentTo = PendingIntent.getBroadcast(this, 1, myIntentto, 0);
        Calendar updated = Calendar.getInstance();
        updated.setTimeInMillis(System.currentTimeMillis());
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (currentHour > hour || (currentHour == hour && Calendar.getInstance().get(Calendar.MINUTE) >= minute)) {
            Log.e("Alarm", "Alarm will schedule for next day!");
            updated.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            Log.e("Alarm", "Alarm will schedule for today!");
        }
        updated.set(Calendar.HOUR_OF_DAY, hour);
        updated.set(Calendar.MINUTE, minute);
        updated.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, updated.getTimeInMillis(), pendingIntentTo);
    }

    /**
     * Shows the library picker with a brightness bar and no alpha bar; the preference name is the
     * key under which the library keeps its own state.
     */
    private void colorPickerDialog() {


        new ColorPickerDialog.Builder(this)
                .setTitle("Pick color")
                .setPreferenceName("MyColorPickerDialog")
                .setPositiveButton("Apply",
                        new ColorEnvelopeListener() {
                            @Override
                            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                                BlueFilter_AppUtil.broadcast_intent(getApplicationContext());
                                sharedPreferences.edit().putInt("overlay_color", envelope.getColor()).apply();
                                ((TextView) findViewById(R.id.tempreture_ind)).setText("-");
                                sharedPreferences.edit().putString("pref_temp_indicator", "-").apply();
                                sharedPreferences.edit().putString("overlay_color_name", OverLayName).apply();
                                SCFTemperatureItems.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel stores nothing and only redraws the list.
                                SCFTemperatureItems.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .show();
    }


    /**
     * Recomputes the current window, restarts the countdown, relabels the time buttons and
     * refreshes the services. Inside the window the timer counts to the end, before it to the
     * start, and past the end of a window that does not cross midnight no timer starts. Example:
     * with 08:00 to 10:00 at 12:00, no timer runs. Each onFinish calls this again so the next
     * phase is set up.
     */
    private void reloadButtonUIs() {

        SharedPreferences prefs = BlueFilter_Prefs.get(BlueFilter_MainActivity.this);
        int hourFrom = prefs.getInt("scheduleFromHour", 20);
        int minuteFrom = prefs.getInt("scheduleFromMinute", 0);
        int hourTo = prefs.getInt("scheduleToHour", 6);
        int minuteTo = prefs.getInt("scheduleToMinute", 0);
        TextView bFrom = findViewById(R.id.bFrom);
        TextView bTo = findViewById(R.id.bTo);
        Calendar now = Calendar.getInstance();
        Calendar start = _getCalendarForStart(BlueFilter_MainActivity.this);
        Calendar end = _getCalendarForEnd(BlueFilter_MainActivity.this);

        // Cancels the old countdown first so two timers never run at once.
        if (timer != null) {
            timer.cancel();
        }

        String darken_label = getResources().getString(R.string.time_remaining_to_darken_label);
        String lighten_label = getResources().getString(R.string.time_remaining_to_lighten_label);
        if (now.getTimeInMillis() > start.getTimeInMillis() && now.getTimeInMillis() < end.getTimeInMillis()) {
            long millisLeft = end.getTimeInMillis() - now.getTimeInMillis();
            timer = new CountDownTimer(millisLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    @SuppressLint("DefaultLocale")
                    String hms = String.format(Locale.getDefault(), "%tT", millisUntilFinished - TimeZone.getDefault().getRawOffset());
                }

                @Override
                public void onFinish() {
                    reloadButtonUIs();
                }
            }.start();
        } else if (now.getTimeInMillis() < start.getTimeInMillis()) {
            long millisLeft = start.getTimeInMillis() - now.getTimeInMillis();
            timer = new CountDownTimer(millisLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    @SuppressLint("DefaultLocale")
                    String hms = String.format(Locale.getDefault(), "%tT", millisUntilFinished - TimeZone.getDefault().getRawOffset());
                }

                @Override
                public void onFinish() {
                    reloadButtonUIs();
                }
            }.start();
        }

        // android.icu SimpleDateFormat needs API 24, so the labels are only set from Nougat. Hour
        // and minute are joined unpadded, such as "20:0", then reformatted with an AM/PM marker; a
        // parse failure leaves the button text as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            String time1 = hourFrom + ":" + minuteFrom;
            String time2 = hourTo + ":" + minuteTo;
            SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm");
            SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm aa");
            try {
                Date date1 = displayFormat.parse(time1);
                Date date2 = displayFormat.parse(time2);
                bFrom.setText(parseFormat.format(date1));
                bTo.setText(parseFormat.format(date2));
            } catch (final ParseException e) {
                e.printStackTrace();
            }

        }
        // Called after every reload, including those from the timer and the time pickers.
        if (getApplicationContext() != null) {
            BlueFilter_AppUtil.refreshServices(BlueFilter_MainActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets main_service from whether the temperature service is really running, so the switch
     * shows actual state. Each setChecked fires onCheckedChanged when it changes a switch, and the
     * indicator falls back to "2900K".
     */
    @Override
    protected void onResume() {
        super.onResume();
        shown_res.scrollToPosition(BlueFilter_TemperatureItems.pos);

        if (BlueFilter_AppUtil.isMyServiceRunning(this, BlueFilter_TemperatureService.class)) {
            sharedPreferences.edit().putBoolean("main_service", true).apply();
        } else {
            sharedPreferences.edit().putBoolean("main_service", false).apply();
        }
        (((TextView) findViewById(R.id.tempreture_ind))).setText(sharedPreferences.getString("pref_temp_indicator", "2900K"));
        main_service.setChecked(sharedPreferences.getBoolean("main_service", false));
        notification.setChecked(sharedPreferences.getBoolean("main_notification", false));
        schedular_service.setChecked(sharedPreferences.getBoolean("main_scheduler", false));
    }

    /**
     * Cancelling the timer stops its onFinish from calling reloadButtonUIs after the activity is
     * gone; unregistering pairs with the registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unregisterReceiver(toggleBc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.v("App", "OnActivity Result.");
        if (requestCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    boolean isAndroid6 = Settings.canDrawOverlays(this);

                }
            }
        }
    }

    /**
     * When BlueFilter_AppUtil.isClickable allows it, the service is started and the toggle handed
     * to toggleButtons; otherwise each switch is set back to its stored value. In both branches
     * the scheduler's alarms follow main_scheduler. setChecked inside this listener calls it again
     * whenever the state changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (BlueFilter_AppUtil.isClickable()) {
            BlueFilter_AppUtil.touchServiceOn(BlueFilter_MainActivity.this, BlueFilter_TemperatureService.class);
            BlueFilter_AppUtil.toggleButtons(buttonView, isChecked, BlueFilter_MainActivity.this);
            if (buttonView.getId() == R.id.schedular_service) {
                // The stored main_scheduler wins over the tap; isChecked is used only when the key
                // is absent.
                buttonView.setChecked(sharedPreferences.getBoolean("main_scheduler", isChecked));
                // Enabling sets both alarms from the stored times, with defaults 20:00 and 06:00;
                // disabling collapses the panel and cancels both.
                if (sharedPreferences.getBoolean("main_scheduler", isChecked)) {
                    expandable_layout_sc.expand();
                    setFromAlaram(sharedPreferences.getInt("scheduleFromHour", 20),
                            sharedPreferences.getInt("scheduleFromMinute", 0));
                    setToAlaram(sharedPreferences.getInt("scheduleToHour", 6),
                            sharedPreferences.getInt("scheduleToMinute", 0));

                } else {

                    expandable_layout_sc.collapse();
                    cancelFromAlram();
                    cancelToAlram();

                }
            }
        } else {
            // While clicks are blocked, each switch returns to its stored flag, with isChecked as
            // the fallback.
            if (buttonView.getId() == R.id.main_service) {
                buttonView.setChecked(sharedPreferences.getBoolean("main_service", isChecked));
            }
            if (buttonView.getId() == R.id.notification) {
                buttonView.setChecked(sharedPreferences.getBoolean("main_notification", isChecked));
            }
            // The scheduler still sets or cancels its alarms from the stored flag here, but this
            // branch never collapses the panel.
            if (buttonView.getId() == R.id.schedular_service) {

                buttonView.setChecked(sharedPreferences.getBoolean("main_scheduler", isChecked));
                if (sharedPreferences.getBoolean("main_scheduler", isChecked)) {
                    expandable_layout_sc.expand();
                    setFromAlaram(sharedPreferences.getInt("scheduleFromHour", 20),
                            sharedPreferences.getInt("scheduleFromMinute", 0));
                    setToAlaram(sharedPreferences.getInt("scheduleToHour", 6),
                            sharedPreferences.getInt("scheduleToMinute", 0));
                } else {

                    cancelFromAlram();
                    cancelToAlram();

                }
            }

        }
    }

    /**
     * Rebuilds the PendingIntent used by setFromAlaram, with the same component, action and
     * request code 0, so cancel matches and removes it.
     */
    private void cancelFromAlram() {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Intent myIntent = new Intent(this, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_start");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0
                , myIntent, 0);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Matches setToAlaram's PendingIntent through action alaram_end and request code 1.
     */
    private void cancelToAlram() {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        final Intent myIntent = new Intent(this, BlueFilter_ClockBroadcastReceiver.class);
        myIntent.setAction("alaram_end");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1
                , myIntent, 0);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Reuses the one Dialog made in init and resets its content on every call. Each button
     * dismisses the dialog after acting.
     */
    private void permissionDialog(Context context) {
        dialog.setContentView(R.layout.permission_dialog);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.cancel_btn_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.autostartper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An exception from the auto-start helper becomes a short toast instead of a
                // crash.
                try {
                    BlueFilter_AutoStartHelper.getInstance().getAutoStartPermission(view.getContext());
                } catch (Exception e) {
                    Toast.makeText(context, "Auto start is not supported in your device", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.protectedapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Marshmallow and later: if the app is already exempt from battery optimisation
                // it opens the general optimisation list, otherwise it asks to exempt this
                // package. Below Marshmallow nothing opens, but the dialog still closes.
                Intent intent = new Intent();
                String packageName = view.getContext().getPackageName();
                PowerManager pm = (PowerManager) view.getContext().getSystemService(POWER_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null) {
                    if (pm.isIgnoringBatteryOptimizations(packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + packageName));
                    }
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Back closes the drawer first, then the dialog; only when neither is open can the screen be
     * left. ExitActivity starts only when apprateus returns false.
     */
    @Override
    public void onBackPressed() {
        if (isRateusOpen) {
            Log.e("BAckPress", "==>first");
        }
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            Log.e("BAckPress", "==>If");
            drawer_layout.closeDrawer(GravityCompat.START);
            // Puts back the full-screen flags and the 50 px toolbar margin after closing the
            // drawer.
            restoreFullScreen(BlueFilter_MainActivity.this);

        } else if (dialog.isShowing()) {
            Log.e("BAckPress", "==>Else If");
            dialog.dismiss();

        } else {
            Log.e("BAckPress", "==>Else");

            BlueFilter_RateUsDialog rateUsDialog = new BlueFilter_RateUsDialog(this);
            if (!rateUsDialog.apprateus()) {
                startActivity(new Intent(BlueFilter_MainActivity.this, ExitActivity.class));

            }
        }
    }
}
