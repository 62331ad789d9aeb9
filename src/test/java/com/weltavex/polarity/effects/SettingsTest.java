/*
 * Two ordered tests for the settings page, run under a German default locale. The first opens
 * settings, toggles each item, and checks the flag in GameConstants, the sign of its stored
 * preference, and any visible effect. The second sets a mix of values, quits with Back, overwrites
 * the statics with opposite values and restarts the game. It then checks that every value came
 * back from the preferences.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.SettingsScreen;
import com.weltavex.polarity.text.Localization;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.Locale;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings from the gear in the bottom bar: sound, music, language, info (vibration only with
 * a vibrator, which the desktop has not); each is saved and loaded again at the next start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {
	/**
	 * The settings singleton, shared by both tests.
	 */
	private static final SettingsScreen settings = SettingsScreen.INSTANCE;

	@BeforeAll
	static void start() throws Exception {
		// A German device, so the language row (English or the device's language) is offered.
		Locale.setDefault(Locale.GERMAN);
		launch();
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
	}

	/** The settings header as drawn (read on the game thread, as waitFor does): its text in the language chosen. */
	private static String headerText() {
		// The header is a text object held by the settings page; its text is read by reflection.
		return (String) field(field(settings, "header"), "text");
	}

	private static int saved(String key) {
		// A missing key reads as 0, so it passes neither the less-than-zero check nor the
		// greater-than-zero check.
		return call(() -> preferences().getInteger(key, 0));
	}

	@Test
	@Order(1)
	void theGearOpensSettingsAndEachTapIsStored() throws Exception {
		// These defaults are read directly on the test thread from a fresh home folder. Vibration
		// reads 0 here even though the field starts at 1.
		assertTrue(GameConstants.soundOn);
		assertTrue(GameConstants.musicOn);
		assertTrue(GameConstants.useDeviceLanguage);
		assertEquals(0, GameConstants.vibrationLevel);
		tapButton(field(MainMenuPanel.instance, "settingsButton"));
		waitFor(() -> settings.getState() == 2, 5);
		// No vibrator: sound, music, the two language buttons and info.
		Array<Object> items = call(() -> new Array<Object>((Array<?>) field(settings, "items")));
		assertFalse(items.contains(field(settings, "vibroButton"), true));
		assertEquals(5, items.size);

		tapButton(field(settings, "soundButton"));
		assertFalse(call(() -> GameConstants.soundOn));
		// The sign of the stored value carries the setting: negative after switching off, positive
		// after switching on.
		assertTrue(saved("HStt7g8t") < 0);

		tapButton(field(settings, "musicButton"));
		assertFalse(call(() -> GameConstants.musicOn));
		assertTrue(saved("gV4b9202") < 0);
		assertFalse(call(SoundManager.musicTrack2::isPlaying));
		// Music off stays off when a round crossfades to the game track.
		run(MusicCrossfader::crossfadeToTrack3);
		assertFalse(call(SoundManager.musicTrack3::isPlaying));

		tapButton(field(settings, "languageEn"));
		assertFalse(call(() -> GameConstants.useDeviceLanguage));
		assertTrue(saved("8llaqv64") < 0);
		// The header text is replaced after the tap, so the test waits up to 2 s for the English
		// text.
		waitFor(() -> "Settings".equals(headerText()), 2);
		tapButton(field(settings, "languageOther"));
		assertTrue(call(() -> GameConstants.useDeviceLanguage));
		assertTrue(saved("8llaqv64") > 0);
		waitFor(() -> "Einstellungen".equals(headerText()), 2);

		tapButton(field(settings, "infoButton"));
		// Tapping Info points PanelFrame at the info object, writes no preference under that key,
		// and leaves settings open.
		assertSame(field(settings, "info"), call(() -> field(PanelFrame.class, "target")));
		assertFalse(call(() -> preferences().contains("VVr591fu")));
		assertEquals((byte) 2, call(settings::getState));
	}

	@Test
	@Order(2)
	void eachSettingIsLoadedBackAtTheNextStart() throws Exception {
		// Music on again and English, sound stays off: crossed keys would show.
		tapButton(field(settings, "musicButton"));
		tapButton(field(settings, "languageEn"));
		assertTrue(call(() -> GameConstants.musicOn));
		assertFalse(call(() -> GameConstants.useDeviceLanguage));
		// Back closes the info and goes back to the menu page.
		key(Input.Keys.BACK);
		waitFor(() -> settings.getState() == -1 && com.weltavex.polarity.magnet.GameScreen.instance.getState() == 2, 5);
		exitWithBack();
		// The statics are set to the opposite of what was saved, so the assertions after the
		// restart prove the values come from the stored preferences and not from leftovers in the
		// same JVM.
		GameConstants.soundOn = true;
		GameConstants.musicOn = false;
		GameConstants.useDeviceLanguage = true;
		GameConstants.vibrationLevel = 1;

		startAgain();
		assertFalse(GameConstants.soundOn);
		assertTrue(GameConstants.musicOn);
		// With music loaded as on, the menu track plays at start.
		assertTrue(call(SoundManager.musicTrack2::isPlaying));
		assertFalse(GameConstants.useDeviceLanguage);
		assertEquals("Settings", call(() -> Localization.bundle.get("settings_header")));
		assertEquals((byte) 0, GameConstants.vibrationLevel);
	}
}
