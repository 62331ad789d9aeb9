/*
 * Drives one ball skin with four size variants, each made of a main sprite, a glow copy and a
 * shadow, plus a polarity marker and a particle trail. setup() picks the variant from the target
 * lane and sizes everything from the ball radius. update() advances the scale pulse and colour
 * cycle, place() moves the sprites and trail to the physics body, and drawEffect() and draw()
 * render them. The trail runs through the byte state: start() or tryStart() begins it, and
 * stopEmitting() or pause() drains it. Phases from getPhase() reuse the same mainSprite,
 * glowSprite and shadowSprite fields, so a phase's play() and setup() overwrite each other's
 * variant choice.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;

class ElementActor3 extends ElementState {
	
	/**
	 * Glow offset from the body centre, chosen in setup() and added in place().
	 */
	private float offsetX, offsetY;
	/**
	 * Arrays are indexed by variant 0 to 3, and the single sprite fields below point into them for
	 * the current variant.
	 */
	com.badlogic.gdx.graphics.g2d.Sprite[] mainSprites, glowSprites, shadowSprites;
	com.badlogic.gdx.graphics.g2d.Sprite mainSprite, glowSprite, shadowSprite;
	private com.badlogic.gdx.graphics.g2d.Sprite plus, minus;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect activeEffect;
	/**
	 * effects uses only its first emitter and multiEffects uses four; activeEffect points at one
	 * of them after start().
	 */
	private com.badlogic.gdx.graphics.g2d.ParticleEffect[] effects, multiEffects;
	com.weltavex.polarity.tween.FloatTween pulse;
	com.weltavex.polarity.tween.PathTween colorCycle;
	float baseScale;
	/**
	 * Trail state: 0 idle, 1 emitting and following the body, 2 being advanced at triple frameTime
	 * until activeEffect.isComplete() returns true, then back to 0.
	 */
	private byte state;
	
	ElementActor3(int index) {
		elementIndex = index;
		String spriteName = "s" + index;
		unlocked = new boolean[4];
		mainSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		glowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		effects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
		Array frames;
		float scale;
		state = 0;
		for (byte i = 0; i < 4; i++) {
			mainSprites[i] = com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite(spriteName + "e" + i);
			// Every sprite starts one screen width to the left, out of view, until setup() or
			// place() moves it.
			mainSprites[i].setPosition(-com.weltavex.polarity.GameConstants.screenWidth, -15);
			// The glow copies the main region but starts fully transparent; setElementType() later
			// sets its alpha.
			glowSprites[i] = new com.badlogic.gdx.graphics.g2d.Sprite(mainSprites[i]);
			glowSprites[i].setColor(0, 0, 0, 0);
			shadowSprites[i] = com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite("eshadow" + i);
			shadowSprites[i].setPosition(-com.weltavex.polarity.GameConstants.screenWidth, -15);
			effects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			effects[i].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE"));
			// Each trail gets a one-frame sprite array holding the variant's trail region.
			frames = new Array(false, 1);
			frames.add(com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite(spriteName + "trail" + i));
			effects[i].getEmitters().first().setSprites(frames);
			// Variant 0 uses aspectScale, variant 3 adds 7.5 percent, and variants 1 and 2 add 15
			// percent; e.g. aspectScale 1 and a loaded lowMin of 10 give 11.5 for variant 1.
			switch(i) {
			case 0:
				scale = com.weltavex.polarity.GameConstants.aspectScale;
				break;
			case 3:
				scale = com.weltavex.polarity.GameConstants.aspectScale * 1.075f; 
				break;
			default:
				scale = com.weltavex.polarity.GameConstants.aspectScale * 1.15f;
			}
			float lowMin = effects[i].getEmitters().first().getXScale().getLowMin() * scale;
			float lowMax = effects[i].getEmitters().first().getXScale().getLowMax() * scale;
			float highMin = effects[i].getEmitters().first().getXScale().getHighMin() * scale;
			float highMax = effects[i].getEmitters().first().getXScale().getHighMax() * scale;
			// The scaled X values are written to both X and Y, so the Y ranges loaded from the
			// file are replaced.
			effects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
			effects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
			effects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
			effects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
		}
		plus = com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite("plus");
		plus.setPosition(-com.weltavex.polarity.GameConstants.screenWidth, -15);
		minus = com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite("minus");
		minus.setPosition(-com.weltavex.polarity.GameConstants.screenWidth, -15);
		multiEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
		for (byte i = 0; i < 4; i++) {
			multiEffects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			multiEffects[i].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE_multi"));
			// Reads emitters 0 to 3, so the multi trail file must define at least four; all four
			// share the variant's trail region, scale by aspectScale alone and copy X to Y as
			// above.
			for (byte j = 0; j < 4; j++) {
				frames = new Array(false, 1);
				frames.add(com.weltavex.polarity.effects.SoundManager.ingameAtlas1.createSprite(spriteName + "trail" + i));
				multiEffects[i].getEmitters().get(j).setSprites(frames);
				float lowMin = multiEffects[i].getEmitters().get(j).getXScale().getLowMin();
				lowMin *= com.weltavex.polarity.GameConstants.aspectScale;
				float lowMax = multiEffects[i].getEmitters().get(j).getXScale().getLowMax();
				lowMax *= com.weltavex.polarity.GameConstants.aspectScale;
				float highMin = multiEffects[i].getEmitters().get(j).getXScale().getHighMin();
				highMin *= com.weltavex.polarity.GameConstants.aspectScale;
				float highMax = multiEffects[i].getEmitters().get(j).getXScale().getHighMax();
				highMax *= com.weltavex.polarity.GameConstants.aspectScale;
				multiEffects[i].getEmitters().get(j).getXScale().setLow(lowMin, lowMax);
				multiEffects[i].getEmitters().get(j).getXScale().setHigh(highMin, highMax);
				multiEffects[i].getEmitters().get(j).getYScale().setLow(lowMin, lowMax);
				multiEffects[i].getEmitters().get(j).getYScale().setHigh(highMin, highMax);
			}
		}
		// This actor-level pulse drives the main and glow scale, separate from each phase's
		// rotation tween.
		pulse = new com.weltavex.polarity.tween.FloatTween();
		pulse.setDurationRange(0.5f, 1.2f);
		pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.sine);
		// Pulse values stay between 0.87 and 1.15; setup() restarts the pulse and pause() pauses
		// it.
		pulse.setRange(0.87f, 1.15f);
		// colorCycle gets its keyframes and duration in setElementType().
		colorCycle = new com.weltavex.polarity.tween.PathTween();
		colorCycle.setInterpolation(com.badlogic.gdx.math.Interpolation.linear);
		phases = new Phase[4];
	}
	
	/**
	 * Needs mainSprite and glowSprite assigned first, which setup() or a phase's play() does. Only
	 * the first three colorCycle values are applied; the fourth argument keeps mainSprite.getColor().a.
	 */
	final void refreshColor() {
		// A paused pulse leaves the scale untouched, so pause() freezes the size at its current
		// value.
		if (!pulse.isPaused()) {
			mainSprite.setScale(pulse.getValue());
			glowSprite.setScale(pulse.getValue());
		}
		float[] values = colorCycle.getValues();
		mainSprite.setColor(values[0], values[1], values[2], mainSprite.getColor().a);
	}
	
	@Override
	public void reset() {}
	
	@Override
	public void setElementType(byte type) {
		// Types outside 0 to 3 and 10 keep the keyframes and shadow colour from the previous call,
		// but the alphas below are set in every case; shadowSprite must already be assigned.
		switch (type) {
		case 0:
			colorCycle.setKeyframes(com.weltavex.polarity.GameConstants.colorPinkArray, com.weltavex.polarity.GameConstants.colorRedArray);
			colorCycle.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(com.weltavex.polarity.GameConstants.colorLightPink);
			break;
		case 1:
			colorCycle.setKeyframes(com.weltavex.polarity.GameConstants.colorGreenArray, com.weltavex.polarity.GameConstants.colorLimeArray);
			colorCycle.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(com.weltavex.polarity.GameConstants.colorLightGreen);
			break;
		case 2:
			colorCycle.setKeyframes(com.weltavex.polarity.GameConstants.colorBlueArray, com.weltavex.polarity.GameConstants.colorPurpleArray);
			colorCycle.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(com.weltavex.polarity.GameConstants.colorLightBlue);
			break;
		case 3:
			colorCycle.setKeyframes(com.weltavex.polarity.GameConstants.colorOrangeArray, com.weltavex.polarity.GameConstants.colorYellowArray);
			colorCycle.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(com.weltavex.polarity.GameConstants.colorLightYellow);
			break;
		case 10:
			colorCycle.setKeyframes(com.weltavex.polarity.GameConstants.colorRedArray, com.weltavex.polarity.GameConstants.colorLimeArray,
					com.weltavex.polarity.GameConstants.colorPurpleArray, com.weltavex.polarity.GameConstants.colorYellowArray);
			colorCycle.setDurationRange(0.35f, 0.45f);
			shadowSprite.setPackedColor(com.weltavex.polarity.GameConstants.colorWhite);
		}
		mainSprite.setAlpha(1);
		shadowSprite.setAlpha(0.63f);
		glowSprite.setAlpha(0.4f);
		colorCycle.setColor(null);
		// Calling refreshColor() here applies the new colours and pulse scale at once, without
		// waiting for the next update().
		refreshColor();
	}
	
	@Override
	public void setSpriteScale(float value) {
		// Main and glow are multiplied by baseScale, taken from mainSprite.getScaleX() after the latest pulse
		// step; plus, minus and shadow take value directly.
		mainSprite.setScale(baseScale * value);
		glowSprite.setScale(baseScale * value);
		plus.setScale(value);
		minus.setScale(value);
		shadowSprite.setScale(value);
	}
	
	@Override
	public void stopEmitting(boolean withLinked) {
		// With withLinked the call also reaches the linked chain and only moves a running trail
		// (state 1) to draining. Without it the trail is set to draining whatever its state, which
		// needs activeEffect set by an earlier start().
		if (withLinked) {
			if (linkedState != null) linkedState.stopEmitting(true);
			if (state != 2 && state != 0) { 
				// Turning continuous off lets each emitter finish its current run instead of
				// repeating, so isComplete() can later become true in place().
				for (byte i = 0; i < activeEffect.getEmitters().size; i++) activeEffect.getEmitters().get(i).setContinuous(false);
				state = 2;
			}
		} else {
			for (byte i = 0; i < activeEffect.getEmitters().size; i++) activeEffect.getEmitters().get(i).setContinuous(false);
			state = 2;
		}
	}
	
	// phases are created lazily, one per element slot
	private Phase[] phases;
			
	@Override
	public Phase getPhase(final byte phaseIndex) {
		// Each phase is built once per index and cached.
		if (phases[phaseIndex] == null) {
			phases[phaseIndex] = new Phase() {

				// The phase index picks the sprite variant. scale3 comes from setScale(), which
				// must be called before play().
				private final byte index = phaseIndex;
				private float scale3;
				// Rotation tween owned by the phase, created on the first play().
				private com.weltavex.polarity.tween.FloatTween pulse;
				
				@Override
				void updateRotation() {
					pulse.update();
					float rot = pulse.getValue();
					mainSprite.setRotation(rot);
					shadowSprite.setRotation(rot);
				}
				
				@Override
				public float getCenterX() {
					// The centre is read from the shadow, which setX and setY keep centred
					// together with the main sprite.
					return shadowSprite.getX() + shadowSprite.getWidth() / 2;
				}
				
				@Override
				public void setX(float value) {
					mainSprite.setCenterX(value);
					shadowSprite.setCenterX(value);
				}

				@Override
				public float getCenterY() {
					return shadowSprite.getY() + shadowSprite.getHeight() / 2;
				}
				
				@Override
				public void play(byte elemType) {
					initState(elementIndex, index);
					mainSprite = mainSprites[index];
					glowSprite = glowSprites[index];
					shadowSprite = shadowSprites[index];
					setElementType(elemType);
					// The size factor per variant matches setup(); e.g. index 3 with scale3 10
					// gives a 23.5 square main sprite and a 40 square shadow.
					float sc = 2;
					switch (index) {
					case 1:
						sc = 2.25f;
						break;
					case 2:
						sc = 2.2f;
						break;
					case 3:
						sc = 2.35f;
						break;
					}
					float size = sc * scale3;
					mainSprite.setSize(size, size);
					mainSprite.setOriginCenter();
					
					// Scale is reset to 1 after setSize. refreshColor() below then applies the
					// pulse, and baseScale is read afterwards.
					mainSprite.setScale(1f);
					size = 4 * scale3;
					shadowSprite.setSize(size, size);
					shadowSprite.setOriginCenter();
					shadowSprite.setScale(1);
					if (pulse == null) pulse = createPulse();
					// The rotation tween restarts each time the phase is played.
					pulse.restartRandom();
					refreshColor();
					baseScale = mainSprite.getScaleX();
				}
				
				@Override
				public int getIndex() {
					// Returns the actor's element index, not the phase index.
					return elementIndex;
				}
				
				@Override
				public void setAlpha(float alpha) {
					// alphaFactor from initState or setMode dims locked phases to 0.4, and the
					// shadow stays at 0.63 of the main alpha.
					mainSprite.setAlpha(alphaFactor * alpha);
					shadowSprite.setAlpha(alphaFactor * alpha * 0.63f);
				}
				
				@Override
				public void setScale(float value) {
					scale3 = value;
				}
				
				@Override
				public void updateAll() {
					// Uses the actor's scale pulse rather than the phase's rotation tween, and
					// scales only the main sprite, since a phase never draws the glow.
					if (!ElementActor3.this.pulse.isPaused()) {
						ElementActor3.this.pulse.update();
						mainSprite.setScale(ElementActor3.this.pulse.getValue());
						baseScale = mainSprite.getScaleX();
					}
					colorCycle.update();
					float[] values = colorCycle.getValues();
					mainSprite.setColor(values[0], values[1], values[2], mainSprite.getColor().a);
					updateRotation();
				}

				@Override
				public void setY(float value) {
					mainSprite.setCenterY(value);
					shadowSprite.setCenterY(value);
				}
				
				@Override
				public void offset(float value) {
					// Shifts both sprites vertically by value from the main sprite's current
					// centre.
					float y = mainSprite.getY() + mainSprite.getHeight() / 2 + value;
					mainSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}
				
				@Override
				public void draw() {
					// Shadow first so the main sprite covers it.
					shadowSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
					mainSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
				}
				
				@Override
				public int getPrice() {
					return 40;
				}
			};
		}
		return phases[phaseIndex];
	}
	
	@Override
	public void setup() {
		// target.lane picks the variant and must be 0 to 3.
		mainSprite = mainSprites[entity.target.lane];
		glowSprite = glowSprites[entity.target.lane];
		shadowSprite = shadowSprites[entity.target.lane];
		// The pulse restarts before setElementType(), whose refreshColor() reads it.
		pulse.restartRandom();
		setElementType(entity.target.element);
		// Worked sizes for lane 1 and radius 10: main 22.5, glow 27 with offsets of 3 in random
		// signs, shadow 40, plus and minus 6.8.
		float sc = 2;
		switch (entity.target.lane) {
		case 1:
			sc = 2.25f;
			break;
		case 2:
			sc = 2.2f;
			break;
		case 3:
			sc = 2.35f;
			break;
		}
		float size = sc * entity.radius;
		mainSprite.setSize(size, size);
		mainSprite.setOriginCenter();
		// setScale(1) after setSize overrides the pulse scale that refreshColor() just applied, so
		// baseScale below is 1 until the next update().
		mainSprite.setScale(1);
		size *= 1.2f;
		// glow is shifted randomly by a ninth of its size on each axis
		offsetX = size / 9;
		if (com.badlogic.gdx.math.MathUtils.randomBoolean()) offsetX *= -1;
		offsetY = size / 9;
		if (com.badlogic.gdx.math.MathUtils.randomBoolean()) offsetY *= -1;
		glowSprite.setSize(size, size);
		glowSprite.setOriginCenter();
		glowSprite.setScale(1);
		size = 4 * entity.radius;
		shadowSprite.setSize(size, size);
		shadowSprite.setOriginCenter();
		shadowSprite.setScale(1);
		switch (entity.target.lane) {
		case 0:
			size = entity.radius * 0.8f;
			break;
		case 1:
			size = entity.radius * 0.68f;
			break;
		default:
			size = entity.radius * 0.7f;
			break;
		}
		plus.setSize(size, size);
		plus.setOriginCenter();
		plus.setScale(1);
		minus.setSize(size, size);
		minus.setOriginCenter();
		minus.setScale(1);
		baseScale = mainSprite.getScaleX();
		// With a linked state present, the trail starts at once.
		if (linkedState != null) start();
	}
	
	@Override
	public void update() {
		// While entity.state is 1, pulse, colour and the linked state all stay frozen.
		if (entity.state != 1) {
			pulse.update();
			colorCycle.update();
			refreshColor();
			baseScale = mainSprite.getScaleX();
			if (linkedState != null) {
				linkedState.update();
				// Finished linked states are dropped, so later calls skip them.
				if (linkedState.isFinished()) linkedState = null;
			}
		}
	}
	
	@Override
	public void place() {
		com.badlogic.gdx.math.Vector2 pos = entity.body.getPosition();
		// The body rotation is in radians, and sprites take degrees.
		float rot = (float) Math.toDegrees(entity.body.getTransform().getRotation());
		mainSprite.setCenter(pos.x, pos.y);
		mainSprite.setRotation(rot);
		glowSprite.setCenter(pos.x + offsetX, pos.y + offsetY);
		glowSprite.setRotation(rot);
		shadowSprite.setCenter(pos.x, pos.y);
		shadowSprite.setRotation(rot);
		// target.polarity 0 shows minus, 1 shows plus, and any other value shows neither.
		switch (entity.target.polarity) {
		case 0:
			minus.setCenter(pos.x, pos.y);
			break;
		case 1:
			plus.setCenter(pos.x, pos.y);
			break;
		}
		// State 1 steps the trail at frame speed and then moves it to the body. State 2 runs it at
		// three times that speed where it stands and returns to idle once it is complete.
		switch (state) {
		case 1:
			activeEffect.update(com.weltavex.polarity.GameConstants.frameTime);
			activeEffect.setPosition(pos.x, pos.y);
			break;
		case 2:
			activeEffect.update(com.weltavex.polarity.GameConstants.frameTime * 3);
			if (activeEffect.isComplete()) state = 0;
			break;
		}
		if (linkedState != null) {
			linkedState.place();
			if (linkedState.isFinished()) linkedState = null;
		}
	}
	
	@Override
	public void deactivate() {
		// Drops the trail at once without draining it; the linked state is deactivated and
		// released.
		state = 0;
		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}
	
	@Override
	public void tryStart() {
		// Restarts when idle, or when draining (state 2) while the shadow is on screen; a running
		// trail is left alone. Any linked state is deactivated and discarded first.
		if (state == 0 || (isOnScreen() && state != 1)) {
			if (linkedState != null) {
				linkedState.deactivate();
				linkedState = null;
			}
			start();
		}
	}
	
	@Override
	public void start() {
		// target.element must be 0 to 3 or 10; any other value leaves activeEffect as it was. Type 10
		// uses the multi trail and colours its four emitters pink, green, blue and yellow.
		switch (entity.target.element) {
		case 0:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(com.weltavex.polarity.GameConstants.colorPinkRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 1:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(com.weltavex.polarity.GameConstants.colorGreenRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 2:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(com.weltavex.polarity.GameConstants.colorBlueRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 3:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(com.weltavex.polarity.GameConstants.colorYellowRgb);
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 10:
			activeEffect = multiEffects[entity.target.lane];
			activeEffect.getEmitters().get(0).getTint().setColors(com.weltavex.polarity.GameConstants.colorPinkRgb);
			activeEffect.getEmitters().get(1).getTint().setColors(com.weltavex.polarity.GameConstants.colorGreenRgb);
			activeEffect.getEmitters().get(2).getTint().setColors(com.weltavex.polarity.GameConstants.colorBlueRgb);
			activeEffect.getEmitters().get(3).getTint().setColors(com.weltavex.polarity.GameConstants.colorYellowRgb);
			activeEffect.getEmitters().get(0).setContinuous(true);
			activeEffect.getEmitters().get(1).setContinuous(true);
			activeEffect.getEmitters().get(2).setContinuous(true);
			activeEffect.getEmitters().get(3).setContinuous(true);
			break;
		}
		// The effect is moved to the body before start() so the first particles appear there;
		// state 1 lets place() keep it there.
		activeEffect.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
		activeEffect.start();
		state = 1;
	}
	
	@Override
	public void pause() {
		// baseScale is captured with the pulse frozen, and the trail drains without touching the
		// linked state.
		pulse.setPaused(true);
		baseScale = mainSprite.getScaleX();
		stopEmitting(false);
	}
	
	@Override
	public void resume() {
		pulse.setPaused(false);
		// start() begins a fresh trail from the body rather than continuing the drained one.
		start();
	}
	
	@Override
	public void drawEffect() {
		if (linkedState != null) linkedState.drawEffect();
		// The idle state draws no trail, which also avoids reading activeEffect before the first
		// start().
		if (state == 0) return;
		activeEffect.draw(com.weltavex.polarity.GameScreen.instance.batch);
	}
	
	@Override
	public void draw() {
		if (linkedState != null) linkedState.draw();
		// Drawn in this order: the linked state beneath, then glow, shadow, main, and finally the
		// polarity marker on top.
		glowSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
		shadowSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
		mainSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
		switch (entity.target.polarity) {
		case 0:
			minus.draw(com.weltavex.polarity.GameScreen.instance.batch);
			break;
		case 1:
			plus.draw(com.weltavex.polarity.GameScreen.instance.batch);
			break;
		}
	}
	
	@Override
	public boolean isFinished() {
		// Finished only when the trail is idle and any linked state is finished too.
		boolean res = true;
		if (linkedState != null) {
			if (state != 0 || !linkedState.isFinished()) res = false;
		} else if (state != 0) res = false;
		return res;
	}
	
	// true while the shadow sprite still overlaps the screen horizontally
	@Override
	public boolean isOnScreen() {
		float halfWidth = shadowSprite.getWidth() / 2;
		float x = entity.body.getPosition().x;
		// The right half checks the shadow's left edge and the left half its right edge; e.g. half
		// width 20 and x -15 give a right edge of 5 > 0, so the shadow counts as on screen.
		if (x >= com.weltavex.polarity.GameConstants.halfWidth) {
			return x - halfWidth < com.weltavex.polarity.GameConstants.screenWidth;
		}
		else return halfWidth + x > 0;
	}
	
}
