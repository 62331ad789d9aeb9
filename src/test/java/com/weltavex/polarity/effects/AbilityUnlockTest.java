/*
 * Two ordered tests against one launched game. The first plays a real Time Rush run that ends with
 * a saved best of one minute, then checks that the level rose, that the pending flag was stored,
 * and that the replayed round opens PumpingGame's panel and clears the flag when tapped. The
 * second calls PumpingGame.checkProgress directly with bests set just below and exactly at each
 * threshold, for both modes. The second test depends on the first having left the ability level at
 * 1 and Time Rush unlocked.
 */
package com.weltavex.polarity.effects;

import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.timerush.TimeRushMode;
import com.weltavex.polarity.timerush.TimeRushScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A best score past a threshold raises the ability level at the end of a run, and the
 * next round opens with the panel that explains the new trick; and the thresholds themselves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AbilityUnlockTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	/** PumpingGame's panel state, read on the render thread: 2 while the panel is up and waits for the player. */
	private static byte panelState() {
		// Passing the class reads the static field; the cast unboxes the Byte that reflection
		// returns.
		return (byte) field(PumpingGame.class, "state");
	}

	@Test
	@Order(1)
	void aTimeRushBestOfOneMinuteOpensTheNextRoundWithTheNewTrick() throws Exception {
		// Time Rush unlocked with magnets, as in TimeRushTest.
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		// A right-to-left swipe across the menu moves to the Time Rush page, which the next wait
		// confirms.
		drag(7, 9, 2, 9, 10);
		waitFor(() -> GameFlow.current == TimeRushMode.instance && TimeRushScreen.instance.getState() == 2, 10);
		run(() -> GamePrefs.addTotal(150));
		float[] magnet = centre(field(TimeRushScreen.instance, "magnetButton"));
		tap(magnet[0], magnet[1]);
		waitFor(() -> TimeRushMode.instance.playCount == 0 && InputManager.instance.listener == PlayfieldTouchHandler.instance, 10);

		// The best a one-minute run saves when it ends.
		run(() -> GamePrefs.saveTimeRushBest(60000));
		// The level is still 0 here, so any rise can only come from the end of the run.
		assertEquals((byte) 0, call(() -> PumpingGame.level));
		float[] play = centre(field(TimeRushScreen.instance, "playButton"));
		tap(play[0], play[1]);
		// The first round opens with the tutorial's "tap to switch polarity"; the clock waits for the tap.
		waitFor(() -> GameFlow.getStage() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 15);
		tap(4.5f, 7.5f);
		// After the tutorial tap no more input is sent; the run plays out on its own until the
		// result screen is up, within 120 s.
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 120);
		assertEquals((byte) 1, call(() -> PumpingGame.level));
		assertEquals(1, call(() -> preferences().getInteger("KI08ofX", -9)));
		// The flag key's value is positive while the explanation panel is still owed.
		assertTrue(call(() -> preferences().getInteger("mrX10a1q", -9) > 0));

		float[] replay = centre(field(ResultScreen.instance, "replayButton"));
		tap(replay[0], replay[1]);
		waitFor(() -> GameFlow.getStage() == 2, 15);
		// On the replayed round, the panel must be waiting and the menu touch handler must be
		// taking touches before the tap is sent.
		waitFor(() -> panelState() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 10);
		tap(4.5f, 7.5f);
		assertNotEquals((byte) 2, call(AbilityUnlockTest::panelState));
		assertFalse(call(() -> PumpingGame.active));
		// Closing the panel stores a negative value under the flag key and leaves the round
		// running at stage 2.
		assertTrue(call(() -> preferences().getInteger("mrX10a1q", 9) < 0));
		assertEquals((byte) 2, call(GameFlow::getStage));
	}

	@Test
	@Order(2)
	void eachThresholdRaisesTheLevelOnceAndMarksThePanelPending() throws Exception {
		// The thresholds by level. For example, level 2 needs an Endless best of 700, or a Time
		// Rush best of 420 s, stored as 420000 ms.
		long[] endlessBest = {75, 300, 700, 1500};
		long[] timeRushBestSeconds = {60, 180, 420, 600};
		// The whole loop runs in one render-thread step, so no frame can change state between
		// checks. An assertion failure is returned as its message, which makes assertNull report
		// the exact failing case.
		String failure = call(() -> {
			try {
				for (byte level = 0; level < 4; level++) {
					for (int mode = 0; mode < 2; mode++) {
						String where = "level " + level + (mode == 0 ? " by Endless" : " by Time Rush");
						PumpingGame.level = level;
						// Clears the pending flag so that each case starts from not active.
						GamePrefs.saveActive(false);
						EndlessMode.instance.particles.savedBest = endlessBest[level] - 1;
						TimeRushMode.instance.particles.savedBest = timeRushBestSeconds[level] * 1000 - 1;
						// One below both thresholds leaves the level unchanged.
						PumpingGame.checkProgress();
						assertEquals(level, PumpingGame.level, where + ", just below");
						assertFalse(PumpingGame.active, where + ", just below");

						// Only one mode reaches its threshold, exactly, which shows that either
						// mode alone is enough and that the threshold counts.
						if (mode == 0) EndlessMode.instance.particles.savedBest = endlessBest[level];
						else TimeRushMode.instance.particles.savedBest = timeRushBestSeconds[level] * 1000;
						PumpingGame.checkProgress();
						assertEquals(level + 1, PumpingGame.level, where);
						assertEquals(level + 1, preferences().getInteger("KI08ofX", -9), where);
						assertTrue(PumpingGame.active, where);
						assertTrue(preferences().getInteger("mrX10a1q", -9) > 0, where);

						// The same bests now lie below the next level's thresholds, so the level
						// rises only once.
						PumpingGame.checkProgress();
						assertEquals(level + 1, PumpingGame.level, where + ", asked again");
					}
				}
				// A best far above every threshold still leaves the level at 4.
				EndlessMode.instance.particles.savedBest = 100000;
				PumpingGame.checkProgress();
				assertEquals(4, PumpingGame.level, "level 4 is the last");
				return null;
			} catch (AssertionError e) {
				return e.getMessage();
			}
		});
		assertNull(failure);
	}
}
