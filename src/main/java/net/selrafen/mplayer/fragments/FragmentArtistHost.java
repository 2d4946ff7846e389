/*
 * Builds a host with three tabs, and each tab shows FragmentArtists with a different "Filter"
 * argument. Index i of the label array is paired with index i of the code array ("M", "F", "G").
 * The loop count comes from the label array, so both arrays must keep the same length and order.
 * The tab host uses the child fragment manager, so the tab fragments are nested in this fragment,
 * and the tab host itself is returned as the view.
 */
package net.selrafen.mplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import net.selrafen.mplayer.R;

public class FragmentArtistHost extends Fragment{

    private FragmentTabHost mTabHost;
    private View view;
    private LayoutInflater layoutInflater;
    private String[] mTextviewArray = new String[3];
    /**
     * Holds the filter codes, each matched by index to the label in mTextviewArray.
     */
    private String[] mParameterArray = new String[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tab_layout, container, false);

        layoutInflater = inflater;

        mTextviewArray[0] = getResources().getString(R.string.artist_all);
        mTextviewArray[1] = getResources().getString(R.string.artist_female);
        mTextviewArray[2] = getResources().getString(R.string.artist_group);

        mParameterArray[0] = "M";
        mParameterArray[1] = "F";
        mParameterArray[2] = "G";

        mTabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; R.id.realtabcontent is the container that
        // receives the tab fragments.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        int count = mTextviewArray.length;
        for (int i = 0; i < count; i++){

            Bundle arg = new Bundle();
            arg.putString("Filter", mParameterArray[i]);

            // The label is used both as the tab tag and as the text in the custom indicator.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, FragmentArtists.class, arg);
            // getChildAt(i) is valid here only because tab i was added on the line above.
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector_holo_dark);
        }

        // The tab host found inside the inflated layout is returned, not the layout root.
        return mTabHost;
    }

    /**
     * Inflates a fresh indicator view for each tab, using the inflater saved in onCreateView,
     * which must run first.
     */
    private View getTabItemView(int index){
        View view = layoutInflater.inflate(R.layout.tab_layout, null);

        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(mTextviewArray[index]);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the destroyed view hierarchy is not kept by this instance.
        mTabHost=null;
    }
}
