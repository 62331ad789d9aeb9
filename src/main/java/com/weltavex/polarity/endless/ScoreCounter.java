/*
 * Keeps the endless-mode score on screen as a shared singleton built on ParticlePool. A hit adds
 * the current level to pendingScore. A release moves that value into lastTick and starts a
 * squash-and-stretch bump. At the bump's low point the points join tickCount, the number is
 * redrawn and a "+N" floating text spawns. Pause and resume keep the counter and particle alphas
 * in poolTime and startY, with -2 meaning nothing is kept. isDone fades the counter in, isReady
 * fades it out, and the fifth miss moves GameFlow to stage 4.
 */
package com.weltavex.polarity.endless;

import com.badlogic.gdx.math.Interpolation;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.EncouragementManager;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.HudRenderer;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.text.FloatingText;

public class ScoreCounter extends ParticlePool {
	public static ScoreCounter INSTANCE = new ScoreCounter();
	/**
	 * Points awarded by hits but not yet released; onRelease subtracts them (floored at 0) and
	 * onMiss counts them when setting MagicBall.failed.
	 */
	private long pendingScore;
	
	private ScoreCounter() {}
	
	@Override
	public void onStartParticles() {
		// -2 means no alpha is kept: onPause saves only while poolTime is below -1, and onResume
		// restores only when it is 0 or more.
		poolTime = -2.0f;
		recycleParticles();
		tickCount = 0;
		lastTick = 0;
		pendingScore = 0;
		// Starts fully transparent so that isDone can fade it in.
		mainMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
		mainMeter.setPosition(GameConstants.halfWidth, 7.5f);
		mainMeter.setDensityScaled(GameConstants.maxSize * 0.21f, false);
		mainMeter.setScale(1.0f);
		mainMeter.setText("" + tickCount);
		EncouragementManager.show(mainMeter.getBaseline(), true, savedBest > 0);
		bumpStage = 0;
		pooling = false;
	}
	
	/** Updates counter animation */
	private void animateCounter() {
		// Stage 0 is idle; onRelease moves it to 1. The three timed stages take 0.084 + 0.15 +
		// 0.084 = 0.318 s in all.
		if (bumpStage == 0) return;
		bumpTime += GameConstants.frameTime;
		switch (bumpStage) {
			case 1:
				// Stage 1 has no break, so it applies the tint and runs stage 2 in the same frame.
				setActive(true);
				bumpStage++;
			case 2:
				if (bumpTime < 0.084f) {
					final float progress = Interpolation.linear.apply(bumpTime / 0.084f);
					mainMeter.setScaleY(1.0f - 0.25f * progress);
				} else {
					// Points are committed at the end of the squash, and onClear runs before
					// lastTick is zeroed because it shows "+lastTick".
					tickCount += lastTick;
					frameCount += lastTick;
					onClear();
					lastTick = 0;
					mainMeter.setScaleY(0.75f);
					mainMeter.setText("" + tickCount);
					bumpTime = 0.0f;
					bumpStage++;
				}
				break;
			case 3:
				if (bumpTime < 0.15f) {
					final float progress = Interpolation.linear.apply(bumpTime / 0.15f);
					mainMeter.setScaleY(0.75f + 0.5f * progress);
				} else {
					mainMeter.setScaleY(1.25f);
					bumpTime = 0.0f;
					bumpStage++;
				}
				break;
			case 4:
				if (bumpTime < 0.084f) {
					final float progress = Interpolation.linear.apply(bumpTime / 0.084f);
					mainMeter.setScaleY(1.25f - 0.25f * progress);
				} else {
					mainMeter.setScaleY(1.0f);
					mainMeter.setColor(1.0f, 1.0f, 1.0f);
					bumpTime = 0.0f;
					// If more releases came in during the bump, lastTick is nonzero again and the
					// bump loops back to stage 1 for them.
					bumpStage = lastTick == 0 ? 0 : (byte)1;
				}
				break;
		}
		// setActive zeroes the blue channel for a yellow tint; blue climbs back at 3.7 per second,
		// so it is white again after about 0.27 s.
		float dim = mainMeter.getColor().b;
		if (dim < 1.0f) {
			dim += 3.7f * GameConstants.frameTime;
			if (dim >= 1.0f) {
				dim = 1.0f;
			}
			mainMeter.setColor(1.0f, 1.0f, dim);
		}
	}
	
	@Override
	public void onHitParticle(final MagicBall.Target p_target) {
		// comboCount is incremented first, so the tap fires on hits 5, 10, 15 and so on.
		if (++MagicBall.comboCount % 5 == 0) {
			Haptics.tap();
		}
		p_target.pending = HudRenderer.advanceRing();
		// While a life is missing and the level is above 1, the hit gives one life back; otherwise
		// the overlay shows a bonus glow.
		if (MagicBall.missCount > 0 && HudRenderer.level > 1) {
			MagicBall.missCount--;
			ScoreOverlay.INSTANCE.onLifeChange(true);
		} else {
			ScoreOverlay.INSTANCE.onBonus(true);
		}
		// The hit is worth the current level, which is kept in timestamp for onRelease to move.
		p_target.label.setText("+" + (int)HudRenderer.level);
		p_target.timestamp = HudRenderer.level;
		pendingScore += p_target.timestamp;
	}
	
	@Override
	protected void setActive(final boolean p_active) {
		mainMeter.setScale(1.0f);
		mainMeter.setColor(1.0f, 1.0f, 0.0f);
	}
	
	@Override
	public boolean isDone() {
		// Fades in at 2 alpha per second; once alpha would reach 0.99 it is set to 1 and pooling
		// latches, so later calls return true at once.
		boolean result = true;
		if (!pooling) {
			final float alpha = mainMeter.getAlpha();
			final float fadeStep = 2.0f * GameConstants.frameTime;
			if (alpha + fadeStep >= 0.99f) {
				mainMeter.setAlpha(1.0f);
				pooling = true;
			} else {
				mainMeter.setAlpha(alpha + fadeStep);
			}
			result = pooling;
		}
		return result;
	}
	
	@Override
	public boolean isReady() {
		boolean result = true;
		float alpha = mainMeter.getColor().a;
		final float fadeStep = GameConstants.frameTime * 2.0f;
		// Fades out at the same rate, but reports ready only when the counter is invisible and the
		// bump, the floating texts and the encouragement are all finished.
		if (alpha - fadeStep <= 0.01f) {
			mainMeter.setAlpha(0.0f);
		} else {
			result = false;
			mainMeter.setAlpha(alpha - fadeStep);
		}
		return result && bumpStage == 0 && activeParticles.size == 0 && EncouragementManager.isIdle();
	}
	
	/** Updates particle alpha during animations */
	@Override
	public void onScale(final float p_value) {
		// The clamped factor scales the alphas saved by onPause, so 0.5 shows each item at half of
		// its paused alpha.
		float alpha = p_value > 1.0f ? 1.0f : p_value;
		if (alpha < 0.0f) {
			alpha = 0.0f;
		}
		mainMeter.setAlpha(poolTime * alpha);
		for (byte i = 0; i < activeParticles.size; i++) {
			activeParticles.get(i).setAlpha(activeParticles.get(i).startY * alpha);
		}
		HudRenderer.updateHealth(alpha);
	}
	
	@Override
	protected void onClear() {
		final FloatingText text = obtainParticle();
		text.setText("+" + lastTick);
		text.setColor(0.6f, 1.0f, 0.7f, 1.0f);
		text.setDensityScaled(GameConstants.maxSize * 0.15f, false);
		// The "+N" text is centred on the counter and placed 0.2 × maxSize below its centre.
		text.startX = mainMeter.getCenterX();
		text.setPosition(text.startX, mainMeter.getCenterY() - GameConstants.maxSize * 0.2f);
		text.elapsed = 1.2f;
	}
	
	@Override
	public void onRelease(final MagicBall.Target p_target) {
		lastTick += p_target.timestamp;
		pendingScore -= p_target.timestamp;
		if (pendingScore < 0) {
			pendingScore = 0;
		}
		// A running bump is not reset; bumpTime = 0 restarts only the current stage's timer.
		if (bumpStage == 0) {
			bumpStage = 1;
		}
		bumpTime = 0.0f;
		// Once the total passes a nonzero savedBest, startHiscore is tried first. The regular
		// sound plays only when it returns false.
		if (tickCount + lastTick > savedBest && savedBest > 0) {
			if (!EncouragementManager.startHiscore() && p_target.timestamp > 0) {
				SoundManager.scoreUp.play(0);
				EncouragementManager.registerHit();
			}
		} else if (p_target.timestamp > 0) {
			SoundManager.scoreUp.play(0);
			EncouragementManager.registerHit();
		}
	}
	
	@Override
	public void onDraw() {
		animateCounter();
		updateParticles();
	}
	
	@Override
	public void onFinish() {
		mainMeter.draw();
		for (byte i = 0; i < activeParticles.size; i++) {
			activeParticles.get(i).draw();
		}
	}
	
	@Override
	public void onPause() {
		// Only the first call takes a snapshot; repeated pauses keep the alphas saved then.
		if (poolTime < -1.0f) {
			poolTime = mainMeter.getColor().a;
			for (byte i = 0; i < activeParticles.size; i++) {
				activeParticles.get(i).startY = activeParticles.get(i).getAlpha();
			}
			HudRenderer.saveHealth();
		}
	}
	
	@Override
	public void onResume() {
		if (poolTime >= 0.0f) {
			mainMeter.setAlpha(poolTime);
			for (byte i = 0; i < activeParticles.size; i++) {
				activeParticles.get(i).setAlpha(activeParticles.get(i).startY);
			}
			HudRenderer.restoreHealth();
			poolTime = -2.0f;
		}
	}
	
	@Override
	public void onMiss(final MagicBall.Target p_target) {
		HudRenderer.finishRings();
		// The fifth miss ends the round; failed compares the full total, including shown, bumping
		// and pending points, against savedBest.
		if (++MagicBall.missCount >= 5) {
			GameFlow.setStage((byte) 4);
			MagicBall.failed = tickCount + lastTick + pendingScore > savedBest;
		}
		ScoreOverlay.INSTANCE.onLifeChange(false);
	}
	
	/** Resets the state of the counter */
	void restart() {
		// Does the same as onStartParticles except that tickCount is kept and
		// EncouragementManager.show gets false as its second argument.
		poolTime = -2.0f;
		recycleParticles();
		lastTick = 0;
		pendingScore = 0;
		mainMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
		mainMeter.setPosition(GameConstants.halfWidth, 7.5f);
		mainMeter.setDensityScaled(GameConstants.maxSize * 0.21f, false);
		mainMeter.setScale(1.0f);
		mainMeter.setText("" + tickCount);
		EncouragementManager.show(mainMeter.getBaseline(), false, savedBest > 0);
		bumpStage = 0;
		pooling = false;
	}
}
