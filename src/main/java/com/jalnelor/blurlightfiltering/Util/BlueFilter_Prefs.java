package com.jalnelor.blurlightfiltering.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file, private to the app. Every screen, service and receiver reads and
 * writes its settings through it, so they all see the same values.
 */
public class BlueFilter_Prefs {

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("blue_filter_prefs", Context.MODE_PRIVATE);
    }
}
