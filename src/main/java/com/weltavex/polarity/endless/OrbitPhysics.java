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
		if (Tutorial.enabled) {
			MagicBall.updateSelection = 1;
			MagicBall.resetCountdown = 2;
			// MathUtils.random(int, int) includes both ends, so the tutorial starts at index 1 or
			// 2 at random.
			MagicBall.startIndex = (byte) MathUtils.random(MagicBall.updateSelection, MagicBall.resetCountdown);
		} else {
			MagicBall.updateSelection = 1;
			MagicBall.resetCountdown = 2;
			MagicBall.startIndex = MagicBall.updateSelection;
		}

		MagicBall.minRadius = 8.2f;
		MagicBall.maxRadius = 8.7f;
		// This gives 8.45 with the radii above.
		MagicBall.midRadius = (MagicBall.minRadius + MagicBall.maxRadius) / 2f;

		MagicBall.updateRelease = 0;
		MagicBall.destroyJoints = 0;
		MagicBall.updateDash = 0;
	}

	@Override
	public void applyTo(MagicBall ball) {
		// Only a target with time left gets an arc; for any other target this method does nothing.
		if (ball.target.timeLeft > 0L) {
			Vector2 pos = ball.body.getPosition();
			targetX = pos.x;
			targetY = pos.y;
			ball.target.label.setPosition(targetX, targetY);
			ball.target.label.setScale(1f);
			float ringRadius = ball.hitLength * MathUtils.random(2.2f, 3f);
			if (ball.target.gold) {
				ball.target.label.setColor(1f, 0.9f, 0f, 1f);
				ball.rope.spawnRing(targetX, targetY, GameConstants.RING_GOLD, ringRadius, 0.35f, 0.65f, true);
			} else {
				ball.target.label.setColor(1f, 1f, 1f, 1f);
				ball.rope.spawnRing(targetX, targetY, GameConstants.RING_WHITE, ringRadius, 0.35f, 0.65f, true);
			}
			ball.hitState = 1;
			// Circular arc from the target to the meter, bent to a random side
			panelX = ParticlePool.shopMeter.getCenterX();
			panelY = ParticlePool.shopMeter.getCenterY();
			tempX = Math.abs(targetX - panelX);
			tempY = Math.abs(targetY - panelY);
			distance = (float) Math.sqrt(tempX * tempX + tempY * tempY);
			// The chord's midpoint is moved sideways by arcHeight to give the pivot, so the radius
			// is sqrt((d/2)^2 + h^2). For example, d = 10 and h = 5 give about 7.07.
			arcHeight = MathUtils.random(distance / 5f, distance);
			ball.arcRadius = (float) Math.sqrt(distance / 2f * (distance / 2f) + arcHeight * arcHeight);
			tempX = (targetX + panelX) / 2f;
			tempY = (targetY + panelY) / 2f;
			offsetX = targetX - tempX;
			offsetY = targetY - tempY;
			// The offset has length d/2, so turning it 90 degrees and dividing by this scale moves
			// the pivot exactly arcHeight from the midpoint.
			scale = distance / 2f / arcHeight;
			// When the target sits on the meter, distance and arcHeight are both 0 and scale is
			// NaN. Falling back to 1 keeps the pivot finite.
			if (scale == 0 || Float.isNaN(scale) || Float.isInfinite(scale)) {
				scale = 1f;
			}
			boolean orbitClockwise = MathUtils.randomBoolean();
			if (orbitClockwise) {
				ball.pivotX = tempX + (-offsetY) / scale;
				ball.pivotY = tempY + offsetX / scale;
			} else {
				ball.pivotX = tempX + offsetY / scale;
				ball.pivotY = tempY + (-offsetX) / scale;
			}
			offsetX = targetX - ball.pivotX;
			offsetY = targetY - ball.pivotY;
			referenceX = 0f;
			referenceY = 1f;
			// The angle is measured from +Y. acos only covers 0..pi, so a target right of the
			// pivot is mirrored to 2*pi minus the angle, which makes the range 0..2*pi.
			ball.startAngle = (float) Math.acos(offsetY / Math.sqrt(offsetX * offsetX + offsetY * offsetY));
			if (targetX > ball.pivotX) {
				ball.startAngle = 2 * 3.1415927f - ball.startAngle;
			}
			referenceX = panelX - ball.pivotX;
			referenceY = panelY - ball.pivotY;
			// This is the unsigned angle from pivot-to-target to pivot-to-meter, in 0..pi. Its
			// sign then gives the turning direction.
			ball.sweepAngle = (float) Math.acos((offsetX * referenceX + offsetY * referenceY) / (Math.sqrt(offsetX * offsetX + offsetY * offsetY) * Math.sqrt(referenceX * referenceX + referenceY * referenceY)));
			if (orbitClockwise) {
				ball.sweepAngle *= -1f;
			}
			ball.angularSpeed = 0f;
			ball.orbitMode = 1;
			MagicBall.orbitCount++;
		}
	}

	/**
	 * Only the start index and dash are restored. The radii and countdown keep their last values.
	 */
	void resetBall() {
		MagicBall.startIndex = MagicBall.updateSelection;
		MagicBall.updateDash = 0;
	}
}
