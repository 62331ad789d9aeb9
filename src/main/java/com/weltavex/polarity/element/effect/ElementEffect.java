package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

/**
 * Holds four variants of every sprite and trail effect; the variant in use is picked by
 * target.lane or a behavior index. The state field runs 0 = effect idle and not drawn, 1 =
 * running and following the body, 2 = winding down at triple speed until done, then back to 0.
 */
class ElementEffect extends ElementState {

    // Element Components
    PathTween path;
    Sprite core, shadow;
    private Sprite coreGlow;

    Sprite[] elements, shadows;
    private Sprite[] glows;

    private Sprite plus, minus;

    // Effect Components
    private ParticleEffect effect;
    private ParticleEffect[] effects, multiEffects;

    // State
    private byte state;


    // Behaviors
    private Phase[] behaviors;

    /**
     * Constructor
     * @param elementIndex Index of element.
     */
    ElementEffect(int elementIndex) {
        super();
        this.elementIndex = elementIndex;
        // Asset-name prefix for this element; elementIndex 2 with variant 1 loads "s2e1" and
        // "s2trail1".
        String size = "s" + elementIndex;

        // Create elements
        unlocked = new boolean[4];
        elements = new Sprite[4];
        glows = new Sprite[4];
        shadows = new Sprite[4];
        effects = new ParticleEffect[4];
        state = 0;
        for (int i = 0; i < 4; i++) {
            // element pieces
            elements[i] = SoundManager.ingameAtlas1.createSprite(size + "e" + i);
            elements[i].setPosition(-GameConstants.screenWidth, -15f);
            glows[i] = new Sprite(elements[i]);
            glows[i].setAlpha(0.25f);
            shadows[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
            shadows[i].setPosition(-GameConstants.screenWidth, -15f);

            // effect pieces
            effects[i] = new ParticleEffect();
            effects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));
            Array<Sprite> particle = new Array<>(false, 1);
            particle.add(SoundManager.ingameAtlas1.createSprite(size + "trail" + i));
            effects[i].getEmitters().first().setSprites(particle);
            float scale;
            // Trail scale per variant: 0 uses aspectScale, 3 uses 1.075 times it, 1 and 2 use 1.15
            // times it. With aspectScale 2 that gives 2, 2.15 and 2.3.
            switch (i) {
                case 0:
                    scale = GameConstants.aspectScale;
                    break;
                case 3:
                    scale = GameConstants.aspectScale * 1.075f;
                    break;
                default:
                    scale = GameConstants.aspectScale * 1.15f;
                    break;
            }
            // All four values read here are multiplied by the same scale before being written
            // back. Each effect is freshly loaded, so the factor is applied exactly once.
            float lowMin = scale * effects[i].getEmitters().first().getXScale().getLowMin();
            float lowMax = scale * effects[i].getEmitters().first().getXScale().getLowMax();
            float highMin = scale * effects[i].getEmitters().first().getXScale().getHighMin();
            float highMax = scale * effects[i].getEmitters().first().getXScale().getHighMax();
            effects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
            effects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
            effects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
            effects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
        }

        plus = SoundManager.ingameAtlas1.createSprite("plus");
        plus.setPosition(-GameConstants.screenWidth, -15f);
        minus = SoundManager.ingameAtlas1.createSprite("minus");
        minus.setPosition(-GameConstants.screenWidth, -15f);

        multiEffects = new ParticleEffect[4];
        for (int i = 0; i < 4; i++) {
            multiEffects[i] = new ParticleEffect();
            multiEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));
            // The multi trail file must hold at least four emitters, indexes 0 to 3. Each gets the
            // same variant-i trail sprite and plain aspectScale, with no per-variant factor.
            for (byte j = 0; j < 4; j++) {
                Array<Sprite> particle = new Array<>(false, 1);
                particle.add(SoundManager.ingameAtlas1.createSprite(size + "trail" + i));
                multiEffects[i].getEmitters().get(j).setSprites(particle);
                float lowMin = GameConstants.aspectScale * multiEffects[i].getEmitters().get(j).getXScale().getLowMin();
                float lowMax = GameConstants.aspectScale * multiEffects[i].getEmitters().get(j).getXScale().getLowMax();
                float highMin = GameConstants.aspectScale * multiEffects[i].getEmitters().get(j).getXScale().getHighMin();
                float highMax = GameConstants.aspectScale * multiEffects[i].getEmitters().get(j).getXScale().getHighMax();
                multiEffects[i].getEmitters().get(j).getXScale().setLow(lowMin, lowMax);
                multiEffects[i].getEmitters().get(j).getXScale().setHigh(highMin, highMax);
                multiEffects[i].getEmitters().get(j).getYScale().setLow(lowMin, lowMax);
                multiEffects[i].getEmitters().get(j).getYScale().setHigh(highMin, highMax);
            }
        }

        // Set up Path tween
        path = new PathTween();
        path.setInterpolation(Interpolation.sine);

        // No linked state yet
        linkedState = null;

        // Set up behaviors
        this.behaviors = new Phase[4];
    }

    /**
     * Update core colour from the tween's current values.
     */
    final void updatePosition() {
        // Only entries 0 to 2 of the tween's array are used.
        float[] pos = path.getValues();
        core.setColor(pos[0], pos[1], pos[2], core.getColor().a);
    }

    @Override
    public void reset() {}

    /**
     * Sets the element colours of this state.
     *
     * @param element Element index.
     */
    @Override
    public void setElementType(byte element) {
        // Codes 0 to 3 pair two colours with a 0.4 to 0.7 duration range; code 10 cycles four
        // colours faster, at 0.3 to 0.4. Any other code leaves the previous colours and range in
        // place but still runs the steps below. shadow and core must already be assigned, or this
        // throws.
        switch (element) {
            case 0:
                path.setKeyframes(new float[][] {GameConstants.colorPinkArray, GameConstants.colorRedArray});
                path.setDurationRange(0.4f, 0.7f);
                shadow.setPackedColor(GameConstants.colorLightPink);
                break;
            case 1:
                path.setKeyframes(new float[][]{GameConstants.colorGreenArray, GameConstants.colorLimeArray});
                path.setDurationRange(0.4f, 0.7f);
                shadow.setPackedColor(GameConstants.colorLightGreen);
                break;
            case 2:
                path.setKeyframes(new float[][]{GameConstants.colorBlueArray, GameConstants.colorPurpleArray});
                path.setDurationRange(0.4f, 0.7f);
                shadow.setPackedColor(GameConstants.colorLightBlue);
                break;
            case 3:
                path.setKeyframes(new float[][]{GameConstants.colorOrangeArray, GameConstants.colorYellowArray});
                path.setDurationRange(0.4f, 0.7f);
                shadow.setPackedColor(GameConstants.colorLightYellow);
                break;
            case 10:
                path.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray, GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
                path.setDurationRange(0.3f, 0.4f);
                shadow.setPackedColor(GameConstants.colorWhite);
                break;
            default:
                break;
        }
        core.setAlpha(1f);
        shadow.setAlpha(0.63f);

        // The cast picks which setColor overload receives the null; a bare null would not compile
        // if several reference overloads match.
        path.setColor((com.badlogic.gdx.graphics.Color) null);
        updatePosition();
    }

    @Override
    public void setSpriteScale(float a) {
        core.setScale(a);
        coreGlow.setScale(a);
        plus.setScale(a);
        minus.setScale(a);
        shadow.setScale(a);
    }

    /**
     * Switches the emitters off so the effect winds down.
     *
     * @param withLinked True to stop the linked state too and only wind down a running effect
     */
    @Override
    public void stopEmitting(boolean withLinked) {
        if (withLinked) {
            if (linkedState != null) {
                linkedState.stopEmitting(true);
            }
            // With withLinked true, only state 1 moves to 2; states 0 and 2 are left unchanged.
            if (state != 2 && state != 0) {
                for (byte i = 0; i < effect.getEmitters().size; i++){
                    effect.getEmitters().get(i).setContinuous(false);
                }
                state = 2;
            }
        } else {
            for (byte i = 0; i < effect.getEmitters().size; i++){
                effect.getEmitters().get(i).setContinuous(false);
            }
            state = 2;
        }
    }

    /**
     * Get the Phase for the specified behavior index, creating it on first use.
     *
     * @param behavior Behavior index.
     */
    @Override
    public Phase getPhase(byte behavior) {

        // Create Phase object if it does not yet exist.
        if (behaviors[behavior] == null) {
            // One Phase is cached per behavior index, so behavior must be 0 to 3. The anonymous
            // class captures that index for picking its sprite variant.
            behaviors[behavior] = new Phase() {

                private FloatTween angleTween;

                private float baseSize;

                private final byte index = behavior;

                @Override
                public int getIndex() {
                    return ElementEffect.this.elementIndex;
                }

                @Override
                public int getPrice() {
                    // Fixed at 20 for every behavior.
                    return 20;
                }

                /**
                 * Set width/height base of Element.
                 * @param width Base size.
                 */
                @Override
                public void setScale(float width) {
                    this.baseSize = width;
                }

                @Override
                public void play(byte element) {
                    initState(ElementEffect.this.elementIndex, index);
                    // core and shadow must point at this variant before setElementType, which writes
                    // to shadow and core.
                    ElementEffect.this.core = elements[index];
                    ElementEffect.this.shadow = shadows[index];
                    setElementType(element);

                    // Scale elements
                    core.setSize(baseSize * 2f, baseSize * 2f);
                    core.setOriginCenter();
                    core.setScale(1f);
                    shadow.setSize((baseSize * 3.8f), (baseSize * 3.8f));
                    shadow.setOriginCenter();
                    shadow.setScale(1f);

                    // The pulse is created once per Phase and restarted on each start, so reusing
                    // a behavior allocates nothing new.
                    if (angleTween == null) {
                        angleTween = createPulse();
                    }
                    angleTween.restartRandom();
                    updateRotation();
                }

                /**
                 * Set x location of the element.
                 * @param x X-coordinate.
                 */
                @Override
                public void setX(float x) {
                    core.setCenterX(x);
                    shadow.setCenterX(x);
                }

                /**
                 * Set y location of the element.
                 * @param y Y-coordinate.
                 */
                @Override
                public void setY(float y) {
                    core.setCenterY(y);
                    shadow.setCenterY(y);
                }

                @Override
                void updateRotation() {
                    angleTween.update();
                    float angle = angleTween.getValue();
                    core.setRotation(angle);
                    shadow.setRotation(angle);
                }

                /**
                 * Sets y location by the given margin above the core's current position.
                 *
                 * @param margin Distance above the core.
                 */
                @Override
                public void offset(float margin) {
                    float loc = core.getY() + (core.getHeight()/2) + margin;
                    core.setCenterY(loc);
                    shadow.setCenterY(loc);
                }

                @Override
                public float getCenterX() {
                    return shadow.getX() + (shadow.getWidth() / 2f);
                }

                /**
                 * Sets the alpha, multiplied by alphaFactor.
                 * @param alpha Alpha before alphaFactor.
                 */
                @Override
                public void setAlpha(float alpha) {
                    core.setAlpha(this.alphaFactor * alpha);
                    // The shadow keeps 0.63 of the core's factor, the same ratio setElementType sets.
                    shadow.setAlpha(this.alphaFactor * alpha * .63f);

                }

                @Override
                public float getCenterY() {
                    return shadow.getY() + (shadow.getHeight()/2);
                }

                @Override
                public void updateAll() {
                    path.update();
                    updatePosition();
                    updateRotation();
                }

                @Override
                public void draw() {
                    shadow.draw(GameScreen.instance.batch);
                    core.draw(GameScreen.instance.batch);
                }
            };
        }

        return behaviors[behavior];
    }

    /**
     * Prepare any assets that the element uses.
     */
    @Override
    public void setup() {
        // core, coreGlow and shadow must be switched to the configured variant before setElementType
        // touches them. Core and glow get 2 × entity.radius and the shadow 3.8 ×, so a size of 10
        // gives 20 and 38.
        this.core = elements[entity.target.lane];
        this.coreGlow = glows[entity.target.lane];
        this.shadow = shadows[entity.target.lane];
        setElementType(entity.target.element);
        core.setSize(entity.radius * 2f,
                entity.radius * 2f);
        core.setOriginCenter();
        core.setScale(1f);

        coreGlow.setSize(entity.radius * 2f,
                entity.radius * 2f);
        coreGlow.setOriginCenter();
        coreGlow.setScale(1f);

        shadow.setSize((entity.radius * 3.8f), (entity.radius * 3.8f));
        shadow.setOriginCenter();
        shadow.setScale(1f);

        float plusSize;
        // Sign size per variant: 0 uses 0.8, 1 uses 0.68, the rest 0.7 of entity.radius. A size of
        // 10 gives 8, 6.8 and 7.
        switch (entity.target.lane) {
            case 0:
                plusSize = entity.radius * 0.8f;
                break;
            case 1:
                plusSize = entity.radius * 0.68f;
                break;
            default:
                plusSize = entity.radius * 0.7f;
                break;
        }

        plus.setSize(plusSize, plusSize);
        plus.setOriginCenter();
        plus.setScale(1f);
        minus.setSize(plusSize, plusSize);
        minus.setOriginCenter();
        minus.setScale(1f);

        // A state already linked at load time starts its trail immediately.
        if (linkedState != null) {
            start();
        }
    }

    /**
     * Update the state for this frame.
     */
    @Override
    public void update() {
        // While entity.state is 1, neither the colour tween nor the linked state advances.
        if (entity.state != 1) {
            path.update();
            updatePosition();

            if (linkedState != null) {
                linkedState.update();
                // A finished linked state is dropped, so later calls skip it.
                if (linkedState.isFinished()) {
                    linkedState = null;
                }
            }
        }
    }

    /**
     * Update location of parts and effect of element.
     */
    @Override
    public void place() {
        // Update locations
        Vector2 pos = entity.body.getPosition();
        // Math.toDegrees means the body angle is taken in radians.
        float angle = (float) Math.toDegrees(entity.body.getTransform().getRotation());

        // Update elements
        core.setCenter(pos.x, pos.y);
        core.setRotation(angle);


        Vector2 vel = entity.body.getLinearVelocity();

        // Each value read from vel is divided by 10, clamped to [-1, 1], then scaled by 0.8. The
        // glow offset therefore never exceeds 0.8 either way: 25 gives 0.8, and 5 gives 0.4.
        float xTrail = vel.x / 10f;
        if (xTrail > 1f) {
            xTrail = 1f;
        } else if (xTrail < -1f) {
            xTrail = -1f;
        }

        xTrail *= 0.8f;
        float yTrail = vel.y / 10f;
        if (yTrail > 1f) {
            yTrail = 1f;
        } else if (yTrail < -1f) {
            yTrail = -1f;
        }


        yTrail *= 0.8f;
        coreGlow.setCenter(pos.x - xTrail, pos.y - yTrail);
        coreGlow.setRotation(angle);

        shadow.setCenter(pos.x, pos.y);
        shadow.setRotation(angle);

        // Update +,-,etc.
        switch (entity.target.polarity) {
            case 0:
                minus.setCenter(pos.x, pos.y);
                break;
            case 1:
                plus.setCenter(pos.x, pos.y);
                break;
        }



        // State 1 advances one frame and follows the body. State 2 advances three frames per call
        // without moving and returns to 0 once effect.isComplete() reports true.
        switch (state) {
            case 1:
                effect.update(GameConstants.frameTime);
                effect.setPosition(pos.x, pos.y);
                break;
            case 2:
                effect.update(GameConstants.frameTime * 3);
                if (effect.isComplete()) {
                    state = 0;
                }
                break;
        }

        if (linkedState != null) {
            linkedState.place();
            if (linkedState.isFinished()) {
                linkedState = null;
            }
        }
    }

    /**
     * Stop the effect in this state.
     */
    @Override
    public void deactivate() {
        state = 0;
        if (linkedState != null) {
            linkedState.deactivate();
            linkedState = null;
        }
    }

    /**
     * Activate the effect in this state if
     * Conditions are met.
     */
    @Override
    public void tryStart() {
        // && binds tighter than ||, so this reads state == 0 || (isOnScreen() && state != 1).
        // State 0 always restarts, state 2 only while on screen, and state 1 never.
        if (state == 0 || isOnScreen() && state != 1) {
            if (linkedState != null) {
                linkedState.deactivate();
                linkedState = null;
            }
            start();
        }
    }

    /**
     * Activate the effect in this state.
     */
    @Override
    public void start() {
        // Types 0 to 3 use the single trail tinted with their colour; type 10 uses the multi trail
        // with all four colours. Any other type keeps whatever effect was set before.
        switch (entity.target.element) {
            case 0:
                effect = effects[entity.target.lane];
                effect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
                effect.getEmitters().first().setContinuous(true);
                break;
            case 1:
                effect = effects[entity.target.lane];
                effect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
                effect.getEmitters().first().setContinuous(true);
                break;
            case 2:
                effect = effects[entity.target.lane];
                effect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
                effect.getEmitters().first().setContinuous(true);
                break;
            case 3:
                effect = effects[entity.target.lane];
                effect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
                effect.getEmitters().first().setContinuous(true);
                break;
            case 10:
                effect = multiEffects[entity.target.lane];
                effect.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
                effect.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
                effect.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
                effect.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
                effect.getEmitters().get(0).setContinuous(true);
                effect.getEmitters().get(1).setContinuous(true);
                effect.getEmitters().get(2).setContinuous(true);
                effect.getEmitters().get(3).setContinuous(true);
                break;
            default:
                break;
        }
        // Positioned at the body and restarted before state becomes 1, so the first place
        // and drawEffect see it in place.
        effect.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
        effect.start();
        state = 1;
    }

    @Override
    public void pause() {
        stopEmitting(false);
    }

    /**
     * Reactivate the effect.
     */
    @Override
    public void resume() {
        start();
    }

    /**
     * render self state.
     */
    @Override
    public void drawEffect() {
        if (linkedState != null) {
            linkedState.drawEffect();
        }
        // State 0 means the trail was stopped or has wound down, so it is not drawn.
        if (state != 0) {
            effect.draw(GameScreen.instance.batch);
        }
    }

    /**
     * render top layer objects.
     */
    @Override
    public void draw() {
        if (linkedState != null) {
            linkedState.draw();
        }
        // Order sets layering: glow at the back, then shadow, core and the sign on top.
        coreGlow.draw(GameScreen.instance.batch);
        shadow.draw(GameScreen.instance.batch);
        core.draw(GameScreen.instance.batch);

        switch (entity.target.polarity) {
            case 0:
                minus.draw(GameScreen.instance.batch);
                break;
            case 1:
                plus.draw(GameScreen.instance.batch);
                break;
        }
    }

    /**
     * Get whether the effect has finished.
     *
     * @return True if the effect and any linked state are finished, false otherwise.
     */
    @Override
    public boolean isFinished() {
        // Finished only when this state is 0 and any linked state is finished too.
        boolean finished = true;
        if (linkedState != null) {
            if (state != 0 || !linkedState.isFinished()) {
                finished = false;
            }
        } else if (state != 0) {
            finished = false;
        }
        return finished;
    }

    /**
     * Whether or not the element is on screen for rendering cutoffs.
     *
     * @return True if state is on Screen, false otherwise.
     */
    @Override
    public boolean isOnScreen() {
        // Only the horizontal position is tested, against the nearer screen edge. With screenWidth
        // 800, halfWidth 400 and width2 20, x = 810 counts as on screen (790 < 800), while x = -25
        // does not (-5 is not > 0).
        float width2 = shadow.getWidth() / 2f;
        float x = entity.body.getPosition().x;

        if (x >= GameConstants.halfWidth) {
            return x - width2 < GameConstants.screenWidth;
        } else {
            return x + width2 > 0;
        }
    }
}
