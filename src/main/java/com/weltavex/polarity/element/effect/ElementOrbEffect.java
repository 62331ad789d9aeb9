/*
 * Renders an element orb as a shadow sprite under a tinted main sprite, with a plus or minus
 * polarity symbol and a particle trail that follows a physics body. The constructor preloads four
 * sprite pairs, four single-emitter trails and four multi-emitter trails, one per index. setup
 * picks a set by the target's lane, setElementType picks colors, update steps the tweens, place
 * moves everything to the body and advances the trail, and draw and drawEffect render. getPhase
 * hands out cached phases that drive the same shared sprite fields without a body. A linked state
 * is stepped, placed, drawn and deactivated with this orb, and dropped once it reports finished.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

/**
 * Sprites, tweens and saved scales are shared by the orb and by every cached phase, so whichever
 * of setup or Phase.play ran last decides what update, place and draw act on.
 */
class ElementOrbEffect extends ElementState {
    /**
     * These point into mainSprites and shadowSprites; they are reassigned by setup and Phase.play
     * and never hold sprites of their own.
     */
    Sprite mainSprite, shadowSprite;

    /**
     * Four entries each, filled once by the constructor from atlas regions and not replaced
     * afterwards.
     */
    Sprite[] mainSprites, shadowSprites;
    /**
     * The orb trails.
     */
    private ParticleEffect trailEffect;
    /**
     * One single-emitter trail per index; start copies the lane's entry into trailEffect for
     * elements 0 to 3.
     */
    private ParticleEffect[] trailEffects;
    /**
     * Trail phase: 0 = no trail running, 1 = trail follows the body (set by start), 2 =
     * trail winding down until it reports done, then back to 0. isFinished and drawEffect depend on 0
     * meaning "nothing to update or draw".
     */
    private byte state;

    /**
     * Tweens for the entity.
     */
    FloatTween scaleTween, sizeTween;
    /**
     * Supplies an RGB triple that updateVisuals and Phase.updateAll copy onto the main sprite.
     */
    PathTween colorTween;

    /**
     * The plus/minus symbols for the element's side.
     */
    private Sprite plusSprite, minusSprite;

    /**
     * Base scales that setSpriteScale multiplies by its argument, so repeated calls between
     * refreshes do not compound; refreshed after each tween step, in play, in setup and after
     * pausing.
     */
    float savedMainScale, savedShadowScale;

    /**
     * The multi-colored trails.
     */
    private ParticleEffect[] multiTrailEffects;

    /**
     * SoundManager.ingameAtlas1 must be set before construction, since every sprite and trail
     * image is cut from it here. Example: index 2 gives region names s2e0 to s2e3 for main sprites
     * and s2trail0 to s2trail3 for trails.
     */
    ElementOrbEffect(int index) {
        elementIndex = index;

        // Only main sprites and trails take the prefix; shadows use "eshadow" plus the slot, so
        // every element shares the same shadow art per slot.
        String prefix = "s" + index;

        unlocked = new boolean[4];
        mainSprites = new Sprite[4];
        shadowSprites = new Sprite[4];
        trailEffects = new ParticleEffect[4];
        state = 0;

        // One main sprite, shadow sprite and trail per index 0..3; setup and getPhase index
        // these arrays directly, so those indices must stay below 4.
        for (int i = 0; i < 4; i++) {
            mainSprites[i] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + i);
            // Parks the sprite one screen width to the left until setup, place or Phase.setX moves
            // it.
            mainSprites[i].setPosition(-GameConstants.screenWidth, -15.0f);

            shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
            shadowSprites[i].setPosition(-GameConstants.screenWidth, -15.0f);

            trailEffects[i] = new ParticleEffect();
            // Each slot loads its own ParticleEffect from the same file, so the scale changes
            // below and the tints set in start stay per slot.
            trailEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));

            Array<Sprite> imageList = new Array<>(false, 1);
            imageList.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + i));
            // loadEmitters reads emitter settings only, so the image is supplied here: the first
            // emitter draws this element's trail region for the slot.
            trailEffects[i].getEmitters().first().setSprites(imageList);

            float scale = GameConstants.aspectScale;

            // Per-sprite scale factor
            switch (i) {
                // Example: with aspectScale 1.0, slot 0 keeps 1.0, slot 3 gets 1.075, and slots 1
                // and 2 get 1.15.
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

            // The loaded X scale ranges are multiplied once here, and Y receives the same scaled
            // values as X. Example: lowMin 10 with scale 1.15 becomes 11.5 for both axes.
            float lowMin = trailEffects[i].getEmitters().first().getXScale().getLowMin() * scale;
            float lowMax = trailEffects[i].getEmitters().first().getXScale().getLowMax() * scale;
            float highMin = trailEffects[i].getEmitters().first().getXScale().getHighMin() * scale;
            float highMax = trailEffects[i].getEmitters().first().getXScale().getHighMax() * scale;

            trailEffects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
            trailEffects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
            trailEffects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
            trailEffects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
        }

        plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
        plusSprite.setPosition(-GameConstants.screenWidth, -15.0f);

        minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
        minusSprite.setPosition(-GameConstants.screenWidth, -15.0f);

        // Each multi trail must hold at least four emitters: indices 0..3 are scaled here and
        // tinted one color each in start.
        multiTrailEffects = new ParticleEffect[4];

        // Same loading for the multi trails, but each of the four emitters is scaled by
        // aspectScale alone, with no per-slot factor.
        for (int i = 0; i < 4; i++) {
            multiTrailEffects[i] = new ParticleEffect();
            multiTrailEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));

            for (byte j = 0; j < 4; j++) {
                Array<Sprite> imageList = new Array<>(false, 1);
                // All four emitters draw the same region; start tells them apart only by tint.
                imageList.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + i));
                multiTrailEffects[i].getEmitters().get(j).setSprites(imageList);

                float lowMin = multiTrailEffects[i].getEmitters().get(j).getXScale().getLowMin() * GameConstants.aspectScale;
                float lowMax = multiTrailEffects[i].getEmitters().get(j).getXScale().getLowMax() * GameConstants.aspectScale;
                float highMin = multiTrailEffects[i].getEmitters().get(j).getXScale().getHighMin() * GameConstants.aspectScale;
                float highMax = multiTrailEffects[i].getEmitters().get(j).getXScale().getHighMax() * GameConstants.aspectScale;

                multiTrailEffects[i].getEmitters().get(j).getXScale().setLow(lowMin, lowMax);
                multiTrailEffects[i].getEmitters().get(j).getXScale().setHigh(highMin, highMax);
                multiTrailEffects[i].getEmitters().get(j).getYScale().setLow(lowMin, lowMax);
                multiTrailEffects[i].getEmitters().get(j).getYScale().setHigh(highMin, highMax);
            }
        }

        // scaleTween drives the main sprite's scale, swinging between 0.95 and 1.15; sizeTween
        // drives the shadow's scale linearly between 1.0 and 1.2.
        scaleTween = new FloatTween();
        scaleTween.setDurationRange(0.4f, 1f);
        scaleTween.setInterpolation(Interpolation.swing);
        scaleTween.setRange(0.95f, 1.15f);

        sizeTween = new FloatTween();
        sizeTween.setDurationRange(0.8f, 1.5f);
        sizeTween.setInterpolation(Interpolation.linear);
        sizeTween.setRange(1.0f, 1.2f);

        // Keyframes and duration ranges are set per element in setElementType.
        colorTween = new PathTween();
        colorTween.setInterpolation(Interpolation.sine);
    }

    /**
     * Updates the sprite scales and the color of the main sprite.
     */
    final void updateVisuals() {
        // While the tweens are paused (between pause and resume) the scale is left alone, so
        // setSpriteScale's multiplier is not overwritten.
        if (!scaleTween.isPaused()) {
            mainSprite.setScale(scaleTween.getValue());
            shadowSprite.setScale(sizeTween.getValue());
        }

        float[] colorVector = colorTween.getValues();
        // Only RGB comes from the tween; alpha is carried over, so fades set through setAlpha
        // survive color updates.
        mainSprite.setColor(colorVector[0], colorVector[1], colorVector[2], mainSprite.getColor().a);
    }

    @Override
    public void reset() {
    }

    /**
     * Requires mainSprite and shadowSprite to be assigned already; setup and Phase.play assign
     * them before calling this. Unlisted types keep the previous color points.
     */
    @Override
    public void setElementType(byte type) {
        // Types 0 to 3 blend two colors over 0.5 to 0.8, each with a light shadow tint; type 10
        // cycles four colors over the shorter 0.35 to 0.45 range with a white shadow.
        switch (type) {
            case 0:
                colorTween.setKeyframes(new float[][]{GameConstants.colorPinkArray,
                        GameConstants.colorRedArray});
                colorTween.setDurationRange(0.5f, 0.8f);

                shadowSprite.setPackedColor(GameConstants.colorLightPink);
                break;

            case 1:
                colorTween.setKeyframes(new float[][]{GameConstants.colorGreenArray,
                        GameConstants.colorLimeArray});
                colorTween.setDurationRange(0.5f, 0.8f);

                shadowSprite.setPackedColor(GameConstants.colorLightGreen);
                break;

            case 2:
                colorTween.setKeyframes(new float[][]{GameConstants.colorBlueArray,
                        GameConstants.colorPurpleArray});
                colorTween.setDurationRange(0.5f, 0.8f);

                shadowSprite.setPackedColor(GameConstants.colorLightBlue);
                break;

            case 3:
                colorTween.setKeyframes(new float[][]{GameConstants.colorOrangeArray,
                        GameConstants.colorYellowArray});
                colorTween.setDurationRange(0.5f, 0.8f);

                shadowSprite.setPackedColor(GameConstants.colorLightYellow);
                break;

            case 10:
                // Four keyframes are passed as separate arguments rather than as a two-row array.
                colorTween.setKeyframes(GameConstants.colorRedArray,
                        GameConstants.colorLimeArray,
                        GameConstants.colorPurpleArray,
                        GameConstants.colorYellowArray);

                colorTween.setDurationRange(0.35f, 0.45f);

                shadowSprite.setPackedColor(GameConstants.colorWhite);
                break;
        }

        // Alpha is restored to full on every type change, which clears any earlier fade.
        mainSprite.setAlpha(1f);
        // 0.63 matches the shadow-to-main ratio used in Phase.setAlpha.
        shadowSprite.setAlpha(0.63f);

        // The cast selects the Color overload for null; updateVisuals then applies the tween's
        // current scale and color immediately instead of waiting for the next update.
        colorTween.setColor((com.badlogic.gdx.graphics.Color) null);
        updateVisuals();
    }

    @Override
    public void setSpriteScale(float multiplier) {
        // The symbols take the raw multiplier because setup leaves their scale at 1.0. Example:
        // savedMainScale 1.1 with multiplier 0.5 gives a main scale of 0.55.
        mainSprite.setScale(savedMainScale * multiplier);
        plusSprite.setScale(multiplier);
        minusSprite.setScale(multiplier);
        shadowSprite.setScale(savedShadowScale * multiplier);
    }

    @Override
    public void stopEmitting(boolean withLinked) {
        // With withLinked, the whole linked chain is stopped first, and the local trail is
        // switched only while it is following (state 1), so a trail that is idle or winding down
        // is left alone.
        if (withLinked) {
            if (linkedState != null)
                linkedState.stopEmitting(true);

            if (state != 2 && state != 0) {
                // Turning continuous off lets the emitters finish their live particles instead of
                // cutting them; place then runs phase 2 until the effect completes.
                for (byte i = 0; i < trailEffect.getEmitters().size; i++)
                    trailEffect.getEmitters().get(i).setContinuous(false);
                state = 2;
            }
        } else {
            // trailEffect is only assigned in start, so that must have run before this
            // branch.
            for (byte i = 0; i < trailEffect.getEmitters().size; i++)
                trailEffect.getEmitters().get(i).setContinuous(false);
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
    public Phase getPhase(final byte t) {
        // t indexes a four-slot array, so it must be 0 to 3. Each phase is built once and kept, so
        // its rotationTween and elapsed persist across plays.
        if (cachedStates[t] == null) {
            // The phase drives the orb's shared sprites without a body: position comes from setX,
            // setY and offset rather than from place.
            cachedStates[t] = new Phase() {
                /**
                 * Tween driving the sprite rotation.
                 */
                private FloatTween rotationTween;

                /**
                 * Base size of the sprites.
                 */
                private float elapsed;

                // Captures t, so play uses the slot this phase was cached under.
                private final byte index = t;

                @Override
                public int getPrice() {
                    return 35;
                }

                @Override
                public void play(byte nextState) {
                    // setScale must be called before play: the sprite sizes below come from
                    // elapsed, which starts at 0.
                    initState(elementIndex, index);

                    // Reassigns the orb-wide fields, so after play the outer update and draw act
                    // on this slot's sprites too.
                    mainSprite = mainSprites[index];
                    shadowSprite = shadowSprites[index];

                    // Size the sprites from the base size
                    mainSprite.setSize(elapsed * 2.0f, elapsed * 2.0f);
                    mainSprite.setOriginCenter();
                    mainSprite.setScale(1.0f);

                    shadowSprite.setSize(elapsed * 3.8f, elapsed * 3.8f);
                    shadowSprite.setOriginCenter();

                    // Refresh the state with the new type
                    setElementType(nextState);

                    // Restart the rotation
                    if (rotationTween == null)
                        rotationTween = createPulse();

                    rotationTween.restartRandom();

                    // Applies the current scale, color and rotation at once, so the sprites show
                    // the new state before the first updateAll.
                    updateVisuals();
                    updateRotation();

                    // Saved last, after updateVisuals has applied the tween scale, so setSpriteScale
                    // starts from the displayed scale.
                    savedMainScale = mainSprite.getScaleX();
                    savedShadowScale = shadowSprite.getScaleX();
                }

                @Override
                public void setScale(float elapsed) {
                    this.elapsed = elapsed;
                }

                @Override
                public int getIndex() {
                    return elementIndex;
                }

                @Override
                public void setX(float x) {
                    mainSprite.setCenterX(x);
                    shadowSprite.setCenterX(x);
                }

                @Override
                public void updateAll() {
                    // Mirrors the outer update: scale tweens and saved scales advance only while
                    // unpaused, while color and rotation keep moving during a pause.
                    if (!scaleTween.isPaused()) {
                        scaleTween.update();
                        sizeTween.update();

                        mainSprite.setScale(scaleTween.getValue());
                        shadowSprite.setScale(sizeTween.getValue());

                        savedMainScale = mainSprite.getScaleX();
                        savedShadowScale = shadowSprite.getScaleX();
                    }

                    colorTween.update();
                    float[] colorVector = colorTween.getValues();

                    mainSprite.setColor(colorVector[0], colorVector[1], colorVector[2], mainSprite.getColor().a);

                    updateRotation();
                }

                @Override
                public void setY(float y) {
                    mainSprite.setCenterY(y);
                    shadowSprite.setCenterY(y);
                }

                @Override
                void updateRotation() {
                    // Both sprites share one angle, so the shadow turns with the main sprite.
                    rotationTween.update();
                    final float v = rotationTween.getValue();

                    mainSprite.setRotation(v);
                    shadowSprite.setRotation(v);
                }

                @Override
                public void offset(float amount) {
                    // top is the main sprite's current center Y (bottom Y plus half the height),
                    // so both sprites are recentered amount away from that center.
                    final float top = mainSprite.getY() + mainSprite.getHeight() / 2;
                    mainSprite.setCenterY(top + amount);
                    shadowSprite.setCenterY(top + amount);
                }

                @Override
                public float getCenterX() {
                    // Measured on the shadow; setX and setY center both sprites on the same point,
                    // so this matches the main sprite's center.
                    return shadowSprite.getX() + (shadowSprite.getWidth() / 2);
                }

                @Override
                public void setAlpha(float alpha) {
                    // Example: alphaFactor 1 and alpha 0.5 give 0.5 on the main sprite and 0.315
                    // on the shadow.
                    mainSprite.setAlpha(alphaFactor * alpha);
                    // The shadow keeps 0.63 of the main sprite's factor, as in setElementType.
                    shadowSprite.setAlpha(alphaFactor * alpha * 0.63f);
                }

                @Override
                public float getCenterY() {
                    return shadowSprite.getY() + (shadowSprite.getHeight() / 2);
                }

                @Override
                public void draw() {
                    // Shadow first, so the main sprite is drawn over it.
                    shadowSprite.draw(GameScreen.instance.batch);
                    mainSprite.draw(GameScreen.instance.batch);
                }
            };
        }

        return cachedStates[t];
    }

    /**
     * Sets up the sprites and side symbols for the entity's element.
     */
    @Override
    public void setup() {
        // lane picks the sprite set and must be 0 to 3; the element type is separate and only
        // picks colors and the trail tint.
        mainSprite = mainSprites[entity.target.lane];
        shadowSprite = shadowSprites[entity.target.lane];

        // Both tweens are restarted before setElementType, whose updateVisuals call reads their
        // values.
        scaleTween.restartRandom();

        mainSprite.setSize(entity.radius * 2.0f, entity.radius * 2.0f);
        mainSprite.setOriginCenter();
        mainSprite.setScale(1.0f);

        float shadowSize = entity.radius * 3.8f;
        shadowSprite.setSize(shadowSize, shadowSize);
        shadowSprite.setOriginCenter();

        sizeTween.restartRandom();

        setElementType(entity.target.element);

        // Example: radius 10 gives symbol size 8 on lane 0, 6.8 on lane 1 and 7 on any other lane.
        float symbolSize;
        switch (entity.target.lane) {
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

        plusSprite.setSize(symbolSize, symbolSize);
        plusSprite.setOriginCenter();
        plusSprite.setScale(1.0f);

        minusSprite.setSize(symbolSize, symbolSize);
        minusSprite.setOriginCenter();
        minusSprite.setScale(1.0f);

        // Taken after setElementType's updateVisuals has applied the tween scales.
        savedMainScale = mainSprite.getScaleX();
        savedShadowScale = shadowSprite.getScaleX();

        // With a linked state present the trail is started at once; otherwise it stays off until
        // start runs through tryStart or resume.
        if (linkedState != null)
            start();
    }

    @Override
    public void update() {
        // While entity.state is 1 nothing advances: scale, color, the saved scales and the linked
        // state all hold still.
        if (entity.state != 1) {
            scaleTween.update();
            sizeTween.update();
            colorTween.update();

            updateVisuals();

            savedMainScale = mainSprite.getScaleX();
            savedShadowScale = shadowSprite.getScaleX();

            // The linked state is stepped, then dropped as soon as it reports finished, so it is
            // not stepped again.
            if (linkedState != null) {
                linkedState.update();

                if (linkedState.isFinished())
                    linkedState = null;
            }
        }
    }

    @Override
    public void place() {
        com.badlogic.gdx.math.Vector2 position = entity.body.getPosition();
        // The body's rotation is in radians, while Sprite.setRotation takes degrees.
        float angle = (float) Math.toDegrees(entity.body.getTransform().getRotation());

        mainSprite.setCenter(position.x, position.y);
        mainSprite.setRotation(angle);

        shadowSprite.setCenter(position.x, position.y);
        shadowSprite.setRotation(angle);

        // Only the symbol that draw will show is moved; a polarity other than 0 or 1 moves and
        // draws neither.
        switch (entity.target.polarity) {
            case 0:
                minusSprite.setCenter(position.x, position.y);
                break;

            case 1:
                plusSprite.setCenter(position.x, position.y);
                break;
        }

        // Phase 1 steps the trail and then moves it to the body. Phase 2 stops following and steps
        // three times as fast, so leftover particles clear sooner, and returns to 0 once complete.
        switch (state) {
            case 1:
                trailEffect.update(GameConstants.frameTime);
                trailEffect.setPosition(position.x, position.y);
                break;

            case 2:
                trailEffect.update(GameConstants.frameTime * 3);

                if (trailEffect.isComplete())
                    state = 0;
                break;
        }

        if (linkedState != null) {
            linkedState.place();

            if (linkedState.isFinished())
                linkedState = null;
        }
    }

    @Override
    public void deactivate() {
        // Cuts the trail at once instead of winding it down, and deactivates and drops the linked
        // chain.
        state = 0;

        if (linkedState != null) {
            linkedState.deactivate();
            linkedState = null;
        }
    }

    @Override
    public void tryStart() {
        // By precedence this reads state 0, or on screen and not 1: an idle trail always restarts,
        // a winding-down one restarts only while on screen, and a following one never restarts.
        // Any linked state is deactivated before the restart.
        if (state == 0 || isOnScreen() && state != 1) {
            if (linkedState != null) {
                linkedState.deactivate();
                linkedState = null;
            }

            start();
        }
    }

    /**
     * Activates the trail created by this orb.
     */
    @Override
    public void start() {
        // Element 10 uses the lane's four-emitter trail with one tint per emitter; elements 0 to 3
        // use the single trail tinted to their color. For any other element trailEffect keeps its
        // previous value, so it must already be set.
        switch (entity.target.element) {
            case 10:
                trailEffect = multiTrailEffects[entity.target.lane];
                trailEffect.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
                trailEffect.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
                trailEffect.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
                trailEffect.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);

                trailEffect.getEmitters().get(0).setContinuous(true);
                trailEffect.getEmitters().get(1).setContinuous(true);
                trailEffect.getEmitters().get(2).setContinuous(true);
                trailEffect.getEmitters().get(3).setContinuous(true);
                break;

            case 0:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
                trailEffect.getEmitters().first().setContinuous(true);
                break;

            case 1:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
                trailEffect.getEmitters().first().setContinuous(true);
                break;

            case 2:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
                trailEffect.getEmitters().first().setContinuous(true);
                break;

            case 3:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
                trailEffect.getEmitters().first().setContinuous(true);
                break;
        }

        /*
         * Position the trail and set it to start/continue trailing.
         */
        trailEffect.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
        // Restarts the effect at the body's current position; state 1 then makes place keep it
        // following.
        trailEffect.start();
        state = 1;
    }

    @Override
    public void pause() {
        scaleTween.setPaused(true);
        sizeTween.setPaused(true);

        // Snapshot after pausing, so setSpriteScale scales from the frozen values.
        savedMainScale = mainSprite.getScaleX();
        savedShadowScale = shadowSprite.getScaleX();

        // Pausing also winds the trail down; resume brings it back through start.
        stopEmitting(false);
    }

    @Override
    public void resume() {
        scaleTween.setPaused(false);
        sizeTween.setPaused(false);

        // Restarts the trail whatever its phase, unlike tryStart.
        start();
    }

    @Override
    public void drawEffect() {
        // The linked effects are drawn first, so this orb's trail appears over them.
        if (linkedState != null)
            linkedState.drawEffect();

        if (state != 0)
            trailEffect.draw(GameScreen.instance.batch);
    }

    @Override
    public void draw() {
        // The linked state is drawn first, so this orb's shadow, body and symbol cover it.
        if (linkedState != null)
            linkedState.draw();

        shadowSprite.draw(GameScreen.instance.batch);
        mainSprite.draw(GameScreen.instance.batch);

        switch (entity.target.polarity) {
            case 1:
                plusSprite.draw(GameScreen.instance.batch);
                break;

            case 0:
                minusSprite.draw(GameScreen.instance.batch);
                break;
        }
    }

    @Override
    public boolean isFinished() {
        // Finished only when the trail is idle (state 0) and any linked state is finished too; the
        // orb's sprites never hold this back.
        boolean finished = true;

        if (linkedState != null) {
            if (state != 0 || !linkedState.isFinished())
                finished = false;
        } else if (state != 0) {
            finished = false;
        }

        return finished;
    }

    @Override
    public boolean isOnScreen() {
        // offset is half of shadowSprite.getWidth(). With screenWidth 800, halfWidth 400 and offset 20, x
        // = 810 gives 790 < 800 (true) and x = -25 gives -5 > 0 (false).
        float offset = shadowSprite.getWidth() / 2;
        float x = entity.body.getPosition().x;

        // The test depends on which half of the screen the body is in: on the right half the
        // shadow's left edge is checked against screenWidth, and on the left half its right edge
        // is checked against 0.
        if (x >= GameConstants.halfWidth)
            return x - offset < GameConstants.screenWidth;
        else
            return x + offset > 0;
    }
}
