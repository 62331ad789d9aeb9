/*
 * Draws one element as a coloured body sprite over a larger shadow, with an optional plus or minus
 * sign and a particle trail that follows a physics body. The constructor loads four sprite sets
 * and four trail effects, one per slot, and setup or a phase's play picks which set is current.
 * update advances the scale pulse and colour flash, and place moves the sprites to the physics
 * body each frame and runs the trail. The trail moves through three states: start makes it run,
 * stopEmitting makes it finish, and place drops it to idle once it completes. Most calls are also
 * forwarded to linkedState, which is cleared once it reports finished.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementActor extends ElementState {

	/**
	 * The sprites currently in use, taken from bodies and shadows; setElementType and most other
	 * methods read them, so they must be set first.
	 */
	Sprite body, shadow;

	/**
	 * Body scale that setSpriteScale multiplies by; it is refreshed from the body's current scale
	 * after each pulse step.
	 */
	float baseScale;

	/**
	 * Trail chosen by the last start call, from effects for a single element or from multiEffects
	 * for element 10.
	 */
	private ParticleEffect activeEffect;
	/**
	 * True only for element 10; it makes applyPulse and update cycle the body colour through
	 * flashColor.
	 */
	private boolean flashing;

	// per element state
	Sprite[] bodies, shadows;
	/**
	 * Single-emitter trails, one per slot, each using that slot's trail sprite.
	 */
	private ParticleEffect[] effects;
	// 0 = no trail, 1 = trail running, 2 = trail finishing
	private byte effectState;
	
	// polarity sign sprites
	private Sprite plusSprite, minusSprite;
	
	// multi-colour trail effects
	private ParticleEffect[] multiEffects;
	/**
	 * Colour tween for the flashing element, looping over red, lime, purple and yellow keyframes.
	 */
	private PathTween flashColor;
	/**
	 * Shared scale pulse that oscillates between 0.87 and 1.12; pause stops it and resume restarts
	 * it.
	 */
	FloatTween pulse;
	/**
	 * Phases built on first request in getPhase and reused afterwards, one per slot 0 to 3.
	 */
	private ElementState.Phase[] stateCache;

	ElementActor(int index) {
		this.elementIndex = index;
		// Prefix for this element's sprite names, so element 2 uses "s2e0" to "s2e3" and
		// "s2trail0" to "s2trail3".
		final String styler = "s" + index;
		unlocked = new boolean[4];

		bodies = new Sprite[4];
		shadows = new Sprite[4];
		effects = new ParticleEffect[4];
		effectState = 0;
		for (int i = 0; i < 4; i++) {
			bodies[i] = SoundManager.ingameAtlas1.createSprite(styler + "e" + i);
			// Each sprite starts one screen width left of the origin, so nothing shows until place
			// or a phase moves it.
			bodies[i].setPosition(-GameConstants.screenWidth, -15);

			shadows[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
			shadows[i].setPosition(-GameConstants.screenWidth, -15);

			this.effects[i] = new ParticleEffect();
			this.effects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));
			Array<Sprite> array = new Array<>(false, 1);
			array.add(SoundManager.ingameAtlas1.createSprite(styler + "trail" + i));
			this.effects[i].getEmitters().first().setSprites(array);
			// Per-slot trail size factor: slot 0 keeps the file's size, slot 3 grows by 7.5% and
			// slots 1 and 2 by 15%, all times aspectScale.
			float scale;
			switch(i) {
			case 0:
				scale = 1*GameConstants.aspectScale;
				break;
			case 3:
				scale = 1.075f*GameConstants.aspectScale;
				break;
			default:
				scale = 1.15f*GameConstants.aspectScale;
				break;
			}
			// All four bounds are read from the X scale and written to both X and Y, so the
			// particles stay square; with scale 1.15 a high range of 10 to 20 becomes 11.5 to 23.
			float highMin = this.effects[i].getEmitters().first().getXScale().getHighMin()*scale;
			float highMax = this.effects[i].getEmitters().first().getXScale().getHighMax()*scale;
			float lowMin = this.effects[i].getEmitters().first().getXScale().getLowMin()*scale;
			float lowMax = this.effects[i].getEmitters().first().getXScale().getLowMax()*scale;
			this.effects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
			this.effects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
			this.effects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
			this.effects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
		}
		plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
		plusSprite.setPosition(-GameConstants.screenWidth, -15);
		minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
		minusSprite.setPosition(-GameConstants.screenWidth, -15);

		this.multiEffects = new ParticleEffect[4];
		for (int e = 0; e < 4; e++) {
			this.multiEffects[e] = new ParticleEffect();
			this.multiEffects[e].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));
			
			// This assumes the multi-colour effect file has at least four emitters. start
			// tints emitters 0 to 3 one colour each.
			for(byte j = 0; j < 4; j++) {
				Array<Sprite> arrayM = new Array<>(false, 1);
				arrayM.add(SoundManager.ingameAtlas1.createSprite(styler + "trail" + e));
				this.multiEffects[e].getEmitters().get(j).setSprites(arrayM);
				// The multi-colour emitters are scaled by aspectScale alone, with no per-slot
				// factor.
				float highMin = GameConstants.aspectScale*this.multiEffects[e].getEmitters().get(j).getXScale().getHighMin();
				float highMax = GameConstants.aspectScale*this.multiEffects[e].getEmitters().get(j).getXScale().getHighMax();
				float lowMin = GameConstants.aspectScale*this.multiEffects[e].getEmitters().get(j).getXScale().getLowMin();
				float lowMax = GameConstants.aspectScale*this.multiEffects[e].getEmitters().get(j).getXScale().getLowMax();
				this.multiEffects[e].getEmitters().get(j).getXScale().setHigh(highMin, highMax);
				this.multiEffects[e].getEmitters().get(j).getXScale().setLow(lowMin, lowMax);
				this.multiEffects[e].getEmitters().get(j).getYScale().setHigh(highMin, highMax);
				this.multiEffects[e].getEmitters().get(j).getYScale().setLow(lowMin, lowMax);
			}
		}
		flashColor = new PathTween();
		// Each flash cycle lasts between 0.3 and 0.4 seconds.
		flashColor.setDurationRange(0.3f, 0.4f);
		flashColor.setInterpolation(com.badlogic.gdx.math.Interpolation.sine);
		flashColor.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray,
		 GameConstants.colorPurpleArray, GameConstants.colorYellowArray);

		this.pulse = new FloatTween();
		this.pulse.setDurationRange(0.8f, 1.4f);
		this.pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.sine);
		this.pulse.setRange(0.87f, 1.12f);

		stateCache = new ElementState.Phase[4];
	}

	/**
	 * Writes the pulse value to the body scale and, while flashing, the tween's RGB with the
	 * body's own alpha kept, so a fade in progress is not undone.
	 */
	private void applyPulse() {
		if(!pulse.isPaused()) {
			body.setScale(pulse.getValue());
		}
		if (flashing) {
			float[] rgb = flashColor.getValues();
			body.setColor(rgb[0],rgb[1],rgb[2],body.getColor().a);
		}
	}

	@Override
	public void reset() {

	}

	@Override
	public void setElementType(byte index) {
		// Each call picks one of two body colours at random for the element; the shadow always
		// gets the same light colour.
		boolean toggle = MathUtils.randomBoolean();
		flashing = false;
		switch (index) {
		case 1:
			if(toggle) body.setPackedColor(GameConstants.colorGreen);
			else body.setPackedColor(GameConstants.colorLime);
			shadow.setPackedColor(GameConstants.colorLightGreen);
			break;
		case 0:
			if(toggle)body.setPackedColor(GameConstants.colorRed);
			else body.setPackedColor(GameConstants.colorPink);
            shadow.setPackedColor(GameConstants.colorLightPink);
			break;
		case 2:
			if(toggle)body.setPackedColor(GameConstants.colorBlue);
			else body.setPackedColor(GameConstants.colorPurple);
			shadow.setPackedColor(GameConstants.colorLightBlue);
			break;
		case 3:
			if(toggle)body.setPackedColor(GameConstants.colorOrange);
			else body.setPackedColor(GameConstants.colorYellow);
			shadow.setPackedColor(GameConstants.colorLightYellow);
			break;
		// Element 10 flashes rather than taking a fixed colour, and its shadow is white.
		case 10:
			flashing = true;
			flashColor.setColor((Color) null);
			shadow.setPackedColor(GameConstants.colorWhite);
			break;
		}
		// Alpha is reset to full even for an element value not listed above, which keeps its
		// earlier colours.
		body.setAlpha(1f);
		// This matches the 0.63 factor used for the shadow in the phase's setAlpha.
		shadow.setAlpha(0.63f);
		applyPulse();
	}

	/**
	 * The body keeps its pulse scale: with baseScale 1.1 and progress 0.5 the body scale is 0.55,
	 * while the other sprites get 0.5.
	 */
	@Override
	public void setSpriteScale(float progress) {
		body.setScale(baseScale * progress);
		plusSprite.setScale(progress);
		minusSprite.setScale(progress);
		shadow.setScale(progress);
	}

	/**
	 * With true, only a running trail (state 1) moves to finishing; idle and finishing trails stay
	 * as they are. With false, the trail always moves to finishing. Both paths read activeEffect,
	 * so start must have run first.
	 */
	@Override
	public void stopEmitting(boolean withLinked) {
		if (withLinked) {
			// The cascade runs first, so every linked state down the chain stops before this one.
			if(linkedState != null) linkedState.stopEmitting(true);
			if (effectState != 2 && effectState != 0) {
				for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
					activeEffect.getEmitters().get(i).setContinuous(false);
				}
				effectState = 2;
			}
		} else {
			for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
				activeEffect.getEmitters().get(i).setContinuous(false);
			}
			effectState = 2;
		}
	}

	@Override
	public ElementState.Phase getPhase(final byte index) {
		// The index is used directly as an array index, so only 0 to 3 are valid.
		if (stateCache[index] == null) {
			stateCache[index] = new ElementState.Phase() {
				private final byte _index = index;

				// The phase's own tween, created by createPulse; it drives rotation, while the
				// outer pulse drives scale.
				private FloatTween pulse;
				// Radius set through setScale; play makes the body twice and the shadow 3.8 times
				// this value, so 10 gives 20 and 38.
				private float scale2;

				@Override
				public int getPrice() {
					return 25;
				}

				@Override
				public void play(byte type) {
					// Body and shadow are switched to this index's sprites before setElementType,
					// because setElementType colours whichever sprites are current.
					this.initState(elementIndex, _index);

					// These assignments change the actor's current sprites, so later actor methods
					// also work on this index's sprites.
					shadow = shadows[this._index];
					body = bodies[this._index];

					setElementType(type);

					body.setSize(this.scale2 * 2f, this.scale2 * 2f);
					body.setOriginCenter();
					body.setScale(1f);
					
					float shadowSize = this.scale2 * 3.8f;
					shadow.setSize(shadowSize, shadowSize);
					shadow.setOriginCenter();
					shadow.setScale(1f);
					
					if (this.pulse == null)
						this.pulse = createPulse();
					this.pulse.restartRandom();
					this.updateRotation();

					// baseScale is read after the scale is reset to 1, so setSpriteScale scales from that
					// value.
					baseScale = body.getScaleX();
				}

				@Override
				public void setScale(float scale) {
					this.scale2 = scale;
				}

				@Override
				public int getIndex() {
					// Returns the actor's element index rather than the phase's slot index.
					return elementIndex;
				}

				@Override
				public void setX(float x) {
					body.setCenterX(x);
					shadow.setCenterX(x);
				}
				
				@Override
				public void updateAll() {
					// Uses the outer pulse for scale, keeping baseScale equal to the scale just
					// applied.
					if (!ElementActor.this.pulse.isPaused()) {
						ElementActor.this.pulse.update();
						body.setScale(ElementActor.this.pulse.getValue());
						baseScale = body.getScaleX();
					}
					this.updateRotation();
				}

				@Override
				public void setY(float y) {
					body.setCenterY(y);
					shadow.setCenterY(y);
				}

				@Override
				void updateRotation() {
						// The tween value is used directly as an angle in degrees, and body and
						// shadow turn together.
						pulse.update();
						float val = pulse.getValue();
						body.setRotation(val);
						shadow.setRotation(val);
				}

				@Override
				public void offset(float y) {
					// The current centre is worked out from the bottom edge plus half the height
					// and then moved by y; a body at y 100 with height 20 and offset 5 ends up
					// centred at 115.
					y = body.getY() + body.getHeight() / 2 + y;
					body.setCenterY(y);
					shadow.setCenterY(y);
				}

				@Override
				public float getCenterX() {
					// Body and shadow share one centre, so the shadow gives the phase's centre.
					return shadow.getX() + shadow.getWidth() / 2;
				}

				@Override
				public void setAlpha(float alpha) {
					body.setAlpha(alphaFactor * alpha);
					// The shadow stays at 0.63 of the body's alpha, as setElementType sets it.
					shadow.setAlpha(alphaFactor * alpha * 0.63f);
				}

				@Override
				public float getCenterY() {
					return shadow.getY() + shadow.getHeight() / 2;
				}

				@Override
				public void draw() {
					// The shadow is drawn first so it sits under the body.
					shadow.draw(GameScreen.instance.batch);
					body.draw(GameScreen.instance.batch);
				}

			};
		}
		return stateCache[index];
	}

	@Override
	public void setup() {
		// Body and shadow must be picked before setElementType, which writes their colours.
		this.body = bodies[entity.target.lane];
		this.shadow = shadows[entity.target.lane];
		this.pulse.restartRandom();
		this.setElementType(entity.target.element);

		// The shadow is 1.9 times as wide as the body, so with radius 20 the body is 40 across and
		// the shadow 76.
		body.setSize(entity.radius * 2f, entity.radius * 2f);
		body.setOriginCenter();
		body.setScale(1f);
		
		float shadowSize = entity.radius * 3.8f;
		shadow.setSize(shadowSize, shadowSize);
		shadow.setOriginCenter();
		shadow.setScale(1f);
		
		float spriteSize;
		// The sign size depends on the lane: with radius 20 it is 16 in lane 0, 13.6 in lane 1 and
		// 14 in other lanes.
		switch(entity.target.lane) {
		case 0:
			spriteSize = entity.radius * 0.8f;
			break;
		case 1:
			spriteSize = entity.radius * 0.68f;
			break;
		default:
			spriteSize = entity.radius * 0.7f;
			break;
		}
		plusSprite.setSize(spriteSize, spriteSize);
		plusSprite.setOriginCenter();
		plusSprite.setScale(1f);
		minusSprite.setSize(spriteSize, spriteSize);
		minusSprite.setOriginCenter();
		minusSprite.setScale(1f);

		this.baseScale = body.getScaleX();

		// The trail starts here only while a linked state exists; otherwise it is left to tryStart
		// or resume.
		if (linkedState != null) this.start();
	}

	@Override
	public void update() {
		// Entity state 1 skips every step, so pulse, flash and linked state all stay frozen.
		if (entity.state != 1) {
			pulse.update();
			if (flashing) {
				flashColor.update();
			}
			applyPulse();
			baseScale = body.getScaleX();

			if (linkedState != null) {
				linkedState.update();
				// A linked state is dropped as soon as it finishes, so later frames no longer
				// forward to it.
				if (linkedState.isFinished()) linkedState = null;
			}
		}
	}

	@Override
	public void place() {
		Vector2 pos = entity.body.getPosition();
		// Box2D stores rotation in radians, while Sprite expects degrees.
		float rotation = (float) Math.toDegrees(entity.body.getTransform().getRotation());
		body.setCenter(pos.x, pos.y);
		body.setRotation(rotation);
		shadow.setCenter(pos.x,pos.y);
		shadow.setRotation(rotation);
		
		// Polarity 0 shows minus, 1 shows plus, and other values show no sign; draw uses the same
		// rule.
		switch(entity.target.polarity) {
		case 0:
			minusSprite.setCenter(pos.x,pos.y);
			break;
		case 1:
			plusSprite.setCenter(pos.x,pos.y);
			break;
		}

		switch (effectState) {
		case 1:
			// A running trail is stepped before it is moved, so newly emitted particles come from
			// the previous frame's position.
			activeEffect.update(GameConstants.frameTime);
			activeEffect.setPosition(pos.x, pos.y);
			break;
		case 2:
			// A finishing trail no longer follows the body and runs at three times speed so it
			// clears sooner; state returns to 0 when no particles remain.
			activeEffect.update(GameConstants.frameTime*3);
			if (activeEffect.isComplete()) {
				effectState = 0;
			}
			break;
		}

		if (linkedState != null) {
			linkedState.place();
			if (linkedState.isFinished()) linkedState = null;
		}
	}

	@Override
	public void deactivate() {
		// The trail is hidden at once without finishing, since drawEffect draws nothing in state
		// 0.
		effectState = 0;
		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}

	@Override
	public void tryStart() {
		// Because && binds before ||, this starts an idle trail anywhere but restarts a finishing
		// trail only while on screen; a running trail is never restarted.
		if (effectState == 0 || isOnScreen() && effectState != 1) {
			if (linkedState != null) {
				linkedState.deactivate();
				linkedState = null;
			}
			this.start();
		}
	}

	@Override
	public void start() {
		// The element picks the colour and the lane picks which effect instance is used.
		switch (entity.target.element) {
		case 1:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 0:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 2:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 3:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 10:
			// The multi-colour trail tints emitters 0 to 3 green, pink, blue and yellow and keeps
			// all four running.
			activeEffect = multiEffects[entity.target.lane];
			activeEffect.getEmitters().get(0).getTint().setColors(GameConstants.colorGreenRgb);
			activeEffect.getEmitters().get(1).getTint().setColors(GameConstants.colorPinkRgb);
			activeEffect.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
			activeEffect.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
			activeEffect.getEmitters().get(0).setContinuous(true);
			activeEffect.getEmitters().get(1).setContinuous(true);
			activeEffect.getEmitters().get(2).setContinuous(true);
			activeEffect.getEmitters().get(3).setContinuous(true);
			break;
		}
		// The trail is placed before it starts so its first particles appear at the body rather
		// than at the last position.
		activeEffect.setPosition(entity.body.getPosition().x,entity.body.getPosition().y);
		activeEffect.start();
		effectState = 1;
	}

	@Override
	public void pause() {
		// Pausing the pulse and saving the current scale in baseScale keeps setSpriteScale scaling from
		// the size the element had when the fade began.
		this.pulse.setPaused(true);
		baseScale = this.body.getScaleX();
		this.stopEmitting(false);
	}

	@Override
	public void resume() {
		this.pulse.setPaused(false);
		this.start();
	}
	
	@Override
	public void drawEffect() {
		// The linked trail is drawn first, so this one is drawn over it.
		if (linkedState != null) linkedState.drawEffect();
		if (this.effectState != 0) activeEffect.draw(GameScreen.instance.batch);
	}

	@Override
	public void draw() {
		// The linked state is drawn under this element's shadow, body and sign.
		if (linkedState != null) linkedState.draw();
		shadow.draw(GameScreen.instance.batch);
		body.draw(GameScreen.instance.batch);
		switch(entity.target.polarity) {
		case 0:
			minusSprite.draw(GameScreen.instance.batch);
			break;
		case 1:
			plusSprite.draw(GameScreen.instance.batch);
			break;
		}
	}

	@Override
	public boolean isFinished() {
		// The element counts as finished only when its own trail is idle and any linked state is
		// finished too.
		if (linkedState != null) {
			if (effectState != 0 || !linkedState.isFinished()) return false;
		} else {
			if (effectState != 0) return false;
		}
		return true;
	}

	@Override
	public boolean isOnScreen() {
		// The shadow's width is used because it is the widest sprite.
		float halfWidth = shadow.getWidth() / 2;
		float x = entity.body.getPosition().x;
		// Only the edge nearer the screen centre is tested: with shadow width 40 and x at or past
		// halfWidth, the test is x minus 20 below screenWidth; otherwise it is x plus 20 above 0.
		return x >= GameConstants.halfWidth ? x - halfWidth < GameConstants.screenWidth : x + halfWidth > 0;
	}

}
