/*
 * Sends Google Analytics hits through EasyTracker: each method gets the tracker for the given
 * Context, builds a hit map with MapBuilder and sends it, skipping the send when no tracker is
 * returned.
 */
package com.solriria.weatherhere.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class Analytics {
	
	/**
	 * Every button press is recorded as an event with category "button" and action "press", with
	 * the given name as its label.
	 */
	public static void trackButtonPress(String name, Context c){
		trackEvent("button", "press", name, c);
	}
	
	public static void trackEvent(String category, String action, String label, Context c){
		EasyTracker tracker = EasyTracker.getInstance(c);
		if(tracker!=null){
			// A ConcurrentModificationException from building or sending is printed and swallowed,
			// so tracking never throws it to the caller.
			try{
				Map<String, String> event = MapBuilder.createEvent(category, action, label,
	                    null).build();
				tracker.send(event);
			} catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
		}
	}
	
	public static void trackTiming(String url, String time, long elapsedTime, Context c){
		EasyTracker tracker = EasyTracker.getInstance(c);
		if(tracker!=null){
			// MapBuilder.createTiming takes (category, interval, name, label), so the url becomes
			// the category and the time string the timing name.
			Map<String, String> timing = MapBuilder.createTiming(url, elapsedTime, time, null).build();
					
			try{
				tracker.send(timing);
			} catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
		}
	}
	

}
