/* Stand-in for Simple Facebook's SimpleFacebook (not served by any registry): a plain sign-in service
 * with no network and no sign-in screen. login opens a session holding the configured permissions
 * and a fresh token, requestPublish adds the configured (publish) permissions to it, logout drops it.
 * The state is static, as the configuration is global; reset() clears it between runs. */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

public class SimpleFacebook {

	private static SimpleFacebook sInstance;
	private static SimpleFacebookConfiguration sConfiguration;
	private static Session sSession;

	public interface OnActionListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onThinking();
	}

	public interface OnLoginListener extends OnActionListener {
		void onLogin();

		void onNotAcceptingPermissions();
	}

	public interface OnPermissionListener extends OnActionListener {
		void onSuccess(String accessToken);

		void onNotAcceptingPermissions();
	}

	public interface OnLogoutListener extends OnActionListener {
		void onLogout();
	}

	public static SimpleFacebook getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new SimpleFacebook();
		}
		return sInstance;
	}

	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		sConfiguration = configuration;
	}

	/** The open session, or null when nobody is signed in. */
	public static Session getOpenSession() {
		return sSession;
	}

	/** Signs out and forgets the configuration (for a fresh run). */
	public static void reset() {
		sSession = null;
		sConfiguration = null;
	}

	public boolean isLogin() {
		return sSession != null;
	}

	public void login(OnLoginListener listener) {
		listener.onThinking();
		sSession = new Session(sConfiguration.getPermissionNames());
		listener.onLogin();
	}

	public void requestPublish(OnPermissionListener listener) {
		listener.onThinking();
		sSession.addPermissions(sConfiguration.getPermissionNames());
		listener.onSuccess(sSession.getAccessToken());
	}

	public void logout(OnLogoutListener listener) {
		listener.onThinking();
		sSession = null;
		listener.onLogout();
	}

	/**
	 * Sign-in here finishes without a screen of its own, so no activity result is ever its answer;
	 * it reports whether a session is open after the result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isLogin();
	}
}
