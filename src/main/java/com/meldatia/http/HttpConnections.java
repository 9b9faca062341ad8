package com.meldatia.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.meldatia.MyApplication;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.log.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the requests to the app's server: each action is posted as a multipart form whose
 * action_data part holds the JSON, with an optional file and the user's koe_token.
 */
public abstract class HttpConnections extends AsyncTask<Object, Void, JSONObject> {

	private static final String TAG = "HttpConnections";

	/**
	 * Every action is posted here; the Twitter sign-in page lies under it. Not final, so that a run
	 * can point the app at another server.
	 */
	public static String URL_SERVER = "https://api.snapserver.example/app/";

	protected Context context;

	public HttpConnections(Context context) {
		this.context = context;
	}

	/**
	 * Posts the JSON, the file when not null and the koe_token when not null, and returns the body
	 * of the answer whatever the HTTP status.
	 */
	public String sendJson(JSONObject json, File file, String koeToken) throws IOException {

		MultipartEntity mpEntity = new MultipartEntity();
		mpEntity.addPart("action_data", new StringBody(json.toString(), "text/plain", Charset.forName("UTF-8")));
		if (file != null)
			mpEntity.addPart("file", new FileBody(file, "image/jpeg"));
		if (koeToken != null)
			mpEntity.addPart("koe_token", new StringBody(koeToken, "text/plain", Charset.forName("UTF-8")));
		MyLog.d(TAG, "jsonObject sent:" + json.toString());

		HttpPost httpPost = new HttpPost(URL_SERVER);
		httpPost.setEntity(mpEntity);
		// The same User-Agent as SendEvents, e.g. "MeldaTia/LE/12 (Android 4.4; Nexus 5)".
		httpPost.setHeader("User-Agent", MyApplication.USER_AGENT_PREFIX + MyApplication.VERSION_CODE
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");

		HttpResponse response = new DefaultHttpClient().execute(httpPost);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		MyLog.d(TAG, "http response: " + body);
		return body;
	}

	/**
	 * Sends the request; a failed answer carrying a fresh koe_token in meta is sent once more with
	 * that token, which is stored, as UploadPhoto does. Null when a request or its answer fails.
	 */
	protected JSONObject sendJsonRetrying(JSONObject json, File file, String koeToken) {
		try {
			JSONObject data = new JSONObject(sendJson(json, file, koeToken));
			if (!data.getBoolean("success") && data.has("meta")) {
				koeToken = data.getJSONObject("meta").getString("koe_token");
				MyLog.i(TAG, "Retry request with new koe_token from meta");
				SharedPreferencesManager.getInstance().putString(context, "koe_token", koeToken);
				data = new JSONObject(sendJson(json, file, koeToken));
			}
			return data;
		} catch (Exception e) {
			MyLog.d(TAG, "Exception json request");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the json object of a picture upload
	 */
	public JSONObject userUploadPictureJsonObject(String userId, String uploadHash) throws JSONException {

		JSONObject data = new JSONObject();
		data.put("action", "user_upload_picture");
		data.put("user_id", userId);
		data.put("upload_hash", uploadHash);
		return data;
	}
}
