/*
 * Starts the game in a portrait 480 by 800 window, which gives a world 9 units wide. It passes
 * GameScreen the share and rewarded-ad stubs, an Action whose run does nothing and whose matches
 * reports whether external storage is available, and an empty callback.
 */
package com.weltavex.polarity.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.Action;
import com.weltavex.polarity.stubs.RewardedAdStub;
import com.weltavex.polarity.stubs.ShareStub;

/**
 * Desktop start: a portrait 480x800 window running the game.
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Polarity");
		config.setWindowedMode(480, 800);
		Action preloader = new Action() {
			@Override
			public void run() {
			}

			// Only asked for screenshot capture (1503750927): the PNG is written to external storage.
			@Override
			public boolean matches(int... values) {
				return Gdx.files.isExternalStorageAvailable();
			}
		};
		// Lwjgl3Application runs the render loop on the calling thread and returns only when the
		// application ends; the test helpers join that thread to know the game has quit.
		new Lwjgl3Application(new GameScreen(new ShareStub(), null, new RewardedAdStub(), preloader, () -> {}, null), config);
	}
}
