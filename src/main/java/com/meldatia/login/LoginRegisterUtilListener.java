package com.meldatia.login;

/**
 * Told on the main thread how a request of LoginRegisterUtil ended; error is the server's error
 * code, 0 when unknown.
 */
public interface LoginRegisterUtilListener {
	public void onASLoginSuccess(String network);
	public void onASLoginFail(String network, int error);
	public void onASLogoutSuccess();
	public void onASLogoutFail();
	public void onASAddSOCSuccess(String network);
	public void onASAddSOCFail(String network, int error);
}
