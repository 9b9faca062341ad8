/*
 * Keeps the app's user and session settings in one private SharedPreferences file that every
 * method opens by the same name, so all getters and setters share one store. The singleton holds
 * no fields of its own, and each call takes a Context and reads or writes that file directly.
 * Fixed readers return typed values with fixed defaults, generic put and get methods take any key,
 * and clearUserPreferences resets the user-related entries.
 */
package com.meldatia.classes;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

	/**
	 * Key constants shared with callers; several other keys used below, such as "user_id", are
	 * plain string literals rather than constants.
	 */
	public static final String KEY_GMC_REGISTER_ID = "GMC_REGISTER_ID";
	public static final String KEY_PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";
	public static final String KEY_IS_LOGGED = "IS_LOGGED";
	public static final String KEY_IS_ANON_USER = "IS_ANON_USER";
	public static final String KEY_WAS_ANON_USER = "WAS_ANON_USER";
	public static final String KEY_FIRST_RUN_EVENT_SENT = "FIRST_RUN_EVENT_SENT";
	public static final String KEY_FACEBOOK_DISPLAY_NAME = "FACEBOOK_DISPLAY_NAME";
	public static final String KEY_TWITTER_DISPLAY_NAME = "TWITTER_DISPLAY_NAME";
	public static final String KEY_HAS_FB_PUBLISH_ACTIONS = "HAS_FB_PUBLISH_ACTIONS";
	public static final String KEY_HAS_READ_TERMS = "HAS_READ_TERMS";
	public static final String KEY_HAS_TWITTER_ACCOUNT = "HAS_TWITTER_ACCOUNT";

	/**
	 * Name of the one preferences file behind every method here; changing it would make all
	 * previously saved values unreachable.
	 */
	private static final String MyPREFERENCES = "com.android.meldatia";

	private static SharedPreferencesManager _instance;

	private SharedPreferencesManager() {
	}

	/**
	 * Lazily creates the instance on first call; since the object keeps no state, every caller
	 * works against the same file either way.
	 */
	public static SharedPreferencesManager getInstance() {
		if (_instance == null)
			_instance = new SharedPreferencesManager();
		return _instance;
	}

	/**
	 * Overwrites rather than removes the user entries: strings become empty, flags false, and the
	 * anonymous flag true, which matches the defaults the readers below use, so cleared and
	 * never-set entries read the same. The register id, app version, was-anon and first-run keys
	 * are left untouched. apply() queues the write asynchronously, unlike the commit() calls in
	 * the put methods.
	 */
	public void clearUserPreferences(Context ctx) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();

		editor.putString("num_of_followers", "");
		editor.putString("num_of_friends", "");
		editor.putString("num_of_pics", "");
		editor.putString("picture_url", "");
		editor.putString("user_caption", "");
		editor.putBoolean(KEY_IS_LOGGED, false);
		editor.putBoolean(KEY_HAS_FB_PUBLISH_ACTIONS, false);
		editor.putBoolean(KEY_HAS_READ_TERMS, false);
		editor.putBoolean(KEY_HAS_TWITTER_ACCOUNT, false);
		editor.putString(KEY_FACEBOOK_DISPLAY_NAME, "");
		editor.putString(KEY_TWITTER_DISPLAY_NAME, "");
		editor.putString("koe_token", "");
		editor.putString("user_id", "");
		editor.putString("user_name", "");
		editor.putString("privacy_mode", "");
		editor.putBoolean(
				SharedPreferencesManager.KEY_IS_ANON_USER, true);
		editor.apply();
	}

	public String userID(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getString("user_id", "");
	}

	public String userName(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getString("user_name", "");
	}

	public boolean isLogged(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_IS_LOGGED, false);
	}

	/**
	 * Defaults to true, so a user with no stored flag counts as anonymous until something writes
	 * false.
	 */
	public boolean isAnonUser(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_IS_ANON_USER, true);
	}

	public boolean wasAnonUser(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_WAS_ANON_USER, false);
	}

	public String koeToken(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getString("koe_token", "");
	}

	public boolean hasFBPublisActions(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_HAS_FB_PUBLISH_ACTIONS, false);
	}

	public boolean hasTwitterAccount(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_HAS_TWITTER_ACCOUNT, false);
	}

	public boolean hasReadTerms(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(KEY_HAS_READ_TERMS, false);
	}

	public String gmcRegisterID(Context ctx) {
		return ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE)
				.getString(KEY_GMC_REGISTER_ID, "");
	}

	/**
	 * Writes synchronously with commit(), blocking until the value is saved.
	 */
	public void putString(Context ctx, String key, String value) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * With commit false the change exists only in the returned editor and is lost unless the
	 * caller calls commit() or apply() on it. Each call makes its own editor, so values from
	 * separate calls are not batched together. A null commit argument throws NullPointerException
	 * on unboxing.
	 */
	public SharedPreferences.Editor putString(Context ctx, String key, String value, Boolean commit) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, value);
		if(commit)
			editor.commit();
		return editor;
	}
	
	public String getString(Context ctx, String key, String defValue) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		return sharedpreferences.getString(key, defValue);
	}
	
	public void putInt(Context ctx, String key, int value) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Same contract as the String overload: false leaves the value pending in the returned editor.
	 */
	public SharedPreferences.Editor putInt(Context ctx, String key, int value, Boolean commit) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(key, value);
		if(commit)
			editor.commit();
		return editor;
	}

	public int getInt(Context ctx, String key, int defValue) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		return sharedpreferences.getInt(key, defValue);
	}

	/**
	 * The Boolean value is unboxed, so passing null throws NullPointerException.
	 */
	public void putBoolean(Context ctx, String key, Boolean value) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	public SharedPreferences.Editor putBoolean(Context ctx, String key, Boolean value, Boolean commit) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(key, value);
		if(commit)
			editor.commit();
		return editor;
	}
	/**
	 * defValue is unboxed before the lookup, so null throws NullPointerException even when the key
	 * exists.
	 */
	public boolean getBoolean(Context ctx, String key, Boolean defValue) {
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		return sharedpreferences.getBoolean(key, defValue);
	}

	/**
	 * Exposes the underlying store for direct reads, edits or change listeners, using the same
	 * file name as every other method.
	 */
	public SharedPreferences getSharedPreferences(Context ctx) {
		return ctx
				.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	}
}
