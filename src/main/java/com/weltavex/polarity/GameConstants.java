/*
 * Holds static state that the rest of the game reads instead of passing it around: world size
 * derived from the window, frame times written by other classes, settings flags, fixed colours in
 * packed, RGB and RGBA forms, and shared interpolations. The metrics always reflect the window
 * size at the last call to updateScreenMetrics, so anything that reads them must run after that
 * call. The two random helpers draw from MathUtils' shared generator.
 */
package com.weltavex.polarity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;

/**
 * Globals shared by the whole game: screen metrics, frame times, settings flags, colours,
 * interpolations and two random helpers.
 */
public class GameConstants {
	// Screen metrics, computed by updateScreenMetrics(). The world is screenWidth x 15 units.
	public static float screenWidth, halfWidth, pixelsPerCm, rowHeight, aspectScale, maxSize, relativeScale;
	// Written by PlayState.reset().
	public static float leftEdge, rightEdge;
	// Unscaled and time-scaled frame times, written every frame by GameScreen.
	public static float targetFrameTime, frameTime;
	// Settings, set by GamePrefs: soundOn = sound on, musicOn = music on, vibrationLevel = vibration 0-2,
	// useDeviceLanguage = use the device language.
	public static boolean soundOn = true, musicOn = true, useDeviceLanguage, debugLog;
	public static byte vibrationLevel = 1;

	// Packed colours (Color.toFloatBits()).
	public static final float colorWhite = Color.WHITE.toFloatBits();
	public static final float colorBlack = Color.BLACK.toFloatBits();
	public static final float colorCyan = Color.CYAN.toFloatBits();
	public static final float colorRed = Color.RED.toFloatBits();
	public static final float colorPink = Color.PINK.toFloatBits();
	public static final float colorGreen = Color.GREEN.toFloatBits();
	public static final float colorLime = Color.LIME.toFloatBits();
	public static final float colorBlue = Color.BLUE.toFloatBits();
	public static final float colorPurple = Color.PURPLE.toFloatBits();
	public static final float colorOrange = Color.ORANGE.toFloatBits();
	public static final float colorYellow = Color.YELLOW.toFloatBits();
	public static final float colorLightPink = new Color(1f, 0.75f, 0.85f, 1f).toFloatBits();
	public static final float colorLightGreen = new Color(0.7f, 1f, 0.7f, 1f).toFloatBits();
	public static final float colorLightBlue = new Color(0.7f, 0.85f, 1f, 1f).toFloatBits();
	public static final float colorLightYellow = new Color(1f, 1f, 0.7f, 1f).toFloatBits();
	public static final float colorGold = Color.GOLD.toFloatBits();
	public static final float colorDeepPink = new Color(1f, 0.08f, 0.58f, 1f).toFloatBits();
	public static final float colorBlueDeep = new Color(0f, 0.2f, 0.8f, 1f).toFloatBits();
	public static final float colorGreenBright = Color.CHARTREUSE.toFloatBits();
	public static final float colorGreenSoft = new Color(0.5f, 0.85f, 0.5f, 1f).toFloatBits();
	public static final float colorRedOrange = new Color(1f, 0.33f, 0.1f, 1f).toFloatBits();

	// RGB triples for particle tints and label colours.
	public static final float[] colorPinkRgb = {1f, 0.41f, 0.71f};
	public static final float[] colorGreenRgb = {0.2f, 0.9f, 0.3f};
	public static final float[] colorBlueRgb = {0.25f, 0.55f, 1f};
	public static final float[] colorYellowRgb = {1f, 0.9f, 0.2f};

	// RGBA keyframes for PathTween, label colours and TrailMesh.
	public static final float[] colorPinkArray = {1f, 0.41f, 0.71f, 1f};
	public static final float[] colorRedArray = {1f, 0.15f, 0.15f, 1f};
	public static final float[] colorGreenArray = {0.2f, 0.9f, 0.3f, 1f};
	public static final float[] colorLimeArray = {0.6f, 1f, 0.2f, 1f};
	public static final float[] colorBlueArray = {0.25f, 0.55f, 1f, 1f};
	public static final float[] colorPurpleArray = {0.6f, 0.3f, 1f, 1f};
	public static final float[] colorOrangeArray = {1f, 0.6f, 0.1f, 1f};
	public static final float[] colorYellowArray = {1f, 0.9f, 0.2f, 1f};
	public static final float[] colorGrayArray = {0.6f, 0.6f, 0.6f, 1f};
	public static final float[] colorYellowLightArray = {1f, 1f, 0.7f, 1f};
	public static final float[] colorGoldArray = {1f, 0.84f, 0f, 1f};
	public static final float[] colorWhiteArray = {1f, 1f, 1f, 1f};
	public static final float[] colorRedLightArray = {1f, 0.5f, 0.5f, 1f};

	public static final Interpolation smoothInterpolation = Interpolation.smooth;
	public static final Interpolation springInterpolation = Interpolation.swingOut;
	public static final Interpolation overshootInterpolation = Interpolation.swingOut;
	public static final Interpolation slowStartInterpolation = Interpolation.pow2In;
	public static final Interpolation lightningInterpolation = Interpolation.exp5Out;

	/**
	 * Every metric comes from the current back-buffer size; the world height is fixed at 15 units
	 * and the width follows the aspect ratio.
	 */
	public static void updateScreenMetrics() {
		float width = Gdx.graphics.getWidth(), height = Gdx.graphics.getHeight();
		// A 480x800 window gives 15 × 480 / 800 = 9 units across, so halfWidth is 4.5 and
		// aspectScale is exactly 1.
		screenWidth = 15f * width / height;
		halfWidth = screenWidth / 2f;
		pixelsPerCm = Gdx.graphics.getPpcY();
		// Pixels per world unit vertically: 800 / 15 ≈ 53.3 for that window. The world-to-screen
		// conversion of relativeScale relies on this.
		rowHeight = height / 15f;
		// 1 on a 9 x 15 world (a 3:5 portrait screen).
		aspectScale = screenWidth / 9f;
		// 0.8 × 9 = 7.2 units on a 9-unit-wide world.
		maxSize = 0.8f * screenWidth;
		// Half a centimetre, in world units.
		relativeScale = 0.5f * pixelsPerCm / rowHeight;
	}

	/** A random int in [min, max] that differs from exclude (any value when exclude is outside the range). */
	public static int randomIntExcluding(int min, int max, int exclude) {
		// MathUtils.random(min, max) is inclusive at both ends. When min == max the single value
		// is returned even if it equals exclude, because there is nothing else to pick.
		if (exclude < min || exclude > max || min == max) return MathUtils.random(min, max);
		// Draws from a range one shorter, so each allowed value gets exactly one slot.
		int value = MathUtils.random(min, max - 1);
		// Values at or above exclude shift up by one. With min 0, max 4 and exclude 2, the draw is
		// 0..3; 2 becomes 3 and 3 becomes 4, so 0, 1, 3 and 4 are equally likely.
		return value >= exclude ? value + 1 : value;
	}

	/** The index of a randomly chosen true entry, or -1 when none is true. */
	public static int pickRandomTrueIndex(boolean[] flags) {
		// The first pass counts the true entries so that the second pass can pick uniformly among
		// them without allocating.
		int count = 0;
		for (boolean flag : flags) if (flag) count++;
		if (count == 0) return -1;
		// MathUtils.random(int) includes its bound, so pick lies in 0..count-1.
		int pick = MathUtils.random(count - 1);
		// The post-decrement counts true entries down. With {false, true, false, true} and pick 1,
		// index 1 takes pick from 1 to 0 without matching, and index 3 then sees 0 and is
		// returned.
		for (int i = 0; i < flags.length; i++) if (flags[i] && pick-- == 0) return i;
		return -1;
	}
}
