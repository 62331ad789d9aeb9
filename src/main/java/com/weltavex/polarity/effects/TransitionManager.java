/*
 * Plays an unlock sprite animation, optionally fullscreen over a backdrop with particles, to cover
 * a screen change. Callback.start fires when a transition begins, swap fires when its fade-in
 * ends, and finish fires when its fade-out ends. Starting or cancelling mid-way fires whatever is
 * still owed, so each start gets one swap and one finish. initialize must run once the
 * SoundManager atlases are loaded, update advances a fixed GameConstants.targetFrameTime per call,
 * and render draws into GameScreen's batch. Phase and elapsed time live in unlockAnimation.state
 * and timer.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;

public class TransitionManager {
	public interface Callback {
		void start();
		void swap();
		void finish();
	}

	private static StateSprite unlockAnimation;
	private static Callback callback;
	private static float phaseDuration;
	private static float unlockRatio;
	private static boolean fullscreen;
	private static Sprite background;
	private static ParticleEffect particles;

	public static void initialize() {
		background = SoundManager.menuAtlas.createSprite("8by8white");
		background.setColor(
			0.043137256f,
			0.047058824f,
			0.1764706f,
			1.0f
		);
		background.setSize(GameConstants.screenWidth, 15.0f);
		background.setPosition(0.0f, 0.0f);

		unlockAnimation = new StateSprite(
			SoundManager.menuAtlas.findRegion("unlock")
		);
		unlockAnimation.setColor(
			GameConstants.colorYellowLightArray[0],
			GameConstants.colorYellowLightArray[1],
			GameConstants.colorYellowLightArray[2],
			1f
		);
		unlockRatio = unlockAnimation.getHeight() / unlockAnimation.getWidth();
		unlockAnimation.state = -1;

		particles = new ParticleEffect();
		particles.loadEmitters(Gdx.files.internal("particleEffects/unlockFullscreenPE"));

		Array<Sprite> regions = new Array<Sprite>(false, 1);
		regions.add(SoundManager.ingameAtlas0.createSprite("bgshape0"));
		particles.getEmitters().first().setSprites(regions);
		particles.setPosition(GameConstants.halfWidth, 7.5f);
	}

	public static void startTransition(float x, float y, Callback callback) {
		// Finish any transition that is still running before starting a new one
		switch (unlockAnimation.state) {
			// Case 1 falls through into case 4, so a fade-in that is still running gets swap and
			// then finish.
			case 1:
				TransitionManager.callback.swap();
			case 4:
				TransitionManager.callback.finish();
		}

		// A transition started here drops the backdrop and particles even when it interrupts a
		// fullscreen one.
		fullscreen = false;
		TransitionManager.callback = callback;
		TransitionManager.callback.start();

		// Height scales with aspectScale and width follows the region's ratio, so at aspectScale 1
		// and ratio 0.5 the sprite is 4.4 by 2.2 units.
		float unlockDimension = 2.2f * GameConstants.aspectScale;
		unlockAnimation.setSize(unlockDimension / unlockRatio, unlockDimension);
		unlockAnimation.setOriginCenter();
		unlockAnimation.setRotation(MathUtils.random(-8.0f, 8.0f));
		unlockAnimation.setCenter(x, y);
		unlockAnimation.setScale(1.0f, 0.0f);
		unlockAnimation.setAlpha(0.0f);
		SoundManager.achievement.play(0);
		phaseDuration = 0.55f;
		unlockAnimation.timer = 0.0f;
		unlockAnimation.state = 1;
	}

	public static void startFullscreen(Callback callback) {
		cancel();
		fullscreen = true;
		TransitionManager.callback = callback;
		TransitionManager.callback.start();

		background.setAlpha(0.0f);
		unlockAnimation.setSize(6.0f / unlockRatio, 6.0f);
		unlockAnimation.setOriginCenter();
		unlockAnimation.setRotation(0.0f);
		unlockAnimation.setCenter(GameConstants.halfWidth, 7.5f);
		unlockAnimation.setScale(1.0f, 0.0f);
		unlockAnimation.setAlpha(0.0f);
		particles.start();
		SoundManager.achievement.play(0);
		phaseDuration = 0.55f;
		unlockAnimation.timer = 0.0f;
		unlockAnimation.state = 1;
	}

	// State 1 fades the animation in, state 4 fades it out, -1 is idle
	public static void update() {
		switch (unlockAnimation.state) {
			case 1:
				unlockAnimation.timer += GameConstants.targetFrameTime;
				// swap fires once here, then the sprite snaps to full alpha and scale and a
				// 0.2-second fade-out begins.
				if (unlockAnimation.timer >= phaseDuration) {
					callback.swap();

					unlockAnimation.setScale(1.0f);
					unlockAnimation.setAlpha(1.0f);

					if (fullscreen) {
						particles.update(GameConstants.targetFrameTime);
						background.setAlpha(1.0f);
						phaseDuration = 0.2f;
					} else {
						phaseDuration = 0.2f;
					}

					unlockAnimation.timer = 0.0f;
					unlockAnimation.state = 4;
				} else {
					// circleOut is applied to normalized time, so at timer 0.275 of 0.55, t is 0.5
					// and alpha is sqrt(0.75), about 0.87.
					float alpha = Interpolation.circleOut.apply(unlockAnimation.timer / phaseDuration);
					if (Float.isNaN(alpha) || alpha == Float.NaN) {
						alpha = 1.0f;
					}

					unlockAnimation.setAlpha(alpha);
					if (fullscreen) {
						particles.update(GameConstants.targetFrameTime);
						background.setAlpha(alpha);
					}

					// elasticOut overshoots past 1 before settling, so the sprite briefly
					// stretches beyond its full height.
					float scale = Interpolation.elasticOut.apply(unlockAnimation.timer / phaseDuration);
					if (Float.isNaN(scale)) {
						scale = 1.0f;
					}

					unlockAnimation.setScale(1.0f, scale);
				}
			break;
			case 4:
				unlockAnimation.timer += GameConstants.targetFrameTime;
				if (unlockAnimation.timer >= phaseDuration) {
					// finish fires once and the state goes idle, and the next start resets the
					// timer.
					callback.finish();
					unlockAnimation.setAlpha(0.0f);

					if (fullscreen) {
						particles.update(GameConstants.targetFrameTime);
						background.setAlpha(0.0f);
					}
					unlockAnimation.state = -1;
				} else {
					// The fade-out alpha is one minus the sine easing, so at t 0.5 the eased value
					// is 0.5 and alpha is 0.5.
					float alpha = Interpolation.sine.apply(unlockAnimation.timer / phaseDuration);
					if (Float.isNaN(alpha) || alpha == Float.NaN) {
						alpha = 1.0f;
					}

					alpha = 1.0f - alpha;
					unlockAnimation.setAlpha(alpha);
					if (fullscreen) {
						particles.update(GameConstants.targetFrameTime);
						background.setAlpha(alpha);
					}
				}
			break;
		}
	}

	/**
	 * Fires whatever callbacks the running transition still owes, and calls nothing when idle.
	 */
	public static void cancel() {
		switch (unlockAnimation.state) {
			case 1:
				callback.swap();
				callback.finish();
			break;
			case 4:
				callback.finish();
		}

		unlockAnimation.state = -1;
	}

	/**
	 * The backdrop and particles are drawn first so that the unlock sprite sits on top of them.
	 */
	public static void render() {
		if (unlockAnimation.state != -1) {
			if (fullscreen) {
				background.draw(GameScreen.instance.batch);
				particles.draw(GameScreen.instance.batch);
			}

			unlockAnimation.draw(GameScreen.instance.batch);
		}
	}
}
