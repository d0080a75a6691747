package com.veltavo.news;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		Server.reset();
		Server.feed("top", Server.item("t1", "First story", "<p>One</p>"), Server.item("t2", "Second story", "Two"));
		MainActivity.menuOut = false;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsMenuTopStoriesAndBanner() throws Exception {
		ListView menu = activity.menuListView;
		assertEquals("Top Stories", ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.tv)).getText().toString());
		View divider = menu.getAdapter().getView(3, null, menu);
		assertEquals("Sections", ((TextView) divider.findViewById(R.id.tv)).getText().toString());
		assertEquals(null, divider.findViewById(R.id.ivIcon));

		final ListView stories = (ListView) activity.findViewById(android.R.id.list);
		Server.until(() -> stories.getAdapter() != null && stories.getAdapter().getCount() == 2);
		assertEquals("FIRST STORY", ((TextView) stories.getAdapter().getView(0, null, stories).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("SECOND STORY", ((TextView) stories.getAdapter().getView(1, null, stories).findViewById(R.id.tvTitle)).getText().toString());

		FrameLayout adView = (FrameLayout) activity.findViewById(R.id.adView);
		Server.until(() -> adView.getChildCount() > 0);
		assertEquals("Ad", ((TextView) adView.getChildAt(0)).getText().toString());
		assertTrue(ShadowLog.getLogsForTag("AppMeasurement").get(0).msg.contains("events=event5, event4"));
	}
}
