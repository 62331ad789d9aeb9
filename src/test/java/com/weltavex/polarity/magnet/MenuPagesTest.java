/*
 * Checks how swipes, arrows and indicators change the main menu page, which mode each page makes
 * current, and the page index saved under a preference key. It also checks which page a restart
 * within the same process opens on. The tests are ordered: the second starts on the Time Rush page
 * the first ends on, and the third unlocks Time Rush before saving it again.
 */
package com.weltavex.polarity.magnet;

import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.endless.EndlessPlayScreen;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.timerush.TimeRushMode;
import com.weltavex.polarity.timerush.TimeRushScreen;
import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/** The main menu pages Styles, Endless and Time Rush; the mode page shown is saved for the next start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuPagesTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
	}

	private static int savedPage() {
		// Returns -1 when no page has been saved.
		return call(() -> preferences().getInteger("h77apcOI", -1));
	}

	@Test
	@Order(1)
	void swipesArrowsAndIndicatorsChangeThePageAndTheModePageIsSaved() throws Exception {
		GameScreen menu = GameScreen.instance;
		waitFor(() -> EndlessPlayScreen.instance.getState() == 2, 5);
		assertSame(EndlessMode.instance, call(() -> GameFlow.current));

		// A swipe to the left brings in the page on the right: Time Rush.
		drag(7, 12, 2, 12, 10);
		waitFor(() -> TimeRushScreen.instance.getState() == 2, 5);
		assertEquals((byte) -1, call(EndlessPlayScreen.instance::getState));
		assertSame(TimeRushMode.instance, call(() -> GameFlow.current));
		// The saved index is 1 for Time Rush and 0 for Endless.
		assertEquals(1, savedPage());

		// The left arrow goes back to Endless.
		tapButton(field(menu, "leftArrow"));
		waitFor(() -> EndlessPlayScreen.instance.getState() == 2, 5);
		assertSame(EndlessMode.instance, call(() -> GameFlow.current));
		assertEquals(0, savedPage());

		// The first indicator is the Styles page, which is no mode: Endless stays the mode.
		tapButton(((Array<?>) field(menu, "indicators")).get(0));
		waitFor(() -> MagnetMenu.INSTANCE.getState() == 2, 5);
		assertEquals((byte) -1, call(EndlessPlayScreen.instance::getState));
		assertSame(EndlessMode.instance, call(() -> GameFlow.current));

		// A swipe to the right from the first page wraps round to the last, Time Rush.
		drag(2, 12, 7, 12, 10);
		waitFor(() -> TimeRushScreen.instance.getState() == 2, 5);
		assertEquals((byte) -1, call(MagnetMenu.INSTANCE::getState));
		assertEquals(1, savedPage());
	}

	@Test
	@Order(2)
	void aLockedTimeRushPageIsNotKeptForTheNextStart() throws Exception {
		// The test treats a playCount below zero as Time Rush still being locked, while its page
		// is the one on show.
		assertTrue(call(() -> TimeRushMode.instance.playCount) < 0);
		assertEquals((byte) 2, call(TimeRushScreen.instance::getState));
		exitWithBack();
		startAgain();
		// Although page 1 was saved, the restart shows Endless, because Time Rush is locked.
		assertSame(EndlessMode.instance, call(() -> GameFlow.current));
		waitFor(() -> EndlessPlayScreen.instance.getState() == 2, 5);
	}

	@Test
	@Order(3)
	void theShownModePageComesBackAtTheNextStart() throws Exception {
		// Time Rush unlocked, as its unlock does (TimeRushMode.refreshRing).
		run(GamePrefs::incrementAttempts);
		// After the restart the menu is on Endless, so the right arrow leads to Time Rush.
		tapButton(field(GameScreen.instance, "rightArrow"));
		waitFor(() -> TimeRushScreen.instance.getState() == 2, 5);
		exitWithBack();
		startAgain();
		assertSame(TimeRushMode.instance, call(() -> GameFlow.current));
		waitFor(() -> TimeRushScreen.instance.getState() == 2, 5);
		assertEquals((byte) -1, call(EndlessPlayScreen.instance::getState));
	}
}
