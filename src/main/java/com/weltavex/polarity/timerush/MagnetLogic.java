package com.weltavex.polarity.timerush;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.game.ball.MagnetBall;
import com.weltavex.polarity.state.ParamSet;
import com.weltavex.polarity.state.ParticlePool;

/**
 * Sets the per-round MagnetBall statics and computes each ball's launch path toward the shop
 * meter.
 */
class MagnetLogic extends ParamSet {
    public static MagnetLogic instance = new MagnetLogic();

    private MagnetLogic() {
    }

    @Override
    public void apply() {
        // MathUtils.random(int, int) includes both ends, so the tutorial picks side 1 or 2.
        // Otherwise the side is always 1.
        if (Tutorial.enabled) {
            MagnetBall.updateSelection = 1;
            MagnetBall.resetCountdown = 2;
            MagnetBall.side = (byte) MathUtils.random(MagnetBall.updateSelection, MagnetBall.resetCountdown);
        } else {
            MagnetBall.updateSelection = 1;
            MagnetBall.resetCountdown = 2;
            MagnetBall.side = MagnetBall.updateSelection;
        }
        MagnetBall.minSpeed = 8.2f;
        MagnetBall.maxSpeed = 8.7f;
        // Midpoint of the range, 8.45.
        MagnetBall.avgSpeed = (MagnetBall.minSpeed + MagnetBall.maxSpeed) / 2.0f;
        MagnetBall.updateRelease = (byte) 0;
        MagnetBall.destroyJoints = (byte) 0;
        MagnetBall.updateDash = (byte) 0;
    }

    @Override
    public void applyTo(MagnetBall ball) {
        float spreadDegrees;
        boolean topSide;
        if (ball.target.polarity > 0) {
            Vector2 position = ball.body.b();
            // The inherited float fields act as scratch here: minSpeed and maxSpeed hold the ball
            // position, not speeds.
            minSpeed = position.x;
            maxSpeed = position.y;
            ball.target.label.setPosition(minSpeed, maxSpeed);
            ball.target.label.setScale(1.0f);
            float ropeTargetWidth = ball.power * MathUtils.random(2.2f, 3.0f);
            if (ball.target.golden) {
                ball.target.label.setColor(1.0f, 0.9f, 0.0f, 1.0f);
                ball.rope.launch(minSpeed, maxSpeed, GameConstants.colorGoldArray, ropeTargetWidth, 0.35f, 0.65f, true);
            } else {
                ball.target.label.setColor(1.0f, 1.0f, 1.0f, 1.0f);
                ball.rope.launch(minSpeed, maxSpeed, GameConstants.colorWhiteArray, ropeTargetWidth, 0.35f, 0.65f, true);
            }
            ball.mode = (byte) 1;
            minAngle = ParticlePool.shopMeter.getCenterX();
            maxAngle = ParticlePool.shopMeter.getCenterY();
            minRadius = Math.abs(minSpeed - minAngle);
            maxRadius = Math.abs(maxSpeed - maxAngle);
            // Chord length from ball to meter, e.g. offsets 3 and 4 give 5.
            minScale = (float) Math.sqrt((double) ((minRadius * minRadius) + (maxRadius * maxRadius)));
            // Distance of the arc centre from the chord midpoint, random between a fifth of the
            // chord and the full chord.
            maxScale = MathUtils.random(minScale / 5.0f, minScale);
            // Circle through both ends. Chord 5 with offset 2 gives radius sqrt(2.5² + 2²) ≈ 3.2.
            ball.radius = (float) Math.sqrt((double) (((minScale / 2.0f) * (minScale / 2.0f)) + (maxScale * maxScale)));
            // Arc centre lies on the perpendicular bisector between the ball and the meter
            minRadius = (minSpeed + minAngle) / 2.0f;
            maxRadius = (maxSpeed + maxAngle) / 2.0f;
            minAlpha = minSpeed - minRadius;
            maxAlpha = maxSpeed - maxRadius;
            // The half-chord vector turned 90° and divided by this ratio has length equal to the
            // offset, which places the centre on the bisector.
            minSize = (minScale / 2.0f) / maxScale;
            // A zero-length chord makes the ratio NaN; 1 keeps the centre finite.
            if (minSize == 0.0f || Float.isNaN(minSize) || Float.isInfinite(minSize)) {
                minSize = 1.0f;
            }
            // Chooses which side of the chord the centre lies on, and so which way the arc bends.
            // It also sets the sign of angleDelta below.
            topSide = MathUtils.randomBoolean();
            if (topSide) {
                ball.posX = minRadius + ((-maxAlpha) / minSize);
                ball.posY = maxRadius + (minAlpha / minSize);
            } else {
                ball.posX = minRadius + (maxAlpha / minSize);
                ball.posY = maxRadius + ((-minAlpha) / minSize);
            }
            minAlpha = minSpeed - ball.posX;
            maxAlpha = maxSpeed - ball.posY;
            minDelay = 0.0f;
            maxDelay = 1.0f;
            // acos only returns 0..π, so when the ball is right of the centre the angle is
            // mirrored into π..2π.
            ball.angle = (float) Math.acos((double) (maxAlpha / Math.sqrt((double) ((minAlpha * minAlpha) + (maxAlpha * maxAlpha)))));
            if (minSpeed > ball.posX) {
                ball.angle = 6.2831855f - ball.angle;
            }
            minDelay = minAngle - ball.posX;
            maxDelay = maxAngle - ball.posY;
            // Sweep angle between the start and end radius vectors
            ball.angleDelta = (float) Math.acos((double) ((minAlpha * minDelay) + (maxAlpha * maxDelay)) / (Math.sqrt((double) ((minAlpha * minAlpha) + (maxAlpha * maxAlpha))) * Math.sqrt((double) ((minDelay * minDelay) + (maxDelay * maxDelay)))));
            // acos gives an unsigned sweep of at most π; the sign must match the side chosen
            // above.
            if (topSide) {
                ball.angleDelta *= -1.0f;
            }
            ball.spin = 0.0f;
            ball.direction = (byte) 1;
            MagnetBall.hitCount++;
        } else if (ball.target.polarity < 0) {
            Vector2 spritePos = ball.body.b();
            ball.posX = spritePos.x;
            ball.posY = spritePos.y;
            ball.sprite.c(ball.posX, ball.posY);
            ball.sprite.g(1.0f);
            float redRopeWidth = ball.power * MathUtils.random(2.0f, 2.7f);
            ball.rope.launch(minSpeed, maxSpeed, GameConstants.colorRedLightArray, redRopeWidth, 0.35f, 0.65f, false);
            ball.mode = (byte) 1;
            ball.deltaX = ParticlePool.shopMeter.getCenterX() - ball.posX;
            ball.deltaY = ParticlePool.shopMeter.getCenterY() - ball.posY;
            // A ball exactly on the meter centre gives 0 here and a NaN spread.
            maxSize = (float) Math.sqrt(Math.pow((double) ball.deltaX, 2.0d) + Math.pow((double) ball.deltaY, 2.0d));
            // Angle between the path to the meter and the vertical, 0..90°. Offsets 3 and -4 give
            // 36.87°.
            spread = (float) Math.toDegrees(Math.acos(((double) Math.abs(ball.deltaY)) / ((double) maxSize)));
            if (ball.posY >= 7.5f) {
                topSide = true;
            } else {
                topSide = false;
            }
            // Rotate the sprite to face the meter, by quadrant
            if (topSide) {
                if (ball.posX >= GameConstants.halfWidth) {
                    spreadDegrees = 360.0f - spread;
                } else {
                    spreadDegrees = spread;
                }
                ball.sprite.i(spreadDegrees);
            } else {
                if (ball.posX < GameConstants.halfWidth) {
                    spreadDegrees = 180.0f - spread;
                } else {
                    spreadDegrees = 180.0f + spread;
                }
                ball.sprite.i(spreadDegrees);
            }
            ball.spin = 0.0f;
            ball.direction = (byte) -1;
            MagnetBall.hitCount++;
        }
    }

    void restoreSpeed() {
        // Called when a round ends; resets side and dash but leaves speeds as set by apply.
        MagnetBall.side = MagnetBall.updateSelection;
        MagnetBall.updateDash = (byte) 0;
    }
}
