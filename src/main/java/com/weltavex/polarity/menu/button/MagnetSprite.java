/*
 * Shows a sprite as a four-state magnet button that pairs the shared scale easing with a
 * continuous rotation wobble. Scale follows the same plan as the label version: setState starts an
 * eased move toward the state's band, and update chains idle swings except in state 1. Rotation
 * runs on its own clock: stepFlip eases each swing between angles of alternating sign, and
 * computeFlip plans the next one. A null sprite may be passed in. setSprite later adopts a first
 * sprite or swaps in a replacement that copies the old one's geometry and look.
 */
package com.weltavex.polarity.menu.button;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;

public class MagnetSprite extends MagnetBase
{
	private Sprite sprite;
	private float minFlipInterval, maxFlipInterval;
	private float flipElapsed, flipDuration, flipPhase, flipRange, minFlipRange, maxFlipRange;
	private boolean tinted, animated;
	
	public MagnetSprite(Sprite sprite, Listener listener )
	{
        minusColor = MINUS_COLOR;
        zeroColor = ZERO_COLOR;
		plusColor = PLUS_COLOR;
		doubleColor = DOUBLE_COLOR;

		this.listener = listener;
		bounds = new Rectangle();
        offsetX = 0f;
        offsetY = 0f;
		state = 0;
		positionMinus = 0.75f;
		positionZero = 0.75f;
		positionPlus = 1.4f;
		positionDouble = 1.0f;
		minFlipRange = 4f;
		maxFlipRange = 7f;
		targetWidth = 0.1f;
        minFlipInterval = 1.3f;
        maxFlipInterval = 2.0f;
        minDuration = 0.65f;
        maxDuration = 1.0f;
        pointer = -1;
        tinted = true;
		animated = true;
		
		// Without a sprite the bounds stay empty and reset waits for setSprite, since reset drives
		// the sprite directly.
		if(sprite != null)
		{
			this.sprite = sprite;
			bounds = new Rectangle(0f, 0f, this.sprite.getWidth(), this.sprite.getHeight());

			// Centering the origin makes scale and rotation pivot about the middle of the sprite.
			this.sprite.setOriginCenter();

			reset();
		}

        soundEnabled = true;

	}
	
	private void reset()
	{
		// Both durations are drawn only here, so every later flip and move reuses them.
		flipDuration = MathUtils.random(minFlipInterval, maxFlipInterval);
		duration = MathUtils.random(minDuration, maxDuration);
		// The random sign only steers computeFlip's first direction; +1 with a drawn 5 gives
		// flipRange -6.
		flipPhase = MathUtils.randomBoolean() ? 1f : -1f;
		
		computeFlip();
		
		flipPhase = 0f;
		// Zeroing the phase and starting halfway puts the first frames near 0 + 0.5 * -6 = -3
		// degrees.
		flipElapsed = flipDuration / 2f;
		
		// positional stuff
		moveSpeed = 1f;
		moveDelta = MathUtils.randomBoolean() ? 1f : -1f;
        computeTarget(false);
		
		switch(state)
		{
			case -1:
				position = positionMinus;
				break;
			case 0:
				position = positionZero;
				break;
			case 1:
				position = positionPlus;
				break;
			case 2:
				position = positionDouble;
				break;
		}
		
		elapsed = duration / 2f;
		
		sprite.setScale(position);
		sprite.setRotation(flipPhase);
	}
	
	private void computeFlip()
	{
		// Each flip ends at the drawn angle with the sign opposite the current phase: from 5 with
		// a drawn 6, flipRange is -11 and the swing ends at -6; from -6 with 4, it is 10 and ends
		// at 4.
		float flipRangeFinal = MathUtils.random(minFlipRange, maxFlipRange);
		
		if(flipPhase >= 0)
			flipRange = -(flipRangeFinal + flipPhase);
		else
			flipRange = flipRangeFinal - flipPhase;
		
		flipElapsed = 0;
	}

    private boolean stepMove()
    {
        elapsed += GameConstants.targetFrameTime * moveSpeed;

        if(elapsed >= duration)
        {
            // done
            sprite.setScale(position + moveDelta);
            return true;
        }
        else
        {
            float ratio = Interpolation.exp5.apply(elapsed / duration);
            float scale = position + ratio * moveDelta;

            sprite.setScale(scale);

            return false;
        }
    }

	private void stepFlip()
	{
		// Rotation time is not scaled by moveSpeed, so fast state moves leave the wobble pace
		// unchanged.
		flipElapsed += GameConstants.targetFrameTime;
		
		if(flipElapsed >= flipDuration)
		{
			sprite.setRotation(flipPhase + flipRange);
			// The landed angle becomes the start of the next flip, which computeFlip sends the
			// other way.
			flipPhase = sprite.getRotation();
			
			computeFlip();
		}
		else
		{
			float ratio = Interpolation.exp5.apply(flipElapsed / flipDuration);
			float flipAngle = flipPhase + ratio * flipRange;

			sprite.setRotation(flipAngle);
		}
	}
	
	public float getY()
	{
		return sprite.getY();
	}
	
	public void setTinted(boolean tinted)
	{
		this.tinted = tinted;
		
		// Tinting back on needs currentColor, which only setState assigns; untinting resets to
		// opaque white, dropping any alpha set through setAlpha.
		if(this.tinted)
			sprite.setColor(currentColor[0], currentColor[1], currentColor[2], sprite.getColor().a);
		else
			sprite.setColor(1f, 1f, 1f, 1f);
	}
	
	public void setSpriteX(float x)
	{
		sprite.setX(x + offsetX);
	}
	
	@Override
	public void setVisualSize(float width, float height)
	{
		// The drawn size is multiplied by GameConstants.aspectScale, while the hit bounds use the
		// unscaled width and height and only ever grow.
		sprite.setSize(width * GameConstants.aspectScale, height * GameConstants.aspectScale);
		// Re-centering after the resize keeps rotation and scale pivoting about the new middle.
		sprite.setOriginCenter();
		
		if(width > bounds.getWidth())
			bounds.width = width;
		
		if(height > bounds.getHeight())
			bounds.height = height;
	}
	
	public void setSprite(Sprite sprite)
	{
		if(sprite != null)
		{
			if(this.sprite == null)
			{
				// A first sprite takes the zero-state tint and, when animated, a fresh reset.
				this.sprite = sprite;
				bounds.setSize(this.sprite.getWidth(), this.sprite.getHeight());

				if(tinted)
					this.sprite.setColor(zeroColor[0], zeroColor[1], zeroColor[2], 1f);
				
				this.sprite.setOriginCenter();
				
				if(animated)
					reset();
			}
			else
			{
				// A replacement copies the old sprite's size, center, origin, rotation, scale and,
				// when tinted, color, so the swap shows no jump and the animation fields carry on.
				float width = this.sprite.getWidth();
				float height = this.sprite.getHeight();
				
				float x = this.sprite.getX() + width / 2f;
				float y = this.sprite.getY() + height / 2f;
				
				sprite.setSize(width, height);
				sprite.setCenter(x, y);
				sprite.setOrigin(this.sprite.getOriginX(), this.sprite.getOriginY());
				
				if(tinted)
					sprite.setColor(this.sprite.getColor());
				
				sprite.setRotation(this.sprite.getRotation());
				sprite.setScale(this.sprite.getScaleX(), this.sprite.getScaleY());
				
				this.sprite = sprite;
			}
		}
	}
	
	public void setFlipRange(float minFlipRange, float maxFlipRange)
	{
		this.minFlipRange = minFlipRange;
		this.maxFlipRange = maxFlipRange;
	}
	
	public void setAnimated(boolean animated)
	{
		this.animated = animated;
		
		if(sprite != null)
		{
			// Turning animation on restarts wobble and swing through reset; turning it off returns
			// the sprite to scale 1 and no rotation.
			if(this.animated)
				reset();
			else
			{
				sprite.setScale(1f);
				sprite.setRotation(0f);
			}
		}
	}
	
	public void setSpriteY(float y)
	{
		sprite.setY(y + offsetY);
	}

    @Override
    public float getCenterX()
    {
        return sprite.getX() + sprite.getWidth() / 2f;
    }

    @Override
	public void setState(byte newState, boolean instant)
	{
		switch(newState)
		{
			case -1:
				currentColor = minusColor;
                targetPosition = positionMinus;
				break;
			case 0:
				currentColor = zeroColor;
                targetPosition = positionZero;
				break;
			case 1:
				currentColor = plusColor;
                targetPosition = positionPlus;
				break;
			case 2:
				currentColor = doubleColor;
                targetPosition = positionDouble;
				break;
		}
		
		this.state = newState;
		
		if(tinted)
			sprite.setColor(currentColor[0], currentColor[1], currentColor[2], sprite.getColor().a);

        if(animated)
        {
            if(instant)
            {
                // teleport there
                sprite.setScale(targetPosition);
                // An instant change also levels the rotation, though stepFlip resumes the wobble
                // on the next update.
                sprite.setRotation(0f);
            }
            else
            {
                // animate there
                position = sprite.getScaleX();

                computeTarget(true);
            }
        }
	}
	
	public float getCenterY()
	{
		return sprite.getY() + sprite.getHeight() / 2f;
	}
	
	@Override
	public void setX(float x)
	{
		sprite.setCenterX(x + offsetX);
	}
	
	@Override
	public void alignToBounds()
	{
		sprite.setCenter(bounds.x + bounds.width / 2f, bounds.y + bounds.height / 2f);
	}
	
	@Override
	public void setY(float y)
	{
		sprite.setCenterY(y + offsetY);
	}
	
	@Override
	public float getHeight()
	{
		return sprite.getHeight();
	}
	
	@Override
	public void setAlpha(float alpha)
	{
		sprite.setAlpha(alpha);
	}
	
	@Override
	public void update()
	{
		if(animated)
		{
			// The wobble advances in every state, including state 1, where the scale holds still
			// once settled.
			stepFlip();

            if(state == 1)
            {
                stepMove();
            }
			else if(stepMove())
            {
                // restart intervals and change position
                position = sprite.getScaleX();
                computeTarget(false);
            }
		}
	}
	
	@Override
	public void draw()
	{
		// Draws into the shared GameScreen batch, so it must be called while that batch is between
		// begin and end.
		sprite.draw(GameScreen.instance.batch);
	}
}
