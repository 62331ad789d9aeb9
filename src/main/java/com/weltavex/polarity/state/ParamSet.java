/*
 * Shared static ball and meter geometry with radius, alpha and delay ranges, plus hooks to apply a
 * parameter set globally or to one ball.
 */
package com.weltavex.polarity.state;

import com.weltavex.polarity.ball.MagicBall;

public abstract class ParamSet
{
	protected static float ballX, ballY, meterX, meterY;
	protected static float minRadius, maxRadius;
	protected static float chordLength, arcHeight;
	protected static float minAlpha, maxAlpha;
	protected static float minDelay, maxDelay;
	protected static float halfChordRatio, meterDistance;
	protected static float spread;

	public abstract void apply();

	public abstract void applyTo(MagicBall p);
}
