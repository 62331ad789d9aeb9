package com.weltavex.polarity.endless;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.ParamSet;
import com.weltavex.polarity.state.ParticlePool;

/**
 * Tunes orbit physics and selection behavior for endless mode.
 */
class OrbitPhysics extends ParamSet {

	public static OrbitPhysics instance = new OrbitPhysics();

	// Private constructor prevents instantiation from other classes.
	private OrbitPhysics() {
	}

	@Override
	public void apply() {
		if (Tutorial.finished) {
			MagicBall.spawnMin = 1;
			MagicBall.spawnMax = 2;
			// MathUtils.random(int, int) includes both ends, so play after the tutorial starts at index 1 or
			// 2 at random.
			MagicBall.maxSpawn = (byte) MathUtils.random(MagicBall.spawnMin, MagicBall.spawnMax);
		} else {
			MagicBall.spawnMin = 1;
			MagicBall.spawnMax = 2;
			MagicBall.maxSpawn = MagicBall.spawnMin;
		}

		MagicBall.minSpeed = 8.2f;
		MagicBall.maxSpeed = 8.7f;
		// This gives 8.45 with the speeds above.
		MagicBall.resumeSpeed = (MagicBall.minSpeed + MagicBall.maxSpeed) / 2f;

		MagicBall.launchCount = 0;
		MagicBall.comboCount = 0;
		MagicBall.missCount = 0;
	}

	@Override
	public void applyTo(MagicBall ball) {
		// Only a target with time left gets an arc; for any other target this method does nothing.
		if (ball.target.timestamp > 0L) {
			Vector2 pos = ball.body.getPosition();
			ballX = pos.x;
			ballY = pos.y;
			ball.target.label.setPosition(ballX, ballY);
			ball.target.label.setScale(1f);
			float ringRadius = ball.radius * MathUtils.random(2.2f, 3f);
			if (ball.target.pending) {
				ball.target.label.setColor(1f, 0.9f, 0f, 1f);
				ball.rope.spawn(ballX, ballY, GameConstants.colorGoldArray, ringRadius, 0.35f, 0.65f, true);
			} else {
				ball.target.label.setColor(1f, 1f, 1f, 1f);
				ball.rope.spawn(ballX, ballY, GameConstants.colorWhiteArray, ringRadius, 0.35f, 0.65f, true);
			}
			ball.recallPhase = 1;
			// Circular arc from the target to the meter, bent to a random side
			meterX = ParticlePool.mainMeter.getCenterX();
			meterY = ParticlePool.mainMeter.getCenterY();
			minRadius = Math.abs(ballX - meterX);
			maxRadius = Math.abs(ballY - meterY);
			chordLength = (float) Math.sqrt(minRadius * minRadius + maxRadius * maxRadius);
			// The chord's midpoint is moved sideways by arcHeight to give the pivot, so the radius
			// is sqrt((d/2)^2 + h^2). For example, d = 10 and h = 5 give about 7.07.
			arcHeight = MathUtils.random(chordLength / 5f, chordLength);
			ball.orbitRadius = (float) Math.sqrt(chordLength / 2f * (chordLength / 2f) + arcHeight * arcHeight);
			minRadius = (ballX + meterX) / 2f;
			maxRadius = (ballY + meterY) / 2f;
			minAlpha = ballX - minRadius;
			maxAlpha = ballY - maxRadius;
			// The offset has length d/2, so turning it 90 degrees and dividing by halfChordRatio moves
			// the pivot exactly arcHeight from the midpoint.
			halfChordRatio = chordLength / 2f / arcHeight;
			// When the target sits on the meter, chordLength and arcHeight are both 0 and halfChordRatio is
			// NaN. Falling back to 1 keeps the pivot finite.
			if (halfChordRatio == 0 || Float.isNaN(halfChordRatio) || Float.isInfinite(halfChordRatio)) {
				halfChordRatio = 1f;
			}
			boolean orbitClockwise = MathUtils.randomBoolean();
			if (orbitClockwise) {
				ball.anchorX = minRadius + (-maxAlpha) / halfChordRatio;
				ball.anchorY = maxRadius + minAlpha / halfChordRatio;
			} else {
				ball.anchorX = minRadius + maxAlpha / halfChordRatio;
				ball.anchorY = maxRadius + (-minAlpha) / halfChordRatio;
			}
			minAlpha = ballX - ball.anchorX;
			maxAlpha = ballY - ball.anchorY;
			minDelay = 0f;
			maxDelay = 1f;
			// The angle is measured from +Y. acos only covers 0..pi, so a target right of the
			// pivot is mirrored to 2*pi minus the angle, which makes the range 0..2*pi.
			ball.orbitAngle = (float) Math.acos(maxAlpha / Math.sqrt(minAlpha * minAlpha + maxAlpha * maxAlpha));
			if (ballX > ball.anchorX) {
				ball.orbitAngle = 2 * MathUtils.PI - ball.orbitAngle;
			}
			minDelay = meterX - ball.anchorX;
			maxDelay = meterY - ball.anchorY;
			// This is the unsigned angle from pivot-to-target to pivot-to-meter, in 0..pi. Its
			// sign then gives the turning direction.
			ball.orbitSpeed = (float) Math.acos((minAlpha * minDelay + maxAlpha * maxDelay) / (Math.sqrt(minAlpha * minAlpha + maxAlpha * maxAlpha) * Math.sqrt(minDelay * minDelay + maxDelay * maxDelay)));
			if (orbitClockwise) {
				ball.orbitSpeed *= -1f;
			}
			ball.recallTime = 0f;
			ball.pullPhase = 1;
			MagicBall.recallCount++;
		}
	}

	/**
	 * Only the start index and dash are restored. The radii and countdown keep their last values.
	 */
	void resetBall() {
		MagicBall.maxSpawn = MagicBall.spawnMin;
		MagicBall.missCount = 0;
	}
}
