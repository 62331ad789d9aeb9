/*
 * Runs a list of camera Effects in order, each paired with a running flag in a parallel array.
 * start and update step only the running effects, but every effect applies its values, so an
 * effect that is not running still writes its last values. Later effects overwrite fields that
 * earlier ones set, and camera.update runs once after all the writes.
 */
package com.weltavex.polarity.tween;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BooleanArray;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.ClipStack;

public class TweenManager {

	private Array<Effect> tweens;
	private BooleanArray running;
	private final OrthographicCamera camera;

	public TweenManager(final OrthographicCamera camera, final Effect... tweens) {
		if (camera == null) {
			this.camera = ClipStack.createCamera();
		} else {
			this.camera = camera;
		}
		this.tweens = new Array<Effect>(true, 2);
		this.running = new BooleanArray(true, 2);
		if (tweens != null) {
			for (byte i = 0; i < tweens.length; i++) {
				this.tweens.add(tweens[i]);
				this.running.add(true);
			}
		}
	}

	public void clear() {
		// Loads the managed camera's combined matrix into the shared batch.
		GameScreen.instance.batch.setProjectionMatrix(camera.combined);
	}

	public void add(final Effect tween, final boolean running) {
		this.tweens.add(tween);
		this.running.add(running);
	}

	public void start() {
		for (byte i = 0; i < tweens.size; i++) {
			if (running.get(i)) {
				tweens.get(i).start();
			}
			tweens.get(i).apply(camera);
		}
		camera.update();
	}

	public void update() {
		for (byte i = 0; i < tweens.size; i++) {
			if (running.get(i)) {
				tweens.get(i).update();
			}
			tweens.get(i).apply(camera);
		}
		camera.update();
	}

}
