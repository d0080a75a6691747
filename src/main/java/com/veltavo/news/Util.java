/*
 * Static helpers for reading a stream into text, parsing feed publication dates with fallback
 * formats, and downloading a bitmap from a URL.
 */
package com.veltavo.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * Reads line by line and appends "\n" after each line, so the result ends with a newline even
	 * if the input did not; on a read error it returns what was read so far, and the stream is
	 * closed either way.
	 */
	static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	static Date pubDateToDateObject(String pubDateString) {
		Date date;
		// Tries three patterns in order and uses the first that parses; Locale.US makes English
		// day and month names parse on any device locale. If none match, the current time is
		// returned.
		DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		try {
			date = formatter.parse(pubDateString);
		} catch (ParseException e) {
			// Try alternate if first fails
			formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US);
			try {
				date = formatter.parse(pubDateString);
			} catch (ParseException e2) {
				// Try alternate if first fails
				formatter = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm:ss'Z'", Locale.US);
				try {
					date = formatter.parse(pubDateString);
				} catch (ParseException e3) {
					// Give up and just use current time
					e3.printStackTrace();
					date = new Date();
				}
			}
		}

		return date;
	}

	/**
	 * Returns the decoded bitmap, or null when any exception occurs; the stream is closed in the
	 * finally block even if decoding throws.
	 */
	static Bitmap loadImageFromWebOperations(String url) {
		try {
			URL urlObj = new URL(url);
			URLConnection theConnection = urlObj.openConnection();
			theConnection.setUseCaches(true);
			InputStream in = (InputStream) theConnection.getContent();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
