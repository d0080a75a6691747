/*
 * Tests the video screens. Menu row 13 shows the playlist list with a strip of the latest videos,
 * and a playlist screen lists its videos, still loads after being re-created and starts playback
 * from the tapped row. The player plays from its index to the end of the playlist, and it finishes
 * after the last video or on an error. setUp serves the playlist index, the latest playlist and
 * playlist p1 with three videos, plus two images, and then builds MainActivity before any video
 * screen.
 */
package com.veltavo.news;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
	/** The launcher runs first, as on a phone: it sets Config up for every screen. */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Server.reset();
		Server.feed("top");
		// The index names p1 and p2, but only p1 gets a playlist file.
		Server.videos("playlists.json", "{\"_id\":\"p1\",\"title\":\"Wild planet\"}", "{\"_id\":\"p2\",\"title\":\"Deep sea\"}");
		Server.videos("playlist/latest.json", Server.video("v9", "Newest", 185), Server.video("v8", "Older", 3725));
		Server.videos("playlist/p1.json", Server.video("v1", "Lions", 60), Server.video("v2", "Tigers", 61), Server.video("v3", "Bears", 62));
		// Only v9's small image and v1's large image exist; no file is served for the other
		// images.
		Server.image("v9s.png");
		Server.image("v1l.png");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void videosScreenShowsPlaylistsAndLatestStrip() throws Exception {
		Server.openMenuRow(main, 13);
		// The screen builds on its own, so llLatest may not exist yet; the wait needs it present
		// and holding both latest videos.
		Server.until(() -> main.findViewById(R.id.llLatest) != null && ((LinearLayout) main.findViewById(R.id.llLatest)).getChildCount() == 2);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Three rows for two playlists: p1 sits at 1 and p2 at 2, as the tap on row 1 below
		// confirms.
		Server.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("DEEP SEA", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvTitle)).getText().toString());

		LinearLayout latest = (LinearLayout) main.findViewById(R.id.llLatest);
		assertEquals("Newest", ((TextView) latest.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		// Duration is in seconds: 185 / 60 = 3 and 185 % 60 = 5, zero-padded to (03:05).
		assertEquals("(03:05)", ((TextView) latest.getChildAt(0).findViewById(R.id.tvDuration)).getText().toString());
		// 3725 s is 62 minutes and 5 seconds, and it shows as (02:05), so only the minutes within
		// the hour appear.
		assertEquals("(02:05)", ((TextView) latest.getChildAt(1).findViewById(R.id.tvDuration)).getText().toString());
		Server.until(() -> ((ImageView) latest.getChildAt(0).findViewById(R.id.ivThumb)).getDrawable() != null);

		// The second strip item's play button passes the latest playlist's uri as a string with
		// index 1.
		latest.getChildAt(1).findViewById(R.id.ivPlay).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(DBProvider.PLAYLIST_URI + "/latest", play.getStringExtra("uri"));
		assertEquals(1, play.getIntExtra("index", -1));

		list.performItemClick(null, 1, 1);
		assertEquals(DBProvider.PLAYLIST_URI + "/p1", shadowOf(main).getNextStartedActivity().getParcelableExtra("dburi").toString());
	}

	@Test
	public void playlistScreenListsVideosAndPlaysFromTheTappedOne() throws Exception {
		// The screen takes its playlist from the dburi extra as a Uri.
		Intent intent = new Intent().putExtra("dburi", android.net.Uri.parse(DBProvider.PLAYLIST_URI + "/p1"));
		ActivityController<VideosActivity> screen = Robolectric.buildActivity(VideosActivity.class, intent).setup();
		// A rotation re-creates the screen, with its playlist.
		screen.recreate();
		VideosActivity activity = screen.get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		Server.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Position 0 holds the first video, Lions, and the back button that is tapped at the end.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("LIONS", ((TextView) header.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("TIGERS", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvTitle)).getText().toString());
		// The bold tag in desc is stripped, leaving "About Tigers".
		assertEquals("About Tigers", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvBody)).getText().toString());
		Server.until(() -> ((ImageView) header.findViewById(R.id.ivIcon)).getDrawable() != null);

		// Tapping position 2, which is Bears, passes the playlist uri and index 2 to the player.
		list.performItemClick(null, 2, 2);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(DBProvider.PLAYLIST_URI + "/p1", play.getStringExtra("uri"));
		assertEquals(2, play.getIntExtra("index", -1));
		header.findViewById(R.id.BtnBack).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Starts the player straight on playlist p1 at index, without going through a list.
	 */
	private VideoPlayer player(int index) {
		Intent intent = new Intent().putExtra("uri", DBProvider.PLAYLIST_URI + "/p1").putExtra("index", index);
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
	}

	@Test
	public void playerShowsPrerollThenPlaysOnToTheEnd() throws Exception {
		ShadowLog.clear();
		VideoPlayer activity = player(1);
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		// Index 1 is v2, and its path is set only after the looper runs, with the pre-roll coming
		// first.
		Server.until(() -> "http://news.example/v/v2.mp4".equals(video.getVideoPath()));
		String log = ShadowLog.getLogsForTag("AppMeasurement").toString();
		// The log must show event22 before event23, and event23 before event24.
		assertTrue(log.indexOf("event22") < log.indexOf("event23") && log.indexOf("event23") < log.indexOf("event24"));

		// Completing v2 moves on to v3 once the looper runs; completing v3, the last in p1,
		// finishes the activity at once.
		video.getOnCompletionListener().onCompletion(null);
		Server.until(() -> "http://news.example/v/v3.mp4".equals(video.getVideoPath()));
		assertFalse(activity.isFinishing());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playerErrorShowsMessageAndFinishes() throws Exception {
		VideoPlayer activity = player(0);
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		// The error callback shows video_error at once; finishing may follow later, hence the
		// wait.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
		Server.until(() -> activity.isFinishing());
	}
}
