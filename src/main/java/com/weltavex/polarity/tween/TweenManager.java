package com.weltavex.polarity.tween;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BooleanArray;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.ClipStack;

/**
 * Applies its effects to one camera in insertion order, so a later effect overwrites fields set by
 * an earlier one.
 */
public class TweenManager {

	private Array<Effect> tweens;
	private BooleanArray paused;
	private final OrthographicCamera batch;

	public TweenManager(final OrthographicCamera batch, final Effect... tweens) {
		if (batch == null) {
			this.batch = ClipStack.createCamera();
		} else {
			this.batch = batch;
		}
		this.tweens = new Array<Effect>(true, 2);
		this.paused = new BooleanArray(true, 2);
		// Constructor effects are all flagged true, which start and update treat as "advance this
		// effect".
		if (tweens != null) {
			for (byte i = 0; i < tweens.length; i++) {
				this.tweens.add(tweens[i]);
				this.paused.add(true);
			}
		}
	}

	/**
	 * Only pushes this camera's combined matrix to the screen batch; the effects are not changed.
	 */
	public void clear() {
		GameScreen.instance.batch.setProjectionMatrix(batch.combined);
	}

	public void add(final Effect tween, final boolean paused) {
		this.tweens.add(tween);
		this.paused.add(paused);
	}

	public void start() {
		for (byte i = 0; i < tweens.size; i++) {
			if (paused.get(i)) {
				tweens.get(i).start();
			}
			tweens.get(i).apply(batch);
		}
		// Updated once after every effect has applied, so combined reflects them all.
		batch.update();
	}

	public void update() {
		for (byte i = 0; i < tweens.size; i++) {
			if (paused.get(i)) {
				tweens.get(i).update();
			}
			tweens.get(i).apply(batch);
		}
		batch.update();
	}

}
