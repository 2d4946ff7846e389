/*
 * Shows the fragment_status layout as a fixed screen; its arguments may be null, which is checked
 * before the SYS_STATUS string is read from them.
 */
package net.selrafen.mplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.selrafen.mplayer.R;

public class FragmentStatus extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_status, container, false);

		final Bundle bdnStatus = this.getArguments();

		if (bdnStatus != null) {

			bdnStatus.getString("SYS_STATUS");

		}

		return view;
	}
}
