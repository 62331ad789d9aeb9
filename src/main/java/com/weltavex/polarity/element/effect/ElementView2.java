/*
 * Draws one element as layered sprites (a pulsing front, a velocity-offset back and a shadow),
 * plus a particle trail and a plus or minus sign, with one sprite set and trail per lane 0..3
 * built in the constructor. setup picks the active set from entity.target.lane and colours it
 * through setElementType. Each frame, update advances the scale and colour tweens and place moves
 * the sprites and trail to the physics body, before draw and drawEffect render them. The trail is
 * driven by trailState: 0 idle, 1 following the body after start, 2 winding down after
 * stopEmitting until the effect completes. An optional linkedState receives update, place, draw
 * and deactivate calls and is dropped once finished, while getPhase builds cached Phase objects
 * that reuse the same sprite arrays to show a standalone front-and-shadow pair sized by a scale
 * value.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

/**
 * Per-element view that holds a front, back and shadow sprite and a trail effect for each of the
 * four element indices. setup and Phase.play pick the active set by index.
 */
class ElementView2 extends ElementState {
	/**
	 * The active set. setup or Phase.play points these at one entry of the arrays below, and every
	 * draw and tween step acts on whichever entry is current.
	 */
	com.badlogic.gdx.graphics.g2d.Sprite frontSprite, backSprite, shadowSprite;
	float frontSize;
	private float backSize;

	/**
	 * The trail currently in use, taken from trailEffects or multiTrailEffects by start. place,
	 * drawEffect and stopEmitting all act on it.
	 */
	private com.badlogic.gdx.graphics.g2d.ParticleEffect trailEffect;
	/**
	 * True only after setElementType with type 10. Then the front and back RGB come from
	 * frontTween and backTween instead of fixed colours.
	 */
	private boolean colorTweening;

	com.badlogic.gdx.graphics.g2d.Sprite[] frontSprites, backSprites, shadowSprites;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect[] trailEffects;
	/**
	 * Only start sets 1 and only stopEmitting sets 2. place sets 0 once a winding-down effect
	 * completes, and deactivate sets 0 directly.
	 */
	private byte trailState;
	private com.badlogic.gdx.graphics.g2d.Sprite plusSprite, minusSprite;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect[] multiTrailEffects;
	/**
	 * Colour tweens over four RGB keyframes. They are advanced and applied only while
	 * colorTweening is set.
	 */
	private PathTween frontTween, backTween;
	/**
	 * Pulse tweens whose current values become the front and back scale in applyTweens.
	 */
	FloatTween frontScaleTween;
	private FloatTween backScaleTween;

	/**
	 * Filled lazily by getPhase, one slot per phase number 0..3.
	 */
	private Phase[] phases;

	ElementView2(int index) {
		elementIndex = index;

		// The prefix is combined with "e", "trail" and the lane number to name atlas regions, so
		// each view loads its own art for every lane.
		String prefix = "s" + index;

		unlocked = new boolean[4];

		frontSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		backSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		trailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
		trailState = 0;

		for (int i = 0; i < 4; i++) {
			frontSprites[i] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + i);
			// Sprites start at x = -screenWidth, left of the visible span, until setup or place
			// positions them.
			frontSprites[i].setPosition(-GameConstants.screenWidth, -15);

			backSprites[i] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + i);
			backSprites[i].setPosition(-GameConstants.screenWidth, -15);

			shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
			shadowSprites[i].setPosition(-GameConstants.screenWidth, -15);

			// create trail effects

			trailEffects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			trailEffects[i].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementTrailPE"));

			// The trail emitter gets a one-frame sprite array built from this view's trail region
			// for lane i.
			Array frames = new Array(false, 1);
			frames.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + i));
			trailEffects[i].getEmitters().first().setSprites(frames);

			float scale;

			// Lane 0 uses aspectScale alone, lane 3 uses 1.075x, and lanes 1 and 2 use 1.15x.
			switch (i) {
			case 0:
				scale = GameConstants.aspectScale;
				break;
			case 3:
				scale = 1.075f * GameConstants.aspectScale;
				break;
			default:
				scale = 1.15f * GameConstants.aspectScale;
				break;
			}

			// Only the X scale values are read, then written to both X and Y, so the Y scale
			// loaded from the file is replaced by the scaled X one. For example, a lowMin of 2 on
			// lane 1 with aspectScale 1 becomes 2.3 on both axes.
			float lowMin = trailEffects[i].getEmitters().first()
					.getXScale().getLowMin()
					* scale;
			float lowMax = trailEffects[i].getEmitters().first()
					.getXScale().getLowMax()
					* scale;
			float highMin = trailEffects[i].getEmitters().first()
					.getXScale().getHighMin()
					* scale;
			float highMax = trailEffects[i].getEmitters().first()
					.getXScale().getHighMax()
					* scale;

			trailEffects[i].getEmitters()
					.first().getXScale().setLow(lowMin, lowMax);
			trailEffects[i].getEmitters()
					.first().getXScale().setHigh(highMin, highMax);

			trailEffects[i].getEmitters()
					.first().getYScale().setLow(lowMin, lowMax);
			trailEffects[i].getEmitters()
					.first().getYScale().setHigh(highMin, highMax);
		}

		plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
		plusSprite.setPosition(-GameConstants.screenWidth, -15);

		minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
		minusSprite.setPosition(-GameConstants.screenWidth, -15);

		// --- create multi trail effects ---
		multiTrailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
		for (int i = 0; i < 4; i++) {
			multiTrailEffects[i] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			multiTrailEffects[i].loadEmitters(com.badlogic.gdx.Gdx.files
					.internal("particleEffects/elementTrailPE_multi"));

			// Each multi trail has four emitters, 0..3, all using the same region and scaled by
			// aspectScale alone. start tints them pink, green, blue and yellow by emitter
			// number.
			for (byte c = 0; c < 4; c++) {
				// Each of the four emitters needs its own sprite array. get(c) throws if the
				// loaded file has fewer than four emitters.
				Array frames = new Array(
						false, 1);
				frames.add(SoundManager.ingameAtlas1
						.createSprite(prefix + "trail" + i));
				multiTrailEffects[i]
						.getEmitters().get(c).setSprites(frames);
				float lowMin = multiTrailEffects[i]
						.getEmitters().get(c).getXScale().getLowMin()
						* GameConstants.aspectScale;
				float lowMax = multiTrailEffects[i]
						.getEmitters().get(c).getXScale().getLowMax()
						* GameConstants.aspectScale;
				float highMin = multiTrailEffects[i]
						.getEmitters().get(c).getXScale().getHighMin()
						* GameConstants.aspectScale;
				float highMax = multiTrailEffects[i]
						.getEmitters().get(c).getXScale().getHighMax()
						* GameConstants.aspectScale;
				multiTrailEffects[i]
						.getEmitters().get(c).getXScale().setLow(lowMin,
						lowMax);
				multiTrailEffects[i]
						.getEmitters().get(c).getXScale().setHigh(highMin,
						highMax);
				multiTrailEffects[i]
						.getEmitters().get(c).getYScale()
						.setLow(lowMin, lowMax);
				multiTrailEffects[i]
						.getEmitters().get(c).getYScale()
						.setHigh(highMin, highMax);
			}
		}

		frontTween = new PathTween();
		frontTween.setDurationRange(0.3f, 0.4f);
		frontTween.setInterpolation(com.badlogic.gdx.math.Interpolation.linear);
		backTween = new PathTween();
		backTween.setDurationRange(0.3f, 0.4f);
		backTween.setInterpolation(com.badlogic.gdx.math.Interpolation.linear);

		// The front pulses between 0.85 and 1.1 and the back between 1.3 and 1.5. In setup both
		// start at the same size, so the back stays larger than the front.
		frontScaleTween = new FloatTween();
		frontScaleTween.setDurationRange(1.4f, 1.7f);
		frontScaleTween.setInterpolation(com.badlogic.gdx.math.Interpolation.elastic);
		frontScaleTween.setRange(0.85f, 1.1f);

		backScaleTween = new FloatTween();
		backScaleTween.setDurationRange(1.2f, 1.7f);
		backScaleTween.setInterpolation(com.badlogic.gdx.math.Interpolation.swing);
		backScaleTween.setRange(1.3f, 1.5f);

		linkedState = null;

		phases = new Phase[4];
	}

	/**
	 * Only reads tween values, so callers must first advance the tweens (update) or restart them
	 * (setup) for new values to appear.
	 */
	private void applyTweens() {
		// Scale follows the pulse tweens only while they are unpaused. pause() pauses them, so the
		// sprites keep their last size.
		if (!frontScaleTween.isPaused()) {
			frontSprite.setScale(frontScaleTween.getValue());
			backSprite.setScale(backScaleTween.getValue());
		}
		// Only RGB is taken from getValues() entries 0..2, and each sprite keeps the alpha it
		// already had.
		if (colorTweening) {
			final float[] frontColor = frontTween.getValues();
			frontSprite.setColor(frontColor[0], frontColor[1],
					frontColor[2], frontSprite.getColor().a);
			final float[] backColor = backTween.getValues();
			backSprite.setColor(backColor[0], backColor[1],
					backColor[2], backSprite.getColor().a);
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public void setElementType(byte type) {
		// flip swaps which colour of each pair goes in front, so elements of the same type vary.
		boolean flip = com.badlogic.gdx.math.MathUtils.randomBoolean();

		colorTweening = false;

		// Types 0..3 use a fixed colour pair, and 10 cycles through all four pairs. Any other type
		// leaves the colours as they were, with colour tweening off.
		switch (type) {
		case 0:
			if (flip) {
				frontSprite.setPackedColor(GameConstants.colorPink);
				backSprite.setPackedColor(GameConstants.colorRed);
			} else {
				frontSprite.setPackedColor(GameConstants.colorRed);
				backSprite.setPackedColor(GameConstants.colorPink);
			}

			shadowSprite
					.setPackedColor(GameConstants.colorLightPink);
			break;
		case 1:
			if (flip) {
				frontSprite.setPackedColor(GameConstants.colorGreen);
				backSprite.setPackedColor(GameConstants.colorLime);
			} else {
				frontSprite.setPackedColor(GameConstants.colorLime);
				backSprite.setPackedColor(GameConstants.colorGreen);
			}

			shadowSprite
					.setPackedColor(GameConstants.colorLightGreen);
			break;
		case 2:
			if (flip) {
				frontSprite.setPackedColor(GameConstants.colorBlue);
				backSprite.setPackedColor(GameConstants.colorPurple);
			} else {
				frontSprite.setPackedColor(GameConstants.colorPurple);
				backSprite.setPackedColor(GameConstants.colorBlue);
			}

			shadowSprite
					.setPackedColor(GameConstants.colorLightBlue);
			break;
		case 3:
			if (flip) {
				frontSprite.setPackedColor(GameConstants.colorOrange);
				backSprite.setPackedColor(GameConstants.colorYellow);
			} else {
				frontSprite.setPackedColor(GameConstants.colorYellow);
				backSprite.setPackedColor(GameConstants.colorOrange);
			}

			shadowSprite
					.setPackedColor(GameConstants.colorLightYellow);

			break;
		case 10:
			colorTweening = true;

			if (flip) {
				frontTween.setKeyframes(
						GameConstants.colorPinkArray,
						GameConstants.colorGreenArray,
						GameConstants.colorBlueArray,
						GameConstants.colorOrangeArray);
				backTween.setKeyframes(GameConstants.colorRedArray,
						GameConstants.colorLimeArray,
						GameConstants.colorPurpleArray,
						GameConstants.colorYellowArray);
			} else {
				frontTween.setKeyframes(GameConstants.colorRedArray,
						GameConstants.colorLimeArray,
						GameConstants.colorPurpleArray,
						GameConstants.colorYellowArray);
				backTween.setKeyframes(
						GameConstants.colorPinkArray,
						GameConstants.colorGreenArray,
						GameConstants.colorBlueArray,
						GameConstants.colorOrangeArray);
			}
			frontTween.setColor((com.badlogic.gdx.graphics.Color) null);
			backTween.setColor((com.badlogic.gdx.graphics.Color) null);

			shadowSprite
					.setPackedColor(GameConstants.colorWhite);
			break;
		}

		// Alpha is set after setPackedColor, because a packed colour also overwrites alpha.
		frontSprite.setAlpha(1f);
		backSprite.setAlpha(0.35f);
		shadowSprite.setAlpha(0.63f);

		// frontSprite and backSprite must already be chosen, as setup and Phase.play do before
		// calling setElementType.
		applyTweens();
	}

	@Override
	public void setSpriteScale(float scale) {
		// frontSize and backSize are the sizes recorded at the last setup, update or pause, so
		// scale is relative to those. Plus and minus take scale directly.
		frontSprite.setScale(frontSize * scale);
		// For example, a frontSize of 1.1 with scale 0.5 gives a front scale of 0.55.
		backSprite.setScale(backSize * scale);
		plusSprite.setScale(scale);
		minusSprite.setScale(scale);
	}

	@Override
	public void stopEmitting(boolean withLinked) {
		// linkedState is stopped only with withLinked. With withLinked, a trail in state 0 or 2 is
		// left as is. A running trail, or any call with false, has its emitters switched off and
		// winds down.
		if (withLinked) {
			if (linkedState != null) {
				linkedState.stopEmitting(true);
			}

			if (trailState == 2 || trailState == 0) {
				return;
			}
		}

		// Every emitter is switched off, so all four streams of a multi trail stop too. Particles
		// already alive finish, with place advancing them at triple speed.
		for (byte index = 0; index < trailEffect.getEmitters().size; index++) {
			trailEffect.getEmitters()
					.get(index).setContinuous(false);
		}

		trailState = 2;
	}

	@Override
	public Phase getPhase(final byte phase) {
		// phase must be 0..3. The first call builds and caches the Phase, and later calls return
		// the same object.
		if (phases[phase] == null) {
			phases[phase] = new Phase() {
				private FloatTween scaleTween;
				private float timeScale;
				private final byte index = phase;

				@Override
				public int getPrice() {
					// The same fixed price for every phase.
					return 40;
				}

				@Override
				public void play(byte type) {
					// timeScale must be set through setScale before play. Otherwise it is 0,
					// and both sizes computed here are 0.
					initState(elementIndex, index);

					// The Phase rebinds this view's shared sprite fields, so playing it replaces
					// the set that setup had chosen.
					frontSprite = frontSprites[index];
					backSprite = backSprites[index];
					shadowSprite = shadowSprites[index];

					// The front is 2x and the shadow 3.8x timeScale, the same ratios setup uses
					// with entity.radius.
					frontSprite.setSize(timeScale * 2, timeScale * 2);
					frontSprite.setOriginCenter();
					frontSprite.setScale(1);
					// setElementType ends in applyTweens, which overrides the scale of 1 with the
					// pulse value if frontScaleTween is unpaused. That is why frontSize is read
					// only at the end.
					setElementType(type);

					// With timeScale 10 the front is 20 wide and the shadow 38.
					float size = timeScale * 3.8f;
					shadowSprite.setSize(size, size);
					shadowSprite.setOriginCenter();
					shadowSprite.setScale(1);

					// The pulse tween is created once per phase and restarted at a random point on
					// every play.
					if (scaleTween == null) {
						scaleTween = createPulse();
					}
					scaleTween.restartRandom();
					updateRotation();

					frontSize = frontSprite.getScaleX();
				}

				@Override
				public void setScale(float timeScale) {
					this.timeScale = timeScale;
				}

				@Override
				public int getIndex() {
					// Returns the constructor's element index, which is the same for all four
					// phases, not the phase number.
					return elementIndex;
				}

				@Override
				public void setX(float x) {
					// Only front and shadow are moved, because a phase never draws the back
					// sprite.
					frontSprite.setCenterX(x);
					shadowSprite.setCenterX(x);
				}

				@Override
				public void setY(float y) {
					frontSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}

				@Override
				public void updateAll() {
					// front sprite
					if (!frontScaleTween.isPaused()) {
						frontScaleTween.update();
						frontSprite.setScale(frontScaleTween.getValue());
						frontSize = frontSprite.getScaleX();
					}

					updateRotation();
				}

				@Override
				void updateRotation() {
					scaleTween.update();
					// The pulse value is passed to the same setter that takes the body angle in
					// place, for both sprites.
					final float rotation = scaleTween.getValue();
					frontSprite.setRotation(rotation);
					shadowSprite.setRotation(rotation);
				}

				@Override
				public void offset(float offset) {
					// getY plus half the height is the current centre, so the pair moves by
					// offset. A y of 100, height 20 and offset 5 give a centre of 115.
					float y = frontSprite.getY()
							+ frontSprite.getHeight() / 2
							+ offset;

					frontSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}

				@Override
				public float getCenterX() {
					// setX and setY centre the shadow and front together, so the shadow centre
					// stands for both.
					return shadowSprite.getX()
							+ shadowSprite.getWidth() / 2;
				}

				@Override
				public void setAlpha(float alpha) {
					// The shadow keeps the 0.63 ratio used in setElementType. An alphaFactor of 1
					// and an alpha of 0.5 give 0.5 for the front and 0.315 for the shadow.
					frontSprite.setAlpha(alphaFactor * alpha);
					shadowSprite.setAlpha(alphaFactor * alpha * 0.63f);
				}

				@Override
				public float getCenterY() {
					return shadowSprite.getY()
							+ shadowSprite.getHeight() / 2;
				}

				@Override
				public void draw() {
					// The shadow is drawn first so the front appears over it.
					shadowSprite
							.draw(GameScreen.instance.batch);
					frontSprite
							.draw(GameScreen.instance.batch);
				}
			};
		}

		return phases[phase];
	}

	@Override
	public void setup() {
		// The sprite set must be chosen before the tweens and setElementType, because they act on the
		// current frontSprite and backSprite.
		frontSprite = frontSprites[entity.target.lane];
		backSprite = backSprites[entity.target.lane];
		shadowSprite = shadowSprites[entity.target.lane];

		frontSprite.setSize(entity.radius * 2, entity.radius * 2);
		frontSprite.setOriginCenter();
		frontSprite.setScale(1f);

		// The back gets the same base size as the front, and its scale comes from backScaleTween
		// through applyTweens.
		backSprite.setSize(entity.radius * 2, entity.radius * 2);
		backSprite.setOriginCenter();

		// The tweens are restarted before setElementType so that its applyTweens call reads fresh values.
		frontScaleTween.restartRandom();
		backScaleTween.restartRandom();

		setElementType(entity.target.element);
		applyTweens();

		// The shadow is 3.8x entity.radius. With size 10 that is 38, against a front of 20.
		float size = entity.radius * 3.8f;
		shadowSprite.setSize(size, size);
		shadowSprite.setOriginCenter();
		shadowSprite.setScale(1f);

		float plusSize = 0;

		// The sign size depends on the lane. Radius 10 on lane 1 gives 6.8, and a lane outside
		// 0..3 leaves the size at 0.
		switch (entity.target.lane) {
		case 0:
			plusSize = entity.radius * 0.8f;
			break;

		case 1:
			plusSize = entity.radius * 0.68f;
			break;

		case 2:
			plusSize = entity.radius * 0.7f;
			break;

		case 3:
			plusSize = entity.radius * 0.7f;
			break;
		}

		plusSprite.setSize(plusSize, plusSize);
		plusSprite.setOriginCenter();
		plusSprite.setScale(1f);

		// The minus sign shares the plus sign's size, so switching polarity keeps the same
		// footprint.
		minusSprite.setSize(plusSize, plusSize);
		minusSprite.setOriginCenter();
		minusSprite.setScale(1f);

		// These are captured after the tweens were applied and serve as the base for setSpriteScale.
		frontSize = frontSprite.getScaleX();
		backSize = backSprite.getScaleX();

		// With a linked state present, the trail starts right away.
		if (linkedState != null) {
			start();
		}
	}

	@Override
	public void update() {
		// Entity state 1 freezes tweens, sizes and the linked state for the frame.
		if (entity.state != 1) {
			frontScaleTween.update();
			backScaleTween.update();
			if (colorTweening) {
				frontTween.update();
				backTween.update();
			}

			applyTweens();

			// Refreshed every frame, so setSpriteScale always scales from the latest pulse.
			frontSize = frontSprite.getScaleX();
			backSize = backSprite.getScaleX();

			if (linkedState != null) {
				linkedState.update();
				if (linkedState.isFinished()) {
					linkedState = null;
				}
			}
		}
	}

	@Override
	public void place() {
		com.badlogic.gdx.math.Vector2 pos = entity.body.getPosition();
		// Body rotation is in radians, while Sprite.setRotation takes degrees.
		float angle = (float) Math.toDegrees(entity.body.getTransform()
				.getRotation());
		frontSprite.setCenter(pos.x, pos.y);
		frontSprite.setRotation(angle);

		com.badlogic.gdx.math.Vector2 vel = entity.body.getLinearVelocity();

		// get relative velocity
		float relX = vel.x / 10;
		if (relX > 1) {
			relX = 1;
		} else if (relX < -1) {
			relX = -1;
		}
		relX *= 0.5f;
		float relY = vel.y / 10;
		if (relY > 1) {
			relY = 1;
		} else if (relY < -1) {
			relY = -1;
		}
		relY *= 0.5f;

		backSprite.setCenter(pos.x + relX, pos.y + relY);
		backSprite.setRotation(angle);

		shadowSprite.setCenter(pos.x, pos.y);
		shadowSprite.setRotation(angle);

		// Polarity 0 shows minus and 1 shows plus, matching draw. Other values show no sign.
		switch (entity.target.polarity) {
		case 0:
			minusSprite.setCenter(pos.x, pos.y);
			break;

		case 1:
			plusSprite.setCenter(pos.x, pos.y);
			break;
		}

		// An idle trail (state 0) is neither advanced nor moved.
		switch (trailState) {
		case 1:
			trailEffect.update(GameConstants.frameTime);
			trailEffect.setPosition(pos.x, pos.y);
			break;

		case 2:
			// Triple time makes a stopped trail fade out faster than it runs.
			trailEffect.update(GameConstants.frameTime * 3);
			if (trailEffect.isComplete()) {
				trailState = 0;
			}
			break;
		}

		if (linkedState != null) {
			linkedState.place();
			if (linkedState.isFinished()) {
				linkedState = null;
			}
		}
	}

	@Override
	public void deactivate() {
		// Setting state 0 drops the trail at once with no wind-down, and drawEffect stops drawing
		// it.
		trailState = 0;
		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}

	@Override
	public void tryStart() {
		// This reads as trailState == 0 || (isOnScreen() && trailState != 1). A running trail is
		// never replaced, and a winding-down one is replaced only while visible.
		if (trailState == 0 || isOnScreen() && trailState != 1) {
			if (linkedState != null) {
				linkedState.deactivate();
				linkedState = null;
			}

			start();
		}
	}

	@Override
	public void start() {
		// The element type picks the tint and the lane picks which per-lane effect is used. Any
		// element outside 0..3 and 10 keeps the previous trailEffect.
		switch (entity.target.element) {
		case 0:
			trailEffect = trailEffects[entity.target.lane];
			trailEffect.getEmitters()
					.first().getTint().setColors(
					GameConstants.colorPinkRgb);
			trailEffect.getEmitters()
					.first().setContinuous(true);
			break;
		case 1:
			trailEffect = trailEffects[entity.target.lane];
			trailEffect.getEmitters()
					.first().getTint().setColors(
					GameConstants.colorGreenRgb);
			trailEffect.getEmitters()
					.first().setContinuous(true);
			break;
		case 2:
			trailEffect = trailEffects[entity.target.lane];
			trailEffect.getEmitters()
					.first().getTint().setColors(
					GameConstants.colorBlueRgb);
			trailEffect.getEmitters()
					.first().setContinuous(true);
			break;
		case 3:
			trailEffect = trailEffects[entity.target.lane];
			trailEffect.getEmitters()
					.first().getTint().setColors(
					GameConstants.colorYellowRgb);
			trailEffect.getEmitters()
					.first().setContinuous(true);
			break;
		case 10:
			// Type 10 uses the four-emitter effect, with each emitter tinted and switched on
			// separately.
			trailEffect = multiTrailEffects[entity.target.lane];
			trailEffect.getEmitters()
					.get(0).getTint().setColors(
					GameConstants.colorPinkRgb);
			trailEffect.getEmitters()
					.get(1).getTint().setColors(
					GameConstants.colorGreenRgb);
			trailEffect.getEmitters()
					.get(2).getTint().setColors(
					GameConstants.colorBlueRgb);
			trailEffect.getEmitters()
					.get(3).getTint().setColors(
					GameConstants.colorYellowRgb);

			trailEffect.getEmitters()
					.get(0).setContinuous(true);
			trailEffect.getEmitters()
					.get(1).setContinuous(true);
			trailEffect.getEmitters()
					.get(2).setContinuous(true);
			trailEffect.getEmitters()
					.get(3).setContinuous(true);
			break;
		}

		// The effect is placed at the body and restarted. State 1 then makes place keep
		// it at the body each frame.
		trailEffect.setPosition(entity.body.getPosition().x,
				entity.body.getPosition().y);
		trailEffect.start();

		trailState = 1;
	}

	@Override
	public void pause() {
		// Pausing freezes the pulse, and the sizes are captured so setSpriteScale works from the frozen
		// size.
		frontScaleTween.setPaused(true);
		backScaleTween.setPaused(true);
		frontSize = frontSprite.getScaleX();
		backSize = backSprite.getScaleX();

		// Passing false leaves the linked state alone and sets the trail to winding down even if
		// it was idle.
		stopEmitting(false);
	}

	@Override
	public void resume() {
		frontScaleTween.setPaused(false);
		backScaleTween.setPaused(false);

		// The trail restarts at the body whatever its state, so a trail that was winding down
		// starts over.
		start();
	}

	@Override
	public void drawEffect() {
		if (linkedState != null) {
			linkedState.drawEffect();
		}

		// State 0 is skipped so an idle effect left in trailEffect is not drawn.
		if (trailState != 0) {
			trailEffect
					.draw(GameScreen.instance.batch);
		}
	}

	@Override
	public void draw() {
		if (linkedState != null) {
			linkedState.draw();
		}

		// The back sprite is drawn under the shadow and front, and the sign goes on top. The
		// linked state is drawn beneath all of them.
		backSprite.draw(
				GameScreen.instance.batch);
		shadowSprite
				.draw(GameScreen.instance.batch);
		frontSprite
				.draw(GameScreen.instance.batch);

		switch (entity.target.polarity) {
		case 0:
			minusSprite
					.draw(
							GameScreen.instance.batch);
			break;

		case 1:
			plusSprite
					.draw(
							GameScreen.instance.batch);
			break;
		}
	}

	@Override
	public boolean isFinished() {
		// True only when the trail is idle and the linked state is absent or finished.
		boolean finished = true;
		if (linkedState != null) {
			if (trailState != 0 || !linkedState.isFinished()) {
				finished = false;
			}
		} else if (trailState != 0) {
			finished = false;
		}

		return finished;
	}

	@Override
	public boolean isOnScreen() {
		// Half of the shadow's getWidth() serves as the horizontal extent. With an extent of 20 and x at
		// screenWidth + 15, the left edge is at screenWidth - 5, so it is still visible.
		float shadowH = shadowSprite.getWidth() / 2;
		float x = entity.body.getPosition().x;

		// The body's half of the screen decides which edge is tested. A body on the right half
		// checks its left edge against screenWidth, and one on the left half checks its right edge
		// against 0. Vertical position is not checked.
		if (x >= GameConstants.halfWidth) {
			if (x - shadowH >= GameConstants.screenWidth) {
				return false;
			}
		} else {
			if (shadowH + x <= 0) {
				return false;
			}
		}

		return true;
	}
}
