package com.weltavex.polarity.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Rectangle;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.timerush.TimeRushMode;
import com.weltavex.polarity.timerush.TimeRushScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Field;

import static com.weltavex.polarity.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 11: a best score past a threshold raises the ability level at the end of a run, and the
 * next round opens with the panel that explains the new trick; and the thresholds themselves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AbilityUnlockTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences("com.weltavex.polarity.prefs");
	}

	/** The world point at the middle of a button held in a private field of a screen. */
	private static float[] buttonCenter(Class<?> owner, Object screen, String name) throws Exception {
		Field button = owner.getDeclaredField(name);
		button.setAccessible(true);
		Field bounds = MagnetBase.class.getDeclaredField("bounds");
		bounds.setAccessible(true);
		return call(() -> {
			Rectangle r = (Rectangle) bounds.get(button.get(screen));
			return new float[] {r.x + r.width / 2, r.y + r.height / 2};
		});
	}

	/** PumpingGame's panel state, read on the render thread: 2 while the panel is up and waits for the player. */
	private static byte panelState() {
		try {
			Field state = PumpingGame.class.getDeclaredField("state");
			state.setAccessible(true);
			return state.getByte(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@Order(1)
	void aTimeRushBestOfOneMinuteOpensTheNextRoundWithTheNewTrick() throws Exception {
		// Time Rush unlocked with magnets, as in TimeRushTest.
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		drag(7, 9, 2, 9, 10);
		waitFor(() -> GameFlow.current == TimeRushMode.instance && TimeRushScreen.instance.getState() == 2, 10);
		run(() -> GamePrefs.addTotal(150));
		float[] magnet = buttonCenter(TimeRushScreen.class, TimeRushScreen.instance, "magnetButton");
		tap(magnet[0], magnet[1]);
		waitFor(() -> TimeRushMode.instance.startTime == 0 && InputManager.instance.listener == PlayfieldTouchHandler.instance, 10);

		// The best a one-minute run saves when it ends.
		run(() -> GamePrefs.saveBestDistance(60000));
		assertEquals((byte) 0, call(() -> PumpingGame.level));
		float[] play = buttonCenter(TimeRushScreen.class, TimeRushScreen.instance, "playButton");
		tap(play[0], play[1]);
		// The first round opens with the tutorial's "tap to switch polarity"; the clock waits for the tap.
		waitFor(() -> GameFlow.getStage() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 15);
		tap(4.5f, 7.5f);
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 120);
		assertEquals((byte) 1, call(() -> PumpingGame.level));
		assertEquals(1, call(() -> prefs().getInteger("KI08ofX", -9)));
		assertTrue(call(() -> prefs().getInteger("mrX10a1q", -9) > 0));

		float[] replay = buttonCenter(ResultScreen.class, ResultScreen.instance, "replayButton");
		tap(replay[0], replay[1]);
		waitFor(() -> GameFlow.getStage() == 2, 15);
		waitFor(() -> panelState() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 10);
		tap(4.5f, 7.5f);
		assertNotEquals((byte) 2, call(AbilityUnlockTest::panelState));
		assertFalse(call(() -> PumpingGame.active));
		assertTrue(call(() -> prefs().getInteger("mrX10a1q", 9) < 0));
		assertEquals((byte) 2, call(GameFlow::getStage));
	}

	@Test
	@Order(2)
	void eachThresholdRaisesTheLevelOnceAndMarksThePanelPending() throws Exception {
		long[] endlessBest = {75, 300, 700, 1500};
		long[] timeRushBestSeconds = {60, 180, 420, 600};
		String failure = call(() -> {
			try {
				for (byte level = 0; level < 4; level++) {
					for (int mode = 0; mode < 2; mode++) {
						String where = "level " + level + (mode == 0 ? " by Endless" : " by Time Rush");
						PumpingGame.level = level;
						GamePrefs.saveActive(false);
						EndlessMode.instance.particles.lastStamp = endlessBest[level] - 1;
						TimeRushMode.instance.particles.lastStamp = timeRushBestSeconds[level] * 1000 - 1;
						PumpingGame.checkProgress();
						assertEquals(level, PumpingGame.level, where + ", just below");
						assertFalse(PumpingGame.active, where + ", just below");

						if (mode == 0) EndlessMode.instance.particles.lastStamp = endlessBest[level];
						else TimeRushMode.instance.particles.lastStamp = timeRushBestSeconds[level] * 1000;
						PumpingGame.checkProgress();
						assertEquals(level + 1, PumpingGame.level, where);
						assertEquals(level + 1, prefs().getInteger("KI08ofX", -9), where);
						assertTrue(PumpingGame.active, where);
						assertTrue(prefs().getInteger("mrX10a1q", -9) > 0, where);

						PumpingGame.checkProgress();
						assertEquals(level + 1, PumpingGame.level, where + ", asked again");
					}
				}
				EndlessMode.instance.particles.lastStamp = 100000;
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
