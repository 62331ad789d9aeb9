/*
 * Draws the endless-mode menu page: the mode's title label, the saved best score, and an animated
 * play button with a ring stroke behind it. reset rebuilds every element. setState then lays the
 * page out (states -1 and 0), hides it (1), or shows it and calls GamePrefs.saveScreen with the
 * mode (2). Each update advances the ring colour, bump, idle and wobble tweens, and updateVisuals
 * copies them onto the sprites. Touches reach the button only in state 2.
 */
package com.weltavex.polarity.endless;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.magnet.MenuPanel;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.tween.Tweenable;

/**
 * Menu panel for endless mode; shows the best score and a play button.
 */
public class EndlessPlayScreen extends MenuPanel {

	/**
	 * Built eagerly with an empty constructor, so every label, sprite and tween stays null until
	 * reset runs.
	 */
	public static EndlessPlayScreen instance = new EndlessPlayScreen();

	private MagnetSprite playButton;
	private MagnetSprite ringFullButton;
	private Sprite playSprite;
	private Sprite strokeSprite;
	/**
	 * Colour tween between colorAqua and colorLime; updateVisuals copies its first three values
	 * onto the play and stroke sprites as red, green and blue.
	 */
	private PathTween ringEffect;
	/**
	 * Bounce height above the button's resting y, taken as 0.12 of the halved button size; with
	 * aspectScale 2 that is 0.12 * 5 = 0.6.
	 */
	private float bumpHeight;

	private FloatTween bumpTween;
	private FloatTween bounceTween;
	private FloatTween idleTween;
	private FloatTween wobbleTween;
	/**
	 * False while bounceTween drives the scale of both sprites; set to true once the bounce turns
	 * back, after which only the stroke follows idleTween.
	 */
	private boolean pulsing;

	private int pageIndex;
	/**
	 * The value -1 keeps update and draw idle, and touches are only passed on while this is 2.
	 */
	private byte state;
	private Label scoreLabel;
	private Label bestLabel;

	private EndlessPlayScreen() {
	}

	@Override
	public void reset() {
		float buttonSize;

		// Builds every label, sprite and tween again. state and pageIndex end at -1, which
		// keeps update and draw idle until setState runs.
		scoreLabel = new Label(EndlessMode.instance.meter, null, Label.generalFont, 8);
		scoreLabel.setDensityScaled(0.43f, true);
		scoreLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
		scoreLabel.setX(com.weltavex.polarity.magnet.GameScreen.instance.gap);
		scoreLabel.setCenterY(com.weltavex.polarity.magnet.GameScreen.instance.titleCenterY);

		bestLabel = new Label(new LocalText("best_score"), "", Label.generalFont, 1);
		bestLabel.setDensityScaled(0.5f, true);
		bestLabel.setColor(colorGold[0], colorGold[1], colorGold[2]);

		strokeSprite = SoundManager.menuAtlas.createSprite("btnstroke1");
		playSprite = SoundManager.menuAtlas.createSprite("play");

		// Releasing the button asks the magnet GameScreen for state 4, and every change
		// notification puts the button into state 2.
		playButton = new MagnetSprite(playSprite, new MagnetBase.Listener() {
			@Override
			public boolean canActivate() {
				return false;
			}

			@Override
			public void onRelease() {
				com.weltavex.polarity.magnet.GameScreen.instance.setState((byte) 4);
			}

			@Override
			public void onChanged() {
				playButton.setState((byte) 2, false);
			}
		});

		playButton.setAnimated(false);
		playButton.setTinted(false);

		// For example, an aspectScale of 2 gives a 10 by 10 button and a visual size of 5.
		buttonSize = 5f * GameConstants.aspectScale;
		strokeSprite.setSize(buttonSize, buttonSize);
		strokeSprite.setOriginCenter();
		playButton.setSize(buttonSize, buttonSize);
		buttonSize *= 0.5f;
		playButton.setVisualSize(buttonSize, buttonSize);

		ringEffect = new PathTween(Interpolation.linear, 2f, 2f, false, false, colorAqua, colorLime);
		bumpHeight = 0.12f * buttonSize;
		// Its range stays 0 to 0 until setState fits it to the button's resting position.
		bumpTween = new FloatTween(Interpolation.exp5, 0.1f, 0.1f, false, 0f, 0f);

		// Pause the bounce after every second upward turn
		bumpTween.setCallback(new Tweenable.Callback() {
			// Counts upward turns since the last hold or completion; setState does not clear it.
			private byte turns;

			@Override
			public void onCompleted() {
				turns = 0;
			}

			@Override
			public boolean onTurn(boolean revert) {
				if (!revert) {
					if (++turns >= 2) {
						bumpTween.holdFor(2.2f, 2.2f);
						turns = 0;
					}
				}
				return true;
			}
		});

		// Scales both sprites from 0 to 1 with an overshooting swing; on its first reversal the
		// callback pauses it and hands the stroke over to idleTween.
		bounceTween = new FloatTween(Interpolation.swingOut, 0.4f, 0.4f, false, 0f, 1f);
		bounceTween.setCallback(new Tweenable.Callback() {
			@Override
			public void onCompleted() {
				pulsing = false;
			}

			@Override
			public boolean onTurn(boolean revert) {
				if (revert) {
					bounceTween.setPaused(true);
					// Starts idleTween at 1, inside its 0.97 to 1.03 range, before the stroke
					// begins to follow it.
					idleTween.setValue(1f);
					pulsing = true;
				}
				return true;
			}
		});

		idleTween = new FloatTween(Interpolation.exp5, 1.4f, 1.7f, false, 0.97f, 1.03f);
		// Stroke rotation in degrees, between -2 and 2.
		wobbleTween = new FloatTween(Interpolation.exp5, 1.8f, 2.2f, false, -2f, 2f);

		pageIndex = -1;
		state = -1;
	}

	@Override
	public void setState(byte state) {
		this.state = state;
		switch (state) {
			case -1:
			case 0:
				// Refreshes the best score on every layout, shown as a second line under the
				// localized heading.
				bestLabel.setSuffix("\n" + ScoreCounter.INSTANCE.savedBest);

				// The label is stacked above the button between the controls centre and the main
				// menu centre; the stroke is centred only after this has placed the button.
				stackObjects(com.weltavex.polarity.magnet.GameScreen.instance.controlsCenterY, MainMenuPanel.instance.centerY, new Object[]{bestLabel, playButton});

				strokeSprite.setCenter(playButton.getCenterX(), playButton.getCenterY());
				// Centres the page on screen when endless is the running flow; otherwise it is
				// centred at -halfWidth, one full screen width left of centre.
				if (GameFlow.current == EndlessMode.instance) {
					setCenterX(GameConstants.halfWidth);
				} else {
					setCenterX(-GameConstants.halfWidth);
				}
				setAlpha(0f);
				// State -1 resets the button straight to state 0, while state 0 goes through
				// notifyChanged instead.
				if (state == -1) {
					playButton.setState((byte) 0, true);
				} else {
					playButton.notifyChanged();
				}

				ringEffect.setColor((com.badlogic.gdx.graphics.Color) null);
				bounceTween.setValue(0f);
				wobbleTween.restartRandom();
				idleTween.setPaused(true);

				// The button bounces from its resting y up by bumpHeight, waiting 2.2 seconds
				// before the first move.
				bumpTween.setRange(playButton.getY(), playButton.getY() + bumpHeight);
				bumpTween.setValue(playButton.getY());
				bumpTween.holdFor(2.2f, 2.2f);

				// Applies the new tween values at once, so the first draw already shows the fresh
				// layout.
				updateVisuals();
				break;
			case 1:
				setAlpha(0f);

				playButton.notifyChanged();
				break;
			case 2:
				// onShow runs before the page becomes opaque, and this is the only state in which
				// touches reach the button.
				onShow();
				setAlpha(1f);
				break;
			default:
				break;
		}
	}

	@Override
	public void drag(byte state) {

	}

	@Override
	public void setCenterX(float x) {
		// Moves every element except the title label, which keeps the x that reset gave it.
		bestLabel.setCenterX(x);
		strokeSprite.setCenterX(x);
		playButton.setX(x);
		playButton.setBoundsCenterX(x);
	}

	@Override
	public void setAlpha(float value) {
		// Clamped so callers can pass fade values past either end; for example, 1.3 becomes 1 and
		// -0.2 becomes 0.
		if (value > 1f) {
			value = 1f;
		} else if (value < 0f) {
			value = 0f;
		}

		scoreLabel.setAlpha(value);
		bestLabel.setAlpha(value);
		strokeSprite.setAlpha(value);
		playButton.setAlpha(value);
	}

	@Override
	public void onBack() {
	}

	@Override
	public void update() {
		if (state != -1) {
			ringEffect.update();
			bumpTween.update();
			idleTween.update();
			wobbleTween.update();
			updateVisuals();
		}
	}

	@Override
	public void touchUp(float x, float y, byte pointer) {
		if (state == 2) {
			playButton.touchUp(x, y, pointer);
		}
	}

	@Override
	public void touchDown(float x, float y, byte pointer) {
		if (state == 2) {
			playButton.touchDown(x, y, pointer);
		}
	}

	@Override
	public String getLabel() {
		return EndlessMode.instance.phase.getSubtitle();
	}

	@Override
	public float getScrollPosition() {
		// The best label's centre x serves as the scroll position, so it follows every setCenterX.
		return bestLabel.getCenterX();
	}

	@Override
	public void onShow() {
		GamePrefs.saveScreen(EndlessMode.instance);
	}

	@Override
	public void makeCurrent() {
		com.weltavex.polarity.magnet.GameScreen.instance.setCurrent(this);
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public byte getState() {
		return state;
	}

	@Override
	public void setPageIndex(int index) {
		// Only the first value after reset is kept; later calls are ignored while pageIndex is
		// 0 or more.
		if (pageIndex < 0) {
			pageIndex = index;
		}
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public MagnetBase createIndicator() {
		// Creates the indicator once, but gives it a new ringfull sprite on every call.
		ensureRingFull();
		return ringFullButton;
	}

	void ensureRingFull() {
		if (ringFullButton == null) {
			ringFullButton = new MagnetSprite(null, new MagnetBase.Listener() {
				@Override
				public boolean canActivate() {
					return false;
				}

				@Override
				public void onRelease() {
					com.weltavex.polarity.magnet.GameScreen.instance.select(EndlessPlayScreen.instance, -1);
				}

				@Override
				public void onChanged() {
					com.weltavex.polarity.magnet.GameScreen.instance.refreshIndicators();
				}
			});
		}
		ringFullButton.setSprite(SoundManager.menuAtlas.createSprite("ringfull"));
	}

	private void updateVisuals() {
		float[] values = ringEffect.getValues();

		// The stroke takes the play sprite's alpha, so both keep fading together while the colour
		// cycles.
		playSprite.setColor(values[0], values[1], values[2], (playSprite.getColor().a));
		strokeSprite.setColor(values[0], values[1], values[2], (playSprite.getColor().a));

		// While the bump tween holds, the button keeps the last y it was given.
		if (!bumpTween.isPaused()) {
			playButton.setSpriteY(bumpTween.getValue());
		}

		strokeSprite.setRotation(wobbleTween.getValue());

		// Until the bounce turns back, bounceTween is advanced here rather than in update and
		// scales both sprites. After that, the play sprite keeps its last scale and only the
		// stroke follows idleTween.
		if (!pulsing) {
			bounceTween.update();
			playSprite.setScale(bounceTween.getValue());
			strokeSprite.setScale(bounceTween.getValue());
		} else {
			strokeSprite.setScale(idleTween.getValue());
		}
	}

	@Override
	public void draw() {
		// Nothing is drawn before setState; the stroke is drawn before the button, so the button
		// sits on top of it.
		if (state != -1) {
			scoreLabel.draw();

			bestLabel.draw();
			strokeSprite.draw(GameScreen.instance.batch);
			playButton.draw();
		}
	}
}
