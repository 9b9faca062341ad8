/*
 * Runs an anonymous sign-in through a lazily created LoginRegisterUtil and reports the outcome to
 * a single registered listener. login starts a request only when none is pending, and the busy
 * flag is cleared again by the success or failure callback. On success it records an analytics
 * event, stores WAS_ANON_USER in shared preferences and drops its context and util, so the next
 * login builds a fresh util. The logout and social-network callbacks are ignored.
 */
package com.meldatia.classes;

import android.app.Activity;
import android.content.Context;

import com.meldatia.login.LoginRegisterUtil;
import com.meldatia.login.LoginRegisterUtilListener;

public class AnonymousLoginManager implements LoginRegisterUtilListener{
	private static AnonymousLoginManager _instance;
	private AnonymousLoginManagerListener listener;
	private LoginRegisterUtil loginRegister;
	private Context context;
	private boolean busy = false;
	
	
	public static AnonymousLoginManager getInstance(){
		if(_instance == null)
			_instance = new AnonymousLoginManager();
		return _instance;
	}
	
	public void login(Activity activity, Context context) {
		if(_instance.loginRegister == null){
			_instance.loginRegister = new LoginRegisterUtil(activity, context, _instance);
		}
		_instance.context = context;
		
		// Logged on every call, even when a request is already pending and none is started.
		Analytics.sendEvent(context, "sign_action", "login", "anon", 50L);
		
		if(!busy){
			// Empty credentials with method "anon"; the result arrives through onASLoginSuccess or
			// onASLoginFail.
			_instance.loginRegister.registerLogin("", "", "", "anon", null, null, null);
			busy = true;
		}
	}
	
	public void setListener(AnonymousLoginManagerListener listener){
		_instance.listener = listener;
	}
	
	public boolean isBusy(){
		return busy;
	}
	
	public void cancelLogin(){
		// The util is gone after a successful login, when there is nothing to cancel.
		if(_instance.loginRegister != null)
			_instance.loginRegister.cancelAnonymousLoginProcess();
	}
	
	/**
	 * Clears the listener and util and forgets the singleton; the next getInstance call creates a
	 * new manager.
	 */
	public void destroyInstance(){
		if(_instance != null){
			_instance.listener = null;
			_instance.loginRegister = null;
			_instance = null;
		}
	}
	
	@Override
	public void onASLoginSuccess(String method) {
		// This manager's own fields: destroyInstance may have dropped _instance meanwhile.
		Analytics.sendEvent(context, "sign_action", "finish_register", "anon", 50L);
		SharedPreferencesManager.getInstance().putBoolean(
				context, "WAS_ANON_USER", true);
		context = null;
		loginRegister = null;
		busy = false;
		if(listener != null)
			listener.onAnonymousLoginManagerSuccess();
	}

	@Override
	public void onASLoginFail(String method, int error) {
		busy = false;
		if(listener != null)
			listener.onAnonymousLoginManagerFailed();
	}

	@Override
	public void onASLogoutSuccess() {
		return;
	}

	@Override
	public void onASLogoutFail() {
		return;
	}

	@Override
	public void onASAddSOCSuccess(String network) {
		return;
	}

	@Override
	public void onASAddSOCFail(String network, int error) {
		return;
	}
}
