/*
 * Holds the two score labels and a pool of floating digit texts used as short-lived popups.
 * initPools creates the labels and six pooled texts. obtainParticle moves a text from the free
 * list to the active list, and updateParticles fades and slides each active text and returns it to
 * the free list when its time runs out. recycleParticles returns them all at once. The abstract
 * hooks let each mode react to hits, misses, pausing and scaling.
 */
package com.weltavex.polarity.state;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.text.FloatingText;
import com.weltavex.polarity.text.Label;

public abstract class ParticlePool
{
	public static Label mainMeter;
	public static Label scoreMeter;
	protected static float baseScaleX;
	protected static float baseScaleY;
	protected static boolean pooling;
	protected static float poolTime;
	protected static byte bumpStage;
	public static long tickCount;
	/**
	 * Zeroed here and by GameFlow.resetFlow, which reads it first.
	 */
	public static long frameCount;
	protected static long lastTick;
	protected static float bumpTime;
	protected static Array<FloatingText> activeParticles;
	private static Array<FloatingText> freeParticles;
	public long savedBest, totalPoints;

	public static void initPools()
	{
		byte i;
		FloatingText particle;

		// scoring
		ParticlePool.mainMeter = new Label(null, "0", Label.digitFont, 1);
		ParticlePool.scoreMeter = new Label(null, "0", Label.digitFont, 1);
		ParticlePool.mainMeter.setRotatable(true);
		ParticlePool.scoreMeter.setRotatable(true);
		ParticlePool.activeParticles = new Array<FloatingText>(false, 6);
		ParticlePool.freeParticles = new Array<FloatingText>(false, 6);

		for(i = 0; i < 6; i++)
		{
			particle = new FloatingText(null, "0", Label.digitFont, 1);
			ParticlePool.freeParticles.add(particle);
		}
		ParticlePool.tickCount = 0L;
		ParticlePool.frameCount = 0L;
	}

	/**
	 * Never returns null. When the free list is empty a new text is made and later joins the free
	 * list, so the pool grows to the largest number active at once. The text is returned with the
	 * elapsed time and position it last had.
	 */
	protected static FloatingText obtainParticle()
	{
		FloatingText particle;

		if(ParticlePool.freeParticles.size == 0)
		{
			particle = new FloatingText(null, "0", Label.digitFont, 1);
			ParticlePool.activeParticles.add(particle);
		}
		else
		{
			particle = ParticlePool.freeParticles.pop();
			ParticlePool.activeParticles.add(particle);
		}
		return particle;
	}

	protected static void recycleParticles()
	{
		FloatingText particle;
		byte i;

		if(ParticlePool.activeParticles.size != 0)
		{
			for(i = 0; i < ParticlePool.activeParticles.size; i++)
			{
				particle = ParticlePool.activeParticles.get(i);
				// The identity check keeps a text from being listed twice in the free list.
				if(!ParticlePool.freeParticles.contains(particle, true))
				{
					ParticlePool.freeParticles.add(particle);
				}
			}
			ParticlePool.activeParticles.clear();
		}
	}

	protected static void updateParticles()
	{
		FloatingText particle;
		byte i;

		if(ParticlePool.activeParticles.size != 0)
		{
			for(i = 0; i < ParticlePool.activeParticles.size; i++)
			{
				particle = ParticlePool.activeParticles.get(i);
				// startY is reused as the normalized life: elapsed / 1.2 clamped to 0..1, then
				// eased with circleIn. At elapsed 0.6 this is 0.5, which gives an alpha of about
				// 0.134 and a shift of about 0.866 to the right of startX.
				particle.elapsed -= GameConstants.frameTime;
				particle.startY = particle.elapsed / 1.2F;
				if(particle.startY < 0.0F)
				{
					particle.startY = 0.0F;
				}
				else if(particle.startY > 1.0F)
				{
					particle.startY = 1.0F;
				}
				particle.startY = Interpolation.circleIn.apply(particle.startY); // smooth alpha
				if(Float.isNaN(particle.startY) || particle.startY == Float.NaN)
				{
					particle.startY = 1.0F;
				}
				particle.setAlpha(particle.startY); // set alpha with smoothing
				particle.setCenterX(particle.startX + (1.0F - particle.startY) * 1.0F); // set text position with smoothing
				if(particle.elapsed <= 0.0F)
				{
					ParticlePool.freeParticles.add(particle);
					ParticlePool.activeParticles.removeValue(particle, true);
					// removeValue shifts later texts down, so the index steps back to visit the
					// text that moved into this slot.
					i--;
				}
			}
		}
	}

	protected abstract void setActive(boolean active);

	protected abstract void onClear();

	public abstract void onFinish();

	public abstract void onHitParticle(MagicBall.Target target);

	public abstract boolean isReady();

	public abstract boolean isDone();

	public abstract void onDraw();

	public abstract void onStartParticles();

	public abstract void onRelease(MagicBall.Target target);

	public abstract void onMiss(MagicBall.Target target);

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onScale(float by);
}
