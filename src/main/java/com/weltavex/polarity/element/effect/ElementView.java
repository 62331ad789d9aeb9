package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.effects.SoundManager;

/** Graphical representation of a spinning element and its trail effect. */
class ElementView extends ElementState {
	Sprite topSprite;
	Sprite bottomSprite;
	Sprite shadowSprite;

	/** Records which element is on top. */
	byte drawOrder;

	/** Records scales of both rotating elements. */
	float topScale, bottomScale;

	/** Stores the trail effect associated with this element's type. */
	private ParticleEffect activeEffect;

	/** Current color frame of both rotating elements. */
	private byte topFrame, bottomFrame;

	/** Holds the elements that are rotating. */
	Sprite[] topSprites, bottomSprites, shadowSprites;

	/** References the trail patterns associated with each element. */
	private ParticleEffect[] trailEffects;

	/** Whether the trail effect is off (0), running (1) or fading out (2). */
	private byte effectState;

	/** Drawn for elements of positive polarity. */
	private Sprite plusSprite;

	/** Drawn for elements of negative polarity. */
	private Sprite minusSprite;

	/** Trail effects for multi-colored elements. */
	private ParticleEffect[] multiTrailEffects;

	/** Phases created on demand, one per element set. */
	private ElementState.Phase[] animations;

	ElementView (int elementIndex) {
		this.elementIndex = elementIndex;
		String name = "s" + elementIndex;

		/** Loads the different element sprites and trail effects. */
		unlocked = new boolean[4];
		topSprites = new Sprite[4];
		bottomSprites = new Sprite[4];
		shadowSprites = new Sprite[4];
		trailEffects = new ParticleEffect[4];
		effectState = 0;

		for (int i = 0; i < 4; i++) {
			topSprites[i] = SoundManager.ingameAtlas1.createSprite(name + "e" + i);
			bottomSprites[i] = SoundManager.ingameAtlas1.createSprite(name + "e" + i);
			topSprites[i].setPosition(-GameConstants.screenWidth, -15.0f);
			bottomSprites[i].setPosition(-GameConstants.screenWidth, -15.0f);
			shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
			shadowSprites[i].setPosition(-GameConstants.screenWidth, -15.0f);

			/** Sets up trail effects and prepares them for use **/
			trailEffects[i] = new ParticleEffect();
			trailEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));

			Array<Sprite> sprites = new Array<>(false, 1);
			sprites.add(SoundManager.ingameAtlas1.createSprite(name + "trail" + i));

			trailEffects[i].getEmitters().first().setSprites(sprites);

			// Must modify particle size to ensure it properly represents the element
			float adjust;
			// Size 0 is scaled only by aspectScale, size 3 by 1.075 times that, and sizes 1 and 2
			// by 1.15 times.
			switch (i) {
			case 0:
				adjust = 1f * GameConstants.aspectScale;
				break;
			case 3:
				adjust = 1.075f * GameConstants.aspectScale;
				break;
			default:
				adjust = 1.15f * GameConstants.aspectScale;
				break;
			}

			// Values read from getXScale() are scaled and written to both getXScale() and getYScale(), so the two end up
			// equal.
			float lowMin = trailEffects[i].getEmitters().first().getXScale()
				.getLowMin() * adjust;
			float lowMax = trailEffects[i].getEmitters().first().getXScale()
				.getLowMax() * adjust;
			float highMin = trailEffects[i].getEmitters().first().getXScale()
				.getHighMin() * adjust;
			float highMax = trailEffects[i].getEmitters().first().getXScale()
				.getHighMax() * adjust;

			trailEffects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
			trailEffects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
			trailEffects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
			trailEffects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
		}

		plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
		plusSprite.setPosition(-GameConstants.screenWidth, -15.0f);

		minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
		minusSprite.setPosition(-GameConstants.screenWidth, -15.0f);

		multiTrailEffects = new ParticleEffect[4];

		for (int i = 0; i < 4; i++) {

			multiTrailEffects[i] = new ParticleEffect();
			multiTrailEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));

			// All four emitters use the trail sprite for size i. They differ only by the colour
			// set in start.
			for (byte k = 0; k < 4; k++) {

				Array<Sprite> sprites = new Array<>(false, 1);
				sprites.add(SoundManager.ingameAtlas1.createSprite(name + "trail" + i));

				multiTrailEffects[i].getEmitters().get(k).setSprites(sprites);

				// Must modify particle size to ensure it properly represents the element
				float lowMin = multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.getLowMin() * GameConstants.aspectScale;
				float lowMax = multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.getLowMax() * GameConstants.aspectScale;
				float highMin = multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.getHighMin() * GameConstants.aspectScale;
				float highMax = multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.getHighMax() * GameConstants.aspectScale;

				multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.setLow(lowMin, lowMax);
				multiTrailEffects[i].getEmitters()
					.get(k).getXScale()
					.setHigh(highMin, highMax);
				multiTrailEffects[i].getEmitters()
					.get(k).getYScale()
					.setLow(lowMin, lowMax);
				multiTrailEffects[i].getEmitters()
					.get(k).getYScale()
					.setHigh(highMin, highMax);
			}
		}

		linkedState = null;
		// Phases are created lazily in getPhase, one per set index 0–3.
		animations = new ElementState.Phase[4];
	}

	/** Flips the top element in its animation sequence */
	private void flipTop () {

		// If the frame is neither value, it is randomized.
		switch (topFrame) {

			// The top sprite alternates between red (1) and lime (2). Any other frame, such as the
			// initial 0, picks one at random.
			case 1:
				topFrame = 2;
				topSprite.setPackedColor(GameConstants.colorLime);
				break;
			case 2:
				topFrame = 1;
				topSprite.setPackedColor(GameConstants.colorRed);
				break;
			default:
				if (MathUtils.randomBoolean()) {
					topFrame = 1;
					topSprite.setPackedColor(GameConstants.colorRed);
				} else {
					topFrame = 2;
					topSprite.setPackedColor(GameConstants.colorLime);
				}
		}
	}

	/** Flips the bottom element in its animation sequence */
	private void flipBottom () {

		// Same principle as flipTop().
		switch (bottomFrame) {

			// The bottom sprite alternates between purple (3) and yellow (4). Other frames pick at
			// random.
			case 3:
				bottomFrame = 4;
				bottomSprite.setPackedColor(GameConstants.colorYellow);
				break;
			case 4:
				bottomFrame = 3;
				bottomSprite.setPackedColor(GameConstants.colorPurple);
				break;
			default:
				if (MathUtils.randomBoolean()) {
					bottomFrame = 3;
					bottomSprite.setPackedColor(GameConstants.colorPurple);
				} else {
					bottomFrame = 4;
					bottomSprite.setPackedColor(GameConstants.colorYellow);
				}
		}
	}

	@Override
	public void reset () {}

	/** Sets the sprite colors to match the element type. */
	@Override
	public void setElementType (byte elementType) {

		switch (elementType) {

			case 0:
				topSprite.setPackedColor(GameConstants.colorPink);
				bottomSprite.setPackedColor(GameConstants.colorRed);
				shadowSprite.setPackedColor(GameConstants.colorLightPink);
				break;
			case 1:
				topSprite.setPackedColor(GameConstants.colorGreen);
				bottomSprite.setPackedColor(GameConstants.colorLime);
				shadowSprite.setPackedColor(GameConstants.colorLightGreen);
				break;
			case 2:
				topSprite.setPackedColor(GameConstants.colorBlue);
				bottomSprite.setPackedColor(GameConstants.colorPurple);
				shadowSprite.setPackedColor(GameConstants.colorLightBlue);
				break;
			case 3:
				topSprite.setPackedColor(GameConstants.colorOrange);
				bottomSprite.setPackedColor(GameConstants.colorYellow);
				shadowSprite.setPackedColor(GameConstants.colorLightYellow);
				break;
			// Multi elements take their colours from the flip cycle instead of a fixed pair. The
			// case falls through into an empty default.
			case 10:
				flipTop();
				flipBottom();
				shadowSprite.setPackedColor(GameConstants.colorWhite);
			default:
		}

		// Applied to the shadow for every type, including unknown ones.
		shadowSprite.setAlpha(0.63f);
	}

	/** Multiplies the sprite scales by the given factor. */
	@Override
	public void setSpriteScale (float lerp) {

		// The stored scales are multiplied, not replaced. Example: topScale 0.8 with lerp 0.5 gives
		// 0.4. The signs and the shadow take lerp directly.
		topSprite.setScale(topScale * lerp);
		bottomSprite.setScale(bottomScale * lerp);
		plusSprite.setScale(lerp);
		minusSprite.setScale(lerp);
		shadowSprite.setScale(lerp);
	}

	/** Lets the trail effect fade out. */
	@Override
	public void stopEmitting (boolean withLinked) {

		// With withLinked, the linked state is stopped too and an idle or fading effect is left alone.
		if (withLinked) {
			if (linkedState != null) {
				linkedState.stopEmitting(true);
			}
			// Only a running effect (1) switches to fading. Repeated calls while fading or off
			// change nothing.
			if (effectState != 2 && effectState != 0) {
				for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
					activeEffect.getEmitters()
						.get(i).setContinuous(false);
				}
				effectState = 2;
			}
		} else {
			// Pausing always marks the effect as fading, even if it was off. activeEffect must
			// already have been set by start.
			for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
				activeEffect.getEmitters()
					.get(i).setContinuous(false);
			}
			effectState = 2;
		}
	}

	/** Returns the phase for the given element set, creating it on first use.
	 * @param index Full spinning element set index */
	@Override
	public ElementState.Phase getPhase (final byte index) {

		if (animations[index] == null) {
			animations[index] = new Phase() {

				/** 1 when the sprites grow in, 0 when they shrink out. */
				private byte direction;

				private float spinDuration;

				private FloatTween pulse;

				/** Size the sprites are scaled from. */
				private float value;

				// The set index is captured so each phase keeps using its own sprite set.
				private final byte setIndex = index;

				@Override
				public int getPrice () { return 0; }

				/** Readjusts visuals to correspond with element size and properties. */
				@Override
				public void play (byte type) {

					// Sprites are switched to this phase's set before any colour, size or alpha is
					// applied.
					initState(elementIndex, setIndex);

					topSprite = topSprites[setIndex];
					bottomSprite = bottomSprites[setIndex];
					shadowSprite = shadowSprites[setIndex];

					setElementType(type);
					topSprite.setSize(value * 2f, value * 2f);
					bottomSprite.setSize(value * 2f, value * 2f);
					topSprite.setOriginCenter();
					bottomSprite.setOriginCenter();

					shadowSprite.setSize(value * 3.8f, value * 3.8f);
					shadowSprite.setOriginCenter();
					shadowSprite.setScale(1f);

					// direction plays the part polarity plays in setup: 1 grows one sprite
					// in over the other, 0 shrinks the front one out.
					direction = MathUtils.randomBoolean() ? (byte)1 : 0;

					// Randomly decides which element goes on top
					switch (direction) {
						case 0:
							topSprite.setScale(1f);
							bottomSprite.setScale(1f);
							if (MathUtils.randomBoolean()) {
								drawOrder = 1;
							} else {
								drawOrder = 2;
							}
							break;
						case 1:
							if (MathUtils.randomBoolean()) {
								topSprite.setScale(1f);
								bottomSprite.setScale(0f);
								drawOrder = 2;
							} else {
								topSprite.setScale(0f);
								bottomSprite.setScale(1f);
								drawOrder = 1;
							}
							break;
					}

					topScale = topSprite.getScaleX();
					bottomScale = bottomSprite.getScaleX();

					spinDuration = MathUtils.random(0.8f, 2f);

					if (pulse == null) {
						pulse = createPulse();
					}

					pulse.restartRandom();
					updateRotation();
				}

				@Override
				public void setScale (float value) {

					this.value = value;
				}

				@Override
				public int getIndex () {  return elementIndex; }

				@Override
				public void setX (float x) {

					topSprite.setCenterX(x);
					bottomSprite.setCenterX(x);
					shadowSprite.setCenterX(x);
				}

				/** Rotates elements so that the one on top becomes the bottom element and vice
				 * versa. */
				@Override
				public void updateAll () {

					// A larger spinDuration gives a larger step per frame, so a faster spin.
					float add = GameConstants.targetFrameTime * spinDuration;

					// Adjusts top and bottom elements' scales to determine which is in front
					// and which is behind
					if (direction == 1) {
						switch (drawOrder) {
							case 1:
								float top = topSprite.getScaleX();

								if (top + add >= 1f) {
									topSprite.setScale(1f);
									bottomSprite.setScale(0f);
									drawOrder = 2;
								} else {
									top += add;
									topSprite.setScale(top);
								}
								break;
							case 2:
								float bottom = bottomSprite.getScaleX();

								if (bottom + add >= 1f) {
									bottomSprite.setScale(1f);
									topSprite.setScale(0f);
									drawOrder = 1;
								} else {
									bottom += add;
									bottomSprite.setScale(bottom);
								}
								break;
						}
					} else {
						switch (drawOrder) {
							case 1:
								float top = topSprite.getScaleX();

								if (top - add <= 0f) {
									topSprite.setScale(1f);
									drawOrder = 2;
								} else {
									top -= add;
									topSprite.setScale(top);
								}
								break;
							case 2:
								float bottom = bottomSprite.getScaleX();

								if (bottom - add <= 0f) {
									bottomSprite.setScale(1f);
									drawOrder = 1;
								} else {
									bottom -= add;
									bottomSprite.setScale(bottom);
								}
								break;
						}
					}
					topScale = topSprite.getScaleX();
					bottomScale = bottomSprite.getScaleX();

					updateRotation();
				}

				@Override
				public void setY (float y) {

					topSprite.setCenterY(y);
					bottomSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}

				/** Advances the pulse and applies its value as the rotation of all sprites. */
				@Override
				void updateRotation () {

					pulse.update();
					float rotation = pulse.getValue();

					topSprite.setRotation(rotation);
					bottomSprite.setRotation(rotation);
					shadowSprite.setRotation(rotation);
				}

				@Override
				public void offset (float offset) {

					// Uses the same centre formula as getCenterY, so the sprites move by offset
					// from their current centre.
					float newY = topSprite.getY() + topSprite.getHeight() / 2f + offset;

					topSprite.setCenterY(newY);
					bottomSprite.setCenterY(newY);
					shadowSprite.setCenterY(newY);
				}

				@Override
				public float getCenterX () {

					return shadowSprite.getX() + shadowSprite.getWidth() / 2f;
				}

				@Override
				public void setAlpha (float alpha) {

					topSprite.setAlpha(alphaFactor * alpha);
					bottomSprite.setAlpha(alphaFactor * alpha);
					// Keeps the shadow at the same 0.63 factor used by setElementType.
					shadowSprite.setAlpha(alphaFactor * alpha * 0.63f);
				}

				@Override
				public float getCenterY () {

					return shadowSprite.getY() + shadowSprite.getHeight() / 2f;
				}

				/** Draws the elements according to drawOrder, ensuring the correct one is shown
				 * on top. */
				@Override
				public void draw () {

					shadowSprite.draw(GameScreen.instance.batch);

					switch (drawOrder) {
						case 1:
							bottomSprite.draw(GameScreen.instance.batch);
							topSprite.draw(GameScreen.instance.batch);
							break;
						case 2:
							topSprite.draw(GameScreen.instance.batch);
							bottomSprite.draw(GameScreen.instance.batch);
							break;
					}
				}
			};
		}

		return animations[index];
	}

	/** Prepares the sprites for the entity's element and starts the effect if a state is linked. */
	@Override
	public void setup () {
		// target.lane indexes arrays of length 4, so it must be 0–3.
		topSprite = topSprites[entity.target.lane];
		bottomSprite = bottomSprites[entity.target.lane];
		shadowSprite = shadowSprites[entity.target.lane];

		setElementType(entity.target.element);

		topSprite.setSize(entity.radius * 2f, entity.radius * 2f);
		bottomSprite.setSize(entity.radius * 2f, entity.radius * 2f);
		topSprite.setOriginCenter();
		bottomSprite.setOriginCenter();

		shadowSprite.setSize(entity.radius * 3.8f, entity.radius * 3.8f);
		shadowSprite.setOriginCenter();
		shadowSprite.setScale(1f);

		float plusScale;
		switch (entity.target.lane) {
			case 0:
				plusScale = entity.radius * 0.9f;
				break;
			case 1:
				plusScale = entity.radius * 0.72f;
				break;
			default:
				plusScale = entity.radius * 0.8f;
				break;
		}

		plusSprite.setSize(plusScale, plusScale);
		plusSprite.setOriginCenter();
		plusSprite.setScale(1f);

		minusSprite.setSize(plusScale, plusScale);
		minusSprite.setOriginCenter();
		minusSprite.setScale(1f);

		// Polarity 0 starts with both sprites at full scale in a random order. Polarity 1 starts
		// with one at full and the other at 0.
		switch (entity.target.polarity) {
			case 0:
				topSprite.setScale(1f);
				bottomSprite.setScale(1f);

				if (MathUtils.randomBoolean()) {
					drawOrder = 1;
				} else {
					drawOrder = 2;
				}
				break;
			case 1:
				if (MathUtils.randomBoolean()) {
					topSprite.setScale(1f);
					bottomSprite.setScale(0f);
					drawOrder = 2;
				} else {
					topSprite.setScale(0f);
					bottomSprite.setScale(1f);
					drawOrder = 1;
				}
				break;
		}

		topScale = topSprite.getScaleX();
		bottomScale = bottomSprite.getScaleX();

		// Without a linked state the trail is not started here.
		if (linkedState != null) {
			start();
		}
	}

	/** Advances the spin by scaling the top and bottom sprites. */
	@Override
	public void update () {

		// A state of 1 freezes the spin: no scale change, no colour flip and no update of the
		// linked state.
		if (entity.state != 1) {

			// Scale change for this frame
			float modifier = GameConstants.targetFrameTime * entity.speed;

			// Multi elements divide by 3 instead of 3.5, so they spin about 1.17 times faster than
			// single-coloured ones.
			if (entity.target.element == 10) {
				modifier /= 3f;
			} else {
				modifier /= 3.5f;
			}

			// drawOrder 1 draws top over bottom; 2 draws bottom over top. With polarity 1 the
			// front sprite's scale rises to 1, then the pair swaps and the other one rises from 0,
			// so one sprite is always the one growing in.
			if (entity.target.polarity == 1) {
				switch (drawOrder) {
					case 1:
						float top = topSprite.getScaleX();

						// Elements "flip" when they complete a spinning cycle
						if (top + modifier >= 1f) {

							topSprite.setScale(1f);
							bottomSprite.setScale(0f);

							// The sprite just sent to 0 is recoloured while it cannot be seen, so
							// the colour change is hidden.
							if (entity.target.element == 10) {
								flipBottom();
							}

							drawOrder = 2;
						} else {
							top += modifier;
							topSprite.setScale(top);
						}
						break;
					case 2:
						float bottom = bottomSprite.getScaleX();

						if (bottom + modifier >= 1f) {
							bottomSprite.setScale(1f);
							topSprite.setScale(0f);

							if (entity.target.element == 10) {
								flipTop();
							}

							drawOrder = 1;
						} else {
							bottom += modifier;
							bottomSprite.setScale(bottom);
						}
						break;
				}
			} else {

				switch (drawOrder) {
					case 1:
						float top = topSprite.getScaleX();

						// With polarity 0 both sprites start at full scale. The front one shrinks
						// out, is reset to 1 and moves behind, where it is recoloured for multi
						// elements.
						if (top - modifier <= 0f) {
							topSprite.setScale(1f);
							drawOrder = 2;

							if (entity.target.element == 10) {
								flipTop();
							}
						} else {
							top -= modifier;
							topSprite.setScale(top);
						}
						break;
					case 2:
						float bottom = bottomSprite.getScaleX();

						if (bottom - modifier <= 0f) {
							bottomSprite.setScale(1f);
							drawOrder = 1;

							if (entity.target.element == 10) {
								flipBottom();
							}
						} else {
							bottom -= modifier;
							bottomSprite.setScale(bottom);
						}
						break;
				}
			}

			topScale = topSprite.getScaleX();
			bottomScale = bottomSprite.getScaleX();

			// The linked state spins in step with this one and is dropped once it reports
			// finished.
			if (linkedState != null) {
				linkedState.update();
				if (linkedState.isFinished()) {
					linkedState = null;
				}
			}
		}
	}

	/** By copying the degree of rotation from the game element, ensures the graphic rotates at the same
	 * speed and the trail effect remains synchronized with the element. */
	@Override
	public void place () {

		Vector2 position = entity.body.getPosition();

		// The body rotation is in radians and is converted to degrees for the sprites.
		float rotation = (float)Math.toDegrees(entity.body.getTransform()
			.getRotation());

		topSprite.setCenter(position.x, position.y);
		topSprite.setRotation(rotation);

		bottomSprite.setCenter(position.x, position.y);
		bottomSprite.setRotation(rotation);

		shadowSprite.setCenter(position.x, position.y);
		shadowSprite.setRotation(rotation);

		// Only the sign matching the polarity is moved, as only that one is drawn.
		switch (entity.target.polarity) {
			case 0:
				minusSprite.setCenter(position.x, position.y);
				break;
			case 1:
				plusSprite.setCenter(position.x, position.y);
				break;
		}

		// While running, the effect follows the body. While fading it is no longer moved, so the
		// remaining particles stay where they were emitted.
		switch (effectState) {
			case 1:
				activeEffect.update(GameConstants.frameTime);
				activeEffect.setPosition(position.x, position.y);
				break;
			case 2:
				// Runs the effect faster while it fades out
				activeEffect.update(GameConstants.frameTime * 3f);

				// Returning to 0 here is what lets isFinished report true and drawEffect stop
				// drawing.
				if (activeEffect.isComplete()) {
					effectState = 0;
				}
		}

		if (linkedState != null) {
			linkedState.place();
			if (linkedState.isFinished()) {
				linkedState = null;
			}
		}
	}

	/** Turns the effect off at once and drops the linked state. */
	@Override
	public void deactivate () {

		effectState = 0;

		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}

	/** Restarts the effect if it is off, or not running while on screen, dropping the linked state. */
	@Override
	public void tryStart () {

		// Restarts when the effect is off, or when it is fading while the element is on screen. A
		// running effect is left as is.
		if (effectState == 0 || (isOnScreen() && effectState != 1)) {
			if (linkedState != null) {
				// The linked state is cleared at once rather than left to finish fading.
				linkedState.deactivate();
				linkedState = null;
			}

			start();
		}
	}

	/** Based on the type of effect, selects an appropriately colored pattern to enable. */
	@Override
	public void start () {

		// Only types 0–3 and 10 set activeEffect; any other type keeps the previous effect.
		switch (entity.target.element) {
			case 0: // Pink
				activeEffect = trailEffects[entity.target.lane];
				activeEffect.getEmitters()
					.first().getTint()
					.setColors(GameConstants.colorPinkRgb);
				activeEffect.getEmitters()
					.first().setContinuous(true);
				break;
			case 1: // Green
				activeEffect = trailEffects[entity.target.lane];
				activeEffect.getEmitters()
					.first().getTint()
					.setColors(GameConstants.colorGreenRgb);
				activeEffect.getEmitters()
					.first().setContinuous(true);
				break;
			case 2: // Blue
				activeEffect = trailEffects[entity.target.lane];
				activeEffect.getEmitters()
					.first().getTint()
					.setColors(GameConstants.colorBlueRgb);
				activeEffect.getEmitters()
					.first().setContinuous(true);
				break;
			case 3: // Yellow
				activeEffect = trailEffects[entity.target.lane];
				activeEffect.getEmitters()
					.first().getTint()
					.setColors(GameConstants.colorYellowRgb);
				activeEffect.getEmitters()
					.first().setContinuous(true);
				break;
			case 10: // Multi
				// The multi file must hold at least four emitters; each gets its own colour, in
				// the order pink, green, blue, yellow.
				activeEffect = multiTrailEffects[entity.target.lane];

				activeEffect.getEmitters()
					.get(0).getTint()
					.setColors(GameConstants.colorPinkRgb);
				activeEffect.getEmitters()
					.get(1).getTint()
					.setColors(GameConstants.colorGreenRgb);
				activeEffect.getEmitters()
					.get(2).getTint()
					.setColors(GameConstants.colorBlueRgb);
				activeEffect.getEmitters()
					.get(3).getTint()
					.setColors(GameConstants.colorYellowRgb);

				activeEffect.getEmitters()
					.get(0).setContinuous(true);
				activeEffect.getEmitters()
					.get(1).setContinuous(true);
				activeEffect.getEmitters()
					.get(2).setContinuous(true);
				activeEffect.getEmitters()
					.get(3).setContinuous(true);
				break;
		}

		// The effect is placed at the body before start() restarts it.
		activeEffect.setPosition(entity.body.getPosition().x,
			entity.body.getPosition().y);

		activeEffect.start();
		effectState = 1;
	}

	/** Lets the trail effect fade out. */
	@Override
	public void pause () {
		stopEmitting(false);
	}

	/** Starts the trail effect again. */
	@Override
	public void resume () {
		start();
	}

	/** Draws the trail effect under the element to prevent its sprite from covering it. */
	@Override
	public void drawEffect () {
		if (linkedState != null) {
			linkedState.drawEffect();
		}

		// The effect is drawn while running or fading.
		if (effectState != 0) {
			activeEffect.draw(GameScreen.instance.batch);
		}
	}

	/** Draws the element above the trail effect for best viewing. */
	@Override
	public void draw () {
		// The linked state is drawn first, so this element covers it.
		if (linkedState != null) {
			linkedState.draw();
		}

		shadowSprite.draw(GameScreen.instance.batch);

		// The sprite drawn last appears in front; the order follows drawOrder.
		switch (drawOrder) {
			case 1:
				bottomSprite.draw(GameScreen.instance.batch);
				topSprite.draw(GameScreen.instance.batch);
				break;
			case 2:
				topSprite.draw(GameScreen.instance.batch);
				bottomSprite.draw(GameScreen.instance.batch);
				break;
		}
		switch (entity.target.polarity) {
			case 0:
				minusSprite.draw(GameScreen.instance.batch);
				break;
			case 1:
				plusSprite.draw(GameScreen.instance.batch);
				break;
		}
	}

	/** The state is finished once the effect has disappeared and any linked state has finished
	 * as well. */
	@Override
	public boolean isFinished () {

		boolean finished = true;

		if (linkedState != null) {

			// With a linked state, both this effect and the linked state must be done.
			if (!(effectState == 0 && linkedState.isFinished())) {
				finished = false;
			}
		} else if (effectState != 0) {
			finished = false;
		}

		return finished;
	}

	/** Checks to see if the object's borders are within the game screen. */
	@Override
	public boolean isOnScreen () {

		float shadowWidth = shadowSprite.getWidth() / 2f;
		float xPosition = entity.body.getPosition().x;

		// Right half: on screen while the shadow's left edge is left of screenWidth. Left half: on
		// screen while its right edge is past 0. Example: x = -10 with a half-width of 12 gives 2
		// > 0, so it is still on screen.
		if (xPosition >= GameConstants.halfWidth) {
			return xPosition - shadowWidth < GameConstants.screenWidth;
		}

		return shadowWidth + xPosition > 0;
	}
}
