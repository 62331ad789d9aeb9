/*
 * Holds the registered game modes and the current one, and drives a shared static stage machine.
 * initFlow registers two modes and builds the HUD and score pools. setStage and restoreStage move
 * between stages and clear the done latch. checkDone and updateFlow poll the current mode's HUD
 * and particle pool; once updateFlow sees the round done, it resets the mode and sends the main
 * menu to the result screen.
 */
package com.weltavex.polarity.state;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.PumpingGame;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.magnet.MenuPanel;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.timerush.TimeRushMode;

public abstract class GameFlow
{
	/**
	 * Registered modes. Each mode's position here equals the index it was given in initFlow, and
	 * buildBoard walks them in this order.
	 */
	public static Array<GameFlow> states;
	public static GameFlow current;

	public ParamSet params;
	protected Timing ticker;
	public Phase phase;
	protected HudRenderer hud;
	public ParticlePool particles;

	public MenuPanel board;
	public int count;
	public long playCount;
	public String label;
	public boolean active;

	public LocalText meter;
	/**
	 * stage is the active stage. previousStage holds only the stage before the last setStage, so
	 * restoreStage can undo a single step.
	 */
	private static byte stage, previousStage;
	/**
	 * Latch set by checkDone and updateFlow and cleared by setStage and restoreStage; initFlow
	 * starts it as true.
	 */
	private static boolean done;
	public static byte getStage()
	{
		return GameFlow.stage;
	}

	/**
	 * Each board's page index is the size of panels just before that board is added, so it
	 * matches its position in panels. current must be set.
	 */
	public static MenuPanel buildBoard(Array<MenuPanel> panels, Array<MagnetBase> buttons)
	{
		MagnetBase button;
		MenuPanel board;
		byte state;

		for(state = 0; state < GameFlow.states.size; state++)
		{
			board = GameFlow.states.get(state).board;
			board.reset();
			board.setPageIndex(panels.size);
			panels.add(board);
			// One indicator per board, so buttons grows in step with panels.
			button = board.createIndicator();
			buttons.add(button);
		}
		return GameFlow.current.board;
	}

	public static void setStage(byte stage)
	{
		// Saved before overwriting so restoreStage can return here.
		GameFlow.previousStage = GameFlow.stage;
		GameFlow.stage = stage;
		GameFlow.done = false;
		switch(GameFlow.stage)
		{
		// Stage 0 starts the game screen's scale-in and stage 4 restarts the timer used by
		// updateFlow; other values are only recorded.
		case 0:
			GameScreen.instance.beginScaleIn(1.0F, 0.0F);
			break;
		case 4:
			GameFlow.timer = 0.0F;
			break;
		}
	}

	public static boolean checkDone()
	{
		if(!GameFlow.done)
		{
			if(GameFlow.current.hud.isComplete() && GameFlow.current.particles.isDone())
			{
				// setStage clears done, so the latch must be set after it; in the other order
				// checkDone would keep returning false and enter stage 1 again on the next call.
				GameFlow.setStage((byte)1);
				GameFlow.done = true;
			}
			return GameFlow.done;
		}
		else
		{
			return true;
		}
	}

	/**
	 * PumpingGame.checkProgress runs only when ParticlePool.frameCount is positive, and the
	 * counter is zeroed afterwards, so a second reset with no new frames skips it.
	 */
	public static void resetFlow()
	{
		MagnetSystem.endGame();
		GameFlow.current.onEnter();
		if(ParticlePool.frameCount > 0L)
		{
			PumpingGame.checkProgress();
		}
		ParticlePool.frameCount = 0L;
	}

	/**
	 * Only a negative playCount on the current mode saves the endless mode's screen; zero and
	 * positive counts do nothing.
	 */
	public static void maybeLoadAssets()
	{
		if(GameFlow.current.playCount < 0L)
		{
			GamePrefs.saveScreen(EndlessMode.instance);
		}
	}

	/**
	 * A round ends either when an active HUD reports failure while its particles are ready, or
	 * when timer reaches 2.0 by adding targetFrameTime on each call that is not yet done.
	 */
	public static void updateFlow(boolean active)
	{
		if(active)
		{
			if(InputManager.instance.listener != null)
			{
				InputManager.instance.listener = null;
			}
			// both checks are always evaluated
			boolean hudFailed = GameFlow.current.hud.isFailed();
			boolean particlesReady = GameFlow.current.particles.isReady();
			if(hudFailed && particlesReady)
			{
				GameFlow.done = true;
			}
		}
		if(!GameFlow.done)
		{
			// The timer keeps its value across rounds and is zeroed only on entering or restoring
			// stage 4.
			GameFlow.timer += GameConstants.targetFrameTime;
			if(GameFlow.timer >= 2.0F)
			{
				GameFlow.done = true;
			}
		}
		if(GameFlow.done)
		{
			// setStage(0) after the reset clears done, so this block runs once per completion
			// rather than on every later call.
			GameFlow.resetFlow();
			GameFlow.setStage((byte)0);
			MainMenuPanel.instance.setTarget(ResultScreen.instance, false);
			ResultScreen.instance.setState((byte)0);
		}
	}

	private static float timer;

	/**
	 * Returns to the saved stage without setStage's stage 0 scale-in and without updating
	 * previousStage, so two calls in a row land on the same stage.
	 */
	public static void restoreStage()
	{
		GameFlow.stage = GameFlow.previousStage;
		GameFlow.done = false;
		if(GameFlow.stage == 4)
		{
			GameFlow.timer = 0.0F;
		}
	}

	public static void initFlow()
	{
		// Ordered array with capacity 2. Each mode receives states.size before it is added, so
		// EndlessMode gets 0 and TimeRushMode gets 1.
		GameFlow.states = new Array<GameFlow>(true, 2);
		GameFlow.states.add(EndlessMode.instance.configure(GameFlow.states.size));
		GameFlow.states.add(TimeRushMode.instance.init(GameFlow.states.size));
		GamePrefs.loadScreen();
		HudRenderer.initHud();
		ParticlePool.initPools();
		GameFlow.stage = 0;
		GameFlow.previousStage = 0;
		// Starts latched, so checkDone returns true until a stage is set.
		GameFlow.done = true;
	}

	protected abstract void onEnter();

	public abstract void onExit();

	public abstract void onUpdate();

	public abstract void handleInput(MagicBall.Target target);

	public abstract void onStageChanged(byte state);
}
