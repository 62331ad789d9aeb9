/*
 * Opens Services from the main menu and checks that it replaces the magnet page, holds four items,
 * and that tapping each one leaves the page open and the preferences unchanged, which a copy taken
 * before the taps shows. Back then restores the menu page.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/** The cloud in the bottom bar opens Services with its four buttons, which do nothing. */
class ServicesTest {
	@BeforeAll
	static void start() throws Exception {
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
	}

	@Test
	void theCloudOpensServicesWithFourButtonsThatDoNothing() throws Exception {
		tapButton(field(MainMenuPanel.instance, "cloudButton"));
		waitFor(() -> ServicesScreen.INSTANCE.getState() == 2, 5);
		// While Services is shown, the magnet page's state is -1.
		assertEquals((byte) -1, call(com.weltavex.polarity.magnet.GameScreen.instance::getState));
		Array<?> buttons = call(() -> new Array<>((Array<?>) field(ServicesScreen.INSTANCE, "items")));
		assertEquals(4, buttons.size);

		// Copied on the render thread so it can be compared with a second copy taken after all
		// four taps.
		Map<String, ?> saved = call(() -> new HashMap<>(preferences().get()));
		for (Object button : buttons) {
			tapButton(button);
			assertEquals((byte) 2, call(ServicesScreen.INSTANCE::getState));
		}
		assertEquals(saved, call(() -> new HashMap<>(preferences().get())));

		// Back returns to the menu page.
		key(Input.Keys.BACK);
		waitFor(() -> com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 5);
		assertEquals((byte) -1, call(ServicesScreen.INSTANCE::getState));
	}
}
