package com.meldatia.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.facebook.FacebookManager;
import com.meldatia.http.HttpConnections;
import com.meldatia.log.MyLog;
import com.meldatia.util.AsyncTaskUtil;
import com.sromku.simple.fb.SimpleFacebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user up or in (anonymously or with a social network), links a social network to the
 * signed-in user and logs out, against the app's server. Each request runs in the background and
 * its result reaches the listener on the main thread.
 */
public class LoginRegisterUtil {

	private static final String TAG = "LoginRegisterUtil";

	private static final int REGISTER_LOGIN = 0;
	private static final int ADD_SOC = 1;
	private static final int LOGOUT = 2;

	/** The user fields of the server's answer that are stored under the same name. */
	private static final String[] USER_FIELDS = { "user_id", "user_name", "koe_token", "picture_url",
			"user_caption", "num_of_followers", "num_of_friends", "num_of_pics", "privacy_mode" };

	private Activity activity;
	private Context context;
	private LoginRegisterUtilListener listener;
	private Request request;

	public LoginRegisterUtil(Activity activity, Context context, LoginRegisterUtilListener listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The network "anon" signs up an anonymous user; "facebook" or "twitter" sign in with that
	 * network's token (and secret), the permissions being a comma separated list.
	 */
	public void registerLogin(String email, String password, String name, String network,
			String permissions, String token, String tokenSecret) {
		JSONObject json = socJsonObject("register_login", network, permissions, token, tokenSecret);
		try {
			json.put("email", email);
			json.put("password", password);
			json.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		start(REGISTER_LOGIN, network, permissions, json);
	}

	public void addSOC(String network, String permissions, String token, String tokenSecret) {
		start(ADD_SOC, network, permissions, socJsonObject("add_soc", network, permissions, token, tokenSecret));
	}

	public void logout() {
		start(LOGOUT, null, null, socJsonObject("logout", null, null, null, null));
	}

	/**
	 * The running request still ends, but nobody is told.
	 */
	public void unregisterListener() {
		listener = null;
	}

	public void cancelAnonymousLoginProcess() {
		if (request != null)
			request.cancel(true);
	}

	private JSONObject socJsonObject(String action, String network, String permissions, String token,
			String tokenSecret) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			json.put("user_id", SharedPreferencesManager.getInstance().userID(context));
			json.put("network", network);
			json.put("permissions", permissions);
			json.put("token", token);
			json.put("token_secret", tokenSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void start(int kind, String network, String permissions, JSONObject json) {
		request = new Request(kind, network, permissions, json);
		AsyncTaskUtil.executeAsyncTask(request);
	}

	/**
	 * Stores the user of the server's answer; a social login or link makes the user a logged one.
	 */
	private void storeUser(JSONObject user, String network, String permissions) {
		SharedPreferences.Editor editor = SharedPreferencesManager.getInstance()
				.getSharedPreferences(context).edit();
		for (String field : USER_FIELDS)
			editor.putString(field, user.optString(field, ""));
		editor.putString(SharedPreferencesManager.KEY_FACEBOOK_DISPLAY_NAME, user.optString("facebook_display_name", ""));
		editor.putString(SharedPreferencesManager.KEY_TWITTER_DISPLAY_NAME, user.optString("twitter_display_name", ""));
		if ("anon".equals(network)) {
			editor.putBoolean(SharedPreferencesManager.KEY_IS_ANON_USER, true);
		} else {
			editor.putBoolean(SharedPreferencesManager.KEY_IS_LOGGED, true);
			editor.putBoolean(SharedPreferencesManager.KEY_IS_ANON_USER, false);
		}
		if ("facebook".equals(network))
			editor.putBoolean(SharedPreferencesManager.KEY_HAS_FB_PUBLISH_ACTIONS,
					permissions != null && permissions.contains("publish_actions"));
		if ("twitter".equals(network))
			editor.putBoolean(SharedPreferencesManager.KEY_HAS_TWITTER_ACCOUNT, true);
		editor.commit();
	}

	/**
	 * One request to the server; a failed answer carrying a fresh koe_token in meta is sent once
	 * more with it, as the uploads do.
	 */
	private class Request extends HttpConnections {

		private int kind;
		private String network;
		private String permissions;
		private JSONObject json;

		Request(int kind, String network, String permissions, JSONObject json) {
			super(LoginRegisterUtil.this.context);
			this.kind = kind;
			this.network = network;
			this.permissions = permissions;
			this.json = json;
		}

		@Override
		protected JSONObject doInBackground(Object... params) {
			return sendJsonRetrying(json, null, SharedPreferencesManager.getInstance().koeToken(context));
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			request = null;
			boolean success = data != null && data.optBoolean("success");
			int error = 0;
			if (data != null && data.optJSONObject("error") != null)
				error = data.optJSONObject("error").optInt("code");
			MyLog.d(TAG, "Request done: " + success + ", " + error);

			if (success && kind != LOGOUT)
				storeUser(data.optJSONObject("data"), network, permissions);
			if (success && kind == LOGOUT) {
				SharedPreferencesManager.getInstance().clearUserPreferences(context);
				SimpleFacebook simpleFacebook = SimpleFacebook.getInstance(activity);
				if (simpleFacebook.isLogin())
					FacebookManager.logout(activity, simpleFacebook, null);
			}
			if (listener == null)
				return;

			if (kind == REGISTER_LOGIN) {
				if (success)
					listener.onASLoginSuccess(network);
				else
					listener.onASLoginFail(network, error);
			} else if (kind == ADD_SOC) {
				if (success)
					listener.onASAddSOCSuccess(network);
				else
					listener.onASAddSOCFail(network, error);
			} else {
				if (success)
					listener.onASLogoutSuccess();
				else
					listener.onASLogoutFail();
			}
		}
	}
}
