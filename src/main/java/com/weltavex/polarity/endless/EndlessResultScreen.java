/*
 * Fills the shared PlayState and ResultScreen views with endless-mode text. start places the
 * paused label and the current score and makes them the only labels. stop sets up the result score
 * view and, depending on the phaseIndex chosen in EndlessMode.onEnter, adds a congratulation line.
 * The string getters format localized share texts from the current tick count or the saved best.
 */
package com.weltavex.polarity.endless;

import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.endgame.PlayState;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.state.Phase;
import com.weltavex.polarity.text.Localization;

/**
 * Pause and result texts for endless mode, including the best score messages.
 */
class EndlessResultScreen extends Phase {

	public static EndlessResultScreen instance = new EndlessResultScreen();

	private EndlessResultScreen() {
	}

	@Override
	public void start() {
		PlayState.instance.dragSlider.setSource(GameUi.score);
		PlayState.instance.dragSlider.setDensityScaled(0.8f, true);
		PlayState.instance.dragSlider.setSuffix("\n" + ParticlePool.tickCount);
		PlayState.instance.dragSlider.setColor(GameUi.colorGold[0], GameUi.colorGold[1], GameUi.colorGold[2]);

		PlayState.instance.centerLabel.setSource(EndlessMode.instance.meter);

		// labelTop is labelX less half the centre label's height. topLimit is the midpoint between
		// it and swipeLabelCenter; for example, 20 and 10 give 15.
		float labelTop = PlayState.instance.labelX - PlayState.instance.centerLabel.getHeight() / 2;
		float topLimit = labelTop - (labelTop - PlayState.instance.swipeLabelCenter) / 2;

		PlayState.instance.dragSlider.setOffset(topLimit, 7.5f);
		GameUi.distributeObjects(labelTop, 7.5f, PlayState.instance.swipeLabelCenter, new Object[]{PlayState.instance.pausedLabel, PlayState.instance.dragSlider});

		// Cleared first, so repeated starts leave exactly these two labels in the list.
		PlayState.instance.labels.clear();
		PlayState.instance.labels.add(PlayState.instance.pausedLabel);
		PlayState.instance.labels.add(PlayState.instance.dragSlider);
	}

	@Override
	public void stop() {
		ResultScreen.instance.overlay.setSource(EndlessMode.instance.meter);
		ResultScreen.instance.scoreView.setSource(GameUi.score);
		ResultScreen.instance.scoreView.setSuffix("\n" + ParticlePool.tickCount);
		ResultScreen.instance.scoreView.setDensityScaled(0.8f, true);
		ResultScreen.instance.scoreView.setColor(GameUi.colorGold[0], GameUi.colorGold[1], GameUi.colorGold[2]);
		// The score view is added to effects on every stop; the congratulation line is added only
		// for types 1 and 2.
		ResultScreen.instance.effects.add(ResultScreen.instance.scoreView);

		switch (phaseIndex) {
			case 0:
				ResultScreen.instance.variant = 1;
				ResultScreen.instance.newRecord = false;
				break;
			case 1:
				ResultScreen.instance.playerView.setSource(GameUi.hiscoreCongratsAlmost);
				ResultScreen.instance.playerView.setDensityScaled(0.45f, true);
				ResultScreen.instance.effects.add(ResultScreen.instance.playerView);
				ResultScreen.instance.variant = 1;
				ResultScreen.instance.newRecord = true;
				break;
			case 2:
				ResultScreen.instance.playerView.setSource(GameUi.hiscoreCongrats);
				ResultScreen.instance.playerView.setDensityScaled(0.68f, true);
				ResultScreen.instance.effects.add(ResultScreen.instance.playerView);
				ResultScreen.instance.variant = 2;
				ResultScreen.instance.newRecord = true;
				break;
			default:
				break;
		}

		// With a congratulation line, both views are stacked between the overlay's bottom and
		// buttonSpan; otherwise the lone score is centred between them, so a bottom of 30 and a
		// span of 10 give 20.
		if (phaseIndex != 0) {
			GameUi.stackObjects(ResultScreen.instance.overlay.getBottom(), ResultScreen.instance.buttonSpan, new Object[]{ResultScreen.instance.scoreView, ResultScreen.instance.playerView});
		} else {
			ResultScreen.instance.scoreView.setCenterY((ResultScreen.instance.overlay.getBottom() + ResultScreen.instance.buttonSpan) / 2f);
		}
	}

	@Override
	public String getTitle() {
		return Localization.bundle.format("share_endless_current", ParticlePool.tickCount);
	}

	@Override
	public String getHint() {
		// Only a new best switches the hint to the top-score text; types 0 and 1 share getTitle's
		// current-score text.
		if (phaseIndex == 2) {
			return Localization.bundle.format("share_endless_top", ParticlePool.tickCount);
		}
		return Localization.bundle.format("share_endless_current", ParticlePool.tickCount);
	}

	@Override
	public String getSubtitle() {
		// The play screen's getLabel returns this text, so the stored best is reloaded before it
		// is formatted.
		GamePrefs.loadEndlessBest();
		return Localization.bundle.format("share_endless_top", ScoreCounter.INSTANCE.savedBest);
	}
}
