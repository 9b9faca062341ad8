package com.meldatia.classes;

/**
 * Callbacks of SharePicture. onSharePictureFail may arrive on a background thread when resizing
 * fails, and can arrive twice when both uploads fail.
 */
public interface SharePictureListener {
	
	/**
	 * Called at the moment the user taps on the 'Logout' button 
	 * on the share picture view
	 */
	public void onSharePictureLogoutTapped();
	
	/**
	 * Called when the share has started. The user has tap on the shared picture dialog OK button
	 */
	public void onSharePictureStart();
	
	/**
	 * Called when the user taps on the cancel button on the share picture dialog
	 * @param network facebook or twitter, depending on the network that has been canceled
	 */
	public void onSharePictureCancel(String network);
	
	/**
	 * Called when the picture has been successfully shared
	 * @param network
	 */
	public void onSharePictureSuccess(String network);
	
	/**
	 * Called when sharePicture fails
	 * @param network network that has failed
	 * @param errorCode error code reported by the server, or 0 if unknown
	 */
	public void onSharePictureFail(String network, int errorCode);
}
