/*
 * Shows the discovernator feed's stories one at a time: a title and a description with its tags
 * stripped. A CursorLoader on DBProvider's feed-stories uri delivers the cursor to onLoadFinished,
 * which shows the first row. The More button then steps that same cursor forward, wraps to the
 * start after the last row, and plays a ding while the sound toggle is on.
 */
package com.veltavo.news;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the items of the discovernator feed one at a time in a bubble; More shows the next, with
 * a ding while the sound is on.
 */
public class DiscovernatorFragment extends Fragment
		implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Owned by the loader: set on each load and cleared on reset, which is why More checks it for
	 * null and for zero rows before moving it.
	 */
	private Cursor items;
	private boolean soundOn = true;
	private TextView tvTitle;
	private TextView tvBody;

	public DiscovernatorFragment() {
		Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW},
				"Discovernator", "discovernator", "landing page", null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discovernator, container, false);
		tvTitle = (TextView) view.findViewById(R.id.textView1);
		tvBody = (TextView) view.findViewById(R.id.tvBody);

		view.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (items == null || items.getCount() == 0)
					return;
				// After the last item comes the first again.
				if (!items.moveToNext())
					items.moveToFirst();
				showItem();
				if (soundOn) {
					// Each tap creates its own player and releases it on completion, so taps that
					// overlap do not cut each other off.
					MediaPlayer ding = MediaPlayer.create(getActivity(), R.raw.ding);
					ding.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					ding.start();
				}
			}
		});

		view.findViewById(R.id.btnSound).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundOn = !soundOn;
				((ImageView) v).setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	private void showItem() {
		// Example: "<p>Has <b>three</b> hearts</p>" loses its tags to the regex, fromHtml then
		// decodes any entities, and the result is "Has three hearts".
		String desc = items.getString(items.getColumnIndex("desc"));
		tvTitle.setText(items.getString(items.getColumnIndex("title")));
		//remove html tags from the text
		tvBody.setText(Html.fromHtml(desc.replaceAll("\\<.*?>", "")).toString().trim());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Reaches DBProvider's FEED_STORIES case with feed id discovernator, which downloads the
		// feed first if it is old and then returns its stories by position.
		return new CursorLoader(getActivity(), Uri.parse(DBProvider.STORY_URI + "/f/discovernator"), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		items = data;
		if (data != null && data.moveToFirst())
			showItem();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// With the cursor dropped, More does nothing until the next load arrives.
		items = null;
	}
}
