/*
 * Stand-in for android.support.v4.preference.PreferenceFragment: a small replacement, because that
 * support-fragment preference library is not served here. A support Fragment whose view is a
 * ListView showing a preference screen inflated from XML. Android's PreferenceManager makes its
 * constructor and XML inflation hidden, so they are reached by reflection; PreferenceScreen.bind
 * fills the list and routes row clicks to each preference's click listener.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        return mList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // savedInstanceState reaches only Fragment here and no saved preference state is restored,
        // unlike android.preference.PreferenceFragment, whose onActivityCreated restores the
        // screen's saved hierarchy state.
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try {
            if (mPreferenceManager == null) {
                Constructor<PreferenceManager> c =
                        PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                c.setAccessible(true);
                mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
            }
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager,
                    getActivity(), preferencesResId, mPreferenceScreen);
        } catch (Exception e) {
            throw new RuntimeException("cannot inflate preferences", e);
        }
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
