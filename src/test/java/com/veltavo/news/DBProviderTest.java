/*
 * Robolectric tests of DB and DBProvider that go through the content resolver, with Server setting
 * up the feed and video files that the downloads read. The rows helper queries a uri and collects
 * one column, and set updates one column. Together they cover the schema upgrade, when downloads
 * happen, and how read and favorite flags survive a refresh. They also check that search removes
 * duplicates and that a selection narrows a story update.
 */
package com.veltavo.news;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {
	Context context = RuntimeEnvironment.getApplication();
	ContentResolver resolver = context.getContentResolver();

	@Before
	public void setUp() throws Exception {
		Server.reset();
	}

	/** Column column of every row at uri, in order. */
	private List<String> rows(String uri, String column) {
		Cursor c = resolver.query(Uri.parse(uri), null, null, null, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndex(column)));
		c.close();
		return values;
	}

	private void set(String uri, String column, int value, String selection, String... args) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// With no args given it passes null rather than an empty array, to go with a null
		// selection.
		resolver.update(Uri.parse(uri), cv, selection, args.length == 0 ? null : args);
	}

	private static List<String> list(String... values) {
		return java.util.Arrays.asList(values);
	}

	@Test
	public void schemaIsBuiltFromBothFilesAndAnUpgradeFromOneRunsOnlyTheSecond() throws Exception {
		File path = context.getDatabasePath("discoverynews.db");
		path.getParentFile().mkdirs();
		// Builds a version 1 database by hand from the first schema file, split on ';', with one
		// story that the upgrade must keep.
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String sql : new String(context.getAssets().open("discoverynews_1.sql").readAllBytes()).split(";"))
			v1.execSQL(sql);
		v1.execSQL("INSERT INTO stories (_id, feedId, title) VALUES ('kept', 'top', 'Kept')");
		v1.setVersion(1);
		v1.close();

		SQLiteDatabase db = new DB(context).getWritableDatabase();
		assertEquals(2, db.getVersion());
		assertEquals(1, db.query("stories", null, null, null, null, null, null).getCount());
		assertEquals(17, db.query("feeds", null, null, null, null, null, null).getCount());
		assertEquals(0, db.query("videos", null, null, null, null, null, null).getCount());
		// A statement that fails (here: file 2's tables already stand) undoes the upgrade, and the version stays.
		db.setVersion(1);
		db.close();
		try {
			new DB(context).getWritableDatabase();
			fail("the failed upgrade was taken as done");
		} catch (SQLException expected) {
		}
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		assertEquals(1, db.getVersion());
		db.close();

		context.deleteDatabase("discoverynews.db");
		db = new DB(context).getWritableDatabase();
		// On a fresh database, the feeds uri lists feeds in rowid order, so index 16 is the
		// seventeenth feed, about.
		assertEquals("about", rows(DBProvider.FEED_URI.toString(), "_id").get(16));
		assertEquals(0, db.query("playlists", null, null, null, null, null, null).getCount());
	}

	@Test
	public void feedIsDownloadedOnlyWhenOldAndKeepsFlagsAndFavorites() throws Exception {
		String top = DBProvider.STORY_URI + "/f/top";
		Server.feed("top", Server.item("s1", "One", "a"), Server.item("s2", "Two", "b"));
		assertEquals(list("s1", "s2"), rows(top, "_id"));
		set(DBProvider.STORY_URI + "/s1", "read", 1, null);
		set(DBProvider.STORY_URI + "/s2", "favorite", 1, "feedId=?", "top");

		Server.feed("top", Server.item("s3", "Three", "c"), Server.item("s1", "One again", "a"));
		// The last download is younger than MAX_AGE_MILLIS, so the new feed content is not
		// fetched.
		assertEquals(list("s1", "s2"), rows(top, "_id"));

		set(DBProvider.FEED_URI + "/top", "lastUpdated", 0, null);
		// Once lastUpdated is zeroed the feed is old. s3 and s1 take positions 0 and 1; the
		// favorite s2, which the feed dropped, survives and is shifted by the two items from 1 to
		// 3.
		assertEquals(list("s3", "s1", "s2"), rows(top, "_id"));
		assertEquals(list("0", "1", "0"), rows(top, "read"));
		assertEquals(list("s2"), rows(DBProvider.STORY_URI + "/f/favorites", "_id"));

		new File(Server.root, "news.example/rss/top.xml").delete();
		set(DBProvider.FEED_URI.toString(), "lastUpdated", 0, null);
		// Every feed is forced old, but the download fails for the deleted file, so the stored
		// stories are served unchanged.
		assertEquals(list("s3", "s1", "s2"), rows(top, "_id"));
	}

	@Test
	public void searchGivesEachMatchingStoryOnceAndUpdatesNarrowToTheSelection() throws Exception {
		Server.feed("top", Server.item("m", "Moon base", "x"), Server.item("o", "Ocean", "deep"));
		Server.feed("all", Server.item("m", "Moon base", "x"), Server.item("s", "Sun", "bright MOON"));
		rows(DBProvider.STORY_URI + "/f/top", "_id");
		rows(DBProvider.STORY_URI + "/f/all", "_id");
		// m is stored once per feed but the search groups by _id, so it appears once; s matches
		// through "MOON" in its desc.
		assertEquals(list("m", "s"), rows(DBProvider.STORY_URI + "/search/moon", "_id"));

		set(DBProvider.STORY_URI + "/m", "favorite", 1, "feedId=?", "all");
		set(DBProvider.STORY_URI + "/m", "read", 1, null);
		// The feedId selection limits favorite to the all feed's copy of m, while read, set with
		// no selection, reaches both copies.
		assertEquals(list("0", "0"), rows(DBProvider.STORY_URI + "/f/top", "favorite"));
		assertEquals(list("1", "0"), rows(DBProvider.STORY_URI + "/f/all", "favorite"));
		assertEquals(list("1", "1"), rows(DBProvider.STORY_URI + "/m", "read"));
	}

	@Test
	public void videosAreDownloadedWhenNoneAreStoredElseServedStored() throws Exception {
		Server.videos("playlists.json", "{\"_id\":\"p1\",\"title\":\"Wild\"}");
		Server.videos("playlist/p1.json", Server.video("v1", "Lions", 75));
		assertEquals(list("Wild"), rows(DBProvider.PLAYLIST_URI.toString(), "title"));
		assertEquals(list("75"), rows(DBProvider.PLAYLIST_URI + "/p1", "duration"));

		Server.videos("playlists.json", "{\"_id\":\"p2\",\"title\":\"Other\"}");
		assertEquals(list("Wild"), rows(DBProvider.PLAYLIST_URI.toString(), "title"));
		// p2 has no stored videos, so a download is tried; with no playlist/p2.json set up, the
		// list stays empty.
		assertEquals(list(), rows(DBProvider.PLAYLIST_URI + "/p2", "title"));
	}
}
