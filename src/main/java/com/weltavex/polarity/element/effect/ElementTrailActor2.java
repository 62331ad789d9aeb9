/*
 * Draws an element entity as a tinted main sprite over a shadow, with a plus or minus sign chosen
 * by polarity, and runs a libGDX particle trail that follows the entity's body. The constructor
 * builds four variants of each sprite and trail effect; setup picks one by entity.target.lane,
 * colours it through setElementType and sizes it from entity.radius. Each frame, update advances
 * the pulse and colour tweens, place moves everything to the body and steps the trail through the
 * byte state, and drawEffect and draw render it. An optional linkedState is forwarded most of
 * these calls and dropped once finished. getPhase hands out cached Phase objects that reuse these
 * same sprites and tweens, picking variants by phase index.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementTrailActor2 extends ElementState {

	/**
	 * Four variants indexed by lane, or by phase index in getPhase; mainSprite refers to whichever
	 * variant is currently in use.
	 */
	com.badlogic.gdx.graphics.g2d.Sprite[] mainSprites;
	com.badlogic.gdx.graphics.g2d.Sprite mainSprite;

	com.badlogic.gdx.graphics.g2d.Sprite[] shadowSprites;
	com.badlogic.gdx.graphics.g2d.Sprite shadowSprite;

	/**
	 * Refreshed from mainSprite's X scale in setup, update and pause, and by phases, so it tracks
	 * the latest pulse scale.
	 */
	float baseScale;
	/**
	 * Points into trailEffects or multiTrailEffects and stays null until start first runs; place
	 * and drawEffect only dereference it while state is not 0.
	 */
	private com.badlogic.gdx.graphics.g2d.ParticleEffect activeTrail;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect trailEffects[];
	/**
	 * Trail state: 0 draws no trail, 1 emits and follows the body, 2 has non-continuous emitters
	 * and runs at triple speed until the effect completes, then returns to 0.
	 */
	private byte state;

	private com.badlogic.gdx.graphics.g2d.ParticleEffect[] multiTrailEffects;

	private com.badlogic.gdx.graphics.g2d.Sprite plusSprite;

	private com.badlogic.gdx.graphics.g2d.Sprite minusSprite;

	/**
	 * Filled lazily by getPhase, one entry per phase index 0 to 3; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private ElementState.Phase[] cachedPhases;

	/**
	 * Scale pulse between 0.87 and 1.15 applied to mainSprite while not paused; colorTween cycles
	 * its RGB through keyframes set per element.
	 */
	FloatTween pulse;
	PathTween colorTween;

	/**
	 * All atlas sprites and particle files are loaded here once per instance; sprites start off
	 * screen at x = -screenWidth until placed.
	 */
	ElementTrailActor2(int i) {
		this.elementIndex = i;
		String prefix = "s" + i;

		unlocked = new boolean[4];

		mainSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];
		shadowSprites = new com.badlogic.gdx.graphics.g2d.Sprite[4];

		trailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];
		state = 0;
		for (int j = 0; j < 4; j++) {
			// Region names combine the index and variant, for example i = 2, j = 1 gives "s2e1"
			// and trail region "s2trail1".
			mainSprites[j] = SoundManager.ingameAtlas1.createSprite(prefix + "e" + j);
			mainSprites[j].setPosition(-GameConstants.screenWidth,
					-15f);
			shadowSprites[j] = SoundManager.ingameAtlas1.createSprite("eshadow" + j);
			shadowSprites[j].setPosition(-GameConstants.screenWidth,
					-15f);
			// Each variant has its own ParticleEffect instance, so tinting and running one lane
			// does not touch the others.
			trailEffects[j] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			trailEffects[j].loadEmitters(com.badlogic.gdx.Gdx.files
					.internal("particleEffects/elementTrailPE"));
			Array<com.badlogic.gdx.graphics.g2d.Sprite> effectSprite = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(
					false, 1);
			effectSprite.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + j));
			trailEffects[j].getEmitters().first().setSprites(effectSprite);
			float iSize;
			switch (j) {
			case 0:
				iSize = GameConstants.aspectScale;
				break;
			case 3:
				iSize = 1.075f * GameConstants.aspectScale;
				break;
			default:
				iSize = 1.15f * GameConstants.aspectScale;
				break;
			}
			// Variant 0 keeps aspectScale, variant 3 uses 1.075 times it, and variants 1 and 2 use
			// 1.15 times it. The four values read from getXScale() are written to both getXScale() and getYScale(), so getYScale()
			// ends up as a scaled copy of getXScale().
			float lowMin = trailEffects[j].getEmitters().first().getXScale().getLowMin() * iSize;
			float lowMax = trailEffects[j].getEmitters().first().getXScale().getLowMax() * iSize;
			float highMin = trailEffects[j].getEmitters().first().getXScale().getHighMin() * iSize;
			float highMax = trailEffects[j].getEmitters().first().getXScale().getHighMax() * iSize;

			trailEffects[j].getEmitters().first().getXScale().setLow(lowMin, lowMax);
			trailEffects[j].getEmitters().first().getXScale().setHigh(highMin, highMax);
			trailEffects[j].getEmitters().first().getYScale().setLow(lowMin, lowMax);
			trailEffects[j].getEmitters().first().getYScale().setHigh(highMin, highMax);
		}
		// Plus and minus are single sprites shared by all lanes; setup resizes them for the
		// current lane.
		plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
		plusSprite.setPosition(-GameConstants.screenWidth,
				-15f);
		minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
		minusSprite.setPosition(-GameConstants.screenWidth,
				-15f);

		multiTrailEffects = new com.badlogic.gdx.graphics.g2d.ParticleEffect[4];

		for (int j = 0; j < 4; j++) {
			multiTrailEffects[j] = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			multiTrailEffects[j].loadEmitters(com.badlogic.gdx.Gdx.files
					.internal("particleEffects/elementTrailPE_multi"));
			// The multi effect has four emitters, indexes 0 to 3. Each gets the same trail sprite
			// and is scaled by aspectScale only. start then gives each emitter its own
			// colour.
			for (byte k = 0; k < 4; k++) {
				Array<com.badlogic.gdx.graphics.g2d.Sprite> effectSprite = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(
						false, 1);
				effectSprite.add(SoundManager.ingameAtlas1.createSprite(prefix + "trail" + j));
				multiTrailEffects[j].getEmitters().get(k).setSprites(effectSprite);

				float lowMin = multiTrailEffects[j].getEmitters().get(k).getXScale().getLowMin()
						* GameConstants.aspectScale;
				float lowMax = multiTrailEffects[j].getEmitters().get(k).getXScale().getLowMax()
						* GameConstants.aspectScale;
				float highMin = multiTrailEffects[j].getEmitters().get(k).getXScale().getHighMin()
						* GameConstants.aspectScale;
				float highMax = multiTrailEffects[j].getEmitters().get(k).getXScale().getHighMax()
						* GameConstants.aspectScale;

				multiTrailEffects[j].getEmitters().get(k).getXScale().setLow(lowMin, lowMax);
				multiTrailEffects[j].getEmitters().get(k).getXScale().setHigh(highMin, highMax);
				multiTrailEffects[j].getEmitters().get(k).getYScale().setLow(lowMin, lowMax);
				multiTrailEffects[j].getEmitters().get(k).getYScale().setHigh(highMin, highMax);
			}
		}

		pulse = new FloatTween();
		pulse.setDurationRange(0.5f, 1.2f);
		pulse.setInterpolation(com.badlogic.gdx.math.Interpolation.circleIn);
		pulse.setRange(0.87f, 1.15f);

		colorTween = new PathTween();
		colorTween.setInterpolation(com.badlogic.gdx.math.Interpolation.linear);

		this.cachedPhases = new ElementState.Phase[4];
	}

	@Override
	public void reset() {

	}

	@Override
	public void setElementType(byte element) {
		// Elements 0 to 3 loop between two colours with a matching pale shadow; 10 loops through
		// four colours faster with a white shadow. Any other value keeps the previous keyframes
		// and shadow colour.
		switch (element) {
		case 0:
			colorTween
					.setKeyframes(GameConstants.colorPinkArray, GameConstants.colorRedArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(GameConstants.colorLightPink);
			break;
		case 1:
			colorTween.setKeyframes(GameConstants.colorGreenArray,
					GameConstants.colorLimeArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(GameConstants.colorLightGreen);
			break;
		case 2:
			colorTween.setKeyframes(GameConstants.colorBlueArray,
					GameConstants.colorPurpleArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(GameConstants.colorLightBlue);
			break;
		case 3:
			colorTween.setKeyframes(GameConstants.colorOrangeArray,
					GameConstants.colorYellowArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.setPackedColor(GameConstants.colorLightYellow);
			break;
		case 10:
			// multicolored trail
			colorTween.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray,
					GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
			colorTween.setDurationRange(0.35f, 0.45f);

			shadowSprite.setPackedColor(GameConstants.colorWhite);
			break;
		default:
			break;
		}
		// Alphas are set after the colours because setPackedColor also replaces the alpha channel.
		mainSprite.setAlpha(1f);
		shadowSprite.setAlpha(0.63f);
		colorTween.setColor((com.badlogic.gdx.graphics.Color) null);
		// Pushes the current tween colour and pulse scale to mainSprite at once, so the sprite is
		// tinted before the first update.
		applyTint();
	}

	@Override
	public void setSpriteScale(float scale) {
		// Only mainSprite multiplies by baseScale and so keeps its pulse size; the shadow and
		// signs take the raw factor.
		mainSprite.setScale(baseScale * scale);
		plusSprite.setScale(scale);
		minusSprite.setScale(scale);
		shadowSprite.setScale(scale);
	}

	@Override
	public void stopEmitting(boolean withLinked) {
		// With withLinked, the linked chain is stopped first and this trail only switches to
		// fading from a state other than 0 or 2; without it, fading is forced whatever the state.
		if (withLinked) {
			if (linkedState != null) {
				linkedState.stopEmitting(true);
			}
			if (state != 2 && state != 0) {
				for (byte i = 0; i < activeTrail.getEmitters().size; i++) {
					activeTrail.getEmitters().get(i).setContinuous(false);
				}
				state = 2;
			}
		} else {
			// activeTrail must already be set by start, because hiding dereferences it even
			// when the state is idle.
			for (byte i = 0; i < activeTrail.getEmitters().size; i++) {
				activeTrail.getEmitters().get(i).setContinuous(false);
			}
			state = 2;
		}
	}

	private void applyTint() {
		// While paused the sprite keeps its last pulse scale; the colour always follows colorTween
		// and the alpha is preserved.
		if (!pulse.isPaused()) {
			mainSprite.setScale(pulse.getValue());
		}
		float[] rgb = colorTween.getValues();
		mainSprite.setColor(rgb[0], rgb[1], rgb[2], mainSprite.getColor().a);
	}

	@Override
	public void setup() {
		// These must be assigned before setElementType, which tints shadowSprite and mainSprite.
		mainSprite = mainSprites[entity.target.lane];
		shadowSprite = shadowSprites[entity.target.lane];
		pulse.restartRandom();
		setElementType(entity.target.element);
		mainSprite.setSize(entity.radius * 2f, entity.radius * 2f);
		mainSprite.setOriginCenter();
		// Resets the pulse scale applyTint just wrote, so baseScale below reads 1.
		mainSprite.setScale(1f);

		// With radius 10 the main sprite is 20 wide and the shadow 38.
		float shadowSize = entity.radius * 3.8f;
		shadowSprite.setSize(shadowSize, shadowSize);
		shadowSprite.setOriginCenter();
		shadowSprite.setScale(1f);

		float signSize;
		// With radius 10 the sign is 8 for lane 0, 6.8 for lane 1 and 7 otherwise.
		switch (entity.target.lane) {
		case 0:
			signSize = entity.radius * 0.8f;
			break;
		case 1:
			signSize = entity.radius * 0.68f;
			break;
		default:
			signSize = entity.radius * 0.7f;
			break;
		}
		plusSprite.setSize(signSize, signSize);
		plusSprite.setOriginCenter();
		plusSprite.setScale(1f);
		minusSprite.setSize(signSize, signSize);
		minusSprite.setOriginCenter();
		minusSprite.setScale(1f);
		// baseScale is read after the size reset. setSpriteScale multiplies it into the main sprite
		// only.
		baseScale = mainSprite.getScaleX();
		// Only with a linked state does setup start the trail at once; otherwise start waits for
		// tryStart or resume.
		if (linkedState != null) {
			start();
		}
	}

	@Override
	public void update() {
		// Nothing animates while entity.state is 1; a finished linked state is released here and
		// again in place.
		if (entity.state != 1) {
			pulse.update();
			colorTween.update();
			applyTint();
			baseScale = mainSprite.getScaleX();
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
		// The body's rotation in radians is converted to degrees as Sprite.setRotation expects.
		com.badlogic.gdx.math.Vector2 pos = entity.body.getPosition();
		float angle = (float) Math.toDegrees(entity.body.getTransform().getRotation());

		mainSprite.setCenter(pos.x, pos.y);
		mainSprite.setRotation(angle);

		shadowSprite.setCenter(pos.x, pos.y);
		shadowSprite.setRotation(angle);

		// Only the sign matching the polarity is moved, and it is never rotated.
		switch (entity.target.polarity) {
		case 0:// minus
			minusSprite.setCenter(pos.x, pos.y);
			break;
		case 1:// plus
			plusSprite.setCenter(pos.x, pos.y);
			break;
		default:
			break;
		}
		switch (state) {
		case 1:// generating trail
			// While generating, the effect moves with the body; while fading, its position is not
			// updated, so remaining particles stay where they were.
			activeTrail.update(GameConstants.frameTime);
			activeTrail.setPosition(pos.x, pos.y);
			break;
		case 2:// fading trail
			activeTrail
					.update(GameConstants.frameTime * 3f);
			// Returning to 0 stops drawEffect drawing the trail and lets isFinished report true.
			if (activeTrail.isComplete()) {
				state = 0;
			}
			break;
		default:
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
		// Emitters are not stopped here; with state 0 the trail is simply no longer drawn, so it
		// vanishes at once instead of fading.
		state = 0;
		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}

	@Override
	public void tryStart() {
		// Reads as state == 0 || (isOnScreen() && state != 1): an idle trail always restarts, a
		// fading one only while on screen, and a generating one never.
		if (state == 0 || isOnScreen() && state != 1) {
			if (linkedState != null) {
				linkedState.deactivate();
				linkedState = null;
			}
			start();
		}
	}

	@Override
	public void start() {
		// Elements 0 to 3 use the lane's single-emitter effect with one tint; 10 uses the lane's
		// four-emitter effect with pink, green, blue and yellow. For example element 2 in lane 1
		// tints trailEffects[1] blue.
		switch (entity.target.element) {
		case 0:
			activeTrail = trailEffects[entity.target.lane];
			activeTrail.getEmitters()
					.first()
					.getTint()
					.setColors(
							GameConstants.colorPinkRgb);
			activeTrail.getEmitters()
					.first()
					.setContinuous(true);
			break;
		case 1:
			activeTrail = trailEffects[entity.target.lane];
			activeTrail.getEmitters()
					.first()
					.getTint()
					.setColors(
							GameConstants.colorGreenRgb);
			activeTrail.getEmitters()
					.first()
					.setContinuous(true);
			break;
		case 2:
			activeTrail = trailEffects[entity.target.lane];
			activeTrail.getEmitters()
					.first()
					.getTint()
					.setColors(
							GameConstants.colorBlueRgb);
			activeTrail.getEmitters()
					.first()
					.setContinuous(true);
			break;
		case 3:
			activeTrail = trailEffects[entity.target.lane];
			activeTrail.getEmitters()
					.first()
					.getTint()
					.setColors(
							GameConstants.colorYellowRgb);
			activeTrail.getEmitters()
					.first()
					.setContinuous(true);
			break;
		// multicolored trail
		case 10:
			activeTrail = multiTrailEffects[entity.target.lane];
			activeTrail.getEmitters()
					.get(0)
					.getTint()
					.setColors(
							GameConstants.colorPinkRgb);
			activeTrail.getEmitters()
					.get(1)
					.getTint()
					.setColors(
							GameConstants.colorGreenRgb);
			activeTrail.getEmitters()
					.get(2)
					.getTint()
					.setColors(
							GameConstants.colorBlueRgb);
			activeTrail.getEmitters()
					.get(3)
					.getTint()
					.setColors(
							GameConstants.colorYellowRgb);
			activeTrail.getEmitters()
					.get(0)
					.setContinuous(true);
			activeTrail.getEmitters()
					.get(1)
					.setContinuous(true);
			activeTrail.getEmitters()
					.get(2)
					.setContinuous(true);
			activeTrail.getEmitters()
					.get(3)
					.setContinuous(true);
			break;
		default:
			break;
		}
		// For element types other than 0 to 3 and 10, activeTrail keeps its previous value. The
		// position is applied before start() is called and before the state becomes generating.
		activeTrail.setPosition(entity.body.getPosition().x,
				entity.body.getPosition().y);
		// Restarts the effect's emitters, so a fading trail is cut off and begins afresh.
		activeTrail.start();
		state = 1;
	}

	@Override
	public void pause() {
		pulse.setPaused(true);
		// Captures the current pulse scale before the pulse stops advancing.
		baseScale = mainSprite.getScaleX();
		stopEmitting(false);
	}

	@Override
	public void resume() {
		// Restarts the trail even if it was not running before pause.
		pulse.setPaused(false);
		start();
	}

	@Override
	public void drawEffect() {
		// The linked state is drawn first, so this actor's trail and sprites are layered above it
		// in the batch.
		if (linkedState != null) {
			linkedState.drawEffect();
		}

		if (state != 0) {
			activeTrail.draw(GameScreen.instance.batch);
		}
	}

	@Override
	public void draw() {
		if (linkedState != null) {
			linkedState.draw();
		}

		// Draw order sets layering: shadow below, main sprite above it, sign on top.
		shadowSprite.draw(GameScreen.instance.batch);
		mainSprite.draw(GameScreen.instance.batch);

		switch (entity.target.polarity) {
		case 0:// minus
			minusSprite.draw(GameScreen.instance.batch);
			break;
		case 1:// plus
			plusSprite.draw(GameScreen.instance.batch);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isFinished() {
		// Finished only when this trail is idle and any linked state has also finished.
		if (linkedState != null) {
			return state == 0 && linkedState.isFinished();
		} else {
			return state == 0;
		}
	}

	@Override
	public boolean isOnScreen() {
		// Half of the shadow's width is used because the shadow, at 3.8 times the radius, is the
		// widest sprite.
		float halfWidth = shadowSprite.getWidth() / 2f;
		float x = entity.body.getPosition().x;
		// Only the edge nearer to the screen is tested. For example, with screenWidth 480, halfWidth 20
		// and x 495, 475 < 480 gives true.
		return ((x >= GameConstants.halfWidth) ? (x
				- halfWidth < GameConstants.screenWidth)
				: (x + halfWidth > 0));
	}

	@Override
	public Phase getPhase(byte phase) {
		// The anonymous Phase captures phase in storedPhase and shares this actor's sprites, pulse
		// and colorTween, so playing a phase repoints mainSprite and shadowSprite for the whole
		// actor.
		if (cachedPhases[phase] == null) {
			cachedPhases[phase] = new ElementState.Phase() {
				private final byte storedPhase = phase;
				private float baseSize;
				private FloatTween pulseTween;

				@Override
				public int getPrice() {
					// Every phase reports the same price.
					return 30;
				}

				@Override
				public void play(byte element) {
					initState(elementIndex, storedPhase);
					// storedPhase selects the variant sprites here, in place of
					// entity.target.lane.
					mainSprite = mainSprites[storedPhase];
					shadowSprite = shadowSprites[storedPhase];
					setElementType(element);
					// baseSize stays 0 until setScale is called, so setScale must come before play
					// or the sprites get zero size.
					mainSprite.setSize(baseSize * 2f,
							baseSize * 2f);
					mainSprite.setOriginCenter();
					mainSprite.setScale(1f);

					float shadowSize = baseSize * 3.8f;
					shadowSprite.setSize(shadowSize, shadowSize);
					shadowSprite.setOriginCenter();
					shadowSprite.setScale(1f);

					// pulseTween is created once per phase and restarted on each play; its value
					// drives rotation, not scale.
					if (pulseTween == null) {
						pulseTween = createPulse();
					}
					pulseTween.restartRandom();
					// updateRotation needs pulseTween, so updateAll and updateRotation work only
					// after play has run.
					updateRotation();
					baseScale = mainSprite.getScaleX();
				}

				@Override
				public void setScale(float size) {
					baseSize = size;
				}

				@Override
				public int getIndex() {
					return elementIndex;
				}

				@Override
				public void setX(float x) {
					mainSprite.setCenterX(x);
					shadowSprite.setCenterX(x);
				}

				@Override
				public void updateAll() {
					// Same tween steps as update, but inlined and followed by rotation; the pulse
					// is only advanced while not paused.
					if (!pulse.isPaused()) {
						pulse.update();
						mainSprite.setScale(pulse.getValue());
						baseScale = mainSprite.getScaleX();
					}

					colorTween.update();
					float[] rgb = colorTween.getValues();
					mainSprite.setColor(rgb[0], rgb[1], rgb[2],
							mainSprite.getColor().a);

					updateRotation();
				}

				@Override
				public void setY(float y) {
					mainSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}

				@Override
				void updateRotation() {
					pulseTween.update();
					float rotation = pulseTween.getValue();
					mainSprite.setRotation(rotation);
					shadowSprite.setRotation(rotation);
				}

				@Override
				public void offset(float y) {
					// The new y is the current getY() plus half of getHeight() plus the given offset. The
					// shadow gets the same value.
					float centerY = mainSprite.getY()
							+ mainSprite.getHeight()
							/ 2f + y;
					mainSprite.setCenterY(centerY);
					shadowSprite.setCenterY(centerY);
				}

				// Both sprites are centred together by setX and setY, so the shadow's centre is
				// also the main sprite's centre.
				@Override
				public float getCenterX() {
					return shadowSprite.getX() + shadowSprite.getWidth() / 2f;
				}

				@Override
				public void setAlpha(float alpha) {
					// The shadow keeps the 0.63 ratio also used in setElementType.
					mainSprite.setAlpha(this.alphaFactor * alpha);
					shadowSprite.setAlpha(this.alphaFactor * alpha * 0.63f);
				}

				@Override
				public float getCenterY() {
					return shadowSprite.getY() + shadowSprite.getHeight() / 2f;
				}

				@Override
				public void draw() {
					shadowSprite.draw(GameScreen.instance.batch);
					mainSprite.draw(GameScreen.instance.batch);
				}
			};
		}
		return this.cachedPhases[phase];
	}

}
