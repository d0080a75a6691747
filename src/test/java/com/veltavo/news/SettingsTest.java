/*
 * Tests the settings screen, which is opened from side-menu row 15. Each push check box stores a
 * pushEnabled flag for its feed through the provider and sends the checked feed ids to PushManager
 * as tags. A push-all box sets every feed at once. The sync button loads every feed, caches
 * thumbnails and records lastSync. setUp keeps a fixed order: empty the server, serve an empty top
 * feed, build the main screen, open settings and wait for btnSync, since the screen loads on its
 * own thread.
 */
package com.veltavo.news;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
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

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	MainActivity main;
	/**
	 * The settings list, header rows included; the positions used below depend on its layout, with
	 * All News at 2.
	 */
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

	/**
	 * Queries the feed row by id through the provider; moveToFirst assumes that row exists, so an
	 * unknown id fails at getInt.
	 */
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
		// Tags mirror the checked feeds by id, so one checked feed gives the set {all}, and push
		// is switched on with it.
		assertEquals(new HashSet<String>(Arrays.asList("all")), PushManager.shared().getPreferences().tags);
		assertTrue(PushManager.shared().getPreferences().pushEnabled);

		// The list recycles the All News row for Adventure, whose push is off: All News keeps its flag.
		Server.until(() -> ((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.cbPush)).isChecked());
		// Passing row 2's view as convertView for row 3 rebinds its check box to another feed;
		// that rebinding must not clear the flag stored for all.
		list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
		assertTrue(pushEnabled("all"));

		// The push-all box is outside the list, in the window that holds the sync button, so it is
		// found from btnSync's root view.
		CheckBox pushAll = (CheckBox) main.findViewById(R.id.btnSync).getRootView().findViewById(R.id.cbPush);
		pushAll.setChecked(true);
		assertTrue(pushEnabled("tech"));
		// Ten feeds now carry the flag, so ten tags are sent; unchecking clears every tag and
		// turns push off.
		assertEquals(10, PushManager.shared().getPreferences().tags.size());
		pushAll.setChecked(false);
		assertFalse(pushEnabled("all"));
		assertTrue(PushManager.shared().getPreferences().tags.isEmpty());
		assertFalse(PushManager.shared().getPreferences().pushEnabled);
	}

	@Test
	public void syncLoadsEveryFeedCachesThumbnailsAndShowsTheTime() throws Exception {
		Server.feed("tech", Server.item("x1", "Chips", "Small"));
		Server.image("x1.png");
		main.findViewById(R.id.btnSync).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The thumbnail is fetched by the sync's worker, while the main thread does nothing.
		File thumb = ImageDownloader.cacheFile(Config.thumbUrlPrefix + "http://news.example/img/x1.png");
		// A plain sleep, without Server.until, leaves the main looper idle, so the file can only
		// come from the sync's worker thread.
		for (long end = System.currentTimeMillis() + 10000; !thumb.exists() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertTrue(thumb.exists());
		TextView lastSynced = (TextView) main.findViewById(R.id.tvLastSynced);
		// The label is set on the main thread, so the looper has to run before its text changes.
		Server.until(() -> lastSynced.getText().toString().startsWith("Last Synced: "));
		Cursor tech = main.getContentResolver().query(android.net.Uri.parse(DBProvider.STORY_URI + "/x1"), null, null, null, null);
		assertEquals(1, tech.getCount());
	}

	@Test
	public void syncGoesOnWhenTheListReloadsAndTheScreenIsLeft() throws Exception {
		// The next request for the all feed waits on this latch, which keeps the sync stuck
		// partway through while the steps below run.
		CountDownLatch allFeed = Server.hold("/rss/all.xml");
		main.findViewById(R.id.btnSync).performClick();
		// While the sync waits for the All feed, a toggle reloads the list, and the user cancels and goes to About.
		Cursor shown = ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.cbPush)).setChecked(true);
		// The toggle reloads the list and closes the cursor it showed; the wait makes sure that
		// reload happens while the sync is still held.
		Server.until(() -> shown.isClosed());
		ShadowDialog.getLatestDialog().cancel();
		Server.openMenuRow(main, 16);
		// The settings views must be gone before the held feed is released.
		Server.until(() -> main.findViewById(R.id.btnSync) == null);
		// The held request is answered with 404; the sync must still end and store lastSync.
		allFeed.countDown();
		Server.until(() -> main.getPreferences(Context.MODE_PRIVATE).getLong("lastSync", -1) != -1);
		long end = System.currentTimeMillis() + 300;
		// Runs the looper for 300 ms more, so that the last posted update runs while no settings
		// screen is shown.
		Server.until(() -> System.currentTimeMillis() > end); // the label's update, posted last, finds no screen
	}
}
