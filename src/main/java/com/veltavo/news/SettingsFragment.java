package com.veltavo.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Lists the feeds that allow push, each with a checkbox bound to its pushEnabled column. A header
 * row holds a push-all checkbox, the sync button and the last-synced label. Every checkbox change
 * is written to the provider, re-registered as push tags, and then the list is reloaded.
 */
public class SettingsFragment extends ListFragment
         implements
         LoaderManager.LoaderCallbacks<Cursor>{
	
        SimpleCursorAdapter mAdapter;
        int savedPos;
    	private final ImageDownloader imageDownloader;
    	private ProgressDialog progressBar;
    	private double progressBarStatus;
    	private TextView tvLastSynced;
    	/**
    	 * Created during construction, so it is bound to the looper of the thread that built the
    	 * fragment. The sync worker posts all of its UI work through it.
    	 */
    	private Handler progressBarHandler = new Handler();
    	View header;
    	private Uri uri = DBProvider.FEED_URI;

        public SettingsFragment(){
        	imageDownloader = new ImageDownloader();
        	Config.logEvent(new Config.Events[]{Config.Events.SCREEN_VIEW},
    				"Settings", "settings", "settings", null, null, null);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            mAdapter = new StoriesAdapter(getActivity());
            setListShown(false);
            getListView().setBackgroundColor(Color.BLACK);
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        }
        
        @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	// Only feeds with allowPush=1 appear. The push-all toggle walks this cursor and sync
        	// queries the same feeds, so they never touch other feeds.
            return new CursorLoader(getActivity(), uri, null, "allowPush=1", null, null);
        }

        public class StoriesAdapter extends SimpleCursorAdapter {

            public StoriesAdapter(Context context) {
                super(context, R.layout.setting_item, null, new String[]{"_id", "feedName", "iconFile", "pushEnabled"},
                        null, 0);
            }

            @Override
            public void bindView(View convertView, Context context, Cursor cursor) {
            	View view;
            	
                if (convertView == null){
                    view = LayoutInflater.from(context).inflate(R.layout.setting_item, null, false);
                }
                else{
                	view = convertView;
                }
                
                final String _id = cursor.getString(cursor.getColumnIndex("_id"));
                final String feedName = cursor.getString(cursor.getColumnIndex("feedName"));
                final String iconFile = cursor.getString(cursor.getColumnIndex("iconFile"));
                // Only a stored 1 counts as enabled; any other value shows unchecked.
                final boolean pushEnabled = cursor.getInt(cursor.getColumnIndex("pushEnabled")) == 1;
                
                TextView tvFeedName = (TextView)view.findViewById(R.id.tvFeedName);
                CheckBox cbPush = (CheckBox)view.findViewById(R.id.cbPush);
                ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
                
                tvFeedName.setText(feedName);
                // A recycled row still holds the listener of the feed it showed before.
                cbPush.setOnCheckedChangeListener(null);
                cbPush.setChecked(pushEnabled);
                
                //icon file name without its 4-character extension is the drawable name
                int id = getResources().getIdentifier(iconFile.substring(0, iconFile.length()-4), "drawable", getActivity().getPackageName());
                // getIdentifier returns 0 when no drawable has the derived name.
                ivIcon.setImageResource(id);
                
                // The listener captures this row's _id, so a toggle always writes the feed the row
                // was bound to.
                cbPush.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContentValues cv = new ContentValues();
			        	cv.put("pushEnabled", (isChecked? 1 : 0));
			        	
			        	// The row URI is the feed URI with the id appended as the last path
			        	// segment.
			        	getActivity().getContentResolver().update(Uri.parse(DBProvider.FEED_URI.toString() + "/" + _id), cv, null, null);
	
			        	// The tags must be rebuilt after the write, because setPush reads the
			        	// updated pushEnabled values back from the provider.
			        	setPush();
			        	
			        	// Reloading makes every checkbox reflect the stored values again.
			        	getLoaderManager().restartLoader(0, null, SettingsFragment.this);
					}
				});
            }
            
        }
        
        /**
         * Only called from runnables posted to progressBarHandler, never directly from the worker
         * thread.
         */
        public void setProgressMessage(String s){
    		progressBar.setMessage(s);
    	}
    	
    	public void setProgressAmt(int i){
    		progressBar.setProgress(i);
    	}
    	
    	/**
    	 * Push tags become the _id of every feed with both allowPush=1 and pushEnabled=1. When no
    	 * feed qualifies, the tags are cleared and push is disabled.
    	 */
    	public void setPush(){
    		//for all remaining feed that does still have push on, 
        	//put it as a tag. tags is used for determining
        	//which feed to loop through for a push notification
        	Cursor pc = getActivity().getContentResolver().query(DBProvider.FEED_URI, new String[]{"_id"}, "allowPush=1 AND pushEnabled=1", null, null);
        	
        	HashSet<String> tags = new HashSet<String>();
        	if (pc != null && pc.getCount() > 0){
        		for (int i=0; i<pc.getCount(); i++){
        			pc.moveToPosition(i);
        			// Column 0 is _id, the only column in the projection.
        			tags.add(pc.getString(0));
        		}
        	}
        	if (pc != null) pc.close();
        	
        	PushManager.shared().setTags(tags);
        	if (tags.isEmpty())
        		PushManager.disablePush();
        	else
        		PushManager.enablePush();
            PushManager.shared().getPreferences();
    	}
    	
    	/**
    	 * Shows a cancelable 0-100 progress dialog, then walks all feeds on a background thread.
    	 * The combined "all" feed is queried first, then each feed that the list shows, in list
    	 * order, from the worker's own cursor. Every view update is posted to progressBarHandler.
    	 */
    	public void sync(){
    		Config.logEvent(new Config.Events[]{Config.Events.SYNC_ARTICLE},
    				"Sync", "Sync", null, null, null, null);
    		
    		progressBar = new ProgressDialog(getActivity());
    		progressBar.setCancelable(true);
    		progressBar.setMessage("Starting...");
    		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progressBar.setProgress(0);
    		progressBar.setMax(100);
    		progressBar.show();
    		
    		progressBarStatus = 0;
    		// The worker keeps the activity: getActivity() is null once the user leaves the screen.
    		final Activity activity = getActivity();
    		
    		new Thread(new Runnable() {
    			public void run() {
    				Cursor c = activity.getContentResolver().query(uri, null, "allowPush=1", null, null);
    				c.moveToFirst();
    				int totalFeeds = c.getCount();
    				
    				//prepare loop for All Feed
    				progressBarHandler.post(new Runnable() {
    					public void run() {
    						setProgressMessage("Loading All Feed...");
    					}
    				});
    				
    				//run All Feed first
    				Uri allUri = Uri.parse(DBProvider.STORY_URI.toString() + "/f/all");
	        		// The cursor is closed unread. The query is issued only for what the provider
	        		// does while serving it.
	        		Cursor allCursor = activity.getContentResolver().query(allUri, null, null, null, null);
	        		allCursor.close();
    				
    				//for each feed
    				for (int x=0; x<totalFeeds; x++){
    					c.moveToPosition(x);
    					final String _id = c.getString(c.getColumnIndex("_id"));
    					final String feedName = c.getString(c.getColumnIndex("feedName")); 

    					progressBarHandler.post(new Runnable() {
        					public void run() {
        						setProgressMessage("Loading " + feedName + "...");
        					}
        				});
    					
    					//query DB Provider
    					Uri feedUri = Uri.parse(DBProvider.STORY_URI.toString() + "/f/" + _id);
    					Cursor feedCursor = activity.getContentResolver().query(feedUri, null, null, null, null);
    					int totalStories = feedCursor.getCount();
    					for (int i=0; i<totalStories; i++){
    						//get inner content
    						feedCursor.moveToPosition(i);
    						final String thumbUrl = feedCursor.getString(feedCursor.getColumnIndex("thumbUrl"));
    						
    						if (thumbUrl != null){
    							//download thumbnail, here on the worker
    							imageDownloader.syncDownload(Config.thumbUrlPrefix+thumbUrl);
    						}
    						
    						// Overall percent = (feed index + fraction of that feed's stories) /
    						// feeds * 100. For example, 4 feeds, x=1, i=3 of 10 stories gives (1 +
    						// 0.3) / 4 * 100 = 32.5, which the bar shows as 32.
    						// This is a shared field read later by the posted runnable, so the bar
    						// shows whatever value is current when the runnable runs.
    						progressBarStatus = (x + (double) i / totalStories) / totalFeeds * 100;
    	            		
    	            		progressBarHandler.post(new Runnable() {
        	        			public void run() {
        	        				setProgressAmt((int)progressBarStatus);
        	                    }
        	                });
    					}
    					feedCursor.close();

    					//update progress bar
    					progressBarStatus = (double) (x+1) / totalFeeds * 100;
    					progressBarHandler.post(new Runnable() {
    	        			public void run() {
    	        				setProgressAmt((int)progressBarStatus);
    	                    }
    	                });
    				}
    				c.close();
    				
    				//sync is complete
    				progressBar.dismiss();
    				
    				//record the sync time
    				SharedPreferences mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    				// Stores epoch milliseconds; commit writes synchronously on this worker
    				// thread.
    				mPrefs.edit().putLong("lastSync", new Date().getTime()).commit();
    				
    				// The label is refreshed only after the timestamp is stored, so it shows the
    				// new time.
    				progressBarHandler.post(new Runnable() {
	        			public void run() {
	        				if (isAdded()) // the screen may have been left
	        					showDateLastSync();
	                    }
	                });
    			}
    		}).start();
    	
    	}
    	
    	/**
    	 * A stored -1 means no sync has been recorded, and the label keeps its layout text. The
    	 * format gives the abbreviated month, two-digit day, four-digit year and 12-hour time with
    	 * an AM/PM marker.
    	 */
    	public void showDateLastSync(){
			SharedPreferences mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			long lastSync = mPrefs.getLong("lastSync", -1);
			if (lastSync != -1){
				Date lastSyncDate = new Date(lastSync);
				DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mma");
				
				tvLastSynced.setText("Last Synced: " + formatter.format(lastSyncDate));
			}
  		}
        
        @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	// The header and adapter are attached only when at least one feed is returned. An
        	// empty result leaves the list with no header.
        	if (data != null && data.getCount() > 0){
	        	setEmptyText(null);
	        	getListView().setDividerHeight(0);
	        	getListView().setBackgroundColor(getResources().getColor(android.R.color.white));
	        	
	        	// The header is created on the first non-empty load only, so reloads never add it
	        	// twice.
	        	if (header == null){
		        	//add header
					header = getActivity().getLayoutInflater().inflate(R.layout.setting_header, null, false);
					getListView().addHeaderView(header, null, true);
					
					CheckBox cbPushAll = (CheckBox)header.findViewById(R.id.cbPush);
					ImageView btnSync = (ImageView)header.findViewById(R.id.btnSync);
					tvLastSynced = (TextView)header.findViewById(R.id.tvLastSynced);
					
					showDateLastSync();
					
					cbPushAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							ContentValues cv = new ContentValues();
				        	cv.put("pushEnabled", (isChecked? 1 : 0));
				        	
				        	// Applies to every row of the current cursor, which holds only
				        	// allowPush=1 feeds.
				        	Cursor c = mAdapter.getCursor();
				        	for (int i=0; i<c.getCount(); i++){
				        		c.moveToPosition(i);
					        	String _id = c.getString(c.getColumnIndex("_id"));
					        	
					        	getActivity().getContentResolver().update(Uri.parse(DBProvider.FEED_URI.toString() + "/" + _id), cv, null, null);
				        	}
				        	
				        	setPush();
				        	
				        	//restart cursor
				        	getLoaderManager().restartLoader(0, null, SettingsFragment.this);
						}
					});
					
					btnSync.setOnClickListener(new ImageView.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sync();
						}
					});
	        	}
	        	
	        	// Set after addHeaderView; on older Android versions a header cannot be added once
	        	// the adapter is set.
	        	setListAdapter(mAdapter);
	
	            // The list should now be shown.
	            mAdapter.swapCursor(data);
	            if (isResumed()) {
	                setListShown(true);
	                
	                //scroll to previous item
	                if (savedPos > 0)
	                	getListView().setSelection(savedPos);
	            } else {
	                setListShownNoAnimation(true);
	            }
        	}
        	else{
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
