/*
 * Plays a collision effect when two balls hit, with one instance per ball kept in a static list
 * whose order is taken to match ball indices. collide tries the first ball's instance and falls
 * back to the second ball's. The phase and strength checks are the same for both, so the fallback
 * only helps when the first instance is already playing. A resolve that succeeds plays a sound,
 * starts the particle effect at the contact point, pushes the balls apart horizontally and passes
 * the sound id to LightningArc.tryConnect. updateAll advances playing effects until they complete,
 * and renderAll draws them.
 */
package com.weltavex.polarity.ball;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;

public class ParticleCollision {
    private static Array<ParticleCollision> instances;
    private ParticleEffect effect;
    // -1 idle, 2 playing
    private byte state;
    /**
     * Impacts weaker than this make no effect, no push and no lightning.
     */
    private final float minStrength = 3.3f;

    public ParticleCollision() {
        effect = new ParticleEffect();
        effect.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/eeCollidePE"));
        Array<Sprite> pointSprite = new Array<Sprite>(false, 1);
        pointSprite.add(SoundManager.ingameAtlas1.createSprite("eshadow2"));
        // Replaces the first emitter's sprite with an atlas region.
        effect.getEmitters().first().setSprites(pointSprite);

        // The low and high ranges of the first emitter's X scale are each multiplied by
        // aspectScale. For example, a low minimum of 1 with aspectScale 0.5 becomes 0.5.
        float minWidth = effect.getEmitters().first().getXScale().getLowMin(),
                realWidth = minWidth*GameConstants.aspectScale,
                minHeight = effect.getEmitters().first().getXScale().getLowMax(),
                realHeight = minHeight*GameConstants.aspectScale,
                maxWidth = effect.getEmitters().first().getXScale().getHighMin(),
                realWidth2 = maxWidth*GameConstants.aspectScale,
                maxHeight = effect.getEmitters().first().getXScale().getHighMax(),
                realHeight2 = maxHeight*GameConstants.aspectScale;

        effect.getEmitters().first().getXScale().setLow(realWidth, realHeight);
        effect.getEmitters().first().getXScale().setHigh(realWidth2, realHeight2);
        // The Y scale is given the X scale's scaled ranges, so particles come out square whatever
        // Y values the effect file held.
        effect.getEmitters().first().getYScale().setLow(realWidth, realHeight);
        effect.getEmitters().first().getYScale().setHigh(realWidth2, realHeight2);
        state = -1;

        // init must run first, and instances must be built in ball index order for collide's
        // lookups.
        instances.add(this);
    }
    public static void init() {
        instances = new Array<ParticleCollision>(false, 6);
    }

    public static void collide(MagicBall ball1, MagicBall ball2, com.badlogic.gdx.math.Vector2 position, float strength) {
        // resolve returns true only when it started an effect.
        if (!instances.get(ball1.index).resolve(ball1, ball2, position, strength)) {
            instances.get(ball2.index).resolve(ball1, ball2, position, strength);
        }
    }
    public static void resetAll() {
        for (int i = 0; i < instances.size; i++) {
            instances.get(i).reset();
        }
    }
    private boolean resolve(MagicBall ball1, MagicBall ball2, com.badlogic.gdx.math.Vector2 position, float strength) {
        // Both balls must be in phase 1 or 2.
        if ((ball1.getPhase() == 1 || ball1.getPhase() == 2) &&
                (ball2.getPhase() == 1 || ball2.getPhase() == 2)) {
            if (strength >= minStrength) {
                // An instance that is already playing refuses, so a ball shows at most one effect
                // at a time.
                if (state == -1) {
                    state = 2;

                    int soundId = SoundManager.eeCollide.playRandom();
                    effect.setPosition(position.x, position.y);
                    effect.start();
                    // The impulse equals 0.4 × mass × strength. For example, mass 2 at strength 5
                    // gives 4.
                    float force1 = 0.4f *(ball1.body.getMass()*strength);
                    float force2 = 0.4f *(ball2.body.getMass()*strength);
                    com.badlogic.gdx.math.Vector2 pos1 = ball1.body.getPosition(), pos2 = ball2.body.getPosition();
                    // The ball further right, or ball1 on a tie, keeps the positive force and the
                    // other gets the negative one, so they separate.
                    if(pos1.x >= pos2.x) {
                        force2 *= -1;
                    } else {
                        force1 *= -1;
                    }

                    // Push the balls apart horizontally
                    if (!ball1.isHeld() && ball1.getPhase() == 2) {
                        ball1.body.applyLinearImpulse(force1, 0, pos1.x, pos1.y, true);
                    }

                    if (!ball2.isHeld() && ball2.getPhase() == 2) {
                        ball2.body.applyLinearImpulse(force2, 0, pos2.x, pos2.y, true);
                    }

                    // The collision's sound id is reused, so the lightning plays with the same id.
                    LightningArc.tryConnect(ball1, ball2, soundId);
                    return true;
                }
            }
        }
        return false;
    }
    public static void updateAll() {
        for (int i = 0; i < instances.size; i++) {
            instances.get(i).update();
        }
    }
    public static void renderAll() {
        for (int i = 0; i < instances.size; i++) {
            instances.get(i).render();
        }
    }
    /**
     * Only the state is cleared, so the effect is no longer updated or drawn even if it has not
     * finished.
     */
    private void reset() {
        state = -1;
    }
    private void update() {
        if (state != -1) {
            effect.update(GameConstants.frameTime);

            if (effect.isComplete()) {
                state = -1;
            }
        }
    }
    private void render() {
        if (state == 2) {
            effect.draw(GameScreen.instance.batch);
        }
    }
}
