/*
 * A singleton settings screen with a header, toggles for sound, music and vibration, an
 * EN/device-language pair and an info button that opens a PanelFrame with a header and text. reset
 * builds all of these and sets totalHeight from the info button's position. layoutItems runs on
 * setState(1), chooses one of four layouts from GameConstants.vibrationLevel and
 * Localization.isNonEnglish, and refills items with what it placed. Each listener's onRelease
 * saves a preference through GamePrefs and sets the visual state to 0 or 2 directly. onChanged
 * rebuilds that state from GameConstants when the screen opens.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.input.ButtonTouchHandler;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetLabel;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.text.FormatText;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.text.Localization;
import com.weltavex.polarity.text.TextArg;

public class SettingsScreen extends GameUi {

	/**
	 * reset must run before setState or any input, since the constructor leaves every field null.
	 */
	public static SettingsScreen INSTANCE = new SettingsScreen();
	
	private Label header, languageHeader;
	private MagnetSprite soundButton, musicButton, vibroButton, infoButton;
	private MagnetLabel languageEn, languageOther;
	/**
	 * An ordered array, so the insertion order in layoutItems sets touch priority and draw order.
	 */
	private Array<MagnetBase> items;
	/**
	 * The info panel content handed to PanelFrame.show when the info button is released.
	 */
	private PanelFrame.FrameTarget info;
	
	/**
	 * layoutMode is 0 or 1 when the language row is shown and 2 or 3 when it is not. setAlpha and
	 * draw test it with < 2.
	 */
	private byte state, layoutMode;
	/**
	 * Set in reset as the top of the info button's area. The rows above it share the space between
	 * it and 15.
	 */
	private float totalHeight;
	
	private SettingsScreen() {
		
	}
	
	/**
	 * Depends on reset having set totalHeight and built every component. It clears items and
	 * re-adds only what the chosen mode places, with the info button last.
	 */
	private void layoutItems() {
		// the vibration button is shown only when GameConstants.vibrationLevel > 0, the language row only for non-English locales
		if (GameConstants.vibrationLevel > 0 && Localization.isNonEnglish) layoutMode = 0;
		else if (GameConstants.vibrationLevel == 0 && Localization.isNonEnglish) layoutMode = 1;
		else if (GameConstants.vibrationLevel > 0 && !Localization.isNonEnglish) layoutMode = 2;
		else layoutMode = 3;
		
		float item;
		float centerX = GameConstants.halfWidth;
		float thirdWidth = GameConstants.screenWidth / 3f;
		
		items.clear();
		
		switch (layoutMode) {
		case 0: {
			// The row step divides the space between totalHeight and 15. If totalHeight were 3,
			// item = 12 / 6 = 2, giving header 13, sound and music 11, vibration 8.8, language
			// header 6 and language buttons 4.6.
			item = (15f-totalHeight) / 6f;
			
			header.setCenterX(centerX);
			// Sound and music share one row at the one-third and two-thirds marks. Their touch
			// bounds take the left and right halves.
			soundButton.setX(thirdWidth);
			musicButton.setX(thirdWidth * 2);
			vibroButton.setX(centerX);
			
			soundButton.setBoundsX(0);
			musicButton.setBoundsX(centerX);
			vibroButton.setBoundsCenterX(centerX);
			
			languageHeader.setCenterX(centerX);
			languageEn.setX(thirdWidth);
			languageOther.setX(thirdWidth * 2);
			
			languageEn.setBoundsX(0);
			languageOther.setBoundsX(centerX);
			
			
			header.setY(15f - item);
			soundButton.setY(15f - (item * 2));
			musicButton.setY(15f - (item * 2));
			vibroButton.setY(15f - (item * 3.1f));
			
			soundButton.setBoundsCenterY(15f - (item * 2));
			musicButton.setBoundsCenterY(15f - (item * 2));
			vibroButton.setBoundsCenterY(15f - (item * 3.1f));
			
			languageHeader.setY(15f - (item * 4.5f));
			languageEn.setY(15f - (item * 5.2f));
			languageOther.setY(15f - (item * 5.2f));
			
			languageEn.setBoundsCenterY(15f - (item * 5.2f));
			languageOther.setBoundsCenterY(15f - (item * 5.2f));

			// The second language button shows the current language code, set again on every
			// layout.
			languageOther.setText(Localization.languageCode());
			
			items.add(soundButton);
			items.add(musicButton);
			items.add(vibroButton);
			items.add(languageEn);
			items.add(languageOther);
			
			break;
		}
		// The same as mode 0 without vibration. Music drops to vibration's slot at 3.1 steps,
		// leaving the language rows unchanged.
		case 1: {
			item = (15f-totalHeight) / 6f;
			
			header.setCenterX(centerX);
			soundButton.setX(centerX);
			musicButton.setX(centerX);
			
			soundButton.setBoundsCenterX(centerX);
			musicButton.setBoundsCenterX(centerX);
			
			languageHeader.setCenterX(centerX);
			languageEn.setX(thirdWidth);
			languageOther.setX(thirdWidth * 2);
			
			languageEn.setBoundsX(0);
			languageOther.setBoundsX(centerX);
			
			
			header.setY(15f - item);
			soundButton.setY(15f - (item * 2));
			musicButton.setY(15f - (item * 3.1f));
			
			soundButton.setBoundsCenterY(15f - (item * 2));
			musicButton.setBoundsCenterY(15f - (item * 3.1f));
			
			languageHeader.setY(15f - (item * 4.5f));
			languageEn.setY(15f - (item * 5.2f));
			languageOther.setY(15f - (item * 5.2f));
			
			languageEn.setBoundsCenterY(15f - (item * 5.2f));
			languageOther.setBoundsCenterY(15f - (item * 5.2f));

			languageOther.setText(Localization.languageCode());
			
			items.add(soundButton);
			items.add(musicButton);
			items.add(languageEn);
			items.add(languageOther);
			
			break;
		}
		// A single centred column with no language row, so five steps cover header, three buttons
		// and the gap above the info button.
		case 2: {
			item = (15f-totalHeight) / 5f;
			
			header.setCenterX(centerX);
			soundButton.setX(centerX);
			musicButton.setX(centerX);
			vibroButton.setX(centerX);
			
			soundButton.setBoundsCenterX(centerX);
			musicButton.setBoundsCenterX(centerX);
			vibroButton.setBoundsCenterX(centerX);
			
			header.setY(15f - item);
			soundButton.setY(15f - (item * 2));
			musicButton.setY(15f - (item * 3));
			vibroButton.setY(15f - (item * 4));
			
			soundButton.setBoundsCenterY(15f - (item * 2));
			musicButton.setBoundsCenterY(15f - (item * 3));
			vibroButton.setBoundsCenterY(15f - (item * 4));
			
			items.add(soundButton);
			items.add(musicButton);
			items.add(vibroButton);
			
			break;
		}
		// Only sound and music stay in the column, so the step is a quarter of the space.
		case 3: {
			item = (15f-totalHeight) / 4f;
			
			header.setCenterX(centerX);
			soundButton.setX(centerX);
			musicButton.setX(centerX);
			
			soundButton.setBoundsCenterX(centerX);
			musicButton.setBoundsCenterX(centerX);
			
			header.setY(15f - item);
			soundButton.setY(15f - (item * 2));
			musicButton.setY(15f - (item * 3));
			
			soundButton.setBoundsCenterY(15f - (item * 2));
			musicButton.setBoundsCenterY(15f - (item * 3));
			
			items.add(soundButton);
			items.add(musicButton);
			
			break;
		}
		}
		
		// The info button keeps the position set in reset and is never moved here.
		items.add(infoButton);
	}
	
	@Override
	public void reset() {
		// The true argument keeps insertion order.
		items = new Array<MagnetBase>(true, 6);
		
		header = new Label(new LocalText("settings_header"), null, Label.generalFont, 1);
		header.setDensityScaled(0.6f, true);
		header.setColor(0.8f, 0.8f, 0.8f);
		
		languageHeader = new Label(new LocalText("language"), null, Label.generalFont, 1);
		languageHeader.setDensityScaled(0.6f, true);
		languageHeader.setColor(0.8f, 0.8f, 0.8f);
		
		soundButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("sound"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				if (GameConstants.soundOn) {
					GamePrefs.saveSoundEnabled(false);
					soundButton.setState((byte) 0, false);
				}
				else {
					GamePrefs.saveSoundEnabled(true);
					soundButton.setState((byte) 2, false);
				}
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				if(GameConstants.soundOn) soundButton.setState((byte) 2, false);
				else soundButton.setState((byte) 0, false);
			}
		});
		// Sound and vibration set inputMode, while the music and language buttons leave it at its
		// default.
		soundButton.inputMode = 1;
		soundButton.setPlusColor(colorSky);
		soundButton.setDoubleColor(colorAqua);
		soundButton.setZeroColor(colorSlate);
		
		musicButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("music"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				// Picks the new value from the current GameConstants flag and writes the opposite
				// through GamePrefs. It sets the button state directly instead of waiting for
				// onChanged.
				if (GameConstants.musicOn) {
					GamePrefs.saveMusicEnabled(false);
					musicButton.setState((byte) 0, false);
				}
				else {
					GamePrefs.saveMusicEnabled(true);
					musicButton.setState((byte) 2, false);
				}
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				if (GameConstants.musicOn) musicButton.setState((byte) 2, false);
				else musicButton.setState((byte) 0, false);
			}
		});
		musicButton.setPlusColor(colorSky);
		musicButton.setDoubleColor(colorAqua);
		musicButton.setZeroColor(colorSlate);
		
		vibroButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("vibro"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				// Steps between levels 2 (state 2) and 1 (state 0). At any other level the release
				// does nothing.
				if (GameConstants.vibrationLevel == 2) {
					GamePrefs.saveVibration(1);
					vibroButton.setState((byte) 0, false);
				}
				else if (GameConstants.vibrationLevel == 1) {
					GamePrefs.saveVibration(2);
					vibroButton.setState((byte) 2, false);
				}
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				if (GameConstants.vibrationLevel == 2) vibroButton.setState((byte) 2, false);
				else if (GameConstants.vibrationLevel == 1) vibroButton.setState((byte) 0, false);
			}
		});
		vibroButton.inputMode = 2;
		vibroButton.setPlusColor(colorSky);
		vibroButton.setDoubleColor(colorAqua);
		vibroButton.setZeroColor(colorSlate);
		
		infoButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("info"), new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				PanelFrame.show(info);
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				infoButton.setState((byte) 2, false);
			}
		});
		infoButton.setPlusColor(GameConstants.colorWhiteArray);
		infoButton.setDoubleColor(GameConstants.colorWhiteArray);
		infoButton.setZeroColor(GameConstants.colorWhiteArray);
		
		// Both language listeners are identical. A release flips useDeviceLanguage and sets the
		// two labels to opposite states, so EN is in state 2 exactly when the device language is
		// off.
		languageEn = new MagnetLabel(null, "EN", 1, new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				if (GameConstants.useDeviceLanguage) {
					GamePrefs.saveUseDeviceLanguage(false);
					languageEn.setState((byte) 2, false);
					languageOther.setState((byte) 0, false);
				}
				else {
					GamePrefs.saveUseDeviceLanguage(true);
					languageEn.setState((byte) 0, false);
					languageOther.setState((byte) 2, false);
				}
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				if(GameConstants.useDeviceLanguage) {
					languageEn.setState((byte) 0, false);
					languageOther.setState((byte) 2, false);
				}
				else {
					languageEn.setState((byte) 2, false);
					languageOther.setState((byte) 0, false);
				}
			}
		});
		languageEn.setPlusColor(colorSky);
		languageEn.setDoubleColor(colorAqua);
		languageEn.setZeroColor(colorSlate);
		
		// Starts with empty text. layoutItems fills it with the language code.
		languageOther = new MagnetLabel(null, "", 1, new MagnetBase.Listener() {
			@Override
			public void onRelease() {
				if (GameConstants.useDeviceLanguage) {
					GamePrefs.saveUseDeviceLanguage(false);
					languageEn.setState((byte) 2, false);
					languageOther.setState((byte) 0, false);
				}
				else {
					GamePrefs.saveUseDeviceLanguage(true);
					languageEn.setState((byte) 0, false);
					languageOther.setState((byte) 2, false);
				}
			}
			
			@Override
			public boolean canActivate() {return false;}

			@Override
			public void onChanged() {
				if(GameConstants.useDeviceLanguage) {
					languageEn.setState((byte) 0, false);
					languageOther.setState((byte) 2, false);
				}
				else {
					languageEn.setState((byte) 2, false);
					languageOther.setState((byte) 0, false);
				}
			}
		});
		languageOther.setPlusColor(colorSky);
		languageOther.setDoubleColor(colorAqua);
		languageOther.setZeroColor(colorSlate);
		
		float centerX = GameConstants.halfWidth;
		// The touch height of every button here is 1.25 × 1.5 = 1.875. The language labels get a
		// 1.5 × 0.9 visual size.
		float buttonSize = (1.25f) * 1.5f;
		soundButton.setVisualSize(1.5f, 1.5f);
		musicButton.setVisualSize(1.5f, 1.5f);
		vibroButton.setVisualSize(1.5f, 1.5f);
		infoButton.setVisualSize(1.5f, 1.5f);
		// The language labels are drawn at 60% of the icon height but keep the full touch height.
		languageEn.setVisualSize(1.5f, 1.5f * 0.6f);
		languageOther.setVisualSize(1.5f, 1.5f * 0.6f);
		soundButton.setSize(centerX, buttonSize);
		musicButton.setSize(centerX, buttonSize);
		vibroButton.setSize(centerX, buttonSize);
		infoButton.setSize(centerX, buttonSize);
		languageEn.setSize(centerX, buttonSize);
		languageOther.setSize(centerX, buttonSize);
		
		// These labels are built once here and captured by the info frame below.
		final Label infoHeader = new Label(new LocalText("info_header"), "", Label.generalFont, 1);
		final Label infoText = new Label(new FormatText("info_text", new TextArg() {@Override public Object resolve() {
			return "v. 0.97 beta";
		}}), "", Label.generalFont, 1);
		
		// headerSize serves both as the header's text size and as the vertical gap between header
		// and text in setBottom and getHeight.
		final float headerSize = 0.65f * GameConstants.aspectScale;
		final float textSize = 0.35f * GameConstants.aspectScale;
		infoHeader.setDensityScaled(headerSize, false);
		infoText.setDensityScaled(textSize, false);
		infoHeader.setCenterX(GameConstants.halfWidth);
		infoText.setCenterX(GameConstants.halfWidth);
		
		// PanelFrame positions and fades this content through these callbacks.
		info = new PanelFrame.FrameTarget() {
			@Override
			public void setBottom(float y) {
				// y sets the bottom of the text. The header sits above it by the text height plus
				// the headerSize gap.
				infoText.setY(y);
				infoHeader.setY(y + infoText.getHeight() + headerSize);
			}

			@Override
			public float getWidth() {
				// The panel width is the wider of the two labels.
				float headerWidth = infoHeader.getWidth();
				float textWidth = infoText.getWidth();
				return headerWidth > textWidth ? headerWidth : textWidth;
			}

			@Override
			public float getHeight() {
				// The height counts both labels plus the headerSize gap, matching the spacing used
				// in setBottom.
				return infoHeader.getHeight() + headerSize + infoText.getHeight();
			}
			
			@Override
			public void setAlpha(float alpha) {
				infoHeader.setAlpha(alpha);
				infoText.setAlpha(alpha);
			}

			@Override
			public float getMinOpenY() {
				return 7.5f;
			}

			@Override
			public float getDuration() {
				return 120f;
			}

			@Override
			public void onShowStart() {}
			@Override
			public void onShowEnd() {}
			@Override
			public void onHideEnd() {}

			@Override
			public void draw() {
				infoHeader.draw();
				infoText.draw();
			}
		};
		
		// The info button's bounds are centred, with their vertical position at centerY + 0.4. The
		// icon then snaps to those bounds.
		infoButton.setBoundsCenterX(GameConstants.halfWidth);
		float y = MainMenuPanel.instance.centerY + 0.4f;
		infoButton.setBoundsY(y);
		infoButton.alignToBounds();
		
		// totalHeight is that position plus the 1.875 button height, the floor above which
		// layoutItems spreads its rows.
		totalHeight = y + buttonSize;
		
		state = -1;
	}

	@Override
	public void setState(byte state) {
		byte i;
		
		switch (state) {
		case -1:
			// Before the first setState(1), items is empty, so only the header alphas are changed
			// here.
			for (i = 0; i < items.size; i++) items.get(i).setState((byte) 0, true);
			setAlpha(0);
			break;
		case 1:
			// Layout runs first so that setAlpha(0) reaches the new item set. notifyChanged then
			// lets each listener set its button's visual state.
			layoutItems();
			
			// layoutMode has just been refreshed, so the language header's fade follows the new
			// mode.
			setAlpha(0);
			
			// Each listener reads GameConstants and sets its own button's state.
			for (i = 0; i < items.size; i++) items.get(i).notifyChanged();
			break;
		case 2:
			// Makes everything opaque and initialises the button touch handler.
			setAlpha(1);
			ButtonTouchHandler.instance.init();
		}
		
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
		if (alpha > 1) alpha = 1;
		else if (alpha < 0) alpha = 0;
		
		header.setAlpha(alpha);
		// The language header is faded only in modes 0 and 1, where layoutItems places it.
		if (layoutMode < 2) languageHeader.setAlpha(alpha);
		
		for (byte i = 0; i < items.size; i++) items.get(i).setAlpha(alpha);
	}

	@Override
	public void setCenterX(float f) {
	}
	
	@Override
	public void touchDown(float x, float y, byte pointer) {
		if (state == -1) return;
		
		// The first item that returns true consumes the touch. The info button, added last, has
		// the lowest priority.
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
		// Does nothing while hidden. The header condition mirrors setAlpha so the language label
		// is drawn only in the modes that place it.
		if (state != -1) {
			header.draw();
			if (layoutMode < 2) languageHeader.draw();
			for (byte i = 0; i < items.size; i++) items.get(i).draw();
		}
	}

	@Override
	public String getLabel() {
		// Both getLabel and isVisible return fixed results and depend on no screen state.
		return getShareMessage();
	}

	@Override
	public boolean isVisible() {
		return false;
	}

}
