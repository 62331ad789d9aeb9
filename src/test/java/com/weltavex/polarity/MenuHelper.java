/*
 * Test helpers built on GameDriver. They read the game's preferences, read private or static
 * fields by reflection, tap the centre of a button's bounds, and stop and restart the game the way
 * a player would, by pressing Back on the main menu and then relaunching.
 */
package com.weltavex.polarity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Rectangle;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.input.InputManager;

import java.lang.reflect.Field;

import static com.weltavex.polarity.GameDriver.*;

/**
 * For the menu tests: finds where a button is, ends the game the way a player does (Back twice on the
 * main menu) and starts it again as the launcher does. The next start reads the same preferences,
 * since the desktop backend fixes its home folder at the first start of the JVM.
 */
public class MenuHelper {
	public static Preferences preferences() {
		return Gdx.app.getPreferences("com.weltavex.polarity.prefs");
	}

	/** The value of a field, also a private or inherited one. */
	public static Object field(Object owner, String name) {
		// A Class owner means a static field, read with a null receiver. Otherwise the search
		// starts at the runtime class and walks up the superclasses, so a field declared in a
		// subclass hides one of the same name further up.
		for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The centre of a button's touch area, in world units. */
	public static float[] centre(Object button) {
		// The bounds are copied on the render thread, so the centre is computed from one
		// consistent snapshot.
		Rectangle bounds = call(() -> new Rectangle((Rectangle) field(button, "bounds")));
		return new float[] {bounds.x + bounds.width / 2, bounds.y + bounds.height / 2};
	}

	public static void tapButton(Object button) throws InterruptedException {
		float[] at = centre(button);
		tap(at[0], at[1]);
	}

	public static Thread gameThread() {
		// Finds the thread by the name launch gives it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("game")) return thread;
		throw new AssertionError("no game thread");
	}

	/** Back twice on the main menu; returns when the game has ended. */
	public static void exitWithBack() throws InterruptedException {
		Thread game = gameThread();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		key(Input.Keys.BACK);
		// The second Back ends the application loop, so its key-up would never run.
		run(() -> InputManager.instance.keyDown(Input.Keys.BACK));
		// Waits up to 30 s for the game thread to leave Lwjgl3Application.
		game.join(30000);
		if (game.isAlive()) throw new AssertionError("the game still runs after Back twice");
	}

	/** Starts the game again, up to the main menu. */
	public static void startAgain() throws Exception {
		// Clearing both fields makes launch wait for the new instances instead of finding the old
		// ones at once.
		Gdx.app = null;
		GameScreen.instance = null;
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
	}
}
