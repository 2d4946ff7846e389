/*
 * Shows a spinner whose selected text is stored in MSystem.SYS_LOCATION, and a button that moves
 * the launcher pager to its second page.
 */
package net.selrafen.mplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.utils.MSystem;

public class FragmentLocation extends Fragment {
    // Variables
    private Spinner mySpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_select_location, container, false);

        //Get Spinner value
        mySpinner = (Spinner) view.findViewById(R.id.mSpinner);
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Stored on each selection, including the first one the spinner reports after
                // layout.
                MSystem.SYS_LOCATION = mySpinner.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        //Navigate to next step
        Button next = (Button) view.findViewById(R.id.btnNextLocation);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The cast requires a LauncherActivity host, and the null check covers a button
                // tap after the fragment has been detached.
                if (getActivity() != null) {
                    ((LauncherActivity) getActivity()).getPager().setCurrentItem(1);
                }

            }

        });

        return view;
    }


}
