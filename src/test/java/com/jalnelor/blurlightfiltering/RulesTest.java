/*
 * Checks two app rules: the curve that turns a temperature step into an RGB tint, and when the
 * rate-us prompt may appear, as recorded in the "app_rater" preferences.
 */
package com.jalnelor.blurlightfiltering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.jalnelor.blurlightfiltering.RateUsContent.BlueFilter_AppRaterDialog;
import com.jalnelor.blurlightfiltering.RateUsContent.BlueFilter_RateUsDialog;
import com.jalnelor.blurlightfiltering.Util.RGBConvertereKt;

import org.junit.Test;

public class RulesTest extends BlueFilterTestBase {

    @Test
    public void rgbFromTemperatureGoesFromRedThroughWarmWhiteToBlue() {
        // Step 0 is pure red. Step 80 is a warm tone with full red and green above blue. Step 200
        // is near white. Step 250 has full blue with red pulled below 230.
        assertEquals(Color.rgb(255, 0, 0), RGBConvertereKt.rgbFromTemperature(0));
        int warm = RGBConvertereKt.rgbFromTemperature(80);
        assertTrue(Color.red(warm) == 255 && Color.green(warm) > Color.blue(warm) && Color.blue(warm) > 0);
        assertEquals(Color.rgb(255, 254, 250), RGBConvertereKt.rgbFromTemperature(200));
        int cool = RGBConvertereKt.rgbFromTemperature(250);
        assertTrue(Color.blue(cool) == 255 && Color.red(cool) < 230);
        // Blue must never drop from one step to the next across steps 0 to 200.
        for (int step = 1; step <= 200; step++) {
            assertTrue(Color.blue(RGBConvertereKt.rgbFromTemperature(step)) >= Color.blue(RGBConvertereKt.rgbFromTemperature(step - 1)));
        }
    }

    @Test
    public void ratingPromptComesFirstThenOncePerDayWhileUnderItsCounts() {
        SharedPreferences rater = app.getSharedPreferences("app_rater", 0);
        BlueFilter_RateUsDialog prompt = new BlueFilter_RateUsDialog(startMain());
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        assertTrue(prompt.apprateus());
        assertTrue(BlueFilter_AppRaterDialog.dialog.isShowing());
        assertEquals(2, rater.getInt("total_launch_count", 0));
        BlueFilter_AppRaterDialog.dialog.dismiss();
        // A second request on the same day is refused.
        assertFalse(prompt.apprateus());

        // Moving the stored launch time back two days makes the prompt due again.
        rater.edit().putLong("launch_date_time", twoDaysAgo).apply();
        assertTrue(prompt.apprateus());
        assertTrue(BlueFilter_AppRaterDialog.dialog.isShowing());
        // Tapping "no thanks" raises neverCount from its earlier value to 2.
        BlueFilter_AppRaterDialog.dialog.findViewById(R.id.nothanks).performClick();
        assertEquals(2, rater.getInt("neverCount", 0));

        // Even with the day gap met, a neverCount of 3 keeps the prompt hidden.
        rater.edit().putLong("launch_date_time", twoDaysAgo).putInt("neverCount", 3).apply();
        assertFalse(prompt.apprateus());
    }
}
