/*
 * Drives the game's whole life cycle as a libGDX ApplicationListener. create builds the batch and
 * loads the splash logos, then hands the rest of the setup to the render thread; render plays the
 * splash until it finishes, then runs one update pass and one draw pass per frame, each branching
 * on the GameFlow stage. The fields transitionState, timeScale and the fade fields form a small
 * state machine that turns each frame's delta time into GameConstants.frameTime; beginScaleIn,
 * startTransition, showLevel and pause change it. SplashScreen reaches the batch, camera, layerId
 * and bootstrap through the static instance.
 */
package com.weltavex.polarity;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.weltavex.polarity.effects.Action;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.EncouragementManager;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.Handler;
import com.weltavex.polarity.effects.HudCorners;
import com.weltavex.polarity.effects.MusicCrossfader;
import com.weltavex.polarity.effects.PumpingGame;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.Tag;
import com.weltavex.polarity.effects.TransitionManager;
import com.weltavex.polarity.effects.Updatable;
import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.PlayState;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endgame.ScreenshotOverlay;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.game.Tutorial;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.Localization;

/**
 * Application listener of the game.
 * Runs the splash sequence, then updates and renders all subsystems each
 * frame according to the stage of {@link GameFlow}, eases the game's time
 * scale and handles pause, resume and dispose.
 */
public class GameScreen implements ApplicationListener {
   public com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
   public ShapeRenderer shapeRenderer;
   public com.badlogic.gdx.graphics.OrthographicCamera camera;
   /**
    * Updated once, by SplashScreen, when the title animation is dismissed.
    */
   public Updatable bootstrap;
   public ScreenshotOverlay shareService;
   public Handler rewardedAds;
   public Action preloader;
   /**
    * While true, render does nothing at all, neither updating nor drawing.
    */
   public boolean paused;

   // Time-scale transition state
   private float fadeStartScale;
   /**
    * Amount added to fadeStartScale by the end of an ease, so the final scale is their sum.
    */
   private float fadeScaleDelta;
   private float transitionElapsed;
   private float transitionDuration;
   private float timeScale;
   private byte transitionState; // 0 = raw delta time, 1 = easing the time scale, 2 = steady time scale

   /**
    * Set by the constructor to the newest GameScreen; SplashScreen depends on it being set before
    * create runs.
    */
   public static GameScreen instance;
   /**
    * Scissor region id from ClipStack, pushed before every frame's drawing and reset after it.
    */
   int layerId;

   public GameScreen(ScreenshotOverlay shareService, Tag tag, Handler rewardedAds, Action preloader, Updatable bootstrap, ScreenHost host) {
      this.shareService = shareService;
      this.rewardedAds = rewardedAds;
      this.preloader = preloader;
      this.bootstrap = bootstrap;
      instance = this;
      this.paused = false;
      // The preloader runs here, before create and before any graphics setup.
      this.preloader.run();
   }

   @Override
   public void create() {
      paused = false;
      // Created before the posted setup because SplashScreen.render uses the batch to draw the
      // logos from the first frame.
      batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch(800);
      SplashScreen.load();

      // The remaining setup is posted to the render thread from a separate thread.
      new Thread(new Runnable() {
         @Override
         public void run() {
            // The helper thread only posts this block, so all of the setup below runs on the
            // render thread. Until it ends with SplashScreen.start, the splash stays in its
            // loading state, drawing the logos without advancing its timer past them.
            Gdx.app.postRunnable(new Runnable() {
               @Override
               public void run() {
                  Gdx.app.setLogLevel(3);
                  Gdx.input.setCatchBackKey(true);
                  Gdx.input.setCatchMenuKey(true);

                  GamePrefs.init();
                  GamePrefs.loadSoundEnabled();
                  GamePrefs.loadMusicEnabled();
                  GamePrefs.loadVibration();
                  GamePrefs.loadUseDeviceLanguage();
                  GamePrefs.loadHints();
                  // Screen metrics are read after the prefs and before the scissor region below,
                  // which needs GameConstants.screenWidth.
                  GameConstants.updateScreenMetrics();

                  camera = new com.badlogic.gdx.graphics.OrthographicCamera();
                  ClipStack.init(camera);
                  shapeRenderer = new ShapeRenderer();
                  // The region starts at the origin, spans the full screen width and is 15 units
                  // high.
                  layerId = ClipStack.addScissorRegion(0.0F, 0.0F, GameConstants.screenWidth, 15.0F);

                  Localization.init();
                  Label.loadFonts();

                  SoundManager.load();
                  MusicCrossfader.start();

                  HudCorners.createCorners();

                  InputManager.instance.init();
                  PanelFrame.init();

                  Tutorial.start();

                  PumpingGame.init();

                  Haptics.init();

                  GameFlow.initFlow();
                  GameWorld.INSTANCE.createWorld();
                  MagnetSystem.resetAll();
                  ScreenshotOverlay.init();
                  GameUi.initialize();

                  EncouragementManager.init();

                  TransitionManager.initialize();

                  rewardedAds.reset();

                  // The title stage of the splash calls updateTransition, so these start values
                  // give it raw delta time at normal speed.
                  transitionState = 0;
                  timeScale = 1.0F;

                  // Start splash sequence (now that systems are initialized)
                  SplashScreen.start();
               }
            });
         }
      }).start();
   }

   /** Starts the given level in stage 1 with a steady time scale. */
   public void startTransition(byte level) {
      MagnetSystem.resetLevel(level);
      GameFlow.setStage((byte) 1); // play
      MainMenuPanel.instance.clearSelection();
      MenuTouchHandler.instance.register();
      // A steady scale of 1 makes frameTime equal to the delta time from the first frame of play.
      transitionState = 2;
      timeScale = 1.0F;
      GameWorld.INSTANCE.reset();
   }

   /** Eases the time scale to target (at least 0) over duration seconds. */
   public void beginScaleIn(float target, float duration) {
      fadeStartScale = timeScale;
      // A negative target is treated as 0: from scale 1, a target of -0.5 gives a delta of -1 and
      // the ease ends at 0, while a target of 0.25 gives -0.75.
      fadeScaleDelta = target < 0.0F ? 0.0F - fadeStartScale : target - fadeStartScale;
      transitionElapsed = 0.0F;
      transitionDuration = duration;
      transitionState = 1;
   }

   @Override
   public void resize(int width, int height) {
      // Resizes that arrive before the splash finishes are ignored.
      if(SplashScreen.isFinished()) {
         ClipStack.resizeAll(width, height);
         return;
      }
   }

   /**
    * Main game loop: update and render all subsystems.
    * Delegates to GameFlow.current for stage-specific behavior.
    */
   @Override
   public void render() {
      if(this.paused) {
         ;
      } else if(!SplashScreen.isFinished()) {
         SplashScreen.render();
         if(SplashScreen.isFinished()) {
            // From the frame the splash finishes, updateTransition uses the smoothed delta with
            // the current time scale.
            transitionState = 2;
         }
      } else {
         // Runs first so every later update in this frame reads this frame's frameTime.
         updateTransition();

         MusicCrossfader.updateFade();

         Haptics.update();

         InputManager.instance.update();
         GameFlow.current.onUpdate();

         // Stage 0 only updates the menu, stage 3 steps the world and the menu, and every other
         // stage steps the world and the encouragements.
         switch(GameFlow.getStage()) {
         case 0:
            MainMenuPanel.instance.update();
            break;
         case 3:
            GameWorld.INSTANCE.step();
            MainMenuPanel.instance.update();
            break;
         default:
            GameWorld.INSTANCE.step();
            EncouragementManager.tick();
            break;
         }

         PanelFrame.update();
         Tutorial.update();

         PumpingGame.update();
         ScreenshotOverlay.update();

         TransitionManager.update();

         // Labels are laid out after every update and before any drawing.
         Label.relayoutAll();

         // Clear to dark purple background
         Gdx.gl.glClearColor(0.07F, 0.03F, 0.15F, 1.0F);
         Gdx.gl.glClear(16640);

         // The scissor is pushed before the batch begins and reset only after it ends, so all of
         // the drawing below is clipped to it.
         ClipStack.pushScissor(layerId);

         Haptics.beginDraw();
         instance.batch.setProjectionMatrix(camera.combined);
         instance.batch.begin();

         Haptics.draw();

         // Branches on the same stages as the update switch above.
         switch(GameFlow.getStage()) {
         case 0:
            MainMenuPanel.instance.draw();
            break;
         case 3:
            PlayState.instance.pauseGame();
            MainMenuPanel.instance.drawExcept(PlayState.instance);
            break;
         default:
            GameFlow.current.onExit();
            EncouragementManager.draw();
            GameWorld.INSTANCE.render();
            break;
         }

         PanelFrame.render();

         TransitionManager.render();

         ScreenshotOverlay.draw();

         InputManager.instance.draw();

         HudCorners.applyTint();

         instance.batch.end();

         ClipStack.resetScissor();
      }
   }

   /**
    * Switches to stage 3 with a time scale of 0 and shows the play state:
    * a positive level is started, otherwise the play state quits.
    */
   public void showLevel(byte lvl) {
      transitionState = 2;
      // With a steady scale of 0, frameTime stays 0 until a later call such as prepareScene's
      // beginScaleIn eases it back up.
      timeScale = 0.0F;
      GameFlow.resetFlow();

      // The stage is only set when it is not already 3.
      if(GameFlow.getStage() != 3) {
         GameFlow.setStage((byte) 3);
      }

      InputManager.instance.listener = null;

      MainMenuPanel.instance.setTarget(PlayState.instance, false);
      // A positive level starts its slide; 0 or a negative value, such as the -1 sent by pause,
      // quits the play state.
      if(lvl > 0) {
         SoundManager.pauseLooping();
         PlayState.instance.startSlide(lvl);
      } else {
         PlayState.instance.quit();
      }
   }

   /** Pause lifecycle: stops running systems and leaves the current stage. */
   @Override
   public void pause() {
      paused = true;
      // Before the splash finishes, pausing only sets the flag; resume behaves the same way.
      if(!SplashScreen.isFinished()) {
         return;
      }
      TransitionManager.cancel();
      SoundManager.pauseAll();
      MusicCrossfader.pause();
      Tutorial.stop();
      PumpingGame.cancel();
      transitionState = 2;
      timeScale = 1.0F;
      // Stages 1 to 3 go through showLevel(-1), stage 4 returns to stage 0 with the result screen
      // as the menu target, and any other stage keeps its stage.
      switch(GameFlow.getStage()) {
      case 1:
      case 2:
      case 3:
         showLevel((byte) -1);
         break;
      case 4:
         GameFlow.resetFlow();
         GameFlow.setStage((byte) 0);
         MainMenuPanel.instance.setTarget(ResultScreen.instance, true);
         break;
      }
      MainMenuPanel.instance.cancel();
   }

   /** Resume lifecycle: resumes the paused systems. */
   @Override
   public void resume() {
      paused = false;
      if(!SplashScreen.isFinished()) {
         return;
      }
      Localization.loadBundle();
      // Sounds stay paused while in stage 3.
      if(GameFlow.getStage() != 3) {
         SoundManager.resumeAll();
      }
      MusicCrossfader.resume();
      PanelFrame.dismiss(false);
      ScreenshotOverlay.cancel();
      MainMenuPanel.instance.activateTarget();
   }

   /** Dispose all graphics resources. */
   @Override
   public void dispose() {
      GameFlow.maybeLoadAssets();
      batch.dispose();
      shapeRenderer.dispose();
      GameWorld.INSTANCE.dispose();
      Haptics.dispose();
      SoundManager.dispose();
      Label.disposeAll();
      ScreenshotOverlay.disposeAssets();
      // disposeAssets checks for null, so calling it after the splash has already released its
      // textures does nothing further.
      SplashScreen.disposeAssets();
   }

   /** Updates the frame times from the delta time and the current time scale. */
   void updateTransition() {
      // State 0 scales the raw delta, state 1 advances an ease of the scale, and state 2 scales
      // the smoothed delta by a fixed scale; any other value leaves the frame times as they were.
      switch(transitionState) {
      case 0:
         GameConstants.targetFrameTime = Gdx.graphics.getRawDeltaTime();
         GameConstants.frameTime = GameConstants.targetFrameTime * timeScale;
         break;
      case 1:
         GameConstants.targetFrameTime = Gdx.graphics.getDeltaTime();
         transitionElapsed += GameConstants.targetFrameTime;
         // Once the elapsed time reaches the duration, the scale is set to exactly start plus
         // delta, so the ease never overshoots, and the state becomes steady.
         if(transitionElapsed >= transitionDuration) {
            timeScale = fadeStartScale + fadeScaleDelta;
            transitionState = 2;
         } else {
            // For example, easing from 0 to 1 over 1 second gives t = 0.5 after half a second, and
            // sineIn(0.5) is about 0.293, so the scale is about 0.29.
            float t = transitionElapsed / transitionDuration;
            timeScale = fadeStartScale + fadeScaleDelta * Interpolation.sineIn.apply(t);
         }
         // Sounds receive the new scale on every easing frame, but not in the other states.
         SoundManager.updateSounds(timeScale);
         GameConstants.frameTime = GameConstants.targetFrameTime * timeScale;
         break;
      case 2:
         GameConstants.targetFrameTime = Gdx.graphics.getDeltaTime();
         GameConstants.frameTime = GameConstants.targetFrameTime * timeScale;
         break;
      case -1:
      default:
         return;
      }
   }

   /**
    * Restores the saved stage and resumes sounds. Both the tutorial and the pumping game are asked
    * to start; the scale eases to 1 over one second only when neither of them reports starting.
    */
   public void prepareScene() {
      MenuTouchHandler.instance.register();
      GameFlow.restoreStage();

      SoundManager.resumeAll();

      boolean needsTutorial = Tutorial.tryBegin();
      boolean needsSceneTransition = PumpingGame.show();
      if(!needsTutorial && !needsSceneTransition) {
         beginScaleIn(1.0F, 1.0F);
      }

      MainMenuPanel.instance.clearSelection();
   }
}
