package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementOrbEffect extends ElementState {
    Sprite mainSprite, shadowSprite;

    Sprite[] mainSprites, shadowSprites;
    /**
     * The orb trails.
     */
    private ParticleEffect trailEffect;
    private ParticleEffect[] trailEffects;
    /**
     * Trail phase: 0 = no trail running, 1 = trail follows the body (set by activateTrail), 2 =
     * trail winding down until it reports done, then back to 0. isFinished and pause depend on 0
     * meaning "nothing to update or draw".
     */
    private byte state;

    /**
     * Tweens for the entity.
     */
    FloatTween scaleTween, sizeTween;
    PathTween colorTween;

    /**
     * The plus/minus symbols for the element's side.
     */
    private Sprite plusSprite, minusSprite;

    float savedMainScale, savedShadowScale;

    /**
     * The multi-colored trails.
     */
    private ParticleEffect[] multiTrailEffects;

    ElementOrbEffect(int index) {
        elementIndex = index;

        String prefix = "s" + index;

        unlocked = new boolean[4];
        mainSprites = new Sprite[4];
        shadowSprites = new Sprite[4];
        trailEffects = new ParticleEffect[4];
        state = 0;

        // One main sprite, shadow sprite and trail per index 0..3; reset and createState index
        // these arrays directly, so those indices must stay below 4.
        for (int i = 0; i < 4; i++) {
            mainSprites[i] = SoundManager.ingameAtlas1.b(prefix + "e" + i);
            mainSprites[i].b(-GameConstants.screenWidth, -15.0f);

            shadowSprites[i] = SoundManager.ingameAtlas1.b("eshadow" + i);
            shadowSprites[i].b(-GameConstants.screenWidth, -15.0f);

            trailEffects[i] = new ParticleEffect();
            trailEffects[i].a(Gdx.files.internal("particleEffects/elementTrailPE"));

            Array<Sprite> imageList = new Array<>(false, 1);
            imageList.a(SoundManager.ingameAtlas1.b(prefix + "trail" + i));
            ((ParticleEmitter) trailEffects[i].c().c()).a(imageList);

            // Per-index trail scale on top of aspectScale. With aspectScale 2 the factors give 2.0
            // for index 0, 2.3 for indices 1 and 2, and 2.15 for index 3.
            float scale = GameConstants.aspectScale;

            // Per-sprite scale factor
            switch (i) {
                case 0:
                    scale *= 1.0f;
                    break;

                case 3:
                    scale *= 1.075f;
                    break;

                default:
                    scale *= 1.15f;
                    break;
            }

            // The four values are read from the loaded emitter and multiplied in place, so this
            // must run once per effect; repeating it would scale them again.
            float x = ((ParticleEmitter) trailEffects[i].c().c()).e().b() * scale;
            float y = ((ParticleEmitter) trailEffects[i].c().c()).e().c() * scale;
            float w = ((ParticleEmitter) trailEffects[i].c().c()).e().e() * scale;
            float h = ((ParticleEmitter) trailEffects[i].c().c()).e().f() * scale;

            ((ParticleEmitter) trailEffects[i].c().c()).e().a(x, y);
            ((ParticleEmitter) trailEffects[i].c().c()).e().b(w, h);
            ((ParticleEmitter) trailEffects[i].c().c()).f().a(x, y);
            ((ParticleEmitter) trailEffects[i].c().c()).f().b(w, h);
        }

        plusSprite = SoundManager.ingameAtlas1.b("plus");
        plusSprite.b(-GameConstants.screenWidth, -15.0f);

        minusSprite = SoundManager.ingameAtlas1.b("minus");
        minusSprite.b(-GameConstants.screenWidth, -15.0f);

        // Each multi trail must hold at least four emitters: indices 0..3 are scaled here and
        // tinted one color each in activateTrail.
        multiTrailEffects = new ParticleEffect[4];

        for (int i = 0; i < 4; i++) {
            multiTrailEffects[i] = new ParticleEffect();
            multiTrailEffects[i].a(Gdx.files.internal("particleEffects/elementTrailPE_multi"));

            for (byte j = 0; j < 4; j++) {
                Array<Sprite> imageList = new Array<>(false, 1);
                imageList.a(SoundManager.ingameAtlas1.b(prefix + "trail" + i));
                ((ParticleEmitter) multiTrailEffects[i].c().a(j)).a(imageList);

                // Multi trails use aspectScale alone, without the per-index factor of the single
                // trails.
                float x = ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().b() * GameConstants.aspectScale;
                float y = ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().c() * GameConstants.aspectScale;
                float w = ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().e() * GameConstants.aspectScale;
                float h = ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().f() * GameConstants.aspectScale;

                ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().a(x, y);
                ((ParticleEmitter) multiTrailEffects[i].c().a(j)).e().b(w, h);
                ((ParticleEmitter) multiTrailEffects[i].c().a(j)).f().a(x, y);
                ((ParticleEmitter) multiTrailEffects[i].c().a(j)).f().b(w, h);
            }
        }

        scaleTween = new FloatTween();
        scaleTween.setDuration(0.4f, 1f);
        scaleTween.setInterpolation(Interpolation.K);
        scaleTween.setRange(0.95f, 1.15f);

        sizeTween = new FloatTween();
        sizeTween.setDuration(0.8f, 1.5f);
        sizeTween.setInterpolation(Interpolation.a);
        sizeTween.setRange(1.0f, 1.2f);

        colorTween = new PathTween();
        colorTween.setInterpolation(Interpolation.v);
    }

    /**
     * Updates the sprite scales and the color of the main sprite.
     */
    final void updateVisuals() {
        // While the tweens are paused (between onEnter and onExit) the scale is left alone, so
        // advance's multiplier is not overwritten.
        if (!scaleTween.isPaused()) {
            mainSprite.k(scaleTween.getValue());
            shadowSprite.k(sizeTween.getValue());
        }

        float[] colorVector = colorTween.getValue();
        // Only the first three entries of the color vector are used; the fourth argument is read
        // back from the sprite.
        mainSprite.b(colorVector[0], colorVector[1], colorVector[2], mainSprite.l().L);
    }

    @Override
    public void onInit() {
    }

    /**
     * Requires mainSprite and shadowSprite to be assigned already; reset and Phase.start assign
     * them before calling this. Unlisted types keep the previous color points.
     */
    @Override
    public void setAnimation(byte type) {
        switch (type) {
            case 0:
                colorTween.setPoints(new float[][]{GameConstants.colorPinkArray,
                        GameConstants.colorRedArray});
                colorTween.setDuration(0.5f, 0.8f);

                shadowSprite.h(GameConstants.colorLightPink);
                break;

            case 1:
                colorTween.setPoints(new float[][]{GameConstants.colorGreenArray,
                        GameConstants.colorLimeArray});
                colorTween.setDuration(0.5f, 0.8f);

                shadowSprite.h(GameConstants.colorLightGreen);
                break;

            case 2:
                colorTween.setPoints(new float[][]{GameConstants.colorBlueArray,
                        GameConstants.colorPurpleArray});
                colorTween.setDuration(0.5f, 0.8f);

                shadowSprite.h(GameConstants.colorLightBlue);
                break;

            case 3:
                colorTween.setPoints(new float[][]{GameConstants.colorOrangeArray,
                        GameConstants.colorYellowArray});
                colorTween.setDuration(0.5f, 0.8f);

                shadowSprite.h(GameConstants.colorLightYellow);
                break;

            // The mixed type cycles through four colors, faster than the two-color types.
            case 10:
                colorTween.setPoints(GameConstants.colorRedArray,
                        GameConstants.colorLimeArray,
                        GameConstants.colorPurpleArray,
                        GameConstants.colorYellowArray);

                colorTween.setDuration(0.35f, 0.45f);

                shadowSprite.h(GameConstants.colorWhite);
                break;
        }

        mainSprite.g(1f);
        // 0.63 matches the shadow-to-main ratio used in Phase.setScale.
        shadowSprite.g(0.63f);

        colorTween.setTarget((com.badlogic.gdx.graphics.b) null);
        // Applies the new colors and current tween scales at once instead of waiting for the next
        // update.
        updateVisuals();
    }

    /**
     * Works from the saved scales, so repeated calls with different multipliers never compound.
     * The saved values are refreshed each time the tweens change the scale.
     */
    @Override
    public void advance(float multiplier) {
        mainSprite.k(savedMainScale * multiplier);
        plusSprite.k(multiplier);
        minusSprite.k(multiplier);
        shadowSprite.k(savedShadowScale * multiplier);
    }

    @Override
    public void setTrailActive(boolean enable) {
        if (enable) {
            if (linkedState != null)
                linkedState.setTrailActive(true);

            // Only a running trail (state 1) moves to wind-down; an idle or already stopping trail
            // is left as is.
            if (state != 2 && state != 0) {
                for (byte i = 0; i < trailEffect.c().b; i++)
                    ((ParticleEmitter) trailEffect.c().a(i)).a(false);
                state = 2;
            }
        } else {
            // trailEffect is only assigned in activateTrail, so that must have run before this
            // branch.
            for (byte i = 0; i < trailEffect.c().b; i++)
                ((ParticleEmitter) trailEffect.c().a(i)).a(false);
            state = 2;
        }
    }

    /**
     * The cached phases for each state.
     */
    private Phase[] cachedStates = new Phase[4];

    /**
     * Returns the cached phase for the given sprite index, creating it on first use.
     *
     * @param t The sprite index used by the phase.
     * @return The state created (or reused).
     */
    @Override
    public Phase createState(final byte t) {
        // t must be 0..3. Each index gets one Phase, built on first use and reused afterwards,
        // along with its rotation tween.
        if (cachedStates[t] == null) {
            cachedStates[t] = new Phase() {
                /**
                 * Tween driving the sprite rotation.
                 */
                private FloatTween rotationTween;

                /**
                 * Base size of the sprites.
                 */
                private float elapsed;

                private final byte index = t;

                @Override
                public int getFrames() {
                    return 35;
                }

                @Override
                public void start(byte nextState) {
                    // setElapsed must be called before start: the sprite sizes below come from
                    // elapsed, which starts at 0.
                    initState(elementIndex, index);

                    mainSprite = mainSprites[index];
                    shadowSprite = shadowSprites[index];

                    // Size the sprites from the base size
                    mainSprite.a(elapsed * 2.0f, elapsed * 2.0f);
                    mainSprite.a();
                    mainSprite.k(1.0f);

                    shadowSprite.a(elapsed * 3.8f, elapsed * 3.8f);
                    shadowSprite.a();

                    // Refresh the state with the new type
                    setAnimation(nextState);

                    // Restart the rotation
                    if (rotationTween == null)
                        rotationTween = createPulse();

                    rotationTween.restart();

                    updateVisuals();
                    updateRotation();

                    // Saved last, after updateVisuals has applied the tween scale, so advance
                    // starts from the displayed scale.
                    savedMainScale = mainSprite.j();
                    savedShadowScale = shadowSprite.j();
                }

                @Override
                public void setElapsed(float elapsed) {
                    this.elapsed = elapsed;
                }

                @Override
                public int getIndex() {
                    return elementIndex;
                }

                @Override
                public void setOffsetX(float x) {
                    mainSprite.c(x);
                    shadowSprite.c(x);
                }

                @Override
                public void tick() {
                    if (!scaleTween.isPaused()) {
                        scaleTween.update();
                        sizeTween.update();

                        mainSprite.k(scaleTween.getValue());
                        shadowSprite.k(sizeTween.getValue());

                        savedMainScale = mainSprite.j();
                        savedShadowScale = shadowSprite.j();
                    }

                    colorTween.update();
                    float[] colorVector = colorTween.getValue();

                    mainSprite.b(colorVector[0], colorVector[1], colorVector[2], mainSprite.l().L);

                    updateRotation();
                }

                @Override
                public void setOffsetY(float y) {
                    mainSprite.d(y);
                    shadowSprite.d(y);
                }

                @Override
                void updateRotation() {
                    rotationTween.update();
                    final float v = rotationTween.getValue();

                    mainSprite.i(v);
                    shadowSprite.i(v);
                }

                @Override
                public void shift(float amount) {
                    // Both sprites get the same value derived from mainSprite, so they stay
                    // aligned.
                    final float top = mainSprite.e() + mainSprite.g() / 2;
                    mainSprite.d(top + amount);
                    shadowSprite.d(top + amount);
                }

                @Override
                public float getTop() {
                    return shadowSprite.d() + (shadowSprite.f() / 2);
                }

                @Override
                public void setScale(float s) {
                    mainSprite.g(scale * s);
                    // The shadow keeps 0.63 of the main sprite's factor, as in setAnimation.
                    shadowSprite.g(scale * s * 0.63f);
                }

                @Override
                public float getBottom() {
                    return shadowSprite.e() + (shadowSprite.g() / 2);
                }

                @Override
                public void resetSprites() {
                    shadowSprite.a(GameScreen.instance.batch);
                    mainSprite.a(GameScreen.instance.batch);
                }
            };
        }

        return cachedStates[t];
    }

    /**
     * Sets up the sprites and side symbols for the entity's element.
     */
    @Override
    public void reset() {
        mainSprite = mainSprites[entity.element.index];
        shadowSprite = shadowSprites[entity.element.index];

        // Both tweens are restarted before setAnimation, whose updateVisuals call reads their
        // values.
        scaleTween.restart();

        // The main size is the diameter and the shadow is 3.8x the radius. Radius 10 gives 20 and
        // 38.
        mainSprite.a(entity.radius * 2.0f, entity.radius * 2.0f);
        mainSprite.a();
        mainSprite.k(1.0f);

        float shadowSize = entity.radius * 3.8f;
        shadowSprite.a(shadowSize, shadowSize);
        shadowSprite.a();

        sizeTween.restart();

        setAnimation(entity.element.type);

        float symbolSize;
        // Radius 10 gives symbol sizes 8, 6.8 and 7 for index 0, index 1 and the rest.
        switch (entity.element.index) {
            case 0:
                symbolSize = entity.radius * 0.8f;
                break;

            case 1:
                symbolSize = entity.radius * 0.68f;
                break;

            default:
                symbolSize = entity.radius * 0.7f;
                break;
        }

        plusSprite.a(symbolSize, symbolSize);
        plusSprite.a();
        plusSprite.k(1.0f);

        minusSprite.a(symbolSize, symbolSize);
        minusSprite.a();
        minusSprite.k(1.0f);

        savedMainScale = mainSprite.j();
        savedShadowScale = shadowSprite.j();

        if (linkedState != null)
            activateTrail();
    }

    @Override
    public void update() {
        // Nothing here advances while entity.state is 1.
        if (entity.state != 1) {
            scaleTween.update();
            sizeTween.update();
            colorTween.update();

            updateVisuals();

            savedMainScale = mainSprite.j();
            savedShadowScale = shadowSprite.j();

            if (linkedState != null) {
                linkedState.update();

                // A finished linked state is dropped so it is not updated again.
                if (linkedState.isFinished())
                    linkedState = null;
            }
        }
    }

    @Override
    public void followTarget() {
        com.badlogic.gdx.math.j position = entity.body.getPosition();
        // The body angle is in radians; the sprites take degrees.
        float angle = (float) Math.toDegrees(entity.body.getRotation().getAngle());

        mainSprite.c(position.d, position.e);
        mainSprite.i(angle);

        shadowSprite.c(position.d, position.e);
        shadowSprite.i(angle);

        // Sides other than 0 and 1 get no symbol.
        switch (entity.element.side) {
            case 0:
                minusSprite.c(position.d, position.e);
                break;

            case 1:
                plusSprite.c(position.d, position.e);
                break;
        }

        switch (state) {
            case 1:
                trailEffect.a(GameConstants.frameTime);
                trailEffect.a(position.d, position.e);
                break;

            case 2:
                // While winding down, three frame times are passed per call and the position is no
                // longer updated, so the trail ends sooner where it was left.
                trailEffect.a(GameConstants.frameTime * 3);

                if (trailEffect.b())
                    state = 0;
                break;
        }

        if (linkedState != null) {
            linkedState.followTarget();

            if (linkedState.isFinished())
                linkedState = null;
        }
    }

    @Override
    public void stop() {
        state = 0;

        if (linkedState != null) {
            linkedState.stop();
            linkedState = null;
        }
    }

    @Override
    public void refresh() {
        // Restarts the trail when idle, or when the orb overlaps the screen and the trail is not
        // already running. The && binds tighter than ||.
        if (state == 0 || isOnSide() && state != 1) {
            if (linkedState != null) {
                linkedState.stop();
                linkedState = null;
            }

            activateTrail();
        }
    }

    /**
     * Activates the trail created by this orb.
     */
    @Override
    public void activateTrail() {
        // Types outside 0..3 and 10 leave trailEffect as it was, and the code below still uses it.
        switch (entity.element.type) {
            case 10:
                trailEffect = multiTrailEffects[entity.element.index];
                ((ParticleEmitter) trailEffect.c().a(0)).g().a(GameConstants.colorPinkRgb);
                ((ParticleEmitter) trailEffect.c().a(1)).g().a(GameConstants.colorGreenRgb);
                ((ParticleEmitter) trailEffect.c().a(2)).g().a(GameConstants.colorBlueRgb);
                ((ParticleEmitter) trailEffect.c().a(3)).g().a(GameConstants.colorYellowRgb);

                ((ParticleEmitter) trailEffect.c().a(0)).a(true);
                ((ParticleEmitter) trailEffect.c().a(1)).a(true);
                ((ParticleEmitter) trailEffect.c().a(2)).a(true);
                ((ParticleEmitter) trailEffect.c().a(3)).a(true);
                break;

            case 0:
                trailEffect = trailEffects[entity.element.index];
                ((ParticleEmitter) trailEffect.c().c()).g().a(GameConstants.colorPinkRgb);
                ((ParticleEmitter) trailEffect.c().c()).a(true);
                break;

            case 1:
                trailEffect = trailEffects[entity.element.index];
                ((ParticleEmitter) trailEffect.c().c()).g().a(GameConstants.colorGreenRgb);
                ((ParticleEmitter) trailEffect.c().c()).a(true);
                break;

            case 2:
                trailEffect = trailEffects[entity.element.index];
                ((ParticleEmitter) trailEffect.c().c()).g().a(GameConstants.colorBlueRgb);
                ((ParticleEmitter) trailEffect.c().c()).a(true);
                break;

            case 3:
                trailEffect = trailEffects[entity.element.index];
                ((ParticleEmitter) trailEffect.c().c()).g().a(GameConstants.colorYellowRgb);
                ((ParticleEmitter) trailEffect.c().c()).a(true);
                break;
        }

        /*
         * Position the trail and set it to start/continue trailing.
         */
        trailEffect.a(entity.body.getPosition().d, entity.body.getPosition().e);
        trailEffect.a();
        state = 1;
    }

    @Override
    public void onEnter() {
        scaleTween.setPaused(true);
        sizeTween.setPaused(true);

        // Snapshot after pausing, so advance scales from the frozen values.
        savedMainScale = mainSprite.j();
        savedShadowScale = shadowSprite.j();

        setTrailActive(false);
    }

    @Override
    public void onExit() {
        scaleTween.setPaused(false);
        sizeTween.setPaused(false);

        activateTrail();
    }

    @Override
    public void pause() {
        if (linkedState != null)
            linkedState.pause();

        // Skipped in state 0, which also covers a trailEffect never assigned.
        if (state != 0)
            trailEffect.a(GameScreen.instance.batch);
    }

    @Override
    public void applyFade() {
        if (linkedState != null)
            linkedState.applyFade();

        // Calls on the shared batch run in order: linked state, shadow, main, then the side
        // symbol.
        shadowSprite.a(GameScreen.instance.batch);
        mainSprite.a(GameScreen.instance.batch);

        switch (entity.element.side) {
            case 1:
                plusSprite.a(GameScreen.instance.batch);
                break;

            case 0:
                minusSprite.a(GameScreen.instance.batch);
                break;
        }
    }

    @Override
    public boolean isFinished() {
        boolean finished = true;

        if (linkedState != null) {
            // Finished only when no trail is running and any linked state is also finished.
            if (state != 0 || !linkedState.isFinished())
                finished = false;
        } else if (state != 0) {
            finished = false;
        }

        return finished;
    }

    @Override
    public boolean isOnSide() {
        // offset is half of shadowSprite.f(). With screenWidth 800, halfWidth 400 and offset 20, x
        // = 810 gives 790 < 800 (true) and x = -25 gives -5 > 0 (false).
        float offset = shadowSprite.f() / 2;
        float x = entity.body.getPosition().d;

        if (x >= GameConstants.halfWidth)
            return x - offset < GameConstants.screenWidth;
        else
            return x + offset > 0;
    }
}
