/*
 * Uploads a photo for a user in the background and reports the server's reply to a Handler.
 * doRequest sends the request through the inherited sendJson using the current koe_token. If the
 * parsed reply has success false, it takes a replacement token from meta.koe_token, saves it in
 * shared preferences and retries exactly once. onPostExecute passes the last parsed reply as obj
 * and the success flag as arg1.
 */
package com.meldatia.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.log.MyLog;

import java.io.File;

import org.json.JSONObject;

/**
 * Upload picture to server
 */
public class UploadPhoto extends HttpConnections {

    private static final String TAG = "UploadPhoto";

    private String koeToken;
    private String userId;
    private String uploadHash;

    private File photo;

    private Handler handler;
    private boolean success = false;

    public UploadPhoto(Context context, Handler handler, String userId, String uploadHash, File photo, String koeToken) {
    	super(context);
        this.userId = userId;
        this.koeToken = koeToken;
        this.uploadHash = uploadHash;
        this.handler = handler;
        this.photo = photo;
    }

	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected JSONObject doInBackground(Object... params) {
		return doRequest();
	}

    /**
     * Upload a picture to the server 
     * 
     * @return JSONObject
     */
    private JSONObject doRequest() {

        JSONObject data = null;

        try {

            // The first attempt uses the token given to the constructor.
            String tempresult = sendJson(userUploadPictureJsonObject(userId, uploadHash), photo, koeToken);

            data = new JSONObject(tempresult);
            Log.d(TAG, "---- DATA: " + data);

            if (data.getBoolean("success")) {

                success = true;

            } else {

                // If the reply has no meta object or no koe_token, the JSONException jumps to the
                // catch, so data keeps the first reply and success stays false.
                koeToken = data.getJSONObject("meta").getString("koe_token");
                MyLog.i(TAG, "Retry request with new koe_token from meta");

                // retry request
                if (koeToken.length() > 0) {

                	// The new token is stored before the retry so later requests can pick it up.
                	// An empty token skips the retry, and the first failed reply is returned.
                	SharedPreferencesManager.getInstance().putString(context, "koe_token", koeToken);

                    tempresult = sendJson(userUploadPictureJsonObject(userId, uploadHash), photo, koeToken);
                    // If the retry's body does not parse, this assignment never happens and data
                    // still holds the first reply.
                    data = new JSONObject(tempresult);
                    if (data.getBoolean("success")) {

                        success = true;

                    } else {

                        success = false;

                    }

                }

            }

        } catch (Exception e) {
            MyLog.d(TAG, "Exception json request");
            e.printStackTrace();
        }

        return data;

    }

    @Override
    protected void onPostExecute(JSONObject data) {
    	
        Message message = new Message();
        MyLog.d(TAG, "Request done");
        
        // obj is null when sendJson threw or the first reply could not be parsed.
        message.obj = data;

        if (success == false) {
        	
            message.arg1 = 0;

        } else {
        	
            message.arg1 = 1;

        }

        handler.dispatchMessage(message);
    }
}
