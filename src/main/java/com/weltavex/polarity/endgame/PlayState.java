/*
 * A single overlay shows the paused view over gameplay. It slides in from the top, the bottom or a
 * side edge, then bounces two arrows beside a swipe hint while it is at rest. A horizontal drag
 * moves it by hand, and on release it either finishes sliding in or slides off the screen. The
 * state byte is -1 hidden, 1 sliding in, 2 shown, 4 sliding out and 10 dragging. update() advances
 * each state by the fixed frame time, and setCenterX, setCenterY and setAlpha pass every change on
 * to each label, both arrows, the hint and the menu panel. reset() creates all sprites and labels,
 * so it must run before any other method.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.EncouragementManager;
import com.weltavex.polarity.effects.MusicCrossfader;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.input.ActionTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class PlayState extends GameUi {
	/**
	 * The constructor is private and empty, so all drawable members stay null until reset() runs
	 * on this shared instance.
	 */
	public static PlayState instance = new PlayState();

	public Label centerLabel;
	private Sprite arrow;
	private Sprite mirroredArrow;
	private Sprite blackout;
	public Label pausedLabel;
	public FloatTween leftPulse;
	public FloatTween rightPulse;
	public com.badlogic.gdx.utils.Array<Label> labels;
	public float labelX;

	private float enterFromTop;
	private float enterFromBottom;
	private float slideStart;
	private float slideDelta;
	/**
	 * Only states 1, 2 and 4 have animation cases in update(); -1 also hides everything in draw().
	 */
	private byte state;
	private byte slideMode;
	/**
	 * Seconds since the current slide began; every slide mode finishes at 0.42.
	 */
	private float slideTime;

	private float arrowHomeLeft;
	private float arrowHomeRight;
	private float arrowGap;
	private float bounceAmplitude;
	/**
	 * A negative value is a rest before the next bounce; updateBounce returns early until it
	 * climbs past zero.
	 */
	private float bounceTimer;
	private float arrowBounce;
	private Shadow shadow;
	private Label swipeHint;
	public float swipeLabelCenter;
	public Label dragSlider;
	public Label dragTracker;

	private PlayState() {
	}

	/**
	 * progress runs from 0 to 1 and drives the overlay alpha, the blackout (up to 0.76) and the
	 * menu panel alpha together, so they always fade in step.
	 */
	private void applyFade(float progress) {
		setAlpha(progress);
		blackout.setAlpha(0.76f * progress);
		MainMenuPanel.instance.setAlpha(progress);
	}

	/**
	 * The timer starts at -0.75, so 0.75s of rest comes first and then the spring runs for 1.2s.
	 * At the end t is clamped to 1.2 and the timer drops back to -0.75. Both arrows shift by
	 * amplitude times (eased - 1), so an eased value of 1 puts them at their home positions.
	 */
	private void updateBounce() {
		bounceTimer += GameConstants.targetFrameTime;
		if (bounceTimer < 0.0f) {
			return;
		}
		float t = bounceTimer;

		if (t >= 1.2f) {
			bounceTimer = -0.75f;
			t = 1.2f;
		}
		float eased = com.weltavex.polarity.GameConstants.springInterpolation.apply(t / 1.2f);
		arrowBounce = bounceAmplitude * (eased - 1.0f);
		arrow.setCenterX(arrowHomeLeft + arrowBounce);
		mirroredArrow.setCenterX(arrowHomeRight + arrowBounce);
	}

	/**
	 * Returns true only on the frame the slide reaches 0.42s, after snapping exactly to slideStart
	 * + slideDelta. For a mode with no case it returns false on every frame. For example, at
	 * slideTime 0.21 the ratio is 0.5, and circleOut gives sqrt(1 - 0.25) ≈ 0.866, so the overlay
	 * is about 87% of the way there and 87% opaque.
	 */
	private boolean animateSlide() {
		slideTime += GameConstants.targetFrameTime;
		float p;

		// Modes 1 and 2 move vertically through setCenterY. Modes 3 and 4 move horizontally through
		// setCenterX. Negative modes move the same way but fade out instead of in.
		switch (slideMode) {
			case 1:
			case 2: // vertical slide-in
				if (slideTime >= 0.42f) {
					setCenterY(slideStart + slideDelta);
					applyFade(1.0f);
					return true;
				}
				p = com.badlogic.gdx.math.Interpolation.circleOut.apply(slideTime / 0.42f);
				if (Float.isNaN(p) || p == Float.NaN) {
					p = 1.0f;
				}
				setCenterY(slideStart + slideDelta * p);
				applyFade(p);
				break;
			case 3:
			case 4: // horizontal slide-in from the left or right edge
				if (slideTime >= 0.42f) {
					setCenterX(slideStart + slideDelta);
					applyFade(1.0f);
					return true;
				}
				p = com.badlogic.gdx.math.Interpolation.circleOut.apply(slideTime / 0.42f);
				if (Float.isNaN(p) || p == Float.NaN) {
					p = 1.0f;
				}
				setCenterX(slideStart + slideDelta * p);
				applyFade(p);
				break;
			// The alpha is 1 - p, so the overlay ends fully transparent at its off-screen end
			// point.
			case -3:
			case -4: // slide off-screen while fading out
				if (slideTime >= 0.42f) {
					setCenterX(slideStart + slideDelta);
					applyFade(0.0f);
					return true;
				}
				p = com.badlogic.gdx.math.Interpolation.circleOut.apply(slideTime / 0.42f);
				if (Float.isNaN(p) || p == Float.NaN) {
					p = 1.0f;
				}
				setCenterX(slideStart + slideDelta * p);
				applyFade(1.0f - p);
				break;
		}
		return false;
	}

	/**
	 * leftPulse drives the paused label's horizontal scale and rightPulse its vertical scale, so
	 * the two axes breathe independently.
	 */
	private void syncPulses() {
		pausedLabel.setScaleX(leftPulse.getValue());
		pausedLabel.setScaleY(rightPulse.getValue());
	}

	@Override
	public void reset() {
		// The edges lie one screen width either side of the centre; setCenterX clamps to them, and
		// side slides start there.
		GameConstants.leftEdge = GameConstants.halfWidth - GameConstants.screenWidth;
		GameConstants.rightEdge = GameConstants.halfWidth + GameConstants.screenWidth;

		// Both vertical starts end at centre 7.5 once startSlide applies its ±15 delta (22.5 - 15
		// and -7.5 + 15).
		enterFromTop = 22.5f;
		enterFromBottom = -7.5f;

		dragSlider = new Label(Label.generalFont);
		dragTracker = new Label(Label.generalFont);
		labels = new com.badlogic.gdx.utils.Array<Label>(false, 2);

		swipeHint = new Label(new LocalText("swipe_to_cont"), null, Label.generalFont, 1);
		swipeHint.setDensityScaled(0.42f, true);
		swipeHint.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
		// The hint sits 1.75 of its own heights above the menu panel's centerY value.
		float hintX = MainMenuPanel.instance.centerY + swipeHint.getHeight() * 1.75f;
		swipeHint.setOffset(hintX, 7.5f);

		swipeLabelCenter = hintX + swipeHint.getHeight() / 2.0f;

		arrow = SoundManager.menuAtlas.createSprite("arrow");
		// The arrow is half as wide as it is tall before the 90° turn; the copy is turned twice
		// more so it points the other way.
		float arrowDim = swipeHint.getHeight() * 2.0f;
		arrow.setSize(arrowDim / 2.0f, arrowDim);
		arrow.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2], 0.45f);
		arrow.rotate90(true);

		mirroredArrow = new Sprite(arrow);
		mirroredArrow.rotate90(true);
		mirroredArrow.rotate90(true);

		// The home positions sit 0.75 arrow widths in from each screen edge, and arrowGap is half
		// the span between them, so setCenterX can place both arrows symmetrically around any x.
		arrowHomeLeft = arrow.getWidth() * 0.75f;
		arrowHomeRight = GameConstants.screenWidth - (mirroredArrow.getWidth() * 0.75f);
		arrowGap = (arrowHomeRight - arrowHomeLeft) / 2.0f;
		bounceAmplitude = arrow.getHeight() / 2.0f;

		// The blackout spans the full width and is 15 units tall, and it starts invisible.
		blackout = SoundManager.menuAtlas.createSprite("8by8black");
		blackout.setPosition(0.0f, 0.0f);
		blackout.setSize(GameConstants.screenWidth, 15.0f);
		blackout.setAlpha(0.0f);

		pausedLabel = new Label(new LocalText("paused"), "", Label.generalFont, 1);
		pausedLabel.setDensityScaled(1.2f, true);
		pausedLabel.setColor(0.4f, 0.4f, 0.4f, 1.0f);

		centerLabel = new Label(null, null, Label.generalFont, 1);
		centerLabel.setDensityScaled(0.45f, true);
		centerLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
		labelX = 14.0f;
		centerLabel.setOffset(labelX, 7.5f);

		// Both pulses swing between 0.9 and 1.1 on a sine curve.
		leftPulse = new FloatTween(com.badlogic.gdx.math.Interpolation.sine, 2.0f, 2.0f, false, 0.9f, 1.1f);
		rightPulse = new FloatTween(com.badlogic.gdx.math.Interpolation.sine, 2.0f, 2.0f, false, 0.9f, 1.1f);

		shadow = new Shadow();
		state = -1;

		final Label gotoMainMenuLabel = new Label(new LocalText("bkey_msg_goto_mm"), "", Label.generalFont, 1);
		gotoMainMenuLabel.setDensityScaled(0.35f, true);
		gotoMainMenuLabel.setCenterX(GameConstants.halfWidth);

		// Frame target for the back-key prompt; it returns -1 for the minimum open Y and the
		// duration, and its show and hide callbacks do nothing.
		dragCallback = new PanelFrame.FrameTarget() {
			private Label label = gotoMainMenuLabel;

			@Override
			public float getWidth() {
				return label.getWidth();
			}

			@Override
			public void setBottom(float v) {
				label.setY(v);
			}

			@Override
			public float getHeight() {
				return label.getHeight();
			}

			@Override
			public void setAlpha(float v) {
				label.setAlpha(v);
			}

			@Override
			public float getMinOpenY() {
				return -1.0f;
			}

			@Override
			public float getDuration() {
				return -1.0f;
			}

			@Override
			public void draw() {
				label.draw();
			}

			@Override
			public void onShowStart() {
			}

			@Override
			public void onShowEnd() {
			}

			@Override
			public void onHideEnd() {
			}
		};
	}

	@Override
	public void setState(byte newState) {
		switch (newState) {
			case -1:
				// A random pick puts one pulse at its maximum and the other at its minimum. Each
				// tween's value is then set from the label scale it just produced, and the label
				// is synced again.
				if (com.badlogic.gdx.math.MathUtils.randomBoolean()) {
					leftPulse.moveToMax();
					rightPulse.moveToMin();
				} else {
					leftPulse.moveToMin();
					rightPulse.moveToMax();
				}
				syncPulses();
				leftPulse.setValue(pausedLabel.getScaleX());
				rightPulse.setValue(pausedLabel.getScaleY());
				syncPulses();
				setAlpha(0.0f);
				shadow.shadowState = -1;
				break;
			case 1:
				// Only when coming from hidden: the slider text is cleared, the current phase
				// starts, and the bounce restarts from its rest with both arrows at home.
				if (state == -1) {
					dragSlider.setSuffix(null);
					dragSlider.setPrefix(null);

					GameFlow.current.phase.start();

					bounceTimer = -0.75f;
					arrowBounce = 0.0f;
					arrow.setCenterX(arrowHomeLeft);
					mirroredArrow.setCenterX(arrowHomeRight);
				}
				setAlpha(0.0f);
				shadow.shadowState = -1;
				break;
			case 2:
				// Places the overlay straight at rest, centred and fully opaque, with the blackout
				// at its full 0.76 and the touch handler initialised.
				setCenterX(GameConstants.halfWidth);
				setCenterY(7.5f);
				setAlpha(1.0f);
				blackout.setAlpha(0.76f);
				shadow.shadowState = -1;
				MainMenuPanel.instance.setTarget(this, false);
				ActionTouchHandler.instance.init();
				break;
		}
		state = newState;
	}

	@Override
	public void setCenterX(float x) {
		// Example: with screenWidth 10 and halfWidth 5, x is held within -5 to 15.
		if (x < GameConstants.leftEdge) {
			x = GameConstants.leftEdge;
		} else if (x > GameConstants.rightEdge) {
			x = GameConstants.rightEdge;
		}
		centerLabel.setCenterX(x);

		for (byte i = 0; i < labels.size; i++) {
			labels.get(i).setCenterX(x);
		}

		// The arrows stay arrowGap either side of x, plus the current bounce offset.
		arrow.setCenterX(x - arrowGap + arrowBounce);
		mirroredArrow.setCenterX(arrowGap + x + arrowBounce);

		swipeHint.setCenterX(x);
		MainMenuPanel.instance.setCenterX(x);
	}

	@Override
	public void setAlpha(float alpha) {
		// The value is clamped to 0–1; the arrows get 0.45 of it, the same alpha they were created
		// with.
		if (alpha > 1.0f) {
			alpha = 1.0f;
		} else if (alpha < 0.0f) {
			alpha = 0.0f;
		}
		centerLabel.setAlpha(alpha);

		for (byte i = 0; i < labels.size; i++) {
			labels.get(i).setAlpha(alpha);
		}

		arrow.setAlpha(alpha * 0.45f);
		mirroredArrow.setAlpha(alpha * 0.45f);
		swipeHint.setAlpha(alpha);
	}

	@Override
	public void touchDown(float x, float y, byte pointer) {
	}

	@Override
	public void touchUp(float x, float y, byte pointer) {
	}

	@Override
	public byte getState() {
		return state;
	}

	/**
	 * Unlike x, y is not clamped. The arrows are centred on the hint's bottom edge, so they follow
	 * its vertical position.
	 */
	public void setCenterY(float y) {
		centerLabel.setCenterY(y);

		for (byte i = 0; i < labels.size; i++) {
			labels.get(i).setCenterY(y);
		}

		swipeHint.setCenterY(y);
		arrow.setCenterY(swipeHint.getBottom());
		mirroredArrow.setCenterY(swipeHint.getBottom());
		MainMenuPanel.instance.setCenterY(y);
	}

	@Override
	public void onBack() {
		// Back only acts while the overlay is sliding in or shown. Only when PanelFrame.show
		// returns true are the looping sounds stopped, the music crossfaded and the shadow drop
		// started.
		switch (state) {
			case 1:
			case 2:
				if (PanelFrame.show(dragCallback)) {
					SoundManager.stopLooping();
					MusicCrossfader.crossfadeToTrack2();
					shadow.start();
				}
				break;
		}
	}

	@Override
	public String getLabel() {
		return GameFlow.current.phase.getTitle();
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public void update() {
		// The pulses advance every frame, even while the menu panel is transitioning; everything
		// after this check pauses during a transition.
		leftPulse.update();
		rightPulse.update();
		syncPulses();

		if (MainMenuPanel.instance.isTransitioning()) {
			return;
		}

		switch (state) {
			case 1:
				// When the slide-in ends, the menu panel moves to state 2 with this overlay as its
				// target, and the overlay becomes shown.
				if (animateSlide()) {
					ActionTouchHandler.instance.init();
					MainMenuPanel.instance.setTarget(this, false);
					MainMenuPanel.instance.setState((byte) 2);
					state = 2;
				}
				shadow.tick();
				break;
			case 2:
				updateBounce();
				shadow.tick();
				break;
			case 4:
				// When the slide-out ends, the overlay becomes hidden and the game scene is
				// prepared.
				if (animateSlide()) {
					MainMenuPanel.instance.setState((byte) -1);
					state = -1;
					GameScreen.instance.prepareScene();
				}
				break;
		}
	}

	@Override
	public void draw() {
		// The blackout and the shadow are not drawn here; pauseGame draws them around this call.
		if (state != -1) {
			centerLabel.draw();
			arrow.draw(GameScreen.instance.batch);
			mirroredArrow.draw(GameScreen.instance.batch);

			for (byte i = 0; i < labels.size; i++) {
				labels.get(i).draw();
			}

			swipeHint.draw();
		}
	}

	private PanelFrame.FrameTarget dragCallback;

	public void quit() {
		// Acts only while the shadow drop is running.
		if (shadow.shadowState != -1) {
			MainMenuPanel.instance.setTarget(com.weltavex.polarity.magnet.GameScreen.instance, false);
			SoundManager.stopAll();
			setState((byte) -1);
			GameFlow.setStage((byte) 0);
		}
	}

	/**
	 * The shadow's scissor is pushed first, so the phase exit drawing, the encouragement, the
	 * world, the blackout and the overlay are all clipped to the shadow's region. It is then
	 * popped, and the shadow sprite is drawn unclipped. Both steps do nothing while the shadow is
	 * idle.
	 */
	public void pauseGame() {
		shadow.hide();
		GameFlow.current.onExit();
		EncouragementManager.draw();
		GameWorld.INSTANCE.render();
		blackout.draw(GameScreen.instance.batch);
		draw();
		shadow.release();
	}

	// Chooses whether a released drag completes the slide or leaves the screen, and resumes the animation from the matching point.
	public void snapToSide() {
		// circleIn is the inverse of circleOut, so the resumed slideTime reproduces the current
		// position. Example with screenWidth 10 and halfWidth 5 (leftEdge -5): x = 3 picks mode 3,
		// t = |3 + 5| / 10 = 0.8, circleIn(0.8) = 1 - 0.6 = 0.4, so slideTime = 0.168, and
		// circleOut(0.4) = 0.8 puts the overlay back at x = 3.
		float x = dragSlider.getCenterX();
		float t;

		if (x < 0.0f) {
			slideStart = GameConstants.halfWidth;
			slideDelta = -GameConstants.screenWidth;
			state = 4;
			slideMode = -3;
		} else if (x > GameConstants.screenWidth) {
			slideStart = GameConstants.halfWidth;
			slideDelta = GameConstants.screenWidth;
			state = 4;
			slideMode = -4;
		} else {
			if (x < GameConstants.halfWidth) {
				slideStart = GameConstants.leftEdge;
				slideDelta = GameConstants.screenWidth;
				slideMode = 3;
			} else {
				slideStart = GameConstants.rightEdge;
				slideDelta = -GameConstants.screenWidth;
				slideMode = 4;
			}
			state = 1;
		}

		t = Math.abs((x - slideStart) / slideDelta);
		if (t > 1.0f) {
			t = 1.0f;
		}

		t = com.badlogic.gdx.math.Interpolation.circleIn.apply(t);
		if (Float.isNaN(t) || t == Float.NaN) {
			t = 1.0f;
		}

		slideTime = 0.42f * t;
	}

	/**
	 * The finger delta is doubled, and the direction sign comes from comparing currentX with
	 * startX. The fade comes from the slider's distance from the centre over one screen width; for
	 * example, with halfWidth 5 and screenWidth 10, a slider at 7.5 gives progress 0.25 and alpha
	 * 0.75.
	 */
	public void beginDrag(float startX, float currentX, float delta) {
		if (shadow.shadowState != -1) {
			return;
		}

		// State 10 has no case in update(), so no animation runs while the finger controls the
		// position.
		state = 10;

		if (MainMenuPanel.instance.getState() != 4) {
			MainMenuPanel.instance.setState((byte) 4);
		}

		if (currentX >= startX) {
			slideDelta = GameConstants.screenWidth;
		} else {
			slideDelta = -GameConstants.screenWidth;
		}

		setCenterX((dragSlider.getCenterX() + (2.0f * delta)));

		float progress = Math.abs((dragSlider.getCenterX() - GameConstants.halfWidth) / slideDelta);
		applyFade(1.0f - progress);
	}

	public void startSlide(byte mode) {
		// setState(1) runs before slideMode is set, so coming from hidden it also starts the phase
		// and resets the bounce. Vertical modes move 15 units to centre 7.5; side modes move one
		// screen width from an edge to halfWidth.
		setState((byte) 1);
		MainMenuPanel.instance.setState((byte) 1);
		slideTime = 0.0f;
		slideMode = mode;

		switch (slideMode) {
			case 1:
				slideStart = enterFromTop;
				slideDelta = -15.0f;
				setCenterX(GameConstants.halfWidth);
				setCenterY(slideStart);
				break;
			case 2:
				slideStart = enterFromBottom;
				slideDelta = 15.0f;
				setCenterX(GameConstants.halfWidth);
				setCenterY(slideStart);
				break;
			case 3:
				slideStart = GameConstants.leftEdge;
				slideDelta = GameConstants.screenWidth;
				setCenterX(slideStart);
				setCenterY(7.5f);
				break;
			case 4:
				slideStart = GameConstants.rightEdge;
				slideDelta = -GameConstants.screenWidth;
				setCenterX(slideStart);
				setCenterY(7.5f);
				break;
		}

		// Same random opposite-extreme pulse setup as in setState(-1).
		if (com.badlogic.gdx.math.MathUtils.randomBoolean()) {
			leftPulse.moveToMax();
			rightPulse.moveToMin();
		} else {
			leftPulse.moveToMin();
			rightPulse.moveToMax();
		}

		syncPulses();
		leftPulse.setValue(pausedLabel.getScaleX());
		rightPulse.setValue(pausedLabel.getScaleY());
		syncPulses();
	}

	/**
	 * A shadow strip that drops over a clipped band after the back key is pressed; shadowState -1
	 * means idle and 1 means dropping.
	 */
	private class Shadow {
		private Sprite shadowImage;
		private final float duration;
		private float hiddenY;
		private float travel;
		private float elapsed;
		private byte shadowState;
		private int scissorId;

		private Shadow() {
			duration = 0.5f;
			// hiddenY is half the 4-unit sprite height below zero, and travel is 15 plus that
			// height, so the drop starts centred at 17.
			hiddenY = -4.0f / 2.0f;
			travel = 15.0f + 4.0f;
			shadowImage = SoundManager.ingameAtlas0.createSprite("poleshadow");
			shadowImage.setSize(GameConstants.screenWidth, 4.0f);
			shadowImage.setAlpha(1.0f);
			// The scissor region is registered once here; start and tick only resize it.
			scissorId = ClipStack.addScissorRegion(0.0f, hiddenY, GameConstants.screenWidth, travel);
			shadowState = -1;
		}

		private void start() {
			MainMenuPanel.instance.setInputLocked(true);
			ClipStack.resizeScissor(scissorId, GameConstants.screenWidth, travel);
			shadowImage.setCenterY(hiddenY + travel);
			Haptics.vibrate();
			elapsed = 0.0f;
			shadowState = 1;
		}

		/**
		 * Example: at elapsed 0.25 the ratio is 0.5, and circleIn gives about 0.134, so the offset
		 * is 19 × 0.866 ≈ 16.45 and the centre is ≈ 14.45. The clip height follows the offset
		 * while the centre stays at or above zero. Once elapsed reaches 0.5, setState(-1) resets
		 * shadowState, which ends the ticking.
		 */
		private void tick() {
			float eased;

			if (shadowState == -1) {
				return;
			}

			elapsed += GameConstants.targetFrameTime;

			if (elapsed >= duration) {
				setState((byte) -1);
				GameFlow.setStage((byte) 0);
				MainMenuPanel.instance.setInputLocked(false);
				com.weltavex.polarity.magnet.GameScreen.instance.enter(false, true);
			} else {
				eased = com.badlogic.gdx.math.Interpolation.circleIn.apply(elapsed / duration);
				eased = travel * (1.0f - eased);
				shadowImage.setCenterY(hiddenY + eased);

				if (hiddenY + eased >= 0.0f) {
					ClipStack.resizeScissor(scissorId, GameConstants.screenWidth, eased);
				}
			}
		}

		private void hide() {
			if (shadowState != -1) {
				ClipStack.pushScissor(scissorId);
			}
		}

		private void release() {
			if (shadowState != -1) {
				ClipStack.popScissor();
				shadowImage.draw(GameScreen.instance.batch);
			}
		}
	}
}
