package com.meldatia.classes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.meldatia.MyApplication;

/**
 * Places the play stamp at the bottom-right corner of the part of the displayed image that is on
 * screen: the translation point is that corner less the stamp's size, and the translation width
 * and height are the stamp's size, so point + translation is the corner itself. The screen's
 * sides are taken from MyApplication.screenWidth/screenHeight, the longer one running along the
 * orientation the activity was in when this object was made (those statics are not refreshed on
 * rotation).
 */
public class CoordsClass {

	private int stampWidth;
	private int stampHeight;
	private boolean isPortrait;

	public CoordsClass(int stampWidth, int stampHeight, boolean isPortrait) {
		this.stampWidth = stampWidth;
		this.stampHeight = stampHeight;
		this.isPortrait = isPortrait;
	}

	/**
	 * For example, on a 1080x1920 portrait screen a display rect (-200, 300, 1280, 1400) is
	 * visible up to (1080, 1400), which with a 100x100 stamp gives (980, 1300).
	 */
	public PointF getTranslationPoint(RectF displayRect) {
		int longSide = Math.max(MyApplication.screenWidth, MyApplication.screenHeight);
		int shortSide = Math.min(MyApplication.screenWidth, MyApplication.screenHeight);
		float screenWidth = isPortrait ? shortSide : longSide;
		float screenHeight = isPortrait ? longSide : shortSide;
		float right = Math.max(0, Math.min(displayRect.right, screenWidth));
		float bottom = Math.max(0, Math.min(displayRect.bottom, screenHeight));
		return new PointF(right - stampWidth, bottom - stampHeight);
	}

	public int getTranslationWidth() {
		return stampWidth;
	}

	public int getTranslationHeight() {
		return stampHeight;
	}
}
