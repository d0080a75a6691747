/*
 * Robolectric tests of MainActivity's start screen and side menu. Each test resets Server, serves
 * a two-story top feed, clears the static menuOut, and then builds the activity. The tests cover
 * the menu rows and divider, the story list and the first ad. They check opening and closing by
 * the slide button, the hide button, the back key and the menu key, and which fragment each menu
 * row puts in the main container.
 */
package com.veltavo.news;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Server.reset();
		Server.feed("top", Server.item("t1", "First story", "<p>One</p>"), Server.item("t2", "Second story", "Two"));
		// menuOut is static, so without this reset an open menu would carry over from an earlier
		// test.
		MainActivity.menuOut = false;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsMenuTopStoriesAndBanner() throws Exception {
		ListView menu = activity.menuListView;
		View top = menu.getAdapter().getView(0, null, menu);
		assertEquals("Top Stories", ((TextView) top.findViewById(R.id.tv)).getText().toString());
		assertEquals(R.drawable.top, shadowOf(((ImageView) top.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		View divider = menu.getAdapter().getView(3, null, menu);
		assertEquals("Sections", ((TextView) divider.findViewById(R.id.tv)).getText().toString());
		assertEquals(null, divider.findViewById(R.id.ivIcon));

		final ListView stories = (ListView) activity.findViewById(android.R.id.list);
		// Stories arrive through a loader, so the test waits for both rows; their titles are shown
		// upper-cased.
		Server.until(() -> stories.getAdapter() != null && stories.getAdapter().getCount() == 2);
		assertEquals("FIRST STORY", ((TextView) stories.getAdapter().getView(0, null, stories).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("SECOND STORY", ((TextView) stories.getAdapter().getView(1, null, stories).findViewById(R.id.tvTitle)).getText().toString());

		FrameLayout adView = (FrameLayout) activity.findViewById(R.id.adView);
		Server.until(() -> adView.getChildCount() > 0);
		assertEquals("Ad", ((TextView) adView.getChildAt(0)).getText().toString());
		assertTrue(ShadowLog.getLogsForTag("AppMeasurement").get(0).msg.contains("events=event5, event4"));
	}

	/** Lets the menu's smooth scroll run to its end (Robolectric draws no frames, where it would advance). */
	private int scrolled() {
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.scrollView.computeScroll();
		return activity.scrollView.getScrollX();
	}

	@Test
	public void sideMenuOpensAndCloses() {
		// The menu is 325 wide and the view starts scrolled past it, so the app view fills the
		// screen.
		assertEquals(325, activity.menu.getWidth());
		assertEquals(325, scrolled());

		// Opening scrolls to 0 and shows btnHide; closing returns to 325 and hides it again.
		MainActivity.btnSlide.performClick();
		assertEquals(0, scrolled());
		assertEquals(View.VISIBLE, MainActivity.btnHide.getVisibility());
		MainActivity.btnSlide.performClick();
		assertEquals(325, scrolled());
		assertEquals(View.GONE, MainActivity.btnHide.getVisibility());

		MainActivity.btnSlide.performClick();
		MainActivity.btnHide.performClick();
		assertEquals(325, scrolled());
		assertFalse(MainActivity.menuOut);

		MainActivity.btnSlide.performClick();
		// Back with the menu open only closes it; only the second back finishes the activity.
		activity.onBackPressed();
		assertEquals(325, scrolled());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuKeyTogglesTheMenu() {
		scrolled();
		View decor = activity.getWindow().getDecorView();
		// The key's down and up together open the menu.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(0, scrolled());
		assertTrue(MainActivity.menuOut);
	}

	private Fragment open(int row) {
		Server.openMenuRow(activity, row);
		shadowOf(activity.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
	}

	@Test
	public void menuRowsShowTheirScreensAndReloadTheAd() throws Exception {
		FrameLayout adView = (FrameLayout) activity.findViewById(R.id.adView);
		// The test waits for the first ad before counting, so the counter sees only ads from the
		// six taps.
		Server.until(() -> adView.getChildCount() == 1);
		AtomicInteger ads = new AtomicInteger();
		adView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				ads.incrementAndGet();
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		assertTrue(open(13) instanceof VideosFragment);
		assertTrue(open(14) instanceof DiscovernatorFragment);
		assertTrue(open(15) instanceof SettingsFragment);
		assertTrue(open(16) instanceof AboutFragment);
		Fragment stories = open(5);
		assertTrue(stories instanceof StoriesFragment);
		// Rows 5 and 12 both give the same StoriesFragment instance, and row 12 shows the toast
		// Clicked=null.
		assertSame(stories, open(12));
		assertEquals("Clicked=null", ShadowToast.getTextOfLatestToast());
		// Each of the six taps loads an ad, which takes the place of the one before.
		Server.until(() -> ads.get() == 6);
		// Each new ad replaces the one before it, so a single child remains.
		assertEquals(1, adView.getChildCount());
	}
}
