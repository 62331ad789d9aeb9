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
		startSelection = MagicBall.updateSelection;
		startCountdown = MagicBall.resetCountdown;

		// The random range includes both ends, so the target selection is 4 or 5.
		targetSelection = (byte) (6 - MathUtils.random(1, 2));
		targetCountdown = 6;

		startMinRadius = MagicBall.minRadius;
		startMaxRadius = MagicBall.maxRadius;
		// The radii grow from their current start values toward this 10.5 to 12.5 band.
		targetMinRadius = 10.5f;
		targetMaxRadius = 12.5f;

		active = true;
	}
}
