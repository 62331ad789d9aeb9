/*
 * Swings a float back and forth between minValue and maxValue, one eased leg at a time, each leg
 * with a random duration. startSegment runs a leg from the current value to the bound that forward
 * picks, then flips forward, so the legs alternate. update advances time, snaps to the leg end
 * when the time runs out, and asks the Callback through onTurn whether to start the next leg.
 * state also lets a caller pause the tween or hold it for a random time.
 */
package com.weltavex.polarity.tween;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;

public class FloatTween implements Tweenable {

	private Interpolation interpolation;
	private float value;
	private float minValue;
	private float maxValue;
	private boolean reversed = false;
	private Callback callback;
	// -1 = running, 1 = paused, 2 = holding
	private byte state = -1;
	private float minDuration = 1.0f;
	private float maxDuration = 2.0f;
	private float holdTime;
	private float elapsed;
	private float duration;
	private float start;
	private float span;
	/**
	 * When true the next leg heads to minValue, when false to maxValue.
	 */
	private boolean forward;

	public FloatTween() {

	}

	/**
	 * Bounds are swapped into order. No leg starts here, so setValue, restartRandom or
	 * startSegment sets up the first.
	 */
	public FloatTween(final Interpolation interpolation, final float minDuration, final float maxDuration, final boolean reversed, final float minValue, final float maxValue) {
		this.interpolation = interpolation;
		if (minDuration < maxDuration) {
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		} else {
			this.minDuration = maxDuration;
			this.maxDuration = minDuration;
		}
		if (minValue < maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		} else {
			this.minValue = maxValue;
			this.maxValue = minValue;
		}
		this.reversed = reversed;
		state = -1;
	}

	public void update() {
		switch (state) {
		case 2: {
			if (reversed) {
				holdTime -= GameConstants.frameTime;
			} else {
				holdTime -= GameConstants.targetFrameTime;
			}
			// Once the hold runs out, the same call carries straight on into the running step
			// below.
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
			value = start + span;
			// With no callback the tween keeps turning. If onTurn returns false no new leg starts,
			// so elapsed stays past duration and each later update snaps again and asks again.
			if (callback != null ? callback.onTurn(forward) : true) {
				startSegment();
			}
		} else {
			float alpha = interpolation.apply(elapsed / duration);
			if (Float.isNaN(alpha) || alpha == Float.NaN) {
				alpha = 1.0f;
			}
			value = (start + span * alpha);
		}
	}

	public void setValue(final float value) {
		state = -1;
		this.value = value;
		// A value in the upper half heads down first. With range 0..10 and value 7, forward is
		// true, so the leg runs from 7 to 0 and the next one back to 10.
		forward = this.value >= (maxValue + minValue) / 2.0f;
		startSegment();
		if (callback != null) {
			callback.onCompleted();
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

	public void setInterpolation(final Interpolation interpolation) {
		this.interpolation = interpolation;
	}

	public void setCallback(final Callback callback) {
		this.callback = callback;
	}

	/**
	 * Ignored during a hold, so a hold always runs its time; isPaused reports true both when
	 * paused and when holding.
	 */
	public void setPaused(final boolean paused) {
		if (state != 2) {
			state = (paused ? (byte) 1 : (byte) -1);
		}
	}

	public void restartRandom() {
		state = -1;
		forward = MathUtils.randomBoolean();
		if (forward) {
			value = maxValue;
		} else {
			value = minValue;
		}
		startSegment();
		if (callback != null) {
			callback.onCompleted();
		}
	}

	public void holdFor(final float minTime, final float maxTime) {
		state = 2;
		holdTime = MathUtils.random(minTime, maxTime);
	}

	/**
	 * Takes effect when the next leg starts, since span is fixed in startSegment.
	 */
	public void setRange(final float minValue, final float maxValue) {
		if (minValue < maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		} else {
			this.minValue = maxValue;
			this.maxValue = minValue;
		}
	}

	public boolean isPaused() {
		return (state > 0);
	}

	public float getValue() {
		return value;
	}

	public void startSegment() {
		start = value;
		if (forward) {
			span = minValue - start;
		} else {
			span = maxValue - start;
		}
		forward = !forward;
		elapsed = 0;
		duration = MathUtils.random(minDuration, maxDuration);
	}

	/**
	 * Only moves value; a running leg overwrites it on the next update.
	 */
	public void moveToMin() {
		value = minValue;
	}

	public void moveToMax() {
		value = maxValue;
	}

}
