/*
 * Static helpers that drive the app's screen overlay. They save switch states in preferences,
 * start or stop BlueFilter_TemperatureService and BlueFilter_SchedulerService based on those
 * states and on whether a service shows up in ActivityManager's running list, and post or cancel
 * the ongoing notification whose Pause and Resume buttons broadcast to
 * BlueFilter_NotificationReciever. State that lasts across calls lives in static fields: the
 * debounce flag behind isClickable, the tutorial flag isCheckedClicked, and the Handler/Runnable
 * pair that toggleButtons keeps for the autorun text. toggleButtons resets
 * BlueFilter_Constants.SELECTED_OVERLAY_ACTION before it can rebuild the notification, and
 * notificationManager reads that value to choose its button.
 */
package com.jalnelor.blurlightfiltering.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.jalnelor.blurlightfiltering.Activities.BlueFilter_InformationScreenActivity;
import com.jalnelor.blurlightfiltering.Activities.BlueFilter_MainActivity;
import com.jalnelor.blurlightfiltering.R;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_SchedulerService;
import com.jalnelor.blurlightfiltering.ScreenServices.BlueFilter_TemperatureService;
import com.jalnelor.blurlightfiltering.broadcast_receivers.BlueFilter_NotificationReciever;

import java.util.List;

public class BlueFilter_AppUtil {

   /**
    * Closes the drawer on the given edge; gravity takes the Gravity values that DrawerLayout
    * accepts, such as START.
    */
   public static void drawerClose(DrawerLayout drawerLayout, int gravity){

       drawerLayout.closeDrawer(gravity);
   }
    public static void drawerOpen(DrawerLayout drawerLayout, int gravity){

        drawerLayout.openDrawer(gravity);
    }
    /**
     * Evaluated once when the class loads, because the SDK level cannot change while the process
     * runs.
     */
    public static final boolean IS_AT_LEAST_MARSHMALLOW =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Only reads the "first_tine_info" flag and never writes it, so the information screen opens
     * on every call while the flag is false or absent.
     */
    public static void firstTimeScreen(Context context){
        if (!BlueFilter_Prefs.get(context).getBoolean("first_tine_info",false)) {
            context.startActivity(new Intent(context, BlueFilter_InformationScreenActivity.class));
        }
    }


    /**
     * Branches on the id of the switch that changed, saves its new state under a matching
     * preference key, and then acts on the services, the notification or the autorun text for that
     * switch.
     */
    public static void toggleButtons(CompoundButton compoundButton, boolean isOn, Activity mainActivity) {
        // Reset here so that any notification rebuilt by this call shows the Pause action rather
        // than Resume.
        BlueFilter_Constants.SELECTED_OVERLAY_ACTION = "show_overlay";
        final Context context = compoundButton.getContext();
        SharedPreferences sharedPreferences = BlueFilter_Prefs.get(context);
        if (compoundButton.getId() == R.id.main_service) {
            sharedPreferences.edit().putBoolean("main_service", isOn).apply();
            if (isOn) {
                // The running check stops a second start request. The start is posted 500 ms later
                // on the calling thread's looper, so the service starts after the toggle handling
                // returns.
                if (!isMyServiceRunning(context, BlueFilter_TemperatureService.class)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.startService(new Intent(context, BlueFilter_TemperatureService.class));
                        }
                    }, 500);
                }
            }
            else {
                if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                    context.stopService(new Intent(context, BlueFilter_TemperatureService.class));
                }
            }
        } else if (compoundButton.getId() == R.id.notification) {
            sharedPreferences.edit().putBoolean("main_notification", isOn).apply();
            // When the temperature service is not running, only the preference changes and no
            // notification is posted or cancelled.
            if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                notificationManager(mainActivity.getApplicationContext(), isOn);
            }

        } else if (compoundButton.getId() == R.id.schedular_service) {
            sharedPreferences.edit().putBoolean("main_scheduler", isOn).apply();
            // Turning the scheduler on cancels a pending reveal of the autorun text. Turning it
            // off schedules that reveal for one second later.
            if (isOn) {
                if (handler!=null){
                    handler.removeCallbacks(runable);
                }
            }
            else {
                // The Handler and Runnable are kept in static fields so that a later toggle-on can
                // call removeCallbacks with the same Runnable.
                handler = new Handler();
                runable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs a second after the toggle. mainActivity must still have an
                        // autorun_txt view at that point.
                        TextView autoRunTxt = mainActivity.findViewById(R.id.autorun_txt);
                        autoRunTxt.setVisibility(View.VISIBLE);
                    }
                };
                handler.postDelayed(runable, 1000);
            }

        }
    }
    /**
     * Settings.canDrawOverlays exists only from API 23. Below that level no runtime overlay grant
     * is checked, so the method reports true.
     */
    public static boolean canDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        }
        else {
            return true;
        }
    }
    /**
     * Compares the fully qualified class name with every entry from getRunningServices;
     * Integer.MAX_VALUE asks for the list without a size cap. Returns false when nothing matches.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Set to true while the tap-target tutorial is showing and back to false once its target is
     * tapped.
     */
    public static boolean isCheckedClicked = false;

    /**
     * Same test as isAtLeastOreo, but it is evaluated on each call instead of once at class load.
     */
    public static boolean  versionControl(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    public static boolean isAtLeastOreo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    /**
     * Sends an implicit broadcast with only the action "view_color_bc" and no extras; any receiver
     * registered for that action reacts.
     */
    public static void broadcast_intent(Context context){
        context.sendBroadcast(new Intent("view_color_bc"));
    }

    /**
     * Shows at most one dialog per call, for the first vendor power-manager intent that resolves
     * on this device. If no intent resolves, it stores the skip flag so that later calls return at
     * once.
     */
    public static void startPowerSaverIntent(Context context){
        boolean found = false;
        final SharedPreferences settings = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        final String key = "skipProtectedAppCheck";
        // The editor is created before the early return because the checkbox listener below writes
        // through it.
        SharedPreferences.Editor edit = settings.edit();

        if(settings.getBoolean(key, false)){
            return;
        }
        // The order of POWERMANAGER_INTENTS decides which vendor screen is offered, because the
        // loop breaks after the first intent that resolves.
        for (final Intent intent : BlueFilter_Constants.POWERMANAGER_INTENTS){
            if (isCallable(context, intent)){
                final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                dontShowAgain.setText("Do not show again");
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking the box saves true, so later calls return early. Unchecking
                        // saves false, so the dialog comes back next time.
                        edit.putBoolean(key, isChecked);
                        edit.apply();
                    }
                });
                new AlertDialog.Builder(context)
                        .setTitle(Build.MANUFACTURER + " Protected Apps")
                        .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name)))
                        .setView(dontShowAgain)
                        .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                found = true;
                break;
            }
        }
        // No intent resolved, so the device has none of these screens. The flag is set for good
        // and the loop is never run again.
        if (!found){
            edit.putBoolean(key, true);
            edit.apply();
        }
    }

    /**
     * Resolves with MATCH_DEFAULT_ONLY, the same filter startActivity uses for implicit intents. A
     * null intent, a null context or any exception gives false.
     */
    private static boolean isCallable(Context context, Intent intent){
        try {
            if (intent != null && context != null){
                List<ResolveInfo> resolveInfo = context
                        .getPackageManager()
                        .queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                return resolveInfo.size() > 0;
            }
        }catch (Exception e){
        }
        return false;
    }


    /**
     * Brings running services in line with the stored enable flags. For example, with both flags
     * on and API 26+, a running temperature service is stopped and restarted, and the scheduler
     * service is not started. Below API 26 the scheduler service is started instead. With the
     * temperature flag off, both services are stopped.
     */
    public static void refreshServices(Context context) {
        if (BlueFilter_TemperatureService.isEnabled(context)) {
            if (BlueFilter_SchedulerService.isEnabled(context)){
                if (isAtLeastOreo) {
                    if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                        context.stopService(new Intent(context, BlueFilter_TemperatureService.class));
                        context.startService(new Intent(context, BlueFilter_TemperatureService.class));
                    }
                }
                else {
                    context.startService(new Intent(context, BlueFilter_SchedulerService.class));
                }
            }
            else {
                // Calling stopService on a service that is not running only returns false, so the
                // scheduler stop here needs no running check.
                context.stopService(new Intent(context, BlueFilter_SchedulerService.class));
                if (isAtLeastOreo) {
                    if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                        // On API 26+ the running temperature service only gets another start
                        // request, which delivers a new onStartCommand without tearing it down.
                        context.startService(new Intent(context, BlueFilter_TemperatureService.class));
                    }
                }
                else {
                    if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                        context.stopService(new Intent(context, BlueFilter_TemperatureService.class));
                        // Below API 26 the temperature service is stopped first, so this start
                        // creates it from scratch.
                        context.startService(new Intent(context, BlueFilter_TemperatureService.class));

                    }

                }

            }
        }
        else {
            if (isMyServiceRunning(context, BlueFilter_TemperatureService.class)){
                context.stopService(new Intent(context, BlueFilter_TemperatureService.class));
            }
            context.stopService(new Intent(context, BlueFilter_SchedulerService.class));
        }
    }

    /**
     * Debounce flag shared by every caller of isClickable; true means a click may pass.
     */
    private static boolean clicked = true;
    /**
     * The first call returns true and blocks the next 1000 ms. For example, calls at 0 ms and 400
     * ms return true and false, and a call at 1100 ms returns true again. The reset runs on the
     * calling thread's looper, so that thread must have one.
     */
    public static boolean isClickable() {
        if (clicked) {
            clicked = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clicked = true;
                }
            }, 1000);
            return true;
        } else return false;
    }

    /**
     * Highlights the view with the given id and forces a tap on it, since cancelable is false. The
     * view must be a SwitchCompat because of the cast in onTargetClick.
     */
    public static void showTapTargetView(Activity activity,int id, CompoundButton compoundButton) {
        isCheckedClicked = true;
        TapTargetView.showFor(activity,
                TapTarget.forView(activity.findViewById(id), "Turn ON", "After turning ON, you can use all features.")
                        // All options below are optional
                        .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                        .targetCircleColor(R.color.white)   // Specify a color for the target circle
                        .titleTextSize(25)                  // Specify the size (in sp) of the title text
                        .titleTextColor(R.color.colorPrimary)      // Specify the color of the title text
                        .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                        .descriptionTextColor(R.color.white)  // Specify the color of the description text
                        .textColor(R.color.white)            // Specify a color for both the title and description text
                        .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                        .dimColor(android.R.color.black)            // If set, will dim behind the view with the given color
                        .drawShadow(true)                   // Whether to draw a drop shadow or not
                        .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
                        .tintTarget(true)                   // Whether to tint the target view's color
                        .transparentTarget(false),           // Specify whether the target is transparent (displays the content underneath)
                new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        // Checking the switch programmatically fires its change listener as if the
                        // user had toggled it.
                        super.onTargetClick(view);
                        ((SwitchCompat)activity.findViewById(id)).setChecked(true);
                        isCheckedClicked = false;
                        // These flags let the window draw behind the system bars. The top margin
                        // set on the toolbar below keeps it from sliding under the status bar.
                        Window w = activity.getWindow();
                        w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                        LinearLayout llToolbar = activity.findViewById(R.id.llToolbar);
                        LinearLayout.LayoutParams layoutParams =(LinearLayout.LayoutParams)llToolbar.getLayoutParams();
                        float scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
                        // Converts 25 dp to pixels and rounds to nearest. For example, density
                        // 2.75 gives 25 × 2.75 + 0.5 = 69.25, which becomes 69 px.
                        final int pixels = (int) (25 * scale + 0.5f);
                        Log.e("TapTarget", "==>" + pixels);
                        layoutParams.setMargins(0, pixels, 0, 0);
                        llToolbar.setLayoutParams(layoutParams);
                        // The 5 dp value from TypedValue is only written to the log; the margin
                        // uses the formula above.
                        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, activity.getResources().getDisplayMetrics());
                        Log.e("TapTarget", "==>" + ((int) px));
                    }
                });
    }

    private static Handler handler;
    private static Runnable runable;

    /**
     * Builds the ongoing overlay notification every time. When isOn is true it posts the
     * notification under id 7; otherwise it cancels id 7.
     */
    public static void notificationManager(Context context, Boolean isOn) {
        // The channel must exist on API 26+ before a notification can be posted to
        // "overlay_service". Registering a channel that already exists is allowed.
        createNotificationChannel(context);
        Intent pauseIntent = new Intent("hide_overlay");
        pauseIntent.setClass(context, BlueFilter_NotificationReciever.class);
        // Request codes 123 and 1234 keep the two broadcast PendingIntents separate.
        // FLAG_UPDATE_CURRENT makes a repeat call reuse the existing PendingIntent and refresh its
        // intent.
        final PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 123,
                pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent resumeIntent = new Intent("show_overlay");
        resumeIntent.setClass(context, BlueFilter_NotificationReciever.class);
        final PendingIntent resumePendingIntent = PendingIntent.getBroadcast(context, 1234,
                resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "overlay_service")
                .setContentTitle("Screen color filter active")
                .setContentText("Tap to settings for more options")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);


        // An ongoing notification cannot be swiped away, so only the cancel call in the else
        // branch below removes it.
        builder.setOngoing(true);

        // Shows Resume after the overlay has been hidden and Pause otherwise, so only one of the
        // two actions ever appears.
        if (BlueFilter_Constants.SELECTED_OVERLAY_ACTION == "hide_overlay") {
            builder.addAction(0, "Resume", resumePendingIntent);
        }
        else {
            builder.addAction(1, "Pause", pausePendingIntent);
        }
        Intent appIntent = new Intent(context, BlueFilter_MainActivity.class);
        // The parent stack comes from the manifest, so pressing Back from the activity opened by
        // Settings follows its declared parents instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(BlueFilter_MainActivity.class);
        stackBuilder.addNextIntent(appIntent);

        builder.addAction(0, "Settings", stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isOn){
            // Posting again with id 7 replaces the earlier notification rather than adding a
            // second one.
            notificationManager.notify(7, builder.build());
        }
        else {
            notificationManager.cancel(7);
        }
    }


    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Allow putting screen overlay";
            String description = "";
            // On API 26+ this channel importance controls how the notification behaves, and the
            // PRIORITY_HIGH set on the builder affects only older versions.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("overlay_service", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Saves main_service as true. If serviceClass is not running, it starts
     * BlueFilter_TemperatureService, whatever class was passed, and broadcasts "toggle_bc".
     */
    public static void touchServiceOn(Context context, Class<?> serviceClass) {
        BlueFilter_Prefs.get(context).edit().putBoolean("main_service",  true).apply();
        if (!isMyServiceRunning(context, serviceClass)){
            context.startService(new Intent(context, BlueFilter_TemperatureService.class));
            context.sendBroadcast(new Intent("toggle_bc"));
        }
    }
}
