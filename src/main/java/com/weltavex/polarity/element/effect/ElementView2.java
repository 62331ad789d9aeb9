package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;

/**
 * Per-element view that holds a front, back and shadow sprite and a trail effect for each of the
 * four element indices. setup and Phase.start pick the active set by index.
 */
class ElementView2 extends ElementState {
	com.badlogic.gdx.graphics.g2d.j frontSprite, backSprite, shadowSprite;
	float frontSize;
	private float backSize;

	private com.badlogic.gdx.graphics.g2d.f trailEffect;
	private boolean colorTweening;

	com.badlogic.gdx.graphics.g2d.j[] frontSprites, backSprites, shadowSprites;
	private com.badlogic.gdx.graphics.g2d.f[] trailEffects;
	/**
	 * Trail life cycle: 0 is none, 1 is running and following the body, and 2 is winding down at
	 * triple frame time until the effect reports done, which sets it back to 0.
	 */
	private byte trailState;
	private com.badlogic.gdx.graphics.g2d.j plusSprite, minusSprite;
	private com.badlogic.gdx.graphics.g2d.f[] multiTrailEffects;
	private PathTween frontTween, backTween;
	FloatTween frontScaleTween;
	private FloatTween backScaleTween;

	private Phase[] phases;

	ElementView2(int index) {
		elementIndex = index;

		String prefix = "s" + index;

		unlocked = new boolean[4];

		frontSprites = new com.badlogic.gdx.graphics.g2d.j[4];
		backSprites = new com.badlogic.gdx.graphics.g2d.j[4];
		shadowSprites = new com.badlogic.gdx.graphics.g2d.j[4];
		trailEffects = new com.badlogic.gdx.graphics.g2d.f[4];
		trailState = 0;

		// Index i selects both the atlas regions and the trail. Every per-index array here holds 4
		// entries, so element indices must stay in 0..3.
		for (int i = 0; i < 4; i++) {
			frontSprites[i] = SoundManager.ingameAtlas1.b(prefix + "e" + i);
			frontSprites[i].b(-GameConstants.screenWidth, -15);

			backSprites[i] = SoundManager.ingameAtlas1.b(prefix + "e" + i);
			backSprites[i].b(-GameConstants.screenWidth, -15);

			shadowSprites[i] = SoundManager.ingameAtlas1.b("eshadow" + i);
			shadowSprites[i].b(-GameConstants.screenWidth, -15);

			// create trail effects

			trailEffects[i] = new com.badlogic.gdx.graphics.g2d.f();
			trailEffects[i].a(com.badlogic.gdx.f.e.internal("particleEffects/elementTrailPE"));

			Array frames = new Array(false, 1);
			frames.a(SoundManager.ingameAtlas1.b(prefix + "trail" + i));
			((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c().c()).a(frames);

			float scale;

			// Index 0 keeps the plain aspect scale, 3 gets 1.075x, and 1 and 2 get 1.15x.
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

			// These emitter values are read and then written back scaled, so this must run only
			// once per loaded effect. A second pass would multiply them again.
			float x0 = ((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c().c())
					.e().b()
					* scale;
			float y0 = ((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c().c())
					.e().c()
					* scale;
			float x1 = ((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c().c())
					.e().e()
					* scale;
			float y1 = ((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c().c())
					.e().f()
					* scale;

			((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c()
					.c()).e().a(x0, y0);
			((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c()
					.c()).e().b(x1, y1);

			((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c()
					.c()).f().a(x0, y0);
			((com.badlogic.gdx.graphics.g2d.g) trailEffects[i].c()
					.c()).f().b(x1, y1);
		}

		plusSprite = SoundManager.ingameAtlas1.b("plus");
		plusSprite.b(-GameConstants.screenWidth, -15);

		minusSprite = SoundManager.ingameAtlas1.b("minus");
		minusSprite.b(-GameConstants.screenWidth, -15);

		// --- create multi trail effects ---
		multiTrailEffects = new com.badlogic.gdx.graphics.g2d.f[4];
		for (int i = 0; i < 4; i++) {
			multiTrailEffects[i] = new com.badlogic.gdx.graphics.g2d.f();
			multiTrailEffects[i].a(com.badlogic.gdx.f.e
					.internal("particleEffects/elementTrailPE_multi"));

			// Each multi trail has four emitters, 0..3, all using the same region and scaled by
			// aspectScale alone. selectTrail tints them pink, green, blue and yellow by emitter
			// number.
			for (byte c = 0; c < 4; c++) {
				Array frames = new Array(
						false, 1);
				frames.a(SoundManager.ingameAtlas1
						.b(prefix + "trail" + i));
				((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).a(frames);
				float x0 = ((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().b()
						* GameConstants.aspectScale;
				float y0 = ((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().c()
						* GameConstants.aspectScale;
				float x1 = ((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().e()
						* GameConstants.aspectScale;
				float y1 = ((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().f()
						* GameConstants.aspectScale;
				((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().a(x0,
						y0);
				((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).e().b(x1,
						y1);
				((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).f()
						.a(x0, y0);
				((com.badlogic.gdx.graphics.g2d.g) multiTrailEffects[i]
						.c().a(c)).f()
						.b(x1, y1);
			}
		}

		frontTween = new PathTween();
		frontTween.setDuration(0.3f, 0.4f);
		frontTween.setInterpolation(com.badlogic.gdx.math.c.a);
		backTween = new PathTween();
		backTween.setDuration(0.3f, 0.4f);
		backTween.setInterpolation(com.badlogic.gdx.math.c.a);

		frontScaleTween = new FloatTween();
		frontScaleTween.setDuration(1.4f, 1.7f);
		frontScaleTween.setInterpolation(com.badlogic.gdx.math.c.H);
		frontScaleTween.setRange(0.85f, 1.1f);

		backScaleTween = new FloatTween();
		backScaleTween.setDuration(1.2f, 1.7f);
		backScaleTween.setInterpolation(com.badlogic.gdx.math.c.K);
		backScaleTween.setRange(1.3f, 1.5f);

		linkedState = null;

		phases = new Phase[4];
	}

	private void applyTweens() {
		// Scale follows the pulse tweens only while they are unpaused. show() pauses them, so the
		// sprites keep their last size.
		if (!frontScaleTween.isPaused()) {
			frontSprite.k(frontScaleTween.getValue());
			backSprite.k(backScaleTween.getValue());
		}
		if (colorTweening) {
			final float[] frontColor = frontTween.getValues();
			frontSprite.b(frontColor[0], frontColor[1],
					frontColor[2], frontSprite.l().L);
			final float[] backColor = backTween.getValues();
			backSprite.b(backColor[0], backColor[1],
					backColor[2], backSprite.l().L);
		}
	}

	@Override
	public void onDispose() {
	}

	@Override
	public void setType(byte type) {
		// The random flip swaps which color of each pair goes to the front and which to the back.
		boolean flip = com.badlogic.gdx.math.d.a();

		colorTweening = false;

		switch (type) {
		case 0:
			if (flip) {
				frontSprite.h(GameConstants.colorPink);
				backSprite.h(GameConstants.colorRed);
			} else {
				frontSprite.h(GameConstants.colorRed);
				backSprite.h(GameConstants.colorPink);
			}

			shadowSprite
					.h(GameConstants.colorLightPink);
			break;
		case 1:
			if (flip) {
				frontSprite.h(GameConstants.colorGreen);
				backSprite.h(GameConstants.colorLime);
			} else {
				frontSprite.h(GameConstants.colorLime);
				backSprite.h(GameConstants.colorGreen);
			}

			shadowSprite
					.h(GameConstants.colorLightGreen);
			break;
		case 2:
			if (flip) {
				frontSprite.h(GameConstants.colorBlue);
				backSprite.h(GameConstants.colorPurple);
			} else {
				frontSprite.h(GameConstants.colorPurple);
				backSprite.h(GameConstants.colorBlue);
			}

			shadowSprite
					.h(GameConstants.colorLightBlue);
			break;
		case 3:
			if (flip) {
				frontSprite.h(GameConstants.colorOrange);
				backSprite.h(GameConstants.colorYellow);
			} else {
				frontSprite.h(GameConstants.colorYellow);
				backSprite.h(GameConstants.colorOrange);
			}

			shadowSprite
					.h(GameConstants.colorLightYellow);

			break;
		// Type 10 cycles through all four palettes using the path tweens instead of a fixed color.
		// Every other type turns colorTweening off.
		case 10:
			colorTweening = true;

			if (flip) {
				frontTween.setColors(
						GameConstants.colorPinkArray,
						GameConstants.colorGreenArray,
						GameConstants.colorBlueArray,
						GameConstants.colorOrangeArray);
				backTween.setColors(GameConstants.colorRedArray,
						GameConstants.colorLimeArray,
						GameConstants.colorPurpleArray,
						GameConstants.colorYellowArray);
			} else {
				frontTween.setColors(GameConstants.colorRedArray,
						GameConstants.colorLimeArray,
						GameConstants.colorPurpleArray,
						GameConstants.colorYellowArray);
				backTween.setColors(
						GameConstants.colorPinkArray,
						GameConstants.colorGreenArray,
						GameConstants.colorBlueArray,
						GameConstants.colorOrangeArray);
			}
			frontTween.setColor((com.badlogic.gdx.graphics.b) null);
			backTween.setColor((com.badlogic.gdx.graphics.b) null);

			shadowSprite
					.h(GameConstants.colorWhite);
			break;
		}

		frontSprite.g(1f);
		backSprite.g(0.35f);
		shadowSprite.g(0.63f);

		// frontSprite and backSprite must already be chosen, as setup and Phase.start do before
		// calling setType.
		applyTweens();
	}

	@Override
	public void setScale(float scale) {
		// frontSize and backSize are the sizes recorded at the last setup, update or show, so
		// scale is relative to those. Plus and minus take scale directly.
		frontSprite.k(frontSize * scale);
		backSprite.k(backSize * scale);
		plusSprite.k(scale);
		minusSprite.k(scale);
	}

	@Override
	public void setTrailActive(boolean active) {
		// Only activation is forwarded to linkedState. When active, a trail in state 0 or 2 is
		// left as is. A running trail, or any call with false, has its emitters switched off and
		// winds down.
		if (active) {
			if (linkedState != null) {
				linkedState.setTrailActive(true);
			}

			if (trailState == 2 || trailState == 0) {
				return;
			}
		}

		for (byte index = 0; index < trailEffect.c().b; index++) {
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(index)).a(false);
		}

		trailState = 2;
	}

	@Override
	public Phase getPhase(final byte phase) {
		// Phases are created lazily and cached per index, so phase must be 0..3 and each index
		// keeps its own pulse tween.
		if (phases[phase] == null) {
			phases[phase] = new Phase() {
				private FloatTween scaleTween;
				private float timeScale;
				private final byte index = phase;

				@Override
				public int getFrames() {
					return 40;
				}

				@Override
				public void start(byte type) {
					// timeScale must be set through setTimeScale before start. Otherwise it is 0,
					// and both sizes computed here are 0.
					initState(elementIndex, index);

					frontSprite = frontSprites[index];
					backSprite = backSprites[index];
					shadowSprite = shadowSprites[index];

					// The front is 2x and the shadow 3.8x timeScale, the same ratios setup uses
					// with entity.size.
					frontSprite.a(timeScale * 2, timeScale * 2);
					frontSprite.a();
					frontSprite.k(1);
					setType(type);

					float size = timeScale * 3.8f;
					shadowSprite.a(size, size);
					shadowSprite.a();
					shadowSprite.k(1);

					// The pulse tween is made once per phase and only restarted on later starts.
					if (scaleTween == null) {
						scaleTween = createPulse();
					}
					scaleTween.restartRandom();
					updateScale();

					frontSize = frontSprite.j();
				}

				@Override
				public void setTimeScale(float timeScale) {
					this.timeScale = timeScale;
				}

				@Override
				public int getIndex() {
					// This returns the element index, not the phase index.
					return elementIndex;
				}

				@Override
				public void setSpriteX(float x) {
					frontSprite.c(x);
					shadowSprite.c(x);
				}

				@Override
				public void setSpriteY(float y) {
					frontSprite.d(y);
					shadowSprite.d(y);
				}

				@Override
				public void update() {
					// front sprite
					if (!frontScaleTween.isPaused()) {
						frontScaleTween.update();
						frontSprite.k(frontScaleTween.getValue());
						frontSize = frontSprite.j();
					}

					updateScale();
				}

				@Override
				void updateScale() {
					scaleTween.update();
					// The pulse value is passed to the same setter that takes the body angle in
					// updatePosition, for both sprites.
					final float rotation = scaleTween.getValue();
					frontSprite.i(rotation);
					shadowSprite.i(rotation);
				}

				@Override
				public void moveBy(float offset) {
					// Both sprites take a y derived from the front sprite, so the shadow stays
					// aligned with it.
					float y = frontSprite.e()
							+ frontSprite.g() / 2
							+ offset;

					frontSprite.d(y);
					shadowSprite.d(y);
				}

				@Override
				public float getTop() {
					return shadowSprite.d()
							+ shadowSprite.f() / 2;
				}

				@Override
				public void setSize(float size) {
					frontSprite.g(scale * size);
					shadowSprite.g(scale * size * 0.63f);
				}

				@Override
				public float getBottom() {
					return shadowSprite.e()
							+ shadowSprite.g() / 2;
				}

				@Override
				public void tint() {
					shadowSprite
							.a(GameScreen.instance.batch);
					frontSprite
							.a(GameScreen.instance.batch);
				}
			};
		}

		return phases[phase];
	}

	@Override
	public void setup() {
		// The sprite set must be chosen before the tweens and setType, because they act on the
		// current frontSprite and backSprite.
		frontSprite = frontSprites[entity.element.index];
		backSprite = backSprites[entity.element.index];
		shadowSprite = shadowSprites[entity.element.index];

		frontSprite.a(entity.size * 2, entity.size * 2);
		frontSprite.a();
		frontSprite.k(1f);

		backSprite.a(entity.size * 2, entity.size * 2);
		backSprite.a();

		// The tweens are restarted before setType so that its applyTweens call reads fresh values.
		frontScaleTween.restartRandom();
		backScaleTween.restartRandom();

		setType(entity.element.type);
		applyTweens();

		// The shadow is 3.8x entity.size. With size 10 that is 38, against a front of 20.
		float size = entity.size * 3.8f;
		shadowSprite.a(size, size);
		shadowSprite.a();
		shadowSprite.k(1f);

		float plusSize = 0;

		// An index outside 0..3 leaves plusSize at 0.
		switch (entity.element.index) {
		case 0:
			plusSize = entity.size * 0.8f;
			break;

		case 1:
			plusSize = entity.size * 0.68f;
			break;

		case 2:
			plusSize = entity.size * 0.7f;
			break;

		case 3:
			plusSize = entity.size * 0.7f;
			break;
		}

		plusSprite.a(plusSize, plusSize);
		plusSprite.a();
		plusSprite.k(1f);

		minusSprite.a(plusSize, plusSize);
		minusSprite.a();
		minusSprite.k(1f);

		// These are captured after the tweens were applied and serve as the base for setScale.
		frontSize = frontSprite.j();
		backSize = backSprite.j();

		if (linkedState != null) {
			selectTrail();
		}
	}

	@Override
	public void update() {
		// Nothing animates while entity.state is 1.
		if (entity.state != 1) {
			frontScaleTween.update();
			backScaleTween.update();
			if (colorTweening) {
				frontTween.update();
				backTween.update();
			}

			applyTweens();

			frontSize = frontSprite.j();
			backSize = backSprite.j();

			// A finished linked state is dropped so it is not updated again.
			if (linkedState != null) {
				linkedState.update();
				if (linkedState.isFinished()) {
					linkedState = null;
				}
			}
		}
	}

	@Override
	public void updatePosition() {
		com.badlogic.gdx.math.j pos = entity.body.getPosition();
		float angle = (float) Math.toDegrees(entity.body.getRotation()
				.getRadians());
		frontSprite.c(pos.d, pos.e);
		frontSprite.i(angle);

		com.badlogic.gdx.math.j vel = entity.body.getVelocity();

		// get relative velocity
		float relX = vel.d / 10;
		if (relX > 1) {
			relX = 1;
		} else if (relX < -1) {
			relX = -1;
		}
		relX *= 0.5f;
		float relY = vel.e / 10;
		if (relY > 1) {
			relY = 1;
		} else if (relY < -1) {
			relY = -1;
		}
		relY *= 0.5f;

		backSprite.c(pos.d + relX, pos.e + relY);
		backSprite.i(angle);

		shadowSprite.c(pos.d, pos.e);
		shadowSprite.i(angle);

		// Shape 0 shows the minus sprite and shape 1 the plus. Other shapes show neither.
		switch (entity.element.shape) {
		case 0:
			minusSprite.c(pos.d, pos.e);
			break;

		case 1:
			plusSprite.c(pos.d, pos.e);
			break;
		}

		switch (trailState) {
		case 1:
			trailEffect.a(GameConstants.frameTime);
			trailEffect.a(pos.d, pos.e);
			break;

		case 2:
			trailEffect.a(GameConstants.frameTime * 3);
			if (trailEffect.b()) {
				trailState = 0;
			}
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
	public void reset() {
		// The linked state is dropped without waiting for its trail to finish.
		trailState = 0;
		if (linkedState != null) {
			linkedState.reset();
			linkedState = null;
		}
	}

	@Override
	public void refresh() {
		// This reads as trailState == 0 || (isVisible() && trailState != 1). A running trail is
		// never replaced, and a winding-down one is replaced only while visible.
		if (trailState == 0 || isVisible() && trailState != 1) {
			if (linkedState != null) {
				linkedState.reset();
				linkedState = null;
			}

			selectTrail();
		}
	}

	@Override
	public void selectTrail() {
		// Any other type keeps whatever effect was selected before.
		switch (entity.element.type) {
		case 0:
			trailEffect = trailEffects[entity.element.index];
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).g().a(
					GameConstants.colorPinkRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).a(true);
			break;
		case 1:
			trailEffect = trailEffects[entity.element.index];
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).g().a(
					GameConstants.colorGreenRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).a(true);
			break;
		case 2:
			trailEffect = trailEffects[entity.element.index];
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).g().a(
					GameConstants.colorBlueRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).a(true);
			break;
		case 3:
			trailEffect = trailEffects[entity.element.index];
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).g().a(
					GameConstants.colorYellowRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.c()).a(true);
			break;
		case 10:
			trailEffect = multiTrailEffects[entity.element.index];
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(0)).g().a(
					GameConstants.colorPinkRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(1)).g().a(
					GameConstants.colorGreenRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(2)).g().a(
					GameConstants.colorBlueRgb);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(3)).g().a(
					GameConstants.colorYellowRgb);

			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(0)).a(true);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(1)).a(true);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(2)).a(true);
			((com.badlogic.gdx.graphics.g2d.g) trailEffect.c()
					.a(3)).a(true);
			break;
		}

		// The effect is placed at the body and restarted. State 1 then makes updatePosition keep
		// it at the body each frame.
		trailEffect.a(entity.body.getPosition().d,
				entity.body.getPosition().e);
		trailEffect.a();

		trailState = 1;
	}

	@Override
	public void show() {
		// Pausing freezes the pulse, and the sizes are captured so setScale works from the frozen
		// size.
		frontScaleTween.setPaused(true);
		backScaleTween.setPaused(true);
		frontSize = frontSprite.j();
		backSize = backSprite.j();

		setTrailActive(false);
	}

	@Override
	public void hide() {
		frontScaleTween.setPaused(false);
		backScaleTween.setPaused(false);

		selectTrail();
	}

	@Override
	public void tintTrail() {
		if (linkedState != null) {
			linkedState.tintTrail();
		}

		if (trailState != 0) {
			trailEffect
					.a(GameScreen.instance.batch);
		}
	}

	@Override
	public void tintSprites() {
		if (linkedState != null) {
			linkedState.tintSprites();
		}

		// The order is linked state first, then back, shadow, front and the shape marker. This
		// order decides which one goes to the batch last.
		backSprite.a(
				GameScreen.instance.batch);
		shadowSprite
				.a(GameScreen.instance.batch);
		frontSprite
				.a(GameScreen.instance.batch);

		switch (entity.element.shape) {
		case 0:
			minusSprite
					.a(
							GameScreen.instance.batch);
			break;

		case 1:
			plusSprite
					.a(
							GameScreen.instance.batch);
			break;
		}
	}

	@Override
	public boolean isFinished() {
		// The view is finished only when no trail remains and any linked state is also finished.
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
	public boolean isVisible() {
		// Half of the shadow's f() serves as the horizontal extent. With an extent of 20 and x at
		// screenWidth + 15, the left edge is at screenWidth - 5, so it is still visible.
		float shadowH = shadowSprite.f() / 2;
		float x = entity.body.getPosition().d;

		// The side of the screen the body is on decides which edge is tested.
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
