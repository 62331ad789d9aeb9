/*
 * Checks the results screen after a live Endless run and its replay, then drives the best-score
 * rules directly through endRun with forced scores. The tests are ordered: the second reads the
 * Endless best that the first one saves. Both share one launched game and its preferences.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.Input;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.endless.ScoreCounter;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.timerush.TimeAttackMode;
import com.weltavex.polarity.timerush.TimeRushMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.preferences;
import static com.weltavex.polarity.game.EndlessRunTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The results of a run (mode, score, new best), Replay and Back; then the best score kept
 * per mode with its new-best and near-miss messages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResultsTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	@Order(1)
	void resultsShowTheNewBestAndReplayPlaysTheModeAgainAndBackLeaves() throws Exception {
		tapPlayOnTheEndlessPage();
		playRound(3, () -> {});
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 30);
		long score = call(() -> ParticlePool.tickCount);
		assertTrue(score > 0, "no ball scored in the whole run");
		ResultScreen results = ResultScreen.instance;
		assertEquals("Endless", call(() -> results.overlay.getFullText()));
		// The score view shows the label and the run's score on two lines.
		assertEquals("Score\n" + score, call(() -> results.scoreView.getFullText()));
		assertTrue(call(() -> results.effects.contains(results.playerView, true)), "no best message shown");
		assertEquals("New high score!", call(() -> results.playerView.getFullText()));
		// The first finished run's score is also the saved best, which is why "New high score!" is
		// expected.
		assertEquals(score, call(() -> preferences().getLong("rpOT81Ah")), "the new best is saved");

		tapButton(results, "replayButton");
		waitFor(() -> GameFlow.getStage() == 1, 10);
		assertSame(EndlessMode.instance, GameFlow.current);
		// A replay starts again from zero points.
		assertEquals(0L, call(() -> ParticlePool.tickCount), "the replay starts from nothing");
		// The first run plus the replay make the count read here 2.
		assertEquals(2L, call(() -> preferences().getLong("40xx91dD")), "the replay is a new run");
		playRound(3, () -> {});
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 30);

		key(Input.Keys.BACK);
		waitFor(() -> com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 10);
		// State -1 is what this test expects once the results screen has been left.
		assertEquals((byte) -1, call(() -> results.getState()));
		assertEquals((byte) 0, call(GameFlow::getStage));
	}

	/** Ends a run of the given mode with the given score, as the game over does. */
	private static byte endRun(GameFlow mode, long score) {
		// Everything runs in one call, so no frame sees the forced mode or score. resetFlow runs
		// the end-of-run logic for the mode made current just before. Endless is then made current
		// again, and the returned phaseIndex is read by the test as 2 for a new best, 1 for a near
		// miss and 0 for neither.
		return call(() -> {
			GameFlow.current = mode;
			ParticlePool.tickCount = score;
			GameFlow.resetFlow();
			GameFlow.current = EndlessMode.instance;
			return mode.phase.phaseIndex;
		});
	}

	@Test
	@Order(2)
	void eachModeKeepsItsOwnBestWithNewBestAndNearMissMessages() throws Exception {
		long best = call(() -> preferences().getLong("rpOT81Ah"));
		// With a saved best of 100: 110 is a new best and becomes the best, 106 is 4 below it and
		// a near miss, and 105 is 5 below it and gives nothing.
		assertEquals((byte) 2, endRun(EndlessMode.instance, best + 10), "a higher score is a new best");
		assertEquals(best + 10, call(() -> preferences().getLong("rpOT81Ah")));
		assertEquals((byte) 1, endRun(EndlessMode.instance, best + 6), "within 5 points of the best is a near miss");
		assertEquals((byte) 0, endRun(EndlessMode.instance, best + 5), "5 points or more below the best is nothing");
		assertEquals(best + 10, call(() -> preferences().getLong("rpOT81Ah")), "a lower score keeps the old best");

		// 26,000 is 4,000 below the Time Rush best of 30,000, within the 5 s the message names, so
		// it is a near miss and the best stays 30,000.
		assertEquals((byte) 2, endRun(TimeRushMode.instance, 30_000), "the first Time Rush time is its best");
		assertEquals((byte) 1, endRun(TimeRushMode.instance, 26_000), "within 5 s of the best time is a near miss");
		assertEquals(30_000L, call(() -> preferences().getLong("gPWq982q")));
		assertEquals(best + 10, call(() -> preferences().getLong("rpOT81Ah")), "Time Rush leaves the Endless best alone");

		run(() -> {
			// The in-memory bests are zeroed before loading, so the later assertions show the
			// values came from preferences.
			ScoreCounter.INSTANCE.savedBest = 0;
			TimeAttackMode.instance.savedBest = 0;
			GamePrefs.loadEndlessBest();
			GamePrefs.loadTimeRushBest();
		});
		assertEquals(best + 10, call(() -> ScoreCounter.INSTANCE.savedBest), "the Endless best after a load");
		assertEquals(30_000L, call(() -> TimeAttackMode.instance.savedBest), "the Time Rush best after a load");
	}
}
