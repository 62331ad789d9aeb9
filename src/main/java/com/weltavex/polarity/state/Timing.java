/*
 * Eases difficulty as MagicBall.launchCount grows and tracks the state of each lane. updateTweens
 * moves the spawn range and ball speed limits from their start values toward their targets, rolls
 * maxSpawn within that range and averages qualifying lane speeds into resumeSpeed. checkCombos
 * reports when no lane is busy and moves lanes into event 5 one at a time, using comboTime, which
 * keeps its value between calls.
 */
package com.weltavex.polarity.state;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.game.GameWorld;

public abstract class Timing
{
	protected static byte startSpawnMin, startSpawnMax, targetSpawnMin, targetSpawnMax;
	protected static float startMinSpeed, startMaxSpeed, targetMinSpeed, targetMaxSpeed;
	public static boolean active;
	public static float comboTime;

	public static void updateTweens()
	{
		if(Timing.active)
		{
			// Selection values ease over 120 units of launchCount, while the speeds below ease over
			// 100. The speeds therefore reach their targets first.
			float progress = GameConstants.slowStartInterpolation.apply(MagicBall.launchCount / 120.0F);
			// Each limit is recomputed only while it is below its target. The byte cast truncates,
			// so start 2, target 5 and progress 0.5 give 3, and any overshoot is clamped.
			if(MagicBall.spawnMin < Timing.targetSpawnMin)
			{
				MagicBall.spawnMin = (byte)(Timing.startSpawnMin + (Timing.targetSpawnMin - Timing.startSpawnMin) * progress);
				if(MagicBall.spawnMin > Timing.targetSpawnMin)
				{
					MagicBall.spawnMin = Timing.targetSpawnMin;
				}
			}
			if(MagicBall.spawnMax < Timing.targetSpawnMax)
			{
				MagicBall.spawnMax = (byte)(Timing.startSpawnMax + progress * (Timing.targetSpawnMax - Timing.startSpawnMax));
				if(MagicBall.spawnMax > Timing.targetSpawnMax)
				{
					MagicBall.spawnMax = Timing.targetSpawnMax;
				}
			}
			// Rolled again on every active call, with both ends included.
			MagicBall.maxSpawn = (byte)MathUtils.random(MagicBall.spawnMin, MagicBall.spawnMax);
		}
		// Linear speed ramp: start 1, target 3 and launchCount 50 give intro 0.5 and a speed of 2.
		float intro = Interpolation.linear.apply(MagicBall.launchCount / 100.0F);
		if(MagicBall.minSpeed < Timing.targetMinSpeed)
		{
			MagicBall.minSpeed = Timing.startMinSpeed + (intro * (Timing.targetMinSpeed - Timing.startMinSpeed));
			if(MagicBall.minSpeed > Timing.targetMinSpeed)
			{
				MagicBall.minSpeed = Timing.targetMinSpeed;
			}
		}
		if(MagicBall.maxSpeed < Timing.targetMaxSpeed)
		{
			MagicBall.maxSpeed = Timing.startMaxSpeed + (intro * (Timing.targetMaxSpeed - Timing.startMaxSpeed));
			if(MagicBall.maxSpeed > Timing.targetMaxSpeed)
			{
				MagicBall.maxSpeed = Timing.targetMaxSpeed;
			}
		}
		float speedSum = 0.0F;
		byte i;
		byte counter = 0;
		for(i = 0; i < GameWorld.INSTANCE.lanes.length; i++)
		{
			MagicBall ball = GameWorld.INSTANCE.lanes[i];
			// Lanes in phase 1 or 2 get lerpPhase 1, and only those at least as fast as minSpeed
			// enter the average.
			switch(ball.getPhase())
			{
			case 1:
			case 2:
				ball.lerpPhase = 1;
				if(ball.speed >= MagicBall.minSpeed)
				{
					speedSum += ball.speed;
					counter++;
				}
				break;
			}
		}
		// If no lane qualifies, resumeSpeed keeps its previous value.
		if(counter > 0)
		{
			MagicBall.resumeSpeed = speedSum / counter;
		}
	}

	/**
	 * Returns true only when no lane is in phase 1, 2 or 3. A lane in phase 1, or in phase 2 with
	 * an event other than 1 or 2, moves to event 5 once comboTime reaches 0.12. Because comboTime
	 * is then zeroed, at most one lane moves per call.
	 */
	public static boolean checkCombos()
	{
		Timing.comboTime += GameConstants.frameTime;
		boolean done = true;
		for(byte i = 0; i < GameWorld.INSTANCE.lanes.length; i++)
		{
			switch(GameWorld.INSTANCE.lanes[i].getPhase())
			{
			case 1:
				break;
			case 2:
				switch(GameWorld.INSTANCE.lanes[i].target.event)
				{
				case 1:
				case 2:
					done = false;
					continue;
				}
				break;
			case 3:
				done = false;
				continue;
			default:
				continue;
			}
			if(GameWorld.INSTANCE.lanes[i].target.event == 5)
			{
				done = false;
			}
			else
			{
				if(Timing.comboTime >= 0.12F)
				{
					GameWorld.INSTANCE.lanes[i].target.event = 5;
					Timing.comboTime = 0.0F;
				}
				done = false;
			}
		}
		return done;
	}

	public abstract void update();
}
