/*
 * Walks a colour through keyframe rows of red, green, blue and optional alpha, easing from row to
 * row over random durations. nextKeyframe picks the next target row and records the leg's start
 * colour and deltas. update eases values toward that row. When the leg's time runs out, update
 * snaps to the row and asks the Callback through onTurn whether to go on. setColor begins the
 * walk, and pause and hold work as they do in FloatTween.
 */
package com.weltavex.polarity.tween;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;

public class PathTween implements Tweenable {

	private float[][] keyframes;
	private Interpolation interpolation;
	/**
	 * Eased colour as red, green, blue, alpha; the alpha slot is left untouched when withAlpha is
	 * off.
	 */
	private float[] values = new float[4];
	private boolean withAlpha = false;
	private boolean reversed = false;
	private Callback callback;
	private boolean randomStart = true;
	// -1 = running, 1 = paused, 2 = holding
	private byte state = -1;
	private float holdTime;

	public PathTween() {

	}

	/**
	 * withAlpha survives only if every keyframe has at least four entries, so update never reads a
	 * missing alpha.
	 */
	public PathTween(final Interpolation interpolation, final float minDuration, final float maxDuration, boolean withAlpha, final boolean reversed, final float[]... keyframes) {
		this.interpolation = interpolation;
		if (minDuration < maxDuration) {
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		} else {
			this.minDuration = maxDuration;
			this.maxDuration = minDuration;
		}
		this.keyframes = keyframes;
		if (withAlpha) {
			for (int i = 0; i < this.keyframes.length; i++) {
				if (this.keyframes[i].length < 4) {
					withAlpha = false;
					break;
				}
			}
		}
		this.withAlpha = withAlpha;
		this.reversed = reversed;
		values = new float[4];
		state = -1;
		randomStart = true;
	}

	public void update() {
		switch (state) {
		case 2: {
			if (reversed) {
				holdTime -= GameConstants.frameTime;
			} else {
				holdTime -= GameConstants.targetFrameTime;
			}
			if (holdTime <= 0) {
				state = -1;
			} else {
				return;
			}
			break;
		}
		case 1: {
			return;
		}
		default: {
			break;
		}
		}
		if (reversed) {
			elapsed += GameConstants.frameTime;
		} else {
			elapsed += GameConstants.targetFrameTime;
		}
		if (elapsed >= duration) {
			values[0] = keyframes[keyIndex][0];
			values[1] = keyframes[keyIndex][1];
			values[2] = keyframes[keyIndex][2];
			if (withAlpha) {
				values[3] = keyframes[keyIndex][3];
			}
			// Always passes true. If it returns false, the colour stays on the target row and each
			// later update asks again.
			if (callback != null ? callback.onTurn(true) : true) {
				nextKeyframe();
			}
		} else {
			float alpha = interpolation.apply(elapsed / duration);
			if (Float.isNaN(alpha) || alpha == Float.NaN) {
				alpha = 1.0f;
			}
			values[0] = startRed + deltaRed * alpha;
			values[1] = startGreen + deltaGreen * alpha;
			values[2] = startBlue + deltaBlue * alpha;
			if (withAlpha) {
				values[3] = startAlpha + deltaAlpha * alpha;
			}
		}
	}

	public void setDurationRange(final float minDuration, final float maxDuration) {
		if (minDuration < maxDuration) {
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		} else {
			this.minDuration = maxDuration;
			this.maxDuration = minDuration;
		}
	}

	/**
	 * Picks the starting row, at random while randomStart is set, and puts values there or on the
	 * given colour. nextKeyframe then chooses the first target; for example, with two rows and row
	 * 1 drawn, the first leg aims at row 0.
	 */
	public void setColor(final Color color) {
		state = -1;
		if (randomStart) {
			keyIndex = MathUtils.random(0, keyframes.length - 1);
		} else {
			keyIndex = 0;
		}
		if (color == null) {
			values[0] = keyframes[keyIndex][0];
			values[1] = keyframes[keyIndex][1];
			values[2] = keyframes[keyIndex][2];
			if (withAlpha) {
				values[3] = keyframes[keyIndex][3];
			}
		} else {
			values[0] = color.r;
			values[1] = color.g;
			values[2] = color.b;
			if (withAlpha) {
				values[3] = color.a;
			}
		}
		nextKeyframe();
		if (callback != null) {
			callback.onCompleted();
		}
	}

	public void setInterpolation(final Interpolation interpolation) {
		this.interpolation = interpolation;
	}

	public void setPaused(final boolean paused) {
		if (state != 2) {
			state = (paused ? (byte) 1 : (byte) -1);
		}
	}

	/**
	 * This can only clear withAlpha, never set it again, and it leaves the running leg untouched,
	 * save that a target index past the new keyframes goes back to 0.
	 */
	public void setKeyframes(final float[]... keyframes) {
		this.keyframes = keyframes;
		// After a swap the running leg still eases toward the old target colour, but its end snaps
		// to the new row at keyIndex.
		if (this.keyframes != null && keyIndex >= this.keyframes.length) {
			keyIndex = 0;
		}
		if (withAlpha && this.keyframes != null) {
			for (int i = 0; i < this.keyframes.length; i++) {
				if (this.keyframes[i].length < 4) {
					withAlpha = false;
					return;
				}
			}
		}
	}

	/**
	 * Hands out the live array, which each update overwrites.
	 */
	public float[] getValues() {
		return values;
	}

	public boolean isPaused() {
		return (state > 0);
	}

	/**
	 * keyIndex is the running leg's target row; each delta is that row minus the matching start
	 * value.
	 */
	private int keyIndex;
	private float startRed;
	private float startGreen;
	private float startBlue;
	private float startAlpha;
	private float deltaRed;
	private float deltaGreen;
	private float deltaBlue;
	private float deltaAlpha;
	private float elapsed;
	private float duration;
	private float minDuration = 1.0f;
	private float maxDuration = 2.0f;

	public void nextKeyframe() {
		// Two rows simply alternate. Otherwise the next index comes from
		// GameConstants.randomIntExcluding with the current index passed, or is taken in order and
		// wraps to 0.
		switch (keyframes.length) {
		case 2: {
			keyIndex = (keyIndex == 0 ? 1 : 0);
			break;
		}
		default: {
			if (randomStart) {
				keyIndex = GameConstants.randomIntExcluding(0, keyframes.length - 1, keyIndex);
			} else {
				keyIndex++;
				if (keyIndex >= keyframes.length) {
					keyIndex = 0;
				}
			}
			break;
		}
		}
		// The leg starts from the colour now in values, so a colour given to setColor eases into
		// the first target without a jump.
		startRed = values[0];
		startGreen = values[1];
		startBlue = values[2];
		deltaRed = keyframes[keyIndex][0] - startRed;
		deltaGreen = keyframes[keyIndex][1] - startGreen;
		deltaBlue = keyframes[keyIndex][2] - startBlue;
		if (withAlpha) {
			startAlpha = values[3];
			deltaAlpha = keyframes[keyIndex][3] - startAlpha;
		}
		elapsed = 0;
		duration = MathUtils.random(minDuration, maxDuration);
	}

}
