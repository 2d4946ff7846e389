/*
 * Builds a three-tab host in which each tab is a FragmentHistory. Tab i takes its label from
 * mTextviewArray[i] and its "Filter" argument from mParameterArray[i], so the two arrays must stay
 * in the same order. Tabs use the child fragment manager, so their fragments live inside this
 * fragment's realtabcontent.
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

public class FragmentMusicDiary extends Fragment {

    private LayoutInflater layoutInflater;
    private FragmentTabHost mTabHost;
    private View view;

    private String[] mTextviewArray = new String[3];
    private String[] mParameterArray = new String[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(
                R.layout.fragment_music_diary, container, false);
        layoutInflater = inflater;

        mTextviewArray[0] = getResources().getString(R.string.tab_today);
        mTextviewArray[1] = getResources().getString(R.string.tab_yesterday);
        mTextviewArray[2] = getResources().getString(R.string.tab_week);

        mParameterArray[0] = "Today";
        mParameterArray[1] = "Yesterday";
        mParameterArray[2] = "Week";

        mTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        int count = mTextviewArray.length;

        for (int i = 0; i < count; i++) {
            Bundle arg = new Bundle();
            arg.putString("Filter", mParameterArray[i]);
            // The label text is also the tab's tag.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i])
                    .setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, FragmentHistory.class, arg);
            // getChildAt(i) is the indicator just added, because tabs are appended in order.
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tagsource_tab_backgroundcolor);
        }

        return mTabHost;
    }

    private View getTabItemView(int index) {
        // A null root means the layout's own root parameters are not applied before the tab host
        // takes the view.
        View view = layoutInflater.inflate(R.layout.fragment_custom_diary_tab, null);

        TextView textView = (TextView) view.findViewById(R.id.tvCaptionValueMyVoice);
        textView.setText(mTextviewArray[index]);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference when the view goes; onCreateView builds a new host each time.
        mTabHost = null;

    }


}
