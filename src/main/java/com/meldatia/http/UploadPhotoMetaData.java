package com.meldatia.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.meldatia.log.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload the metadata of a picture (comment, networks to share on, location) to server; the
 * picture itself goes with UploadPhoto under the same upload hash.
 */
public class UploadPhotoMetaData extends HttpConnections {

    private static final String TAG = "UploadPhotoMetaData";

    private String koeToken;
    private String userId;
    private String uploadHash;
    private String comment;
    private boolean shareInFacebook;
    private boolean shareInTwitter;
    private boolean sendLocation;
    private String locationName;
    private double latitude;
    private double longitude;

    private Handler handler;
    private boolean success = false;

    public UploadPhotoMetaData(Context context, Handler handler, String userId, String uploadHash,
            String comment, boolean shareInFacebook, boolean shareInTwitter, boolean sendLocation,
            String locationName, double latitude, double longitude, String koeToken) {
        super(context);
        this.handler = handler;
        this.userId = userId;
        this.uploadHash = uploadHash;
        this.comment = comment;
        this.shareInFacebook = shareInFacebook;
        this.shareInTwitter = shareInTwitter;
        this.sendLocation = sendLocation;
        this.locationName = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.koeToken = koeToken;
    }

    /**
     * Upload the metadata; like UploadPhoto, a failed answer carrying a fresh koe_token in meta is
     * retried once with it.
     */
    @Override
    protected JSONObject doInBackground(Object... params) {
        JSONObject data;
        try {
            data = sendJsonRetrying(metaDataJsonObject(), null, koeToken);
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        success = data != null && data.optBoolean("success");
        return data;
    }

    /**
     * Creates the metadata json object; latitude and longitude go only when the location is sent.
     */
    private JSONObject metaDataJsonObject() throws JSONException {

        JSONObject data = new JSONObject();
        data.put("action", "user_upload_picture_metadata");
        data.put("user_id", userId);
        data.put("upload_hash", uploadHash);
        data.put("comment", comment);
        data.put("share_in_facebook", shareInFacebook);
        data.put("share_in_twitter", shareInTwitter);
        data.put("send_location", sendLocation);
        if (sendLocation) {
            data.put("location_name", locationName);
            data.put("latitude", latitude);
            data.put("longitude", longitude);
        }
        return data;
    }

    @Override
    protected void onPostExecute(JSONObject data) {

        Message message = new Message();
        MyLog.d(TAG, "Request done");

        message.obj = data;
        message.arg1 = success ? 1 : 0;

        handler.dispatchMessage(message);
    }
}
