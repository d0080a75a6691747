/*
 * Tests the main story list. It checks a three-item top feed for upper-cased titles, the formatted
 * time, and a body taken from the subtitle or from the description stripped of markup. It also
 * checks a cached thumbnail and the read colour once a story is tapped. Other tests cover an empty
 * feed, locale-independent date parsing, and stored ids shaped like URLs forcing a reload. setUp
 * pins the zone and empties the server; start builds the main screen and keeps its list in stories
 * for text().
 */
package com.veltavo.news;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
	ListView stories;

	@Before
	public void setUp() throws Exception {
		// Shown times are formatted in the default zone; UTC keeps them equal to the feed's GMT
		// pubDate.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Server.reset();
	}

	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		stories = (ListView) activity.findViewById(android.R.id.list);
		return activity;
	}

	/**
	 * Builds a fresh row view for position and reads its TextView with id; a row without that id
	 * throws.
	 */
	private String text(int position, int id) {
		return ((TextView) stories.getAdapter().getView(position, null, stories).findViewById(id)).getText().toString();
	}

	/**
	 * A depth-first search for a TextView with exactly text; isShown also needs every ancestor to
	 * be visible, so a hidden view does not count.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().equals(text) && view.isShown();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void listShowsTheFeedWithHeaderRowsThumbnailsAndReadColour() throws Exception {
		Server.feed("top", Server.item("a", "Alpha news", "First"),
				Server.item("b", "Beta", "Long text").replace("</item>", "<subtitle>Sub line</subtitle></item>"),
				Server.item("c", "Gamma", "<b>Bold</b> &amp; text"));
		Server.image("a.png");
		MainActivity activity = start();
		Server.until(() -> stories.getAdapter() != null && stories.getAdapter().getCount() == 3);

		assertEquals("ALPHA NEWS", text(0, R.id.tvTitle));
		assertEquals("Dec 15 10:30AM", text(0, R.id.tvDate));
		assertEquals("BETA", text(1, R.id.tvTitle));
		assertEquals("Sub line", text(1, R.id.tvBody));
		assertEquals("Bold & text", text(2, R.id.tvBody));

		ImageView thumb = (ImageView) stories.getAdapter().getView(0, null, stories).findViewById(R.id.ivIcon);
		// The drawable arrives after a background download, so the looper runs until it is set.
		Server.until(() -> thumb.getDrawable() != null);
		assertTrue(ImageDownloader.cacheFile(Config.thumbUrlPrefix + "http://news.example/img/a.png").exists());

		// Tapping position 2 starts StoryActivity with story c's provider uri in the dburi extra.
		stories.performItemClick(null, 2, 2);
		Intent story = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(DBProvider.STORY_URI + "/c", story.getParcelableExtra("dburi").toString());
		int read = activity.getResources().getColor(R.color.story_listing_title_read);
		// The colour changes only after the list rebinds with the stored read flag, hence the
		// wait; row 1 was never tapped and stays white.
		Server.until(() -> ((TextView) stories.getAdapter().getView(2, null, stories).findViewById(R.id.tvTitle)).getCurrentTextColor() == read);
		assertEquals(Color.WHITE, ((TextView) stories.getAdapter().getView(1, null, stories).findViewById(R.id.tvTitle)).getCurrentTextColor());
	}

	@Test
	public void englishFeedDatesAreReadWhateverTheLocale() {
		Locale locale = Locale.getDefault();
		// The German locale has its own month and day names; the English pubDate must still parse
		// to the same millisecond value, and finally restores the locale for the tests that
		// follow.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(1797330600000L, Util.pubDateToDateObject(Server.DATE).getTime());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void emptyFeedShowsNoStoriesFound() throws Exception {
		Server.feed("top");
		MainActivity activity = start();
		Server.until(() -> shows(activity.findViewById(R.id.mainContainer), "No Stories Found"));
	}

	@Test
	public void storedIdsThatLookLikeUrlsAreLoadedAgain() throws Exception {
		// Writes straight to the app database before any screen exists: a story whose _id is a
		// URL, and every feed marked as just updated, so only the shape of the id can trigger a
		// load.
		SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues stale = new ContentValues();
		stale.put("_id", "http://news.example/story/1");
		stale.put("feedId", "top");
		stale.put("title", "Old");
		stale.put("desc", "");
		stale.put("pubDate", Server.DATE);
		db.insert("stories", null, stale);
		db.execSQL("UPDATE feeds SET lastUpdated=?", new Object[] { System.currentTimeMillis() });
		// The new item's guid is itself a URL, so the fresh feed also stores ids of that shape.
		Server.feed("top", Server.item("n1", "New", "Fresh").replace("<guid>n1<", "<guid>http://news.example/a/n1.html<"));

		start();
		// NEW at row 0 shows that the feed was fetched even though lastUpdated was current.
		Server.until(() -> stories.getAdapter() != null && text(0, R.id.tvTitle).equals("NEW"));
		// A fresh feed whose guids are URLs settles: once its file is gone, a reload would leave lastUpdated at 0.
		Server.reset();
		long end = System.currentTimeMillis() + 300;
		Server.until(() -> System.currentTimeMillis() > end);
		// Once the file is gone and the looper has run for 300 ms, a positive lastUpdated shows no
		// further load was made.
		assertTrue(DatabaseUtils.longForQuery(db, "SELECT lastUpdated FROM feeds WHERE _id=?", new String[] { "top" }) > 0);
	}
}
