package com.veltavo.news;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	MainActivity main;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Server.reset();
		Server.feed("top");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Server.openMenuRow(main, 15);
		Server.until(() -> main.findViewById(R.id.btnSync) != null);
		list = (ListView) main.findViewById(android.R.id.list);
	}

	private boolean pushEnabled(String feed) {
		Cursor c = main.getContentResolver().query(android.net.Uri.parse(DBProvider.FEED_URI + "/" + feed), null, null, null, null);
		c.moveToFirst();
		return c.getInt(c.getColumnIndex("pushEnabled")) == 1;
	}

	@Test
	public void pushTogglesAreStoredAndSentAsTags() throws Exception {
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("All News", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvFeedName)).getText().toString());
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.cbPush)).setChecked(true);
		assertTrue(pushEnabled("all"));
		assertEquals(new HashSet<String>(Arrays.asList("all")), PushManager.shared().getPreferences().tags);
		assertTrue(PushManager.shared().getPreferences().pushEnabled);

		((CheckBox) main.findViewById(R.id.btnSync).getRootView().findViewById(R.id.cbPush)).setChecked(true);
		assertTrue(pushEnabled("tech"));
		assertEquals(10, PushManager.shared().getPreferences().tags.size());
	}

	@Test
	public void syncLoadsEveryFeedCachesThumbnailsAndShowsTheTime() throws Exception {
		Server.feed("tech", Server.item("x1", "Chips", "Small"));
		Server.image("x1.png");
		main.findViewById(R.id.btnSync).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		TextView lastSynced = (TextView) main.findViewById(R.id.tvLastSynced);
		Server.until(() -> lastSynced.getText().toString().startsWith("Last Synced: "));
		Cursor tech = main.getContentResolver().query(android.net.Uri.parse(DBProvider.STORY_URI + "/x1"), null, null, null, null);
		assertEquals(1, tech.getCount());
		assertTrue(ImageDownloader.cacheFile(Config.thumbUrlPrefix + "http://news.example/img/x1.png").exists());
	}
}
