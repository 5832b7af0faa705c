/*
 * Keeps launch counts and times in the "app_rater" preferences and decides when to show a rate
 * prompt built from a caller's layout and three button ids. app_launched loads the counters into
 * static fields, records the first and the daily launch times, bumps the launch count and may call
 * showRateDialog. The dialog's listeners use the counters app_launched loaded. "No" and "rate"
 * each store their counter plus one until it passes its limit; after that a click sets
 * do_not_show_again, which makes both methods return at once.
 */
package com.jalnelor.blurlightfiltering.RateUsContent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class BlueFilter_AppRaterDialog {
    public  static Context context;
    public static int total_launch_count;
    public static int neverCount;
    public static int rateCount;
    /**
     * Lives only in memory, starts at 1 and grows only while it is at most MAX_REMIND_PROMPT. So
     * launch_date_time is updated at most five times per process.
     */
    public static int DAYS_UNTIL_PROMPT = 1;
    public static Long first_launch_date_time,launch_date_time;
    public static Dialog dialog;
    /**
     * Counters default to 1 and the stored value is only re-read at launch. The first two "No"
     * clicks, across launches, store 2 and 3; the third sets do_not_show_again.
     */
    public static final int MAX_NEVER_PROMPT = 2;
    public static final int MAX_RATE_PROMPT = 2;
    public static final int MAX_REMIND_PROMPT = 5;
    public  static void app_launched(Context mContext, final int layoutresid,final int no_id,final int remindme_id,final int rate_id,String event) {
        context = mContext;
        final SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A default of 1 makes a fresh install read as the first launch.
        total_launch_count = prefs.getInt("total_launch_count",1);
        neverCount = prefs.getInt("neverCount", 1);
        rateCount = prefs.getInt("rateCount", 1);
        if (prefs.getBoolean("do_not_show_again", false)) {
            return;
        }

        /**** Get date of first launch *****/
        first_launch_date_time = prefs.getLong("first_launch_date_time", 0);
        if (first_launch_date_time == 0) {
            first_launch_date_time = System.currentTimeMillis();
            editor.putLong("first_launch_date_time", first_launch_date_time);
        }

        /*** Record the launch time once a day has passed since the last one ****/
        launch_date_time = prefs.getLong("launch_date_time", 0);
        // On a fresh install launch_date_time is 0, so this holds at once. Otherwise a launch 24
        // hours or more after the recorded time counts as a new day.
        if (System.currentTimeMillis() >= launch_date_time + DateUtils.DAY_IN_MILLIS) {
            if(DAYS_UNTIL_PROMPT<=MAX_REMIND_PROMPT) {
                editor.putLong("launch_date_time", System.currentTimeMillis());
                DAYS_UNTIL_PROMPT = DAYS_UNTIL_PROMPT + 1;
            }
        }
        // Once the stored count reaches 6 there are no more increments or prompts.
        if(total_launch_count<=MAX_REMIND_PROMPT){
            if (editor != null) {
                editor.putInt("total_launch_count", total_launch_count + 1);
                editor.commit();
            }
            // The first launch prompts regardless of the date. Later launches use the local
            // launch_date_time read before the editor changed it, so they compare against the
            // previous day's record.
            if(total_launch_count == 1){
                showRateDialog(context,layoutresid,no_id,remindme_id,rate_id,event);
            }else{
                if (System.currentTimeMillis() >= launch_date_time + DateUtils.DAY_IN_MILLIS){
                    showRateDialog(context,layoutresid,no_id,remindme_id,rate_id,event);
                }
            }
        }
        // Commits the first-launch and launch-time writes even when the count branch was skipped.
        editor.commit();
    }

    public static void showRateDialog(Context mContext, final int layoutresid,final int no_id,final int remindme_id,final int rate_id,final String eventName) {
        final SharedPreferences prefs = mContext.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getBoolean("do_not_show_again", false)) {
            return;
        }

        // The static field lets the listeners dismiss the dialog shown last. A later call replaces
        // it.
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The cast requires mContext to be an Activity.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View layout = inflater.inflate(layoutresid, null);


        // All three ids must exist in the layout, because listeners are set on them without null
        // checks.
        View No = layout.findViewById(no_id);

        View remindme = layout.findViewById(remindme_id);
        View rate = layout.findViewById(rate_id);


        No.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(neverCount<=MAX_NEVER_PROMPT) {
                    if (editor != null) {
                        editor.putInt("neverCount", neverCount + 1);
                        editor.commit();
                    }
                }else{
                    if (editor != null) {
                        editor.putBoolean("do_not_show_again", true);
                        editor.commit();
                    }
                }
                dialog.dismiss();
            }
        });

        // Only dismisses and stores nothing, so the next prompt depends on the launch count and
        // the one-day rule.
        remindme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This follows the same limit as "No". The store page opens only while under it;
                // without an app for market: URIs a toast says so.
                if(rateCount<=MAX_RATE_PROMPT) {
                    if (editor != null) {
                        editor.putInt("rateCount", rateCount + 1);
                        editor.commit();
                    }
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id="
                                        + mContext.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "No app store found on this device", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if (editor != null) {
                        editor.putBoolean("do_not_show_again", true);
                        editor.commit();
                    }
                }
                dialog.dismiss();
            }
        });



        // The listeners are attached before the view is set and shown.
        dialog.setContentView(layout);
        dialog.show();

    }
}
