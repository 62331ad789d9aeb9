package com.weltavex.polarity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.HudCorners;
import com.weltavex.polarity.effects.MusicCrossfader;
import com.weltavex.polarity.endgame.TitleAnimation;

/**
 * Static splash sequence: load() prepares the logos, start() allows the switch to the title
 * animation, and state 2 marks the end.
 */
class SplashScreen {
   private static byte state;           // -1 = loading, 0 = logos, 1 = title animation, 2 = finished
   private static float splashTimer;    // elapsed time for splash logo display
   private static Texture publisherTexture;
   private static Texture developerTexture;
   private static Sprite publisherLogo;
   private static Sprite developerLogo;

   static void load() {
      state = -1;

      publisherTexture = new Texture("logo_publisher.png");
      publisherTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      developerTexture = new Texture("logo_developer.png");
      developerTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

      publisherLogo = new Sprite(publisherTexture);
      developerLogo = new Sprite(developerTexture);
      // Each height is its width divided by the getWidth()/getHeight() ratio, so each logo keeps that ratio. For
      // example, a ratio of 2 on a 1000-wide screen gives 600 by 300.
      float ar1 = publisherLogo.getWidth() / publisherLogo.getHeight();
      float ar2 = developerLogo.getWidth() / developerLogo.getHeight();
      float w = Gdx.graphics.getWidth();
      float h = Gdx.graphics.getHeight();
      // Publisher logo: 60% screen width, y=0.7 of screen height
      float logoWidth1 = w * 0.6F;
      float logoHeight1 = logoWidth1 / ar1;
      // Developer logo: 60% screen width, y=0.3 of screen height
      float logoWidth2 = w * 0.6F;
      float logoHeight2 = logoWidth2 / ar2;

      publisherLogo.setSize(logoWidth1, logoHeight1);
      developerLogo.setSize(logoWidth2, logoHeight2);
      publisherLogo.setCenter(w / 2.0F, h * 0.7F);
      developerLogo.setCenter(w / 2.0F, h * 0.3F);
      publisherLogo.setColor(0.0F, 1.0F, 0.6F, 1.0F);
      developerLogo.setColor(0.0F, 1.0F, 0.6F, 1.0F);
      splashTimer = 0.0F;
   }

   /**
    * Renders the splash sequence:
    *   states -1 and 0: the two logos; 3 seconds after start() the title animation begins
    *   state 1: the title animation, until it is done
    *   state 2: nothing, the sequence is finished
    */
   static void render() {
      switch(state) {
      case -1:
      case 0:
         // The timer runs from load(), including state -1. If 3 seconds have already passed when
         // start() is called, the title animation begins on the next frame.
         splashTimer += Gdx.graphics.getDeltaTime();
         // The state check keeps the title animation from starting before start() has been called.
         if (splashTimer >= 3.0F && state == 0) {
            TitleAnimation.show();
            MusicCrossfader.resume();
            state = 1;
         }

         Gdx.gl.glClearColor(27.0F / 255.0F, 27.0F / 255.0F, 35.0F / 255.0F, 1.0F);
         Gdx.gl.glClear(16640);

         GameScreen.instance.batch.begin();
         publisherLogo.draw(GameScreen.instance.batch);
         developerLogo.draw(GameScreen.instance.batch);
         GameScreen.instance.batch.end();
         break;

      case 1:
         GameScreen.instance.updateTransition();
         Haptics.update();
         TitleAnimation.step();
         if (TitleAnimation.isDismissed()) {
            // The textures are freed once the title animation is done. The logos are only drawn in
            // states -1 and 0, so they are not used again.
            disposeAssets();
            GameScreen.instance.bootstrap.update();
            com.weltavex.polarity.magnet.GameScreen.instance.enter(true, false);
            state = 2;
         }

         Gdx.gl.glClearColor(0.07F, 0.03F, 0.15F, 1.0F);
         Gdx.gl.glClear(16640);
         ClipStack.pushScissor(GameScreen.instance.layerId);
         Haptics.beginDraw();
         GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
         GameScreen.instance.batch.begin();
         Haptics.draw();
         TitleAnimation.draw();
         HudCorners.applyTint();
         GameScreen.instance.batch.end();
         ClipStack.resetScissor();
         break;

      default:
         break;
      }
   }

   /** Start the logo splash sequence */
   static void start() {
      state = 0;
   }

   /** Check if splash sequence is complete (title animation dismissed) */
   static boolean isFinished() {
      return state >= 2;
   }

   /** Dispose splash screen assets */
   static void disposeAssets() {
      if (publisherTexture != null) {
         publisherTexture.dispose();
         publisherTexture = null;
      }
      if (developerTexture != null) {
         developerTexture.dispose();
         developerTexture = null;
      }
      publisherLogo = null;
      developerLogo = null;
   }
}
