/*
 * Robolectric tests of two menu screens, opened from a MainActivity whose top feed is empty. The
 * first serves a two-item discovernator feed and counts each MediaPlayer created as one ding. It
 * checks tag stripping, stepping and wrapping through the items, and muting. The second checks
 * that the about screen shows the name, the version and the link.
 */
package com.veltavo.news;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Server.reset();
		Server.feed("top");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void discovernatorShowsOneItemAtATimeWithSound() throws Exception {
		Server.feed("discovernator", Server.item("d1", "Octopus", "<p>Has <b>three</b> hearts</p>"), Server.item("d2", "Venus", "A day is long"));
		AtomicInteger dings = new AtomicInteger();
		// Robolectric decodes no media: every source plays 300 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Each player created counts as one ding.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> dings.incrementAndGet());
		Server.openMenuRow(main, 14);
		Server.until(() -> main.findViewById(R.id.textView1) != null && text(R.id.textView1).equals("Octopus"));
		assertEquals("Has three hearts", text(R.id.tvBody));

		// More steps to d2 and creates one player.
		main.findViewById(R.id.btnMore).performClick();
		assertEquals("Venus", text(R.id.textView1));
		assertEquals(1, dings.get());

		ImageView sound = (ImageView) main.findViewById(R.id.btnSound);
		sound.performClick();
		assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// With the sound off, More wraps back to the first item but creates no player, so the
		// count stays at 1.
		main.findViewById(R.id.btnMore).performClick();
		assertEquals("Octopus", text(R.id.textView1));
		assertEquals(1, dings.get());
	}

	@Test
	public void aboutShowsNameVersionAndLink() throws Exception {
		Server.openMenuRow(main, 16);
		Server.until(() -> main.findViewById(R.id.tvLink) != null);
		// The app name, a space, then the package's version name.
		assertEquals("Veltavo News 1.0", text(R.id.textView1));
		assertEquals("http://news.example/", text(R.id.tvLink));
	}
}
