/*
 * Shows a list of stories from a content URI, with the first story drawn in a separate header view
 * unless the URI ends in "favorites". The URI is kept in the fragment arguments so a re-created
 * fragment can get it back in onCreate. A CursorLoader feeds the adapter, which hides one row and
 * shifts each remaining row down by one so the header's story is not shown twice. A click marks
 * the story read and opens it in StoryActivity.
 */
package com.veltavo.news;

import android.content.ContentValues;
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StoriesFragment extends ListFragment
         implements
         LoaderManager.LoaderCallbacks<Cursor>{
	
        SimpleCursorAdapter mAdapter;
        /**
         * List position of the last clicked item, restored as the selection after the next load
         * while resumed.
         */
        int savedPos;
    	private final ImageDownloader imageDownloader;
    	/**
    	 * When true, cursor row 0 is drawn in the header and adapter position n shows cursor row
    	 * n+1.
    	 */
    	private boolean showHeaderView = true;
    	View header;
    	private Uri uri;

        /**
         * Used when the framework re-creates the fragment: onCreate takes the uri back from the
         * arguments. With no uri, no loader is started and the list stays hidden.
         */
        public StoriesFragment(){
        	this(null);
        }
        
        /**
         * Storing the uri in the arguments lets onCreate restore it when the framework re-creates
         * the fragment through the no-arg constructor.
         */
        public StoriesFragment(Uri uri){
        	if (uri != null) {
				this.uri = uri;
				Bundle args = new Bundle();
				args.putParcelable("uri", uri);
				setArguments(args);
				
				// Favorites have no header, so every cursor row maps one to one onto a list row.
				if (uri.toString().endsWith("favorites")){
					showHeaderView = false;
					
					Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW},
		    				"Favorites", "Favorites", "landing page", null, null, null);
				}
				else if (uri.toString().contains("/search/")){
					Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW, Config.Events.SEARCHES},
		    				"Search", "Search", "landing page", null, uri.getLastPathSegment(), null);
				}
				else{
					Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW},
		    				"news.veltavo.com/"+uri.getLastPathSegment(), uri.getLastPathSegment(), "landing page", null, null, null);
				}
			}
        	
        	imageDownloader = new ImageDownloader();
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	// A re-created fragment starts with showHeaderView reset to true by its initializer,
        	// so the flag is worked out again from the restored uri.
        	if (uri == null && getArguments() != null) {
        		uri = getArguments().getParcelable("uri");
        		showHeaderView = !uri.toString().endsWith("favorites");
        	}
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            mAdapter = new StoriesAdapter(getActivity());
            // The list stays hidden until onLoadFinished has a cursor to show.
            setListShown(false);
            
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The header was added with null data, so clicking it gives null here. For
					// other rows the adapter moves its cursor to the adapter position first.
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					if (c == null){
						//header item has no cursor row, use the first one
						c = mAdapter.getCursor();
						c.moveToFirst();
					}
					else{
						//there needs to be an extra moveToNext() as there's headerview already
						if (showHeaderView){
							// With a header, list position 3 is adapter position 2, and the shift
							// moves the cursor to row 3, the same row bindView drew there.
							c.moveToNext();
						}
					}
					
                	String _id = c.getString(c.getColumnIndex("_id"));
                	String title = c.getString(c.getColumnIndex("title"));
                	int read = c.getInt(c.getColumnIndex("read"));
                	
                	// Used by onLoadFinished to scroll back to this item when the list reloads
                	// after returning.
                	savedPos = position;
                	
                	//don't overwrite read flag to column if its already reads
                	if (read == 0){
	                	// Only unread stories are written, which avoids an update on each click of
	                	// a story already read.
	                	ContentValues cv = new ContentValues();
	                	cv.put("read", 1);
	                	
	                	getActivity().getContentResolver().update(Uri.parse(DBProvider.STORY_URI.toString() + "/" + _id), cv, null, null);
                	}
                	
                	Uri storyUri = Uri.parse(DBProvider.STORY_URI + "/" + _id);
					Intent i = new Intent(getActivity(), StoryActivity.class);
					// The parent uri lets the opened activity use the same list of stories.
					i.putExtra("dburi", storyUri);
					i.putExtra("dburiparent", uri);
					startActivityForResult(i, 0);
				}
			});
            
            getListView().setBackgroundColor(Color.BLACK);
            // Without a uri no loader runs and the list stays hidden.
            if (uri!=null)
            	getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        }
        
        @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No projection, selection or sort order is given, so the provider behind the uri
            // decides the rows and their order.
            return new CursorLoader(getActivity(), uri, null, null, null, null);
        }

        public class StoriesAdapter extends SimpleCursorAdapter {

            public StoriesAdapter(Context context) {
                super(context, R.layout.story_listing_item, null, new String[]{"_id","title", "desc", "subtitle", "pubDate","thumbUrl", "read"},
                        null, 0);
            }

            @Override
            public int getCount() {
        	// One cursor row goes to the header, so 10 rows give 9 adapter items plus the header,
        	// which is still 10 list items. An empty cursor stays at 0.
        	if (showHeaderView && super.getCount() > 0)
        		return super.getCount()-1;
				else
					return super.getCount();
            }

            @Override
            public void bindView(View convertView, Context context, Cursor cursor) {
            	View view;
            	
                if (convertView == null){
                    view = LayoutInflater.from(context).inflate(R.layout.story_listing_item, null, false);
                }
                else{
                	view = convertView;
                }
                
                //there needs to be an extra moveToNext() as there's headerview already
            	if (showHeaderView){
            		// The cursor arrives at the adapter position, so this shift matches the
            		// getCount reduction: the last adapter position, n-2, reads cursor row n-1.
            		cursor.moveToNext();
            	}
            	
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String desc = cursor.getString(cursor.getColumnIndex("desc"));
                String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
                if (subtitle!=null && subtitle.length() > 0){
                	// A non-empty subtitle takes the place of the description as the body text.
                	desc = subtitle;
                }
                int read = cursor.getInt(cursor.getColumnIndex("read"));
                
                //remove html tags from description
                desc = Html.fromHtml(desc.replaceAll("\\<.*?>","")).toString().trim();
                
                String thumbUrl = cursor.getString(cursor.getColumnIndex("thumbUrl"));
                String pubDate = cursor.getString(cursor.getColumnIndex("pubDate"));
                Date date = Util.pubDateToDateObject(pubDate);
                
                // The same pattern is used for the header row, so both show dates the same way.
                DateFormat formatter = new SimpleDateFormat("MMM dd hh:mma");
                pubDate = formatter.format(date);
                
                TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
                TextView tvBody = (TextView)view.findViewById(R.id.tvBody);
                TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
                
                tvTitle.setText(title.toUpperCase());
                tvBody.setText(desc);
                tvDate.setText(pubDate);
                // Read stories get a different title color, set both ways because row views are
                // reused.
                if (read == 1)
                	tvTitle.setTextColor(getResources().getColor(R.color.story_listing_title_read));
                else
                	tvTitle.setTextColor(getResources().getColor(R.color.story_listing_title));
                
                ImageView imageView = (ImageView)view.findViewById(R.id.ivIcon);
                if (imageView != null){
                	// Each thumbnail URL is the configured prefix followed by the stored thumbUrl
                	// value.
                	imageDownloader.download(Config.thumbUrlPrefix+thumbUrl, imageView);
                
                }
            }
        }
        
        
        @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	if (data != null && data.getCount() > 0){
	        	data.moveToFirst();
	        	
	        	//if the first id looks like a url, switch lastUpdated back to 0 on all feeds
	        	String _id = data.getString(data.getColumnIndex("_id"));
	        	// An id holding "/" or ":" resets lastUpdated to 0 on every feed and reloads. The
	        	// rest of this method still shows the current data, and the restarted loader
	        	// delivers a new cursor later.
	        	if (_id.contains("/") || _id.contains(":")){
	        		ContentValues cv = new ContentValues();
	        		cv.put("lastUpdated", 0);
	        		
	        		// With a null selection the update applies to every row behind FEED_URI.
	        		getActivity().getContentResolver().update(DBProvider.FEED_URI, cv, null, null);
	        		
	        		//just call again
	        		getLoaderManager().restartLoader(0, null, this);
	        	}
	        	
	        	setEmptyText(null);
	        	getListView().setDividerHeight(0);
	        	
	        	if (showHeaderView){
	        		// The header is added only once, but its views are filled again from row 0 on
	        		// every load.
	        		if (header == null){
 	        			//add header
	        			header = getActivity().getLayoutInflater().inflate(R.layout.story_listing_first, null, false);
	        			getListView().addHeaderView(header, null, true);
	        		}
		        	
		        	// The first id check above may have left the cursor elsewhere, so it is moved
		        	// back to row 0 before the header fields are read.
		        	data.moveToFirst();
		            String title = data.getString(data.getColumnIndex("title"));
		            String thumbUrl = data.getString(data.getColumnIndex("thumbUrl"));
		            String pubDate = data.getString(data.getColumnIndex("pubDate"));
		            int read = data.getInt(data.getColumnIndex("read"));
		            
		            Date date = Util.pubDateToDateObject(pubDate);
		            
		            DateFormat formatter = new SimpleDateFormat("MMM dd hh:mma");
		            pubDate = formatter.format(date);
		            
		        	TextView tvTitle = (TextView)header.findViewById(R.id.tvTitle);
		            TextView tvDate = (TextView)header.findViewById(R.id.tvDate);
		            ImageView imageView = (ImageView)header.findViewById(R.id.ivIcon);
		            
		            if (read == 1)
		            	tvTitle.setTextColor(getResources().getColor(R.color.story_listing_title_read));
		            else
		            	tvTitle.setTextColor(getResources().getColor(R.color.story_listing_title));
		        	tvTitle.setText(title.toUpperCase());
		            tvDate.setText(pubDate);
		            imageDownloader.download(Config.thumbUrlPrefix+thumbUrl, imageView);
	        	}
	            // The list keeps the header count it had when its adapter was set, so the header
	            // is added first.
	            setListAdapter(mAdapter);
		
		        // The list should now be shown.
		        mAdapter.swapCursor(data);
		        if (isResumed()) {
		            setListShown(true);
		            
		            // Position 0 is the top anyway, so only a later position is restored.
		            if (savedPos > 0)
	                	getListView().setSelection(savedPos);
		        } else {
		            setListShownNoAnimation(true);
		        }
        	}
        	else{
        		// With no rows the adapter's cursor is cleared and this text is shown in its
        		// place.
        		setEmptyText("No Stories Found");
        		mAdapter.swapCursor(null);
        		setListShownNoAnimation(true);
        	}
        }

        @Override
        public void onResume() {
        	super.onResume();
        }
        
        @Override public void onLoaderReset(Loader<Cursor> loader) {
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            mAdapter.swapCursor(null);
        }
		
	
      
}
