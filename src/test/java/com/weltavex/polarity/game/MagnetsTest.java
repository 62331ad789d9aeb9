/*
 * Plays Endless runs, using EndlessRunTest's helpers, until one collects a magnet. After each run
 * it checks that the number on the results label is added to the saved magnet total and to
 * MagnetSystem.coins. At most four runs are played, each after the first started with the results
 * screen's Replay button.
 */
package com.weltavex.polarity.game;

import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.preferences;
import static com.weltavex.polarity.game.EndlessRunTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** Magnets carried by balls that score are collected, added to the saved total and shown. */
class MagnetsTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	void magnetsCollectedInARunAreSavedAndShownOnTheResults() throws Exception {
		java.lang.reflect.Field field = MagnetSystem.class.getDeclaredField("totalLabel");
		field.setAccessible(true);
		// The field is static, so it is read with a null owner.
		Label shown = (Label) field.get(null);
		tapPlayOnTheEndlessPage();
		long saved = 0, collected = 0;
		// A magnet rides on about every fifth ball; a player who misses them all replays.
		for (int round = 0; round < 4 && collected == 0; round++) {
			if (round > 0) tapButton(ResultScreen.instance, "replayButton");
			playRound(12, () -> {});
			waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 30);
			// The label's full text must be a plain number, or Long.parseLong throws.
			collected = Long.parseLong(call(shown::getFullText));
			long total = call(() -> preferences().getLong("l21PdQQ5"));
			// saved carries the total from earlier rounds, so each round checks only its own
			// addition: for example 0 + 3 = 3, then 3 + 0 = 3.
			assertEquals(saved + collected, total, "the run's magnets are added to the saved total");
			assertEquals(total, call(() -> MagnetSystem.coins));
			saved = total;
		}
		assertTrue(collected > 0, "no magnet collected in four runs");
	}
}
