package com.selnolor.rgitracker.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.util.RgiUtils;

import java.util.Calendar;

public class PrivacyFragment extends Fragment {

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {

        // Below, the privacy TextView gets a ScrollingMovementMethod so long text scrolls inside
        // the view's own bounds.
        View root = inflater.inflate(R.layout.fragment_privacy, container, false);

        TextView tv = root.findViewById(R.id.tv_version);
        tv.setText(RgiUtils.versionLabel);

        ((TextView) root.findViewById(R.id.tv_privacy))
                .setMovementMethod(new ScrollingMovementMethod());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        ((TextView)root.findViewById(R.id.tv_copyright))
                .setText(getString(R.string.txt_copyright, calendar.get(Calendar.YEAR)));

        return root;
    }
}
