package com.weltavex.polarity.state;

import com.weltavex.polarity.ball.MagicBall;

/**
 * The ranges are static, so every subclass shares one set of values.
 */
public abstract class ParamSet
{
	protected static float minSpeed, maxSpeed, minAngle, maxAngle;
	protected static float minRadius, maxRadius;
	protected static float minScale, maxScale;
	protected static float minAlpha, maxAlpha;
	protected static float minDelay, maxDelay;
	protected static float minSize, maxSize;
	protected static float spread;

	public abstract void apply();

	public abstract void applyTo(MagicBall p);
}
