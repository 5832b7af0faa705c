/*
 * Decides whether to call AppRaterDialog.app_launched with this app's rate layout and button ids.
 * It reads the same "app_rater" counters and launch time, and it calls only on the first run, or
 * once a day has passed and all three counters are within AppRaterDialog's limits.
 */
package com.jalnelor.blurlightfiltering.RateUsContent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.jalnelor.blurlightfiltering.R;

public class BlueFilter_RateUsDialog {
    Context context;

    public BlueFilter_RateUsDialog(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when app_launched was called, which still decides whether the dialog
     * shows. The limits are AppRaterDialog's.
     */
    public Boolean apprateus(){
        Boolean app_yes_action;
        final SharedPreferences prefs = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);

        int total_launch_count,neverCount,rateCount;
        Long first_launch_date_time,launch_date_time;
        // The same keys and defaults as app_launched, so both read a fresh install the same way.
        total_launch_count = prefs.getInt("total_launch_count",1);
        neverCount = prefs.getInt("neverCount", 1);
        rateCount = prefs.getInt("rateCount", 1);

        first_launch_date_time = prefs.getLong("first_launch_date_time", 0);
        launch_date_time = prefs.getLong("launch_date_time", 0);

        // Zero means app_launched has never committed a first launch, so it is called without
        // further checks.
        if (first_launch_date_time == 0) {
            BlueFilter_AppRaterDialog.app_launched(context, R.layout.taper_rateus_layout,R.id.nothanks,R.id.remindme,R.id.rate_now,"start");
            app_yes_action = true;
        }else {
            // Example: a launch recorded 20 hours ago gives false. One recorded 25 hours ago, with
            // counts 3, 2 and 1, gives true.
            if (System.currentTimeMillis() >= launch_date_time + DateUtils.DAY_IN_MILLIS && total_launch_count<=BlueFilter_AppRaterDialog.MAX_REMIND_PROMPT
                    && neverCount<=BlueFilter_AppRaterDialog.MAX_NEVER_PROMPT && rateCount<=BlueFilter_AppRaterDialog.MAX_RATE_PROMPT) {
                BlueFilter_AppRaterDialog.app_launched(context, R.layout.taper_rateus_layout,R.id.nothanks,R.id.remindme,R.id.rate_now,"start");
                app_yes_action = true;
            } else {
                app_yes_action = false;
            }
        }

        return app_yes_action;
    }
}
