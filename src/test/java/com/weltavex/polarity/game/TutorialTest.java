/*
 * Checks that the first round to reach play freezes under the tutorial: frame time 0 and taps
 * going to MenuTouchHandler. One tap resumes play at full speed and saves a preference flag. A
 * later round plays without the tutorial. The tests are ordered: the second relies on the first
 * having finished the tutorial in the same launched game.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PlayState;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.weltavex.polarity.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** The first round that reaches play freezes under the tutorial until a tap; later rounds do not. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TutorialTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	private static void playEndless() throws Exception {
		// The menu must be fully in at stage 0 before the tap, or the tap would not reach the Play
		// button.
		waitFor(() -> GameFlow.getStage() == 0 && MainMenuPanel.instance.getState() == 2
				&& com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 10);
		// The Play button of the Endless page (the start page) sits in the middle, 4.5 units up.
		tap(GameConstants.halfWidth, 4.5f);
		waitFor(() -> GameFlow.getStage() == 2, 20);
	}

	private static boolean playingAtFullSpeed() {
		// Requiring a target frame time above zero stops a frozen world, where both values are 0,
		// from counting as full speed.
		return GameFlow.getStage() == 2 && GameConstants.targetFrameTime > 0 && GameConstants.frameTime == GameConstants.targetFrameTime;
	}

	private static int tutorialFlag() {
		// Reads 0 when the flag is absent, so the first test expects at most 0 before the tap and
		// above 0 after it.
		return call(() -> Gdx.app.getPreferences("com.weltavex.polarity.prefs").getInteger("0j6b8l4z", 0));
	}

	@Test
	@Order(1)
	void theFirstRoundFreezesUnderTheTutorialUntilATap() throws Exception {
		playEndless();
		// The panel has slid in and takes taps; the world stands still.
		waitFor(() -> InputManager.instance.listener == MenuTouchHandler.instance && GameConstants.frameTime == 0, 10);
		// Checking again after a second shows the freeze lasts, not just for one frame.
		pause(1);
		assertEquals(0f, call(() -> GameConstants.frameTime));
		assertFalse(Tutorial.finished);
		assertTrue(tutorialFlag() <= 0);

		tap(GameConstants.halfWidth, 7.5f);
		waitFor(TutorialTest::playingAtFullSpeed, 10);
		assertTrue(Tutorial.finished);
		assertTrue(tutorialFlag() > 0);
	}

	@Test
	@Order(2)
	void theNextRoundPlaysWithoutIt() throws Exception {
		// Escape during play brings up PlayState; the two Backs then lead back to the menu that
		// playEndless waits for.
		key(Input.Keys.ESCAPE);
		waitFor(() -> PlayState.instance.getState() == 2, 10);
		key(Input.Keys.BACK);
		key(Input.Keys.BACK);
		playEndless();
		// The 1.5 s pause gives the tutorial time to appear if it would, and the game must still
		// be at full speed.
		pause(1.5f);
		assertTrue(call(TutorialTest::playingAtFullSpeed));
	}
}
