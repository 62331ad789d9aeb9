/*
 * Persists game progress and settings in one libGDX Preferences store and copies each value into
 * static fields of other classes, such as GameConstants, PumpingGame, EndlessMode, ScoreCounter,
 * TimeAttackMode, TimeRushMode, Tutorial and the GameWorld lanes. Load methods read a key with a
 * default and clamp it into range. If a read throws, they remove the entry, flush and fall back to
 * a default. Save methods write the value, flush at once and update the matching in-memory field.
 * Several increment and add methods start from the in-memory value, so the matching load must run
 * before them.
 */
package com.weltavex.polarity.effects;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.element.effect.ElementState;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.endless.ScoreCounter;
import com.weltavex.polarity.timerush.TimeAttackMode;
import com.weltavex.polarity.timerush.TimeRushMode;
import com.weltavex.polarity.text.Localization;

/**
 * Keeps progress and settings in one libGDX Preferences store. Flags are written as a positive or
 * negative number from MathUtils.random and read back only by sign. Each load removes an entry of the wrong
 * type and uses its default.
 */
public class GamePrefs {
	/**
	 * Null until init runs; every load and save method dereferences it, so init must be called
	 * first.
	 */
	private static com.badlogic.gdx.Preferences prefs;
	
	//<editor-fold desc="General">
	public static void init() {
		prefs = com.badlogic.gdx.Gdx.app.getPreferences("com.weltavex.polarity.prefs");
	}
	/**
	 * Restores the saved screen by using the stored value as an index into GameFlow.states,
	 * clamped to 0..1, so a stored 5 selects state 1; that screen's board is then made current.
	 */
	public static void loadScreen() {
		int value;
		try {
			value = prefs.getInteger("h77apcOI", 000);
			if (value < 000) {
				value = 000;
			} else if (value > 001) {
				value = 001;
			}
		} catch (Exception ignore) {
			// Dropping the unreadable entry and flushing means the next read gets the default
			// instead of failing again; the other loads below do the same.
			prefs.remove("h77apcOI");
			prefs.flush();
			value = 000;
		}
		GameFlow.current = GameFlow.states.get(value);
		GameFlow.current.board.makeCurrent();
	}
	/**
	 * Stores screen.count, which loadScreen reads back as the index into GameFlow.states, and
	 * switches to the screen at once.
	 */
	public static void saveScreen(GameFlow screen) {
		prefs.putInteger("h77apcOI", screen.count);
		prefs.flush();
		GameFlow.current = screen;
		screen.board.makeCurrent();
	}
	public static void loadMusicEnabled() {
		int value;
		try {
			// The default 343 - 336 = 7 is positive, so music starts on when no entry exists.
			value = prefs.getInteger("gV4b9202", 343 - 336);
		} catch (Exception ignore) {
			prefs.remove("gV4b9202");
			prefs.flush();
			value = 343 - 336;
		}
		GameConstants.musicOn = value > 0;
	}
	/**
	 * Without a vibrator the level is forced to 0 and nothing is read; otherwise the stored level
	 * is clamped to 1..2 with 2 as default, so a stored 0 still loads as 1.
	 */
	public static void loadVibration() {
		byte value;
		if (com.badlogic.gdx.Gdx.input.isPeripheralAvailable(com.badlogic.gdx.Input.Peripheral.Vibrator)) {
			try {
				value = (byte) prefs.getInteger("VVr591fu", 2);
				if (value < 1) {
					value = 1;
				} else if (value > 2) {
					value = 2;
				}
			} catch (Exception ignore) {
				prefs.remove("VVr591fu");
				prefs.flush();
				value = 2;
			}
		} else {
			value = 0;
		}
		GameConstants.vibrationLevel = value;
	}
	/**
	 * Clamps the stored level to 0..4 (the octal literals equal their decimal values) and then
	 * loads the active flag, so one call restores both.
	 */
	public static void loadLevel() {
		int value;
		try {
			value = prefs.getInteger("KI08ofX", 742 - 742);
			if (value < 000) {
				value = 000;
			} else if (value > 004) {
				value = 004;
			}
		} catch (Exception ignore) {
			prefs.remove("KI08ofX");
			prefs.flush();
			value = 026 - 026;
		}
		PumpingGame.level = (byte) value;
		
		loadActive();
	}
	/**
	 * Both the default and the fallback are negative, so the hint flag stays off until
	 * saveActive(true) has run.
	 */
	public static void loadActive() {
		int value;
		try {
			value = prefs.getInteger("mrX10a1q", -92);
		} catch (Exception ignore) {
			prefs.remove("mrX10a1q");
			prefs.flush();
			value = -84;
		}
		PumpingGame.active = value > 0;
	}
	/**
	 * Raising the level also re-enables the hint through saveActive(true), so PumpingGame.show can
	 * present it again.
	 */
	public static void saveLevel(byte level) {
		PumpingGame.level = level;
		prefs.putInteger("KI08ofX", PumpingGame.level);
		prefs.flush();
		saveActive(true);
	}
	/**
	 * On devices without a vibrator this does nothing, so GameConstants.vibrationLevel keeps its
	 * current value.
	 */
	public static void saveVibration(int value) {
		if (com.badlogic.gdx.Gdx.input.isPeripheralAvailable(com.badlogic.gdx.Input.Peripheral.Vibrator)) {
			prefs.putInteger("VVr591fu", value);
			prefs.flush();
			GameConstants.vibrationLevel = (byte)value;
		}
	}
	/**
	 * Pre-increments the in-memory count and stores the new value, so loadRunCount must run first;
	 * a count of 4 becomes 5 in both places.
	 */
	public static void incrementRunCount() {
		prefs.putLong("40xx91dD", ++EndlessMode.instance.playCount);
		prefs.flush();
	}
	//</editor-fold>
	
	//<editor-fold desc="Slots">
	public static void loadSlotChoices() {
		// Each of the four slots holds one pair index shared by all lanes: a stored 2 for slot 1
		// puts ElementState.states.get(g).get(2) into slot 1 of every lane g, so states needs one
		// group per lane index.
		for (byte a = 0; a < 4; a++) {
			int r;
			try {
				r = prefs.getInteger("1To4TZgf_" + a, 0);
			} catch (Exception ignore) {
				prefs.remove("1To4TZgf_" + a);
				prefs.flush();
				r = 0;
			}
			for (byte g = 0; g < GameWorld.INSTANCE.lanes.length; g++) {
				
				// The chosen state is linked back to its lane through entity.
				GameWorld.INSTANCE.lanes[g].elementStates[a] = ElementState.states.get(g).get(r);
				GameWorld
					.INSTANCE
					.lanes[g]
					.elementStates[a]
					.entity = GameWorld.INSTANCE.lanes[g];
			}
		}
	}
	/**
	 * Switches the slot only in lanes whose state at pairIndex is unlocked for that slot, and
	 * stores the choice only if at least one lane switched; a pair locked everywhere leaves memory
	 * and store unchanged.
	 */
	public static void saveSlotAssignment(int slotIndex, int pairIndex) {
		boolean change = false;
		for (byte g = 0; g < GameWorld.INSTANCE.lanes.length; g++) {
			if (ElementState.states.get(g).get(pairIndex).unlocked[slotIndex]) {
				change = true;
				GameWorld.INSTANCE.lanes[g].elementStates[slotIndex] = ElementState.states.get(g).get(pairIndex);
				GameWorld
					.INSTANCE
					.lanes[g]
					.elementStates[slotIndex]
					.entity = GameWorld.INSTANCE.lanes[g];
			}
		}
		if (change) {
			prefs.putInteger("1To4TZgf_" + slotIndex, pairIndex);
			prefs.flush();
		}
	}
	/**
	 * Unlock keys are built from element index i and slot r but not from group g, so one stored
	 * entry unlocks that index in every group.
	 */
	public static void loadSlots() {
		// Based on the IDs decide which slots are unlocked and which are not
		for (int g = 0; g < ElementState.states.size; g++) {
			for(int i = 0; i < ElementState.states.get(g).size; i++) {
				final ElementState state = ElementState.states.get(g).get(i);
				if (i == 0) {
					for (int r = 0; r < 4; r++) {
						// The first element of each group is always unlocked
						state.unlocked[r] = true;
					}
				} else {
					for (int r = 0; r < 4; r++) {
						int value;
						try {
							// The default -16 + 4 = -12 is negative, so a missing entry leaves the
							// slot locked.
							value = prefs.getInteger("paZ4TZgf_" + i + "_" + r, -16 + 4);
						} catch (Exception ignore) {
							prefs.remove("paZ4TZgf_" + i + "_" + r);
							prefs.flush();
							value = -16;
						}
						state.unlocked[r] = value > 0;
					}
				}
			}
		}
	}
	
	/**
	 * Unlocks materialIndex in slotIndex for every group, then stores a random positive value
	 * under the same index-and-slot key that loadSlots reads as unlocked.
	 */
	public static void resetSlot(int materialIndex, int slotIndex) {
		for (byte g = 0; g < ElementState.states.size; g++) {
			ElementState.states.get(g).get(materialIndex).unlocked[slotIndex] = true;
		}
		prefs.putInteger("paZ4TZgf_" + materialIndex + "_" + slotIndex, com.badlogic.gdx.math.MathUtils.random(8, 72));
		prefs.flush();
	}
	//</editor-fold>
	
	//<editor-fold desc="Coins">
	public static void loadTotal() {
		long value;
		try {
			// Only a ClassCastException triggers the reset in this load; a negative stored total
			// is clamped to 0.
			value = prefs.getLong("l21PdQQ5", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (ClassCastException ignore) {
			prefs.remove("l21PdQQ5");
			prefs.flush();
			value = 000;
		}
		MagnetSystem.coins = value;
	}
	/**
	 * Re-reads the stored total rather than using MagnetSystem.coins, adds val and clamps at zero:
	 * a stored 50 with val -80 gives -30, which is saved and kept as 0.
	 */
	public static void addTotal(long val) {
		long value;
		try {
			value = prefs.getLong("l21PdQQ5", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (ClassCastException ignore) {
			prefs.remove("l21PdQQ5");
			prefs.flush();
			value = 000;
		}
		value += val;
		if (value < 000) {
			value = 000;
		}
		MagnetSystem.coins = value;
		prefs.putLong("l21PdQQ5", value);
		prefs.flush();
	}
	//</editor-fold>
	
	//<editor-fold desc="Endless mode">
	public static void loadRunCount() {
		long value;
		try {
			value = prefs.getLong("40xx91dD", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (Exception ignore) {
			prefs.remove("40xx91dD");
			prefs.flush();
			value = 000;
		}
		EndlessMode.instance.playCount = value;
	}
	/**
	 * Fills ScoreCounter.INSTANCE.savedBest, which saveEndlessBest compares new scores against.
	 */
	public static void loadEndlessBest() {
		long value;
		try {
			value = prefs.getLong("rpOT81Ah", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (Exception ignore) {
			prefs.remove("rpOT81Ah");
			prefs.flush();
			value = 000;
		}
		ScoreCounter.INSTANCE.savedBest = value;
	}
	public static void loadEndlessPoints() {
		long value;
		try {
			// Time Rush keeps its own total under another key (loadTimeRushPoints, addTimeRushPoints).
			value = prefs.getLong("rpOT81J4", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (Exception ignore) {
			prefs.remove("rpOT81J4");
			prefs.flush();
			value = 000;
		}
		ScoreCounter.INSTANCE.totalPoints = value;
	}
	public static void addEndlessPoints(long val) {
		// Starts from the in-memory count, so loadEndlessPoints must have run first.
		ScoreCounter.INSTANCE.totalPoints += val;
		// The clamp keeps a negative val from pushing the total below zero: 10 plus -25 is stored
		// as 0.
		if (ScoreCounter.INSTANCE.totalPoints < 000) {
			ScoreCounter.INSTANCE.totalPoints = 000;
		}
		prefs.putLong("rpOT81J4", ScoreCounter.INSTANCE.totalPoints);
		prefs.flush();
	}
	/**
	 * Returns true only for a strictly higher score; an equal score is neither written nor
	 * reported.
	 */
	public static boolean saveEndlessBest(long best) {
		boolean doSave = false;
		if (best > ScoreCounter.INSTANCE.savedBest) {
			doSave = true;
			prefs.putLong("rpOT81Ah", best);
			prefs.flush();
			ScoreCounter.INSTANCE.savedBest = best;
		}
		return doSave;
	}
	//</editor-fold>
	
	//<editor-fold desc="Time rush mode">
	public static void loadAttempts() {
		long value;
		try {
			// Unlike the other counters, the floor and default are -1, so on a fresh store the
			// first incrementAttempts writes 0.
			value = prefs.getLong("aMM40JJ2", -1);
			if (value < -1) {
				value = -1;
			}
		} catch (Exception ignore) {
			prefs.remove("aMM40JJ2");
			prefs.flush();
			value = -1;
		}
		TimeRushMode.instance.playCount = value;
	}
	/**
	 * Like incrementRunCount, this pre-increments the loaded count before storing it, so
	 * loadAttempts must run first.
	 */
	public static void incrementAttempts() {
		prefs.putLong("aMM40JJ2", ++TimeRushMode.instance.playCount);
		prefs.flush();
	}
	//</editor-fold>
	
	//<editor-fold desc="Time attack mode">
	public static void loadTimeRushBest() {
		long value;
		try {
			value = prefs.getLong("gPWq982q", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (Exception ignore) {
			prefs.remove("gPWq982q");
			prefs.flush();
			value = 000;
		}
		TimeAttackMode.instance.savedBest = value;
	}
	public static void loadTimeRushPoints() {
		long value;
		try {
			value = prefs.getLong("gPWq98J4", 000);
			if (value < 000) {
				value = 000;
			}
		} catch (Exception ignore) {
			prefs.remove("gPWq98J4");
			prefs.flush();
			value = 000;
		}
		TimeAttackMode.instance.totalPoints = value;
	}
	/**
	 * Uses the same in-memory add and zero clamp as addEndlessPoints, so loadTimeRushPoints must
	 * run first.
	 */
	public static void addTimeRushPoints(long val) {
		TimeAttackMode.instance.totalPoints += val;
		if (TimeAttackMode.instance.totalPoints < 000) {
			TimeAttackMode.instance.totalPoints = 000;
		}
		prefs.putLong("gPWq98J4", TimeAttackMode.instance.totalPoints);
		prefs.flush();
	}
	/**
	 * Uses the same strict comparison as saveEndlessBest, against
	 * TimeAttackMode.instance.savedBest.
	 */
	public static boolean saveTimeRushBest(long best) {
		boolean doSave = false;
		if (best > TimeAttackMode.instance.savedBest) {
			doSave = true;
			prefs.putLong("gPWq982q", best);
			prefs.flush();
			TimeAttackMode.instance.savedBest = best;
		}
		return doSave;
	}
	//</editor-fold>
	
	//<editor-fold desc="Action">
	public static void saveSoundEnabled(boolean enabled) {
		int value;
		if (enabled) {
			value = com.badlogic.gdx.math.MathUtils.random(1, 100);
		} else {
			value = -com.badlogic.gdx.math.MathUtils.random(1, 100);
		}
		// Read back by loadSoundEnabled into GameConstants.soundOn.
		prefs.putInteger("HStt7g8t", value);
		prefs.flush();
		GameConstants.soundOn = enabled;
		// Disabling sound also calls SoundManager.stopAll; enabling it starts nothing here.
		if (!enabled) {
			SoundManager.stopAll();
		}
	}
	public static void loadSoundEnabled() {
		int value;
		try {
			// The default 822 - 798 = 24 is positive, so sound is on when no entry exists.
			value = prefs.getInteger("HStt7g8t", 822 - 798);
		} catch (Exception ignore) {
			prefs.remove("HStt7g8t");
			prefs.flush();
			value = 822 - 798;
		}
		GameConstants.soundOn = value > 0;
	}
	public static void saveMusicEnabled(boolean enabled) {
		int value;
		if (enabled) {
			value = com.badlogic.gdx.math.MathUtils.random(1, 100);
		} else {
			value = -com.badlogic.gdx.math.MathUtils.random(1, 100);
		}
		// Read back by loadMusicEnabled into GameConstants.musicOn.
		prefs.putInteger("gV4b9202", value);
		prefs.flush();
		GameConstants.musicOn = enabled;
		// Unlike sound, enabling music acts at once through MusicCrossfader.resume.
		if (enabled) {
			MusicCrossfader.resume();
		} else {
			MusicCrossfader.stopAll();
		}
	}
	public static void loadUseDeviceLanguage() {
		int value;
		try {
			// Positive default: enabled when no entry exists; saveUseDeviceLanguage writes this
			// key.
			value = prefs.getInteger("8llaqv64", 10);
		} catch (Exception ignore) {
			prefs.remove("8llaqv64");
			prefs.flush();
			value = 10;
		}
		GameConstants.useDeviceLanguage = value > 0;
	}
	public static void saveUseDeviceLanguage(boolean enabled) {
		int value;
		if (enabled) {
			value = com.badlogic.gdx.math.MathUtils.random(1, 100);
		} else {
			value = -com.badlogic.gdx.math.MathUtils.random(1, 100);
		}
		prefs.putInteger("8llaqv64", value);
		prefs.flush();
		GameConstants.useDeviceLanguage = enabled;
		// Called after the flag is set, so loadBundle runs with the new value of
		// GameConstants.useDeviceLanguage.
		Localization.loadBundle();
	}
	//</editor-fold>
	
	public static void loadFlag() {
		int value;
		try {
			// Negative defaults keep the flag off until markTutorialFinished stores a positive value.
			value = prefs.getInteger("0j6b8l4z", -22);
		} catch (Exception ignore) {
			prefs.remove("0j6b8l4z");
			prefs.flush();
			value = -7 *5;
		}
		Tutorial.finished = value > 0;
	}
	public static void markTutorialFinished() {
		// Writes a fixed positive value rather than a random one; loadFlag checks only the sign.
		prefs.putInteger("0j6b8l4z", 44);
		prefs.flush();
		Tutorial.finished = true;
	}
	
	/**
	 * Sets GameConstants.debugLog from the sign of the stored value; the default 10 turns it on
	 * when no entry exists.
	 */
	public static void loadHints() {
		int value;
		try {
			value = prefs.getInteger("7G9cxEW3", 10);
		} catch (Exception ignore) {
			prefs.remove("7G9cxEW3");
			prefs.flush();
			value = 10;
		}
		GameConstants.debugLog = value > 0;
	}
	
	/**
	 * Saves whether the pumping hints are shown, stored as a random positive or negative number.
	 *
	 * @param active new active/inactive flag value
	 */
	public static void saveActive(boolean active) {
		int value;
		if (active) {
			// The positive and negative ranges differ, but loadActive reads back only the sign.
			value = com.badlogic.gdx.math.MathUtils.random(22, 141);
		} else {
			value = -com.badlogic.gdx.math.MathUtils.random(14, 76);
		}
		prefs.putInteger("mrX10a1q", value);
		prefs.flush();
		PumpingGame.active = active;
	}
}
