package com.weltavex.polarity.endless;

import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.Timing;

/**
 * Start and target values for endless mode.
 */
public class InitialState extends Timing {

	public static InitialState instance = new InitialState();

	private InitialState() {
	}

	@Override
	public void update() {
		startSpawnMin = MagicBall.spawnMin;
		startSpawnMax = MagicBall.spawnMax;

		// The random range includes both ends, so the target selection is 4 or 5.
		targetSpawnMin = (byte) (6 - MathUtils.random(1, 2));
		targetSpawnMax = 6;

		startMinSpeed = MagicBall.minSpeed;
		startMaxSpeed = MagicBall.maxSpeed;
		// The speeds grow from their current start values toward this 10.5 to 12.5 band.
		targetMinSpeed = 10.5f;
		targetMaxSpeed = 12.5f;

		active = true;
	}
}
