package com.jalnelor.blurlightfiltering.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnelor.blurlightfiltering.Fragments.BlueFilter_FragmentInfo1;
import com.jalnelor.blurlightfiltering.Fragments.BlueFilter_FragmentInfo2;
import com.jalnelor.blurlightfiltering.Fragments.BlueFilter_FragmentInfo3;
import com.jalnelor.blurlightfiltering.R;
import com.jalnelor.blurlightfiltering.Util.BlueFilter_AppUtil;

/**
 * The three information pages in a pager the user swipes. The button below them asks for the
 * permission to draw over other apps while it is missing, and closes the screen once it is given.
 */
public class BlueFilter_InformationScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_screen);
        ViewPager pager = findViewById(R.id.info_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new BlueFilter_FragmentInfo1();
                } else if (position == 1) {
                    return new BlueFilter_FragmentInfo2();
                }
                return new BlueFilter_FragmentInfo3();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BlueFilter_AppUtil.canDrawOverlay(view.getContext())) {
                    finish();
                } else {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                }
            }
        });
    }

    /** The label follows the permission, which the user may have just given in Settings. */
    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.info_button)).setText(BlueFilter_AppUtil.canDrawOverlay(this) ? R.string.info_done : R.string.info_allow_overlay);
    }
}
