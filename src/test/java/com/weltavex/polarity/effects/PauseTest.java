/*
 * Launches the game, starts an Endless round, dismisses the tutorial and waits for full speed,
 * then runs four ordered tests against that one round. The overlay check requires stage 3, both
 * panels fully shown and a frame time of 0. The easing test samples the time scale once per frame
 * from a runnable that reposts itself. Each test starts from where the previous one left off,
 * either paused or playing.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PlayState;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.ArrayList;
import java.util.List;

import static com.weltavex.polarity.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Pause a running Endless round (a swipe beside a pole, Back/Esc, the window losing focus),
 * resume it with a sideways swipe of the overlay, quit it to the main menu with Back twice; and the
 * time-scale easing that play resumes with.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseTest {
	@BeforeAll
	static void startARound() throws Exception {
		launch();
		// Both the menu panel and the magnet page must be fully shown before the Play tap can
		// land.
		waitFor(() -> MainMenuPanel.instance.getState() == 2 && com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 10);
		// The Play button of the Endless page (the start page) sits in the middle, 4.5 units up.
		tap(GameConstants.halfWidth, 4.5f);
		// The first round shows the tutorial; a tap once it takes touches dismisses it.
		waitFor(() -> GameFlow.getStage() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 20);
		tap(GameConstants.halfWidth, 7.5f);
		waitFor(() -> Tutorial.finished && playingAtFullSpeed(), 10);
	}

	/**
	 * Full speed means the time scale is 1. The positive-target check excludes the start, when
	 * both frame times are still 0 and would compare equal.
	 */
	private static boolean playingAtFullSpeed() {
		return GameFlow.getStage() == 2 && GameConstants.targetFrameTime > 0 && GameConstants.frameTime == GameConstants.targetFrameTime;
	}

	private static boolean pauseOverlayShown() {
		// A frame time of 0 means play is frozen while the overlay is up.
		return GameFlow.getStage() == 3 && PlayState.instance.getState() == 2 && MainMenuPanel.instance.getState() == 2
				&& GameConstants.frameTime == 0;
	}

	@Test
	@Order(1)
	void swipeBesideAPolePausesAndASidewaysSwipeResumes() throws Exception {
		// Upwards from beside the south pole (base at 0.575): the overlay comes in from below.
		drag(GameConstants.halfWidth, 0.4f, GameConstants.halfWidth, 3f, 10);
		waitFor(PauseTest::pauseOverlayShown, 10);

		// A rightward swipe that ends half a unit past the right edge dismisses the overlay and
		// resumes the round.
		drag(GameConstants.halfWidth, 7.5f, GameConstants.screenWidth + 0.5f, 7.5f, 15);
		waitFor(() -> PlayState.instance.getState() == -1 && MainMenuPanel.instance.getState() == -1, 10);
		assertEquals((byte) 2, call(GameFlow::getStage));
		waitFor(PauseTest::playingAtFullSpeed, 10);
	}

	@Test
	@Order(2)
	void playEasesBackFromZeroToExactlyOneOverOneSecondAndANegativeTargetStopsAtZero() throws Exception {
		key(Input.Keys.ESCAPE);
		waitFor(PauseTest::pauseOverlayShown, 10);

		// One sample a frame, taken before the frame renders: the time scale (frameTime /
		// targetFrameTime) and the targetFrameTime of the frame just drawn, starting with the first
		// frame after the one in which the overlay left and called prepareScene.
		List<float[]> samples = new ArrayList<>();
		// Element 0 keeps the sampler alive; element 1 switches recording on once PlayState
		// reports -1, meaning the overlay has gone.
		boolean[] sampling = {true, false};
		Runnable sampler = new Runnable() {
			@Override
			public void run() {
				if (!sampling[0]) return;
				if (sampling[1]) {
					samples.add(new float[] {GameConstants.frameTime / GameConstants.targetFrameTime, GameConstants.targetFrameTime});
				} else if (PlayState.instance.getState() == -1) {
					sampling[1] = true;
				}
				// Reposting from inside a posted runnable makes the sampler run again on the next
				// frame, which gives one sample per frame.
				Gdx.app.postRunnable(this);
			}
		};
		run(() -> Gdx.app.postRunnable(sampler));
		// This time the swipe goes left, past the left edge.
		drag(GameConstants.halfWidth, 7.5f, -0.5f, 7.5f, 15);
		waitFor(() -> samples.size() > 0 && samples.get(samples.size() - 1)[0] == 1f, 10);
		// Stopped on the render thread, so the list is no longer growing while it is checked.
		run(() -> sampling[0] = false);

		float elapsed = 0, previous = 0;
		int last = 0;
		while (samples.get(last)[0] != 1f) last++;
		for (int i = 0; i < last; i++) {
			float scale = samples.get(i)[0];
			// The scale must never drop and must stay below 1 until the final frame.
			assertTrue(scale >= previous && scale < 1f, "eases up: " + scale + " after " + previous);
			previous = scale;
			elapsed += samples.get(i)[1];
		}
		assertTrue(last > 2, "several easing frames");
		// The easing frames total less than one second, and adding the frame that reaches 1 passes
		// it. At about 16.7 ms a frame that is roughly 60 easing frames.
		assertTrue(elapsed < 1f && elapsed + samples.get(last)[1] >= 1f, "1 s of frames: " + elapsed);

		// A negative target must clamp the scale at 0 rather than run time backwards, and it must
		// stay at 0 after the 0.3 s ease.
		run(() -> GameScreen.instance.beginScaleIn(-2f, 0.3f));
		waitFor(() -> GameConstants.frameTime == 0 && GameConstants.targetFrameTime > 0, 5);
		pause(0.3f);
		assertEquals(0f, call(() -> GameConstants.frameTime));
	}

	@Test
	@Order(3)
	void losingFocusPausesToTheOverlay() throws Exception {
		// What LWJGL3 does when the window is iconified: pause() on the render thread, later resume().
		run(GameScreen.instance::pause);
		// pause goes straight to stage 3 and stops the game music.
		assertEquals((byte) 3, call(GameFlow::getStage));
		assertFalse(call(SoundManager.musicTrack3::isPlaying));
		pause(0.5f);
		run(GameScreen.instance::resume);
		waitFor(PauseTest::pauseOverlayShown, 10);
		// After resume, the overlay is shown and the game music plays again.
		assertTrue(call(SoundManager.musicTrack3::isPlaying));
	}

	@Test
	@Order(4)
	void backTwiceOnTheOverlayQuitsToTheMainMenu() throws Exception {
		key(Input.Keys.BACK);
		pause(0.3f);
		// The first Back leaves the round paused.
		assertEquals((byte) 3, call(GameFlow::getStage));
		key(Input.Keys.BACK);
		waitFor(() -> GameFlow.getStage() == 0 && PlayState.instance.getState() == -1
				&& com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 10);
		// On the main menu, the menu track plays and the game track has stopped.
		waitFor(() -> SoundManager.musicTrack2.isPlaying() && !SoundManager.musicTrack3.isPlaying(), 5);
	}
}
