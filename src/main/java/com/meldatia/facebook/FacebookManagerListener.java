/*
 * Callbacks through which FacebookManager reports the outcome of its login, publish-permission and
 * logout flows, one method per result.
 */
package com.meldatia.facebook;

public interface FacebookManagerListener {
	public void onLoginSucces();

	public void onLoginFail(String reason);

	public void onNotAcceptingReadPermissions();

	public void onAskForWritePermissionsSuccess(String accessToken);

	public void onAskForWritePermissionsFail(String reason);

	public void onNotAcceptingWritePermissions();

	public void onLogoutSuccess();

	public void onLogoutFail();
}
