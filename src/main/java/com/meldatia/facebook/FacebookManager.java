/*
 * Wraps the SimpleFacebook library's login, publish-permission and logout calls, turning each
 * library callback into a FacebookManagerListener call. Each entry point first updates two public
 * static flags that other code can read to tell which flow was started last; they are never reset
 * when a flow finishes. Both permission methods replace the library's global configuration before
 * acting, so the permissions in effect are those of the most recent call. A publish request only
 * goes out on a session that is already logged in, so askForReadPermissions normally has to
 * succeed first.
 */
package com.meldatia.facebook;

import android.app.Activity;

import com.meldatia.R;
import com.meldatia.log.MyLog;
import com.facebook.SessionDefaultAudience;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

public class FacebookManager {

	private static String TAG = "FacebookManager";
	
	/**
	 * Set true by askForWritePermissions and false by askForReadPermissions; logout leaves it
	 * unchanged.
	 */
	public static Boolean isRequestingWritePermissions = false;
	/**
	 * Set true only by logout and cleared by both permission methods.
	 */
	public static Boolean isUnloging = false;

	/**
	 * Requests basic info and email with a default audience of FRIENDS; the app id and namespace
	 * come from string resources.
	 */
	public static void askForReadPermissions(final Activity activity,
			SimpleFacebook mSimpleFacebook,
			final FacebookManagerListener listener) {
		MyLog.d(TAG, "askForReadPermissions");
		isRequestingWritePermissions = false;
		isUnloging = false;
		Permissions[] permissions = new Permissions[] { Permissions.BASIC_INFO,
				Permissions.EMAIL };

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId(activity.getResources().getString(R.string.app_id))
				.setNamespace(
						activity.getResources().getString(R.string.app_namespace))
				.setDefaultAudience(SessionDefaultAudience.FRIENDS)
				.setPermissions(permissions).build();

		SimpleFacebook.setConfiguration(configuration);

		SimpleFacebook.OnLoginListener onLoginListener = new SimpleFacebook.OnLoginListener() {

			@Override
			public void onFail(String reason) {
				MyLog.i(TAG, reason);
				if (listener != null) {
					listener.onLoginFail(reason);
				}
			}

			@Override
			public void onException(Throwable throwable) {
				MyLog.i(TAG, "Bad thing happened " + throwable);
				if (listener != null) {
					listener.onLoginFail("exception");
				}
			}

			@Override
			public void onThinking() {
				MyLog.i(TAG, "In progress");
			}

			@Override
			public void onLogin() {

				MyLog.i(TAG, "onLogin");

				if (listener != null) {
					listener.onLoginSucces();
				}

			}

			@Override
			public void onNotAcceptingPermissions() {
				MyLog.i(TAG, "onNotAcceptingPermissions");
				MyLog.i(TAG, "User didn't accept read permissions");

				if (listener != null) {
					listener.onNotAcceptingReadPermissions();
				}
			}
		};

		mSimpleFacebook.login(onLoginListener);

	}

	public static void askForWritePermissions(final Activity activity,
			SimpleFacebook mSimpleFacebook,
			final FacebookManagerListener listener) {
		MyLog.d(TAG, "askForWritePermissions");
		// Set before the session check, so it stays true even when no publish request is made.
		isRequestingWritePermissions = true;
		isUnloging = false;
		Permissions[] permissions = new Permissions[] { Permissions.PUBLISH_ACTION };

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId(activity.getResources().getString(R.string.app_id))
				.setNamespace(
						activity.getResources().getString(R.string.app_namespace))
				.setPermissions(permissions)
				.setDefaultAudience(SessionDefaultAudience.FRIENDS).build();

		// Only a logged-in session gets the publish request below; otherwise the method returns
		// with no listener call, so a caller waiting for a callback hears nothing.
		SimpleFacebook.setConfiguration(configuration);

		// Publish permissions can only be requested on an open session
		if (mSimpleFacebook.isLogin()) {

			SimpleFacebook.OnPermissionListener onPermissionListener = new SimpleFacebook.OnPermissionListener() {

				@Override
				public void onSuccess(String accessToken) {
					MyLog.i(TAG, "Publish permissions granted");
					if (listener != null) {
						listener.onAskForWritePermissionsSuccess(accessToken);
					}
				}

				@Override
				public void onNotAcceptingPermissions() {
					MyLog.w(TAG, "User didn't accept publish permissions");
					if (listener != null) {
						listener.onNotAcceptingWritePermissions();
					}
				}

				@Override
				public void onThinking() {
					MyLog.i(TAG, "Thinking...");
				}

				@Override
				public void onException(Throwable throwable) {
					MyLog.e(TAG, "Bad thing happened " + throwable);
					if (listener != null) {
						listener.onAskForWritePermissionsFail("error");
					}
				}

				@Override
				public void onFail(String reason) {
					MyLog.w(TAG, reason);
					if (listener != null) {
						listener.onAskForWritePermissionsFail(reason);
					}
				}

			};
			mSimpleFacebook.requestPublish(onPermissionListener);
		}
	}

	public static void logout(Activity activity,
			SimpleFacebook mSimpleFacebook, final FacebookManagerListener listener) {
		MyLog.d(TAG, "logout");
		isUnloging = true;
		SimpleFacebook.OnLogoutListener onLogoutListener = new SimpleFacebook.OnLogoutListener() {

			// Both failure paths call onLogoutFail without a reason, so the listener cannot tell a
			// failure from an exception.
			@Override
			public void onFail(String reason) {
				MyLog.w(TAG, "Failed to login");
				if (listener != null) {
					listener.onLogoutFail();
				}
			}

			@Override
			public void onException(Throwable throwable) {
				MyLog.e(TAG, "Bad thing happened " + throwable);
				if (listener != null) {
					listener.onLogoutFail();
				}
			}

			@Override
			public void onThinking() {
				MyLog.d(TAG, "onThinking");
			}

			@Override
			public void onLogout() {
				MyLog.d(TAG, "onLogout");
				if (listener != null) {
					listener.onLogoutSuccess();
				}
			}

		};

		mSimpleFacebook.logout(onLogoutListener);
	}

}
