/* Stand-in for the camera add-on's CapturingModeSelector (a device library, not served by any
 * registry): open() shows a row of mode buttons in the given container, one for the app's own mode
 * and one for the device camera's mode; each button's text and tag are its mode name. Choosing the
 * app's mode reports onModeSelect, choosing the other reports onModeFinish (that camera takes over). */
package com.sonymobile.camera.addon.capturingmode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class CapturingModeSelector {

	/** The device camera's own mode, offered beside the app's. */
	private static final String DEVICE_CAMERA_MODE = "camera";

	public interface OnModeSelectListener {
		void onModeSelect(String modeName);
	}

	public interface OnModeFinishListener {
		void onModeFinish();
	}

	private final Context mContext;
	private final ViewGroup mContainer;
	private OnModeSelectListener mSelectListener;
	private OnModeFinishListener mFinishListener;
	private LinearLayout mSelectorView;
	private int mUiOrientation = 1;

	public CapturingModeSelector(Context context, ViewGroup container) {
		mContext = context;
		mContainer = container;
	}

	public void setOnModeSelectListener(OnModeSelectListener listener) {
		mSelectListener = listener;
	}

	public void setOnModeFinishListener(OnModeFinishListener listener) {
		mFinishListener = listener;
	}

	public void open(final String modeName) {
		close();
		mSelectorView = new LinearLayout(mContext);
		for (final String mode : new String[] { modeName, DEVICE_CAMERA_MODE }) {
			Button button = new Button(mContext);
			button.setText(mode);
			button.setTag(mode);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode.equals(modeName)) {
						mSelectListener.onModeSelect(mode);
					} else {
						mFinishListener.onModeFinish();
					}
				}
			});
			mSelectorView.addView(button);
		}
		applyOrientation();
		mContainer.addView(mSelectorView);
	}

	public boolean isOpened() {
		return mSelectorView != null;
	}

	public void close() {
		if (mSelectorView != null) {
			mContainer.removeView(mSelectorView);
			mSelectorView = null;
		}
	}

	public void release() {
		close();
		mSelectListener = null;
		mFinishListener = null;
	}

	/** 1: landscape UI (unturned), 2: portrait UI (turned a quarter). */
	public void setUiOrientation(int orientation) {
		mUiOrientation = orientation;
		applyOrientation();
	}

	private void applyOrientation() {
		if (mSelectorView != null) {
			mSelectorView.setRotation(mUiOrientation == 2 ? 90 : 0);
		}
	}
}
