/*
 * Tests the story pager opened from the main list. It starts on the tapped story, renders it as
 * HTML into a WebView, and marks each story it shows as read. Swiping logs an analytics line, a
 * full-size ad appears after several swipes, and leaving the pager closes its cursor. Sharing
 * sends the title, body and link, and the favourite button toggles an entry that the favourites
 * feed lists. setUp serves six stories, taps the second, and builds StoryActivity from the intent
 * that the tap recorded, so every test begins on page 1, which is story s1.
 */
package com.veltavo.news;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {
	/**
	 * Kept so the first test can drive the lifecycle on to destroy.
	 */
	ActivityController<StoryActivity> controller;
	StoryActivity story;
	ViewPager pager;

	/** Taps the second story of the top feed and opens what the tap starts. */
	@Before
	public void setUp() throws Exception {
		// Pins the zone so that the time in the rendered HTML is fixed.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Server.reset();
		String[] items = new String[6];
		for (int i = 0; i < 6; i++)
			items[i] = Server.item("s" + i, "Story " + i, "<p>Body " + i + "</p>");
		Server.feed("top", items);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView stories = (ListView) main.findViewById(android.R.id.list);
		Server.until(() -> stories.getAdapter() != null && stories.getAdapter().getCount() == 6);
		stories.performItemClick(null, 1, 1);
		controller = Robolectric.buildActivity(StoryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		story = controller.get();
		pager = (ViewPager) story.findViewById(R.id.pager);
	}

	/**
	 * Finds a page's root view through the parent of its story bar.
	 */
	private View page(int position) {
		return (View) story.storyBars[position].getParent();
	}

	/**
	 * Reads the read column of story id through the provider; moveToFirst assumes the story
	 * exists.
	 */
	private int read(String id) {
		Cursor c = story.getContentResolver().query(Uri.parse(DBProvider.STORY_URI + "/" + id), null, null, null, null);
		c.moveToFirst();
		return c.getInt(c.getColumnIndex("read"));
	}

	@Test
	public void pagerShowsTheTappedStoryAndSwipesMarkReadWithAds() throws Exception {
		assertEquals(1, pager.getCurrentItem());
		// The page is loaded as data with a base URL; the shadow keeps the last such call, and its
		// data is the built HTML.
		String html = shadowOf((android.webkit.WebView) page(1).findViewById(R.id.wvStory)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Story 1</h3>"));
		assertTrue(html.contains("Dec 15, 2026 10:30AM<br/>Ann Writer"));
		// The thumbnail URL is passed as a query parameter, so it follows an HTML-escaped
		// ampersand.
		assertTrue(html.contains("&amp;image=http://news.example/img/s1.png\"/>"));
		assertTrue(html.contains("<p>Body 1</p>"));
		assertEquals("Top Stories", ((TextView) page(1).findViewById(R.id.tvSection)).getText().toString());
		assertEquals(1, read("s1"));
		FrameLayout adView = (FrameLayout) page(1).findViewById(R.id.adView);
		// The ad is added later, so the looper runs until the view holds one child.
		Server.until(() -> adView.getChildCount() == 1);

		// Clearing the log makes the first AppMeasurement entry the one this swipe causes.
		ShadowLog.clear();
		pager.setCurrentItem(2);
		assertEquals(1, read("s2"));
		assertTrue(ShadowLog.getLogsForTag("AppMeasurement").get(0).msg.contains("pageName=news.example/story/s2 channel=newsandroidapp/top events=event4, event32"));
		FrameLayout fullsize = (FrameLayout) story.findViewById(R.id.fullsizeAdView);
		// Swipes to pages 3, 4 and 5 in turn; before each swipe, once the looper has run, no
		// full-size ad may show yet.
		for (int i = 3; i <= 5; i++) {
			Server.until(() -> true);
			assertEquals(0, fullsize.getChildCount());
			pager.setCurrentItem(i);
		}
		// The ad appears only after the swipe to page 5, and the pager is then made invisible.
		Server.until(() -> fullsize.getChildCount() == 1);
		assertEquals(View.INVISIBLE, pager.getVisibility());

		// Leaving the pager releases its stories.
		java.lang.reflect.Field parent = StoryActivity.class.getDeclaredField("cursorParent");
		parent.setAccessible(true);
		page(5).findViewById(R.id.BtnBack).performClick();
		// The back tap finishes the activity; running pause, stop and destroy lets its teardown
		// close the cursor.
		controller.pause().stop().destroy();
		assertTrue(((Cursor) parent.get(story)).isClosed());
	}

	@Test
	public void shareSendsTitleBodyAndLink() {
		page(1).findViewById(R.id.BtnShare).performClick();
		Intent chooser = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Story 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body loses its paragraph tags and is followed by CRLF and the story link.
		assertEquals("Body 1\r\nhttp://news.example/story/s1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void favoriteTogglesAndTheFavoritesFeedListsIt() throws Exception {
		View favorite = page(1).findViewById(R.id.BtnFavorite);
		favorite.performClick();
		assertEquals("Saved as Favorite", ShadowToast.getTextOfLatestToast());
		// The button's drawable must now come from the favourite-on resource.
		assertEquals(R.drawable.menufavoriteon, shadowOf(((android.widget.ImageView) favorite).getDrawable()).getCreatedFromResId());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu row 2 of a new main screen opens the favourites feed, which must list Story 1 as
		// its only row.
		Server.openMenuRow(main, 2);
		Server.until(() -> {
			ListView list = (ListView) main.findViewById(android.R.id.list);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1
					&& ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitle)).getText().toString().equals("STORY 1");
		});

		// A second tap on the same button removes the favourite.
		favorite.performClick();
		assertEquals("Removed Favorite", ShadowToast.getTextOfLatestToast());
	}
}
