/*
 * Records analytics events and screen views twice: at once to Google Analytics through
 * EasyTracker, and as pipe-separated lines in a shared buffer that the SendEvents task uploads in
 * batches. Each public method appends a line and flushes when the buffer reaches the batch size.
 * Only one batch is in flight at a time, and its Handler result either drops it or puts it back
 * ahead of newer lines.
 */
package com.meldatia.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.meldatia.http.SendEvents;
import com.meldatia.log.MyLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

public class Analytics{
	/**
	 * With 2, every second buffered line triggers a send attempt.
	 */
	private static final int eventsBatchSize = 2;
	private List<String> events;
	/**
	 * The batch handed to SendEvents; empty whenever no send is pending.
	 */
	private List<String> eventsSendingNow;
	private static Analytics _instance;
	
	private final static String TAG = "Analytics";
	
	public static Analytics getInstance(){
		if (_instance == null){
			_instance = new Analytics();
			_instance.events = new ArrayList<String>();
			_instance.eventsSendingNow = new ArrayList<String>();
		}
		return _instance;
	}
	
	public static void sendEvent(Context ctx, String category, String action, String label, 
			long value){
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);
		easyTracker.send(MapBuilder
			    .createEvent(category,     // Event category (required)
			                 action,  // Event action (required)
			                 label,   // Event label
			                 value)   // Event value
			    .build()
			);
		
		String user_id = SharedPreferencesManager.getInstance().userID(ctx);
		// An empty stored id is sent as "0".
		if("".equals(user_id)){
			user_id = "0";
		}
		
		// Anonymous users get a prefixed category, e.g. "search" becomes "anon_search"; the four
		// listed categories keep their names.
		if(SharedPreferencesManager.getInstance().isAnonUser(ctx) && 
				!category.equals("app_events") && !category.equals("sign_action") && 
				!category.equals("intro") && !category.equals("notifications")){
			category = "anon_"+category;
		}
		// Example: "42|intro|tap|next|1"; a null label appears as the text "null".
		String event = user_id+"|"+category+"|"+action+"|"+label+"|"+value;
		Analytics.getInstance().events.add(event);
		
		if(Analytics.getInstance().events.size() >= eventsBatchSize){
			Analytics.getInstance().sendEvents(ctx, user_id);
		}
		
		MyLog.v(TAG, category +":"+ action +":"+ label +":"+value);
	}
	
	public static void sendScreen(Context ctx, String screen){
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);
		easyTracker.set("&cd", screen);
		easyTracker.send(MapBuilder.createAppView().build());
		
		String user_id = SharedPreferencesManager.getInstance().userID(ctx);
		if("".equals(user_id)){
			user_id = "0";
		}
		
		String event = user_id+"|navigation|page_view|"+screen+"|1";
		Analytics.getInstance().events.add(event);
		
		if(Analytics.getInstance().events.size() >= eventsBatchSize){
			Analytics.getInstance().sendEvents(ctx, user_id);
		}
		
		MyLog.v(TAG, screen);
	}
	
	private void sendEvents(Context ctx, String user_id){
		// While a batch is pending this does nothing and new lines wait in the buffer for a later
		// flush.
		if(Analytics.getInstance().eventsSendingNow.size() == 0){
			Analytics.getInstance().eventsSendingNow = 
					new ArrayList<String>(Analytics.getInstance().events);
			Analytics.getInstance().events.clear();
			
			// Built on the calling thread, so the result runs on that thread's Looper; arg1 of 1
			// means success.
			Handler mHandler = new Handler() {
		        @Override
		        public void handleMessage(Message mesg) {
		                int status = mesg.arg1;
		                
		                try {
							if(status == 1) {
							    MyLog.d(TAG, "Events sent!");
							} else {
							    MyLog.d(TAG, "Error sending events!");
							    
							    // Failed lines A,B plus newer line C become the buffer A,B,C,
							    // keeping the original order.
							    Analytics.getInstance().eventsSendingNow.addAll(
							    		Analytics.getInstance().events);
							    Analytics.getInstance().events.clear();
							    Analytics.getInstance().events.addAll(
							    		Analytics.getInstance().eventsSendingNow);
							}
						} catch (Exception e) {
							e.printStackTrace();
							MyLog.d(TAG, "Error sending events!");
							
							Analytics.getInstance().eventsSendingNow.addAll(
						    		Analytics.getInstance().events);
						    Analytics.getInstance().events.clear();
						    Analytics.getInstance().events.addAll(
						    		Analytics.getInstance().eventsSendingNow);
						}
		                
		                // Cleared in every outcome, so the next flush can start a new batch.
		                Analytics.getInstance().eventsSendingNow.clear();
		        }
		    };	
			
		    final SendEvents sendEventsTask = new SendEvents(ctx, mHandler, user_id, eventsSendingNow);
			sendEventsTask.execute();
		}
	}
}
