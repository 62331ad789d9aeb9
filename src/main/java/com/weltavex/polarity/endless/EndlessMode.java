/*
 * Runs endless mode as a singleton GameFlow. configure fills the inherited fields with this
 * package's singletons and loads the stored best, points and run count. onStageChanged starts a
 * round on state 0, winds it down on state 1 and passes every state on to the screen transition.
 * onEnter ranks the finished run for the result screen and banks its points.
 */
package com.weltavex.polarity.endless;

import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.text.LocalText;

/**
 * Endless game mode.
 */
public class EndlessMode extends GameFlow {

	public static EndlessMode instance = new EndlessMode();

	// Private constructor prevents instantiation from other classes.
	private EndlessMode() {
	}

	/**
	 * Returns this for chaining; onStageChanged, onUpdate and onExit all call through the fields
	 * set here.
	 */
	public EndlessMode configure(int count) {
		this.count = count;

		label = "YOUR_LEADERBOARD_ID";
		params = OrbitPhysics.instance;
		ticker = InitialState.instance;
		phase = EndlessResultScreen.instance;
		hud = ScoreOverlay.INSTANCE;
		particles = ScoreCounter.INSTANCE;
		board = EndlessPlayScreen.instance;

		meter = new LocalText("gm_endless");

		GamePrefs.loadEndlessBest();
		GamePrefs.loadEndlessPoints();
		GamePrefs.loadRunCount();

		return this;
	}

	@Override
	public void handleInput(MagicBall.Target target) {
		switch (target.event) {
			case 1:
				particles.onHitParticle(target);
				break;
			case 2:
				particles.onMiss(target);
				break;
			default:
				break;
		}
	}

	@Override
	public void onStageChanged(byte state) {
		GamePrefs.loadEndlessBest();
		// These two calls run on every stage change, so state 1 as well as state 0 bumps the run
		// count.
		GamePrefs.incrementRunCount();

		switch (state) {
			case 0:
				active = true;
				Haptics.onRoundStart();
				params.apply();
				ticker.update();
				hud.onStart();
				particles.onStartParticles();
				break;
			case 1:
				active = false;
				OrbitPhysics.instance.resetBall();
				hud.onStart();
				ScoreCounter.INSTANCE.restart();
				break;
			default:
				break;
		}

		GameScreen.instance.startTransition(state);
	}

	@Override
	protected void onEnter() {
		// Result type: 2 = new best, 1 = within five of the best, 0 = otherwise
		if (ParticlePool.tickCount > 0L) {
			// For example, with a saved best of 50 and no new best, a count of 47 gives 52 > 50
			// and type 1, while 44 gives 49 and type 0.
			if (GamePrefs.saveEndlessBest(ParticlePool.tickCount)) {
				EndlessResultScreen.instance.phaseIndex = 2;
			} else if (ParticlePool.tickCount + 5L > ScoreCounter.INSTANCE.savedBest) {
				EndlessResultScreen.instance.phaseIndex = 1;
			} else {
				EndlessResultScreen.instance.phaseIndex = 0;
			}
		} else {
			EndlessResultScreen.instance.phaseIndex = 0;
		}

		// Points are added whatever the result type is, even when the tick count is zero.
		GamePrefs.addEndlessPoints(ParticlePool.frameCount);
	}

	@Override
	public void onUpdate() {
		hud.onRelease();
		particles.onDraw();
	}

	@Override
	public void onExit() {
		hud.onReset();
		particles.onFinish();
	}
}
