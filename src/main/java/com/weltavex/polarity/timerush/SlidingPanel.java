package com.weltavex.polarity.timerush;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.state.HudRenderer;
import com.weltavex.polarity.state.ParticlePool;

/**
 * Large circles that move left and right
 */
class SlidingPanel extends HudRenderer {
  /**
   * Single shared instance; the private constructor below keeps it the only one.
   */
  public static SlidingPanel instance = new SlidingPanel();

  private SlidingPanel() {}

  @Override public void onStart() {
    resetHud();
  }

  public void onTimeChange(boolean gained) {
    if (gained) {
      roundGlow.setPackedColor(GameConstants.colorWhite);

      roundGlow.setAlpha(0.325f);

      shadowPhase = 3;
    } else {
      // Pick a random slide direction
      bonusState = 1;
      // bonusState ends as 1 or 2 with equal odds, choosing the slide direction; 0 means no slide
      // is running.
      if (MathUtils.randomBoolean()) {
        bonusState++;
      }
      Haptics.vibrate();

      // Reset animation progress
      lifeTime = 0.0f;

      roundGlow.setPackedColor(GameConstants.colorRedOrange);
      roundGlow.setAlpha(0.650f);

      shadowPhase = 2;
    }
  }

  @Override public boolean isComplete() {
    return adjustRings(true);
  }

  @Override public boolean isFailed() {
    boolean ringsDone = adjustRings(false);
    boolean idle = !isPulsing();
    // Failure needs all three: rings faded out, no pulse, and shadowPhase already at 0.
    return ringsDone && idle && shadowPhase == 0;
  }

  /**
   * Slides the circles and the combo meter sideways while a slide is running
   */
  @Override protected void onHit() {
    // Update panel location
    if (bonusState != 0) {
      // Each call adds one frameTime, so a slide lasts 1 / frameTime calls, e.g. 60 at 1/60.
      // Progress is clamped to 1.
      lifeTime += GameConstants.frameTime;
      float progress = lifeTime >= 1.0f ? 1.0f : lifeTime;

      float shift = ringGap * (Interpolation.elasticOut.apply(progress / 1.0f) - 1.0f);

      float circleX = GameConstants.halfWidth;
      float comboX = circleX;
      // The combo meter moves opposite the circles at half the offset, e.g. offset -40 in
      // direction 1 puts the circles at halfWidth-40 and the meter at halfWidth+20.
      switch (bonusState) {
        case 1: {
          circleX += shift;
          comboX -= shift * 0.5f;

          break;
        }
        case 2: {
          circleX -= shift;
          comboX += shift * 0.5f;

          break;
        }
      }
      Haptics.setShakeOffset(shift);

      circleMain.setCenterX(circleX);
      shadowCircle.setCenterX(circleX);

      ParticlePool.mainMeter.setCenterX(comboX);

      // Check if it's done
      if (lifeTime >= 1.0f) {
        // Back to 0, so no more movement until onTimeChange(false) starts another slide.
        bonusState = 0;
      }
    }
  }

  @Override public void onRelease() {
    // Positions are updated before fade and rings so they see this frame's slide.
    onHit();

    updateFade();
    updateRings();

    comboMeter.update();
  }

  @Override public void onReset() {
    drawRings();

    comboMeter.clear();

    // Shadow
    if (shadowPhase > 0) {
      roundGlow.draw(GameScreen.instance.batch);
    }

    // Render circles
    shadowCircle.draw(GameScreen.instance.batch);
    circleMain.draw(GameScreen.instance.batch);

    GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
  }

}
