/*
 * Animates the endless-mode HUD ring whose fill moves one fifth per life gained or lost, as a
 * shared singleton built on HudRenderer. onLifeChange and onBonus record events: gains and losses
 * go into the lifeChanges queue, and glows, shakes, slides and flashes are set as small byte
 * states. onRelease advances every state machine once per frame, and onReset draws the result.
 * updateMovement waits briefly, merges the queued changes into one net move, and overshoots the
 * ring past its target before settling on it. isComplete plays the intro that fills the ring and
 * counts the label up to 5. isFailed fades the ring out and returns true only when every animation
 * state is idle.
 */
package com.weltavex.polarity.endless;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.HudRenderer;

public class ScoreOverlay extends HudRenderer {
	public static ScoreOverlay INSTANCE = new ScoreOverlay();
	/**
	 * Shared animation state: targetScale and progressValue drive updateMovement, waitTime times
	 * its 0.05 s pauses, mergeWait delays merging, and slideBase is the fill a slide returns to.
	 */
	private static float targetScale, waitTime, progressValue, mergeWait, slideBase;
	/**
	 * flashState is 0 when idle, 1 to start and 2 while fading. slideState is 0 when idle, 1-2 for
	 * the rise-and-return slide and 0xb-0xc for a helper-only fade.
	 */
	private static byte flashState, slideState;
	
	private ScoreOverlay() {}
	
	@Override
	public void onStart() {
		// The fill starts at scale 0 with healthPhase 2, so isComplete plays the intro that grows
		// it to 1.
		resetHud();
		comboGlow.start();
		glowEffect.setColor(null);
		lifeChanges.clear();
		ringLimit = 0;
		mergeWait = 0.0f;
		slideState = 0;
		roundHelper.setScale(1.0f);
		roundHelper.setAlpha(0.0f);
		flashState = 0;
		roundFill.setScale(1.0f);
		roundFill.setAlpha(0.0f);
		ringStep = 0;
		waitTime = 0.0f;
		// ringCount rests at 1 between moves; updateMovement puts it back after each queued
		// change.
		ringCount = 1;
		roundProgress.setScale(0.0f);
		roundProgress.setAlpha(1.0f);
		shadowRound.setScale(0.0f);
		shadowRound.setAlpha(0.0f);
		roundHalo.setScale(1.0f);
		scaleValue = 0.8f;
		healthBar.setAlpha(0.0f);
		healthBar.setSuffix(" 0");
		healthStartY = circleMain.getY() + circleMain.getHeight() / 2.0f;
		healthBar.setPosition(circleMain.getX() + circleMain.getWidth() / 2.0f, healthStartY);
		healthVisible = 1;
		healthSaved = -2.0f;
		healthPhase = 2;
	}
	
	/** Prepares progress slide starting phase */
	private void startPhase(final boolean p_start) {
		// A slide starts only when no life change is queued or moving and no slide is running, so
		// only one animation scales roundProgress at a time.
		if (lifeChanges.size == 0 && slideState == 0 && ringLimit == 0) {
			if (p_start) {
				// Slides up and back through states 1 and 2. slideBase keeps the progress to
				// return to.
				slideState = 1;
				slideBase = roundProgress.getScaleX();
			} else {
				// The other path fades roundHelper in and out at the current fill without moving
				// the ring.
				slideState = 0xb;
				roundHelper.setScale(roundProgress.getScaleX());
			}
		}
	}
	
	public void onLifeChange(final boolean p_positive) {
		// The label jumps 15% of the circle's height off healthY and animateLabel moves it back: a
		// gain starts it at healthY - spacing (state 3), a loss at healthY + spacing (state 5).
		final float spacing = circleMain.getHeight() * 0.15f;
		if (p_positive)	{
			healthStartY = healthY - spacing;
			healthVisible = 3;
			healthBar.setCenterY(healthStartY);
			startPhase(true);
		} else {
			// A random bonusState of 1 or 2 picks the shake direction for onHit, and lifeTime = 0
			// restarts its one-second run.
			bonusState = 1;
			if (MathUtils.randomBoolean()) {
				bonusState++;
			}
			Haptics.vibrate();
			lifeTime = 0.0f;
			if (flashState == 0) {
				flashState = 1;
			}
			healthStartY = spacing + healthY;
			healthVisible = 5;
			healthBar.setCenterY(healthStartY);
		}
		lifeChanges.add(p_positive);
		// The label shows 5 minus missCount, which ScoreCounter has already changed before it
		// calls here.
		healthBar.setSuffix(" " + (5 - MagicBall.missCount));
		healthBar.setScale(0.7f);
		comboTimer = 0.0f;
		// Merging waits 0.15 s only when no move is running; checkPending can cut the wait short.
		if (ringLimit == 0) {
			mergeWait = 0.15f;
		}
	}
	
	public void onBonus(final boolean p_positive) {
		// A bonus only tints roundGlow (white with a slide, or red-orange with a shake); it queues
		// no life change. onReset draws roundGlow while shadowPhase is above 0.
		if (p_positive) {
			roundGlow.setPackedColor(GameConstants.colorWhite);
			roundGlow.setAlpha(0.325f);
			shadowPhase = 3;
			startPhase(true);
		} else {
			bonusState = 1;
			if (MathUtils.randomBoolean()) {
				bonusState++;
			}
			Haptics.vibrate();
			lifeTime = 0.0f;
			roundGlow.setPackedColor(GameConstants.colorRedOrange);
			roundGlow.setAlpha(0.65f);
			shadowPhase = 2;
		}
	}
	
	/** Shakes the circles sideways for one second */
	@Override
	protected void onHit() {
		if (bonusState != 0) {
			lifeTime += GameConstants.frameTime;
			final float elapsed = lifeTime >= 1.0f ? 1.0f : lifeTime;
			// elasticOut gives 0 at the start and 1 at the end, so the shift runs from -ringGap to
			// 0. In state 1 the circles start at halfWidth - ringGap and spring back to the
			// centre.
			final float shift = ringGap * (Interpolation.elasticOut.apply(elapsed / 1.0f) - 1.0f);
			float centerX = GameConstants.halfWidth;
			switch (bonusState) {
				case 1:
					centerX += shift;
					break;
				case 2:
					centerX -= shift;
					break;
			}
			Haptics.setShakeOffset(shift);
			circleMain.setCenterX(centerX);
			shadowCircle.setCenterX(centerX);
			if (lifeTime >= 1.0f) {
				bonusState = 0;
			}
		}
	}
	
	@Override
	public void onRelease() {
		// checkPending runs first so that it can end the merge wait before updateMovement reads
		// mergeWait. The last step gives roundProgress the glow colour but keeps its own alpha.
		checkPending();
		updateMovement();
		updateSlide();
		updateFlash();
		updateDrop();
		onHit();
		updateFade();
		updateRings();
		animateLabel();
		comboMeter.update();
		comboGlow.update();
		glowEffect.update();
		final float[] rgb = glowEffect.getValues();
		roundProgress.setColor(rgb[0], rgb[1], rgb[2], roundProgress.getColor().a);
	}
	
	@Override
	public void onReset() {
		// Draws back to front: rings, glow, circles, shadow fill, halo, fill, helper, flash and
		// drop blur. The projection is switched to the camera before the label is drawn.
		drawRings();
		comboMeter.clear();
		if (shadowPhase > 0) {
			roundGlow.draw(GameScreen.instance.batch);
		}
		shadowCircle.draw(GameScreen.instance.batch);
		circleMain.draw(GameScreen.instance.batch);
		comboGlow.clear();
		shadowRound.draw(GameScreen.instance.batch);
		// The halo is drawn only while a queued gain or loss is being animated.
		if (lifeChanges.size > 0 && ringLimit != 0) {
			roundHalo.draw(GameScreen.instance.batch);
		}
		roundProgress.draw(GameScreen.instance.batch);
		if (slideState > 0) {
			roundHelper.draw(GameScreen.instance.batch);
		}
		if (flashState > 0) {
			roundFill.draw(GameScreen.instance.batch);
		}
		if (ringStep != 0) {
			sectorBlur.draw(GameScreen.instance.batch);
		}
		GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
		if (healthVisible > 0) {
			healthBar.draw();
		}
	}
	
	@Override
	public boolean isComplete() {
		// The adjustRings result is returned only once the intro and the label fade have finished;
		// until then this returns false.
		boolean result = adjustRings(true);
		if (healthPhase != 0) {
			comboTimer += GameConstants.frameTime;
			switch (healthPhase)
			{
				case 2:
					// Intro: over 0.7 s the ring fills from 0 to 1 while the label counts from 0
					// to 5 and moves from healthStartY onto healthY.
					if (comboTimer < 0.7f) {
						final float alpha = Interpolation.exp5Out.apply(comboTimer / 0.7f);
						roundProgress.setScale(alpha);
						shadowRound.setAlpha(alpha * 0.7f);
						updateBarFill(false);
						healthBar.setAlpha(Interpolation.exp10Out.apply(comboTimer / 0.7f));
						// The count truncates, so at alpha 0.5 the label reads " 2".
						healthBar.setSuffix(" " + (int)(alpha * 5.0f));
						healthBar.setPosition(circleMain.getX() + circleMain.getWidth() / 2.0f,
								healthStartY + alpha * (healthY - healthStartY));
					} else {
						comboTimer = 0.0f;
						roundProgress.setScale(1.0f);
						shadowRound.setAlpha(0.7f);
						updateBarFill(false);
						healthBar.setAlpha(1.0f);
						healthBar.setSuffix(" 5");
						healthBar.setPosition(circleMain.getX() + circleMain.getWidth() / 2.0f, healthY);
						healthPhase--;
					}
					result = false;
					break;
				case 1:
					if (comboTimer < 0.45f) {
						// After the intro the label fades out over 0.45 s and is then hidden.
						healthBar.setAlpha(1.0f - Interpolation.linear.apply(comboTimer / 0.45f));
						result = false;
					} else {
						comboTimer = 0.0f;
						healthBar.setAlpha(0.0f);
						healthVisible = 0;
						healthPhase = 0;
					}
					break;
				// Any other healthPhase keeps returning false.
				default:
					result = false;
					break;
			}
		}
		return result;
	}
	
	@Override
	public boolean isFailed() {
		// The fill fades at 2 per second and the shadow at 1.4 per second. The result is true only
		// when both are gone, the rings are done, nothing pulses and every state is 0.
		boolean progressDone = true, shadeDone = true;
		float alpha = roundProgress.getColor().a;
		final float fadeStep = GameConstants.frameTime * 2.0f;
		if (alpha - fadeStep <= 0.01f) {
			roundProgress.setAlpha(0.0f);
		} else {
			progressDone = false;
			roundProgress.setAlpha(alpha - fadeStep);
		}
		alpha = shadowRound.getColor().a;
		final float shadowStep = GameConstants.frameTime * 1.4f;
		if (alpha - shadowStep <= 0.01f) {
			shadowRound.setAlpha(0.0f);
		} else {
			shadeDone = false;
			shadowRound.setAlpha(alpha - shadowStep);
		}
		final boolean ringsDone = adjustRings(false);
		final boolean idle = !isPulsing();
		return progressDone && shadeDone && ringsDone && idle &&
				shadowPhase == 0 && lifeChanges.size == 0 && ringLimit == 0 &&
				slideState == 0 && flashState == 0 && ringStep == 0 && healthVisible == 0;
	}
	
	/** Updates the progress fill */
	private void updateBarFill(final boolean p_force) {
		// p_force empties the shadow when the fill hits 0. Otherwise the shadow sits just past the
		// fill: with fill 0.6 it gets 0.6 + 0.4 / 50 = 0.608.
		if (p_force) {
			shadowRound.setScale(0.0f);
		} else {
			final float fill = roundProgress.getScaleX();
			shadowRound.setScale(fill + (1.0f - fill) / 50.0f);
		}
	}
	
	/** Moves the display percentage */
	private void animateLabel() {
		// States 3 and 5 move the label in over 0.3 s and then become 2 and 4, which fade it out
		// over 0.3 s. State 1 belongs to the isComplete intro.
		if (healthVisible >= 2) {
			comboTimer += GameConstants.frameTime;
			switch (healthVisible) {
				case 2:
					if (comboTimer < 0.3f) {
						final float alpha = Interpolation.linear.apply(comboTimer / 0.3f);
						healthBar.setAlpha(1.0f - alpha);
					} else {
						healthBar.setAlpha(0.0f);
						comboTimer = 0.0f;
						healthVisible = 0;
					}
					break;
				case 3:
					if (comboTimer < 0.3f) {
						float alpha = Interpolation.circleOut.apply(comboTimer / 0.3f);
						// circleOut can return NaN for inputs just off its range, so a NaN is
						// treated as fully done.
						if (Float.isNaN(alpha) || alpha == Float.NaN) {
							alpha = 1.0f;
						}
						healthBar.setAlpha(alpha);
						healthBar.setScale(0.7f + 0.3f * alpha);
						healthBar.setCenterY(healthStartY + alpha * (healthY - healthStartY));
					} else {
						healthBar.setAlpha(1.0f);
						healthBar.setScale(1.0f);
						healthBar.setCenterY(healthY);
						comboTimer = 0.0f;
						healthVisible = 2;
					}
					break;
				case 4:
					if (comboTimer < 0.3f) {
						final float alpha = Interpolation.linear.apply(comboTimer / 0.3f);
						healthBar.setAlpha(1.0f - alpha);
					} else {
						healthBar.setAlpha(0.0f);
						comboTimer = 0.0f;
						healthVisible = 0;
					}
					break;
				case 5:
					if (comboTimer < 0.3f) {
						float alpha = Interpolation.circleOut.apply(comboTimer / 0.3f);
						if (Float.isNaN(alpha) || alpha == Float.NaN) {
							alpha = 1.0f;
						}
						healthBar.setAlpha(alpha);
						healthBar.setScale(0.7f + 0.3f * alpha);
						healthBar.setCenterY(healthStartY - alpha * (healthStartY - healthY));
					} else {
						healthBar.setAlpha(1.0f);
						healthBar.setScale(1.0f);
						healthBar.setCenterY(healthY);
						comboTimer = 0.0f;
						healthVisible = 4;
					}
					break;
			}
		}
	}
	
	/** Checks if the path of pending rings is clear */
	private void checkPending() {
		// The wait holds only while some lane is in phase 2; once none is, mergeWait = -1 ends it
		// at once.
		if (mergeWait > 0.0f) {
			for (byte i = 0; i < GameWorld.INSTANCE.lanes.length; ++i) {
				if (GameWorld.INSTANCE.lanes[i].getPhase() == 2) {
					return;
				}
			}
			mergeWait = -1.0f;
		}
	}
	
	/** Merges queued gains and losses and animates the progress ring towards them */
	private void updateMovement() {
		// Nothing moves while a slide owns roundProgress.
		if (lifeChanges.size == 0 || slideState > 0)
			return;
		if (mergeWait > 0.0f) {
			mergeWait -= GameConstants.frameTime;
			if (mergeWait > 0.0f)
				return;
			mergeWait = -1.0f;
		}
		// Net merge: [gain, gain, loss] becomes one gain with ringCount 1, and [gain, loss] cancel
		// out and empty the queue.
		if (lifeChanges.size > 1 && ringLimit == 0) {
			ringCount = 0;
			for (byte i = 0; i < lifeChanges.size; i++) {
				if (lifeChanges.get(i)) {
					ringCount++;
				} else {
					ringCount--;
				}
			}
			if (ringCount == 0) {
				lifeChanges.clear();
				ringCount = 1;
				return;
			} else if (ringCount > 0) {
				lifeChanges.clear();
				lifeChanges.add(true);
			} else {
				lifeChanges.clear();
				lifeChanges.add(false);
			}
			ringCount = (byte)Math.abs(ringCount);
		}
		// Speed scales with ringCount, so a merged two-life change moves twice as fast.
		final float changeValue = ringCount * GameConstants.frameTime;
		final float fadeStep = GameConstants.frameTime * 4.0f;
		if (lifeChanges.first()) {
			switch (ringLimit) {
				case 0:
					progressValue = roundProgress.getScaleX();
					// A gain grows the halo past the target by 0.1 (capped at 1.15), shrinks it
					// back, pauses 0.05 s, then brings the fill up to it. For example, fill 0.6
					// with ringCount 1 overshoots to 0.9 and settles at 0.8.
					targetScale = progressValue + ringCount / 5.0f + 0.1f;
					if (targetScale >= 1.15f) {
						targetScale = 1.15f;
					}
					roundHalo.setScale(progressValue);
					roundHalo.setPackedColor(GameConstants.colorGreenSoft);
					roundHalo.setAlpha(1.0f);
					roundGlow.setPackedColor(GameConstants.colorGreenSoft);
					roundGlow.setAlpha(0.65f);
					shadowPhase = 1;
					SoundManager.hpUp.play(0);
					ringLimit++;
					break;
				case 1:
					// The step is the distance left divided by 0.25, times 2, times changeValue,
					// plus a floor of scaleValue × changeValue, so the move slows near the target
					// but never stops.
					float step = changeValue * (Math.abs(targetScale -
							roundHalo.getScaleX()) / 0.25f) * 2.0f + scaleValue * changeValue;
					if (roundHalo.getScaleX() + step >= targetScale) {
						roundHalo.setScale(targetScale);
						targetScale = progressValue + ringCount / 5.0f;
						// Once a gain has restored every life, ringStep = 1 starts the drop
						// animation.
						if (MagicBall.missCount <= 0 && ringStep == 0) {
							ringStep = 1;
						}
						ringLimit++;
					} else {
						roundHalo.scale(step);
					}
					break;
				case 2:
					if (roundHalo.getScaleX() - changeValue <= targetScale) {
						roundHalo.setScale(targetScale);
						ringLimit++;
					} else {
						roundHalo.scale(-changeValue);
					}
					break;
				case 3:
					waitTime += GameConstants.frameTime;
					if (waitTime >= 0.05f) {
						waitTime = 0.0f;
						ringLimit++;
						targetScale = roundHalo.getScaleX();
					}
					break;
				case 4:
					step = changeValue * (Math.abs(targetScale -
							roundProgress.getScaleX()) / 0.25f) * 2.0f + scaleValue * changeValue;
					if (roundProgress.getScaleX() + step >= targetScale) {
						roundProgress.setScale(targetScale);
						roundHalo.setAlpha(0.0f);
						roundGlow.setAlpha(0.0f);
						shadowPhase = 0;
						ringLimit = 0;
						ringCount = 1;
						// Only the handled entry is removed, and ringCount goes back to 1 so that
						// the next entry moves one fifth.
						lifeChanges.removeIndex(0);
						updateBarFill(false);
					} else {
						roundProgress.scale(step);
						step = (roundProgress.getScaleX() / targetScale) *
								1.0f * fadeStep + fadeStep;
						if (roundHalo.getColor().a - step <= 0.01f) {
							roundHalo.setAlpha(0.0f);
						} else {
							roundHalo.setAlpha(roundHalo.getColor().a - step);
						}
						updateBarFill(false);
					}
					break;
			}
		} else {
			switch (ringLimit) {
				case 0:
					progressValue = roundProgress.getScaleX();
					// A loss drops the fill 0.1 below the target, then raises it back while the
					// halo marks the old fill and fades. For example, 0.8 drops to 0.5 and settles
					// at 0.6.
					targetScale = progressValue - ringCount / 5.0f - 0.1f;
					roundHalo.setScale(progressValue);
					roundHalo.setPackedColor(GameConstants.colorRedOrange);
					roundHalo.setAlpha(1.0f);
					roundGlow.setPackedColor(GameConstants.colorRedOrange);
					roundGlow.setAlpha(0.65f);
					shadowPhase = 2;
					ringLimit++;
					break;
				case 1:
					float step = changeValue * (Math.abs(targetScale -
							roundProgress.getScaleX()) / 0.25f) * 2.0f + scaleValue * changeValue;
					// If the fill reaches 0 it stays there: ringLimit += 2 skips the rise back,
					// and the shadow is emptied.
					if (roundProgress.getScaleX() - step <= 0.0f) {
						roundProgress.setScale(0.0f);
						ringLimit += 2;
						updateBarFill(true);
					} else if (roundProgress.getScaleX() - step <= targetScale) {
						roundProgress.setScale(targetScale);
						targetScale = progressValue - ringCount / 5.0f;
						ringLimit++;
						updateBarFill(false);
					} else {
						roundProgress.scale(-step);
						updateBarFill(false);
					}
					break;
				case 2:
					if (roundProgress.getScaleX() + changeValue >= targetScale) {
						roundProgress.setScale(targetScale);
						ringLimit++;
						updateBarFill(false);
					} else {
						roundProgress.scale(changeValue);
						updateBarFill(false);
					}
					break;
				case 3:
					waitTime += GameConstants.frameTime;
					if (waitTime >= 0.05f) {
						waitTime = 0.0f;
						ringLimit++;
					}
					break;
				case 4:
					if (roundHalo.getColor().a - fadeStep <= 0.01f) {
						roundHalo.setAlpha(0.0f);
						roundGlow.setAlpha(0.0f);
						shadowPhase = 0;
						ringCount = 1;
						lifeChanges.removeIndex(0);
						ringLimit = 0;
					} else {
						roundHalo.setAlpha(roundHalo.getColor().a - fadeStep);
					}
					break;
			}
		}
	}
	
	/** Handles progress slide animation */
	private void updateSlide() {
		float current;
		switch (slideState) {
			case 1:
				current = roundProgress.getScaleX();
				final float changeValue = 0.85f * GameConstants.frameTime;
				// The slide rises 0.12 above slideBase at 0.85 per second (about 0.14 s) and falls
				// back at the same rate. The helper's alpha moves 16 times faster.
				if (current + changeValue >= slideBase + 0.12f) {
					roundProgress.setScale(slideBase + 0.12f);
					roundHelper.setAlpha(1.0f);
					slideState++;
				} else {
					roundProgress.scale(changeValue);
				}
				// The helper takes the fill's scale from before this frame's step, so it trails
				// the fill by one step.
				roundHelper.setScale(current);
				updateBarFill(false);
				current = roundHelper.getColor().a;
				final float helperStep = changeValue * 16.0f;
				if (current + helperStep >= 0.99f) {
					roundHelper.setAlpha(1.0f);
				} else {
					roundHelper.setAlpha(current + helperStep);
				}
				break;
			case 2:
				current = roundProgress.getScaleX();
				final float changeValue2 = 0.85f * GameConstants.frameTime;
				if (current - changeValue2 <= slideBase) {
					roundProgress.setScale(slideBase);
					roundHelper.setAlpha(0.0f);
					slideState = 0;
				} else {
					roundProgress.scale(-changeValue2);
				}
				roundHelper.setScale(current);
				updateBarFill(false);
				current = roundHelper.getColor().a;
				final float helperStep2 = changeValue2 * 16.0f;
				if (current - helperStep2 <= 0.01f) {
					roundHelper.setAlpha(0.0f);
				} else {
					roundHelper.setAlpha(current - helperStep2);
				}
				break;
			case 0xb:
				current = roundHelper.getColor().a;
				// The helper-only fade goes in and out at 8 per second, about 0.125 s each way.
				final float fadeStep = GameConstants.frameTime * 8.0f;
				if (current + fadeStep >= 0.99f) {
					roundHelper.setAlpha(1.0f);
					slideState++;
				} else {
					roundHelper.setAlpha(current + fadeStep);
				}
				break;
			case 0xc:
				current = roundHelper.getColor().a;
				final float fadeStep2 = GameConstants.frameTime * 8.0f;
				if (current - fadeStep2 <= 0.01f) {
					roundHelper.setAlpha(0.0f);
					slideState = 0;
				} else {
					roundHelper.setAlpha(current - fadeStep2);
				}
				break;
		}
	}
	
	/** Handles the roundFill flash animation */
	private void updateFlash() {
		if (flashState == 0)
			return;
		float alpha = roundFill.getColor().a;
		final float fade = 1.2f * GameConstants.frameTime;
		switch (flashState) {
			case 1:
				// The flash jumps to 0.45 and fades at 1.2 per second (about 0.37 s), following
				// the fill's scale each frame.
				roundFill.setAlpha(0.45f);
				flashState = 2;
				break;
			case 2:
				if (alpha - fade < 0.01f) {
					roundFill.setAlpha(0.0f);
					flashState = 0;
				} else {
					roundFill.setAlpha(alpha - fade);
				}
				break;
		}
		roundFill.setScale(roundProgress.getScaleX());
	}
	
	/** Handles drop animation */
	private void updateDrop() {
		// The blur starts at y 15 and falls 550 units per second while fading in at 10 per second.
		// When the fade-in ends it sets its stop point at -375 minus its current y, so y = -20
		// gives -355. It then falls to that point and fades out as it keeps falling.
		final float speedStep = 550.0f * GameConstants.frameTime;
		final float fadeStep = GameConstants.frameTime * 10.0f;
		switch (ringStep) {
			case 1:
				sectorBlur.setAlpha(0.0f);
				sectorBlur.setY(15.0f);
				ringStep = 2;
				break;
			case 2:
				final float alpha = sectorBlur.getColor().a;
				if (alpha + fadeStep >= 0.99f) {
					sectorBlur.setAlpha(1.0f);
					sectorBlur.translateY(-speedStep);
					speedValue = -375.0f - sectorBlur.getY();
					ringStep = 3;
				} else {
					sectorBlur.setAlpha(fadeStep + alpha);
					sectorBlur.translateY(-speedStep);
				}
				break;
			case 3:
				if (sectorBlur.getY() - speedStep <= speedValue) {
					sectorBlur.setY(speedValue);
					ringStep = 4;
				} else {
					sectorBlur.translateY(-speedStep);
				}
				break;
			case 4:
				final float alpha2 = sectorBlur.getColor().a;
				if (alpha2 - fadeStep <= 0.01f) {
					sectorBlur.setAlpha(0.0f);
					sectorBlur.translateY(-speedStep);
					ringStep = 0;
				} else {
					sectorBlur.setAlpha(alpha2 - fadeStep);
					sectorBlur.translateY(-speedStep);
				}
				break;
		}
	}
}
