/*
 * Drives camera effects through a chain of random legs, each eased from its start to its end by an
 * Interpolation over a random duration. start sets up the first leg. update adds a fixed
 * GameConstants.targetFrameTime per call and moves to a new leg once the current leg's time is
 * used up. apply writes the current value onto an OrthographicCamera. ShakeEffect moves the zoom
 * up and down within a value range, and OrbitEffect moves the camera position between random
 * points around a centre.
 */
package com.weltavex.polarity.tween;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.GameConstants;

public abstract class Effect {

	abstract void apply(final OrthographicCamera camera);

	abstract void start();

	abstract void update();

	/**
	 * Private, so the nested classes are the only subclasses; the package-private abstract methods
	 * let TweenManager in this package drive them.
	 */
	private Effect() {
		
	}

	public static class ShakeEffect extends Effect {

		private final Interpolation interpolation;
		private float minValue;
		private float range;
		private float minDuration;
		private float maxDuration;
		private float shakeValue;
		private float duration;
		/**
		 * Zoom value the first leg begins from; it may lie outside minValue..maxValue.
		 */
		private float start;
		/**
		 * current is where the running leg began and step is its signed length, so the leg ends at
		 * current + step.
		 */
		private float current;
		private float step;
		private float elapsed;

		public ShakeEffect(final Interpolation interpolation, final float start, final float minValue, final float maxValue, final float minDuration, final float maxDuration) {
			if (interpolation == null) {
				this.interpolation = Interpolation.linear;
			} else {
				this.interpolation = interpolation;
			}
			this.start = start;
			this.minValue = minValue;
			this.range = maxValue - minValue;
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		}

		/**
		 * Commits the finished leg, then picks the next. With minValue 1, maxValue 1.5 and current
		 * 1.2, built is 0.2, remaining 0.3 and builtPercentage 0.4, so about 60% of the time the
		 * step goes up by 0.15 to 0.3, and otherwise down by 0.1 to 0.2. Below minValue the share
		 * clamps to 0, so the step always goes up.
		 */
		private void nextShake() {
			current += step;
			shakeValue = current;
			float built = current - minValue;
			float remaining = range - built;
			float builtPercentage = built / range;
			if (builtPercentage < 0.0f) {
				builtPercentage = 0.0f;
			}
			if (MathUtils.random() >= builtPercentage) {
				step = MathUtils.random(remaining / 2.0f, remaining);
			} else {
				step = MathUtils.random(built / 2.0f, built) * -1.0f;
			}
			duration = MathUtils.random(minDuration, maxDuration);
			elapsed = 0;
		}

		@Override
		public void start() {
			current = start;
			step = 0.0f;
			nextShake();
		}

		@Override
		public void update() {
			elapsed += GameConstants.targetFrameTime;
			if (elapsed >= duration) {
				nextShake();
			} else {
				float alpha = interpolation.apply(elapsed / duration);
				if (Float.isNaN(alpha) || alpha == Float.NaN) {
					alpha = 1.0f;
				}
				shakeValue = (current + step * alpha);
			}
		}

		@Override
		public void apply(final OrthographicCamera camera) {
			camera.zoom = shakeValue;
		}

	}

	public static class OrbitEffect extends Effect {

		private final Interpolation interpolation;
		private Vector2 position;
		private Vector2 base;
		private Vector2 step;
		private Vector2 center;
		private float minRadius;
		private float maxRadius;
		private float minDuration;
		private float maxDuration;
		private float duration;
		private float angle;
		private float elapsed;

		public OrbitEffect(final Interpolation interpolation, final float centerX, final float centerY, final float minRadius, final float maxRadius, final float minDuration, final float maxDuration) {
			if (interpolation == null) {
				this.interpolation = Interpolation.linear;
			} else {
				this.interpolation = interpolation;
			}
			this.center = new Vector2(centerX, centerY);
			this.base = new Vector2();
			this.step = new Vector2();
			this.position = new Vector2();
			this.minRadius = minRadius;
			this.maxRadius = maxRadius;
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		}

		/**
		 * Commits the finished leg, then turns a random 45 to 315 degrees from the last angle, so
		 * consecutive targets differ by at least 45 degrees. For example, angle 300 gives a draw
		 * in 345..615; a draw of 500 wraps to 140.
		 */
		private void nextOrbit() {
			base.add(step);
			position.set(base);
			float minAngle = angle + 45;
			angle = MathUtils.random(minAngle, minAngle + 360 - 90);
			while (angle >= 360) {
				angle -= 360;
			}
			float radius = MathUtils.random(minRadius, maxRadius);
			float nextX = (float) (center.x + Math.cos(Math.toRadians(angle)) * radius);
			float nextY = (float) (center.y + Math.sin(Math.toRadians(angle)) * radius);
			step.x = (nextX - base.x);
			step.y = (nextY - base.y);
			duration = MathUtils.random(minDuration, maxDuration);
			elapsed = 0;
		}

		@Override
		public void start() {
			// The first leg starts at the centre itself and heads out to the circle.
			base.set(center);
			step.set(0, 0);
			angle = MathUtils.random(0.0f, 360.0f);
			nextOrbit();
		}

		@Override
		public void update() {
			elapsed += GameConstants.targetFrameTime;
			if (elapsed >= duration) {
				nextOrbit();
			} else {
				float alpha = interpolation.apply(elapsed / duration);
				if (Float.isNaN(alpha) || alpha == Float.NaN) {
					alpha = 1.0f;
				}
				position.x = (base.x + step.x * alpha);
				position.y = (base.y + step.y * alpha);
			}
		}

		@Override
		public void apply(final OrthographicCamera camera) {
			camera.position.x = position.x;
			camera.position.y = position.y;
		}

	}

}
