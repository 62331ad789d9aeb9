package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.a_2;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SpriteLoader;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

class ElementTrailActor2 extends ElementState {

	com.badlogic.gdx.graphics.g2d.j[] mainSprites;
	com.badlogic.gdx.graphics.g2d.j mainSprite;

	com.badlogic.gdx.graphics.g2d.j[] shadowSprites;
	com.badlogic.gdx.graphics.g2d.j shadowSprite;

	float baseScale;
	private com.badlogic.gdx.graphics.g2d.f activeTrail;
	private com.badlogic.gdx.graphics.g2d.f trailEffects[];
	private byte state;

	private com.badlogic.gdx.graphics.g2d.f[] multiTrailEffects;

	private com.badlogic.gdx.graphics.g2d.j plusSprite;

	private com.badlogic.gdx.graphics.g2d.j minusSprite;

	private ElementState.Phase[] cachedPhases;

	FloatTween pulse;
	PathTween colorTween;

	ElementTrailActor2(int i) {
		this.elementIndex = i;
		String prefix = "s" + i;

		unlocked = new boolean[4];

		mainSprites = new com.badlogic.gdx.graphics.g2d.j[4];
		shadowSprites = new com.badlogic.gdx.graphics.g2d.j[4];

		trailEffects = new com.badlogic.gdx.graphics.g2d.f[4];
		state = 0;
		for (int j = 0; j < 4; j++) {
			mainSprites[j] = SpriteLoader.atlas.b(prefix + "e" + j);
			mainSprites[j].b(-GameConstants.screenWidth,
					-15f);
			shadowSprites[j] = SpriteLoader.atlas.b("eshadow" + j);
			shadowSprites[j].b(-GameConstants.screenWidth,
					-15f);
			trailEffects[j] = new com.badlogic.gdx.graphics.g2d.f();
			trailEffects[j].a(com.badlogic.gdx.f.e
					.internal("particleEffects/elementTrailPE"));
			a_2<com.badlogic.gdx.graphics.g2d.j> effectSprite = new a_2<com.badlogic.gdx.graphics.g2d.j>(
					false, 1);
			effectSprite.a(SpriteLoader.atlas.b(prefix + "trail" + j));
			trailEffects[j].c().c().a(effectSprite);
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
			// 1.15 times it. The four values read from e() are written to both e() and f(), so f()
			// ends up as a scaled copy of e().
			float f = trailEffects[j].c().c().e().b() * iSize;
			float f2 = trailEffects[j].c().c().e().c() * iSize;
			float f3 = trailEffects[j].c().c().e().e() * iSize;
			float f4 = trailEffects[j].c().c().e().f() * iSize;

			trailEffects[j].c().c().e().a(f, f2);
			trailEffects[j].c().c().e().b(f3, f4);
			trailEffects[j].c().c().f().a(f, f2);
			trailEffects[j].c().c().f().b(f3, f4);
		}
		plusSprite = SpriteLoader.atlas.b("plus");
		plusSprite.b(-GameConstants.screenWidth,
				-15f);
		minusSprite = SpriteLoader.atlas.b("minus");
		minusSprite.b(-GameConstants.screenWidth,
				-15f);

		multiTrailEffects = new com.badlogic.gdx.graphics.g2d.f[4];

		for (int j = 0; j < 4; j++) {
			multiTrailEffects[j] = new com.badlogic.gdx.graphics.g2d.f();
			multiTrailEffects[j].a(com.badlogic.gdx.f.e
					.internal("particleEffects/elementTrailPE_multi"));
			// The multi effect has four emitters, indexes 0 to 3. Each gets the same trail sprite
			// and is scaled by aspectScale only. startTrail then gives each emitter its own
			// colour.
			for (byte k = 0; k < 4; k++) {
				a_2<com.badlogic.gdx.graphics.g2d.j> effectSprite = new a_2<com.badlogic.gdx.graphics.g2d.j>(
						false, 1);
				effectSprite.a(SpriteLoader.atlas.b(prefix + "trail" + j));
				multiTrailEffects[j].c().a(k).a(effectSprite);

				float ff = multiTrailEffects[j].c().a(k).e().b()
						* GameConstants.aspectScale;
				float f2 = multiTrailEffects[j].c().a(k).e().c()
						* GameConstants.aspectScale;
				float f3 = multiTrailEffects[j].c().a(k).e().e()
						* GameConstants.aspectScale;
				float f4 = multiTrailEffects[j].c().a(k).e().f()
						* GameConstants.aspectScale;

				multiTrailEffects[j].c().a(k).e().a(ff, f2);
				multiTrailEffects[j].c().a(k).e().b(f3, f4);
				multiTrailEffects[j].c().a(k).f().a(ff, f2);
				multiTrailEffects[j].c().a(k).f().b(f3, f4);
			}
		}

		pulse = new FloatTween();
		pulse.setDurationRange(0.5f, 1.2f);
		pulse.setInterpolation(com.badlogic.gdx.math.c.F);
		pulse.setRange(0.87f, 1.15f);

		colorTween = new PathTween();
		colorTween.setInterpolation(com.badlogic.gdx.math.c.a);

		this.cachedPhases = new ElementState.Phase[4];
	}

	@Override
	public void dispose() {

	}

	@Override
	public void setElement(byte element) {
		// An unlisted element leaves the keyframes and the shadow tint from the previous call in
		// place.
		switch (element) {
		case 0:
			colorTween
					.setKeyframes(GameConstants.colorPinkArray, GameConstants.colorRedArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.h(GameConstants.colorLightPink);
			break;
		case 1:
			colorTween.setKeyframes(GameConstants.colorGreenArray,
					GameConstants.colorLimeArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.h(GameConstants.colorLightGreen);
			break;
		case 2:
			colorTween.setKeyframes(GameConstants.colorBlueArray,
					GameConstants.colorPurpleArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.h(GameConstants.colorLightBlue);
			break;
		case 3:
			colorTween.setKeyframes(GameConstants.colorOrangeArray,
					GameConstants.colorYellowArray);
			colorTween.setDurationRange(0.5f, 0.8f);
			shadowSprite.h(GameConstants.colorLightYellow);
			break;
		case 10:
			// multicolored trail
			colorTween.setKeyframes(GameConstants.colorRedArray, GameConstants.colorLimeArray,
					GameConstants.colorPurpleArray, GameConstants.colorYellowArray);
			colorTween.setDurationRange(0.35f, 0.45f);

			shadowSprite.h(GameConstants.colorWhite);
			break;
		default:
			break;
		}
		mainSprite.g(1f);
		shadowSprite.g(0.63f);
		// The colour is cleared and applyTint runs at once, so the first drawn frame already uses
		// the new keyframes.
		colorTween.setColor((com.badlogic.gdx.graphics.b) null);
		applyTint();
	}

	@Override
	public void setScale(float scale) {
		mainSprite.k(baseScale * scale);
		plusSprite.k(scale);
		minusSprite.k(scale);
		shadowSprite.k(scale);
	}

	@Override
	public void setTrailVisible(boolean visible) {
		if (visible) {
			if (linkedState != null) {
				linkedState.setTrailVisible(true);
			}
			// Only a generating trail (state 1) is switched to fading. An idle trail stays idle,
			// so it is not drawn again.
			if (state != 2 && state != 0) {
				for (byte i = 0; i < activeTrail.c().b; i++) {
					((com.badlogic.gdx.graphics.g2d.g) activeTrail.c().a(i)).a(false);
				}
				state = 2;
			}
		} else {
			// activeTrail must already be set by startTrail, because hiding dereferences it even
			// when the state is idle.
			for (byte i = 0; i < activeTrail.c().b; i++) {
				((com.badlogic.gdx.graphics.g2d.g) activeTrail.c().a(i)).a(false);
			}
			state = 2;
		}
	}

	private void applyTint() {
		if (!pulse.isPaused()) {
			mainSprite.k(pulse.getValue());
		}
		float[] rgb = colorTween.getValues();
		mainSprite.b(rgb[0], rgb[1], rgb[2], mainSprite.l().L);
	}

	@Override
	public void init() {
		// These must be assigned before setElement, which tints shadowSprite and mainSprite.
		mainSprite = mainSprites[entity.element.variant];
		shadowSprite = shadowSprites[entity.element.variant];
		pulse.restartRandom();
		setElement(entity.element.type);
		mainSprite.a(entity.radius * 2f, entity.radius * 2f);
		mainSprite.a();
		mainSprite.k(1f);

		// The shadow is 1.9 times the main sprite's size. With a radius of 10, the main sprite is
		// 20 and the shadow is 38.
		float f = entity.radius * 3.8f;
		shadowSprite.a(f, f);
		shadowSprite.a();
		shadowSprite.k(1f);

		float signSize;
		switch (entity.element.variant) {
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
		plusSprite.a(signSize, signSize);
		plusSprite.a();
		plusSprite.k(1f);
		minusSprite.a(signSize, signSize);
		minusSprite.a();
		minusSprite.k(1f);
		// baseScale is read after the size reset. setScale multiplies it into the main sprite
		// only.
		baseScale = mainSprite.j();
		if (linkedState != null) {
			startTrail();
		}
	}

	@Override
	public void update() {
		// Status 1 freezes the pulse, the colour and the linked state.
		if (entity.status != 1) {
			pulse.update();
			colorTween.update();
			applyTint();
			baseScale = mainSprite.j();
			if (linkedState != null) {
				linkedState.update();

				// A finished linked state is dropped so that it is not updated or drawn again.
				if (linkedState.isFinished()) {
					linkedState = null;
				}
			}
		}
	}

	@Override
	public void updatePosition() {
		com.badlogic.gdx.math.j pos = entity.body.b();
		float angle = (float) Math.toDegrees(entity.body.a().a());

		mainSprite.c(pos.d, pos.e);
		mainSprite.i(angle);

		shadowSprite.c(pos.d, pos.e);
		shadowSprite.i(angle);

		switch (entity.element.polarity) {
		case 0:// minus
			minusSprite.c(pos.d, pos.e);
			break;
		case 1:// plus
			plusSprite.c(pos.d, pos.e);
			break;
		default:
			break;
		}
		switch (state) {
		case 1:// generating trail
			activeTrail.a(GameConstants.frameTime);
			activeTrail.a(pos.d, pos.e);
			break;
		case 2:// fading trail
			activeTrail
					.a(GameConstants.frameTime * 3f);
			if (activeTrail.b()) {
				state = 0;
			}
			break;
		default:
			break;
		}
		if (linkedState != null) {
			linkedState.updatePosition();

			if (linkedState.isFinished()) {
				linkedState = null;
			}
		}
	}

	@Override
	public void stop() {
		state = 0;
		if (linkedState != null) {
			linkedState.stop();
			linkedState = null;
		}
	}

	@Override
	public void refresh() {
		// && binds tighter than ||, so a new trail starts when the trail is idle, or when it is
		// fading and the element is on screen. A trail that is still generating is never
		// restarted.
		if (state == 0 || isOnScreen() && state != 1) {
			if (linkedState != null) {
				linkedState.stop();
				// A running linked state is stopped before the trail restarts, so only one of them
				// stays active.
				linkedState = null;
			}
			startTrail();
		}
	}

	@Override
	public void startTrail() {
		switch (entity.element.type) {
		case 0:
			activeTrail = trailEffects[entity.element.variant];
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.g()
					.a(
							GameConstants.colorPinkRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.a(true);
			break;
		case 1:
			activeTrail = trailEffects[entity.element.variant];
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.g()
					.a(
							GameConstants.colorGreenRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.a(true);
			break;
		case 2:
			activeTrail = trailEffects[entity.element.variant];
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.g()
					.a(
							GameConstants.colorBlueRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.a(true);
			break;
		case 3:
			activeTrail = trailEffects[entity.element.variant];
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.g()
					.a(
							GameConstants.colorYellowRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.c())
					.a(true);
			break;
		// multicolored trail
		case 10:
			activeTrail = multiTrailEffects[entity.element.variant];
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(0))
					.g()
					.a(
							GameConstants.colorPinkRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(1))
					.g()
					.a(
							GameConstants.colorGreenRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(2))
					.g()
					.a(
							GameConstants.colorBlueRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(3))
					.g()
					.a(
							GameConstants.colorYellowRgb);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(0))
					.a(true);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(1))
					.a(true);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(2))
					.a(true);
			((com.badlogic.gdx.graphics.g2d.g) activeTrail.c()
					.a(3))
					.a(true);
			break;
		default:
			break;
		}
		// For element types other than 0 to 3 and 10, activeTrail keeps its previous value. The
		// position is applied before a() is called and before the state becomes generating.
		activeTrail.a(entity.body.b().d,
				entity.body.b().e);
		activeTrail.a();
		state = 1;
	}

	@Override
	public void onAttach() {
		// The pulse is paused so the main sprite keeps the scale it had when attached. That scale
		// is captured next.
		pulse.setPaused(true);
		baseScale = mainSprite.j();
		setTrailVisible(false);
	}

	@Override
	public void onDetach() {
		pulse.setPaused(false);
		// Detaching always begins a fresh trail from the current body position.
		startTrail();
	}

	@Override
	public void drawBack() {
		if (linkedState != null) {
			linkedState.drawBack();
		}

		if (state != 0) {
			activeTrail.a(GameScreen.instance.batch);
		}
	}

	@Override
	public void drawFront() {
		if (linkedState != null) {
			linkedState.drawFront();
		}

		shadowSprite.a(GameScreen.instance.batch);
		mainSprite.a(GameScreen.instance.batch);

		switch (entity.element.polarity) {
		case 0:// minus
			minusSprite.a(GameScreen.instance.batch);
			break;
		case 1:// plus
			plusSprite.a(GameScreen.instance.batch);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isFinished() {
		if (linkedState != null) {
			// With a linked state present, both it and the trail must be finished.
			return state == 0 && linkedState.isFinished();
		} else {
			return state == 0;
		}
	}

	@Override
	public boolean isOnScreen() {
		float xr = shadowSprite.f() / 2f;
		float x = entity.body.b().d;
		// Only the edge nearer to the screen is tested. For example, with screenWidth 480, xr 20
		// and x 495, 475 < 480 gives true.
		return ((x >= GameConstants.halfWidth) ? (x
				- xr < GameConstants.screenWidth)
				: (x + xr > 0));
	}

	@Override
	public Phase getPhase(byte phase) {
		// phase must be 0 to 3. Each phase object is created once, and the same object is returned
		// on later calls.
		if (cachedPhases[phase] == null) {
			cachedPhases[phase] = new ElementState.Phase() {
				private final byte storedPhase = phase;
				private float baseSize;
				private FloatTween pulseTween;

				@Override
				public int getFrames() {
					return 30;
				}

				@Override
				public void enter(byte element) {
					initState(elementIndex, storedPhase);
					// storedPhase selects the variant sprites here, in place of
					// entity.element.variant.
					mainSprite = mainSprites[storedPhase];
					shadowSprite = shadowSprites[storedPhase];
					setElement(element);
					mainSprite.a(baseSize * 2f,
							baseSize * 2f);
					mainSprite.a();
					mainSprite.k(1f);

					float f = baseSize * 3.8f;
					shadowSprite.a(f, f);
					shadowSprite.a();
					shadowSprite.k(1f);

					// Each phase creates its own pulseTween once and reuses it. Every entry
					// restarts it at a random point.
					if (pulseTween == null) {
						pulseTween = createPulse();
					}
					pulseTween.restartRandom();
					updateRotation();
					baseScale = mainSprite.j();
				}

				@Override
				public void setBaseSize(float size) {
					baseSize = size;
				}

				@Override
				public int getIndex() {
					return elementIndex;
				}

				@Override
				public void setX(float x) {
					mainSprite.c(x);
					shadowSprite.c(x);
				}

				@Override
				public void update() {
					// The scale still follows the outer pulse, while pulseTween's value drives the
					// rotation in updateRotation.
					if (!pulse.isPaused()) {
						pulse.update();
						mainSprite.k(pulse.getValue());
						baseScale = mainSprite.j();
					}

					colorTween.update();
					float[] rgb = colorTween.getValues();
					mainSprite.b(rgb[0], rgb[1], rgb[2],
							mainSprite.l().L);

					updateRotation();
				}

				@Override
				public void setY(float y) {
					mainSprite.d(y);
					shadowSprite.d(y);
				}

				@Override
				void updateRotation() {
					pulseTween.update();
					float f = pulseTween.getValue();
					mainSprite.i(f);
					shadowSprite.i(f);
				}

				@Override
				public void stack(float y) {
					// The new y is the current e() plus half of g() plus the given offset. The
					// shadow gets the same value.
					float yy = mainSprite.e()
							+ mainSprite.g()
							/ 2f + y;
					mainSprite.d(yy);
					shadowSprite.d(yy);
				}

				@Override
				public float getCenterY() {
					return shadowSprite.d() + shadowSprite.f() / 2f;
				}

				@Override
				public void setScale(float scale) {
					// The shadow keeps the 0.63 ratio also used in setElement.
					mainSprite.g(this.scale * scale);
					shadowSprite.g(this.scale * scale * 0.63f);
				}

				@Override
				public float getCenterX() {
					return shadowSprite.e() + shadowSprite.g() / 2f;
				}

				@Override
				public void draw() {
					shadowSprite.a(GameScreen.instance.batch);
					mainSprite.a(GameScreen.instance.batch);
				}
			};
		}
		return this.cachedPhases[phase];
	}

}
