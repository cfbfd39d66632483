/*
 * Builds intents for sharing text and for adding a calendar event, using precompiled patterns that
 * turn an HTML description into plain text. Both methods only build and return an intent; starting
 * it is up to the caller.
 */
package com.ixvabex.android.reagepro.music;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.regex.Pattern;

/**
 * 
 * シェア
 */
public class Share {
	
	private static final Pattern _brTagPattern;
	
	private static final Pattern _allTagPattern;
	
	private static final Pattern _lfPattern;
	
	static {
		_brTagPattern = Pattern.compile("<br.*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		_allTagPattern = Pattern.compile("<.*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		_lfPattern = Pattern.compile("\n+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}
	
	/**
	 * 
	 * SocialNetworkを使ってシェアするIntentを作成し返す
	 *
	 * @param body message body
	 * @param url URL that's shared
	 * @return Intent
	 */
	public static Intent socialShare(String body, String url) {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    if (url == null || "".equals(url)) {
	    	intent.putExtra(Intent.EXTRA_TEXT, body);
	    } else {
	    	intent.putExtra(Intent.EXTRA_TEXT, body + " " + url);
	    }
	    return intent;
	}
	
	/**
	 * 
	 * カレンダーへ予定追加
	 *
	 * @param summary
	 * @param description
	 * @param beginDate
	 * @param endDate
	 * @return Intent
	 */
	public static Intent calendarAdd(String summary, String description,
			long beginDate, long endDate) {
		
		Intent intent = null;
		
		intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		
		intent.putExtra(Events.TITLE, summary);
		// A null description adds no description extra.
		if (description != null) {
			// HTMLタグを除去し、連続する改行をまとめる
			String descBuf = _brTagPattern.matcher(description).replaceAll("\n");
			descBuf = _allTagPattern.matcher(descBuf).replaceAll("");
			descBuf = _lfPattern.matcher(descBuf).replaceAll("\n");
			intent.putExtra(Events.DESCRIPTION, descBuf.trim());
		}
		
		// Calendar begin and end extras are milliseconds since the epoch.
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginDate);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate);
  
		return intent;
	}

}
