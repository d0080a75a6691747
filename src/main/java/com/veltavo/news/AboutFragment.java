/*
 * Shows the app's name followed by its version name in the about layout, and logs one screen view
 * each time the fragment is constructed.
 */
package com.veltavo.news;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's name and version, what it is, and a link.
 */
public class AboutFragment extends Fragment {

	public AboutFragment() {
		Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW},
				"About", "about", "about", null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		String version = "";
		try {
			// If the package can't be found, version stays empty and the text is the app name with
			// a trailing space.
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		((TextView) view.findViewById(R.id.textView1)).setText(getString(R.string.app_name) + " " + version);
		return view;
	}
}
