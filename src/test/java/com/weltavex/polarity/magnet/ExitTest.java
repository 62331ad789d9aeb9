/*
 * Checks the double-Back exit. The first Back makes GameScreen's exitPrompt PanelFrame's target
 * while the game thread lives on and the menu stays at state 2. A second Back ends the game
 * thread.
 */
package com.weltavex.polarity.magnet;

import com.badlogic.gdx.Input;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.input.InputManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/** Back on the main menu shows "press back again to exit"; Back again ends the game. */
class ExitTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
	}

	@Test
	void backTwiceOnTheMainMenuEndsTheGame() throws Exception {
		// The thread is captured before any Back, so it can still be joined once the game has
		// ended.
		Thread game = gameThread();
		key(Input.Keys.BACK);
		// The toast is the menu's exit prompt ("bkey_msg_app_exit"), and the game goes on.
		assertSame(field(GameScreen.instance, "exitPrompt"), call(() -> field(PanelFrame.class, "target")));
		// The one-second wait shows that the first Back does not end the game a little later.
		pause(1);
		assertTrue(game.isAlive());
		assertEquals((byte) 2, call(MainMenuPanel.instance::getState));

		// Gdx.app.exit() ends the application loop, so the second Back's key-up is never run.
		run(() -> InputManager.instance.keyDown(Input.Keys.BACK));
		// Waits at most 30 s, and the assertion below fails if the thread is still running after
		// that.
		game.join(30000);
		assertFalse(game.isAlive());
	}
}
