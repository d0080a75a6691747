/*
 * Shows the stories of one list in a swipeable pager and opens it on the story whose _id matches
 * the item URI passed in the intent. onCreate runs both queries, sizes the per-position arrays to
 * the parent row count and finds the start index. The adapter builds each page (the story as HTML
 * in a WebView, a top bar and a banner ad) and records the page's bar, favorite button and ad
 * fetcher in those arrays. Selecting a page, or the adapter's first finishUpdate, runs
 * pager_onPageLoaded, which loads that page's banner, shows its bar, logs the view, marks the
 * story read and, on every fifth call that passes its null check, requests a full-screen ad. Every
 * handler moves the shared cursorParent to its row before reading from it.
 */
package com.veltavo.news;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavo.news.ads.AdFetcher;
import com.veltavo.news.ads.IAdHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.ISlot;

public class StoryActivity extends Activity {
	/**
	 * Single-column cursor used only in onCreate to read the opened story's _id, then closed
	 * there.
	 */
	private Cursor cursorItem;
	/**
	 * Rows of every story in the paged list; a row index equals a pager position and indexes
	 * storyBars, favoriteButtons and storyAds. Closed in onDestroy.
	 */
	private Cursor cursorParent;
	
	/**
	 * Its text is checked for "/search/" and for a trailing "favorites" to choose logging labels,
	 * the section header and whether favoriting closes the screen; its last segment is the search
	 * query or category.
	 */
	Uri uriParent;
	private int currentPosition = 0;
	
	/**
	 * Per-position arrays filled by instantiateItem; an entry stays null until that page is built,
	 * and pager_onPageLoaded checks storyBars for this before it uses the other two.
	 */
	ViewGroup[] storyBars;
	AdFetcher[] storyAds;
	ImageView[] favoriteButtons;

	/**
	 * Shared by all pages: whether the top bar is showing, and whether a bar animation is running,
	 * which blocks a new touch-triggered one.
	 */
	boolean menuShown = true;
	boolean isAnimating = false;
	/**
	 * Time of the last touch seen by a page's touch listener, whether it acted on it or not; null
	 * until the first touch.
	 */
	Date lastTouchTime = null;
	/**
	 * Number of pager_onPageLoaded calls, past the null check, since the last full-screen ad
	 * request.
	 */
	private int swipes = 0;

	/**
	 * Requests a 320x480 slot under the "interstitial" name; its ad view goes into fullsizeAdView
	 * and the pager is hidden.
	 */
	AdFetcher fullsizeAdFetcher = null;
	private String parentCategory = null;
	private FrameLayout fullsizeAdView = null;
	
	/**
	 * Lets finishUpdate call pager_onPageLoaded for the start page exactly once.
	 */
	private boolean initialViewInstantiated = false;
	

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.story);
		
		fullsizeAdView = (FrameLayout) findViewById(R.id.fullsizeAdView);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Uri uriItem = (Uri) bundle.getParcelable("dburi");
			uriParent = (Uri) bundle.getParcelable("dburiparent");
			
			// The category label handed to each page's banner AdFetcher.
			parentCategory = uriParent.getLastPathSegment();

			this.cursorItem = getContentResolver().query(uriItem, new String[] { "_id" }, null, null, null);
			this.cursorParent = getContentResolver().query(
					uriParent,
					new String[] { "_id", "title", "link", "desc", "pubDate", "author", "thumbUrl",
							"feedId", "favorite", "read", "link", "subtitle" }, null, null, null);

			String _id = "";
			if (cursorItem != null) {
				cursorItem.moveToFirst();
				_id = cursorItem.getString(cursorItem.getColumnIndex("_id"));
				cursorItem.close();
			}

			if (cursorParent != null) {
				int ct = cursorParent.getCount();
				// One entry per parent row, indexed by pager position.
				storyBars = new ViewGroup[ct];
				favoriteButtons = new ImageView[ct];
				storyAds = new AdFetcher[ct];

				// Linear scan for the row with the opened story's _id; if it is the third row,
				// currentPosition becomes 2. With no match currentPosition keeps 0, so the pager
				// opens on the first story.
				for (int i = 0; i < ct; i++) {
					cursorParent.moveToPosition(i);
					if (cursorParent.getString(cursorParent.getColumnIndex("_id")).equals(_id)) {
						currentPosition = i;
						break;
					}
				}
			}
		}

		ViewPagerAdapter adapter = new ViewPagerAdapter();
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Each page selection runs pager_onPageLoaded; scroll callbacks do nothing.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				pager_onPageLoaded(position);
			}
			
			@Override
			public void onPageScrolled(int position, float pos, int offset) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		pager.setAdapter(adapter);
		pager.setCurrentItem(currentPosition);
		// Keeps one page on each side of the current one instantiated.
		pager.setOffscreenPageLimit(1);

		fullsizeAdFetcher = new AdFetcher(new IAdHolder() {
			
			@Override
			public String getVideoTitle() {
				return null;
			}
			
			@Override
			public void onRequestComplete(IEvent event, IAdContext context) {
				// Each display slot is played and its view is added through post, so the view
				// change runs on fullsizeAdView's UI thread; hiding the pager leaves the ad
				// filling the screen.
				ArrayList<ISlot> slots = context.getSlotsByTimePositionClass(context.getConstants().TIME_POSITION_CLASS_DISPLAY());
				Iterator<ISlot> iter = slots.iterator();
				while(iter.hasNext()) {
					final ISlot slot = iter.next();
					slot.play();
					
					fullsizeAdView.post(new  Runnable() {

						@Override
						public void run() {
							fullsizeAdView.addView(slot.getBase());
							pager.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
			
			@Override
			public void onAdManagerLoadFailed() {}
			
			@Override
			public void onAdContextCreated(IAdContext context) {}
			
			@Override
			public void beforeSubmitRequest(IAdContext context, String assetId) {
				// Asks for one 320x480 non-temporal slot for the full-screen ad.
				context.addSiteSectionNonTemporalSlot(assetId, null, 320, 480, null, true, null, null);
			}

			@Override
			public Activity getActivity() {
				return StoryActivity.this;
			}
		}, "interstitial");
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursorParent != null) cursorParent.close();
	}

	/**
	 * Runs when a page becomes current; does nothing when that page's views are not built yet,
	 * since its array entries are still null.
	 */
	private void pager_onPageLoaded(int position) {
		currentPosition = position;
		
		if (storyBars[currentPosition] != null) {
			storyAds[currentPosition].loadAd();
			
			// A 1 ms slide from -100 to 0 with fillAfter snaps this page's bar to its shown place,
			// and the shared flags are reset to match, since an earlier touch may have left them
			// in the hidden state.
			TranslateAnimation ta = new TranslateAnimation(0, 0, -100, 0);
			menuShown = true;
			isAnimating = false;
			ta.setFillAfter(true);
			ta.setDuration(1);
			storyBars[currentPosition].startAnimation(ta);

			cursorParent.moveToPosition(currentPosition);
			int favorite = cursorParent.getInt(cursorParent.getColumnIndex("favorite"));
			int read = cursorParent.getInt(cursorParent.getColumnIndex("read"));
			String _id = cursorParent.getString(cursorParent.getColumnIndex("_id"));

			// The button shows the stored favorite value: the off image for 0, the on image
			// otherwise.
			favoriteButtons[currentPosition].setImageResource(favorite == 0 ? R.drawable.menufavorite : R.drawable.menufavoriteon);
			
			
			String link = cursorParent.getString(cursorParent.getColumnIndex("link"));
			String feedId = cursorParent.getString(cursorParent.getColumnIndex("feedId"));
			
			if (uriParent.toString().contains("/search/")) {
				Config.logEvent(
					new Config.Events[] {Config.Events.SCREEN_VIEW, Config.Events.ARTICLE_VIEW},
					link.substring(link.indexOf("://") + 3), //drop http
					"Search",
					"article",
					Uri.parse(link).getLastPathSegment(),
					uriParent.getLastPathSegment(),
					null);
				
			} else {
				
			
				Config.logEvent(
					new Config.Events[] {Config.Events.SCREEN_VIEW, Config.Events.ARTICLE_VIEW},
					link.substring(link.indexOf("://") + 3), //drop http
					feedId,
					"article",
					Uri.parse(link).getLastPathSegment(),
					null,
					null);
			}
			
			// Marks the story read through a one-row URI made of STORY_URI, "/" and the _id;
			// skipped when read is already non-zero.
			if (read == 0) {
				ContentValues cv = new ContentValues();
				cv.put("read", 1);
				getContentResolver().update(Uri.parse(DBProvider.STORY_URI.toString() + "/" + _id), cv, null, null);
			}

			// Post-increment: calls with old values 0 to 3 only count up, and the fifth call sees
			// 4, requests the full-screen ad and resets the count to 0.
			if (swipes++ >= 4) {
				fullsizeAdFetcher.loadAd();
				swipes = 0;
			}
		}
	}



	/**
	 * Builds one page per cursorParent row; the page count follows the cursor's current count.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		public ViewPagerAdapter() {}

		// Returns the number of pages the pager will interact with
		public int getCount() {
			return cursorParent.getCount();
		}

		// Called when the host view is attempting to instantiate an object
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflates the page for row position and stores its bar, favorite button and ad
			// fetcher in the per-position arrays before adding the page to the pager.
			LayoutInflater inflater = LayoutInflater.from(StoryActivity.this);
			final View view = inflater.inflate(R.layout.story_page, null);

			final ViewGroup storyBar = (ViewGroup) view.findViewById(R.id.storyBar);
			final WebView wv = (WebView) view.findViewById(R.id.wvStory);
			final FrameLayout adView = (FrameLayout) view.findViewById(R.id.adView);
			TextView tvSection = (TextView) view.findViewById(R.id.tvSection);
			ImageView BtnBack = (ImageView) view.findViewById(R.id.BtnBack);
			ImageView BtnShare = (ImageView) view.findViewById(R.id.BtnShare);
			ImageView BtnFavorite = (ImageView) view.findViewById(R.id.BtnFavorite);
			ImageView ivSection = (ImageView) view.findViewById(R.id.ivSection);

			storyBars[position] = storyBar;
			favoriteButtons[position] = BtnFavorite;

			BtnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			BtnShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");

					// Uses currentPosition rather than this page's position, so the story on
					// screen is shared; the cursor is moved first because other handlers move it
					// too.
					cursorParent.moveToPosition(currentPosition);
					String link = cursorParent.getString(cursorParent.getColumnIndex("link"));
					String title = cursorParent.getString(cursorParent.getColumnIndex("title"));
					String desc = cursorParent.getString(cursorParent.getColumnIndex("desc"));
					String subtitle = cursorParent.getString(cursorParent.getColumnIndex("subtitle"));
					// A non-empty subtitle replaces desc, and Html.fromHtml strips markup so the
					// shared body is plain text.
					if (subtitle != null && subtitle.length() > 0) desc = subtitle; 
					
					
					String body = Html.fromHtml(desc).toString().trim();
					
					String section;
					String searchQuery = null;
					if (uriParent.toString().contains("/search/")) {
						section = "Search";
						searchQuery = uriParent.getLastPathSegment();
					} else {
						String feedId = cursorParent.getString(cursorParent.getColumnIndex("feedId"));
						section = "news.example/"+feedId;
					}
					
					Config.logEvent(
							new Config.Events[] {Config.Events.SHARE_INTENT},
							link.substring(link.indexOf("://") + 3), //drop http
							section,
							"article",
							Uri.parse(link).getLastPathSegment(),
							searchQuery,
							null);

					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					// The body, a CRLF and then the link.
					sharingIntent.putExtra(Intent.EXTRA_TEXT, body + "\r\n" + link);
					startActivity(Intent.createChooser(sharingIntent, "Share via"));
				}
			});

			BtnFavorite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles the favorite flag of the current story, logs it, updates the button,
					// writes the new value and shows a toast.
					cursorParent.moveToPosition(currentPosition);
					int favorite = cursorParent.getInt(cursorParent.getColumnIndex("favorite"));
					String _id = cursorParent.getString(cursorParent.getColumnIndex("_id"));
					String feedId = cursorParent.getString(cursorParent.getColumnIndex("feedId"));
					int pos = currentPosition;
					final String catlabel;
					String searchQuery = null;
					
					String link = cursorParent.getString(cursorParent.getColumnIndex("link"));
					if (uriParent.toString().contains("/search/")) {
						catlabel = "Search";
						searchQuery = uriParent.getLastPathSegment();
					} else {
						catlabel = "news.example/"+feedId;
					}
					
					Config.logEvent(
							new Config.Events[] {Config.Events.FAVORITE},
							link.substring(link.indexOf("://") + 3), //drop http
							catlabel,
							"article",
							Uri.parse(link).getLastPathSegment(),
							searchQuery,
							null);
					
					
					// The button is switched to the new state before the database update.
					favoriteButtons[pos].setImageResource(favorite == 0 ? R.drawable.menufavoriteon : R.drawable.menufavorite);

					int ct = cursorParent.getCount();
					ContentValues cv = new ContentValues();
					cv.put("favorite", favorite == 0 ? 1 : 0);
					// The update targets the story's own URI and also requires a matching feedId.
					getContentResolver().update(Uri.parse(DBProvider.STORY_URI.toString() + "/" + _id), cv, "feedId=?", new String[] { feedId });

					Toast.makeText(StoryActivity.this, favorite == 0 ? "Saved as Favorite" : "Removed Favorite", Toast.LENGTH_LONG).show();

					// Closes the screen when the parent URI ends in "favorites" or the list had at
					// most one row; otherwise requery runs, and a false result also closes it.
					// After a successful requery the cursor goes back to the saved position.
					if (uriParent.toString().endsWith("favorites") || ct <= 1 || !cursorParent.requery()) {
						finish();
					} else {
						cursorParent.moveToPosition(pos);
					}
				}
			});

			// The rest of the page is built from row position, not from the current page.
			cursorParent.moveToPosition(position);
			String feedId = cursorParent.getString(cursorParent.getColumnIndex("feedId"));
			String title = cursorParent.getString(cursorParent.getColumnIndex("title"));
			String thumbUrl = cursorParent.getString(cursorParent.getColumnIndex("thumbUrl"));
			// The prefix is added only to a non-empty thumbnail path.
			if (thumbUrl != null && thumbUrl.length() > 0) thumbUrl = Config.thumbUrlPrefix + thumbUrl;
			String pubDate = cursorParent.getString(cursorParent.getColumnIndex("pubDate"));
			String author = cursorParent.getString(cursorParent.getColumnIndex("author"));
			String desc = cursorParent.getString(cursorParent.getColumnIndex("desc"));
			int favorite = cursorParent.getInt(cursorParent.getColumnIndex("favorite"));

			BtnFavorite.setImageResource(favorite == 0 ? R.drawable.menufavorite : R.drawable.menufavoriteon);

			if (uriParent.toString().contains("/search/")) {
				tvSection.setText("Search for: "+uriParent.getLastPathSegment());
				ivSection.setImageDrawable(null);
				
			} else {
				// The header comes from the feed row: its name and a drawable named after iconFile
				// minus its last four characters, so "sports.png" looks up "sports". With no feed
				// row the header is left unchanged.
				Cursor cursorFeed = getContentResolver().query(Uri.parse(DBProvider.FEED_URI.toString() + "/" + feedId), new String[] { "iconFile", "feedName" }, null, null, null);
				if (cursorFeed != null && cursorFeed.moveToFirst()) {
					String iconFile = cursorFeed.getString(cursorFeed.getColumnIndex("iconFile"));
					String feedName = cursorFeed.getString(cursorFeed.getColumnIndex("feedName"));
					tvSection.setText(feedName);
					StoryActivity.this.setTitle(feedName);
					int imageResource = getResources().getIdentifier(iconFile.substring(0, iconFile.length() - 4), "drawable", getPackageName());
					ivSection.setImageResource(imageResource);
				}
				if (cursorFeed != null) cursorFeed.close();
			}

			// Util's parser always gives a Date (falling back to now), which is shown as
			// abbreviated month, day, year and a 12-hour time with an AM/PM marker.
			Date date = Util.pubDateToDateObject(pubDate);
			DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			pubDate = formatter.format(date);

			String imageIsPresent = "";
			if (thumbUrl != null && thumbUrl.length() > 0) {
				String localFile = ImageDownloader.cacheFile(thumbUrl).getPath();
				if ((new File(localFile)).exists()) {
					imageIsPresent = "<div class=\"imagespace\" id=\"imgcontainer\"><img src=\"file://" + localFile + "\"/></div><br/>";
				} else {
					imageIsPresent = "<div class=\"imagespace\" id=\"imgcontainer\"><img src=\"" + TextUtils.htmlEncode(thumbUrl) + "\"/></div><br/>";
				}
			}

			// String.valueOf turns a null title or author into the text "null" before escaping;
			// desc is inserted unescaped as HTML.
			String titleHtml = TextUtils.htmlEncode(String.valueOf(title));
			String authorHtml = TextUtils.htmlEncode(String.valueOf(author));
			String htmlString = "<html><head><title>" + titleHtml + "</title>"
					+ "<meta name=\"viewport\" content=\"width=320; initial-scale=1.0; minimum-scale=1.0;\"/>"
					+ "<link rel=\"stylesheet\" href=\"file:///android_asset/main.css\" type=\"text/css\" /></head>"
					+ "<body><div class=\"newsItem\"><table class=\"biglink\" width=\"100%\"><tr><td valign=\"top\"><h3 style=\"display:inline\">" + titleHtml + "</h3></td>"
					+ "<td width=\"12\" valign=\"middle\"></td></tr></table>" + "<div class=\"content\"><p class=\"dateauthor\">"+pubDate+"<br/>" + authorHtml + "</p>"
					+ imageIsPresent + desc + "</div></div></body></html>";

			wv.getSettings().setAllowFileAccess(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			wv.loadDataWithBaseURL("", htmlString, "text/html", "utf8", null);
			wv.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Acts only if no touch arrived in the last 2000 ms; a touch inside that
					// window just restarts it. If it acted at t=0, a touch at 1500 ms is ignored
					// and moves the earliest next action to 3500 ms.
					if (lastTouchTime == null || lastTouchTime.getTime() <= (new Date()).getTime() - 2000) {
						// The first drag while the bar is shown slides it up 100 px over one
						// second; fillAfter keeps it there.
						if (event.getAction() == MotionEvent.ACTION_MOVE && menuShown && !isAnimating) {
							menuShown = false;
							lastTouchTime = new Date();

							TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -100);
							ta.setFillAfter(true);
							ta.setDuration(1000);
							ta.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									isAnimating = false;
								}

								public void onAnimationRepeat(Animation animation) {}

								public void onAnimationStart(Animation animation) {
									isAnimating = true;
								};
							});
							storyBar.startAnimation(ta);
						} else if (event.getAction() == MotionEvent.ACTION_DOWN && !isAnimating) {
							lastTouchTime = new Date();
							TranslateAnimation ta;
							if (menuShown) {
								ta = new TranslateAnimation(0, 0, 0, -100);
							} else {
								ta = new TranslateAnimation(0, 0, -100, 0);
							}
							menuShown = !menuShown;
							ta.setFillAfter(true);
							ta.setDuration(1000);
							ta.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									isAnimating = false;
								}

								public void onAnimationRepeat(Animation animation) {}

								public void onAnimationStart(Animation animation) {
									isAnimating = true;
								};
							});
							storyBar.startAnimation(ta);
						}
					} else {
						lastTouchTime = new Date();
					}

					// Returning false leaves the touch to the WebView, so scrolling and links keep
					// working.
					return false;
				}
			});

			// A 320x50 banner for this page, requested under parentCategory; if the ad manager
			// fails to load, the banner area is hidden.
			final AdFetcher adFetcher = new AdFetcher(new IAdHolder() {
				
				@Override
				public String getVideoTitle() {
					return null;
				}
				
				@Override
				public void onRequestComplete(IEvent event, IAdContext context) {
					ArrayList<ISlot> slots = context.getSlotsByTimePositionClass(context.getConstants().TIME_POSITION_CLASS_DISPLAY());
					Iterator<ISlot> iter = slots.iterator();
					while(iter.hasNext()) {
						final ISlot slot = iter.next();
						slot.play();
						adView.post(new  Runnable() {

							@Override
							public void run() {
								adView.addView(slot.getBase());
							}
						});
						
					}
				}
				
				@Override
				public void onAdManagerLoadFailed() {
					adView.setVisibility(View.GONE);
				}
				
				@Override
				public void onAdContextCreated(IAdContext context) {}
				
				@Override
				public void beforeSubmitRequest(IAdContext context, String assetId) {
					context.addSiteSectionNonTemporalSlot(assetId, null, 320, 50, null, true, null, null);
				}

				@Override
				public Activity getActivity() {
					return StoryActivity.this;
				}
			}, parentCategory);
			// Stored so pager_onPageLoaded can call loadAd once this page is current; no ad is
			// loaded here.
			storyAds[position] = adFetcher;
			
			((ViewPager) container).addView(view, 0);
			
			// Set default display and animation
			menuShown = true;
			// Building any page, including a neighbor, resets the shared bar flags to shown.
			isAnimating = false;
			
			return view;
		}

		// Removes the page from the container for the given position.
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		// Determines whether a page View is associated with a specific key object as returned by instantiateItem()
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is also its own key object.
			return view.equals(object);
		}

		// Loads the initially shown page once the first pages have been instantiated
		@Override
		public void finishUpdate(ViewGroup container) {
			// On the first update after pages are built, the start page gets its page-load
			// handling.
			if (!initialViewInstantiated) {
				initialViewInstantiated = true;
				pager_onPageLoaded(currentPosition);
			}
		}

		/**
		 * No pager state is saved or restored.
		 */
		public void restoreState(Parcelable state, ClassLoader loader) {}

		public Parcelable saveState() {
			return null;
		}
		
	}
}
