/*
 * Lays out, animates and routes touches for the Time Rush page of the magnet menu. reset builds
 * every label, sprite, button and tween once and has to run first, since every other method uses
 * what it creates. setState fills the layers and buttons lists for the chosen layout, and
 * setCenterX, setAlpha, update, draw and the touch methods all work through those two lists. In
 * the play layout, updateTrail drives the play and stopwatch sprites each frame from its tweens;
 * in the unlock layout, the magnet button spends 150 coins and starts a fullscreen transition
 * whose callback rebuilds and shows the page.
 */
package com.weltavex.polarity.timerush;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.TransitionManager;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetLabel;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.magnet.MenuPanel;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.FormatText;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.text.TextArg;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.tween.Tweenable;

/**
 * Time-rush menu panel with two layouts. When playCount ≥ 0 it shows one play button; otherwise it
 * shows four unlock and shop buttons. Code elsewhere tells them apart by buttons.size == 1. state:
 * -1 not laid out, 0 laid out, 1 hidden, 2 shown and taking touches.
 */
public class TimeRushScreen extends MenuPanel {
    public static TimeRushScreen instance = new TimeRushScreen();
    /**
     * Labels drawn and faded together, in the order timer, score and, in the unlock layout, hint;
     * setCenterX skips index 0, so the timer label keeps its x.
     */
    private Array<Label> layers;
    /**
     * Touchable widgets: the play button alone, or magnet, magnet counter, bag and bag counter, in
     * that order.
     */
    private Array<MagnetBase> buttons;
    private LocalText bestTimeKey;
    private Sprite playSprite;
    private Sprite stopwatchSprite;
    /**
     * Set when ringAnim turns backward and cleared when it completes; while it is set, updateTrail
     * stops updating ringAnim and scales the stopwatch by pulseAnim.
     */
    private boolean ringPressed;
    private FloatTween ringAnim;
    private FloatTween pulseAnim;
    private FloatTween shakeAnim;
    private MagnetSprite playButton;
    private FloatTween bumpAnim;
    private PathTween trail;
    private float bumpHeight;
    private MagnetSprite ringButton;
    /**
     * Stays -1 from reset until setPageIndex is first called.
     */
    private int pageIndex;
    private byte state;
    private Label timerLabel;
    private Label scoreLabel;
    private Label hintLabel;
    private MagnetSprite magnetButton;
    private MagnetLabel magnetCounter;
    private MagnetSprite bagButton;
    private MagnetLabel bagCounter;
    /**
     * One callback, created in reset, shared by every unlock transition.
     */
    private TransitionManager.Callback transitionCallback;

    private TimeRushScreen() {
    }

    class PlayButtonListener implements MagnetBase.Listener {
        PlayButtonListener() {
        }

        /**
         * Unlike the magnet and bag listeners, this one changes no button state in canActivate and
         * returns false.
         */
        @Override
        public boolean canActivate() {
            return false;
        }

        @Override
        public void onRelease() {
            // The play button only opens menu state 4 once Time Rush has been played.
            if (TimeRushMode.instance.playCount >= 0L) {
                com.weltavex.polarity.magnet.GameScreen.instance.setState((byte) 4);
            }
        }

        @Override
        public void onChanged() {
            playButton.setState((byte) 2, false);
        }
    }

    class BumpListener implements Tweenable.Callback {
        /**
         * Forward turns counted since the last hold or completion; backward turns are not counted.
         */
        private byte turns;

        BumpListener() {
        }

        @Override
        public void onCompleted() {
            // Completion clears the count, so the next cycle again needs two forward turns before
            // it holds.
            this.turns = (byte) 0;
        }

        @Override
        public boolean onTurn(boolean backward) {
            // Hold the bump after every second forward turn
            if (!backward && ++this.turns >= 2) {
                bumpAnim.holdFor(2.2f, 2.2f);
                this.turns = (byte) 0;
            }
            return true;
        }
    }

    class RingListener implements Tweenable.Callback {
        RingListener() {
        }

        @Override
        public void onCompleted() {
            ringPressed = false;
        }

        @Override
        public boolean onTurn(boolean backward) {
            // A backward turn freezes the ring at its current value and hands the stopwatch scale
            // over to pulseAnim, starting at 1.
            if (backward) {
                ringAnim.setPaused(true);
                pulseAnim.setValue(1.0f);
                ringPressed = true;
            }
            return true;
        }
    }

    class TransitionCallback implements TransitionManager.Callback {
        TransitionCallback() {
        }

        @Override
        public void start() {
            // Input goes nowhere and the menu is locked while the screen changes; finish undoes
            // both.
            InputManager.instance.listener = null;
            MainMenuPanel.instance.setInputLocked(true);
            TimeRushMode.instance.refreshRing();
        }

        @Override
        public void swap() {
            // State 0 rebuilds the layout from playCount, then state 2 saves this mode as the
            // shown screen and makes the panel fully opaque.
            setState((byte) 0);
            setState((byte) 2);
        }

        @Override
        public void finish() {
            PlayfieldTouchHandler.instance.init();
            MainMenuPanel.instance.setInputLocked(false);
        }
    }

    class MagnetButtonListener implements MagnetBase.Listener {
        MagnetButtonListener() {
        }

        @Override
        public boolean canActivate() {
            // The button and its counter share this listener, so both change state together.
            magnetButton.setState((byte) 1, false);
            magnetCounter.setState((byte) 1, false);
            return true;
        }

        @Override
        public void onRelease() {
            // The transition starts only when addCoins(-150) returns true; 150 matches the amount
            // the counter text resolves.
            if (MagnetSystem.addCoins(-150)) {
                TransitionManager.startFullscreen(transitionCallback);
            }
        }

        @Override
        public void onChanged() {
            magnetButton.setState((byte) 2, false);
            magnetCounter.setState((byte) 2, false);
        }
    }

    class BagButtonListener implements MagnetBase.Listener {
        BagButtonListener() {
        }

        @Override
        public boolean canActivate() {
            bagButton.setState((byte) 1, false);
            bagCounter.setState((byte) 1, false);
            return true;
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onChanged() {
            bagButton.setState((byte) 2, false);
            bagCounter.setState((byte) 2, false);
        }
    }

    @Override
    public void reset() {
        // The timer label shows the mode's gm_timerush text at the left gap, centred on the title
        // row.
        timerLabel = new Label(TimeRushMode.instance.meter, null, Label.generalFont, 8);
        timerLabel.setDensityScaled(0.43f, true);
        timerLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
        timerLabel.setX(com.weltavex.polarity.magnet.GameScreen.instance.gap);
        timerLabel.setCenterY(com.weltavex.polarity.magnet.GameScreen.instance.titleCenterY);
        scoreLabel = new Label(null, "", Label.generalFont, 1);
        scoreLabel.setDensityScaled(0.5f, true);
        hintLabel = new Label(new LocalText("or"), "", Label.generalFont, 1);
        hintLabel.setDensityScaled(0.35f, true);
        hintLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
        transitionCallback = new TransitionCallback();
        MagnetBase.Listener magnetListener = new MagnetButtonListener();
        MagnetBase.Listener bagListener = new BagButtonListener();
        magnetButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("magneto"), magnetListener);
        magnetButton.setTinted(false);
        // The format argument resolves to 150 each time the text is built.
        magnetCounter = new MagnetLabel(new FormatText("unlock_for_magnets", new TextArg() {
            @Override
            public Object resolve() {
                return Integer.valueOf(150);
            }
        }), "", 8, magnetListener);
        bagButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("bag"), bagListener);
        bagCounter = new MagnetLabel(GameUi.buyNow, "", 8, bagListener);
        magnetButton.setVisualSize(1.2f, 1.2f);
        magnetCounter.setVisualSize(0.4f, 0.4f);
        bagButton.setVisualSize(1.2f, 1.2f);
        bagCounter.setVisualSize(0.4f, 0.4f);
        // Each button and counter gets bounds as wide as the screen and 1.5 tall, starting at x 0.
        magnetButton.setSize(GameConstants.screenWidth, 1.5f);
        magnetButton.setBoundsX(0.0f);
        magnetCounter.setSize(GameConstants.screenWidth, 1.5f);
        magnetCounter.setBoundsX(0.0f);
        bagButton.setSize(GameConstants.screenWidth, 1.5f);
        bagButton.setBoundsX(0.0f);
        bagCounter.setSize(GameConstants.screenWidth, 1.5f);
        bagCounter.setBoundsX(0.0f);
        magnetButton.setPositionPlus(1.3f);
        magnetCounter.setPositionPlus(1.15f);
        bagButton.setPositionPlus(1.3f);
        bagCounter.setPositionPlus(1.15f);
        magnetButton.setTargetWidth(0.07f);
        magnetCounter.setTargetWidth(0.07f);
        bagButton.setTargetWidth(0.07f);
        bagCounter.setTargetWidth(0.07f);
        magnetCounter.setDurationRange(1.2f, 1.5f);
        bagCounter.setDurationRange(1.2f, 1.5f);
        magnetButton.setFlipRange(2.5f, 3.5f);
        bagButton.setFlipRange(2.5f, 3.5f);
        // Unordered arrays only reorder on removal; this class only adds and clears, so draw and
        // touch order follow the add order.
        layers = new Array<>(false, 3);
        buttons = new Array<>(false, 4);
        bestTimeKey = new LocalText("best_time");
        stopwatchSprite = SoundManager.menuAtlas.createSprite("btnstroke1stopwatch");
        playSprite = SoundManager.menuAtlas.createSprite("play");
        playButton = new MagnetSprite(playSprite, new PlayButtonListener());
        playButton.setAnimated(false);
        playButton.setTinted(false);
        // With aspectScale 1 the play button is 5 wide and bumpHeight is 0.12 × 2.5 = 0.3.
        float defaultHitWidth = 5.0f * GameConstants.aspectScale;
        stopwatchSprite.setSize(defaultHitWidth, defaultHitWidth);
        stopwatchSprite.setOriginCenter();
        playButton.setSize(defaultHitWidth, defaultHitWidth);
        playButton.setVisualSize(defaultHitWidth * 0.5f, defaultHitWidth * 0.5f);
        trail = new PathTween(Interpolation.linear, 2.0f, 2.0f, false, false, colorAqua, colorLime);
        bumpHeight = 0.12f * (0.5f * defaultHitWidth);
        // bumpAnim gets its real range in setState; until then it runs from 0 to 0.
        bumpAnim = new FloatTween(Interpolation.exp5, 0.1f, 0.1f, false, 0.0f, 0.0f);
        bumpAnim.setCallback(new BumpListener());
        pulseAnim = new FloatTween(Interpolation.exp5, 1.4f, 1.7f, false, 0.97f, 1.03f);
        // ringAnim grows the play and stopwatch sprites from 0 to 1 over 0.4 s; its callback then
        // hands over to pulseAnim, which scales between 0.97 and 1.03.
        ringAnim = new FloatTween(Interpolation.swingOut, 0.4f, 0.4f, false, 0.0f, 1.0f);
        ringAnim.setCallback(new RingListener());
        pulseAnim = new FloatTween(Interpolation.exp5, 1.4f, 1.7f, false, 0.97f, 1.03f);
        // shakeAnim sets the stopwatch rotation, in degrees, between -2 and 2.
        shakeAnim = new FloatTween(Interpolation.exp5, 1.8f, 2.2f, false, -2.0f, 2.0f);
        this.pageIndex = -1;
        // While state is -1, update and draw skip the panel and the touch methods ignore it.
        this.state = (byte) -1;
    }

    @Override
    public void setState(byte state) {
        // The state is stored before the switch, so a call with -1 builds the layout but leaves
        // the panel treated as not laid out.
        this.state = state;
        switch (state) {
            case (byte) -1:
            case (byte) 0:
                layers.clear();
                layers.add(timerLabel);
                layers.add(scoreLabel);
                buttons.clear();
                if (TimeRushMode.instance.playCount >= 0L) {
                    // Time Rush has been played: show the best time with the play button
                    scoreLabel.setSource(bestTimeKey);
                    scoreLabel.setSuffix("\n" + TimeAttackMode.instance.formatLabel(true));
                    scoreLabel.setColor(colorGold[0], colorGold[1], colorGold[2]);
                    buttons.add(playButton);
                    stackObjects(com.weltavex.polarity.magnet.GameScreen.instance.controlsCenterY, MainMenuPanel.instance.centerY, new Object[]{scoreLabel, playButton});
                    // The stopwatch is centred on the play button and drawn behind it.
                    stopwatchSprite.setCenter(playButton.getCenterX(), playButton.getCenterY());
                    trail.setColor((com.badlogic.gdx.graphics.Color) null);
                    // ringAnim restarts from 0 and shakeAnim from a random point each time the
                    // play layout is built.
                    ringAnim.setValue(0.0f);
                    shakeAnim.restartRandom();
                    pulseAnim.setPaused(true);
                    // The bump rises bumpHeight above the button's rest y, starts at rest and
                    // first waits 2.2 s.
                    bumpAnim.setRange(playButton.getY(), playButton.getY() + this.bumpHeight);
                    bumpAnim.setValue(playButton.getY());
                    bumpAnim.holdFor(2.2f, 2.2f);
                    updateTrail();
                } else {
                    // No time yet: offer the magnet unlock and the shop
                    scoreLabel.setSource(locked);
                    scoreLabel.setSuffix(null);
                    scoreLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
                    buttons.add(magnetButton);
                    buttons.add(magnetCounter);
                    buttons.add(bagButton);
                    buttons.add(bagCounter);
                    layers.add(hintLabel);
                    stackObjects(com.weltavex.polarity.magnet.GameScreen.instance.controlsCenterY, MainMenuPanel.instance.centerY,
                            new Object[]{scoreLabel, bagButton, hintLabel, magnetButton});
                    // Each counter is moved to its button's centre y so that text and sprite share
                    // one row.
                    float magnetOffset = magnetButton.getCenterY();
                    magnetCounter.setY(magnetOffset);
                    magnetCounter.setBoundsCenterY(magnetOffset);
                    float bagOffset = bagButton.getCenterY();
                    bagCounter.setY(bagOffset);
                    bagCounter.setBoundsCenterY(bagOffset);
                }
                // setCenterX positions widgets horizontally: to the right of centre when this mode
                // is current, otherwise to the left.
                if (GameFlow.current == TimeRushMode.instance) {
                    setCenterX(GameConstants.halfWidth);
                } else {
                    setCenterX(-GameConstants.halfWidth);
                }
                // The panel starts transparent; state 2 later makes it opaque.
                setAlpha(0.0f);
                // State -1 puts each button straight into state 0; other states notify the buttons
                // instead.
                if (this.state == (byte) -1) {
                    for (byte b = (byte) 0; b < buttons.size; b++) {
                        buttons.get(b).setState((byte) 0, true);
                    }
                    break;
                }
                for (byte b = (byte) 0; b < buttons.size; b++) {
                    buttons.get(b).notifyChanged();
                }
                break;
            case (byte) 1:
                // Hiding keeps the current layout and only fades everything out.
                setAlpha(0.0f);
                for (byte b = (byte) 0; b < buttons.size; b++) {
                    buttons.get(b).notifyChanged();
                }
                break;
            case (byte) 2:
                onShow();
                setAlpha(1.0f);
                break;
            default:
                break;
        }
    }

    @Override
    public void setCenterX(float x) {
        // Starts at 1, so layer 0, the timer label, stays at its own x.
        for (byte b = (byte) 1; b < layers.size; b++) {
            layers.get(b).setCenterX(x);
        }
        // One button means the play layout, which moves only the play button, its bounds and the
        // stopwatch.
        if (buttons.size == 1) {
            playButton.setX(x);
            playButton.setBoundsCenterX(x);
            stopwatchSprite.setCenterX(x);
            return;
        }
        magnetCounter.setX(x);
        float top = magnetCounter.getY();
        magnetButton.setSpriteX(top - 1.2f);
        bagCounter.setX(x);
        top = bagCounter.getY();
        bagButton.setSpriteX(top - 1.2f);
    }

    @Override
    public void touchDown(float screenX, float screenY, byte finger) {
        if (this.state == (byte) 2) {
            // The loop stops at the first button whose touchDown returns true, so earlier buttons
            // in the list take the touch first; nothing reacts unless state is 2.
            for (byte b = (byte) 0; b < buttons.size && !buttons.get(b).touchDown(screenX, screenY, finger); b = (byte) (b + 1)) {
            }
        }
    }

    @Override
    public void setPageIndex(int pageIndex) {
        // Keeps the first page index; only reset puts it back to -1.
        if (this.pageIndex < 0) {
            this.pageIndex = pageIndex;
        }
    }

    @Override
    public void update() {
        if (this.state != (byte) -1) {
            // The play layout animates through the tweens; ringAnim is left to updateTrail, so it
            // stops while ringPressed is set. The unlock layout lets each button update itself.
            if (buttons.size == 1) {
                trail.update();
                bumpAnim.update();
                pulseAnim.update();
                shakeAnim.update();
                updateTrail();
                return;
            }
            for (byte b = (byte) 0; b < buttons.size; b = (byte) (b + 1)) {
                buttons.get(b).update();
            }
        }
    }

    @Override
    public void drag(byte command) {
    }

    @Override
    public void setAlpha(float alpha) {
        byte b;
        // Alpha is clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
        if (alpha > 1.0f) {
            alpha = 1.0f;
        } else if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        for (b = (byte) 0; b < layers.size; b++) {
            layers.get(b).setAlpha(alpha);
        }
        for (b = (byte) 0; b < buttons.size; b = (byte) (b + 1)) {
            buttons.get(b).setAlpha(alpha);
        }
        // The stopwatch is in neither list, so its alpha is set here, in the play layout only.
        if (buttons.size == 1) {
            stopwatchSprite.setAlpha(alpha);
        }
    }

    private void updateTrail() {
        // Both sprites take the trail colour while keeping the play sprite's current alpha.
        float[] rgb = trail.getValues();
        playSprite.setColor(rgb[0], rgb[1], rgb[2], playSprite.getColor().a);
        stopwatchSprite.setColor(rgb[0], rgb[1], rgb[2], playSprite.getColor().a);
        // While bumpAnim is paused, the play sprite keeps its last y.
        if (!bumpAnim.isPaused()) {
            playButton.setSpriteY(bumpAnim.getValue());
        }
        stopwatchSprite.setRotation(shakeAnim.getValue());
        if (ringPressed) {
            stopwatchSprite.setScale(pulseAnim.getValue());
            return;
        }
        ringAnim.update();
        playSprite.setScale(ringAnim.getValue());
        stopwatchSprite.setScale(ringAnim.getValue());
    }

    @Override
    public void touchUp(float screenX, float screenY, byte finger) {
        if (this.state == (byte) 2) {
            // Same first-match rule and state 2 check as touchDown.
            for (byte b = (byte) 0; b < buttons.size && !buttons.get(b).touchUp(screenX, screenY, finger); b = (byte) (b + 1)) {
            }
        }
    }

    @Override
    public byte getState() {
        return this.state;
    }

    @Override
    public void onBack() {
    }

    @Override
    public String getLabel() {
        // The label is the subtitle from the mode's phase object.
        return TimeRushMode.instance.phase.getSubtitle();
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void draw() {
        if (this.state != (byte) -1) {
            for (byte b = (byte) 0; b < layers.size; b++) {
                layers.get(b).draw();
            }
            // The stopwatch is drawn before the buttons so that the play button lies over it.
            if (buttons.size == 1) {
                stopwatchSprite.draw(GameScreen.instance.batch);
            }
            for (byte b2 = (byte) 0; b2 < buttons.size; b2 = (byte) (b2 + 1)) {
                buttons.get(b2).draw();
            }
        }
    }

    void refreshRingButton() {
        // Created once; every call swaps the sprite between the full and empty ring according to
        // playCount.
        if (ringButton == null) {
            // Release selects this panel with index -1, and a change refreshes the menu's
            // indicators.
            ringButton = new MagnetSprite(null, new MagnetBase.Listener() {
                @Override
                public boolean canActivate() {
                    return false;
                }

                @Override
                public void onRelease() {
                    com.weltavex.polarity.magnet.GameScreen.instance.select(TimeRushScreen.instance, -1);
                }

                @Override
                public void onChanged() {
                    com.weltavex.polarity.magnet.GameScreen.instance.refreshIndicators();
                }
            });
        }
        if (TimeRushMode.instance.playCount >= 0L) {
            ringButton.setSprite(SoundManager.menuAtlas.createSprite("ringfull"));
        } else {
            ringButton.setSprite(SoundManager.menuAtlas.createSprite("ringemp"));
        }
    }

    @Override
    public MagnetBase createIndicator() {
        // Each request refreshes the sprite, then returns the one shared button.
        refreshRingButton();
        return ringButton;
    }

    @Override
    public float getScrollPosition() {
        // This is the score label's centre x, which setCenterX places at +halfWidth or -halfWidth.
        return this.scoreLabel.getCenterX();
    }

    @Override
    public int getPageIndex() {
        return this.pageIndex;
    }

    @Override
    public void onShow() {
        // Saves Time Rush as the remembered screen; setState(2) calls this before making the panel
        // opaque.
        GamePrefs.saveScreen(TimeRushMode.instance);
    }

    @Override
    public void makeCurrent() {
        com.weltavex.polarity.magnet.GameScreen.instance.setCurrent(this);
    }
}
