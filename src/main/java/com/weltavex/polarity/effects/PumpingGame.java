/*
 * Shows a one-off hint panel whose content depends on a progress level from 0 to 4, stored through
 * GamePrefs. checkProgress raises the level when either game mode's best score reaches a
 * threshold, and GamePrefs.saveLevel then re-arms the active flag. init builds the sprites,
 * tweens, labels and two PanelFrame layouts. show picks the three-label tap layout for levels
 * below 4 or the two-label drag layout for level 4, and hands it to PanelFrame. The PanelFrame
 * callbacks then move state through ACTIVE, FINISHED and NONE, while update animates the bar each
 * frame until state returns to NONE.
 */
package com.weltavex.polarity.effects;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.PanelFrame.FrameTarget;
import com.weltavex.polarity.game.TapHint;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.endless.EndlessMode;
import com.weltavex.polarity.timerush.TimeRushMode;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.tween.FloatTween;

public class PumpingGame {
	/**
	 * Progress level from 0 to 4, loaded and stored by GamePrefs; level 4 selects the drag layout.
	 */
	public static byte level;
	/**
	 * Values of state; only NONE makes update return without animating.
	 */
	private static final byte
		NONE = -1,
		SHOWING = 1,
		ACTIVE = 2,
		FINISHED = 4;
	
	/**
	 * Whether the hint is pending; show presents nothing while it is false, and GamePrefs sets it
	 * through saveLevel and saveActive.
	 */
	static boolean active;
	private static com.badlogic.gdx.math.Vector2 position;
	private static TapHint pumpEffect;
	private static com.badlogic.gdx.graphics.g2d.Sprite bar;
	private static com.badlogic.gdx.graphics.g2d.Sprite shadow;
	
	/**
	 * indexSprite gets its origin indexOffset, 1.1 times its size, above its bottom, so it rotates
	 * about a point just above the sprite.
	 */
	private static com.badlogic.gdx.graphics.g2d.Sprite indexSprite;
	private static float indexSize;
	private static float indexOffset;
	
	private static FloatTween spinner;
	private static FloatTween pulse;
	private static Label headerLabel;
	private static Label infoLabel;
	private static Label tapLabel;
	private static Label dragLabel;
	private static LocalText[] frzHints;
	private static float gap;
	
	private static FrameTarget tripleLayout;
	private static FrameTarget doubleLayout;
	private static byte state;
	
	/**
	 * Each call raises the level by at most one step, and either mode's best is enough: at level 0
	 * an endless best of 80 advances even with a time-rush best of 0. The time-rush best is
	 * integer-divided by 1000, so 59999 still counts as 59.
	 */
	public static void checkProgress() {
		// Advances the level once either mode reaches the threshold of the current level
		switch (level) {
			case 0:
				if (EndlessMode.instance.particles.savedBest < 75L && TimeRushMode.instance.particles.savedBest / 1000L < 60L) {
					break;
				}
				GamePrefs.saveLevel((byte) 1);
				break;
			case 1:
				if (EndlessMode.instance.particles.savedBest < 300L && TimeRushMode.instance.particles.savedBest / 1000L < 180L) {
					break;
				}
				GamePrefs.saveLevel((byte) 2);
				break;
			case 2:
				if (EndlessMode.instance.particles.savedBest < 700L && TimeRushMode.instance.particles.savedBest / 1000L < 420L) {
					break;
				}
				GamePrefs.saveLevel((byte) 3);
				break;
			case 3:
				if (EndlessMode.instance.particles.savedBest < 1500L && TimeRushMode.instance.particles.savedBest / 1000L < 600L) {
					break;
				}
				GamePrefs.saveLevel((byte) 4);
				break;
			default:
				break;
		}
	}
	/**
	 * Acts only in the ACTIVE state; a completed finish also clears the stored active flag.
	 */
	public static void finish(boolean completed) {
		if (state == ACTIVE) {
			PanelFrame.hide(completed);
			if (completed) {
				GamePrefs.saveActive(false);
			}
			state = FINISHED;
		}
	}
	/**
	 * Loads level and active flag first; at level 4 or above with the hint inactive it returns
	 * with state NONE and builds no sprites, labels or layouts, so show's active check and
	 * update's state check keep them from being touched.
	 */
	public static void init() {
		GamePrefs.loadLevel();
		state = NONE;
		if (level >= 4 && !active) {
			return;
		}
		position = new com.badlogic.gdx.math.Vector2();
		pumpEffect = new TapHint(0);
		// Sprite sizes scale with GameConstants.aspectScale, and the shadow is 1.9 times the size
		// of the bar.
		final float scale = 1F * GameConstants.aspectScale;
		bar = SoundManager.ingameAtlas1.createSprite("s0e3");
		bar.setSize(scale, scale);
		bar.setOriginCenter();
		bar.setPackedColor(GameConstants.colorLime);
		
		shadow = SoundManager.ingameAtlas1.createSprite("eshadow3");
		shadow.setSize(1.9F *scale, 1.9F *scale);
		shadow.setOriginCenter();
		shadow.setPackedColor(GameConstants.colorGreen);
		
		indexSize = 2 * GameConstants.aspectScale;
		indexOffset = indexSize * 1.1F;
		indexSprite = SoundManager.ingameAtlas1.createSprite("index");
		indexSprite.setSize(indexSize, indexSize);
		indexSprite.setOrigin(indexSize/2F, indexOffset);
		
		float minDuration = 15, maxDuration = 19;
		spinner = new FloatTween(
			com.badlogic.gdx.math.Interpolation.sine, minDuration, maxDuration,
			false, -360, 360
		);
		
		pulse = new FloatTween(com.badlogic.gdx.math.Interpolation.exp5, 1.5F, 1.5F, false, 0, 0);
		
		headerLabel = new Label(new LocalText("pumping_info_header"), "", Label.generalFont, 1);
		headerLabel.setDensityScaled(0.5F, true);
		headerLabel.setCenterX(GameConstants.halfWidth);
		
		infoLabel = new Label(null, "", Label.generalFont, 1);
		infoLabel.setDensityScaled(0.4F, true);
		infoLabel.setCenterX(GameConstants.halfWidth);
		
		tapLabel = new Label(new LocalText("pumping_info_frz_tap"), "", Label.generalFont, 1);
		tapLabel.setDensityScaled(0.3F, true);
		tapLabel.setCenterX(GameConstants.halfWidth);
		
		dragLabel = new Label(new LocalText("pumping_info_drag"), "", Label.generalFont, 1);
		dragLabel.setDensityScaled(0.4F, true);
		dragLabel.setCenterX(GameConstants.halfWidth);
		
		// Indexed by level - 1 in show.
		frzHints = new LocalText[3];
		frzHints[0] = new LocalText("pumping_info_frz_1");
		frzHints[1] = new LocalText("pumping_info_frz_2");
		frzHints[2] = new LocalText("pumping_info_frz_any");
		
		gap = GameConstants.aspectScale *0.3F;
		
		// Layout for levels below 4: bar and shadow at the bottom, then the tap, info and header
		// labels stacked above, with the tap effect drawn over the bar.
		tripleLayout = new FrameTarget() {
			@Override
			public float getWidth() {
				// Returns the widest of the header, info and tap labels; with widths 3, 5 and 4
				// the info width 5 wins.
				float max = headerLabel.getWidth();
				final float infoWidth = infoLabel.getWidth();
				final float tapWidth = tapLabel.getWidth();
				if (max > infoWidth) {
					if (!(max > tapWidth)) {
						max = tapWidth;
					}
				} else if (infoWidth > tapWidth){
					max = infoWidth;
				} else {
					max = tapWidth;
				}
				return max;
			}
			
			@Override
			public void setBottom(float y) {
				bar.setY(y);
				y = bar.getY();
				// Running offset: gap after the bar, two gaps after the tap label, one after the
				// info label. getHeight must sum the same four gaps, or the frame size and the layout
				// drift apart.
				shadow.setCenterY(y + 0.5F *bar.getHeight());
				y += bar.getHeight() + gap;
				tapLabel.setY(y);
				y += tapLabel.getHeight() + 2F*gap;
				infoLabel.setY(y);
				y += infoLabel.getHeight() + gap;
				headerLabel.setY(y);
			}
			
			@Override
			public float getHeight() {
				return bar.getHeight()
					+ tapLabel.getHeight()
					+ infoLabel.getHeight()
					+ headerLabel.getHeight()
					+ 4F *gap;
			}
			
			@Override
			public void setAlpha(float alpha) {
				// The shadow stays at 63 percent of the panel alpha.
				shadow.setAlpha(0.63F *alpha);
				bar.setAlpha(alpha);
				tapLabel.setAlpha(alpha);
				infoLabel.setAlpha(alpha);
				headerLabel.setAlpha(alpha);
			}
			
			@Override
			public float getMinOpenY() {
				return 7.5F;
			}
			
			@Override
			public float getDuration() {
				return 60F;
			}
			
			@Override
			public void draw() {
				shadow.draw(GameScreen.instance.batch);
				bar.draw(GameScreen.instance.batch);
				pumpEffect.draw();
				tapLabel.draw();
				infoLabel.draw();
				headerLabel.draw();
			}
			
			@Override
			public void onShowStart() {
				// Hands input to the menu handler and marks the panel ACTIVE, which finish
				// requires.
				MenuTouchHandler.instance.register();
				state = ACTIVE;
			}
			
			@Override
			public void onShowEnd() {
				// Reaching the end of the show clears the stored active flag, so the panel is not
				// offered again until saveActive(true).
				GamePrefs.saveActive(false);
				state = FINISHED;
			}
			
			@Override
			public void onHideEnd() {
				// The screen scale-in runs only when the hint has been deactivated.
				if (!active) {
					GameScreen.instance.beginScaleIn(1, 0.2F);
				}
				// Stops the tap effect started in show before state returns to NONE.
				pumpEffect.stop(false);
				state = NONE;
			}
		};
		
		// Layout for level 4: the bar slides sideways under the drag and header labels, with the
		// pointer sprite drawn over it.
		doubleLayout = new FrameTarget() {
			@Override
			public float getWidth() {
				float max = headerLabel.getWidth();
				float dragWidth = dragLabel.getWidth();
				return max > dragWidth ? max : dragWidth;
			}
			
			@Override
			public void setBottom(float y) {
				bar.setY(y);
				y = bar.getY();
				// Same stacking as the triple layout with one gap per step; getHeight adds 2 gaps to
				// match.
				shadow.setCenterY(y + 0.5F *bar.getHeight());
				y += bar.getHeight() + gap;
				dragLabel.setY(y);
				y += dragLabel.getHeight() + gap;
				headerLabel.setY(y);
			}
			
			@Override
			public float getHeight() {
				return bar.getHeight()
					+ dragLabel.getHeight()
					+ headerLabel.getHeight()
					+ 2F *gap;
			}
			
			@Override
			public void setAlpha(float alpha) {
				shadow.setAlpha(0.63F *alpha);
				bar.setAlpha(alpha);
				dragLabel.setAlpha(alpha);
				headerLabel.setAlpha(alpha);
			}
			
			@Override
			public float getMinOpenY() {
				return 7.5F;
			}
			
			@Override
			public float getDuration() {
				return 60F;
			}
			
			@Override
			public void draw() {
				shadow.draw(GameScreen.instance.batch);
				bar.draw(GameScreen.instance.batch);
				indexSprite.draw(GameScreen.instance.batch);
				dragLabel.draw();
				headerLabel.draw();
			}
			
			@Override
			public void onShowStart() {
				MenuTouchHandler.instance.register();
				state = ACTIVE;
			}
			
			@Override
			public void onShowEnd() {
				GamePrefs.saveActive(false);
				state = FINISHED;
			}
			
			@Override
			public void onHideEnd() {
				if (!active) {
					GameScreen.instance.beginScaleIn(1, 0.2F);
				}
				
				state = NONE;
			}
		};
	}
	/**
	 * Returns true only when the hint is active and GameFlow.getStage() is 2; otherwise it only
	 * resets state to NONE.
	 */
	public static boolean show() {
		boolean shown = false;
		if (active && GameFlow.getStage() == 2) {
			spinner.restartRandom();
			
			if (level == 4) {
				final float left = dragLabel.getLeft();
				final float right = left + dragLabel.getWidth();
				// With a label spanning 2..8 and a shadow 1.9 wide, the offset is 0.95 and the
				// bar's range is 2.95..7.05.
				final float offset = 0.5F * shadow.getWidth();
				// The range is narrowed on both ends by half of shadow.getWidth(), measured from the drag
				// label's left and right edges.
				pulse.setRange(left + offset, right - offset);
				pulse.restartRandom();
				PanelFrame.show(doubleLayout);
			} else {
				// Levels 1 to 3 show frzHints[level - 1], so level 3 gets the third entry.
				final int idx = level -1;
				infoLabel.setSource(frzHints[idx]);
				shadow.setCenterX(GameConstants.halfWidth);
				bar.setCenterX(GameConstants.halfWidth);
				position.x = GameConstants.halfWidth;
				// The effect starts at y -7.5; update moves it to the bar's center each frame.
				position.y = -7.5F;
				pumpEffect.start(position,20, false, 0, 2, 9999999,0.45F, false, false);
				PanelFrame.show(tripleLayout);
			}
			SoundManager.achievement.play(0);
			// The input listener is cleared while the panel shows; onShowStart and cancel register
			// MenuTouchHandler again.
			InputManager.instance.listener = null;
			GameScreen.instance.beginScaleIn(0,0.5F);
			state = SHOWING;
			// One immediate update sets the bar rotation and positions before the first draw.
			update();
			shown = true;
		} else {
			state = NONE;
		}
		return shown;
	}
	/**
	 * Dismisses the panel in any state but NONE and gives input back to the menu handler.
	 */
	public static void cancel() {
		if (state != NONE) {
			PanelFrame.dismiss(false);
			MenuTouchHandler.instance.register();
			state = NONE;
		}
	}
	public static void update() {
		if (state == NONE) {
			return;
		}
		spinner.update();
		bar.setRotation(spinner.getValue());
		shadow.setRotation(spinner.getValue());
		final float bottom = bar.getY();
		// The bar is square (scale by scale), so bottom plus half its width is its vertical
		// center.
		final float y = bottom + 0.5F *bar.getWidth();
		
		if (level == 4) {
			pulse.update();
			final float value = pulse.getValue();
			bar.setCenterX(value);
			shadow.setCenterX(value);
			// Tilts the index up to 45 degrees towards the screen center
			final float angle;
			final float diff = value - GameConstants.halfWidth;
			if (value < GameConstants.halfWidth) {
				// Left of center the tilt is positive: with halfWidth 5, a value of 2.5 gives 45 *
				// 0.5 = 22.5. Right of center it is negative, so 7.5 gives -22.5.
				angle = 45 * (1 - value/GameConstants.halfWidth);
			} else {
				angle = -45 * (diff/GameConstants.halfWidth);
			}
			// With the origin at (indexSize/2, indexOffset), this position puts the rotation pivot
			// exactly at (value, y), the bar's center.
			indexSprite.setPosition(value - indexSize/2F, y - indexOffset);
			indexSprite.setRotation(angle);
		} else {
			// For levels below 4 the tap effect follows the bar's center at mid-screen.
			position.x = GameConstants.halfWidth;
			position.y = y;
			pumpEffect.update(position);
		}
	}
}
