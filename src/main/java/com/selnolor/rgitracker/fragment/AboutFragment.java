package com.selnolor.rgitracker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.util.RgiUtils;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {

        // Inflated with attachToRoot false; the fragment manager adds the returned view to the
        // container.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        TextView tv = root.findViewById(R.id.tv_version);
        tv.setText(RgiUtils.versionLabel);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        tv = root.findViewById(R.id.tv_copyright_ab);
        tv.setText(getString(R.string.txt_copyright, calendar.get(Calendar.YEAR)));


        return root;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }
}
