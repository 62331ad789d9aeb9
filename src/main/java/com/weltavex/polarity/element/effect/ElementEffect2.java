/*
 * Draws one game element and its particle trail. The element is a sprite that cycles colors
 * through a tweened curve, a shadow behind it, and a plus or minus sign chosen by polarity.
 * setup() picks one of four per-lane sprite and trail variants and sizes them from the entity.
 * place() then copies the physics body's pose onto the sprites and advances the trail, and draw()
 * and drawEffect() render them. The trail moves through states 0, 1 and 2, driven by start(),
 * stopEmitting() and place(). An optional linked state gets the same update, place, draw and
 * deactivate calls and is dropped once finished. getPhase() returns cached Phase objects that
 * share this object's sprites and curve but take their size from setScale() instead of an entity.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

/**
 * Element state that draws the element sprite with its shadow, its plus or minus sign and a particle trail.
 */
class ElementEffect2 extends ElementState {

	/** The main sprite for the element. */
	Sprite mainSprite;
	/** The semi-transparent shadow sprite drawn at the center of the element. */
	Sprite shadowSprite;
	/**
	 * Scale of mainSprite, recorded at the end of setup().
	 */
	private float baseScale;
	/**
	 * Trail that place() advances and drawEffect() draws. start() takes it from effects for
	 * elements 0 to 3 or from multiEffects for element 10, indexed by the target's lane.
	 */
	private ParticleEffect activeEffect;
	/**
	 * Four variants indexed by lane or phase index. setup() and Phase.play() point mainSprite and
	 * shadowSprite at one entry each.
	 */
	Sprite[] sprites;
	Sprite[] shadowSprites;
	/**
	 * One single-emitter trail per lane, with its particle scale multiplied per variant in the
	 * constructor.
	 */
	private ParticleEffect[] effects;
	/**
	 * Trail state: 0 draws no trail, 1 runs the trail and moves it with the element, 2 runs it at
	 * triple speed until activeEffect.isComplete() returns true, then drops back to 0.
	 */
	private byte state;
	/**
	 * Polarity signs: draw() shows minus for polarity 0, plus for polarity 1, and neither for any
	 * other value.
	 */
	private Sprite plusSprite, minusSprite;
	/**
	 * Four-emitter trails used for element 10, one per lane.
	 */
	private ParticleEffect[] multiEffects;
	/**
	 * Color tween; updatePosition() reads its first three values as red, green and blue.
	 */
	PathTween curve;
	/**
	 * Phase objects cached per index by getPhase().
	 */
	private ElementState.Phase[] phases;


	/**
	 * Builds all four lane variants up front, parking every sprite at x = -screenWidth, y = -15,
	 * left of the visible area, until it is positioned.
	 */
	ElementEffect2(int index) {
		elementIndex = index;
		// Prefix for atlas region names; index 2 gives regions such as s2e0 and s2trail3.
		String sDir = "s" + index;

		unlocked = new boolean[4];

		sprites = new Sprite[4];
		shadowSprites = new Sprite[4];
		effects = new ParticleEffect[4];

		state = 0;
		for (int i = 0; i < 4; i++) {
			sprites[i] = SoundManager.ingameAtlas1.createSprite(sDir + "e" + i);
			sprites[i].setPosition(-GameConstants.screenWidth, -15);
			shadowSprites[i] = SoundManager.ingameAtlas1.createSprite("eshadow" + i);
			shadowSprites[i].setPosition(-GameConstants.screenWidth, -15);

			effects[i] = new ParticleEffect();
			effects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE"));
			// Each trail gets exactly one sprite, the lane's trail region, which replaces the
			// sprites loaded with the emitter.
			Array<Sprite> sprite = new Array<Sprite>(false, 1);
			sprite.add(SoundManager.ingameAtlas1.createSprite(sDir + "trail" + i));
			effects[i].getEmitters().first().setSprites(sprite);
			float spriteScale;
			// Variant 0 keeps aspectScale, variant 3 gets 1.075 times it, and variants 1 and 2 get
			// 1.15 times it. With aspectScale 2, a low range of 10 to 20 becomes 23 to 46 for
			// variant 1.
			switch (i) {
			case 0:
				spriteScale = GameConstants.aspectScale;
				break;
			case 3:
				spriteScale = 1.075f * GameConstants.aspectScale;
				break;
			default:
				spriteScale = 1.15f * GameConstants.aspectScale;
				break;
			}
			// All four X values are read before any setter runs and then reused for Y, so
			// particles get the same scale range on both axes.
			float lowMin = effects[i].getEmitters().first().getXScale().getLowMin() * spriteScale;
			float lowMax = effects[i].getEmitters().first().getXScale().getLowMax() * spriteScale;
			float highMin = effects[i].getEmitters().first().getXScale().getHighMin() * spriteScale;
			float highMax = effects[i].getEmitters().first().getXScale().getHighMax() * spriteScale;
			effects[i].getEmitters().first().getXScale().setLow(lowMin, lowMax);
			effects[i].getEmitters().first().getXScale().setHigh(highMin, highMax);
			effects[i].getEmitters().first().getYScale().setLow(lowMin, lowMax);
			effects[i].getEmitters().first().getYScale().setHigh(highMin, highMax);
		}

		plusSprite = SoundManager.ingameAtlas1.createSprite("plus");
		plusSprite.setPosition(-GameConstants.screenWidth, -15);
		minusSprite = SoundManager.ingameAtlas1.createSprite("minus");
		minusSprite.setPosition(-GameConstants.screenWidth, -15);

		multiEffects = new ParticleEffect[4];
		for (int i = 0; i < 4; i++) {
			multiEffects[i] = new ParticleEffect();
			multiEffects[i].loadEmitters(Gdx.files.internal("particleEffects/elementTrailPE_multi"));
			// The multi effect has four emitters, and start() tints emitters 0 to 3 pink,
			// green, blue and yellow in that order. These are scaled by aspectScale only, with no
			// per-variant factor.
			for (byte e = 0; e < 4; e++) {
				// A separate single-sprite Array per emitter, all holding the same lane trail
				// region.
				Array<Sprite> sprite = new Array<Sprite>(false, 1);
				sprite.add(SoundManager.ingameAtlas1.createSprite(sDir + "trail" + i));
				multiEffects[i].getEmitters().get(e).setSprites(sprite);
				float lowMin = multiEffects[i].getEmitters().get(e).getXScale().getLowMin();
				float scaledLowMin = GameConstants.aspectScale * lowMin;
				float lowMax = multiEffects[i].getEmitters().get(e).getXScale().getLowMax();
				float scaledLowMax = GameConstants.aspectScale * lowMax;
				float highMin = multiEffects[i].getEmitters().get(e).getXScale().getHighMin();
				float scaledHighMin = GameConstants.aspectScale * highMin;
				float highMax = multiEffects[i].getEmitters().get(e).getXScale().getHighMax();
				float scaledHighMax = GameConstants.aspectScale * highMax;
				multiEffects[i].getEmitters().get(e).getXScale().setLow(scaledLowMin, scaledLowMax);
				multiEffects[i].getEmitters().get(e).getXScale().setHigh(scaledHighMin, scaledHighMax);
				multiEffects[i].getEmitters().get(e).getYScale().setLow(scaledLowMin, scaledLowMax);
				multiEffects[i].getEmitters().get(e).getYScale().setHigh(scaledHighMin, scaledHighMax);
			}
		}

		// The color blend between keyframes is eased with sine interpolation.
		curve = new PathTween();
		curve.setInterpolation(com.badlogic.gdx.math.Interpolation.sine);
		// No linked state at first, so setup() does not start the trail on its own.
		linkedState = null;

		// Filled on demand by getPhase().
		phases = new ElementState.Phase[4];
	}

	/**
	 * 
	 * Applies the curve's current values as mainSprite's color, keeping its alpha.
	 * 
	 */
	final void updatePosition() {
		float[] value = curve.getValues();
		mainSprite.setColor(value[0], value[1], value[2], mainSprite.getColor().a);
	}

	@Override
	public void reset() {

	}

	@Override
	public void setElementType(byte value) {
		// Values other than 0 to 3 and 10 keep the previous keyframes and shadow tint, but the
		// alpha reset and color refresh below still run.
		switch (value) {
		case 0: // pink
			curve.setKeyframes(new float[][] { GameConstants.colorPinkArray, GameConstants.colorRedArray });
			curve.setDurationRange(0.4f, 0.7f);
			shadowSprite.setPackedColor(GameConstants.colorLightPink);
			break;
		case 1: // green
			curve.setKeyframes(new float[][] { GameConstants.colorGreenArray, GameConstants.colorLimeArray });
			curve.setDurationRange(0.4f, 0.7f);
			shadowSprite.setPackedColor(GameConstants.colorLightGreen);
			break;
		case 2: // blue
			curve.setKeyframes(new float[][] { GameConstants.colorBlueArray, GameConstants.colorPurpleArray });
			curve.setDurationRange(0.4f, 0.7f);
			shadowSprite.setPackedColor(GameConstants.colorLightBlue);
			break;
		case 3: // yellow
			curve.setKeyframes(new float[][] { GameConstants.colorOrangeArray, GameConstants.colorYellowArray });
			curve.setDurationRange(0.4f, 0.7f);
			shadowSprite.setPackedColor(GameConstants.colorLightYellow);
			break;
		case 10: // grey
			// Element 10 cycles through four colors over a shorter 0.3 to 0.4 duration range and
			// gets a white shadow.
			curve.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray, GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
			curve.setDurationRange(0.3f, 0.4f);
			shadowSprite.setPackedColor(GameConstants.colorWhite);
			break;
		}
		mainSprite.setAlpha(1f);
		// The shadow sits at 0.63 of the main sprite's opacity, the same ratio Phase.setAlpha()
		// keeps.
		shadowSprite.setAlpha((float) 0.63f);
		curve.setColor((com.badlogic.gdx.graphics.Color) null);
		// Applies the new color at once rather than on the next update().
		updatePosition();
	}

	@Override
	public void setSpriteScale(float percent) {
		// Only mainSprite is multiplied by baseScale: percent 0.5 with baseScale 40 gives 20,
		// while the other sprites get 0.5. baseScale stays 0 until setup() runs.
		mainSprite.setScale(percent * baseScale);
		plusSprite.setScale(percent);
		minusSprite.setScale(percent);
		shadowSprite.setScale(percent);
	}

	@Override
	public void stopEmitting(boolean withLinked) {
		// With withLinked, the linked state is stopped first, and this trail moves to the fading
		// state 2 only if it is running in state 1. Without it, the trail is put into state 2
		// whatever its current state.
		if (withLinked) {
			if (linkedState != null) {
				linkedState.stopEmitting(true);
			}
			if (state != 2 && state != 0) {
				// Turning continuous off lets the emitters finish their live particles, which
				// place() then plays out in state 2.
				for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
					activeEffect.getEmitters().get(i).setContinuous(false);
				}
				state = 2;
			}
		} else {
			for (byte i = 0; i < activeEffect.getEmitters().size; i++) {
				activeEffect.getEmitters().get(i).setContinuous(false);
			}
			state = 2;
		}


	}

	@Override
	public Phase getPhase(byte phase) {
		// One Phase is created per index from 0 to 3 and then reused. Every Phase writes this
		// object's mainSprite and shadowSprite in play(), so phases used together replace each
		// other's sprites.
		if (phases[phase] == null) {
			phases[phase] = new Phase() {

				private final byte index = phase;
				// Set by setScale(), which must run before play() because play() sizes the sprites
				// from it.
				private float size;
				private FloatTween pulse;


				@Override
				public int getPrice() {
					// Every phase costs a fixed 25.
					return 25;
				}

				@Override
				public void play(byte state) {
					initState(ElementEffect2.this.elementIndex, index);
					ElementEffect2.this.mainSprite = sprites[index];
					ElementEffect2.this.shadowSprite = shadowSprites[index];
					// play()'s state argument is used as the element type, so 0 to 3 and 10 select
					// the colors.
					setElementType(state);
					mainSprite.setSize(size * 2f, size * 2f);
					mainSprite.setOriginCenter();
					mainSprite.setScale(1f);
					// The shadow is 1.9 times the main sprite's width: size 20 gives a 40-unit
					// main sprite and a 76-unit shadow.
					float shadowSize = size * 3.8f;
					shadowSprite.setSize(shadowSize, shadowSize);
					shadowSprite.setOriginCenter();
					shadowSprite.setScale(1f);

					float signSize;
					switch (index) {
					case 0:
						signSize = size * 0.8f;
						break;
					case 1:
						signSize = size * 0.68f;
						break;
					default:
						signSize = size * 0.7f;
						break;
					}

					// The pulse tween is created once per Phase and restarted with restartRandom()
					// on every play().
					if (pulse == null) {
						pulse = createPulse();
					}
					pulse.restartRandom();

					updateRotation();
				}

				@Override
				public void setX(float value) {
					mainSprite.setCenterX(value);
					shadowSprite.setCenterX(value);
				}

				@Override
				public void setScale(float value) {
					size = value;
				}

				@Override
				public void updateAll() {
					// Advances the shared curve, so calling updateAll() on several phases in one
					// frame advances the colors several times.
					curve.update();
					updatePosition();
					updateRotation();
				}

				@Override
				public void setY(float value) {
					mainSprite.setCenterY(value);
					shadowSprite.setCenterY(value);
				}

				@Override
				void updateRotation() {
					pulse.update();
					float rotation = pulse.getValue();
					mainSprite.setRotation(rotation);
					shadowSprite.setRotation(rotation);
				}

				@Override
				public int getIndex() {
					return ElementEffect2.this.elementIndex;
				}

				@Override
				public void offset(float value) {
					// getY() is the bottom edge, so adding half the height gives the current
					// center before shifting it by value. The shadow is centered on the same
					// point.
					float y = mainSprite.getY() + mainSprite.getHeight() / 2 + value;
					mainSprite.setCenterY(y);
					shadowSprite.setCenterY(y);
				}

				@Override
				public float getCenterX() {
					// Read from the shadow, which always shares the main sprite's center.
					return shadowSprite.getX() + shadowSprite.getWidth() / 2;
				}

				@Override
				public void setAlpha(float alpha) {
					// With alphaFactor 1 and alpha 0.5, the main sprite gets 0.5 and the shadow
					// 0.315.
					mainSprite.setAlpha(alphaFactor * alpha);
					shadowSprite.setAlpha(alphaFactor * alpha * 0.63f);
				}

				@Override
				public float getCenterY() {
					return shadowSprite.getY() + shadowSprite.getHeight() / 2;
				}

				@Override
				public void draw() {
					// The shadow is drawn first so the main sprite appears on top of it.
					shadowSprite.draw(GameScreen.instance.batch);
					mainSprite.draw(GameScreen.instance.batch);
				}
			};
		}
		return phases[phase];
	}

	@Override
	public void setup() {
		// Must run before place(), draw() or isOnScreen(), since those use the sprites chosen here
		// by lane. entity.radius sets the sizes: radius 15 gives a 30-unit main sprite and a
		// 57-unit shadow.
		mainSprite = sprites[entity.target.lane];
		shadowSprite = shadowSprites[entity.target.lane];
		setElementType(entity.target.element);
		mainSprite.setSize(entity.radius * 2f, entity.radius * 2f);
		mainSprite.setOriginCenter();
		mainSprite.setScale(1f);
		float shadowSize = entity.radius * 3.8f;
		shadowSprite.setSize(shadowSize, shadowSize);
		shadowSprite.setOriginCenter();
		shadowSprite.setScale(1f);

		float signSize;
		// Lane 0 gets 0.8 of the radius, lane 1 gets 0.68, and other lanes get 0.7. Radius 20 in
		// lane 1 gives a 13.6-unit sign.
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
		// Read after mainSprite is set up, so setSpriteScale() is relative to this value.
		baseScale = mainSprite.getScaleX();

		// The trail starts here only when a linked state is already attached; otherwise tryStart()
		// or resume() starts it.
		if (linkedState != null) {
			start();
		}
	}

	@Override
	public void update() {
		// While entity.state is 1, the color curve and the linked state are not advanced.
		if (entity.state != 1) {
			curve.update();
			updatePosition();
			if (linkedState != null) {
				linkedState.update();
				// Once the linked state is dropped, isFinished() depends only on this trail's
				// state.
				if (linkedState.isFinished()) {
					linkedState = null;
				}
			}
		}
	}

	@Override
	public void place() {
		// The body's rotation is converted from radians to degrees for both sprites. The sign
		// sprites follow the position only and keep their own rotation.
		com.badlogic.gdx.math.Vector2 vector = entity.body.getPosition();
		float rotation = (float) Math.toDegrees(entity.body.getTransform().getRotation());
		mainSprite.setCenter(vector.x, vector.y);
		mainSprite.setRotation(rotation);
		shadowSprite.setCenter(vector.x, vector.y);
		shadowSprite.setRotation(rotation);
		switch (entity.target.polarity) {
		case 0:
			minusSprite.setCenter(vector.x, vector.y);
			break;
		case 1:
			plusSprite.setCenter(vector.x, vector.y);
			break;
		}

		// In state 1 the trail follows the body. In state 2 it stays where it last was while it
		// plays out. In state 0 nothing is updated.
		switch (state) {
		case 1:
			activeEffect.update(GameConstants.frameTime);
			activeEffect.setPosition(vector.x, vector.y);
			break;
		case 2:

			activeEffect.update(GameConstants.frameTime * 3);
			if (activeEffect.isComplete()) {
				state = 0;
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
		// Drops the trail to state 0 at once, without letting particles finish, so drawEffect()
		// stops drawing it.
		state = 0;
		if (linkedState != null) {
			linkedState.deactivate();
			linkedState = null;
		}
	}

	@Override
	public void tryStart() {
		// Starts when no trail is running, or when a fading trail in state 2 belongs to an element
		// that is on screen. A trail already in state 1 is left alone. Any linked state is
		// discarded before starting.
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
		// Any element other than 0 to 3 and 10 leaves activeEffect and its tints as they were, so
		// the last chosen trail is restarted.
		switch (entity.target.element) {
		case 0:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
			// Continuous is set again each time because stopEmitting() turns it off.
			activeEffect.getEmitters().first().setContinuous(true);
			break;
		case 1:
			activeEffect = effects[entity.target.lane];
			activeEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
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
		case 10: // gray
			activeEffect = multiEffects[entity.target.lane];
			activeEffect.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
			activeEffect.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
			activeEffect.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
			activeEffect.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
			activeEffect.getEmitters().get(0).setContinuous(true);
			activeEffect.getEmitters().get(1).setContinuous(true);
			activeEffect.getEmitters().get(2).setContinuous(true);
			activeEffect.getEmitters().get(3).setContinuous(true);
			break;
		}
		// Placing the effect at the current position before start() keeps the trail from starting at
		// its previous location.
		activeEffect.setPosition(entity.body.getPosition().x, entity.body.getPosition().y);
		activeEffect.start();
		state = 1;
	}

	@Override
	public void pause() {
		stopEmitting(false);
	}

	@Override
	public void resume() {
		// Restarts the trail from scratch at the current position instead of continuing the faded
		// one.
		start();
	}

	@Override
	public void drawEffect() {
		if (linkedState != null) {
			// The linked state's effect is drawn first, so this trail appears above it.
			linkedState.drawEffect();
		}
		if (state != 0) {
			activeEffect.draw(GameScreen.instance.batch);
		}
	}

	@Override
	public void draw() {
		if (linkedState != null) {
			// Draw order is the linked state, then the shadow, the main sprite and the sign, with
			// each later item on top.
			linkedState.draw();
		}
		shadowSprite.draw(GameScreen.instance.batch);
		mainSprite.draw(GameScreen.instance.batch);
		switch (entity.target.polarity) {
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
		// True only when this trail is in state 0 and any linked state has finished.
		boolean value = true;
		if (linkedState != null) {
			if (state != 0 || !linkedState.isFinished()) {
				value = false;
			}
		} else {
			if (state != 0) {
				value = false;
			}
		}
		return value;
	}

	@Override
	public boolean isOnScreen() {
		float halfWidth = shadowSprite.getWidth() / 2;
		// Uses the body's position rather than the sprite's, so the result does not depend on
		// place() having run.
		float x = entity.body.getPosition().x;
		// Tests only the screen edge nearer to x, using half of shadowSprite.getWidth() as the margin.
		// With screenWidth 800 and a margin of 30, x = 825 gives 795 < 800, so the element is
		// still on screen.
		if (x >= GameConstants.halfWidth) {
			return x - halfWidth < GameConstants.screenWidth;
		} else {
			return x + halfWidth > 0;
		}
	}

}
