/*
 * Shows a tap hint sprite that pulses at a position: it brightens over 0.35 s and dims over 0.35
 * s, a set number of times, then fades out. The whole cycle repeats after a delay. start
 * configures and launches it, update advances timer and state each frame while following a moving
 * position, stop fades or hides it, and draw skips it once inactive (state -1). With tilting on,
 * it leans up to 45 degrees, one way on the left half and the other way on the right, and stands
 * upright at the centre.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;

public class TapHint{
	
	
	
	private float yOffset;
	private float angle;
	private float alpha;
	private float alphaStep;
	private float delay;
	private boolean tilting;
	private byte pulseCount;
	private byte pulseIndex;
	private byte repeatCount;
	private byte repeatsDone;
	private boolean timeScaled;
	private StateSprite sprite;
	
	
	
	/**
	 * The origin sits yOffset above the sprite's bottom, and setPosition puts that point on the
	 * target, so rotation pivots about the target. A negative offset gives 1.3 sprite sizes;
	 * otherwise the offset adds to one size.
	 */
	public TapHint(float offset){
		sprite = new StateSprite(SoundManager.ingameAtlas1.findRegion("indextap"));
		float scale = 2 * GameConstants.aspectScale;
		if(offset < 0){
			yOffset = scale * 1.3f;
		} else{
			yOffset = scale + offset;
		}
		sprite.setSize(scale, scale);
		sprite.setOrigin(scale / 2, yOffset);
	}
	
	
	
	public void draw(){
		if(sprite.state != -1){
			sprite.draw(GameScreen.instance.batch);
		}
	}
	
	
	
	public void setPosition(float x, float y){
		sprite.setPosition(x - sprite.getWidth() / 2, y - yOffset);
		if(tilting){
			float t;
			// Example: x 0 gives 45, x at the centre gives 0 and x at the full width gives −45,
			// each added to angle.
			if(x < GameConstants.halfWidth){
				t = x / GameConstants.halfWidth;
				t = 1 - t;
			} else{
				t = x - GameConstants.halfWidth;
				t /= GameConstants.halfWidth;
				t = -t;
			}
			t *= 45;
			sprite.setRotation(t + angle);
		}
	}
	
	
	
	public void update(Vector2 pos){
		if(sprite.state != -1){
			// timeScaled hints use frameTime; the rest use targetFrameTime.
			if(timeScaled){
				sprite.timer += GameConstants.frameTime;
			} else{
				sprite.timer += GameConstants.targetFrameTime;
			}
			// State 0: Waiting
			// State 1: Brightening
			// State 4: Dimming
			// State 5: Fading out
			switch(sprite.state){
				case 0:
					// This branch returns before setPosition, so a waiting hint does not follow
					// pos.
					if(sprite.timer >= delay){
						alpha = 0;
						alphaStep = 0.85f;
						pulseIndex = 0;
						sprite.timer = 0;
						sprite.state = 1;
					}
				return;
				case 1:
					if(sprite.timer >= 0.35f){
						alpha = 0.85f;
						sprite.setAlpha(alpha);
						sprite.timer = 0;
						pulseIndex++;
						// After pulseCount brightenings it fades from 0.85 to 0; otherwise it dims
						// to 0.15 and brightens again. With 2 pulses a cycle runs bright, dim,
						// bright, fade: 1.4 s.
						if(pulseIndex >= pulseCount){
							alphaStep = -alpha;
							sprite.state = 5;
						} else{
							alphaStep = 0.15f - alpha;
							sprite.state = 4;
						}
					} else{
						sprite.setAlpha(alpha + alphaStep *
								(sprite.timer /
								0.35f));
					}
				break;
				case 4:
					if(sprite.timer >= 0.35f){
						alpha = 0.15f;
						sprite.setAlpha(alpha);
						alphaStep = 0.85f - alpha;
						sprite.timer = 0;
						sprite.state = 1;
					} else{
						sprite.setAlpha(alpha + alphaStep *
								(sprite.timer /
								0.35f));
					}
				break;
				case 5:
					if(sprite.timer >= 0.35f){
						sprite.setAlpha(0);
						sprite.timer = 0;
						repeatsDone++;
						// Each fade-out ends one repeat; the next waits delay in state 0.
						if(repeatsDone >= repeatCount){
							sprite.state = -1;
						} else{
							sprite.state = 0;
						}
					} else{
						sprite.setAlpha(alpha + alphaStep *
								(sprite.timer /
								0.35f));
					}
				break;
			}
			setPosition(pos.x, pos.y);
		}
	}
	
	
	
	public void start(
			Vector2 pos, float angle, boolean tilting, float initialAlpha,
			int pulseCount, int repeatCount, float delay,
			boolean startDormant, boolean fadeWithTimeSpeedMultiplier){
		this.angle = angle;
		this.tilting = tilting;
		// Non-positive counts and delay fall back to 2 pulses, 3 repeats and 1 s, and an alpha
		// outside 0 to 1 becomes 0. The first brightening ramps from initialAlpha to 0.85, or
		// waits delay first when startDormant is set.
		if(pulseCount <= 0){
			this.pulseCount = 2;
		} else{
			this.pulseCount = (byte)pulseCount;
		}
		pulseIndex = 0;
		if(repeatCount <= 0){
			this.repeatCount = 3;
		} else{
			this.repeatCount = (byte)repeatCount;
		}
		repeatsDone = 0;
		if(delay <= 0){
			this.delay = 1.0f;
		} else{
			this.delay = delay;
		}
		if(initialAlpha < 0 || initialAlpha > 1){
			initialAlpha = 0;
		}
		alpha = initialAlpha;
		sprite.setAlpha(alpha);
		alphaStep = 0.85f - alpha;
		sprite.setRotation(angle);
		setPosition(pos.x, pos.y);
		sprite.timer = 0;
		if(startDormant){
			sprite.setAlpha(0);
			sprite.state = 0;
		} else{
			sprite.state = 1;
		}
		timeScaled = fadeWithTimeSpeedMultiplier;
	}
	
	
	
	/**
	 * true starts a final fade in state 5, keeping one already running and leaving an inactive
	 * hint hidden, and sets repeatsDone to repeatCount so that no repeat follows. false hides the
	 * hint at once.
	 */
	public void stop(boolean fade){
		if(fade){
			if(sprite.state != 5 && sprite.state != -1){
				alpha = sprite.getColor().a;
				alphaStep = -alpha;
				sprite.timer = 0;
				sprite.state = 5;
			}
			repeatsDone = repeatCount;
		} else{
			sprite.state = -1;
		}
	}
}
