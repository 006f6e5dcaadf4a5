package com.hp.hpflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.hpflow.ui.LibraryActivity;
import com.hp.hpflow.ui.LibraryBriefcaseActivity;

/**
 * Home screen with three buttons, each starting its own activity from the hosting activity.
 */
public class DashboardFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching: the fragment manager adds the returned view to container.
        // The button lookups below search from the returned view.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Setup the library button to take us to the library activity
        view.findViewById(R.id.riptide_home_btn_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LibraryActivity.class));
            }
        });

        // Setup the briefcase button to take us to the briefcase activity
        view.findViewById(R.id.riptide_home_btn_briefcase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LibraryBriefcaseActivity.class));
            }
        });

        // The settings button opens the Preferences screen.
        view.findViewById(R.id.riptide_home_btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Preferences.class));
            }
        });

        return view;
    }
}
