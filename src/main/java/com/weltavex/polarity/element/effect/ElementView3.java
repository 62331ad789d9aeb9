/*
 * Renders one element entity as two tinted sprites, a shadow, a polarity sign and a particle
 * trail, with one sprite set and one trail per lane index from 0 to 3. setup picks the lane's
 * sprites and sizes them from the entity radius, setElementType colours them, update advances the
 * scale pulse and the colour paths, place moves everything to the physics body each frame, and
 * draw and drawEffect render the result. The trail moves through IDLE, RUNNING and FADING: start
 * sets RUNNING, stopEmitting sets FADING, and place returns to IDLE once the particles have
 * finished. Every call is forwarded to an optional linked state, and getPhase builds cached views
 * that reuse the same per-lane sprites.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementView3 extends ElementState {
    
    /**
     * Trail states. Only place moves FADING back to IDLE, and only start moves any state to
     * RUNNING.
     */
    private final static byte IDLE = 0;
    private final static byte RUNNING = 1;
    private final static byte FADING = 2;
    
    private byte state = IDLE;
    /**
     * True only after setElementType(10). While it is true, update advances the two colour paths
     * and applyTweens copies their RGB onto the sprites.
     */
    private boolean boosting;
    
    private com.badlogic.gdx.graphics.g2d.ParticleEffect[] trailEffects;
    private com.badlogic.gdx.graphics.g2d.ParticleEffect[] multiTrailEffects;
    /**
     * The trail now in use. start points it at one entry of trailEffects or multiTrailEffects, and
     * it stays null until start has run once.
     */
    private com.badlogic.gdx.graphics.g2d.ParticleEffect trailEffect;
    
    /**
     * The current lane's sprites, picked from the arrays below by setup or by a phase's play.
     * Every method that draws or places reads these, so one of those two must run first.
     */
    com.badlogic.gdx.graphics.g2d.Sprite leftSprite;
    com.badlogic.gdx.graphics.g2d.Sprite rightSprite;
    com.badlogic.gdx.graphics.g2d.Sprite shadow;
    
    private com.badlogic.gdx.graphics.g2d.Sprite plusSprite;
    private com.badlogic.gdx.graphics.g2d.Sprite minusSprite;
    
    com.badlogic.gdx.graphics.g2d.Sprite[] leftSprites;
    com.badlogic.gdx.graphics.g2d.Sprite[] rightSprites;
    com.badlogic.gdx.graphics.g2d.Sprite[] shadowSprites;
    
    private PathTween leftPath;
    private PathTween rightPath;
    FloatTween pulse;
    
    /**
     * The left sprite's scale with no outside scaling applied. setSpriteScale multiplies by it, so
     * it has to be refreshed whenever the pulse or play changes the left sprite's scale.
     */
    float baseScale;
    
    /**
     * One cached Phase per state index, built lazily by getPhase. The length of 4 limits the index
     * to 0..3.
     */
    private ElementState.Phase[] transitions;
    
    ElementView3(int elementIndex) {
        
        this.elementIndex = elementIndex;
        
        String prefix = "s" + elementIndex;
        
        // Each lane index from 0 to 3 gets its own left, right and shadow sprite and its own
        // trail, so switching lanes only swaps references.
        unlocked = new boolean[ 4 ];
        
        leftSprites = new com.badlogic.gdx.graphics.g2d.Sprite[ 4 ];
        rightSprites = new com.badlogic.gdx.graphics.g2d.Sprite[ 4 ];
        shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[ 4 ];
        trailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[ 4 ];
        
        float scale;
        for (int i = 0;  i < 4;  i++) {
            leftSprites[i] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + i);
            // Sprites start one screen width to the left, out of view, until setup and place move
            // them.
            leftSprites[i].setPosition(-GameConstants.screenWidth, -15);
            rightSprites[i] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + i);
            rightSprites[i].setPosition(-GameConstants.screenWidth, -15);
            shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
            shadowSprites[i].setPosition(-GameConstants.screenWidth, -15);
            
            trailEffects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
            // Each lane loads its own copy of the effect, because the sprites, scale and tint
            // below are changed per instance.
            trailEffects[i].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE"));
            
            Array trailArray = new Array(false, 1);
            trailArray.add( SoundManager.ingameAtlas1.createSprite(prefix + "trail" + i) );
            trailEffects[i].getEmitters().first().setSprites(trailArray);
            
            // Lane 0 keeps the plain aspect scale, lane 3 gets 1.075 times it and lanes 1 and 2
            // get 1.15 times it. For example, with an aspectScale of 1 and a loaded low minimum of
            // 10, lane 1 ends up at 11.5.
            switch (i) {
                case 0:
                    scale = GameConstants.aspectScale;
                    break;
                case 3:
                    scale = 1.075f * GameConstants.aspectScale;
                    break;
                default:
                    scale = 1.15f * GameConstants.aspectScale;
                    break;
            }
        
            float lowMin = trailEffects[i].getEmitters().first().getXScale().getLowMin() * scale;
            float lowMax = trailEffects[i].getEmitters().first().getXScale().getLowMax() * scale;
            float highMin = trailEffects[i].getEmitters().first().getXScale().getHighMin() * scale;
            float highMax = trailEffects[i].getEmitters().first().getXScale().getHighMax() * scale;
            // The Y scale is set from the X values, so particles keep equal width and height.
            trailEffects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
            trailEffects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
            trailEffects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
            trailEffects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
        }
        
        plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
        plusSprite.setPosition(-GameConstants.screenWidth, -15);
        
        minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
        minusSprite.setPosition(-GameConstants.screenWidth, -15);
        
        multiTrailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[ 4 ];
        for (int i = 0;  i < multiTrailEffects.length;  i++) {
        
            multiTrailEffects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
            multiTrailEffects[i].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE_multi"));
            
            // This assumes the multi effect file has at least four emitters, because get(k) is
            // called for k from 0 to 3. All four emitters of lane i share that lane's trail sprite
            // and are scaled by aspectScale alone, with no per-lane factor.
            for (byte k = 0;  k < 4;  k++) {
                Array trailArray = new Array(false, 1);
                trailArray.add( SoundManager.ingameAtlas1.createSprite(prefix + "trail" + i) );
                multiTrailEffects[i].getEmitters().get(k).setSprites(trailArray);
                
                float lowMin = multiTrailEffects[i].getEmitters().get(k).getXScale().getLowMin();
                float lowMin1 = GameConstants.aspectScale * lowMin;
                float lowMax = multiTrailEffects[i].getEmitters().get(k).getXScale().getLowMax() * GameConstants.aspectScale;
                float highMin = multiTrailEffects[i].getEmitters().get(k).getXScale().getHighMin() * GameConstants.aspectScale;
                float highMax = multiTrailEffects[i].getEmitters().get(k).getXScale().getHighMax() * GameConstants.aspectScale;
                multiTrailEffects[i].getEmitters().get(k).getXScale().setLow(lowMin1, lowMax);
                multiTrailEffects[i].getEmitters().get(k).getXScale().setHigh(highMin, highMax);
                multiTrailEffects[i].getEmitters().get(k).getYScale().setLow(lowMin1, lowMax);
                multiTrailEffects[i].getEmitters().get(k).getYScale().setHigh(highMin, highMax);
            }
        }
        
        // Both colour paths step through their keyframes with exp5 easing and a duration picked
        // from 0.3 to 0.4 seconds.
        leftPath = new PathTween();
        leftPath.setDurationRange(0.3f, 0.4f);
        leftPath.setInterpolation(com.badlogic.gdx.math.Interpolation.exp5);
        
        rightPath = new PathTween();
        rightPath.setDurationRange(0.3f, 0.4f);
        rightPath.setInterpolation(com.badlogic.gdx.math.Interpolation.exp5);
        
        // The pulse swings the left sprite's scale between 0.7 and 1.1 over 1.3 to 1.5 seconds. It
        // is shared by this view and by every phase that getPhase creates.
        pulse = new FloatTween();
        pulse.setRange(0.7f, 1.1f);
        pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.linear);
        pulse.setDurationRange(1.3f, 1.5f);
        
        linkedState = null;
        transitions = new ElementState.Phase[ 4 ];
    }
    
    
    /**
     * Copies the tween values onto the sprites without advancing them; update and updateAll do the
     * advancing. While the pulse runs, the left sprite's scale is set to the pulse value and
     * baseScale follows it.
     */
    private void applyTweens() {
        
        if (!pulse.isPaused()) {
            leftSprite.setScale( pulse.getValue() );
            baseScale = leftSprite.getScaleX();
        }
        
        if (boosting) {
            
            float[] rgba = leftPath.getValues();
            // Only the path's RGB is used and the sprite's own alpha is kept, so alpha set
            // elsewhere survives the colour cycling.
            leftSprite.setColor(rgba[0], rgba[1], rgba[2], leftSprite.getColor().a);

            rgba = rightPath.getValues();
            rightSprite.setColor(rgba[0], rgba[1], rgba[2], rightSprite.getColor().a);
        }
    }
    
    
    @Override
    public void reset() {}
    
    
    @Override
    public void setElementType(byte newState) {
        
        // A random flip decides which of the two colours of each pair goes to the front sprite, so
        // side-by-side elements of the same type can differ.
        boolean flip = com.badlogic.gdx.math.MathUtils.randomBoolean();
        
        boosting = false;
            
        // Types 0 to 3 set fixed colours and type 10 starts colour cycling through all four pairs.
        // Any other value leaves the earlier colours in place, but the alphas below are still
        // reset.
        switch (newState) {
            case 0:
                if (flip) {
                    leftSprite.setPackedColor( GameConstants.colorPink );
                    rightSprite.setPackedColor( GameConstants.colorRed );
                } else {
                    leftSprite.setPackedColor( GameConstants.colorRed );
                    rightSprite.setPackedColor( GameConstants.colorPink );
                }
                shadow.setPackedColor(GameConstants.colorLightPink);
                break;
                
            case 1:
                
                if (flip) {
                    leftSprite.setPackedColor( GameConstants.colorGreen );
                    rightSprite.setPackedColor( GameConstants.colorLime );
                } else {
                    leftSprite.setPackedColor( GameConstants.colorLime ); 
                    rightSprite.setPackedColor( GameConstants.colorGreen );
                }
                shadow.setPackedColor(GameConstants.colorLightGreen);
                break;

            case 2:
                
                if (flip) {
                    leftSprite.setPackedColor( GameConstants.colorBlue );
                    rightSprite.setPackedColor( GameConstants.colorPurple );
                } else {
                    leftSprite.setPackedColor( GameConstants.colorPurple );
                    rightSprite.setPackedColor( GameConstants.colorBlue );
                }
                shadow.setPackedColor(GameConstants.colorLightBlue);
                break;

            case 3:
                
                if (flip) {
                    leftSprite.setPackedColor( GameConstants.colorOrange );
                    rightSprite.setPackedColor( GameConstants.colorYellow );
                } else {
                    leftSprite.setPackedColor( GameConstants.colorYellow );
                    rightSprite.setPackedColor( GameConstants.colorOrange );
                }
                shadow.setPackedColor(GameConstants.colorLightYellow);
                break;
                
            case 10:
                
                boosting = true;
                
                if (flip) {
                    leftPath.setKeyframes(
                        GameConstants.colorPinkArray,
                        GameConstants.colorGreenArray,
                        GameConstants.colorBlueArray,
                        GameConstants.colorOrangeArray
                    );
                    rightPath.setKeyframes(
                        GameConstants.colorRedArray,
                        GameConstants.colorLimeArray,
                        GameConstants.colorPurpleArray,
                        GameConstants.colorYellowArray
                    );
                } else {
                    leftPath.setKeyframes(
                        GameConstants.colorRedArray,
                        GameConstants.colorLimeArray,
                        GameConstants.colorPurpleArray,
                        GameConstants.colorYellowArray
                    );
                    rightPath.setKeyframes(
                        GameConstants.colorPinkArray,
                        GameConstants.colorGreenArray,
                        GameConstants.colorBlueArray,
                        GameConstants.colorOrangeArray
                    );
                }
                
                leftPath.setColor((com.badlogic.gdx.graphics.Color) null);
                rightPath.setColor((com.badlogic.gdx.graphics.Color) null);
                shadow.setPackedColor(GameConstants.colorWhite);
                break;
        }

        // The back sprite is drawn at 0.45 alpha and the shadow at 0.63, and a phase's setAlpha
        // keeps the same 0.63 ratio. applyTweens runs here so the pulse scale and path colours
        // show at once, without waiting for the next update.
        leftSprite.setAlpha(1f);
        rightSprite.setAlpha(0.45f);
        shadow.setAlpha(0.63f);
        applyTweens();
    }
    
    
    @Override
    public void setSpriteScale(float scale) {
        leftSprite.setScale(baseScale * scale);
        rightSprite.setScale(scale);
        plusSprite.setScale(scale);
        minusSprite.setScale(scale);
        shadow.setScale(scale);
    }
    
    
    @Override
    public void stopEmitting(boolean withLinked) {

        if (withLinked) {
            // Passing true down the chain stops every linked trail as well.
            if (linkedState != null)  linkedState.stopEmitting(true);
            
            // With only three states, this test is true only for RUNNING.
            if (state != FADING && state != IDLE) {                   // only a running trail is stopped
                for (byte b = 0;  b < trailEffect.getEmitters().size;  b++) {
                    // Turning off continuous emission lets particles already alive finish their
                    // lifetime, instead of cutting the trail off at once.
                    trailEffect.getEmitters().get(b).setContinuous(false);
                }
                state = FADING;
            }
            
        } else {
            // Unlike the withLinked branch, this enters FADING from any state, including IDLE. It
            // therefore relies on trailEffect having been set by an earlier start.
            for (byte b = 0;  b < trailEffect.getEmitters().size;  b++) {
                trailEffect.getEmitters().get(b).setContinuous(false);
            }
            state = FADING;
        }
    }
    
    
    @Override
    public ElementState.Phase getPhase(final byte state) {

        // Each state index gets its Phase built once, and later calls return the same object with
        // its rotation tween and progress kept.
        if (transitions[state] == null) {
            transitions[state] = new ElementState.Phase() {

                private FloatTween rotationTween;
                // The index is captured here, so play always uses the lane sprites for this
                // phase's index and not the current entity lane.
                private final byte phase = state;
                private float progress;

                @Override
                public int getPrice() {
                    // A fixed value of 30, whatever the index.
                    return 30;
                }

                @Override
                public void play(byte mode) {

                    // initState receives this view's element index together with the phase index.
                    initState(ElementView3.this.elementIndex, phase);

                    leftSprite = leftSprites[phase];
                    rightSprite = rightSprites[phase];
                    shadow = shadowSprites[phase];

                    // Sizes come from the last setScale value, so setScale must be called
                    // before play. For example, a progress of 0.5 gives a sprite size of 1 and
                    // a shadow scale of 1.9.
                    leftSprite.setSize(progress * 2f, progress * 2f);
                    leftSprite.setOriginCenter();
                    leftSprite.setScale(1f);
                    // setElementType calls applyTweens, so if the pulse is running it replaces the
                    // scale of 1 set above with the pulse value. baseScale is read only after this
                    // step for that reason.
                    setElementType(mode);

                    float shadowScale = progress * 3.8f;
                    shadow.setSize(shadowScale, shadowScale);
                    shadow.setOriginCenter();
                    shadow.setScale(1f);

                    if (rotationTween == null) {
                        // Made once per phase object and restarted from a random point on every
                        // play, so repeated plays do not start at the same angle.
                        rotationTween = createPulse();
                    }

                    rotationTween.restartRandom();
                    updateRotation();

                    baseScale = leftSprite.getScaleX();
                }

                @Override
                public void setScale(float p) {
                    progress = p;
                }

                @Override
                public int getIndex() {
                    return ElementView3.this.elementIndex;
                }

                @Override
                public void setX(float x) {
                    leftSprite.setCenterX(x);
                    shadow.setCenterX(x);
                }

                @Override
                public void updateAll() {

                    // This advances the outer view's shared pulse. update also advances that
                    // tween, so each of the two calls moves it forward.
                    if (!pulse.isPaused()) {
                        pulse.update();
                        leftSprite.setScale(pulse.getValue());
                        baseScale = leftSprite.getScaleX();
                    }
                    updateRotation();
                }

                @Override
                public void setY(float y) {
                    leftSprite.setCenterY(y);
                    shadow.setCenterY(y);
                }

                @Override
                void updateRotation() {

                    rotationTween.update();
                    float rotation = rotationTween.getValue();

                    leftSprite.setRotation(rotation);
                    shadow.setRotation(rotation);
                }

                @Override
                public void offset(float offset) {
                    // The current centre is rebuilt from the bottom edge plus half the height
                    // before the offset is added. For example, a y of 5, a height of 2 and an
                    // offset of 1 move the centre from 6 to 7.
                    float y = leftSprite.getY() + leftSprite.getHeight() / 2f + offset;
                    leftSprite.setCenterY(y);
                    shadow.setCenterY(y);
                }

                @Override
                public float getCenterX() {
                    // The centre is read from the shadow, which setX, setY and offset always keep
                    // centred together with the left sprite.
                    return shadow.getX() + shadow.getWidth() / 2f;
                }

                @Override
                public void setAlpha(float alpha) {
                    // For example, an alphaFactor of 1 and an alpha of 0.5 give the left sprite
                    // 0.5 and the shadow 0.315.
                    leftSprite.setAlpha(alphaFactor * alpha);
                    shadow.setAlpha(alphaFactor * alpha * 0.63f);
                }

                @Override
                public float getCenterY() {
                    return shadow.getY() + shadow.getHeight() / 2f;
                }

                @Override
                public void draw() {
                    // The shadow is drawn first so the left sprite sits on top of it. A phase
                    // never draws the right sprite or the polarity sign.
                    shadow.draw(com.weltavex.polarity.GameScreen.instance.batch);
                    leftSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
                }
            };
        }
        
        return transitions[state];
    }
    
    
    @Override
    public void setup() {
        
        // The target's lane selects which of the four sprite sets and sizes this entity uses.
        leftSprite = leftSprites[entity.target.lane];
        rightSprite = rightSprites[entity.target.lane];
        shadow = shadowSprites[entity.target.lane];
        
        // The main sprites are one diameter wide and the shadow is 3.8 radii wide. For example, a
        // radius of 1 gives sprites of size 2 and a shadow of size 3.8.
        leftSprite.setSize(entity.radius * 2f, entity.radius * 2f);
        leftSprite.setOriginCenter();
        leftSprite.setScale(1f);
        
        rightSprite.setSize(entity.radius * 2f, entity.radius * 2f);
        rightSprite.setOriginCenter();
        
        // The pulse is restarted before setElementType, because the applyTweens call inside setElementType
        // reads the pulse value.
        pulse.restartRandom();
        
        setElementType(entity.target.element);

        float shadowScale = entity.radius * 3.8f;
        shadow.setSize(shadowScale, shadowScale);
        shadow.setOriginCenter();
        shadow.setScale(1f);

        float symbolSize;
        // The polarity sign is sized per lane. For example, a radius of 1 gives 0.8 in lane 0,
        // 0.68 in lane 1 and 0.7 in any other lane.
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
        plusSprite.setScale(1f);
        
        minusSprite.setSize(symbolSize, symbolSize);
        minusSprite.setOriginCenter();
        minusSprite.setScale(1f);

        // setSpriteScale multiplies by baseScale, so it is captured here after setElementType has applied
        // the pulse.
        baseScale = leftSprite.getScaleX();

        // A linked state present at setup gets its trail started right away.
        if (linkedState != null)  start();
    }
    
    
    @Override
    public void update() {
        
        // Nothing advances while entity.state is 1: not the pulse, not the colour paths and not
        // the linked state.
        if (entity.state != 1) {
            
            // The pulse always advances here, while the paths advance only during colour cycling.
            // applyTweens then copies the new values to the sprites.
            pulse.update();
            
            if (boosting) {
                leftPath.update();
                rightPath.update();
            }

            applyTweens();
            
            if (linkedState != null) {
                linkedState.update();
                
                // A finished linked state is dropped here and also in place, so whichever runs
                // first clears it.
                if ( linkedState.isFinished() )  linkedState = null;
            }
        }
    }
    
    
    @Override
    public void place() {
        
        Vector2 position = entity.body.getPosition();
        // Box2D gives the rotation in radians, while Sprite.setRotation takes degrees.
        float rotation = (float)java.lang.Math.toDegrees( entity.body.getTransform().getRotation() );
        
        leftSprite.setCenter(position.x, position.y);
        leftSprite.setRotation(rotation);
        
        // the second sprite lags behind along the velocity, clamped to a small offset
        Vector2 velocity = entity.body.getLinearVelocity();
        // Each velocity component is divided by 10, clamped to the range -1..1 and multiplied by
        // 0.8, so the back sprite trails by at most 0.8 units per axis. For example, a velocity of
        // 25 gives 0.8 and a velocity of -5 gives -0.4.
        float xOffset = velocity.x / 10f;
        xOffset = xOffset > 1f ? 1f : xOffset < -1f ? -1f : xOffset;
        xOffset *= 0.8f;
        float yOffset = velocity.y / 10f;
        yOffset = yOffset > 1f ? 1f : yOffset < -1f ? -1f : yOffset;
        yOffset *= 0.8f;
        rightSprite.setCenter(position.x - xOffset, position.y - yOffset);
        rightSprite.setRotation(rotation);

        shadow.setCenter(position.x, position.y);
        shadow.setRotation(rotation);
        
        // Polarity 0 shows the minus sign and 1 shows the plus sign. Any other value shows no
        // sign, and draw uses the same rule.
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
        
        switch (state) {
            
            case RUNNING:
                // A running trail follows the body. A fading trail is no longer moved, so its last
                // particles stay where they were emitted.
                trailEffect.update( GameConstants.frameTime );
                trailEffect.setPosition(position.x, position.y);
                break;
                
            case FADING:
                // A fading trail advances at three times the frame time. Once trailEffect.isComplete()
                // returns true, the state drops back to IDLE, and only then can isFinished
                // report true and drawEffect stop drawing the trail.
                trailEffect.update( GameConstants.frameTime * 3f );
                if ( trailEffect.isComplete() ) {
                    state = IDLE;
                }
                break;
        }
        
        if (linkedState != null) {
            // The linked state is placed after this view's own sprites, and it is dropped once it
            // reports finished.
            linkedState.place();
            if ( linkedState.isFinished() )  linkedState = null;
        }
    }
    
    
    @Override
    public void deactivate() {
        
        // deactivate only sets the state to IDLE, so place and drawEffect stop touching the trail.
        state = IDLE;
        
        if (linkedState != null) {
            // The linked state is deactivated before its reference is cleared, so its own trail
            // goes back to IDLE as well.
            linkedState.deactivate();
            linkedState = null;
        }
    }
    
    
    @Override
    public void tryStart() {
        
        // The RUNNING state is excluded, so a FADING trail is restarted only while the element is
        // in view, and an IDLE one is always restarted. Any linked state is deactivated and
        // dropped first.
        if (state == IDLE || (isOnScreen() && state != RUNNING)) {   // idle, or in view and not emitting
            
            if (linkedState != null) {
                linkedState.deactivate();
                linkedState = null;
            }
            
            // start always ends in RUNNING, so an idle element restarts its trail here.
            start();
        }
    }
    
    
    @Override
    public void start() {

        // The target's element picks the trail. Types 0 to 3 use the single-emitter trail of the
        // lane, tinted with that type's colour, and type 10 uses the lane's four-emitter trail.
        // With any other value, trailEffect keeps its earlier reference and tint.
        switch (entity.target.element) {
            case 0:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first()
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorPinkRgb );
                // Continuous emission is switched back on here because stopEmitting switches it
                // off.
                trailEffect.getEmitters().first().setContinuous(true);
                break;
            case 1:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first()
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorGreenRgb );
                trailEffect.getEmitters().first().setContinuous(true);
                break;
            case 2:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first()
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorBlueRgb );
                trailEffect.getEmitters().first().setContinuous(true);
                break;
            case 3:
                trailEffect = trailEffects[entity.target.lane];
                trailEffect.getEmitters().first()
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorYellowRgb );
                trailEffect.getEmitters().first().setContinuous(true);
                break;
            case 10:
                trailEffect = multiTrailEffects[entity.target.lane];
                trailEffect.getEmitters().get(0)
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorPinkRgb );

                trailEffect.getEmitters().get(1)
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorGreenRgb );

                trailEffect.getEmitters().get(2)
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorBlueRgb );

                trailEffect.getEmitters().get(3)
                        .getTint().setColors( com.weltavex.polarity.GameConstants.colorYellowRgb );

                trailEffect.getEmitters().get(0).setContinuous(true);
                trailEffect.getEmitters().get(1).setContinuous(true);
                trailEffect.getEmitters().get(2).setContinuous(true);
                trailEffect.getEmitters().get(3).setContinuous(true);
                break;
        }
        
        // The trail is moved to the body before start, so its first particles appear at the entity
        // and not at the last position.
        trailEffect.setPosition( entity.body.getPosition().x, entity.body.getPosition().y );
        trailEffect.start();
        
        // The state is set last. From here on, place keeps the trail at the entity's position every
        // frame.
        state = RUNNING;
    }
    
    
    @Override
    public void pause() {
        pulse.setPaused(true);
        // baseScale is read after the pulse stops, so later setSpriteScale calls use the frozen
        // scale.
        baseScale = leftSprite.getScaleX();
        // Activating pauses the pulse, freezes baseScale at its current value and sends the
        // trail into FADING so it winds down.
        stopEmitting(false);
    }
    
    
    @Override
    public void resume() {
        pulse.setPaused(false);
        // Deactivating resumes the pulse and restarts the trail, which puts the state back to
        // RUNNING.
        start();
    }
    
    
    @Override
    public void drawEffect() {
        // The linked trail is drawn before this one, so it appears underneath.
        if (linkedState != null)  linkedState.drawEffect();
        
        // The trail is drawn in both RUNNING and FADING, so a fading trail stays visible until place
        // returns the state to IDLE.
        if (state != IDLE)  trailEffect.draw( com.weltavex.polarity.GameScreen.instance.batch );
    }
    
    
    @Override
    public void draw() {
        // The order sets the layers from bottom to top: the linked state, the lagging right
        // sprite, the shadow, the left sprite and then the polarity sign.
        if (linkedState != null)  linkedState.draw();
        
        rightSprite.draw( com.weltavex.polarity.GameScreen.instance.batch );
        shadow.draw( com.weltavex.polarity.GameScreen.instance.batch );
        leftSprite.draw( com.weltavex.polarity.GameScreen.instance.batch );
        
        switch (entity.target.polarity) {
            case 0:
                minusSprite.draw( com.weltavex.polarity.GameScreen.instance.batch );
                break;
            case 1:
                plusSprite.draw( com.weltavex.polarity.GameScreen.instance.batch );
                break;
            default:
                break;
        }
    }
    
    
    @Override
    public boolean isFinished() {
        
        boolean finished = true;
        
        if (linkedState != null) {
            // Finished requires both that the state is IDLE and that any linked state is
            // finished. Without a linked state, only the state decides.
            if (state != IDLE || !linkedState.isFinished()) {
                finished = false;
            }
        } else if (state != IDLE) {
            finished = false;
        }
        
        return finished;
    }
    
    
    @Override
    public boolean isOnScreen() {
        // Half the shadow's width serves as the element's half extent. On the right half of the
        // screen the left edge must be below screenWidth, and on the left half the right edge must
        // be above 0. For example, with a screenWidth of 20, a halfWidth of 10 and a shadow width
        // of 4, an x of 21 gives 19 < 20, which counts as on screen.
        float halfSize = shadow.getWidth() / 2;
        float x = entity.body.getPosition().x;
        return x >= GameConstants.halfWidth ? x - halfSize < GameConstants.screenWidth : halfSize + x > 0;
    }
}
