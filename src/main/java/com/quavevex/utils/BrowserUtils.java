package com.quavevex.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BrowserUtils {
	private static final String TAG = "BrowserUtils";
	private static String TIME = "t";
	private static String ACT = "ac";
	private static String PATH = "mobile";

	/**
	 * Look for latest URL for mobile path with action as query param
	 * 
	 * @param context
	 * @return map of query param and values
	 */
	public static Map<String, String> getQueryParams(Context context) {
		// Returns the query map of the URL with the largest "t" value. URLs lacking "ac" or "t"
		// are skipped. A non-numeric "t" becomes 0, which never beats the starting 0. On ties the
		// first URL wins. Returns null when nothing qualifies.
		ArrayList<URL> urlList = getUrlList(context);
		int time = 0;
		Map<String, String> ret = null;
		for (URL url : urlList) {

			Map<String, String> queryMap;
			String query = url.getQuery();
			if (query == null)
				continue;
			queryMap = null;
			try {
				queryMap = getQueryMap(query);
			} catch (Exception e) {
				DebugUtils.ErrorLog(TAG, "Exception in getting query map", e);
			}
			if (queryMap == null)
				continue;
			if (queryMap.get(ACT) == null)
				continue;

			String timeString = queryMap.get(TIME);
			if (timeString == null)
				continue;
			int unixTime;
			try {
				unixTime = Integer.parseInt(timeString);
			} catch (NumberFormatException e) {
				unixTime = 0;
				e.printStackTrace();
			}

			if (unixTime > time) {
				time = unixTime;
				ret = queryMap;
			}
		}
		return ret;
	}

	/**
	 * Get list of URL from visited URL by Browser Application
	 * 
	 * @param context
	 * @return list of URL for matching path MOBILE
	 */
	private static ArrayList<URL> getUrlList(Context context) {
		ArrayList<URL> list = new ArrayList<URL>();
		// Column 0 of this cursor is read as the URL string.
		Cursor cur = Browser.getAllVisitedUrls(context.getContentResolver());
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			String urlString = cur.getString(0);
			URL url;
			try {
				url = new URL(urlString);
				// The path must contain "mobile" somewhere after its first character, e.g.
				// "/mobile/x" qualifies.
				if (url.getPath().indexOf(PATH) > 0)
					list.add(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			cur.moveToNext();
		}

		return list;
	}

	private static Map<String, String> getQueryMap(String query)
			throws Exception {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {

			// "a=b=c" keeps only "b". "a=" and "a" are dropped because split removes trailing
			// empties. A repeated name keeps its last value. Values are not URL-decoded.
			String[] tokens = param.split("=");
			if (tokens.length < 2)
				continue;
			String name = tokens[0];
			String value = tokens[1];

			map.put(name, value);
		}
		return map;
	}
}
