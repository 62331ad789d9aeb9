/*
 * Tests the Styles page: the layout of 4 columns of 11 cells, flicking a column to a style, buying
 * a locked style with magnets, and the saved per-slot choice showing on balls in play. A last test
 * checks the drag speed InputManager hands on. Before the tests, a right swipe from the start page
 * brings in Styles. The tests are ordered: the first leaves one magnet short of a price, and the
 * second buys a style and starts the Endless play the third keeps replaying. Balls are checked
 * through their private animation field, read by reflection.
 */
package com.weltavex.polarity.magnet;

import com.badlogic.gdx.Gdx;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.element.effect.ElementState;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessPlayScreen;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.state.GameFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.lang.reflect.Field;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.preferences;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Styles page shows 4 columns (element slots) of 11 ball styles; a flicked column spins
 * and snaps, a locked style is bought with magnets, the choice is saved per slot and the balls wear it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StylesTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		// A drag from x 2 to x 7 is a swipe to the right, which brings in Styles from the Endless
		// start page.
		drag(2f, 7f, 7f, 7f, 10);
		waitFor(() -> MagnetMenu.INSTANCE.getState() == 2, 10);
	}

	/** The Styles page cell of a style in a column. */
	static ElementState.Phase cell(int column, int style) {
		// ElementState.states is indexed by column, then style, and getPhase takes the column as a
		// byte to give that column's cell.
		return ElementState.states.get(column).get(style).getPhase((byte) column);
	}

	/** The middle of the band between the page indicators and the bottom bar, where a column's choice rests. */
	static float middle() {
		// For example, centre values 12 and 2 give a middle at 7.
		return (MainMenuPanel.instance.centerY + GameScreen.instance.controlsCenterY) / 2;
	}

	static int styleInMiddle(int column) {
		for (int style = 0; style < 11; style++)
			if (Math.abs(cell(column, style).getCenterY() - middle()) < 0.001f) return style;
		return -1;
	}

	/** Waits until the column has come to rest with a style in the middle, and returns that style. */
	static int restingStyle(int column) throws Exception {
		// Starts at -2, which styleInMiddle never returns, so the first poll cannot pass.
		int[] last = {-2};
		waitFor(() -> {
			int now = styleInMiddle(column), before = last[0];
			last[0] = now;
			// The column is resting when two polls in a row find the same style in the middle.
			return now >= 0 && now == before;
		}, 10);
		return last[0];
	}

	static void flick(int column, float distance) throws Exception {
		float x = call(() -> cell(column, 0).getCenterX()), y = call(StylesTest::middle);
		// The drag is centred on the middle of column 0's x. A positive distance moves y upward,
		// and five steps make it a flick rather than a slow drag.
		drag(x, y - distance / 2, x, y + distance / 2, 5);
	}

	/**
	 * The declaring class is passed explicitly, and the owner is null for static fields. The
	 * unchecked cast means a wrong T fails only where the caller uses the value.
	 */
	static <T> T field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		@SuppressWarnings("unchecked") T value = (T) field.get(owner);
		return value;
	}

	/** The style a ball is drawn with, while it is on the screen; null otherwise. */
	static ElementState worn(MagicBall ball) throws Exception {
		ElementState style = field(ball, MagicBall.class, "animation");
		float x = ball.body.getPosition().x, y = ball.body.getPosition().y;
		// The ball counts as on screen only strictly inside 0 < x < 9 and 0 < y < 15.
		return style != null && x > 0 && x < 9 && y > 0 && y < 15 ? style : null;
	}

	static boolean aBallWears(int slot, int style) throws Exception {
		for (MagicBall ball : GameWorld.INSTANCE.lanes) {
			ElementState worn = worn(ball);
			// A slot of -1 matches a ball in any lane.
			if (worn != null && worn.elementIndex == style && (slot < 0 || ball.target.lane == slot)) return true;
		}
		return false;
	}

	static void tapButton(MagnetSprite button) throws Exception {
		float[] at = call(() -> new float[] {button.getCenterX(), button.getCenterY()});
		tap(at[0], at[1]);
	}

	/**
	 * Plays Endless rounds, tapping through the first-round tutorial and replaying from the results,
	 * until a ball on the screen wears the style in the slot (any slot for -1).
	 */
	static void playUntilABallWears(int slot, int style) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (!call(() -> aBallWears(slot, style))) {
			assertTrue(System.currentTimeMillis() < end, "no ball wore style " + style + " in slot " + slot);
			// The tap at (4.5, 13) is there to dismiss the tutorial, and Replay starts another
			// round from the results.
			if (call(() -> GameFlow.getStage() == 2 && !Tutorial.finished)) tap(4.5f, 13f);
			else if (call(() -> GameFlow.getStage() == 0 && ResultScreen.instance.getState() == 2))
				tapButton(field(ResultScreen.instance, ResultScreen.class, "replayButton"));
			else pause(0.05f);
		}
	}

	@Test
	@Order(1)
	void tooFewMagnetsBuyNothingAndSayNotEnough() throws Exception {
		int column = 1, style = 1;
		int price = call(() -> cell(column, style).getPrice());
		// addCoins adds to the current total, and the later checks expect exactly price - 1, so
		// this relies on the game holding no magnets yet.
		run(() -> MagnetSystem.addCoins(price - 1));
		tap(call(() -> cell(column, style).getCenterX()), call(() -> cell(column, style).getCenterY()));

		// MagnetSystem's listener becoming PanelFrame's target is taken as the not-enough-magnets
		// message showing.
		assertSame(call(() -> field(null, MagnetSystem.class, "listener")), call(() -> field(null, PanelFrame.class, "target")),
				"the not-enough-magnets message shows");
		// The pause gives a late purchase time to happen before nothing is asserted to have
		// changed.
		pause(1f);
		assertEquals(price - 1, (long) call(() -> MagnetSystem.coins));
		assertEquals(price - 1, (long) call(() -> preferences().getLong("l21PdQQ5")));
		// The unlocked flags are read from column 0's list for the style and indexed by the
		// column.
		assertFalse(call(() -> ElementState.states.get(0).get(style).unlocked[column]));
		assertFalse(call(() -> preferences().contains("paZ4TZgf_" + style + "_" + column)));
		// Mode 0 is the locked state; the second test waits for mode 1 after buying.
		assertEquals((byte) 0, (byte) call(() -> cell(column, style).getMode()));
	}

	@Test
	@Order(2)
	void aStyleFlickedToAndBoughtIsSavedForItsSlotAndWornInTheNextRound() throws Exception {
		// 4 columns of 11 styles: each column at its own x, styles evenly stacked, the first one chosen.
		for (int column = 0; column < 4; column++)
			for (int style = 0; style < 11; style++) {
				int c = column, s = style;
				assertEquals(call(() -> cell(c, 0).getCenterX()), call(() -> cell(c, s).getCenterX()), 0.001f);
				// The expected y is y0 - s * (y0 - y1): with y0 7 and y1 5.5, style 3 sits at 2.5.
				assertEquals(call(() -> cell(c, 0).getCenterY() - s * (cell(c, 0).getCenterY() - cell(c, 1).getCenterY())),
						call(() -> cell(c, s).getCenterY()), 0.001f);
				// Each column must sit more than 1 unit right of the one before it.
				if (column > 0) assertTrue(call(() -> cell(c, s).getCenterX() - cell(c - 1, s).getCenterX()) > 1f);
			}
		int column = 2;
		assertEquals(0, restingStyle(column));

		flick(column, 2.5f);
		int up = restingStyle(column);
		assertTrue(up > 0, "flicked up, the column shows a later style");
		flick(column, -2.5f);
		assertTrue(restingStyle(column) < up, "flicked down, it goes back");
		flick(column, 2.5f);
		int style = restingStyle(column);
		assertTrue(style > 0);
		assertEquals((byte) 0, (byte) call(() -> cell(column, style).getMode()), "a locked style");

		run(() -> MagnetSystem.addCoins(100));
		long magnets = call(() -> MagnetSystem.coins);
		int price = call(() -> cell(column, style).getPrice());
		// The tap lands on the resting cell, at the middle band.
		tap(call(() -> cell(column, style).getCenterX()), call(StylesTest::middle));
		waitFor(() -> cell(column, style).getMode() == 1, 5);

		assertEquals(magnets - price, (long) call(() -> MagnetSystem.coins));
		assertEquals(magnets - price, (long) call(() -> preferences().getLong("l21PdQQ5")));
		assertTrue(call(() -> ElementState.states.get(0).get(style).unlocked[column]));
		assertTrue(call(() -> preferences().getInteger("paZ4TZgf_" + style + "_" + column, 0)) > 0, "unlock saved");
		// The choice is saved per column, under a key that ends with the column index.
		assertEquals(style, (int) call(() -> preferences().getInteger("1To4TZgf_" + column, -1)), "choice saved");

		// A swipe to the left from Styles brings back Endless for the Play tap.
		drag(7f, 7f, 2f, 7f, 10);
		waitFor(() -> EndlessPlayScreen.instance.getState() == 2, 10);
		tapButton(field(EndlessPlayScreen.instance, EndlessPlayScreen.class, "playButton"));
		waitFor(() -> GameFlow.getStage() == 2, 20);
		playUntilABallWears(column, style);
	}

	@Test
	@Order(3)
	void everyStyleIsDrawnOnTheBallsInPlay() throws Exception {
		for (int style = 0; style < 11; style++) {
			int s = style;
			run(() -> {
				for (int slot = 0; slot < 4; slot++) {
					// Every slot is reset and given the same style, so any ball in play should
					// wear it.
					GamePrefs.resetSlot(s, slot);
					GamePrefs.saveSlotAssignment(slot, s);
				}
			});
			playUntilABallWears(-1, style);
			long frame = call(() -> Gdx.graphics.getFrameId());
			pause(0.5f);
			// More than 5 new frames in half a second shows that the style does not stall drawing.
			assertTrue(call(() -> Gdx.graphics.getFrameId()) > frame + 5, "the game keeps drawing");
		}
	}

	@Test
	@Order(4)
	void aSteadyDragKeepsOneSpeed() throws Exception {
		// The same step every frame: the speed a flick hands on is the same after 2 steps and after 30.
		float[] speeds = call(() -> {
			InputManager input = InputManager.instance;
			float[] seen = new float[2];
			input.touchDown(100, 600, 0, 0);
			for (int step = 1; step <= 30; step++) {
				input.update();
				input.touchDragged(100, 600 - 4 * step, 0);
				seen[step == 2 ? 0 : 1] = input.pointers.get(0).velocityY;
			}
			input.touchUp(100, 480, 0, 0);
			return seen;
		});
		// Requiring a non-zero speed stops two zero speeds from passing as equal.
		assertNotEquals(0f, speeds[0]);
		// The speeds must agree within 1% of the speed at step 2.
		assertEquals(speeds[0], speeds[1], Math.abs(speeds[0]) * 0.01f);
	}
}
