/*
 * Lists all playlists and, in a header above them, a strip of the latest videos. Two loaders share
 * the same callbacks: PLAYLIST_CURSOR feeds the adapter, and LATEST_VID_CURSOR builds one view per
 * latest video inside the header. Tapping a playlist row opens VideosActivity for that playlist's
 * URI. Tapping a latest video's play button opens VideoPlayer on the latest URI at that video's
 * row. Whichever loader finishes first creates the header, so it exists before the adapter is set.
 */
package com.veltavo.news;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VideosFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	SimpleCursorAdapter mAdapter;
	int savedPos;
	View header;
	private final ImageDownloader imageDownloader;
	private final static int PLAYLIST_CURSOR=1;
	private final static int LATEST_VID_CURSOR=2;
	public VideosFragment() {
		imageDownloader = new ImageDownloader();
		// Logged every time an instance is built, including when the framework re-creates the
		// fragment.
		Config.logEvent(new Config.Events[] { Config.Events.SCREEN_VIEW }, "Videos", "playlist/latest", "landing page", null, null, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new StoriesAdapter(getActivity());
		// Start out with a progress indicator.
		setListShown(false);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
					// The header is position 0 and was added with null data, so tapping it gives
					// null and falls back to the first playlist row. Other positions give the
					// cursor already moved to their row.
					Cursor cursor = (Cursor)adapterView.getItemAtPosition(position);
					if (cursor == null) {
						cursor = mAdapter.getCursor();
						cursor.moveToFirst();
					}
					String _id = cursor.getString(cursor.getColumnIndex(android.provider.BaseColumns._ID));
					// Kept so the list re-selects this row when playlists reload while the
					// fragment is resumed.
					savedPos=position;
					// The playlist URI is the base playlist URI plus this row's _ID;
					// VideosActivity reads it as the dburi extra.
					Uri plUri = Uri.parse(DBProvider.PLAYLIST_URI+"/"+_id);
					Intent i = new Intent(getActivity(), VideosActivity.class);
					i.putExtra("dburi", plUri);
					startActivityForResult(i, 0);
					
			}
			
		});
		getListView().setBackgroundColor(Color.BLACK);
		// Both loaders report to onLoadFinished, in whatever order they finish.
		getLoaderManager().initLoader(PLAYLIST_CURSOR, null, this);
		getLoaderManager().initLoader(LATEST_VID_CURSOR, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each loader id maps to its own URI; any other id gets null.
		if (id == PLAYLIST_CURSOR)
			return new CursorLoader(getActivity(),DBProvider.PLAYLIST_URI, null, null, null, null);
		else if (id == LATEST_VID_CURSOR) 
			return new CursorLoader(getActivity(),Uri.parse(DBProvider.PLAYLIST_URI.toString()+"/latest"), null, null, null, null);
		else return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (header == null) {
			header =  getActivity().getLayoutInflater().inflate(R.layout.playlist_listing_first, null, false);
			getListView().addHeaderView(header, null, true);
		}
		if (loader.getId() == LATEST_VID_CURSOR) {
			LinearLayout llLatest = (LinearLayout)header.findViewById(R.id.llLatest);
			// Rows are built only while the strip is empty, so a later load of the latest videos
			// neither adds them twice nor refreshes them.
			if (llLatest.getChildCount() == 0) {
				for (int i=0;i<data.getCount();i++) {
					data.moveToPosition(i);
					View view =  getActivity().getLayoutInflater().inflate(R.layout.playlist_latest, null, false);
					TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
					TextView tvDuration = (TextView)view.findViewById(R.id.tvDuration);
					ImageView ivThumb = (ImageView)view.findViewById(R.id.ivThumb);
					ImageView ivPlay = (ImageView)view.findViewById(R.id.ivPlay);
					String title = data.getString(data.getColumnIndex("title"));
					int duration = data.getInt(data.getColumnIndex("duration"));
					String smallImageURL = data.getString(data.getColumnIndex("smallImageURL"));
					// Duration is treated as seconds and whole hours are dropped. Example: 3725
					// gives 3725 % 3600 = 125, which is 2 minutes and 5 seconds, shown as (02:05).
					int minutes=duration % 3600 / 60;
					int seconds=(duration % 3600) % 60;
					tvTitle.setText(title);
					tvDuration.setText(String.format("(%02d:%02d)", minutes, seconds));
					imageDownloader.download(smallImageURL, ivThumb);
					// Copied into a final so each click listener keeps its own row; the player
					// starts at that row of the latest URI.
					final int index = i;
					ivPlay.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), VideoPlayer.class);
							i.putExtra("uri", DBProvider.PLAYLIST_URI.toString()+"/latest");
							i.putExtra("index", index);
							startActivityForResult(i, 0);
							
						}
					});
					llLatest.addView(view);
				}
					
			}
		}
		else {
			// For the playlist loader, null or empty data shows the empty text and clears the
			// adapter.
			if (data != null && data.getCount() > 0) {
				setEmptyText(null);
				getListView().setDividerHeight(0);
				
				setListAdapter(mAdapter);
			
				mAdapter.swapCursor(data);
				if (isResumed()) {
					setListShown(true);
					if(savedPos > 0) getListView().setSelection(savedPos);
				} 
				else {
					setListShownNoAnimation(true);
				}
			}
			else {
				setEmptyText("No Videos Found");
				mAdapter.swapCursor(null);
				setListShownNoAnimation(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the playlist cursor backs the adapter; the latest-video views already hold copies
		// of their values.
		if (loader.getId() == PLAYLIST_CURSOR) mAdapter.swapCursor(null);
	}

	public class StoriesAdapter extends SimpleCursorAdapter {

		public StoriesAdapter(Context context) {
			super(context, R.layout.playlist_listing_item,null,
					new String[] {android.provider.BaseColumns._ID, "title"},
					null, 0);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.playlist_listing_item, null, false);
			}
			// Only the title column is bound, and it is shown in upper case.
			String title = cursor.getString(cursor.getColumnIndex("title"));
			
			TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			tvTitle.setText(title.toUpperCase());
		}
	}
}
