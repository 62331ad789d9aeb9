package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementActor2 extends ElementState {
   
   com.badlogic.gdx.graphics.g2d.Sprite sprite;
   com.badlogic.gdx.graphics.g2d.Sprite shadowSprite;
   
   float baseY;

   private boolean charged;
   
   // 0 = no trail, 1 = trail following the element, 2 = trail fading out
   private byte state;
   private byte elementIndex2;
   
   private com.badlogic.gdx.graphics.g2d.ParticleEffect activeEffect;
   
   private PathTween colorRange;
   FloatTween pulse;
   
   private com.badlogic.gdx.graphics.g2d.Sprite plusSprite;
   private com.badlogic.gdx.graphics.g2d.Sprite minusSprite;
   com.badlogic.gdx.graphics.g2d.Sprite[] elementSprites;
   com.badlogic.gdx.graphics.g2d.Sprite[] shadowSprites;      
   
   private com.badlogic.gdx.graphics.g2d.ParticleEffect[] trailEffects;
   private com.badlogic.gdx.graphics.g2d.ParticleEffect[] multiTrailEffects;
   
   private ElementState.Phase[] listeners;
   
   ElementActor2(int elementIndex) {
      this.elementIndex = elementIndex;
      String prefix = "s" + elementIndex;  
      
      unlocked = new boolean[4];
      
      elementSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
      shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];         
      
      trailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];         
      state = 0;
      
      for (int n = 0; n < 4; n++) {
         elementSprites[n] = SoundManager.SpriteLoader.loadSprite(prefix + "e" + n);            
         elementSprites[n].b(-GameConstants.screenWidth, -15);
         shadowSprites[n] = SoundManager.SpriteLoader.loadSprite("eshadow" + n);
         shadowSprites[n].b(-GameConstants.screenWidth, -15); 

         trailEffects[n] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
         trailEffects[n].a(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE"));                                 

         Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
         sprites.add(SoundManager.SpriteLoader.loadSprite(prefix + "trail" + n));
         ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).setSprites(sprites);
         
         float aspectScale;
         
         // Trail emitter sizes get a per-index factor: with aspectScale 2, index 0 gives 2, index
         // 3 gives 2.15, indices 1 and 2 give 2.3.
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
         
         float minX = aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().b();
         float minY = aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().c();    
         float maxX = aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().e();
         float maxY = aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().f();

         ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().a(minX, minY);
         ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).e().b(maxX, maxY);              

         ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).f().a(minX, minY);
         ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)trailEffects[n].getEmitters().c()).f().b(maxX, maxY);            
      }
      
      plusSprite = SoundManager.SpriteLoader.loadSprite("plus");
      plusSprite.b(-GameConstants.screenWidth, -15); 
      minusSprite = SoundManager.SpriteLoader.loadSprite("minus");
      minusSprite.b(-GameConstants.screenWidth, -15); 
      
      multiTrailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
      
      for (int n = 0; n < 4; n++) {
         multiTrailEffects[n] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
         multiTrailEffects[n].a(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE_multi"));                                
            
         // The multi trail needs at least four emitters; start() colours emitters 0-3 separately,
         // but all share trail sprite n.
         for (byte m = 0; m < 4; m++) {
            Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
            sprites.add(SoundManager.SpriteLoader.loadSprite(prefix + "trail" + n));
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).setSprites(sprites);
            
            float minX = GameConstants.aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().b();
            float minY = GameConstants.aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().c();    
            float maxX = GameConstants.aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().e();
            float maxY = GameConstants.aspectScale * ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().f();
            
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().a(minX, minY);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).e().b(maxX, maxY);                     

            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).f().a(minX, minY);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)multiTrailEffects[n].getEmitters().a(m)).f().b(maxX, maxY);     
         }
      }
      
      colorRange = new PathTween();
      colorRange.setDurationRange(0.3F, 0.4F);
      colorRange.setInterpolation(com.badlogic.gdx.math.Interpolation.v);             
      // Charged colour cycles through red, lime, purple and yellow.
      colorRange.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray, GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
      
      pulse = new FloatTween();
      pulse.setDurationRange(0.5F, 0.8F);
      pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.B);
      // Pulse swings between 0.93 and 1.12.
      pulse.setRange(0.93F, 1.12F);
      
      listeners = new ElementState.Phase[4];
   }     
   
   private void updateVisuals() {
      // While paused the pulse value is not applied, leaving the last value in place.
      if (!pulse.isPaused()) {
         sprite.k(pulse.getValue());
      }
      
      if (charged) {
         // The fourth value is kept from sprite.l().L, so only the first three channels follow the
         // colour cycle.
         float[] rgb = colorRange.getValues(); 
         sprite.b(rgb[0], rgb[1], rgb[2], sprite.l().L); 
      }
   }
   
   @Override
   public void saveState() {
      elementIndex2 = entity.visual.index;
      // The visual index is zeroed only after being copied into elementIndex2.
      entity.visual.index = 0;
   }
   
   @Override
   public void applyMode(byte type) {
      boolean isRandom = com.badlogic.gdx.math.MathUtils.randomBoolean();

      // Any type other than 0-3 or 10 leaves both colours as they were but still clears charged.
      charged = false;
      switch(type) {      
         case 0:
            sprite.h(isRandom ? GameConstants.colorPink : GameConstants.colorRed);
            shadowSprite.h(GameConstants.colorLightPink);
            break;
         case 1:
            sprite.h(isRandom ? GameConstants.colorGreen : GameConstants.colorLime);
            shadowSprite.h(GameConstants.colorLightGreen);
            break;
         case 2:
            sprite.h(isRandom ? GameConstants.colorBlue : GameConstants.colorPurple);
            shadowSprite.h(GameConstants.colorLightBlue);
            break;
         case 3:
            sprite.h(isRandom ? GameConstants.colorOrange : GameConstants.colorYellow);
            shadowSprite.h(GameConstants.colorLightYellow);   
            break;   
         case 10:
            // Charged elements take their colour from colorRange each update instead of a fixed
            // colour.
            charged = true;
            colorRange.setColor((com.badlogic.gdx.graphics.b)null);
            shadowSprite.h(GameConstants.colorWhite); 
            break;        
      }  
      
      sprite.g(1);
      // 0.63 matches the shadow factor used in applyScale().
      shadowSprite.g(0.63F);
      updateVisuals();
   } 
   
   @Override
   public void advance(float factor) {
      // Only the sprite's value is relative, to baseY captured from sprite.j() after the last
      // update; the other sprites take the factor unchanged.
      sprite.k(baseY * factor);
      plusSprite.k(factor);
      minusSprite.k(factor); 
      shadowSprite.k(factor);
   }
   
   @Override
   public void setActive(boolean isActive) {
      if (isActive) {
         if (linkedState != null) {
            linkedState.setActive(true);
         }           
         
         // Only a following trail (state 1) is switched to fading; idle and already-fading trails
         // are left alone.
         if (state != 2 && state != 0) {                              
            for (byte n = 0; n < activeEffect.getEmitters().size; n++) {
               ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(n)).a(false);
            }

            state = 2;
         }
      } else {
         // Reads activeEffect unconditionally, so start() must have run at least once before this
         // branch or pause().
         for (byte n = 0; n < activeEffect.getEmitters().size; n++) {
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(n)).a(false);
         }

         state = 2;
      }
   }
   
   private class ActorPhase extends ElementState.Phase {

      private float savedScale;
      private final byte phaseIndex;
      
      ActorPhase(byte phaseIndex) {
         this.phaseIndex = phaseIndex;
      }            
      
      @Override
      public void initState(byte mode) {
         // initState() reassigns the outer sprite and shadowSprite, so the most recently
         // initialised phase owns what the actor draws.
         initState(elementIndex, phaseIndex);

         sprite = elementSprites[phaseIndex];
         shadowSprite = shadowSprites[phaseIndex];
         
         applyMode(mode);
         // savedScale is 0 until saveScale() is called, so saveScale() should precede initState().
         sprite.a(savedScale * 2, savedScale * 2);
         sprite.a();
         sprite.k(1.0F);
               
         float size = savedScale * 3.8F;
         shadowSprite.a(size, size);
         shadowSprite.a();
         shadowSprite.k(1.0F);
         
         baseY = sprite.j();
      }
      
      @Override
      public void saveScale(float size) {
         savedScale = size;
      }
           
      @Override
      public int getIndex() {
         return elementIndex;
      }

      @Override
      public int getFrames() {
         return 35;
      }
      
      @Override
      void render() {
         
      }
      
      @Override
      public void setX(float x) {
         sprite.c(x);
         shadowSprite.c(x);
      }
      
      @Override
      public void setY(float y) {
         sprite.d(y);
         shadowSprite.d(y);
      }
      
      @Override
      public float getCenterX() {     
         return shadowSprite.d() + shadowSprite.f() / 2;
      }

      @Override
      public float getCenterY() {
         return shadowSprite.e() + shadowSprite.g() / 2;
      }

      @Override
      public void placeAbove(float height) {
         float y = sprite.e() + sprite.g() / 2 + height;
         sprite.d(y);
         shadowSprite.d(y);
      }

      @Override
      public void applyScale(float scale) {
         sprite.g(this.scale * scale);
         shadowSprite.g(this.scale * scale * 0.63F);
      }

      @Override
      public void applyTint() {
         ElementActor2.this.shadowSprite.a(GameScreen.instance.batch);
         ElementActor2.this.sprite.a(GameScreen.instance.batch);
      }

      @Override
      public void update() {
         pulse.update();
         sprite.k(pulse.getValue());
         
         baseY = sprite.j();
      }
   }

   @Override
   public ElementState.Phase getListener(byte phaseIndex) {
      // Phases are created lazily and reused per index; only indices 0-3 fit the array.
      if (listeners[phaseIndex] == null) {
         listeners[phaseIndex] = new ActorPhase(phaseIndex);
      }  

      return listeners[phaseIndex];
   }

   @Override
   public void activate() {
      // Relies on elementIndex2 stored by saveState(), which must run before activate() and
      // start().
      sprite = elementSprites[elementIndex2];
      shadowSprite = shadowSprites[elementIndex2];
      
      pulse.restartRandom();
      
      applyMode(entity.visual.color);
      // Sizes scale from entity.size: sprite 2x, shadow 3.8x, plus/minus 0.7x, so a size of 10
      // gives 20, 38 and 7.
      sprite.a(entity.size * 2, entity.size * 2);
      sprite.a();
      sprite.k(1.0F);
            
      float size = entity.size * 3.8F;
      shadowSprite.a(size, size);
      shadowSprite.a();
      shadowSprite.k(1.0F);
     
      size = entity.size * 0.7F;
      plusSprite.a(size, size);
      plusSprite.a();
      plusSprite.k(1.0F);
      minusSprite.a(size, size);
      minusSprite.a();
      minusSprite.k(1.0F);
                 
      baseY = sprite.j();
      
      // The trail starts here only when a linked state exists; otherwise it waits for start(),
      // refresh() or resume().
      if (linkedState  != null) {
         start();
      }
   }

   @Override
   public void update() { 
      // Stage 1 freezes pulse, colour cycling and the linked state.
      if (entity.stage != 1) {         
         pulse.update();
         
         if (charged) {
            colorRange.update();
         }
                       
         updateVisuals();
         
         baseY = sprite.j();
         
         if (linkedState != null) {
            linkedState.update();
            
            // A finished linked state is dropped both here and in render(), whichever runs first.
            if (linkedState.isFinished()) {
               linkedState = null;
            }
         }
      }        
   }

   @Override
   public void render() {      
      com.badlogic.gdx.math.Vector2 localPosition = entity.transform.getCenter();

      sprite.c(localPosition.x, localPosition.y);
      shadowSprite.c(localPosition.x, localPosition.y);
      
      switch(entity.visual.shape) {       
         case 0:
            minusSprite.c(localPosition.x, localPosition.y);
            break;
         case 1:
            plusSprite.c(localPosition.x, localPosition.y);
            break;        
      }  
               
      switch(state) {
         case 1:
            activeEffect.a(GameConstants.frameTime);
            activeEffect.a(localPosition.x, localPosition.y);
            break;  
         case 2:
            // A fading trail advances three times as fast, and state drops back to 0 once
            // activeEffect.b() is true.
            activeEffect.a(GameConstants.frameTime * 3);
            
            if (activeEffect.b()) {
               state = 0;
            }

            break;     
      }

      if (linkedState != null) {
         linkedState.render();
         
         if (linkedState.isFinished()) {
            linkedState = null;
         }
      }
   }

   @Override
   public void reset() {
      // Drops the trail immediately with no fade-out.
      state = 0;
      
      if (linkedState  != null) {
         linkedState.reset();
         linkedState = null;
      }
   }

   @Override
   public void refresh() {
      // Restarts the trail when it is idle, or when it is fading and isOffscreen() returns true; a
      // following trail (state 1) is never restarted here. Any linked state is reset and dropped
      // first.
      if (state == 0 || (isOffscreen() && state != 1)) {
         if (linkedState  != null) {
            linkedState.reset();
            linkedState = null;
         }
         
         start();
      }
   }

   @Override
   public void start() {      
      // Colours 0-3 light the first emitter of the single trail; colour 10 lights all four
      // emitters of the multi trail, one colour each.
      switch (entity.visual.color) {      
         case 0:
            activeEffect = trailEffects[elementIndex2];
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).g().a(GameConstants.colorPinkRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).a(true);
            break;
         case 1:
            activeEffect = trailEffects[elementIndex2];
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).g().a(GameConstants.colorGreenRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).a(true);
            break;
         case 2:
            activeEffect = trailEffects[elementIndex2];
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).g().a(GameConstants.colorBlueRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).a(true);
            break;
         case 3:
            activeEffect = trailEffects[elementIndex2];
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).g().a(GameConstants.colorYellowRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().c()).a(true);
            break;   
         case 10:
            activeEffect = multiTrailEffects[elementIndex2];
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(0)).g().a(GameConstants.colorPinkRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(1)).g().a(GameConstants.colorGreenRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(2)).g().a(GameConstants.colorBlueRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(3)).g().a(GameConstants.colorYellowRgb);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(0)).a(true);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(1)).a(true);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(2)).a(true);
            ((com.badlogic.gdx.graphics.g2d.ParticleEmitter)activeEffect.getEmitters().a(3)).a(true);
            break;  
      }

      activeEffect.a(entity.transform.getCenter().x, entity.transform.getCenter().y);
      // The effect is placed at the current center before a(), so the trail begins at the element.
      activeEffect.a();
      state = 1;
   }

   @Override
   public void pause() {
      pulse.setPaused(true);
      baseY = sprite.j();
      
      setActive(false);
   }

   @Override
   public void resume() {
      pulse.setPaused(false);
      // Restarts the trail even if it had not finished fading, replacing any fade in progress.
      start();
   }

   @Override
   public void drawEffects() {
      if (linkedState != null) {
         linkedState.drawEffects();
      }
      
      // An idle trail is not drawn, though activeEffect may still point at the last one.
      if (state != 0) {
         activeEffect.a(GameScreen.instance.batch);
      }
   }

   @Override
   public void drawSprites() {
      if (linkedState != null) {
         linkedState.drawSprites();
      }
      
      shadowSprite.a(GameScreen.instance.batch);
      sprite.a(GameScreen.instance.batch);
      
      // Shape 0 draws the minus sprite, shape 1 the plus sprite, any other shape neither.
      switch(entity.visual.shape) {       
         case 0:
            minusSprite.a(GameScreen.instance.batch);
            break;
         case 1:
            plusSprite.a(GameScreen.instance.batch);
            break;        
      }  
   }

   @Override
   public boolean isFinished() {
      if (linkedState  != null) {
         // Finished only when the trail is idle and any linked state has also finished.
         return state == 0 && linkedState.isFinished();
      }
      
      return state == 0;
   }

   @Override
   public boolean isOffscreen() {
      float halfWidth = shadowSprite.f() / 2;
      float centerX = entity.transform.getCenter().x;
      
      if (centerX >= GameConstants.halfWidth) {
         return centerX - halfWidth < GameConstants.screenWidth;
      }
      
      return halfWidth + centerX > 0;
   }
}
