package com.weltavex.polarity.ball;

import com.badlogic.gdx.graphics.g2d.f;
import com.badlogic.gdx.graphics.g2d.g;
import com.badlogic.gdx.graphics.g2d.j;
import com.badlogic.gdx.utils.a_2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;

public class ParticleCollision {
    private static a_2<ParticleCollision> instances;
    private f effect;
    // -1 idle, 2 playing
    private byte state;
    /**
     * Collisions whose strength is below this value show no effect, push nothing and start no arc.
     */
    private final float collisionRadius = 3.3f;

    public ParticleCollision() {
        effect = new f();
        effect.a(com.badlogic.gdx.f.e.internal("particleEffects/eeCollidePE"));
        a_2<j> pointSprite = new a_2<j>(false, 1);
        pointSprite.a(SoundManager.ingameAtlas1.b("eshadow2"));
        ((g)effect.c().c()).a(pointSprite);

        // Scales both ranges of the emitter by aspectScale so the effect keeps its look on every
        // aspect ratio.
        float minWidth = ((g) effect.c().c()).e().b(),
                realWidth = minWidth*GameConstants.aspectScale,
                minHeight = ((g) effect.c().c()).e().c(),
                realHeight = minHeight*GameConstants.aspectScale,
                maxWidth = ((g) effect.c().c()).e().e(),
                realWidth2 = maxWidth*GameConstants.aspectScale,
                maxHeight = ((g) effect.c().c()).e().f(),
                realHeight2 = maxHeight*GameConstants.aspectScale;

        ((g) effect.c().c()).e().a(realWidth, realHeight);
        ((g) effect.c().c()).e().b(realWidth2, realHeight2);
        ((g) effect.c().c()).f().a(realWidth, realHeight);
        ((g) effect.c().c()).f().b(realWidth2, realHeight2);
        state = -1;

        // init() must run before any instance is built, because the constructor adds itself to the
        // shared list.
        instances.a(this);
    }
    public static void init() {
        instances = new a_2<ParticleCollision>(false, 6);
    }

    public static void collide(MagicBall ball1, MagicBall ball2, com.badlogic.gdx.math.j position, float strength) {
        // Uses the instance at each ball's index. It tries ball1's first and falls back to ball2's
        // only if that one is already busy or declines.
        if (!instances.a(ball1.index).resolve(ball1, ball2, position, strength)) {
            instances.a(ball2.index).resolve(ball1, ball2, position, strength);
        }
    }
    public static void resetAll() {
        for (int i = 0; i < instances.b; i++) {
            instances.a(i).reset();
        }
    }
    private boolean resolve(MagicBall ball, MagicBall owner, com.badlogic.gdx.math.j position, float strength) {
        if ((ball.getState() == 1 || ball.getState() == 2) &&
                (owner.getState() == 1 || owner.getState() == 2)) {
            if (strength >= collisionRadius) {
                // Only an idle instance starts an effect, so each instance plays at most one at a
                // time.
                if (state == -1) {
                    state = 2;

                    int soundId = SoundManager.eeCollide.a();
                    effect.a(position.d, position.e);
                    effect.a();
                    // For example, 0.4 * 2 * 5 = 4 when the body value is 2 and the strength is 5.
                    float force1 = 0.4f *(ball.body.e()*strength);
                    float force2 = 0.4f *(owner.body.e()*strength);
                    com.badlogic.gdx.math.j pos1 = ball.body.b(), pos2 = owner.body.b();
                    // The ball further right, or ball on a tie, keeps the positive force and the
                    // other gets the negative one, so they separate.
                    if(pos1.d >= pos2.d) {
                        force2 *= -1;
                    } else {
                        force1 *= -1;
                    }

                    // Push the balls apart horizontally
                    if (!ball.isShooting() && ball.getState() == 2) {
                        ball.body.a(force1, 0, pos1.d, pos1.e, true);
                    }

                    if (!owner.isShooting() && owner.getState() == 2) {
                        owner.body.a(force2, 0, pos2.d, pos2.e, true);
                    }

                    // Passes the collision's sound id on, so the arc reuses that sound instead of
                    // starting a new one.
                    LightningArc.tryConnect(ball, owner, soundId);
                    return true;
                }
            }
        }
        return false;
    }
    public static void updateAll() {
        for (int i = 0; i < instances.b; i++) {
            instances.a(i).update();
        }
    }
    public static void renderAll() {
        for (int i = 0; i < instances.b; i++) {
            instances.a(i).render();
        }
    }
    private void reset() {
        state = -1;
    }
    private void update() {
        if (state != -1) {
            effect.a(GameConstants.frameTime);

            // The instance returns to idle once the effect reports finished.
            if (effect.b()) {
                state = -1;
            }
        }
    }
    private void render() {
        if (state == 2) {
            effect.a(GameScreen.instance.batch);
        }
    }
}
