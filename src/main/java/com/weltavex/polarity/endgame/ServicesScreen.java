/*
 * A singleton menu screen that shows a header above up to four icon buttons and moves through
 * hidden (-1), laid-out but transparent (1) and opaque (2) states. reset builds every component
 * and must run before anything else. setState(1) rebuilds the items list and places the buttons,
 * in two paired rows when Flags.isEnabled() is true and in one column of three otherwise. update,
 * touch and draw then work only on items. Each button's listener answers notifyChanged by putting
 * it into state 2.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.Flags;
import com.weltavex.polarity.input.DirectionTouchHandler;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class ServicesScreen extends GameUi {

	/**
	 * Created eagerly, but the private constructor does nothing, so every field stays null until
	 * reset runs.
	 */
	public static ServicesScreen INSTANCE = new ServicesScreen();
	
	private Label header;
	private MagnetSprite leaderboardButton, achievementButton, noAdsButton, restoreButton;
	/**
	 * Holds all four buttons whether or not they are laid out, so setState(-1) can clear each of
	 * them. items holds only the shown ones.
	 */
	private MagnetBase[] buttons;
	private Array<MagnetBase> items;
	
	/**
	 * Holds -1, 1 or 2 as passed to setState. Only -1 changes what update, input and draw do.
	 */
	private byte state;
	
	/**
	 * Serves both as the visual size of every button and as the horizontal offset from screen
	 * centre in the paired layout.
	 */
	private float scale;
	
	private ServicesScreen() {
		
	}
	
	@Override
	public void reset() {
		header = new Label(new LocalText("services_header"), null, Label.generalFont, 1);
		header.setDensityScaled(0.6f, true);
		header.setColor(0.8f, 0.8f, 0.8f);
		
		// All four listeners share one shape: canActivate returns false, onRelease does nothing,
		// and onChanged puts the button into state 2.
		leaderboardButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("leaderboard"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				leaderboardButton.setState((byte) 2, false);
			}
		});
		leaderboardButton.setPlusColor(colorMint);
		leaderboardButton.setDoubleColor(colorLime);
		
		achievementButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("achievement"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				achievementButton.setState((byte) 2, false);
			}
		});
		achievementButton.setPlusColor(colorMint);
		achievementButton.setDoubleColor(colorLime);
		
		noAdsButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("noads"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				noAdsButton.setState((byte) 2, false);
			}
		});
		noAdsButton.setPlusColor(colorMint);
		noAdsButton.setDoubleColor(colorLime);
		
		restoreButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("restoreiap"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				restoreButton.setState((byte) 2, false);
			}
		});
		restoreButton.setPlusColor(colorMint);
		restoreButton.setDoubleColor(colorLime);
		
		// Order here only matters for the state -1 reset loop.
		buttons = new MagnetBase[4];
		buttons[0] = leaderboardButton;
		buttons[1] = achievementButton;
		buttons[2] = noAdsButton;
		buttons[3] = restoreButton;
		
		// Refilled on every setState(1). Its order is the touch priority in touchDown and
		// touchUp.
		items = new Array<MagnetBase>(false, 4);
		
		scale = 1.5f;
		
		leaderboardButton.setVisualSize(scale, scale);
		achievementButton.setVisualSize(scale, scale);
		noAdsButton.setVisualSize(scale, scale);
		restoreButton.setVisualSize(scale, scale);
		
		// The touch bounds are half the screen wide and 1.5 × 1.25 = 1.875 tall, slightly taller
		// than the 1.5 visual.
		float size = scale * 1.25f;
		
		leaderboardButton.setSize(GameConstants.halfWidth, size);
		achievementButton.setSize(GameConstants.halfWidth, size);
		noAdsButton.setSize(GameConstants.halfWidth, size);
		restoreButton.setSize(GameConstants.halfWidth, size);
		
		header.setCenterX(GameConstants.halfWidth);
		
		// -1 means hidden: update, input and draw do nothing until setState moves the screen on.
		state = -1;
	}

	@Override
	public void setState(byte state) {
		switch (state) {
		case -1:
			// Walks buttons rather than items, so the no-ads button is also cleared when the flag
			// left it out of the last layout.
			for (byte i = 0; i < buttons.length; i++) {
				buttons[i].setAlpha(0);
				buttons[i].setState((byte) 0, true);
			}
			
			header.setAlpha(0);
			break;
		case 1:
			// The no-ads button is appended last, and only in the flagged branch, so it always has
			// the lowest touch priority.
			items.clear();
			items.add(leaderboardButton);
			items.add(achievementButton);
			items.add(restoreButton);
			
			if (Flags.isEnabled()) {
				// two rows of paired buttons: leaderboard/achievements and no-ads/restore
				stackObjects(15f, MainMenuPanel.instance.centerY, header, leaderboardButton, restoreButton);
				
				// stackObjects places only the header, leaderboard and restore rows, so
				// achievements copies the leaderboard row's heights.
				achievementButton.setY(leaderboardButton.getCenterY());
				achievementButton.setBoundsCenterY(leaderboardButton.getBoundsCenterY());
				
				// The touch bounds split the row into left and right halves. The icons sit scale
				// units either side of centre, e.g. halfWidth − 1.5 and halfWidth + 1.5.
				leaderboardButton.setBoundsX(0);
				achievementButton.setBoundsX(GameConstants.halfWidth);
				leaderboardButton.setX(GameConstants.halfWidth-scale);
				achievementButton.setX(GameConstants.halfWidth+scale);
				
				// The no-ads button takes the restore row's heights in the same way, then the same
				// left/right split.
				noAdsButton.setY(restoreButton.getCenterY());
				noAdsButton.setBoundsCenterY(restoreButton.getBoundsCenterY());
				
				noAdsButton.setBoundsX(0);
				restoreButton.setBoundsX(GameConstants.halfWidth);
				noAdsButton.setX(GameConstants.halfWidth-scale);
				restoreButton.setX(GameConstants.halfWidth+scale);
				
				items.add(noAdsButton);
			}
			else {
				// Without the flag, the three buttons stack in one centred column, icons and
				// bounds alike.
				stackObjects(15f, MainMenuPanel.instance.centerY, header, leaderboardButton, achievementButton, restoreButton);
				
				leaderboardButton.setX(GameConstants.halfWidth);
				achievementButton.setX(GameConstants.halfWidth);
				restoreButton.setX(GameConstants.halfWidth);
				
				leaderboardButton.setBoundsCenterX(GameConstants.halfWidth);
				achievementButton.setBoundsCenterX(GameConstants.halfWidth);
				restoreButton.setBoundsCenterX(GameConstants.halfWidth);
			}
			
			// Start faded out. notifyChanged then lets each listener pick its visual state before
			// state 2 brings the alpha to 1.
			setAlpha(0);
			
			// Only items are notified, so the no-ads button gets no state change unless it is laid
			// out.
			for (byte i = 0; i < items.size; i++) items.get(i).notifyChanged();
			break;
		case 2:
			// Shows everything at full alpha and initialises the direction touch handler.
			setAlpha(1);
			DirectionTouchHandler.instance.init();
		}
		
		// Stored after the switch, so any other value is recorded with no side effects.
		this.state = state;
	}

	@Override
	public void update() {
		if (state != -1) for (byte i = 0; i < items.size; i++) items.get(i).update();
	}

	@Override
	public void onBack() {
	}

	@Override
	public void setAlpha(float alpha) {
		// Clamp to [0, 1]. The same value drives header alpha and every item's alpha.
		if (alpha > 1) alpha = 1;
		else if (alpha < 0) alpha = 0;
		
		header.setAlpha(alpha);
		
		// Buttons that are not in items keep whatever alpha they had, which is 0 after
		// setState(-1).
		for (byte i = 0; i < items.size; i++) items.get(i).setAlpha(alpha);
	}

	@Override
	public void setCenterX(float f) {
	}
	
	@Override
	public void touchDown(float x, float y, byte pointer) {
		if (state == -1) return;
		
		// Stops at the first item whose touchDown returns true, so an earlier item wins any
		// overlap.
		for (byte i = 0; i < items.size; i++) if (items.get(i).touchDown(x, y, pointer)) break;	
	}

	@Override
	public void touchUp(float x, float y, byte pointer) {
		if (state == -1) return;
		
		for (byte i = 0; i < items.size; i++) if (items.get(i).touchUp(x, y, pointer)) break;			
	}

	@Override
	public byte getState() {
		return state;
	}

	@Override
	public void draw() {
		if (state != -1) {
			// Items are drawn before the header, so the header paints over them.
			for (byte i = 0; i < items.size; i++) items.get(i).draw();
			header.draw();
		}
	}

	@Override
	public String getLabel() {return getShareMessage();}
	
	@Override
	public boolean isVisible() {return false;}
}
