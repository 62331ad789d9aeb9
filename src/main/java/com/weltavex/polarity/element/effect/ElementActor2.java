/*
 * Renders one element entity as a pulsing sprite over a larger shadow, with an optional plus or
 * minus polarity sign and a particle trail, and hands out phase objects that reuse the same
 * sprites. The constructor preloads four sprite variants and two sets of four trail effects;
 * setup() then picks a variant from entity.target.lane and sizes the sprites from entity.radius.
 * Each frame, update() advances the scale pulse and, for element 10, the colour cycle, while
 * place() moves the sprites and trail to the physics body and advances the trail. The trail moves
 * through states 0, 1 and 2 via start(), stopEmitting() and completion in place(). Any linkedState
 * is updated, placed, drawn, stopped and checked for completion along with this one.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementActor2 extends ElementState {
   
   /**
    * The variant currently in use, picked from elementSprites and shadowSprites by setup() or
    * ActorPhase.play(). Every draw, place and scale call goes through these two fields, so they
    * must be assigned before any of those run.
    */
   com.badlogic.gdx.graphics.g2d.Sprite sprite;
   com.badlogic.gdx.graphics.g2d.Sprite shadowSprite;
   
   /**
    * Sprite scale after the latest pulse step or reset. setSpriteScale() multiplies its factor by
    * this value, so refreshing it after each scale change keeps the factor relative to the pulse.
    */
   float baseScale;

   private boolean charged;
   
   // 0 = no trail, 1 = trail following the element, 2 = trail fading out
   private byte state;
   /**
    * Variant index 0 to 3 that selects the trail effect in start(). It is set by reset() and
    * setup().
    */
   private byte savedLane;
   
   /**
    * The trail that was last started, taken from one of the two arrays below. It is null until
    * start() first runs.
    */
   private com.badlogic.gdx.graphics.g2d.ParticleEffect activeEffect;
   
   private PathTween colorRange;
   /**
    * Scale pulse between 0.93 and 1.12. updateVisuals() skips it while paused, but
    * ActorPhase.updateAll() applies it regardless.
    */
   FloatTween pulse;
   
   private com.badlogic.gdx.graphics.g2d.Sprite plusSprite;
   private com.badlogic.gdx.graphics.g2d.Sprite minusSprite;
   com.badlogic.gdx.graphics.g2d.Sprite[] elementSprites;
   com.badlogic.gdx.graphics.g2d.Sprite[] shadowSprites;      
   
   /**
    * Single-emitter trails per variant for types 0 to 3; start() picks one into activeEffect.
    */
   private com.badlogic.gdx.graphics.g2d.ParticleEffect[] trailEffects;
   /**
    * Four-emitter trails per variant for type 10; start() picks one into activeEffect.
    */
   private com.badlogic.gdx.graphics.g2d.ParticleEffect[] multiTrailEffects;
   
   /**
    * One lazily created ActorPhase per variant index, filled by getPhase().
    */
   private ElementState.Phase[] phases;
   
   /**
    * Builds everything up front, so later calls only choose among prepared objects. Every sprite
    * starts parked off screen at x = -screenWidth, y = -15 until it is placed.
    */
   ElementActor2(int elementIndex) {
      this.elementIndex = elementIndex;
      String prefix = "s" + elementIndex;  
      
      unlocked = new boolean[4];
      
      elementSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
      shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];         
      
      trailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];         
      state = 0;
      
      // Per variant, the trail emitter's size range is multiplied by a factor. Variant 0 uses
      // aspectScale alone, variant 3 uses 1.075 times it, and variants 1 and 2 use 1.15 times it.
      for (int n = 0; n < 4; n++) {
         elementSprites[n] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + n);            
         elementSprites[n].setPosition(-GameConstants.screenWidth, -15);
         shadowSprites[n] = SoundManager.ingameAtlas1.createSprite("eshadow" + n);
         shadowSprites[n].setPosition(-GameConstants.screenWidth, -15); 

         trailEffects[n] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
         trailEffects[n].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE"));                                 

         Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
         sprites.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + n));
         trailEffects[n].getEmitters().first().setSprites(sprites);
         
         float aspectScale;
         
         switch(n) {
            case 0:
               aspectScale = GameConstants.aspectScale;
               break;
            case 3:
               aspectScale = GameConstants.aspectScale * 1.075F;
               break;
            default:
               aspectScale = GameConstants.aspectScale * 1.15F;
               break;
         }
         
         // Only the X scale values are read and scaled, and they are then written to both X and Y,
         // so the Y scale ends up equal to the scaled X. With aspectScale 1 and a lowMin of 10,
         // variant 1 gives 11.5 on both axes.
         float lowMin = aspectScale * trailEffects[n].getEmitters().first().getXScale().getLowMin();
         float lowMax = aspectScale * trailEffects[n].getEmitters().first().getXScale().getLowMax();    
         float highMin = aspectScale * trailEffects[n].getEmitters().first().getXScale().getHighMin();
         float highMax = aspectScale * trailEffects[n].getEmitters().first().getXScale().getHighMax();

         trailEffects[n].getEmitters().first().getXScale().setLow(lowMin, lowMax);
         trailEffects[n].getEmitters().first().getXScale().setHigh(highMin, highMax);              

         trailEffects[n].getEmitters().first().getYScale().setLow(lowMin, lowMax);
         trailEffects[n].getEmitters().first().getYScale().setHigh(highMin, highMax);            
      }
      
      plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
      plusSprite.setPosition(-GameConstants.screenWidth, -15); 
      minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
      minusSprite.setPosition(-GameConstants.screenWidth, -15); 
      
      multiTrailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
      
      for (int n = 0; n < 4; n++) {
         multiTrailEffects[n] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
         // The multi-trail file must hold at least four emitters, since the inner loop reads
         // emitters 0 to 3. Each emitter gets the same trail sprite of variant n and is scaled by
         // aspectScale only.
         multiTrailEffects[n].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE_multi"));                                
            
         for (byte m = 0; m < 4; m++) {
            Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
            sprites.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + n));
            multiTrailEffects[n].getEmitters().get(m).setSprites(sprites);
            
            float lowMin = GameConstants.aspectScale * multiTrailEffects[n].getEmitters().get(m).getXScale().getLowMin();
            float lowMax = GameConstants.aspectScale * multiTrailEffects[n].getEmitters().get(m).getXScale().getLowMax();    
            float highMin = GameConstants.aspectScale * multiTrailEffects[n].getEmitters().get(m).getXScale().getHighMin();
            float highMax = GameConstants.aspectScale * multiTrailEffects[n].getEmitters().get(m).getXScale().getHighMax();
            
            multiTrailEffects[n].getEmitters().get(m).getXScale().setLow(lowMin, lowMax);
            multiTrailEffects[n].getEmitters().get(m).getXScale().setHigh(highMin, highMax);                     

            multiTrailEffects[n].getEmitters().get(m).getYScale().setLow(lowMin, lowMax);
            multiTrailEffects[n].getEmitters().get(m).getYScale().setHigh(highMin, highMax);     
         }
      }
      
      colorRange = new PathTween();
      colorRange.setDurationRange(0.3F, 0.4F);
      colorRange.setInterpolation(com.badlogic.gdx.math.Interpolation.sine);             
      colorRange.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray, GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
      
      pulse = new FloatTween();
      pulse.setDurationRange(0.5F, 0.8F);
      pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.exp5);
      pulse.setRange(0.93F, 1.12F);
      
      phases = new ElementState.Phase[4];
   }     
   
   /**
    * Applies the current pulse value as the sprite's scale and, for a charged element, the colour
    * cycle's RGB. It runs after each type change and on each update().
    */
   private void updateVisuals() {
      if (!pulse.isPaused()) {
         sprite.setScale(pulse.getValue());
      }
      
      if (charged) {
         // The fourth value is kept from sprite.getColor().a, so only the first three channels follow the
         // colour cycle.
         float[] rgb = colorRange.getValues(); 
         sprite.setColor(rgb[0], rgb[1], rgb[2], sprite.getColor().a); 
      }
   }
   
   /**
    * Keeps the variant index in savedLane while zeroing entity.target.lane. A later setup() reads
    * entity.target.lane again, so it picks variant 0 unless the lane is set anew.
    */
   @Override
   public void reset() {
      savedLane = entity.target.lane;
      // The visual index is zeroed only after being copied into savedLane.
      entity.target.lane = 0;
   }
   
   /**
    * For element types 0 to 3, picks one of two sprite colours at random and a fixed light shadow
    * colour. Type 10 turns on the colour cycle with a white shadow. Any other value leaves the
    * colours as they were but still clears charged.
    */
   @Override
   public void setElementType(byte type) {
      boolean isRandom = com.badlogic.gdx.math.MathUtils.randomBoolean();

      charged = false;
      switch(type) {      
         case 0:
            sprite.setPackedColor(isRandom ? GameConstants.colorPink : GameConstants.colorRed);
            shadowSprite.setPackedColor(GameConstants.colorLightPink);
            break;
         case 1:
            sprite.setPackedColor(isRandom ? GameConstants.colorGreen : GameConstants.colorLime);
            shadowSprite.setPackedColor(GameConstants.colorLightGreen);
            break;
         case 2:
            sprite.setPackedColor(isRandom ? GameConstants.colorBlue : GameConstants.colorPurple);
            shadowSprite.setPackedColor(GameConstants.colorLightBlue);
            break;
         case 3:
            sprite.setPackedColor(isRandom ? GameConstants.colorOrange : GameConstants.colorYellow);
            shadowSprite.setPackedColor(GameConstants.colorLightYellow);   
            break;   
         case 10:
            charged = true;
            colorRange.setColor((com.badlogic.gdx.graphics.Color)null);
            shadowSprite.setPackedColor(GameConstants.colorWhite); 
            break;        
      }  
      
      // Alpha is restored to full on each type change, which also undoes any earlier fade from
      // setAlpha().
      sprite.setAlpha(1);
      // 0.63 matches the shadow factor used in setAlpha().
      shadowSprite.setAlpha(0.63F);
      // Applies the current pulse scale and, for type 10, the cycle's current colour at once,
      // without waiting for the next update().
      updateVisuals();
   } 
   
   @Override
   public void setSpriteScale(float factor) {
      // Only the sprite's value is relative, to baseScale captured from sprite.getScaleX() after the last
      // update; the other sprites take the factor unchanged.
      sprite.setScale(baseScale * factor);
      // With baseScale 1.1 and a factor of 0.5, the sprite gets 0.55 while the shadow and both
      // signs get 0.5.
      plusSprite.setScale(factor);
      minusSprite.setScale(factor); 
      shadowSprite.setScale(factor);
   }
   
   @Override
   public void stopEmitting(boolean withLinked) {
      if (withLinked) {
         if (linkedState != null) {
            linkedState.stopEmitting(true);
         }           
         
         if (state != 2 && state != 0) {                              
            // Turning continuous off lets each emitter finish its current duration instead of
            // looping, so existing particles fade out rather than vanish.
            for (byte n = 0; n < activeEffect.getEmitters().size; n++) {
               activeEffect.getEmitters().get(n).setContinuous(false);
            }

            state = 2;
         }
      } else {
         for (byte n = 0; n < activeEffect.getEmitters().size; n++) {
            activeEffect.getEmitters().get(n).setContinuous(false);
         }

         state = 2;
      }
   }
   
   /**
    * Phase view over one sprite variant that writes into the outer sprite fields. play() switches
    * the outer sprite and shadowSprite to this phase's variant, so playing one phase changes what
    * the outer draw() and place() use.
    */
   private class ActorPhase extends ElementState.Phase {

      private float savedScale;
      private final byte phaseIndex;
      
      ActorPhase(byte phaseIndex) {
         this.phaseIndex = phaseIndex;
      }            
      
      /**
       * Selects this phase's variant, applies the colour type from mode and sizes the sprites from
       * savedScale: the sprite at 2x and the shadow at 3.8x, so a savedScale of 5 gives 10 and 19.
       */
      @Override
      public void play(byte mode) {
         initState(elementIndex, phaseIndex);

         sprite = elementSprites[phaseIndex];
         shadowSprite = shadowSprites[phaseIndex];
         
         setElementType(mode);
         // savedScale is 0 until setScale() is called, so setScale() should precede initState().
         sprite.setSize(savedScale * 2, savedScale * 2);
         sprite.setOriginCenter();
         // Scale is reset to 1 after setElementType() has applied the pulse value, so baseScale is
         // captured as 1.
         sprite.setScale(1.0F);
               
         float size = savedScale * 3.8F;
         shadowSprite.setSize(size, size);
         shadowSprite.setOriginCenter();
         shadowSprite.setScale(1.0F);
         
         baseScale = sprite.getScaleX();
      }
      
      @Override
      public void setScale(float size) {
         savedScale = size;
      }
           
      @Override
      public int getIndex() {
         return elementIndex;
      }

      @Override
      public int getPrice() {
         return 35;
      }
      
      @Override
      void updateRotation() {
         
      }
      
      @Override
      public void setX(float x) {
         sprite.setCenterX(x);
         shadowSprite.setCenterX(x);
      }
      
      @Override
      public void setY(float y) {
         sprite.setCenterY(y);
         shadowSprite.setCenterY(y);
      }
      
      @Override
      public float getCenterX() {     
         return shadowSprite.getX() + shadowSprite.getWidth() / 2;
      }

      @Override
      public float getCenterY() {
         return shadowSprite.getY() + shadowSprite.getHeight() / 2;
      }

      @Override
      public void offset(float height) {
         float y = sprite.getY() + sprite.getHeight() / 2 + height;
         sprite.setCenterY(y);
         shadowSprite.setCenterY(y);
      }

      @Override
      public void setAlpha(float alpha) {
         // Both alphas are multiplied by the phase's alphaFactor, and the shadow keeps its 0.63
         // ratio to the sprite.
         sprite.setAlpha(this.alphaFactor * alpha);
         shadowSprite.setAlpha(this.alphaFactor * alpha * 0.63F);
      }

      @Override
      public void draw() {
         // The shadow is drawn before the sprite so the sprite sits on top. The outer fields hold
         // whichever variant the last play() or setup() selected.
         ElementActor2.this.shadowSprite.draw(GameScreen.instance.batch);
         ElementActor2.this.sprite.draw(GameScreen.instance.batch);
      }

      @Override
      public void updateAll() {
         pulse.update();
         sprite.setScale(pulse.getValue());
         
         baseScale = sprite.getScaleX();
      }
   }

   @Override
   public ElementState.Phase getPhase(byte phaseIndex) {
      if (phases[phaseIndex] == null) {
         phases[phaseIndex] = new ActorPhase(phaseIndex);
      }  

      return phases[phaseIndex];
   }

   @Override
   public void setup() {
      // savedLane takes the variant of the lane chosen at launch; start() reads it too.
      savedLane = entity.target.lane;
      sprite = elementSprites[savedLane];
      shadowSprite = shadowSprites[savedLane];
      
      // The pulse is restarted before setElementType(), whose updateVisuals() uses the new value.
      // setScale(1.0F) below then overrides that scale until the next update().
      pulse.restartRandom();
      
      setElementType(entity.target.element);
      // Sizes scale from entity.radius: sprite 2x, shadow 3.8x, plus/minus 0.7x, so a size of 10
      // gives 20, 38 and 7.
      sprite.setSize(entity.radius * 2, entity.radius * 2);
      sprite.setOriginCenter();
      sprite.setScale(1.0F);
            
      float size = entity.radius * 3.8F;
      shadowSprite.setSize(size, size);
      shadowSprite.setOriginCenter();
      shadowSprite.setScale(1.0F);
     
      size = entity.radius * 0.7F;
      plusSprite.setSize(size, size);
      plusSprite.setOriginCenter();
      plusSprite.setScale(1.0F);
      minusSprite.setSize(size, size);
      minusSprite.setOriginCenter();
      minusSprite.setScale(1.0F);
                 
      // baseScale is therefore 1 after setup().
      baseScale = sprite.getScaleX();
      
      // The trail starts here only when a linked state exists; otherwise it waits for start(),
      // tryStart() or resume().
      if (linkedState  != null) {
         start();
      }
   }

   @Override
   public void update() { 
      if (entity.state != 1) {         
         pulse.update();
         
         if (charged) {
            colorRange.update();
         }
                       
         updateVisuals();
         
         // Captured after updateVisuals() so that setSpriteScale() scales relative to the pulsed
         // size.
         baseScale = sprite.getScaleX();
         
         if (linkedState != null) {
            linkedState.update();
            
            // A finished linked state is dropped both here and in place(), whichever runs first.
            if (linkedState.isFinished()) {
               linkedState = null;
            }
         }
      }        
   }

   @Override
   public void place() {      
      // The sprites, polarity sign and trail all follow the physics body's position on each call.
      com.badlogic.gdx.math.Vector2 localPosition = entity.body.getPosition();

      sprite.setCenter(localPosition.x, localPosition.y);
      shadowSprite.setCenter(localPosition.x, localPosition.y);
      
      // Polarity 0 places the minus sign and 1 the plus sign. Any other value places neither,
      // which matches draw().
      switch(entity.target.polarity) {       
         case 0:
            minusSprite.setCenter(localPosition.x, localPosition.y);
            break;
         case 1:
            plusSprite.setCenter(localPosition.x, localPosition.y);
            break;        
      }  
               
      switch(state) {
         case 1:
            // A following trail advances one frameTime and is then moved to the body.
            activeEffect.update(GameConstants.frameTime);
            activeEffect.setPosition(localPosition.x, localPosition.y);
            break;  
         case 2:
            // A fading trail advances three times as fast, and state drops back to 0 once
            // activeEffect.isComplete() is true.
            activeEffect.update(GameConstants.frameTime * 3);
            
            if (activeEffect.isComplete()) {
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

   @Override
   public void deactivate() {
      state = 0;
      
      if (linkedState  != null) {
         linkedState.deactivate();
         linkedState = null;
      }
   }

   @Override
   public void tryStart() {
      // Restarts the trail when it is idle, or when it is fading and isOnScreen() returns true; a
      // following trail (state 1) is never restarted here. Any linked state is reset and dropped
      // first.
      if (state == 0 || (isOnScreen() && state != 1)) {
         if (linkedState  != null) {
            linkedState.deactivate();
            linkedState = null;
         }
         
         start();
      }
   }

   /**
    * Chooses the variant's single-emitter trail tinted by element type 0 to 3, or for type 10 the
    * four-emitter trail with one tint per emitter. It switches emission back to continuous, which
    * undoes an earlier stopEmitting(). Any other element value reuses whichever effect was last
    * active.
    */
   @Override
   public void start() {      
      switch (entity.target.element) {      
         case 0:
            activeEffect = trailEffects[savedLane];
            activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
            activeEffect.getEmitters().first().setContinuous(true);
            break;
         case 1:
            activeEffect = trailEffects[savedLane];
            activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
            activeEffect.getEmitters().first().setContinuous(true);
            break;
         case 2:
            activeEffect = trailEffects[savedLane];
            activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
            activeEffect.getEmitters().first().setContinuous(true);
            break;
         case 3:
            activeEffect = trailEffects[savedLane];
            activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
            activeEffect.getEmitters().first().setContinuous(true);
            break;   
         case 10:
            activeEffect = multiTrailEffects[savedLane];
            activeEffect.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
            activeEffect.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
            activeEffect.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
            activeEffect.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
            activeEffect.getEmitters().get(0).setContinuous(true);
            activeEffect.getEmitters().get(1).setContinuous(true);
            activeEffect.getEmitters().get(2).setContinuous(true);
            activeEffect.getEmitters().get(3).setContinuous(true);
            break;  
      }

      activeEffect.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
      // The effect is placed at the current center before start(), so the trail begins at the element.
      activeEffect.start();
      // State 1 makes place() advance the effect and move it with the body each frame.
      state = 1;
   }

   @Override
   public void pause() {
      pulse.setPaused(true);
      baseScale = sprite.getScaleX();
      
      stopEmitting(false);
   }

   @Override
   public void resume() {
      pulse.setPaused(false);
      start();
   }

   @Override
   public void drawEffect() {
      if (linkedState != null) {
         linkedState.drawEffect();
      }
      
      if (state != 0) {
         activeEffect.draw(GameScreen.instance.batch);
      }
   }

   @Override
   public void draw() {
      if (linkedState != null) {
         linkedState.draw();
      }
      
      shadowSprite.draw(GameScreen.instance.batch);
      sprite.draw(GameScreen.instance.batch);
      
      switch(entity.target.polarity) {       
         case 0:
            minusSprite.draw(GameScreen.instance.batch);
            break;
         case 1:
            plusSprite.draw(GameScreen.instance.batch);
            break;        
      }  
   }

   @Override
   public boolean isFinished() {
      if (linkedState  != null) {
         return state == 0 && linkedState.isFinished();
      }
      
      return state == 0;
   }

   @Override
   public boolean isOnScreen() {
      float halfWidth = shadowSprite.getWidth() / 2;
      float centerX = entity.body.getPosition().x;
      
      if (centerX >= GameConstants.halfWidth) {
         return centerX - halfWidth < GameConstants.screenWidth;
      }
      
      return halfWidth + centerX > 0;
   }
}
