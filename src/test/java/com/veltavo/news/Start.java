package com.veltavo.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start (README): launches the manifest's launcher activity under Robolectric, against the
 * stand-in news server serving stubs/sample, and prints what the first screen shows. Not a test:
 * surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Server.serve(new File("stubs/sample"));
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		ListView stories = (ListView) activity.findViewById(android.R.id.list);
		ViewGroup adView = (ViewGroup) activity.findViewById(R.id.adView);
		Server.until(() -> stories.getAdapter() != null && adView.getChildCount() > 0);

		System.out.println("\n== " + activity.getTitle() + ": " + activity.getLocalClassName() + " ==");
		System.out.println("Menu:");
		print((ListView) activity.findViewById(R.id.list), R.id.tv);
		System.out.println("Top stories:");
		print(stories, R.id.tvTitle);
		TextView banner = (TextView) adView.getChildAt(0);
		System.out.println("Banner in adView: \"" + banner.getText() + "\" " + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + "\n");
	}

	/** Each row's text at id, with its date or an icon mark where the row has them. */
	private static void print(ListView list, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View icon = row.findViewById(R.id.ivIcon);
			TextView date = (TextView) row.findViewById(R.id.tvDate);
			System.out.println((icon == null ? "  -- " : "  [icon] ") + ((TextView) row.findViewById(id)).getText()
					+ (date == null ? "" : "  (" + date.getText() + ")"));
		}
	}
}
