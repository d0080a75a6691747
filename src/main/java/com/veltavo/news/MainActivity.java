package com.veltavo.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavo.news.ads.AdFetcher;
import com.veltavo.news.ads.IAdHolder;

import java.util.ArrayList;
import java.util.Iterator;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.ISlot;

/**
 * Main Activity of the application.
 * This activity will hold the news and video feeds.
 */
public class MainActivity extends FragmentActivity implements IAdHolder {
	// Animation Variables
	static boolean menuOut = false;
	Handler handler = new Handler();
	int btnWidth;
	View menu;
	View app;
	ListView menuListView;
	/**
	 * Static so the static listener classes can reach them; each onCreate overwrites them.
	 */
	static ImageView btnSlide;
	static Button btnHide;
	static EditText editTextSearch;
	static FrameLayout adView;
	private AdFetcher adFetcher;

	// Fragment to view
	Fragment lastFrag = null;

	@Override
	public void onBackPressed() {
		if (menuOut) {
			// Back closes an open menu through the slide listener instead of leaving the activity.
			btnSlide.performClick();
		} else {
			finish(); // leave the app
		}
	}

	public void hideMenu() {
		// getMeasuredWidth is 0 before the first layout, so the scroll target would be 0.
		int menuWidth = menu.getMeasuredWidth();

		// Ensure menu is visible
		menu.setVisibility(View.VISIBLE);

		// Scroll to app (view[1]) - all menu widths
		scrollView.smoothScrollTo(menuWidth, 0);

		// Hide the hide button
		btnHide.setVisibility(View.GONE);

		menuOut = false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// hideMenu is delayed 500 ms after returning from another activity.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideMenu();
			}
		}, 500L);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((MenuAdapter) menuListView.getAdapter()).getCursor().close();
	}

	@Override
	public boolean onSearchRequested() {
		super.onSearchRequested();
		// Search starts from the menu, so the menu is marked as still out. The next slide click or
		// back then scrolls it away.
		menuOut = true;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key toggles the side menu.
		btnSlide.performClick();
		return true;
	}

	MyHorizontalScrollView scrollView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Config.setApplication(getApplication());
		Config.logEvent(new Config.Events[] { Config.Events.APP_START, Config.Events.SCREEN_VIEW }, "Homepage", null, "Home page", null, null, null);
		
		LayoutInflater inflater = LayoutInflater.from(this);

		scrollView = (MyHorizontalScrollView) inflater.inflate(
				R.layout.list_menu, null);
		setContentView(scrollView);

		menu = inflater.inflate(R.layout.main_menu, null);
		app = inflater.inflate(R.layout.main_app, null);
		ViewGroup tabBar = (ViewGroup) app.findViewById(R.id.tabBar);
		adView = (FrameLayout) app.findViewById(R.id.adView);

		menuListView = ((ListView) menu.findViewById(R.id.list));
		Cursor cur = getContentResolver().query(DBProvider.FEED_URI, null, null,
				null, null);

		// Need to populate List View
		MenuAdapter adapter = new MenuAdapter(this, cur);
		menuListView.setAdapter(adapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // List
																		// item
																		// on
																		// click
																		// listener
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The cursor returned here is already positioned on the clicked row.
						Cursor oCursor = (Cursor) parent
								.getItemAtPosition(position);
						String fragmentName = oCursor.getString(oCursor
								.getColumnIndex("fragmentName"));
						btnSlide.performClick();

						// Remove the back stack
						FragmentManager manager = getSupportFragmentManager();
						// Only the newest back stack entry is popped.
						if (manager.getBackStackEntryCount() > 0) {
							manager.popBackStack();
						}

						// Remove the Fragment
						FragmentTransaction trans = manager
								.beginTransaction();

						// Old fragments are removed in their own transaction before the new one is
						// added.
						if (manager.findFragmentByTag("mainFrag") != null) {
							trans.remove(manager
									.findFragmentByTag("mainFrag"));
						}
						// A divider row (no fragmentName) keeps the shown fragment.
						if (lastFrag != null && fragmentName != null)
							trans.remove(lastFrag);

						trans.commit();

						if ((fragmentName != null)
								&& (fragmentName.equals("StoriesFragment"))) {
							String story_feed_id = oCursor
									.getString(oCursor.getColumnIndex("_id"));
							adFetcher.setSection(story_feed_id);
							
							// The feed's _id becomes the last path segment, so feed "top" gives
							// STORY_URI + "/f/top". The same id is used as the ad section.
							Uri newUri = Uri.parse(DBProvider.STORY_URI
									.toString() + "/f/" + story_feed_id);

							trans = manager
									.beginTransaction();
							lastFrag = new StoriesFragment(newUri);
							trans.replace(R.id.mainContainer,
									lastFrag);
							trans.commit();
						} else if ((fragmentName != null)
								&& (fragmentName.equals("VideosFragment"))) {							
							adFetcher.setSection("videos");
							
							trans = manager
									.beginTransaction();
							lastFrag = new VideosFragment();
							trans.replace(R.id.mainContainer,
									lastFrag);
							trans.commit();
						} else if ((fragmentName != null)
								&& (fragmentName
										.equals("DiscovernatorFragment"))) {
							adFetcher.setSection("discovernator");
							
							trans = manager
									.beginTransaction();
							lastFrag = new DiscovernatorFragment();
							trans.replace(R.id.mainContainer,
									lastFrag);
							trans.commit();
						} else if ((fragmentName != null)
								&& (fragmentName.equals("AboutFragment"))) {
							adFetcher.setSection("about");

							trans = manager
									.beginTransaction();
							lastFrag = new AboutFragment();
							trans.replace(R.id.mainContainer,
									lastFrag);
							trans.commit();
						} else if ((fragmentName != null)
								&& (fragmentName.equals("SettingsFragment"))) {
							adFetcher.setSection("settings");

							trans = manager
									.beginTransaction();
							lastFrag = new SettingsFragment();
							trans.replace(R.id.mainContainer,
									lastFrag);
							trans.commit();
						} else {
							// Rows with a null fragmentName (divider rows) also end up here and
							// show "Clicked=null".
							Toast.makeText(MainActivity.this,
									"Clicked=" + fragmentName,
									Toast.LENGTH_LONG).show();
						}
						
						// Runs after setSection on every click, including the toast branch, where
						// the previous section is kept.
						adFetcher.loadAd(); // This is specific for the new selected feed.
					}

				});

		btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);
		btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView,
				menu));
		editTextSearch = (EditText) menu.findViewById(R.id.editTextSearch);
		editTextSearch.setFocusable(false);
		editTextSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		btnHide = (Button) app.findViewById(R.id.btnHide);
		btnHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnHide.setVisibility(View.GONE);
				btnSlide.performClick();
			}
		});

		/*
		 * Add all of the views to a pre-defined list
		 */
		final View[] children = new View[] { menu, app };

		// Scroll to app (view[1]) when layout finished.
		int scrollToViewIdx = 1;
		// Index 1 makes the app view, not the menu, show first.
		scrollView.initViews(children, scrollToViewIdx,
				new SizeCallbackForMenu(btnSlide));

		editTextSearch.setFocusable(true);
		
		// The menu click listener uses adFetcher, so it must be set before the user can tap the
		// list.
		adFetcher = new AdFetcher(this);
		adFetcher.loadAd();

		// Show the top news feed by default
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		// The default view is the "top" feed.
		StoriesFragment fragment = new StoriesFragment(Uri
				.parse(DBProvider.STORY_URI.toString() + "/f/top"));
		trans.replace(R.id.mainContainer, fragment);
		trans.commit();
	}

	/**
	 * Class to handle on clicking listener for both scrolling listener.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;

		View menu;

		/**
		 * Create on Click Listener for scrolling
		 * 
		 * @param scrollView
		 *            MyHorizontalScrollView
		 * @param menu
		 *            View
		 */
		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			int menuWidth = menu.getMeasuredWidth();

			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			if (!menuOut) {
				// Scroll to 0 to reveal menu
				scrollView.smoothScrollTo(0, 0);

				// Make the hide button visible
				btnHide.setVisibility(View.VISIBLE);
			} else {
				// Scroll to menuWidth, so menu isn't on screen.
				scrollView.smoothScrollTo(menuWidth, 0);

				// Hide the hide button
				btnHide.setVisibility(View.GONE);
			}
			// menuOut is static and also read by onBackPressed and hideMenu and set by
			// onSearchRequested. It flips after scrolling, so the branch above tests the state
			// before this click.
			menuOut = !menuOut;
		}
	}

	/**
	 * Helper for examples with a HSV that should be scrolled by a menu View's
	 * width.
	 */
	static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			this.btnSlide = btnSlide;
		}

		@Override
		public void onGlobalLayout() {
			btnWidth = btnSlide.getMeasuredWidth();
		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 0;
			if (idx == menuIdx) {
				// The menu (index 0) is always 325 pixels wide, whatever width the scroll view
				// offers. The app view (index 1) keeps the full width w and height h.
				dims[0] = 325; // Fixed menu width
			}
		}
	}

	/**
	 * Used to add ability to populate the Menu list.
	 * 
	 */
	public class MenuAdapter extends SimpleCursorAdapter {
		/**
		 * Passing a cursor of all feeds
		 * 
		 * @param context
		 *            Context
		 * @param c
		 *            Cursor
		 */
		public MenuAdapter(Context context, Cursor c) {
			// Rows are bound by hand in bindView; the column list names the columns it reads.
			super(context, R.layout.list_item, c, new String[] { "_id",
					"feedName", "iconFile", "fragmentName" }, null);
		}

		// Divider rows and feed rows have different layouts, so the list must recycle them apart.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Cursor cursor = (Cursor) getItem(position);
			return cursor.isNull(cursor.getColumnIndex("fragmentName")) ? 1 : 0;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			String fragmentName = cursor.getString(cursor
					.getColumnIndex("fragmentName"));

			// A null fragmentName marks a divider row, which uses a different layout. bindView
			// sets no icon for it.
			if (fragmentName == null) {
				return LayoutInflater.from(context).inflate(R.layout.list_item_div, parent, false);
			} else {
				return LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
			}
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			String feedName = cursor.getString(cursor
					.getColumnIndex("feedName"));
			String iconFile = cursor.getString(cursor
					.getColumnIndex("iconFile"));
			String fragmentName = cursor.getString(cursor
					.getColumnIndex("fragmentName"));

			TextView tv = ((TextView) row.findViewById(R.id.tv));
			tv.setText(feedName);

			// No need for an icon, its a listing over
			if (fragmentName == null)
				return;

			// Need to set the icon
			ImageView iv = (ImageView) row.findViewById(R.id.ivIcon);

			// A row with no icon file hides its icon view.
			if (iconFile == null) {
				iv.setVisibility(View.GONE);
				return;
			} else {
				// Strips the last four characters to get the drawable name, so "top.png" looks up
				// "top". Names shorter than four characters throw; an unknown name gives id 0.
				int id = getResources().getIdentifier(
						iconFile.substring(0, iconFile.length() - 4),
						"drawable", getPackageName()); // We need to get the
														// icon resource id from
														// name.
				iv.setImageResource(id);
			}

		}
	}

	/**
	 * Called when the ad manager fails to load; nothing is done.
	 */
	@Override
	public void onAdManagerLoadFailed() {		
	}

    @Override 
    public void onAdContextCreated(IAdContext adContext) {		
	}

    @Override 
    public void beforeSubmitRequest(IAdContext adContext, String section) {				
	    // One 320x50 display slot is requested for the current section.
	    adContext.addSiteSectionNonTemporalSlot(section, null,
	    		320, 50, null, true, null, null);
	}

    @Override
    public void onRequestComplete(IEvent e, IAdContext adContext) {
    	ArrayList<ISlot> slots = adContext.getSlotsByTimePositionClass(adContext.getConstants().TIME_POSITION_CLASS_DISPLAY());
    	
    	Iterator<ISlot> iter = slots.iterator();
    	while(iter.hasNext())
    	{
    		final ISlot slot = iter.next();
    		slot.play();
        	
    		// The slot view is added through post, so the change runs on the UI thread.
    		adView.post(new Runnable() {
    	    	
					public void run() {
						adView.removeAllViews(); // the section's new ad replaces the old one
						adView.addView(slot.getBase());
					}
    	     });
    		
    	}
    }

	@Override
	public String getVideoTitle() {
		// This holder has no video title.
		return null;
	}

	@Override
	public Activity getActivity() {
		// Gives the ad code this activity as its host.
		return this;
	}
}
