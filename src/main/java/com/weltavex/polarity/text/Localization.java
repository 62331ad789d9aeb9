/*
 * Picks the bundle language from the device locale, loads the I18NBundle and keeps a list of
 * labels with a localized source. Whenever a different bundle loads, it marks those labels dirty
 * so their next relayout re-reads the text. init must run before any such Label is built and
 * before languageCode, which reads the locale that loadBundle stores.
 */
package com.weltavex.polarity.text;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.weltavex.polarity.GameConstants;

import java.util.Locale;

public class Localization {
	static Array<Label> labels;

	public static I18NBundle bundle;
	public static boolean isNonEnglish;
	private static Locale systemLocale;
	private static Locale loadedLocale;

	private static final String[] supportedLanguages = {"en", "es", "sv", "de", "fr", "uk", "ru"};

	public static void init() {
		labels = new Array<>(false, 100);

		systemLocale = null;
		loadedLocale = null;

		loadBundle();
	}

	public static void loadBundle() {
		systemLocale = Locale.getDefault();

		String languageCode = systemLocale.getLanguage().toLowerCase();
		Locale targetLocale = Locale.ENGLISH;

		isNonEnglish = false;

		// A supported non-English language always sets isNonEnglish. The locale switches only when
		// GameConstants.useDeviceLanguage is set; otherwise English is loaded.
		for (int i = 0; i < supportedLanguages.length; i++) {
			// English must stay at index 0, since the check below treats supportedLanguages[0] as
			// English.
			if (supportedLanguages[i].compareTo(languageCode) != 0)
				continue;

			// Language was found. Now make it active, assuming it is not English already
			if (languageCode.compareTo(supportedLanguages[0]) != 0) {
				isNonEnglish = true;

				if (GameConstants.useDeviceLanguage) targetLocale = systemLocale;
			}

			break;
		}

		// Reloads only on the first call or when the target language differs from the loaded one.
		boolean isModified = loadedLocale == null || (loadedLocale.getLanguage().compareTo(targetLocale.getLanguage()) != 0);

		if (isModified) {
			final FileHandle baseFileHandle = Gdx.files.internal("localization/bundle");
			bundle = I18NBundle.createBundle(baseFileHandle, targetLocale);

			if (labels.size > 0) {
				for (int i = 0; i < labels.size; i++) labels.get(i).dirty = true;
			}
		}

		loadedLocale = targetLocale;
	}

	public static String languageCode() {
		String code = systemLocale.getLanguage().toUpperCase();
		// Two codes are shown as Cyrillic abbreviations instead of the Latin ones.
		if (code.compareTo("UK") == 0) code = "УКР";
		else if (code.compareTo("RU") == 0) code = "РУС";
		return code;
	}
}
