/*
 * Fragment that only inflates the info_fragment3 layout.
 */
package com.jalnelor.blurlightfiltering.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalnelor.blurlightfiltering.R;

public class BlueFilter_FragmentInfo3 extends Fragment {

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.info_fragment3, container, false);
        return view;
    }

}
