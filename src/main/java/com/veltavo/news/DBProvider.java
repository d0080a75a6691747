package com.veltavo.news;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves the feeds, stories and videos stored by DB. Stories and videos are downloaded from their
 * servers when a list of them is asked for and what is stored is missing or old.
 */
public class DBProvider extends ContentProvider {
	public static final String AUTHORITY = "com.veltavo.news.DBProvider";
	public static final Uri FEED_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
	public static final Uri STORY_URI = Uri.parse("content://" + AUTHORITY + "/stories");
	public static final Uri PLAYLIST_URI = Uri.parse("content://" + AUTHORITY + "/playlists");

	/** The video server: playlists.json, and playlist/<id>.json for each playlist's videos. */
	static final String VIDEO_SERVER = "http://news.example/video/";
	/** Downloaded stories and videos older than this are downloaded again. */
	static final long MAX_AGE_MILLIS = 15 * 60 * 1000L;

	private static final List<String> RSS_COLUMNS = Arrays.asList("_id", "title", "link", "desc", "pubDate", "author", "subtitle");

	private static final int FEEDS = 1, FEED = 2, FEED_STORIES = 3, SEARCH = 4, STORY = 5, PLAYLISTS = 6, PLAYLIST = 7;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "feeds", FEEDS);
		matcher.addURI(AUTHORITY, "feeds/*", FEED);
		matcher.addURI(AUTHORITY, "stories/f/*", FEED_STORIES);
		matcher.addURI(AUTHORITY, "stories/search/*", SEARCH);
		matcher.addURI(AUTHORITY, "stories/*", STORY);
		matcher.addURI(AUTHORITY, "playlists", PLAYLISTS);
		matcher.addURI(AUTHORITY, "playlists/*", PLAYLIST);
	}

	private DB db;

	@Override
	public boolean onCreate() {
		db = new DB(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase sql = db.getWritableDatabase();
		String id = uri.getLastPathSegment();
		String[] columns = quote(projection);
		Cursor c;
		switch (matcher.match(uri)) {
		case FEEDS:
			c = sql.query("feeds", columns, selection, selectionArgs, null, null, "rowid");
			break;
		case FEED:
			c = sql.query("feeds", columns, "_id=?", new String[] { id }, null, null, null);
			break;
		case FEED_STORIES:
			if (id.equals("favorites")) {
				c = sql.query("stories", columns, "favorite=1", null, null, null, "position");
			} else {
				refreshFeed(sql, id);
				c = sql.query("stories", columns, "feedId=?", new String[] { id }, null, null, "position");
			}
			break;
		case SEARCH:
			String like = "%" + id + "%";
			c = sql.query("stories", columns, "title LIKE ? OR \"desc\" LIKE ?", new String[] { like, like }, "_id", null, "position");
			break;
		case STORY:
			c = sql.query("stories", columns, "_id=?", new String[] { id }, null, null, null);
			break;
		case PLAYLISTS:
			refresh(sql, "playlists", null, null, VIDEO_SERVER + "playlists.json");
			c = sql.query("playlists", columns, null, null, null, null, "position");
			break;
		case PLAYLIST:
			refresh(sql, "videos", "playlistId", id, VIDEO_SERVER + "playlist/" + id + ".json");
			c = sql.query("videos", columns, "playlistId=?", new String[] { id }, null, null, "position");
			break;
		default:
			return null;
		}
		// The table's root uri, which every change below it notifies.
		c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0)));
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase sql = db.getWritableDatabase();
		String[] idArgs = new String[] { uri.getLastPathSegment() };
		int count;
		switch (matcher.match(uri)) {
		case FEEDS:
			count = sql.update("feeds", values, selection, selectionArgs);
			break;
		case FEED:
			count = sql.update("feeds", values, "_id=?", idArgs);
			break;
		case STORY:
			if (selection != null) {
				String[] args = Arrays.copyOf(idArgs, 1 + selectionArgs.length);
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
				count = sql.update("stories", values, "_id=? AND (" + selection + ")", args);
			} else {
				count = sql.update("stories", values, "_id=?", idArgs);
			}
			break;
		default:
			return 0;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Downloads the feed's RSS when it was never loaded or is old. Stories already stored keep
	 * their read and favorite flags; favorites stay even when the feed drops them. A failed
	 * download leaves what is stored.
	 */
	private void refreshFeed(SQLiteDatabase sql, String feedId) {
		String[] feedArgs = new String[] { feedId };
		Cursor feed = sql.query("feeds", new String[] { "url", "lastUpdated" }, "_id=?", feedArgs, null, null, null);
		String url = feed.moveToFirst() && isOld(feed.getLong(1)) ? feed.getString(0) : null;
		feed.close();
		if (url == null)
			return;
		try {
			List<ContentValues> items = parseRss(new URL(url).openStream());
			sql.beginTransaction();
			try {
				Map<String, ContentValues> flags = new HashMap<String, ContentValues>();
				Cursor old = sql.query("stories", new String[] { "_id", "read", "favorite" }, "feedId=?", feedArgs, null, null, null);
				while (old.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put("read", old.getInt(1));
					cv.put("favorite", old.getInt(2));
					flags.put(old.getString(0), cv);
				}
				old.close();
				sql.delete("stories", "feedId=? AND favorite=0", feedArgs);
				// Favorites that the feed no longer holds follow its items.
				sql.execSQL("UPDATE stories SET position = position + ? WHERE feedId = ?", new Object[] { items.size(), feedId });
				for (int i = 0; i < items.size(); i++) {
					ContentValues item = items.get(i);
					item.put("feedId", feedId);
					item.put("position", i);
					if (flags.containsKey(item.getAsString("_id")))
						item.putAll(flags.get(item.getAsString("_id")));
					sql.insertWithOnConflict("stories", null, item, SQLiteDatabase.CONFLICT_REPLACE);
				}
				ContentValues updated = new ContentValues();
				updated.put("lastUpdated", System.currentTimeMillis());
				sql.update("feeds", updated, "_id=?", feedArgs);
				sql.setTransactionSuccessful();
			} finally {
				sql.endTransaction();
			}
		} catch (Exception e) {
			Log.w("NewsApp", "feed " + url + " not loaded: " + e);
		}
	}

	/**
	 * The items of an RSS 2.0 document, as story columns: guid is the _id (each character other
	 * than a letter, digit, '.', '-' or '_' turned into '_', so that a URL guid holds no '/' or
	 * ':' and stays a path segment), description the desc, and media:thumbnail's url the thumbUrl.
	 */
	static List<ContentValues> parseRss(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<ContentValues> items = new ArrayList<ContentValues>();
		ContentValues item = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			String name = parser.getName();
			if (type == XmlPullParser.START_TAG) {
				name = name.substring(name.indexOf(':') + 1);
				String column = name.equals("guid") ? "_id" : name.equals("description") ? "desc" : name;
				if (name.equals("item"))
					item = new ContentValues();
				else if (item != null && name.equals("thumbnail"))
					item.put("thumbUrl", parser.getAttributeValue(null, "url"));
				else if (item != null && column.equals("_id"))
					item.put(column, parser.nextText().replaceAll("[^A-Za-z0-9._-]", "_"));
				else if (item != null && RSS_COLUMNS.contains(column))
					item.put(column, parser.nextText());
			} else if (type == XmlPullParser.END_TAG && name.equals("item")) {
				items.add(item);
				item = null;
			}
		}
		in.close();
		return items;
	}

	/**
	 * Downloads the JSON array at url into table, whose keys are its columns, when none of the
	 * rows where column equals id (every row when column is null) are stored, or they are old.
	 */
	private void refresh(SQLiteDatabase sql, String table, String column, String id, String url) {
		String where = column == null ? null : column + "=?";
		String[] args = column == null ? null : new String[] { id };
		Cursor stored = sql.query(table, new String[] { "MIN(updated)" }, where, args, null, null, null);
		boolean old = !stored.moveToFirst() || stored.isNull(0) || isOld(stored.getLong(0));
		stored.close();
		if (!old)
			return;
		try {
			JSONArray rows = new JSONArray(Util.convertStreamToString(new URL(url).openStream()));
			sql.beginTransaction();
			try {
				sql.delete(table, where, args);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues cv = new ContentValues();
					for (Iterator<String> keys = row.keys(); keys.hasNext();) {
						String key = keys.next();
						cv.put(key, row.getString(key));
					}
					if (column != null)
						cv.put(column, id);
					cv.put("position", i);
					cv.put("updated", System.currentTimeMillis());
					sql.insertOrThrow(table, null, cv);
				}
				sql.setTransactionSuccessful();
			} finally {
				sql.endTransaction();
			}
		} catch (Exception e) {
			Log.w("NewsApp", url + " not loaded: " + e);
		}
	}

	private static boolean isOld(long updated) {
		return System.currentTimeMillis() - updated > MAX_AGE_MILLIS;
	}

	/** Column names quoted, since "desc" is also an SQL word. */
	private static String[] quote(String[] projection) {
		if (projection == null)
			return null;
		String[] quoted = new String[projection.length];
		for (int i = 0; i < projection.length; i++)
			quoted[i] = "\"" + projection[i] + "\"";
		return quoted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
