/*
 * Fills the pause-screen and result-screen labels for the time-rush share phase and builds its
 * share strings. start sets up the pause layout: the time and time-left labels each get their
 * meter's full text as a second line and a gold or aqua color. They are then spaced out below the
 * title and registered as the visible labels. stop fills the result screen, using phaseIndex to
 * choose whether a congratulation view is added and which variant and newRecord flag apply. The
 * text getters divide tick counts and the saved best by 1000 before formatting them into localized
 * messages.
 */
package com.weltavex.polarity.timerush;

import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.endgame.PlayState;
import com.weltavex.polarity.endgame.ResultScreen;
import com.weltavex.polarity.text.Localization;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.state.Phase;
import com.weltavex.polarity.effects.GamePrefs;

/**
 * TimeRush share — score/best/player messages
 */
class TimeRushShare extends Phase {

  public static TimeRushShare instance = new TimeRushShare();

  private TimeRushShare() {}

  @Override public void start() {
    PlayState.instance.dragSlider.setSource(GameUi.time);
    PlayState.instance.dragSlider.setDensityScaled(0.6f, true);

    PlayState.instance.dragSlider.setSuffix("\n" + ParticlePool.scoreMeter.getFullText());

    PlayState.instance.dragSlider.setColor(
      GameUi.colorGold[0],
      GameUi.colorGold[1],
      GameUi.colorGold[2]
    );

    PlayState.instance.dragTracker.setSource(GameUi.timeLeft);
    PlayState.instance.dragTracker.setDensityScaled(0.6f, true);


    PlayState.instance.dragTracker.setSuffix("\n" + ParticlePool.mainMeter.getFullText());

    PlayState.instance.dragTracker.setColor(
      GameUi.colorAqua[0],
      GameUi.colorAqua[1],
      GameUi.colorAqua[2]
    );


    // The title is set before layout because its height is read for the starting x position below.
    PlayState.instance.centerLabel.setSource(TimeRushMode.instance.meter);

    GameUi.distributeObjects(
      PlayState.instance.labelX - PlayState.instance.centerLabel.getHeight() / 2.0f,
      7.5f,
      PlayState.instance.swipeLabelCenter,
      new Object[] {
        PlayState.instance.pausedLabel,
        PlayState.instance.dragSlider,
        PlayState.instance.dragTracker
      });

    // The list is cleared before adding, so calling start again replaces the three labels instead
    // of adding them a second time.
    PlayState.instance.labels.clear();
    PlayState.instance.labels.add(PlayState.instance.pausedLabel);
    PlayState.instance.labels.add(PlayState.instance.dragSlider);
    PlayState.instance.labels.add(PlayState.instance.dragTracker);
  }

  @Override public void stop() {
    ResultScreen.instance.overlay.setSource(TimeRushMode.instance.meter);

    ResultScreen.instance.scoreView.setSource(GameUi.time);

    ResultScreen.instance.scoreView.setSuffix("\n" + ParticlePool.scoreMeter.getFullText());
    ResultScreen.instance.scoreView.setDensityScaled(0.8f, true);

    ResultScreen.instance.scoreView.setColor(
       GameUi.colorGold[0],
       GameUi.colorGold[1],
       GameUi.colorGold[2]
    );

    // The score view is added in every phase; the player view is added only in phases 1 and 2.
    ResultScreen.instance.effects.add(ResultScreen.instance.scoreView);

    // Phase 0 means no record (variant 1). Phase 1 shows the "almost" congratulation at scale 0.45
    // with variant 1. Phase 2 shows the full congratulation at scale 0.68 with variant 2.
    switch (phaseIndex) {
      case 0: {
        ResultScreen.instance.variant = 1;
        ResultScreen.instance.newRecord = false;
        break;
      }
      case 1: {
        ResultScreen.instance.playerView.setSource(GameUi.hiscoreCongratsAlmost);
        ResultScreen.instance.playerView.setDensityScaled(0.45f, true);

        ResultScreen.instance.effects.add(ResultScreen.instance.playerView);

        ResultScreen.instance.variant = 1;
        ResultScreen.instance.newRecord = true;
        break;
      }
      case 2: {
        ResultScreen.instance.playerView.setSource(GameUi.hiscoreCongrats);
        ResultScreen.instance.playerView.setDensityScaled(0.68f, true);

        ResultScreen.instance.effects.add(ResultScreen.instance.playerView);

        ResultScreen.instance.variant = 2;
        ResultScreen.instance.newRecord = true;
      }
    }

    // With a player view, both views are stacked between the overlay's bottom and buttonSpan.
    // Alone, the score view is centred halfway between them: a bottom of 400 and a span of 100 put
    // its centre at 250.
    if (phaseIndex != 0) {
      GameUi.stackObjects(ResultScreen.instance.overlay.getBottom(), ResultScreen.instance.buttonSpan,
        new Object[] { ResultScreen.instance.scoreView, ResultScreen.instance.playerView });
    } else {
      ResultScreen.instance.scoreView.setCenterY((ResultScreen.instance.overlay.getBottom() + ResultScreen.instance.buttonSpan) / 2.0f);
    }
  }

  @Override public String getTitle() {
    return Localization.bundle.format("share_timerush_current", ParticlePool.tickCount / 1000);
  }

  @Override public String getHint() {
    // Only phase 2 reports the saved best; phases 0 and 1 report the current tick count.
    return phaseIndex == 2 ?
      Localization.bundle.format("share_timerush_top", TimeAttackMode.instance.savedBest / 1000) :
      Localization.bundle.format("share_timerush_current", ParticlePool.tickCount / 1000);
  }

  @Override public String getSubtitle() {
    String message;
    // Zero counts as played; only -1 (never played) falls back to the generic message.
    // Prefs are loaded before savedBest is read.
    if (TimeRushMode.instance.playCount >= 0) {
      GamePrefs.loadTimeRushBest();
      message = Localization.bundle.format("share_timerush_top", TimeAttackMode.instance.savedBest / 1000);
    } else {
      message = GameUi.getShareMessage();
    }
    return message;
  }
}
