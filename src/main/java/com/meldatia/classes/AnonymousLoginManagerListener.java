/*
 * Callbacks for the outcome of an anonymous login: success or failure.
 */
package com.meldatia.classes;

public interface AnonymousLoginManagerListener {
	public void onAnonymousLoginManagerSuccess();
	public void onAnonymousLoginManagerFailed();
}
