/*
 * Draws one game element as two stacked, tinted sprites over a shadow. The two sprites' scales
 * grow or shrink in turn to make a flipping swirl, with a plus or minus sign on top and a particle
 * trail that follows the physics body. setup picks the sprites by entity.target.lane, tints them
 * by entity.target.element and seeds the flip from polarity. update advances the flip while
 * entity.state is not 1, and place copies the body's position and rotation onto sprites and trail.
 * The trail moves between trailState 0, 1 and 2 through start, stopEmitting and place. getPhase
 * builds cached Phase objects that drive the same sprite fields with their own random direction
 * and speed.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;

/**
 * Uses the inherited elementIndex, unlocked, entity and linkedState. linkedState is a nested state
 * that receives forwarded update, place, draw, drawEffect and deactivate calls, and it is dropped
 * once it reports finished.
 */
class ElementTrailActor extends ElementState {
    
    // ELEMENT RESOURCES
    
    Sprite frontSprite;
    /**
     * backSprite and shadowSprite, like frontSprite, point into the per-shape arrays. setup and
     * Phase.play reassign all three, so every other method acts on whichever set was chosen last.
     */
    Sprite backSprite;
    Sprite shadowSprite;
    /**
     * 1 means the front sprite is the one changing scale and is drawn above the back sprite. 2
     * means the back sprite changes and is drawn on top. Any other value draws neither sprite.
     */
    byte flipState;
    /**
     * Refreshed from the sprites after every flip step and in setup and play, so setSpriteScale
     * combines the current flip value with the factor passed in.
     */
    float frontScale;
    float backScale;
    
    /**
     * Points at one entry of trails or multiTrails, chosen in start by element and lane. It is
     * only assigned in start, so it is null before the first start.
     */
    private ParticleEffect activeTrail;
    
    /**
     * Last swirl colour given to the front sprite: 1 red, 2 lime. Any other value makes the next
     * toggle pick at random.
     */
    private byte frontFlipPhase;
    /**
     * Last swirl colour given to the back sprite: 3 purple, 4 yellow. Any other value makes the
     * next toggle pick at random.
     */
    private byte backFlipPhase;
    
    /**
     * Indexed by shape 0..3. The front and back of a shape come from the same atlas region and
     * differ only in tint and scale.
     */
    Sprite[] frontSprites;
    Sprite[] backSprites;
    Sprite[] shadowSprites;
    /**
     * One single-emitter trail per shape, using that shape's trail region as its particle sprite.
     */
    private ParticleEffect[] trails;
    /**
     * 0 idle (not drawn), 1 following the body, 2 fading out until activeTrail.isComplete() returns true,
     * then back to 0.
     */
    private byte trailState;
    
    /**
     * Shown over the element when polarity is 1. minusSprite is shown when polarity is 0. Both are
     * shared by all shapes and resized in setup.
     */
    private Sprite plusSprite;
    private Sprite minusSprite;
    
    /**
     * Used instead of trails for element 10. Each entry's four emitters are tinted separately in
     * start.
     */
    private ParticleEffect[] multiTrails;
    
    /**
     * Filled lazily by getPhase, one per stage 0..3.
     */
    private Phase[] phases;
    
    /**
     * Loads every sprite and particle effect up front, so setup, start and the phases only pick
     * from arrays. Each sprite starts with its x at -screenWidth, left of the view.
     */
    ElementTrailActor(int index) {
        elementIndex = index;
        
        // Atlas region names are built from this prefix. For example, elementIndex 2 gives regions
        // s2e0..s2e3 for the body sprites and s2trail0..s2trail3 for trail particles.
        String spriteIndex = "s" + elementIndex;
        
        // One flag per stage. All start false by Java's array default.
        unlocked = new boolean[4];
        
        frontSprites = new Sprite[4];
        backSprites = new Sprite[4];
        shadowSprites = new Sprite[4];
        trails = new ParticleEffect[4];
        // Idle, so drawEffect skips the trail and isFinished does not wait on it until start runs.
        trailState = 0;
        
        float scale;
        // One set per shape; later code indexes these arrays with entity.target.lane, so shape
        // must stay within 0..3.
        for (int i = 0; i < 4; i++) {
            frontSprites[i] = SoundManager.ingameAtlas1.createSprite(spriteIndex + "e" + i);
            backSprites[i] = SoundManager.ingameAtlas1.createSprite(spriteIndex + "e" + i);
            frontSprites[i].setPosition(-GameConstants.screenWidth, -15f);
            backSprites[i].setPosition(-GameConstants.screenWidth, -15f);
            
            shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
            shadowSprites[i].setPosition(-GameConstants.screenWidth, -15f);
            
            trails[i] = new ParticleEffect();
            trails[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));
            Array<Sprite> spriteArray = new Array<Sprite>(false, 1);
            spriteArray.add(SoundManager.ingameAtlas1.createSprite(spriteIndex + "trail" + i));
            trails[i].getEmitters().first().setSprites(spriteArray);
            // Shape 0 keeps aspectScale, shape 3 gets 1.075 times it, and shapes 1 and 2 get 1.15
            // times it. With aspectScale 1, a low range of 10..20 becomes 11.5..23 for shape 1.
            scale = i == 0 ? GameConstants.aspectScale : i == 3 ? 1.075f * GameConstants.aspectScale : 1.15f * GameConstants.aspectScale;
            // The x-scale ranges are multiplied once and then written to both x and y. The effect
            // file's own y-scale values are therefore replaced by the scaled x values.
            float lowMin = trails[i].getEmitters().first().getXScale().getLowMin() * scale;
            float lowMax = trails[i].getEmitters().first().getXScale().getLowMax() * scale;
            float highMin = trails[i].getEmitters().first().getXScale().getHighMin() * scale;
            float highMax = trails[i].getEmitters().first().getXScale().getHighMax() * scale;
            trails[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
            trails[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
            trails[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
            trails[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
        }
        
        // The sign sprites start parked to the left of the view like the others. Their size is set
        // later in setup, from the element radius.
        plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
        plusSprite.setPosition(-GameConstants.screenWidth, -15f);
        minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
        minusSprite.setPosition(-GameConstants.screenWidth, -15f);
        
        // MULTI TRAILS
        
        multiTrails = new ParticleEffect[4];
        // Each shape's multi effect uses that shape's trail region on all four emitters. Only the
        // tints set in start tell the emitters apart.
        for (int i = 0; i < 4; i++) {
            multiTrails[i] = new ParticleEffect();
            multiTrails[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));
            // The multi effect must hold at least four emitters; start gives emitters 0..3
            // one colour each. These are scaled by aspectScale alone, without the per-shape
            // factor.
            for (byte j = 0; j < 4; j++) {
                Array<Sprite> spriteArray = new Array<Sprite>(false, 1);
                spriteArray.add(SoundManager.ingameAtlas1.createSprite(spriteIndex + "trail" + i));
                multiTrails[i].getEmitters().get(j).setSprites(spriteArray);
                float lowMin = multiTrails[i].getEmitters().get(j).getXScale().getLowMin() * GameConstants.aspectScale;
                float lowMax = multiTrails[i].getEmitters().get(j).getXScale().getLowMax() * GameConstants.aspectScale;
                float highMin = multiTrails[i].getEmitters().get(j).getXScale().getHighMin() * GameConstants.aspectScale;
                float highMax = multiTrails[i].getEmitters().get(j).getXScale().getHighMax() * GameConstants.aspectScale;
                multiTrails[i].getEmitters().get(j).getXScale().setLow(lowMin, lowMax);
                multiTrails[i].getEmitters().get(j).getXScale().setHigh(highMin, highMax);
                multiTrails[i].getEmitters().get(j).getYScale().setLow(lowMin, lowMax);
                multiTrails[i].getEmitters().get(j).getYScale().setHigh(highMin, highMax);
            }
        }
        
        // No linked state at construction. It is set elsewhere and released by update, place,
        // deactivate or tryStart.
        linkedState = null;
        
        // Entries are created on first request in getPhase.
        phases = new Phase[4];
    }
    
    // Alternates the front sprite's tint between the two swirl colours.
    private void toggleFrontFlip() {
        // Phase 1 becomes 2 (lime) and 2 becomes 1 (red). Any other value, as on first use, picks
        // one of the two at random.
        switch (frontFlipPhase) {
            case 1:
                frontFlipPhase = 2;
                frontSprite.setPackedColor(GameConstants.colorLime);
                break;
            case 2:
                frontFlipPhase = 1;
                frontSprite.setPackedColor(GameConstants.colorRed);
                break;
            default:
                if (MathUtils.randomBoolean()) {
                    frontFlipPhase = 1;
                    frontSprite.setPackedColor(GameConstants.colorRed);
                } else {
                    frontFlipPhase = 2;
                    frontSprite.setPackedColor(GameConstants.colorLime);
                }
                break;
        }
    }
    
    // Alternates the back sprite's tint between the two swirl colours.
    private void toggleBackFlip() {
        // Phase 3 becomes 4 (yellow) and 4 becomes 3 (purple). Any other value picks one of the
        // two at random.
        switch (backFlipPhase) {
            case 3:
                backFlipPhase = 4;
                backSprite.setPackedColor(GameConstants.colorYellow);
                break;
            case 4:
                backFlipPhase = 3;
                backSprite.setPackedColor(GameConstants.colorPurple);
                break;
            default:
                if (MathUtils.randomBoolean()) {
                    backFlipPhase = 3;
                    backSprite.setPackedColor(GameConstants.colorPurple);
                } else {
                    backFlipPhase = 4;
                    backSprite.setPackedColor(GameConstants.colorYellow);
                }
                break;
        }
    }
    
    @Override
    public void reset() {
        
    }
    
    @Override
    public void setElementType(byte stage) {
        // Stages 0..3 set fixed front, back and shadow tints. Stage 10 advances both swirl toggles
        // and whitens the shadow. Other values leave the tints as they were. The three sprite
        // fields must already be assigned.
        switch (stage) {
            case 0:
                frontSprite.setPackedColor(GameConstants.colorPink);
                backSprite.setPackedColor(GameConstants.colorRed);
                shadowSprite.setPackedColor(GameConstants.colorLightPink);
                break;
            case 1:
                frontSprite.setPackedColor(GameConstants.colorGreen);
                backSprite.setPackedColor(GameConstants.colorLime);
                shadowSprite.setPackedColor(GameConstants.colorLightGreen);
                break;
            case 2:
                frontSprite.setPackedColor(GameConstants.colorBlue);
                backSprite.setPackedColor(GameConstants.colorPurple);
                shadowSprite.setPackedColor(GameConstants.colorLightBlue);
                break;
            case 3:
                frontSprite.setPackedColor(GameConstants.colorOrange);
                backSprite.setPackedColor(GameConstants.colorYellow);
                shadowSprite.setPackedColor(GameConstants.colorLightYellow);
                break;
            case 10:
                toggleFrontFlip();
                toggleBackFlip();
                shadowSprite.setPackedColor(GameConstants.colorWhite);
                break;
            default:
                break;
        }
        // Runs for every stage, including unknown ones. setPackedColor above sets alpha together
        // with colour, so the shadow's 0.63 alpha has to be reapplied after it.
        shadowSprite.setAlpha(0.63f);
    }
    
    @Override
    public void setSpriteScale(float scale) {
        // The flip value is combined with the factor: frontScale 0.4 and scale 0.5 put the front
        // sprite at 0.2. The signs and the shadow take the factor alone.
        frontSprite.setScale(frontScale * scale);
        backSprite.setScale(backScale * scale);
        plusSprite.setScale(scale);
        minusSprite.setScale(scale);
        shadowSprite.setScale(scale);
    }
    
    @Override
    public void stopEmitting(boolean withLinked) {
        // With withLinked the linked state fades first, then this trail changes only if it is
        // following (state 1), so an idle or already fading trail is not restarted. The other
        // branch, reached through pause, switches to fading unconditionally and needs
        // start to have run at least once.
        if (withLinked) {
            if (linkedState != null) {
                linkedState.stopEmitting(true);
            }
            if (trailState != 2 && trailState != 0) {
                // setContinuous(false) lets the emitters run out instead of clearing live
                // particles. place then keeps updating the fading trail in state 2 until
                // isComplete.
                for (byte i = 0; i < activeTrail.getEmitters().size; i++) {
                    activeTrail.getEmitters().get(i).setContinuous(false);
                }
                trailState = 2;
            }
        } else {
            for (byte i = 0; i < activeTrail.getEmitters().size; i++) {
                activeTrail.getEmitters().get(i).setContinuous(false);
            }
            trailState = 2;
        }
    }
    
    @Override
    public Phase getPhase(byte stage) {
        // The Phase for a stage is built once and cached, so its size, direction, duration and
        // pulse persist across plays. Every Phase writes this actor's sprite and flip fields, so
        // playing one re-points what the actor and any other phase draw.
        if (phases[stage] == null) {
            phases[stage] = new Phase() {
                // Half the side of the front and back sprites, stored by setScale for the next
                // play.
                private float size;
                // Flip speed factor, drawn fresh in 0.8..2 on each play.
                private float duration;
                // 1 means the sprites grow in turn and 0 means they shrink in turn, chosen at
                // random on each play.
                private byte direction;
                // Created once by createPulse and restarted at a random point on each play. Its
                // value is applied as the rotation in degrees of all three sprites.
                private FloatTween pulse;
                
                @Override
                public int getPrice() {
                    return 20;
                }
                
                @Override
                public void play(byte color) {
                    // Sprites for the stage are picked before setElementType, because setElementType tints
                    // whatever the fields hold. setScale must be called before play, because size
                    // feeds the sizes below.
                    initState(elementIndex, stage);
                    
                    frontSprite = frontSprites[stage];
                    backSprite = backSprites[stage];
                    shadowSprite = shadowSprites[stage];
                    
                    setElementType(color);
                    
                    // size is a half-width: size 40 makes the front and back sprites 80 wide and
                    // the shadow 152.
                    frontSprite.setSize(size * 2, size * 2);
                    backSprite.setSize(size * 2, size * 2);
                    frontSprite.setOriginCenter();
                    backSprite.setOriginCenter();
                    shadowSprite.setSize(size * 3.8f, size * 3.8f);
                    shadowSprite.setOriginCenter();
                    
                    // Resets any scale a previous setSpriteScale call left on the shadow.
                    shadowSprite.setScale(1f);
                    
                    // Direction 1 mirrors charge 1 in setup (the two sprites grow in turn);
                    // direction 0 mirrors charge 0 (they shrink in turn).
                    direction = MathUtils.randomBoolean() ? (byte) 1 : (byte) 0;
                    switch (direction) {
                        case 0:
                            frontSprite.setScale(1f);
                            backSprite.setScale(1f);
                            if (MathUtils.randomBoolean()) {
                                flipState = 1;
                            } else {
                                flipState = 2;
                            }
                            break;
                        case 1:
                            if (MathUtils.randomBoolean()) {
                                frontSprite.setScale(1f);
                                backSprite.setScale(0f);
                                flipState = 2;
                            } else {
                                frontSprite.setScale(0f);
                                backSprite.setScale(1f);
                                flipState = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    
                    // Records the starting 0 or 1 scales so setSpriteScale starts from the chosen
                    // flip values.
                    frontScale = frontSprite.getScaleX();
                    backScale = backSprite.getScaleX();
                    
                    duration = MathUtils.random(0.8f, 2f);
                    
                    if (pulse == null) {
                        pulse = createPulse();
                    }
                    // updateRotation also steps the pulse once, so the first frame already shows a
                    // pulse angle.
                    pulse.restartRandom();
                    updateRotation();
                }
                
                @Override
                public void setScale(float size) {
                    this.size = size;
                }
                
                @Override
                public int getIndex() {
                    return elementIndex;
                }
                
                @Override
                public void setX(float x) {
                    frontSprite.setCenterX(x);
                    backSprite.setCenterX(x);
                    shadowSprite.setCenterX(x);
                }
                
                @Override
                public void updateAll() {
                    // Example: targetFrameTime 1/60 and duration 1.2 give 0.02 per frame, so a
                    // full 0-to-1 grow takes 50 frames.
                    float flipRate = GameConstants.targetFrameTime * duration;
                    
                    // Growing mode: the active sprite grows until it would reach 1. It is then
                    // pinned at 1, the other drops to 0 and becomes active, and draw puts the
                    // newly active one on top.
                    if (direction == 1) {
                        switch (flipState) {
                            case 1:
                                float frontScale = frontSprite.getScaleX();
                                if (frontScale + flipRate >= 1f) {
                                    frontSprite.setScale(1f);
                                    backSprite.setScale(0f);
                                    flipState = 2;
                                } else {
                                    frontSprite.setScale(frontScale + flipRate);
                                }
                                break;
                            case 2:
                                float backScale = backSprite.getScaleX();
                                if (backScale + flipRate >= 1f) {
                                    backSprite.setScale(1f);
                                    frontSprite.setScale(0f);
                                    flipState = 1;
                                } else {
                                    backSprite.setScale(backScale + flipRate);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Shrinking mode: the active sprite shrinks until it would reach 0. It
                        // then jumps back to 1 and the other sprite becomes active. Only the
                        // active sprite's scale changes each frame.
                        switch (flipState) {
                            case 1:
                                float frontScale = frontSprite.getScaleX();
                                if (frontScale - flipRate <= 0f) {
                                    frontSprite.setScale(1f);
                                    flipState = 2;
                                } else {
                                    frontSprite.setScale(frontScale - flipRate);
                                }
                                break;
                            case 2:
                                float backScale = backSprite.getScaleX();
                                if (backScale - flipRate <= 0f) {
                                    backSprite.setScale(1f);
                                    flipState = 1;
                                } else {
                                    backSprite.setScale(backScale - flipRate);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    frontScale = frontSprite.getScaleX();
                    backScale = backSprite.getScaleX();
                    
                    updateRotation();
                }
                
                @Override
                public void setY(float y) {
                    frontSprite.setCenterY(y);
                    backSprite.setCenterY(y);
                    shadowSprite.setCenterY(y);
                }
                
                @Override
                void updateRotation() {
                    // All three sprites take the same pulse angle, so they turn together.
                    pulse.update();
                    float angle = pulse.getValue();
                    frontSprite.setRotation(angle);
                    backSprite.setRotation(angle);
                    shadowSprite.setRotation(angle);
                }
                
                @Override
                public void offset(float y) {
                    // Recovers the current centre from the front sprite's bottom edge and height,
                    // then moves all three centres by y so they stay concentric despite the
                    // shadow's larger size.
                    float frontY = frontSprite.getY() + frontSprite.getHeight() / 2f + y;
                    frontSprite.setCenterY(frontY);
                    backSprite.setCenterY(frontY);
                    shadowSprite.setCenterY(frontY);
                }
                
                @Override
                public float getCenterX() {
                    // Read from the shadow. All three sprites share one centre after setX, setY
                    // and offset.
                    return shadowSprite.getX() + shadowSprite.getWidth() / 2f;
                }
                
                @Override
                public void setAlpha(float alpha) {
                    // alphaFactor belongs to the Phase and scales every alpha passed in.
                    frontSprite.setAlpha(this.alphaFactor * alpha);
                    backSprite.setAlpha(this.alphaFactor * alpha);
                    // The shadow keeps 0.63 of the sprites' alpha, the same factor setElementType
                    // applies.
                    shadowSprite.setAlpha(this.alphaFactor * alpha * 0.63f);
                }
                
                @Override
                public float getCenterY() {
                    return shadowSprite.getY() + shadowSprite.getHeight() / 2f;
                }
                
                @Override
                public void draw() {
                    // Same layering as the actor's own draw, without the sign and the linked
                    // state.
                    shadowSprite.draw(GameScreen.instance.batch);
                    switch (flipState) {
                        case 1:
                            backSprite.draw(GameScreen.instance.batch);
                            frontSprite.draw(GameScreen.instance.batch);
                            break;
                        case 2:
                            frontSprite.draw(GameScreen.instance.batch);
                            backSprite.draw(GameScreen.instance.batch);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return phases[stage];
    }
    
    @Override
    public void setup() {
        // Sprites are chosen by shape before setElementType tints them.
        frontSprite = frontSprites[entity.target.lane];
        backSprite = backSprites[entity.target.lane];
        shadowSprite = shadowSprites[entity.target.lane];
        setElementType(entity.target.element);
        // entity.radius is a half-width: radius 30 gives 60-wide front and back sprites and a
        // 114-wide shadow.
        frontSprite.setSize(entity.radius * 2f, entity.radius * 2f);
        backSprite.setSize(entity.radius * 2f, entity.radius * 2f);
        frontSprite.setOriginCenter();
        backSprite.setOriginCenter();
        float shadowSize = entity.radius * 3.8f;
        shadowSprite.setSize(shadowSize, shadowSize);
        shadowSprite.setOriginCenter();
        shadowSprite.setScale(1f);
        
        float signSize;
        // Sign size per shape is 0.85 of the radius for shape 0, 0.7 for shape 1 and 0.75
        // otherwise. Radius 30 gives 25.5, 21 or 22.5.
        switch (entity.target.lane) {
            case 0:
                signSize = entity.radius * 0.85f;
                break;
            case 1:
                signSize = entity.radius * 0.7f;
                break;
            default:
                signSize = entity.radius * 0.75f;
                break;
        }
        plusSprite.setSize(signSize, signSize);
        plusSprite.setOriginCenter();
        plusSprite.setScale(1f);
        minusSprite.setSize(signSize, signSize);
        minusSprite.setOriginCenter();
        minusSprite.setScale(1f);
        
        // Polarity 0 starts both sprites full so they shrink in turn, and polarity 1 starts one
        // full and one empty so they grow in turn. Other polarities keep the earlier scales and
        // flipState, and update treats them as shrinking.
        switch (entity.target.polarity) {
            case 0:
                frontSprite.setScale(1f);
                backSprite.setScale(1f);
                if (MathUtils.randomBoolean()) {
                    flipState = 1;
                } else {
                    flipState = 2;
                }
                break;
            case 1:
                if (MathUtils.randomBoolean()) {
                    frontSprite.setScale(1f);
                    backSprite.setScale(0f);
                    flipState = 2;
                } else {
                    frontSprite.setScale(0f);
                    backSprite.setScale(1f);
                    flipState = 1;
                }
                break;
            default:
                break;
        }
        frontScale = frontSprite.getScaleX();
        backScale = backSprite.getScaleX();
        
        // With no linked state the trail is started later, through tryStart or resume.
        if (linkedState != null) {
            start();
        }
    }
    
    @Override
    public void update() {
        // While entity.state is 1, the flip is frozen and the linked state is not updated.
        if (entity.state != 1) {
            // The rate follows entity.speed. Speed 6 with targetFrameTime 1/60 gives 0.1, and then
            // 0.1/3.5 ≈ 0.0286 per frame, or 0.0333 for element 10, which therefore flips faster.
            float flipRate = GameConstants.targetFrameTime * entity.speed;
            if (entity.target.element == 10) {
                flipRate /= 3f;
            } else {
                flipRate /= 3.5f;
            }
            
            if (entity.target.polarity == 1) {
                switch (flipState) {
                    case 1:
                        float frontScale = frontSprite.getScaleX();
                        if (frontScale + flipRate >= 1f) {
                            frontSprite.setScale(1f);
                            backSprite.setScale(0f);
                            // Element 10 recolours the sprite that has just dropped to 0 and is
                            // about to grow, so each new swirl shows the other of its two colours.
                            if (entity.target.element == 10) {
                                toggleBackFlip();
                            }
                            flipState = 2;
                        } else {
                            frontSprite.setScale(frontScale + flipRate);
                        }
                        break;
                    case 2:
                        float backScale = backSprite.getScaleX();
                        if (backScale + flipRate >= 1f) {
                            backSprite.setScale(1f);
                            frontSprite.setScale(0f);
                            if (entity.target.element == 10) {
                                toggleFrontFlip();
                            }
                            flipState = 1;
                        } else {
                            backSprite.setScale(backScale + flipRate);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (flipState) {
                    case 1:
                        float frontScale = frontSprite.getScaleX();
                        if (frontScale - flipRate <= 0f) {
                            frontSprite.setScale(1f);
                            flipState = 2;
                            // In shrinking mode, element 10 recolours the sprite that has just
                            // jumped back to full size.
                            if (entity.target.element == 10) {
                                toggleFrontFlip();
                            }
                        } else {
                            frontSprite.setScale(frontScale - flipRate);
                        }
                        break;
                    case 2:
                        float backScale = backSprite.getScaleX();
                        if (backScale - flipRate <= 0f) {
                            backSprite.setScale(1f);
                            flipState = 1;
                            if (entity.target.element == 10) {
                                toggleBackFlip();
                            }
                        } else {
                            backSprite.setScale(backScale - flipRate);
                        }
                        break;
                    default:
                        break;
                }
            }
            frontScale = frontSprite.getScaleX();
            backScale = backSprite.getScaleX();
            
            // The linked state advances with the flip and is released as soon as it reports
            // finished.
            if (linkedState != null) {
                linkedState.update();
                if (linkedState.isFinished()) {
                    linkedState = null;
                }
            }
        }
    }
    
    @Override
    public void place() {
        // The body's rotation is in radians and sprite rotation in degrees, hence the conversion.
        Vector2 position = entity.body.getPosition();
        float angle = (float) Math.toDegrees(entity.body.getTransform().getRotation());
        frontSprite.setCenter(position.x, position.y);
        frontSprite.setRotation(angle);
        backSprite.setCenter(position.x, position.y);
        backSprite.setRotation(angle);
        shadowSprite.setCenter(position.x, position.y);
        shadowSprite.setRotation(angle);
        
        // A sign is centred only for polarity 0 or 1, matching the cases that draw draws.
        switch (entity.target.polarity) {
            case 0:
                minusSprite.setCenter(position.x, position.y);
                break;
            case 1:
                plusSprite.setCenter(position.x, position.y);
                break;
            default:
                break;
        }
        
        // A following trail steps at frameTime and tracks the body. A fading trail stays where it
        // was, runs at triple speed so it clears sooner, and goes back to idle once complete.
        switch (trailState) {
            case 1:
                activeTrail.update(GameConstants.frameTime);
                activeTrail.setPosition(position.x, position.y);
                break;
            case 2:
                activeTrail.update(GameConstants.frameTime * 3f);
                if (activeTrail.isComplete()) {
                    trailState = 0;
                }
                break;
            default:
                break;
        }
        
        // The linked state is placed after this element and dropped as soon as it reports
        // finished.
        if (linkedState != null) {
            linkedState.place();
            if (linkedState.isFinished()) {
                linkedState = null;
            }
        }
    }
    
    @Override
    public void deactivate() {
        // Drops the trail straight to idle without a fade, so drawEffect stops drawing it and
        // isFinished no longer waits on it.
        trailState = 0;
        
        if (linkedState != null) {
            linkedState.deactivate();
            linkedState = null;
        }
    }
    
    @Override
    public void tryStart() {
        // Starts when the trail is idle, or when it is fading and the element is on screen. A
        // trail already following is left alone. For example, state 2 off screen does nothing,
        // while state 2 on screen restarts the trail.
        if (trailState == 0 || (isOnScreen() && trailState != 1)) {
            // Any linked state is deactivated and dropped before the restart, so it stops drawing
            // and updating.
            if (linkedState != null) {
                linkedState.deactivate();
                linkedState = null;
            }
            start();
        }
    }
    
    @Override
    public void start() {
        // Elements 0..3 use the shape's single-emitter trail with one tint, and element 10 uses
        // the shape's multi trail with four tints. Any other element keeps the previously chosen
        // activeTrail.
        switch (entity.target.element) {
            case 0:
                activeTrail = trails[entity.target.lane];
                activeTrail.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
                // Continuous mode undoes what stopEmitting set, so the trail keeps emitting until
                // it is stopped again.
                activeTrail.getEmitters().first().setContinuous(true);
                break;
            case 1:
                activeTrail = trails[entity.target.lane];
                activeTrail.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
                activeTrail.getEmitters().first().setContinuous(true);
                break;
            case 2:
                activeTrail = trails[entity.target.lane];
                activeTrail.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
                activeTrail.getEmitters().first().setContinuous(true);
                break;
            case 3:
                activeTrail = trails[entity.target.lane];
                activeTrail.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
                activeTrail.getEmitters().first().setContinuous(true);
                break;
            case 10:
                activeTrail = multiTrails[entity.target.lane];
                activeTrail.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
                activeTrail.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
                activeTrail.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
                activeTrail.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
                activeTrail.getEmitters().get(0).setContinuous(true);
                activeTrail.getEmitters().get(1).setContinuous(true);
                activeTrail.getEmitters().get(2).setContinuous(true);
                activeTrail.getEmitters().get(3).setContinuous(true);
                break;
        }
        // The trail is moved to the body on every start, and state 1 lets place keep it
        // there.
        activeTrail.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
        activeTrail.start();
        trailState = 1;
    }
    
    @Override
    public void pause() {
        // Fades this trail only. The linked state is not touched, unlike stopEmitting(true).
        stopEmitting(false);
    }
    
    @Override
    public void resume() {
        // Restarts the trail at the body's position, whatever trailState it was in.
        start();
    }
    
    @Override
    public void drawEffect() {
        // The linked state's effect is drawn first, so this trail appears above it.
        if (linkedState != null) {
            linkedState.drawEffect();
        }
        if (trailState != 0) {
            activeTrail.draw(GameScreen.instance.batch);
        }
    }
    
    @Override
    public void draw() {
        // The linked state is drawn first, under this element. Then come the shadow, the two
        // sprites in flipState order, and the polarity sign on top.
        if (linkedState != null) {
            linkedState.draw();
        }
        
        shadowSprite.draw(GameScreen.instance.batch);
        switch (flipState) {
            case 1:
                backSprite.draw(GameScreen.instance.batch);
                frontSprite.draw(GameScreen.instance.batch);
                break;
            case 2:
                frontSprite.draw(GameScreen.instance.batch);
                backSprite.draw(GameScreen.instance.batch);
                break;
            default:
                break;
        }
        switch (entity.target.polarity) {
            case 0:
                minusSprite.draw(GameScreen.instance.batch);
                break;
            case 1:
                plusSprite.draw(GameScreen.instance.batch);
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean isFinished() {
        // True only when the trail is idle and the linked state, if any, is finished. For example,
        // trailState 2 with a finished linked state still returns false.
        boolean isFinished = true;
        if (linkedState != null) {
            if (trailState != 0 || !linkedState.isFinished()) {
                isFinished = false;
            }
        } else if (trailState != 0) {
            isFinished = false;
        }
        return isFinished;
    }
    
    @Override
    public boolean isOnScreen() {
        // Uses the shadow's half-width as a margin. With screenWidth 800, halfWidth 400 and a
        // 114-wide shadow, x 850 gives 793 < 800 and counts as on screen, while x 860 gives 803
        // and does not. Left of the middle, the shadow's right edge must be past 0.
        float shadowRadius = shadowSprite.getWidth() / 2f;
        float position = entity.body.getPosition().x;
        return position >= GameConstants.halfWidth ? position - shadowRadius < GameConstants.screenWidth : position + shadowRadius > 0f;
    }
}
