/*
 * Sets Time Rush ball tuning and starts recalled balls toward the main meter. apply writes shared
 * static MagicBall settings (spawn counts, speed range and per-round counters); TimeRushMode calls
 * it when a round starts and calls restoreSpeed when one ends. applyTo reads the sign of the
 * ball's target timestamp: a positive value sends the ball along a random circular arc ending at
 * the meter centre, and a negative one leaves it in place with a red rope and an arrow turned
 * toward the meter. Inherited ParamSet float fields hold intermediate values, so calls share that
 * scratch state.
 */
package com.weltavex.polarity.timerush;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.ParamSet;
import com.weltavex.polarity.state.ParticlePool;

/**
 * Single shared object: the private constructor leaves instance as the only one, so its inherited
 * scratch fields are reused across every call.
 */
class MagnetLogic extends ParamSet {
    public static MagnetLogic instance = new MagnetLogic();

    private MagnetLogic() {
    }

    @Override
    public void apply() {
        // MathUtils.random(int, int) includes both ends, so play after the tutorial picks spawn count 1 or 2.
        // In the tutorial the spawn count is always 1.
        if (Tutorial.finished) {
            MagicBall.spawnMin = 1;
            MagicBall.spawnMax = 2;
            MagicBall.maxSpawn = (byte) MathUtils.random(MagicBall.spawnMin, MagicBall.spawnMax);
        } else {
            MagicBall.spawnMin = 1;
            MagicBall.spawnMax = 2;
            MagicBall.maxSpawn = MagicBall.spawnMin;
        }
        MagicBall.minSpeed = 8.2f;
        MagicBall.maxSpeed = 8.7f;
        // resumeSpeed is the midpoint of the speed range: (8.2 + 8.7) / 2 = 8.45.
        MagicBall.resumeSpeed = (MagicBall.minSpeed + MagicBall.maxSpeed) / 2.0f;
        // All three per-round counters restart at 0 each time apply runs.
        MagicBall.launchCount = (byte) 0;
        MagicBall.comboCount = (byte) 0;
        MagicBall.missCount = (byte) 0;
    }

    /**
     * A positive timestamp starts an arc flight, a negative one an in-place pull, and 0 changes
     * nothing; both paths set recallPhase 1, reset recallTime and add one to the shared
     * recallCount.
     */
    @Override
    public void applyTo(MagicBall ball) {
        float spreadDegrees;
        boolean topSide;
        if (ball.target.timestamp > 0) {
            Vector2 position = ball.body.getPosition();
            // The inherited float fields act as scratch here: ballX and ballY hold the ball
            // position.
            ballX = position.x;
            ballY = position.y;
            ball.target.label.setPosition(ballX, ballY);
            ball.target.label.setScale(1.0f);
            // Rope width is 2.2 to 3.0 ball radii; a pending target gets a gold rope and label,
            // any other a white one.
            float ropeTargetWidth = ball.radius * MathUtils.random(2.2f, 3.0f);
            if (ball.target.pending) {
                ball.target.label.setColor(1.0f, 0.9f, 0.0f, 1.0f);
                ball.rope.spawn(ballX, ballY, GameConstants.colorGoldArray, ropeTargetWidth, 0.35f, 0.65f, true);
            } else {
                ball.target.label.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                ball.rope.spawn(ballX, ballY, GameConstants.colorWhiteArray, ropeTargetWidth, 0.35f, 0.65f, true);
            }
            ball.recallPhase = (byte) 1;
            meterX = ParticlePool.mainMeter.getCenterX();
            meterY = ParticlePool.mainMeter.getCenterY();
            // minRadius and maxRadius first hold the absolute x and y distances to the meter
            // centre, then are reused below as the chord midpoint.
            minRadius = Math.abs(ballX - meterX);
            maxRadius = Math.abs(ballY - meterY);
            chordLength = (float) Math.sqrt((double) ((minRadius * minRadius) + (maxRadius * maxRadius)));
            // orbitRadius is the distance from a centre set arcHeight off the chord midpoint to
            // either end: ball (0,0) and meter (6,8) give chord 10, and with arcHeight 5,
            // orbitRadius = sqrt(25 + 25) ≈ 7.07.
            arcHeight = MathUtils.random(chordLength / 5.0f, chordLength);
            ball.orbitRadius = (float) Math.sqrt((double) (((chordLength / 2.0f) * (chordLength / 2.0f)) + (arcHeight * arcHeight)));
            // Arc centre lies on the perpendicular bisector between the ball and the meter
            minRadius = (ballX + meterX) / 2.0f;
            maxRadius = (ballY + meterY) / 2.0f;
            // minAlpha and maxAlpha hold the half-chord vector from the midpoint to the ball; its
            // perpendicular divided by halfChordRatio has length arcHeight.
            minAlpha = ballX - minRadius;
            maxAlpha = ballY - maxRadius;
            halfChordRatio = (chordLength / 2.0f) / arcHeight;
            // With ball and meter at the same point, chord and arcHeight are both 0, the ratio is
            // 0/0 = NaN, and 1 is used so the centre falls on the midpoint.
            if (halfChordRatio == 0.0f || Float.isNaN(halfChordRatio) || Float.isInfinite(halfChordRatio)) {
                halfChordRatio = 1.0f;
            }
            // Chooses which side of the chord the centre lies on, and so which way the arc bends.
            // It also sets the sign of orbitSpeed below.
            topSide = MathUtils.randomBoolean();
            if (topSide) {
                // Continuing the example: midpoint (3,4), half vector (-3,-4) and ratio 1 give, on
                // the top side, anchor (3 + 4, 4 - 3) = (7,1), which is 7.07 from both the ball
                // and the meter.
                ball.anchorX = minRadius + ((-maxAlpha) / halfChordRatio);
                ball.anchorY = maxRadius + (minAlpha / halfChordRatio);
            } else {
                ball.anchorX = minRadius + (maxAlpha / halfChordRatio);
                ball.anchorY = maxRadius + ((-minAlpha) / halfChordRatio);
            }
            // minAlpha and maxAlpha now hold the ball's offset from the anchor, used by both
            // angles below.
            minAlpha = ballX - ball.anchorX;
            maxAlpha = ballY - ball.anchorY;
            minDelay = 0.0f;
            maxDelay = 1.0f;
            // acos of y over length measures from the +y axis in 0..π; a ball right of the anchor
            // is mirrored to 2π minus that, so the angle covers a full turn. Offset (-7,-1) gives
            // acos(-1/7.07) ≈ 1.71.
            ball.orbitAngle = (float) Math.acos((double) (maxAlpha / Math.sqrt((double) ((minAlpha * minAlpha) + (maxAlpha * maxAlpha)))));
            if (ballX > ball.anchorX) {
                ball.orbitAngle = MathUtils.PI2 - ball.orbitAngle;
            }
            // minDelay and maxDelay now hold the meter's offset from the anchor, the arc's end
            // radius.
            minDelay = meterX - ball.anchorX;
            maxDelay = meterY - ball.anchorY;
            // Sweep angle between the start and end radius vectors
            ball.orbitSpeed = (float) Math.acos((double) ((minAlpha * minDelay) + (maxAlpha * maxDelay)) / (Math.sqrt((double) ((minAlpha * minAlpha) + (maxAlpha * maxAlpha))) * Math.sqrt((double) ((minDelay * minDelay) + (maxDelay * maxDelay)))));
            // orbitSpeed holds the signed sweep: in the example, offsets (-7,-1) and (-1,7) have
            // dot product 0, so the sweep is π/2, made -π/2 on the top side.
            if (topSide) {
                ball.orbitSpeed *= -1.0f;
            }
            ball.recallTime = 0.0f;
            // pullPhase 1 marks the arc path; the in-place branch below uses -1.
            ball.pullPhase = (byte) 1;
            MagicBall.recallCount++;
        } else if (ball.target.timestamp < 0) {
            Vector2 spritePos = ball.body.getPosition();
            ball.anchorX = spritePos.x;
            ball.anchorY = spritePos.y;
            ball.arrowSprite.setCenter(ball.anchorX, ball.anchorY);
            ball.arrowSprite.setAlpha(1.0f);
            float redRopeWidth = ball.radius * MathUtils.random(2.0f, 2.7f);
            ball.rope.spawn(ball.anchorX, ball.anchorY, GameConstants.colorRedLightArray, redRopeWidth, 0.35f, 0.65f, false);
            ball.recallPhase = (byte) 1;
            // endDx and endDy keep the offset from the ball to the meter centre on the ball
            // itself.
            ball.endDx = ParticlePool.mainMeter.getCenterX() - ball.anchorX;
            ball.endDy = ParticlePool.mainMeter.getCenterY() - ball.anchorY;
            meterDistance = (float) Math.sqrt(Math.pow((double) ball.endDx, 2.0d) + Math.pow((double) ball.endDy, 2.0d));
            // spread is the angle in degrees between that offset and the vertical: offset (4,-3)
            // gives distance 5 and acos(3/5) ≈ 53.13.
            spread = (float) Math.toDegrees(Math.acos(((double) Math.abs(ball.endDy)) / ((double) meterDistance)));
            // The top side is any anchorY of at least 7.5.
            if (ball.anchorY >= 7.5f) {
                topSide = true;
            } else {
                topSide = false;
            }
            // Rotate the sprite to face the meter, by quadrant
            if (topSide) {
                // Top side: 360 - spread right of halfWidth, spread itself left of it. Bottom
                // side: 180 - spread left, 180 + spread right, so the example left of halfWidth
                // and below 7.5 turns to 126.87.
                if (ball.anchorX >= GameConstants.halfWidth) {
                    spreadDegrees = 360.0f - spread;
                } else {
                    spreadDegrees = spread;
                }
                ball.arrowSprite.setRotation(spreadDegrees);
            } else {
                if (ball.anchorX < GameConstants.halfWidth) {
                    spreadDegrees = 180.0f - spread;
                } else {
                    spreadDegrees = 180.0f + spread;
                }
                ball.arrowSprite.setRotation(spreadDegrees);
            }
            ball.recallTime = 0.0f;
            ball.pullPhase = (byte) -1;
            MagicBall.recallCount++;
        }
    }

    void restoreSpeed() {
        // Called when a round ends; resets spawn count and dash but leaves speeds as set by apply.
        MagicBall.maxSpawn = MagicBall.spawnMin;
        MagicBall.missCount = (byte) 0;
    }
}
