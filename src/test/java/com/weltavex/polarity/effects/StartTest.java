/*
 * Launches the game once and checks that, as soon as the splash has finished, the game is at stage
 * 0 with the menu track playing, and that the main menu panel is fully shown within 5 s.
 */
package com.weltavex.polarity.effects;

import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.state.GameFlow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.weltavex.polarity.GameDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** The logos, then the title animation with the menu music, then the main menu. */
class StartTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
	}

	@Test
	void titleLandsOnTheMainMenuWithMusic() throws Exception {
		assertEquals((byte) 0, call(GameFlow::getStage));
		assertTrue(call(SoundManager.musicTrack2::isPlaying));
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 5);
	}
}
