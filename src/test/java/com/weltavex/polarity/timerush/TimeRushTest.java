/*
 * Checks the Time Rush mode of the running game in three ordered tests that share one launched
 * game and its stored preferences. The first unlocks the mode through its menu page, the second
 * plays a run from the page the first leaves open, and the third drives TimeAttackMode's hit, miss
 * and release handlers directly to check the countdown. Each later test relies on the state the
 * earlier one leaves behind, so the @Order values cannot be shuffled.
 */
package com.weltavex.polarity.timerush;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.TransitionManager;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.HudRenderer;
import com.weltavex.polarity.state.ParticlePool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Time Rush is unlocked with 150 magnets, then played until its countdown runs out;
 * and the rules of that countdown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimeRushTest {
	@BeforeAll
	static void start() throws Exception {
		// Launched once for the class, so the singletons and preferences carry over from one test
		// to the next.
		launch();
	}

	/** The countdown as TimeAttackMode shows it, for times under a minute: 9500 ms is "09.50". */
	private static String countdown(long ms) {
		// Seconds are not wrapped into minutes and the milliseconds are truncated: 4321 gives
		// "04.32", and 65000 would give "65.00".
		return String.format("%02d.%02d", ms / 1000, ms % 1000 / 10);
	}

	@Test
	@Order(1)
	void magnetsUnlockTimeRushOnlyWhenThereAreEnough() throws Exception {
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		// Endless is the page shown first; a swipe to the left brings the locked Time Rush page.
		drag(7, 9, 2, 9, 10);
		waitFor(() -> GameFlow.current == TimeRushMode.instance && TimeRushScreen.instance.getState() == 2, 10);
		// A play count of -1 marks the mode as still locked; it reads 0 once the unlock succeeds.
		assertEquals(-1L, call(() -> TimeRushMode.instance.playCount));

		// The magnets of earlier runs, added to the total as each run ends: one short of the price.
		run(() -> GamePrefs.addTotal(149));
		float[] magnet = centre(field(TimeRushScreen.instance, "magnetButton"));
		tap(magnet[0], magnet[1]);
		// Being short is seen only through the panel frame pointing at MagnetSystem's listener;
		// playCount and the stored 149 show nothing was spent.
		Object notEnough = field(MagnetSystem.class, "listener");
		assertSame(notEnough, field(PanelFrame.class, "target"));
		assertEquals(-1L, call(() -> TimeRushMode.instance.playCount));
		// The -9 default makes a missing key fail the check instead of passing as some stored
		// value.
		assertEquals(149L, call(() -> preferences().getLong("l21PdQQ5", -9)));

		// Brings the total to exactly the price of 150.
		run(() -> GamePrefs.addTotal(1));
		// A transition still running when the unlock starts gets its swap and finish first.
		boolean[] ended = new boolean[2];
		run(() -> TransitionManager.startTransition(4.5f, 7.5f, new TransitionManager.Callback() {
			public void start() {}
			public void swap() { ended[0] = true; }
			// ended[1] becomes true only if swap ran before finish.
			public void finish() { ended[1] = ended[0]; }
		}));
		tap(magnet[0], magnet[1]);
		waitFor(() -> TimeRushMode.instance.playCount == 0 && InputManager.instance.listener == PlayfieldTouchHandler.instance, 10);
		assertTrue(ended[1], "the running transition was swapped and finished");
		// All 150 magnets are spent, so the coin count and both stored values drop to 0.
		assertEquals(0L, call(() -> MagnetSystem.coins));
		assertEquals(0L, call(() -> preferences().getLong("l21PdQQ5", -9)));
		assertEquals(0L, call(() -> preferences().getLong("aMM40JJ2", -9)));
	}

	@Test
	@Order(2)
	void playCountsDownFromFifteenSecondsToTheResults() throws Exception {
		// The points of earlier Endless runs: their running total stays apart from Time Rush's.
		run(() -> GamePrefs.addEndlessPoints(40));
		float[] play = centre(field(TimeRushScreen.instance, "playButton"));
		tap(play[0], play[1]);
		waitFor(() -> GameFlow.getStage() == 1, 15);
		assertEquals("15.00", call(() -> ParticlePool.mainMeter.getFullText()));
		// The first round opens with the tutorial's "tap to switch polarity"; the clock waits for the tap.
		waitFor(() -> GameFlow.getStage() == 2 && InputManager.instance.listener == MenuTouchHandler.instance, 15);
		tap(4.5f, 7.5f);
		// Nobody touches the ball after the tutorial tap, so misses drain the clock and the run
		// reaches stage 4 on its own; 120 leaves room for a long run.
		waitFor(() -> GameFlow.getStage() == 4, 120);
		long survived = call(() -> ParticlePool.tickCount);
		assertTrue(survived > 0);

		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 20);
		// The time survived, in ticks, is what gets stored, while the Endless points stay at the
		// 40 added above.
		assertEquals(survived, call(() -> preferences().getLong("gPWq982q", -9)));
		assertEquals(40L, call(() -> preferences().getLong("rpOT81J4", -9)));
		// Minutes and seconds of the ticks: 75300 gives "01 15".
		String clock = String.format("%02d %02d", survived / 60000, survived / 1000 % 60);
		assertTrue(call(() -> ResultScreen.instance.scoreView.getFullText()).endsWith("\n" + clock));
	}

	@Test
	@Order(3)
	void hitsAddMissesTakeAndTheClockStopsAtTheCap() throws Exception {
		// Assertion failures inside are caught and returned as their message, so the assertNull
		// below reports them outside the call.
		String failure = call(() -> {
			TimeAttackMode clock = TimeAttackMode.instance;
			MagicBall.Target target = GameWorld.INSTANCE.lanes[0].target;
			// Stage 1 plays the time changes without running the clock down.
			GameFlow.setStage((byte) 1);
			try {
				clock.onStartParticles();
				HudRenderer.finishRings();
				long expected = 15000;
				assertEquals(countdown(expected), ParticlePool.mainMeter.getFullText());

				clock.onHitParticle(target);
				assertTrue(target.timestamp >= 4000 && target.timestamp <= 5000, "hit at combo level 1: " + target.timestamp);
				// The countdown is checked against this running sum: for example 15000 + 4500 +
				// 5500 - 10000 = 15000.
				expected += target.timestamp;
				release(clock, target);
				assertEquals(countdown(expected), ParticlePool.mainMeter.getFullText());

				HudRenderer.level = 3;
				clock.onHitParticle(target);
				assertTrue(target.timestamp >= 5000 && target.timestamp <= 6000, "hit at combo level 3: " + target.timestamp);
				expected += target.timestamp;
				release(clock, target);
				assertEquals(countdown(expected), ParticlePool.mainMeter.getFullText());

				clock.onMiss(target);
				assertTrue(target.timestamp >= -12000 && target.timestamp <= -8000, "miss: " + target.timestamp);
				expected += target.timestamp;
				release(clock, target);
				assertEquals(countdown(expected), ParticlePool.mainMeter.getFullText());

				// Even at the lowest totals (15000 + 4000 + 5000 - 12000 = 12000), twelve hits of
				// at least 4000 add 48000, which passes 59990, so the meter must stop at its cap.
				for (int hit = 0; hit < 12; hit++) {
					clock.onHitParticle(target);
					release(clock, target);
				}
				assertEquals("59.99", ParticlePool.mainMeter.getFullText());
				return null;
			} catch (AssertionError e) {
				return e.getMessage();
			} finally {
				// The stage is restored even when an assertion has failed, so the game is not left
				// in stage 1.
				GameFlow.restoreStage();
			}
		});
		assertNull(failure);
	}

	/** The ball hands its time to the clock, which shows it once the bump animation is over. */
	private static void release(TimeAttackMode clock, MagicBall.Target target) {
		clock.onRelease(target);
		// Sixty draws of 1/60 s give the bump animation one second to finish before the meter is
		// read.
		for (int frame = 0; frame < 60; frame++) {
			GameConstants.frameTime = 1 / 60f;
			clock.onDraw();
		}
	}
}
