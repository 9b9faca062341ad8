/*
 * Posts a batch of event strings for one user to the tracking server in the background and reports
 * the outcome to a Handler. doInBackground calls doRequest, which builds the JSON body with
 * sendEventsObject and posts it with sendEventsJson, storing the outcome in the success field.
 * onPostExecute then reads that field on the main thread and dispatches a Message whose arg1 is 1
 * for success or 0 for failure.
 */
package com.meldatia.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.meldatia.MyApplication;
import com.meldatia.log.MyLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendEvents extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "SendEvents";
	
	private List<String> events;
	private String userId;
	
	private Handler handler;
	private boolean success = false;
	private HttpContext httpContext;
	
	/**
	 * Public, static and non-final, so other code can reassign the endpoint before a task runs,
	 * and every instance posts to whatever value it holds at that moment.
	 */
	public static String URL_EVENTS_SERVER = "https://tracking.snapserver.example/rec/app/";

    private static final String FUNCTION_SEND_EVENTS = "send_events";
    
    private static final String EVENTS = "events";

	
	public SendEvents(Context context, Handler handler, String userId, List<String> events){
		this.handler = handler;
		this.userId = userId;
		this.events = events;
		// Each task gets its own context, which is passed to the single execute call so attributes
		// from this request are not shared with other tasks.
		httpContext = new BasicHttpContext();
	}
	
	private void doRequest() {

		try {
			
			// An exception from either step lands in the catch below and leaves success false;
			// sendEventsJson also catches its own failures and returns false.
			success = sendEventsJson(sendEventsObject(userId, events));

			
		} catch (Exception e) {
			MyLog.d(TAG, "Exception json request");
			e.printStackTrace();
			success = false;
		}

	}
	
	public boolean sendEventsJson(JSONObject jsonObject) throws ClientProtocolException, IOException{

		boolean ok = false;
		
		try {
			    
				MultipartEntity mpEntity = new MultipartEntity();

				// The JSON travels as one UTF-8 text form field named action_data inside a
				// multipart body, not as a raw JSON request body.
				mpEntity.addPart("action_data", new StringBody(jsonObject.toString(), "text/plain", Charset.forName("UTF-8")));
				MyLog.d(TAG, "jsonObject sent:" +  jsonObject.toString());
				
				HttpPost httpPost = null;
				
				httpPost = new HttpPost(URL_EVENTS_SERVER);
				
				httpPost.setEntity(mpEntity);
				
				// Gives, for example, "MeldaTia/LE/12 (Android 4.4; Nexus 5)".
				String ui = "MeldaTia/LE/"+MyApplication.VERSION_CODE+" (Android "+Build.VERSION.RELEASE+"; "+Build.MODEL+")";
		        httpPost.setHeader("User-Agent", ui);

				MyLog.d(TAG, "MeldaTia Android " + MyApplication.VERSION_CODE);

				HttpClient httpClient = new DefaultHttpClient();
				// A new client is built on every call, so no connection is reused between tasks.
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				HttpEntity httpEntity = response.getEntity();
				
				MyLog.d(TAG, "Http response: "+ response.getStatusLine().toString());
				
                BufferedInputStream bin = new BufferedInputStream(httpEntity.getContent());
                
                byte[] contents = new byte[1024];
                int bytesRead = 0; 
                String strFileContents;
                MyLog.d(TAG, "-- HTTP RESPONSE --");
                StringBuffer strFileContentsStringBuffer = new StringBuffer(); 
                
                // Reads the body in 1024-byte chunks until read returns -1, collecting the text
                // only so it can be logged.
                while((bytesRead = bin.read(contents)) != -1){ 
                	strFileContents = new String(contents, 0, bytesRead);
                    strFileContentsStringBuffer.append(strFileContents);
                }      
                bin.close();
                MyLog.d(TAG, "http response: " + strFileContentsStringBuffer.toString());
                
                
				// Becomes true once the body has been read to the end, whatever the status line
				// says; only an exception thrown during building, sending or reading leaves it
				// false.
				ok = true;
			

			   } catch (Exception e) { 
				   e.printStackTrace();
				   MyLog.d(TAG, "Exception");
			   }
		
		return ok;
	}

	/**
	 * Creates the send events json object
	 * 
	 * @param userId user id
	 * @param events list of events
	 * 
	 * @return JSONObject
	 */
	private JSONObject sendEventsObject(String userId, List<String> events) {

		JSONObject data = new JSONObject();
		
		try {
			
			// With userId "u1" and events ["a","b"], the result is
			// {"action":"send_events","user_id":"u1","events":["a","b"]}; if a put fails, the
			// caught exception returns the object with only the keys added so far.
			JSONArray eventsJSONArray = new JSONArray(events);
			
			data.put("action", FUNCTION_SEND_EVENTS);
            data.put("user_id", userId);
            data.put(EVENTS, eventsJSONArray);
		
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.d(TAG, "Logout Exception");
		}

		return data;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		doRequest();
		return null;
	}
	
	@Override
    protected void onPostExecute(Void data) {	
		
		Message message = new Message();
		
		MyLog.d(TAG, "Request done");
		
		// Only arg1 carries the outcome; what and obj are left at their defaults.
		if(success==false){
			message.arg1 = 0;
		}else{
			message.arg1 = 1;
		}
		
		// dispatchMessage invokes the handler's handling code directly on the current thread
		// instead of queueing the message.
		handler.dispatchMessage(message);
		
    }
    
    

}
