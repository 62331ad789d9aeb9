package com.weltavex.polarity.state;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.game.GameWorld;

public abstract class Timing
{
	protected static byte startF, startE, targetF, targetE;
	protected static float startY, startZ, targetY, targetZ;
	public static boolean active;
	public static float comboTime;

	public static void updateTweens()
	{
		if(Timing.active)
		{
			// Selection values ease over 120 units of updateRelease, while Y and Z below ease over
			// 100. Y and Z therefore reach their targets first.
			float progress = GameConstants.slowStartInterpolation.apply(MagicBall.launchCount / 120.0F);
			// Values only rise toward their targets, and one already at or above its target is
			// left as is. The byte cast truncates, and the clamp catches overshoot.
			if(MagicBall.lastHit < Timing.targetF)
			{
				MagicBall.lastHit = (byte)(Timing.startF + (Timing.targetF - Timing.startF) * progress);
				if(MagicBall.lastHit > Timing.targetF)
				{
					MagicBall.lastHit = Timing.targetF;
				}
			}
			if(MagicBall.lastKind < Timing.targetE)
			{
				MagicBall.lastKind = (byte)(Timing.startE + progress * (Timing.targetE - Timing.startE));
				if(MagicBall.lastKind > Timing.targetE)
				{
					MagicBall.lastKind = Timing.targetE;
				}
			}
			MagicBall.maxSpawn = (byte)MathUtils.random(MagicBall.lastHit, MagicBall.lastKind);
		}
		float intro = Interpolation.linear.apply(MagicBall.launchCount / 100.0F);
		if(MagicBall.minSpeed < Timing.targetY)
		{
			MagicBall.minSpeed = Timing.startY + (intro * (Timing.targetY - Timing.startY));
			if(MagicBall.minSpeed > Timing.targetY)
			{
				MagicBall.minSpeed = Timing.targetY;
			}
		}
		if(MagicBall.maxSpeed < Timing.targetZ)
		{
			MagicBall.maxSpeed = Timing.startZ + (intro * (Timing.targetZ - Timing.startZ));
			if(MagicBall.maxSpeed > Timing.targetZ)
			{
				MagicBall.maxSpeed = Timing.targetZ;
			}
		}
		float gatherHeight = 0.0F;
		byte i;
		byte counter = 0;
		for(i = 0; i < GameWorld.INSTANCE.lanes.length; i++)
		{
			MagicBall target = GameWorld.INSTANCE.lanes[i];
			switch(target.getPhase())
			{
			case 1:
			case 2:
				target.lerpPhase = 1;
				if(target.speed >= MagicBall.minSpeed)
				{
					gatherHeight += target.speed;
					counter++;
				}
				break;
			}
		}
		// If no lane qualifies, averageReach keeps its previous value.
		if(counter > 0)
		{
			MagicBall.resumeSpeed = gatherHeight / counter;
		}
	}

	/**
	 * Returns true only when no lane is in state 1, 2 or 3. Lanes reaching the phase check are
	 * promoted to phase 5 one at a time, at least 0.12 apart, because comboTime resets on each
	 * promotion.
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
