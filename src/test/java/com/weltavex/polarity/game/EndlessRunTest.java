/*
 * Plays Endless runs through the live game loop, steering only with taps that flip the poles. It
 * checks the stage order, that the fifth miss ends the run, how hits score and misses cost lives,
 * and that a comment never fills two slots. The tests are ordered and share one launched game: the
 * second starts from the results screen the first leaves, and the third uses the lanes left
 * behind. The static helpers are imported by MagnetsTest and ResultsTest to start and play their
 * own runs.
 */
package com.weltavex.polarity.game;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.endless.EndlessPlayScreen;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.text.CommentManager;
import com.weltavex.polarity.text.FloatingText;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.ArrayList;
import java.util.List;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.field;
import static com.weltavex.polarity.MenuHelper.preferences;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Play on the Endless page starts a run with 5 lives that the fifth miss ends, then the
 * results. The rule test checks scoring and lives ball by ball.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndlessRunTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	/** Taps the centre of a button the screen keeps in a private field. */
	static void tapButton(Object screen, String field) throws Exception {
		// getDeclaredField searches only the runtime class itself, so a button held in a
		// superclass field would throw NoSuchFieldException.
		java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		MagnetSprite button = (MagnetSprite) f.get(screen);
		float[] at = call(() -> new float[] {button.getCenterX(), button.getCenterY()});
		tap(at[0], at[1]);
	}

	static void tapPlayOnTheEndlessPage() throws Exception {
		// All three conditions must hold, so the tap lands on the Endless page's play button and
		// not while the menu is still coming in or on another page.
		waitFor(() -> MainMenuPanel.instance.getState() == 2 && com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2
				&& GameFlow.current == EndlessMode.instance, 20);
		tapButton(EndlessPlayScreen.instance, "playButton");
	}

	/**
	 * Balls are in play and every one flies to the pole of another colour (the one its polarity is
	 * drawn to), so a flip helps them all; balls that want opposite flips are left to their poles.
	 */
	static boolean everyBallInPlayHeadsForTheWrongPole() {
		GameWorld world = GameWorld.INSTANCE;
		boolean any = false;
		for (MagicBall ball : world.lanes) {
			// Balls not in phase 2, and balls whose target element is 10, are skipped: they
			// neither block a flip nor make one worth doing.
			if (ball.getPhase() != 2 || ball.target.element == 10) continue;
			// The goal is the pole whose polarity differs from the target's. If north shares the
			// target's polarity the ball goes south. A goal whose variant already equals the
			// target element means that ball heads for the right pole, so no flip is wanted.
			Pole goal = world.northPole.polarity == ball.target.polarity ? world.southPole : world.northPole;
			if (goal.variant == ball.target.element) return false;
			any = true;
		}
		// Returns false when no ball qualified, so playRound never taps with nothing in play.
		return any;
	}

	/**
	 * Plays a round the way a player does: dismisses the first-play tutorial, then taps empty space
	 * to flip the poles whenever every ball heads for a pole of another colour, until the given number
	 * of hits (then lets the balls miss). Each poll is handed to the observer; returns when the
	 * round has left play (stage 4 or later).
	 */
	static void playRound(int hits, Runnable observer) throws Exception {
		waitFor(() -> GameFlow.getStage() == 2, 30);
		if (!call(() -> Tutorial.finished)) {
			// The one-second wait comes before the tap that dismisses the tutorial; the tap is
			// then followed by a wait for Tutorial.finished.
			pause(1);
			tap(GameConstants.halfWidth, 12);
			waitFor(() -> Tutorial.finished, 10);
		}
		// A four-minute wall-clock bound makes a stuck round fail the assertion instead of hanging
		// the suite.
		long end = System.currentTimeMillis() + 240_000;
		// Only stages 1 and 2 count as the round; any other stage ends the loop.
		while (call(() -> GameFlow.getStage() == 2 || GameFlow.getStage() == 1)) {
			assertTrue(System.currentTimeMillis() < end, "the round never ended");
			run(observer);
			// Flips only until comboCount reaches the hit target. With hits 3, the fourth ball
			// onward is never helped and flies to the wrong pole, so misses pile up until the run
			// ends.
			if (call(() -> MagicBall.comboCount < hits && everyBallInPlayHeadsForTheWrongPole())) tap(GameConstants.halfWidth, 11);
			else pause(0.03f);
		}
		// One last observer call lets it see the stage the round left play for.
		run(observer);
	}

	@Test
	@Order(1)
	void playStartsARunWithFiveLivesThatTheFifthMissEnds() throws Exception {
		tapPlayOnTheEndlessPage();
		waitFor(() -> GameFlow.getStage() == 1, 10);
		assertEquals(0, call(() -> MagicBall.missCount));
		assertEquals(0L, call(() -> ParticlePool.tickCount));
		// The list starts with stage 1, already reached, and the observer appends only changes.
		// Expecting exactly 1, 2, 4 therefore rules out any other stage in between.
		List<Byte> stages = new ArrayList<>(List.of((byte) 1));
		playRound(3, () -> {
			byte stage = GameFlow.getStage();
			if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) stages.add(stage);
		});
		assertEquals(List.of((byte) 1, (byte) 2, (byte) 4), stages);
		assertEquals(5, call(() -> MagicBall.missCount));
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 30);
		long score = call(() -> ParticlePool.tickCount);
		assertTrue(score > 0, "no ball scored in the whole run");
		// After one run the preference read here is expected to be exactly 1.
		assertEquals(1L, call(() -> preferences().getLong("40xx91dD")), "the run is counted");
	}

	@Test
	@Order(2)
	void eachHitScoresAndEachMissCostsALifeUntilTheFifth() throws Exception {
		// Starts from the results screen that the first test ends on; Back returns to the menu for
		// the next Play tap.
		waitFor(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2, 60);
		key(com.badlogic.gdx.Input.Keys.BACK);
		tapPlayOnTheEndlessPage();
		waitFor(() -> GameFlow.getStage() == 1, 10);
		// Holds the hits and misses seen at the previous poll, starting at zero like a fresh run.
		int[] last = {0, 0};
		List<String> faults = new ArrayList<>();
		playRound(6, () -> {
			int hits = MagicBall.comboCount, misses = MagicBall.missCount;
			// A hit may give a life back (from ring level 2 on); a miss alone takes exactly one.
			if (hits == last[0] && misses != last[1] && misses != last[1] + 1) faults.add("a miss took " + (misses - last[1]) + " lives");
			if (GameFlow.getStage() == 2 && misses >= 5) faults.add("still playing after the fifth miss");
			if (GameFlow.getStage() == 4 && misses != 5) faults.add("the run ended after " + misses + " misses");
			last[0] = hits;
			last[1] = misses;
		});
		assertEquals(List.of(), faults);
		waitFor(() -> GameFlow.getStage() == 0, 30);
		assertTrue(last[0] > 0, "no ball scored in the whole run");
		// The final score must be at least the last combo count observed, so each hit gave at
		// least one point.
		assertTrue(call(() -> ParticlePool.tickCount) >= last[0], "each hit scores at least a point");
	}

	/** Spawns comments over the ball until the given number are showing. */
	static void showComments(MagicBall ball, int count) {
		// The loop is bounded only by activeCount reaching count.
		while ((Byte) field(CommentManager.class, "activeCount") < count) {
			// These fields are set again before every trySpawn, so each attempt sees the same ball
			// state.
			ball.elapsed = 1;
			ball.flightTime = 7;
			ball.lastCommentKind = 0;
			CommentManager.trySpawn(ball);
		}
	}

	static void playOutComments() {
		while (!CommentManager.isIdle()) CommentManager.update();
	}

	@Test
	@Order(3)
	void aCommentShownAgainTakesOneSlot() throws Exception {
		// The whole check runs inside one call, so no game frame runs between spawning, updating
		// and comparing.
		String fault = call(() -> {
			FloatingText[] slots = (FloatingText[]) field(CommentManager.class, "active");
			MagicBall ball = GameWorld.INSTANCE.lanes[0];
			// A fixed frame time lets each CommentManager.update call in playOutComments advance
			// the comments.
			GameConstants.frameTime = 1 / 60f;
			// 300 rounds, because the third comment only sometimes repeats one of the first two.
			for (int round = 0; round < 300; round++) {
				// Two comments at once, both played out, then one more, which may be one of those two.
				showComments(ball, 2);
				playOutComments();
				showComments(ball, 1);
				// This compares identity: the same FloatingText object in both slots means one
				// comment holds two slots.
				if (slots[0] == slots[1]) return "one comment in both slots";
				playOutComments();
			}
			return null;
		});
		assertNull(fault);
	}
}
