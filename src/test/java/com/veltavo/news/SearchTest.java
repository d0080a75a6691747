/*
 * Checks search from end to end. A top feed is served, and tapping the search box sets the static
 * menuOut flag. A search intent for "mars" lists the matching stories, and tapping a result opens
 * the story pager labelled with the query.
 */
package com.veltavo.news;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void searchListsMatchingStoriesAndOpensThem() throws Exception {
		// Empties the served folder, so feeds written by other tests in the same JVM are gone
		// before this feed is written.
		Server.reset();
		Server.feed("top", Server.item("m1", "Mars rover lands", "Red"), Server.item("o1", "Ocean life", "Blue"),
				Server.item("m2", "Dust storms", "On Mars again"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView top = (ListView) main.findViewById(android.R.id.list);
		Server.until(() -> top.getAdapter() != null);
		// menuOut is static and outlives tests, so it is cleared first; the assertion then proves
		// the click set it.
		MainActivity.menuOut = false;
		main.findViewById(R.id.editTextSearch).performClick();
		assertTrue(MainActivity.menuOut);

		// What the system's search dialog sends to the default searchable activity.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "mars");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		ListView results = (ListView) activity.findViewById(android.R.id.list);
		// The wait ends only at two rows: m1 has Mars in its title, m2 in its description, and o1
		// in neither.
		Server.until(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
		assertEquals("DUST STORMS", ((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.tvTitle)).getText().toString());

		results.performItemClick(null, 1, 1);
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The section label sits on the page beside its story bar, so it is reached through
		// storyBars[1]'s parent.
		assertEquals("Search for: mars", ((TextView) ((android.view.View) story.storyBars[1].getParent()).findViewById(R.id.tvSection)).getText().toString());
	}
}
