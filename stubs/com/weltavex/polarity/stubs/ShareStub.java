/*
 * Stand-in for the phone's share sheet: the screenshot-share service that the platform launcher
 * hands to GameScreen as shareService. The desktop has no share sheet, so this prints the share message
 * and the path of the screenshot PNG (null when the capture was skipped or failed).
 */
package com.weltavex.polarity.stubs;

import com.weltavex.polarity.endgame.ScreenshotOverlay;

import java.io.File;

public class ShareStub extends ScreenshotOverlay {
	@Override
	public void onScreenshotReady(File file, String message) {
		System.out.println(message + "\n" + file);
	}
}
