/*
 * Lets a test thread drive the running game. launch starts the desktop launcher on a daemon thread
 * named "game" and waits for the splash to finish. call and run hand each step to the render
 * thread and block until it has run. The input helpers convert world coordinates to pixels and
 * feed InputManager directly, pausing between events so frames can pass. Reading game state
 * through call means a test sees it between frames rather than while the render loop is changing
 * it.
 */
package com.weltavex.polarity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.desktop.DesktopLauncher;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.input.InputManager;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as the desktop launcher does, in a home folder of its own (preferences and
 * screenshots go there), and plays it from the test thread: every step runs on the render thread,
 * touches and keys go through InputManager, in world units.
 */
public class GameDriver {
	public static void launch() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("polarity").toString());
		Thread game = new Thread(() -> DesktopLauncher.main(new String[0]), "game");
		game.setDaemon(true);
		game.start();
		// Polls for up to 400 × 50 ms = 20 s until the game thread has set Gdx.app and the screen
		// instance; call needs Gdx.app to post anything.
		for (int i = 0; i < 400 && (Gdx.app == null || GameScreen.instance == null); i++) Thread.sleep(50);
		waitFor(SplashScreen::isFinished, 30);
	}

	/**
	 * Any exception from the step, a 20 s timeout or an interruption becomes an AssertionError
	 * that wraps it, so a failure on the render thread fails the test.
	 */
	public static <T> T call(Callable<T> step) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(step.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void run(Runnable step) {
		call(() -> {
			step.run();
			return null;
		});
	}

	/** Waits until the condition, checked on the render thread, holds; fails after the given seconds. */
	public static void waitFor(BooleanSupplier condition, float seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// The condition is evaluated inside call on every poll, so it never reads game state from
		// the test thread.
		while (!call(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
			Thread.sleep(30);
		}
	}

	public static void pause(float seconds) throws InterruptedException {
		Thread.sleep((long) (seconds * 1000));
		// The empty step returns only after the render thread has processed its posted runnables,
		// so the pause ends on a frame boundary.
		run(() -> {});
	}

	private static int[] screen(float x, float y) {
		Vector2 point = ClipStack.viewport.project(new Vector2(x, y));
		// project returns pixels with y counted up from the bottom, while touch events count y
		// down from the top. In an 800-pixel-high window, a projected y of 100 becomes 700.
		return new int[] {(int) point.x, Gdx.graphics.getHeight() - (int) point.y};
	}

	public static void tap(float x, float y) throws InterruptedException {
		int[] at = screen(x, y);
		run(() -> InputManager.instance.touchDown(at[0], at[1], 0, 0));
		pause(0.1f);
		run(() -> InputManager.instance.touchUp(at[0], at[1], 0, 0));
		pause(0.3f);
	}

	/** A finger moved from one point to another in the given number of frames. */
	public static void drag(float x1, float y1, float x2, float y2, int steps) throws InterruptedException {
		int[] from = screen(x1, y1), to = screen(x2, y2);
		run(() -> InputManager.instance.touchDown(from[0], from[1], 0, 0));
		for (int i = 1; i <= steps; i++) {
			// Integer interpolation along the line: from x 100 to x 200 in 10 steps, step 3 gives
			// 130, and the last step lands exactly on the end point.
			int x = from[0] + (to[0] - from[0]) * i / steps, y = from[1] + (to[1] - from[1]) * i / steps;
			pause(0.02f);
			run(() -> InputManager.instance.touchDragged(x, y, 0));
		}
		run(() -> InputManager.instance.touchUp(to[0], to[1], 0, 0));
		pause(0.3f);
	}

	public static void key(int keycode) throws InterruptedException {
		run(() -> InputManager.instance.keyDown(keycode));
		run(() -> InputManager.instance.keyUp(keycode));
		pause(0.2f);
	}
}
