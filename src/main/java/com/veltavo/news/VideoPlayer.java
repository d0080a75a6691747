/*
 * Plays a run of videos from a content query one after another, each optionally preceded by
 * preroll ads. The intent supplies the query URI and the starting row. playVideo copies that row
 * into videoId, videoUrl and videoTitle, then either waits on AdFetcher or calls playMainVideo at
 * once. Through the ITemporalAdHolder callbacks, onAdContextCreated stores the constants and
 * beforeSubmitRequest registers listeners and a preroll slot. onRequestComplete and onSlotEnded
 * then play the slots one by one, and the last slot's end starts the main video. Each completed
 * video advances index, and moving past the last row finishes the activity.
 */
package com.veltavo.news;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.veltavo.news.ads.AdFetcher;
import com.veltavo.news.ads.ITemporalAdHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.loader.utils.Logger;

public class VideoPlayer extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		ITemporalAdHolder {

	private VideoView mainVideo;
	private MediaController mc;
	private FrameLayout videoBase;
	private AdFetcher adFetcher;
	private Cursor videosCursor;

	private String videoUrl;
	private String videoTitle;
	private String videoId;
	/**
	 * Holds the preroll slots still to play after the current one, or null when no ad run is in
	 * progress; onRequestComplete fills it and onSlotEnded drains it.
	 */
	private Iterator<ISlot> adSlotIter = null;
	/**
	 * Set only in onAdContextCreated, and read without a null check by the ad callbacks and the
	 * setVideoState calls, so it must be set before any of them runs.
	 */
	private IConstants adConstants;
	private Logger logger = Logger.getLogger(this);
	/**
	 * Row of videosCursor to play; -1 means none yet, so the first increment in playNextVideo
	 * lands on row 0.
	 */
	private int index = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.player);
		videoBase = (FrameLayout) findViewById(R.id.videoBase);
		mainVideo = (VideoView) findViewById(R.id.videoView);
		mc = new MediaController(this);
		mc.setMediaPlayer(mainVideo);
		mc.hide();
		mainVideo.setMediaController(mc);
		mainVideo.setOnCompletionListener(this);
		mainVideo.setOnErrorListener(this);
		// Stays hidden while ads are fetched or playing; playMainVideo makes it visible.
		mainVideo.setVisibility(View.GONE);
		adFetcher = new AdFetcher(this, "videos");
		
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	         // The cursor holds every row of this URI; index is the row to start at, and later
	         // rows play in order after it.
	         Uri uri = Uri.parse(extras.getString("uri"));
	         index = extras.getInt("index");
	         videosCursor=getContentResolver().query(uri,
	        		 new String[] { android.provider.BaseColumns._ID, "streamingURL", "title"},
	        		 null, null, null);
	        
	         playVideo();
	    }
	    else {
				// Without extras there is no cursor, so this moves index to 0 and playVideo
				// finishes the activity at once.
				playNextVideo();
	    	}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videosCursor != null) videosCursor.close();
	}

	private void playNextVideo() {
		// Example: with 3 rows and index 2, the increment gives 3, which fails the bound check in
		// playVideo and closes the activity.
		index++;
		playVideo();
	}
	
	private void playVideo() {
		// index must lie in 0..count-1; outside that range, or with no cursor, there is nothing
		// left to play.
		if (videosCursor != null && index > -1 && videosCursor.getCount() > index) {
			videosCursor.moveToPosition(index);
			videoId = videosCursor.getString(videosCursor.getColumnIndex(android.provider.BaseColumns._ID));
			videoUrl = videosCursor.getString(videosCursor.getColumnIndex("streamingURL"));
			videoTitle = videosCursor.getString(videosCursor.getColumnIndex("title"));
			// When loadAd returns false no ad flow starts, so the content plays now; when it
			// returns true, playback waits for the ad callbacks.
			if (!adFetcher.loadAd()) {
				playMainVideo();	
			}
		}
		else finish();
	}

	private void playMainVideo() {
		Config.logEvent(new Config.Events[] { Config.Events.VIDEO_START }, "dnewsandroidapp/videos", "videos", "video", null, null, videoTitle);
		logger.debug("playing Main Video: "+videoUrl+", looper: "+getMainLooper());
		
		// Posted to the main looper because VideoView and layout calls must run on the UI thread.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				//Reset the video view
				if(findViewById(R.id.videoView) == null) {
					if(mainVideo != null) videoBase.addView(mainVideo);
				}
				mainVideo.setVideoPath(videoUrl);
				mainVideo.setVisibility(View.VISIBLE);
				mainVideo.bringToFront();
				mainVideo.requestFocus();
				// The same VideoView is reused for every row, so seekTo(0) starts each video from
				// the beginning.
				mainVideo.seekTo(0);
				mainVideo.start();
				if (adFetcher.getAdContext() != null)
					adFetcher.getAdContext().setVideoState(adConstants.VIDEO_STATE_PLAYING());
			}

		});
		
	}

	public void onCompletion(MediaPlayer mp) {
		if(mainVideo != null) {
			Config.logEvent(new Config.Events[] { Config.Events.VIDEO_COMPLETE }, "dnewsandroidapp/videos", "videos", "video", null, null, videoTitle);
			mainVideo.setVisibility(View.GONE);
		}
		// The ad context is told the content finished before the next row is loaded and may start
		// its own ads.
		if (adFetcher.getAdContext() != null)
			adFetcher.getAdContext().setVideoState(adConstants.VIDEO_STATE_COMPLETED());
		playNextVideo();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, getResources().getString(R.string.video_error),
				Toast.LENGTH_SHORT).show();
		// The activity closes 250 ms later so the toast is seen; the task cancels its own timer so
		// the timer's thread ends.
		final Timer finishActivity = new Timer();
		finishActivity.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
				finishActivity.cancel(); // ends the timer's thread
			}
		}, 250);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and move on to the next video.
		return true;
	}
	
	@Override
	public void onAdManagerLoadFailed() {
		logger.error("onAdManagerLoadFailed");
		// If the ad manager fails to load, the content plays without ads.
		playMainVideo();
	}

	@Override
	public void onAdContextCreated(IAdContext adContext) {
		adConstants = adContext.getConstants();
		
	}
	
	
	
	/**
	 * Routes slot-ended events to onSlotEnded, which starts the next preroll slot or, after the
	 * last one, the content.
	 */
	IEventListener slotEndedListener =new IEventListener() {
		public void run(IEvent event) {
			onSlotEnded(event);
		}
	};
	
	IEventListener requestContentVideoPauseListener =new IEventListener() {
		public void run(IEvent event) {
			onRequestContentVideoPause(event);
		}
	};
	
	IEventListener requestContentVideoResumeListener =new IEventListener() {
		public void run(IEvent event) {
			onRequestContentVideoResume(event);
		}
	};
	

	@Override
	public void beforeSubmitRequest(IAdContext adContext,
			String section) {
		logger.debug("beforeSubmitRequest");
		// Listeners and the preroll slot are set up before the request is submitted; adConstants
		// must already be set by onAdContextCreated.
		adContext.addEventListener( adConstants.EVENT_SLOT_ENDED(), slotEndedListener);
		adContext.addEventListener( adConstants.EVENT_REQUEST_CONTENT_VIDEO_PAUSE(), requestContentVideoPauseListener );
		adContext.addEventListener( adConstants.EVENT_REQUEST_CONTENT_VIDEO_RESUME(), requestContentVideoResumeListener );
		adContext.setVideoAsset(videoId, 160.0, null, true, 0, 0, adConstants.ID_TYPE_CUSTOM(), 201309);
		adContext.addTemporalSlot(videoId, adConstants.ADUNIT_PREROLL(),
				0.0, null, 0, 0.0, null, null, 0.0);
		logger.debug("videoBase: "+videoBase+", type: "+videoBase.getChildAt(0).getLayoutParams().getClass().getName());
		adContext.registerVideoDisplay(mainVideo);
	}

	@Override
	public void onRequestComplete(IEvent event, IAdContext adContext) {
		String msg = (String)event.getData().get(adConstants.INFO_KEY_MESSAGE());

		logger.debug("adRequest completed, msg:" +msg);
		
		// Only preroll slots are played. The first one starts here, and the iterator, already past
		// it, is kept so onSlotEnded can play the rest; with zero slots the content starts at
		// once.
		ArrayList<ISlot> slots = adContext.getSlotsByTimePositionClass(adConstants.TIME_POSITION_CLASS_PREROLL());
		logger.debug("onRequestComplete(), total preroll slots: "+slots.size());
		Iterator<ISlot> iter = slots.iterator();
		if (iter.hasNext()) {
	 		ISlot slot = iter.next();
	 		adSlotIter = iter;
	 		logger.debug("onRequestComplete(), playing slot: "+slot.toString());
	 		slot.play();
	 		Config.logEvent(new Config.Events[] { Config.Events.VIDEO_AD_START }, "dnewsandroidapp/videos", "videos", "video", null, null, videoTitle);
	 	}
	 	else {
	 		playMainVideo();
	 	}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onSlotEnded(IEvent event) {
		logger.debug("onSlotEnded");
		// Example: with two preroll slots, the first end plays slot two; the second end finds the
		// iterator empty, clears it, logs ad completion and starts the content.
		if (adSlotIter != null && adSlotIter.hasNext()) {
	 		ISlot slot = adSlotIter.next();
	 		logger.debug("onSlotEnded(), playing slot: "+slot.toString());
	 		slot.play();
	 		Config.logEvent(new Config.Events[] { Config.Events.VIDEO_AD_START }, "dnewsandroidapp/videos", "videos", "video", null, null, videoTitle);
	 	}
	 	else {
	 		adSlotIter = null;
	 		Config.logEvent(new Config.Events[] { Config.Events.VIDEO_AD_COMPLETE }, "dnewsandroidapp/videos", "videos", "video", null, null, videoTitle);
	 		playMainVideo();
	 	}
	}

	@Override
	public void onRequestContentVideoPause(IEvent event) {
	}

	@Override
	public void onRequestContentVideoResume(IEvent event) {
	}

	@Override
	public String getVideoTitle() {
		return videoTitle;
	}
	
}
