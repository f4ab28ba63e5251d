package com.valvotor.dailydata;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts SettingsFragment as a child inside R.id.child_fragment.
 */
public class SettingsHostFragment extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsFragment settingsFragment = new SettingsFragment();
        // The commit runs later, after onCreateView has inflated fragment_pref with the container.
        // A restored host gets its child back from the saved state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.child_fragment, settingsFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pref, container, false);
    }
}
