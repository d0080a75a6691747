/*
 * Takes the query from an ACTION_SEARCH intent and puts a StoriesFragment for DBProvider's search
 * uri into the search container; any other intent leaves the container empty.
 */
package com.veltavo.news;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The searchable activity: lists the stored stories that match the query of ACTION_SEARCH.
 */
public class SearchActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Encoded so that a query containing '/' or spaces stays one path segment, which
			// DBProvider wraps in % for its LIKE match.
			Uri uri = Uri.parse(DBProvider.STORY_URI + "/search/" + Uri.encode(query));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.searchContainer, new StoriesFragment(uri)).commit();
		}
	}
}
