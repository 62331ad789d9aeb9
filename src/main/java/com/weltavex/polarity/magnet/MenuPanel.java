package com.weltavex.polarity.magnet;

import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.menu.button.MagnetBase;

/**
 * Panel hooks beyond GameUi: page index, per-pointer drag, indicator button and scroll position.
 */
public abstract class MenuPanel extends GameUi {
	public abstract void setPageIndex(int pageIndex);
	public abstract void drag(byte pointerIndex);
	public abstract MagnetBase createIndicator();
	public abstract float getScrollPosition();
	public abstract int getPageIndex();
	public abstract void onShow();
	public abstract void makeCurrent();
}
