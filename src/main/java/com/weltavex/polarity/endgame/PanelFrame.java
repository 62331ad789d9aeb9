/*
 * Animates one tinted nine-piece frame at a time around a FrameTarget, all through static state.
 * show sizes the pieces to the target, picks a random palette and places the frame at its closed
 * height; update then drives the slide-in, the timed hold and the slide-out, and render draws the
 * frame with the target on top. The target gets onShowStart when the slide-in ends, onShowEnd when
 * the hold ends and onHideEnd after the slide-out. init must run first, as it creates the pieces.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;

public class PanelFrame 
{
	private static final float[][] palettes = {
		{0.0f, 0.14901961f, 0.2509804f},
		{0.011764706f, 0.23529412f, 0.0f},
		{0.25490198f, 0.019607844f, 0.23529412f},
		{0.039215688f, 0.019607844f, 0.39215687f},
		{0.41568628f, 0.019607844f, 0.20392157f}
	};
	/**
	 * Index 4 is the centre, 1, 3, 5 and 7 the top, left, right and bottom edges, and 0, 2, 6 and
	 * 8 the corners from top left to bottom right, one corner region flipped per side.
	 */
	private static Sprite[] pieces;
	// -1 idle, 1 sliding in, 2 holding, 4 sliding out
	private static byte state;
	/**
	 * openY and closedY are the centre's y when shown and hidden; elapsed times the current phase,
	 * phaseLength the slide and duration the hold.
	 */
	private static float openY, closedY, duration, elapsed, phaseLength, halfCorner;
	private static FrameTarget target;
	
	public static void init()
	{
		state = -1;
		target = null;
		pieces = new Sprite[9];
		pieces[0] = SoundManager.menuAtlas.createSprite("_crnr");
		pieces[1] = SoundManager.menuAtlas.createSprite("8by8white");
		pieces[2] = SoundManager.menuAtlas.createSprite("_crnr");
		pieces[2].flip(true, false);
		
		pieces[3] = SoundManager.menuAtlas.createSprite("8by8white");
		pieces[4] = SoundManager.menuAtlas.createSprite("8by8white");
		pieces[5] = SoundManager.menuAtlas.createSprite("8by8white");
		
		pieces[6] = SoundManager.menuAtlas.createSprite("_crnr");
		pieces[6].flip(false, true);
		pieces[7] = SoundManager.menuAtlas.createSprite("8by8white");
		pieces[8] = SoundManager.menuAtlas.createSprite("_crnr");
		pieces[8].flip(true, true);
		
		halfCorner = 0.5f * GameConstants.aspectScale;
		
		pieces[0].setSize(halfCorner, halfCorner);
		pieces[2].setSize(halfCorner, halfCorner);
		pieces[6].setSize(halfCorner, halfCorner);
		pieces[8].setSize(halfCorner, halfCorner);
	}
	
	/**
	 * Edges are placed off the centre and corners off the edges, so the sizes set in show must
	 * already be in place.
	 */
	private static void layoutFrame(float y)
	{
		pieces[4].setCenter(GameConstants.halfWidth, y);
		target.setBottom(pieces[4].getY());

		pieces[1].setPosition(pieces[4].getX(), pieces[4].getY() + pieces[4].getHeight());
		pieces[3].setPosition(pieces[4].getX() - pieces[3].getWidth(), pieces[4].getY());
		pieces[5].setPosition(pieces[4].getX() + pieces[4].getWidth(), pieces[4].getY());
		pieces[7].setPosition(pieces[4].getX(), pieces[4].getY() - pieces[7].getHeight());
		pieces[0].setPosition(pieces[3].getX(), pieces[1].getY());
		pieces[2].setPosition(pieces[5].getX(), pieces[1].getY());
		pieces[6].setPosition(pieces[3].getX(), pieces[7].getY());
		pieces[8].setPosition(pieces[5].getX(), pieces[7].getY());
	}
	
	public static void dismiss(boolean discard)
	{
		if (target != null)
		{
			if (discard)
			{
				// The fall-through from 1 lets discard send every callback not yet sent: all three
				// from sliding in, the last two from holding, only onHideEnd from sliding out.
				switch (state)
				{
				case 1:
					target.onShowStart();
					
				case 2: 
					target.onShowEnd();
					target.onHideEnd();
					break;
				
				case 4: 
					target.onHideEnd();
					break;
				}
			}
			
			target = null;
		}
		
		state = -1;
	}
	
	/**
	 * Showing the current target again starts closing it and returns true. Idle or already closing
	 * returns false. A different target replaces the current one and slides in from closedY.
	 */
	public static boolean show(FrameTarget fromTarget)
	{
		boolean retVal = false;
		if (fromTarget == target)
		{
			switch (state)
			{
			case 1:
				target.onShowStart();
				target.onShowEnd();
				break;
				
			case 2:
				target.onShowEnd();
				elapsed = 0;
				phaseLength = 0.35f;
				break;
			
			default: return retVal;
			}
			
			state = 4;
			retVal = true;
		}
		else 
		{
			// A previous target is replaced without further callbacks.
			target = fromTarget;
			float tw = fromTarget.getWidth();
			float th = fromTarget.getHeight();
			// The centre takes the target's width/height. Each edge pairs one of them with
			// halfCorner.
			pieces[1].setSize(tw, halfCorner);
			pieces[3].setSize(halfCorner, th);
			pieces[4].setSize(tw, th);
			pieces[5].setSize(halfCorner, th);
			pieces[7].setSize(tw, halfCorner);
			
			fromTarget.setAlpha(0.0f);
			
			final int k = MathUtils.random(0, palettes.length - 1);
			for (byte i = 0; i < pieces.length; i++) 
			{
				pieces[i].setColor(palettes[k][0], palettes[k][1], palettes[k][2], 0f);
			}
			
			// With halfCorner 0.5 and a target height of 2: openY = 1 + 1.75 = 2.75 and closedY = -1.5.
			// A larger getMinOpenY() replaces openY.
			openY = fromTarget.getHeight()/2f + halfCorner * 3.5f;
			openY = openY > fromTarget.getMinOpenY() ? openY : fromTarget.getMinOpenY();
			closedY = -(fromTarget.getHeight()/2f + halfCorner);
			
			layoutFrame(closedY);
			
			elapsed = 0.0f;
			state = 1;
			phaseLength = 0.45f;
			// A non-positive getDuration falls back to a 1.4 s hold.
			duration = target.getDuration() > 0 ? target.getDuration() : 1.4f;
		}
		
		return retVal;
	}
	
	public static void update()
	{
		switch (state)
		{
		case 1:
			if (animateStep(true))
			{
				elapsed = 0.0f;
				target.onShowStart();
				state = 2;
			}
			
			break;
			
		case 2:
			elapsed += GameConstants.targetFrameTime;
			if (elapsed >= duration)
			{
				elapsed = 0.0f;
				phaseLength = 0.35f;
				target.onShowEnd();
				state = 4;
			}
			
			break;
			
		case 4:
			if (animateStep(false))
			{
				target.onHideEnd();
				target = null;
				state = -1;
			}
			
			break;
		}
	}
	
	/**
	 * Moves straight to the slide-out; with discard, the callbacks skipped by leaving the slide-in
	 * or hold early are sent, and with no target it just goes idle.
	 */
	public static void hide(boolean discard)
	{
		if (target != null)
		{
			switch (state)
			{
			case 1:
				if (discard)
				{
					target.onShowStart();
					target.onShowEnd();
				}
				
				break;
				
			case 2:
				if (discard) target.onShowEnd();
				elapsed = 0.0f;
				phaseLength = 0.35f;
				break;
				
			default: break;
			}
					
			state = 4;
		}
		else state = -1;
	}
	
	public static void render()
	{
		if (state != -1)
		{
			for (byte k = 0; k < pieces.length; k++)
			{
				pieces[k].draw(GameScreen.instance.batch);
			}
			
			target.draw();
		}
	}
	
	/**
	 * Advances one fixed frame step, clamping at phaseLength and returning true on the step that
	 * reaches it. beta maps closedY to 0 and openY to 1: swingOut overshoots past 1 while rising,
	 * and 1 minus circleIn falls to 0; a NaN ease gives beta 0.
	 */
	private static boolean animateStep(boolean rising)
	{
		boolean retVal = false;
		elapsed += GameConstants.targetFrameTime;
		if (elapsed >= phaseLength)
		{
			elapsed = phaseLength;
			retVal = true;
		}
		
		float beta;
		if (rising)
		{
			beta = Interpolation.swingOut.apply(elapsed/phaseLength);
		}
		else
		{
			float eased = Interpolation.circleIn.apply(elapsed/phaseLength);
			beta = 1f - (Float.isNaN(eased) || eased == Float.NaN ? 1f : eased);
		}
		
		// Example: closedY -1.5, openY 2.75, beta 0.5 gives y = -1.5 + 4.25 * 0.5 = 0.625.
		layoutFrame(closedY + (openY - closedY) * beta);
		
		// Alpha is clamped at 1 during the overshoot; the pieces use 90% of it.
		float scale = beta > 1f ? 1f : beta;
		target.setAlpha(scale);
		final float curScale = 0.9f * scale;
		for (byte k = 0; k < pieces.length; k++)
		{
			pieces[k].setAlpha(curScale);
		}
		
		return retVal;
	}
	
	public static interface FrameTarget
	{
		float getWidth();
		void setBottom(float y);
		float getHeight();
		void setAlpha(float alpha);
		float getMinOpenY();
		float getDuration();
		void draw();
		void onShowStart();
		void onShowEnd();
		void onHideEnd();
	}
}
