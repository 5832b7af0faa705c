/*
 * Lays out the privacy policy screen and wires its back control; the screen keeps no state and
 * returns no result.
 */
package com.jalnelor.blurlightfiltering.Activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnelor.blurlightfiltering.R;

/** Shows the app's privacy policy, a string resource, in a scrolling view. */
public class BlueFilter_PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.privacy_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen and sets no result, so the user lands back on whatever
                // screen opened it.
                finish();
            }
        });
    }
}
