/*
 * Shows the videos of one playlist, whose content URI comes from the hosting intent, and opens the
 * player at a tapped video. The activity adds the list fragment only once. The fragment loads
 * every row of the URI through a CursorLoader, fills a header from the first row and lets the
 * adapter show the remaining rows. Tapping the header or a row starts VideoPlayer with the same
 * URI and the cursor row index, so playback can continue through the rows after it.
 */
package com.veltavo.news;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideosActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* check saved state to avoid adding and loading multiple fragments
		 * if it currently exist in memory
		 * */
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            VideosFragmentActivity frag = new VideosFragmentActivity();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
        }
	}
	
	/**
	 * Static, so the framework can re-create it; onCreate reads the hosting activity's intent, so
	 * the fragment only works inside this activity.
	 */
	public static class VideosFragmentActivity extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	    
		SimpleCursorAdapter mAdapter;
	    int savedPos;
	    View header;
	    
	    /**
	     * While true, row 0 is shown in the header and the adapter shifts every item by one row,
	     * as getCount and bindView show.
	     */
	    private boolean showHeaderView=true;
	    private ImageDownloader imageDownloader;
	    private Uri uri;
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	    	uri = (Uri)getActivity().getIntent().getExtras().getParcelable("dburi");
	    	Config.logEvent(new Config.Events[] { Config.Events.SCREEN_VIEW }, "Videos", "playlist/"+uri.getLastPathSegment(), "landing page", null, null, null);
	    	imageDownloader = new ImageDownloader();
    	}
	    
	    @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The guard keeps the click listener and the loader from being set up twice when the
			// same fragment instance reaches this point again.
			if (mAdapter==null) {
				mAdapter = new VideosAdapter(getActivity());
				// Start out with a progress indicator.
				setListShown(false);
				getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						Intent i = new Intent(getActivity(), VideoPlayer.class);
						i.putExtra("uri", uri.toString());
						// List position equals cursor row. The header is position 0 and shows row
						// 0, and the adapter item at position p binds row p, so the player starts
						// on the tapped video.
						i.putExtra("index", position);
						startActivityForResult(i, 0);
					}
				});
				// Loader id 0 is the only loader here; its results arrive in onLoadFinished.
				getLoaderManager().initLoader(0,null,this);
			}
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), uri, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Null or empty data clears the adapter and shows the empty text instead of the list.
			if (data != null && data.getCount() > 0) {
				setEmptyText(null);
				getListView().setDividerHeight(0);
				if (showHeaderView) {
					// The header is inflated and attached only once, and always before
					// setListAdapter, which older ListView versions require. Later loads only
					// refresh its contents.
					if (header == null) {
						header =  getActivity().getLayoutInflater().inflate(R.layout.video_listing_first, null, false);
						header.findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getActivity().finish();
								
							}
						});
						getListView().addHeaderView(header, null, true);
					}
					// The header always shows cursor row 0, with its large image URL prefixed by
					// Config.thumbUrlPrefix.
					data.moveToFirst();
					String title = data.getString(data.getColumnIndex("title"));
					String thumbUrl = data.getString(data.getColumnIndex("largeImageURL"));
					String pubDate = data.getString(data.getColumnIndex("pubDate"));
					Date date = Util.pubDateToDateObject(pubDate);
					// The pattern gives a month abbreviation, a two-digit day and a 12-hour time
					// with an AM/PM marker; bindView uses the same pattern.
					DateFormat formatter = new SimpleDateFormat("MMM dd hh:mma");
					pubDate= formatter.format(date);
					
					TextView tvTitle = (TextView)header.findViewById(R.id.tvTitle);
					TextView tvDate = (TextView)header.findViewById(R.id.tvDate);
					ImageView imageView = (ImageView) header.findViewById(R.id.ivIcon);
					
					tvTitle.setText(title.toUpperCase());
					tvDate.setText(pubDate);
					imageDownloader.download(Config.thumbUrlPrefix+thumbUrl, imageView);
				}
				setListAdapter(mAdapter);
				mAdapter.swapCursor(data);
				// The list appears with animation only while resumed; savedPos is re-selected when
				// it is positive.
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
		@Override
	    public void onResume() {
			super.onResume();
			
	    }
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.swapCursor(null);
		}
		
		public class VideosAdapter extends SimpleCursorAdapter {

			public VideosAdapter(Context context) {
				super(context, R.layout.video_listing_item,null,
						new String[] {android.provider.BaseColumns._ID, "title", "desc", "pubDate", "smallImageURL"},
						null, 0);
			}

			@Override
			public int getCount() {
				// One fewer item than rows while the header holds row 0: 5 rows give 4 adapter
				// items plus the header, which covers all 5.
				if (showHeaderView && super.getCount() > 0) return super.getCount()-1;
				else return super.getCount();
			}

			@Override
			public void bindView(View convertView, Context context, Cursor cursor) {
				View view = convertView;
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.video_listing_item, null, false);
				}
				// The adapter has already moved the cursor to item p; one more step binds row p+1
				// and skips the header's row 0. Example: item 0 shows row 1.
				if (showHeaderView) cursor.moveToNext();
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String desc = cursor.getString(cursor.getColumnIndex("desc"));
				// desc holds HTML, so it is turned into plain text and trimmed for the body.
				String body =  Html.fromHtml(desc).toString().trim();
				String thumbUrl = cursor.getString(cursor.getColumnIndex("smallImageURL"));
				String pubDate = cursor.getString(cursor.getColumnIndex("pubDate"));
				Date date = Util.pubDateToDateObject(pubDate);
				DateFormat formatter = new SimpleDateFormat("MMM dd hh:mma");
				pubDate= formatter.format(date);
				
				TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				TextView tvBody = (TextView)view.findViewById(R.id.tvBody);
				TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
				
				tvTitle.setText(title.toUpperCase());
				tvBody.setText(body);
				tvDate.setText(pubDate);
				
				ImageView imageView = (ImageView) view.findViewById(R.id.ivIcon);
				if (imageView != null) {
					// Item thumbnails use the raw smallImageURL, without the prefix the header
					// adds.
					imageDownloader.download(thumbUrl, imageView);
				}
				
			}
		}
	}
}
