/*
 * Runs the end-of-round result screen as a single shared instance, shown together with
 * MainMenuPanel. reset() builds the sprites, buttons, tweens and labels once, and must run before
 * anything else. setState(0) then chooses a one-button or two-button layout, positions everything
 * and starts the fade-in. Each update() advances the tweens, lays out the buttons from their
 * values, steps a looping slide animation for the labels and the MagnetSystem stars, and finishes
 * the 0.3 s fades that take state 0 to 2 (shown) and state 4 to -1 (hidden). Touch input goes to
 * the active panels, and draw() renders them last.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.Handler;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.MusicCrossfader;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.input.ZoneTouchHandler;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.tween.Effect;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.tween.Tweenable;
import com.weltavex.polarity.tween.TweenManager;

/**
 * Fields are shared between reset(), setState(), update() and draw(). While state is -1, update(),
 * draw() and the touch handlers do nothing.
 */
public class ResultScreen extends GameUi{
    /**
     * Created eagerly, but every field stays null until reset() runs, so reset() must come before
     * setState(), update() or draw().
     */
    public static ResultScreen instance = new ResultScreen();
    /**
     * Seconds elapsed in the current 0.3 s fade. It returns to 0 in setState and when a fade
     * finishes.
     */
    private float phaseTimer;
    /**
     * Height the continue button's bob rises above its base Y, set to 12% of its visual size.
     */
    private float continueGlowSize;
    /**
     * Buttons active in the current layout, either one or two. Touch handling stops at the first
     * panel that accepts an event, so in the two-button layout the continue button is offered
     * touches first.
     */
    private Array<MagnetBase> panels;
    /**
     * Colour path between aqua and lime. layoutButtons applies its RGB to the strokes and button
     * images.
     */
    private PathTween background;
    /**
     * Vertical bob of the replay button. setState gives it a range from the button's Y up to Y
     * plus the glow size.
     */
    private FloatTween leftGlow;
    /**
     * Orbiting particle effect, advanced only in the two-button layout.
     */
    private TweenManager particles;
    /**
     * Rotation of strokeOne, swinging between -2 and 2, used only in the one-button layout.
     */
    private FloatTween shakeTween;
    /**
     * alpha is the clamped screen-wide fade from setAlpha, and the swipe phases scale by it.
     * slideDistance is -screenWidth, so offsets move leftward. phaseElapsed counts seconds in the
     * current swipe phase.
     */
    private float alpha, slideDistance, phaseElapsed;
    private Handler.Marker listener;
    /**
     * Swipe cycle step handled by updatePhase: 1 slide in, 2 idle, 4 slide out, 5 wait.
     */
    private byte phase;
    private Sprite strokeOne, strokeTwo, replayImage;
    private MagnetSprite replayButton, continueButton;
    private Sprite continueImage;
    /**
     * Colour cycle for playerView, applied only while the tween is not paused.
     */
    private PathTween ringEffect;
    /**
     * Scale of the button images, going from 0 to 1. It is advanced inside layoutButtons, not in
     * update.
     */
    private FloatTween flipTween;
    /**
     * Set when flipTween turns back and cleared when it completes. While it is set, the stroke
     * scale comes from pulseTween instead of flipTween.
     */
    private boolean animating;
    private FloatTween pulseTween;
    private FloatTween idleTween;
    /**
     * Replay button's visual size in the one-button layout, 3.5 times aspectScale.
     */
    private float buttonSize;
    /**
     * Replay button's smaller size in the two-button layout, 2.5 times aspectScale.
     */
    private float smallButtonSize;
    private float buttonGlowSize;
    private float smallButtonGlowSize;
    /**
     * Decided in setState. It selects which stroke, tweens and buttons are used everywhere else.
     */
    private boolean twoButtons;

    public Label overlay;
    public Label playerView;
    public Label scoreView;
    public Array<Label> effects;
    /**
     * Top edge of the active stroke, that is its Y plus its height, computed in setState.
     */
    public float buttonSpan;
    /**
     * Chooses where setState places the MagnetSystem total: between the score and player text, or
     * over the score.
     */
    public boolean newRecord;
    /**
     * Chooses the sound played when the fade-in ends: 1 plays the game-over sound, 2 plays the
     * high-score sound.
     */
    public byte variant;

    /**
     * Action passed to GameFlow.current.onStageChanged once the fade-out ends. The replay button
     * sets it to 0.
     */
    private byte pendingAction;
    /**
     * Screen state: -1 inactive, 0 fading in, 1 hidden, 2 shown, 4 fading out.
     */
    private byte state;
    private FloatTween rightGlow;

    /**
     * Private, so the static instance is the only object.
     */
    private ResultScreen() {
    }

    /**
     * Advances one fixed frame step per call and finishes after 0.3 s. Forward fades from 0 to 1,
     * backward from 1 to 0. For example, at 0.15 s the ratio 0.5 goes through the curve. On the
     * finishing frame no alpha is written and the timer returns to 0, so the caller's next
     * setState sets the final alpha.
     */
    private boolean advanceTimer(boolean forward) {
        boolean done;
        if (forward) {
            // Adds a fixed frame step rather than real elapsed time, so each fade lasts a set
            // number of update calls.
            phaseTimer += GameConstants.targetFrameTime;
            if (phaseTimer >= 0.3F) {
                phaseTimer = 0;
                done = true;
            }
            else {
                // The same value goes to this screen and to the menu panel, so the two fade in
                // step.
                float t = Interpolation.linear.apply(phaseTimer / 0.3F);
                setAlpha(t);
                MainMenuPanel.instance.setAlpha(t);
                done = false;
            }
        }
        else {
            phaseTimer += GameConstants.targetFrameTime;
            if (phaseTimer >= 0.3F) {
                phaseTimer = 0;
                done = true;
            }
            else {
                // The ratio is inverted, so at 0.15 s alpha is 1 - 0.5 = 0.5.
                float t = 1 - Interpolation.linear.apply(phaseTimer / 0.3F);
                setAlpha(t);
                MainMenuPanel.instance.setAlpha(t);
                done = false;
            }
        }
        return done;
    }

    /**
     * Reads tween values only, except flipTween, which advances here rather than in update(). Must
     * run after the tween updates of the same frame.
     */
    private void layoutButtons() {
        float[] fades = background.getValues();
        if (twoButtons) {
            // Keeps the image's current alpha, so the background tint changes only RGB and does
            // not undo the fade.
            float alpha = replayImage.getColor().a;
            strokeTwo.setColor(fades[0], fades[1], fades[2], alpha);
            replayImage.setColor(fades[0], fades[1], fades[2], alpha);
            continueImage.setColor(fades[0], fades[1], fades[2], alpha);

            // While a bob tween is paused, the button keeps its last Y.
            if (!leftGlow.isPaused()) {
                replayButton.setSpriteY(leftGlow.getValue());
            }
            if (!rightGlow.isPaused()) {
                continueButton.setSpriteY(rightGlow.getValue());
            }


            // Advances the particle effect here, in addition to the advance in update().
            particles.update();

            // After a flip reversal, the pulse takes over the stroke scale and the images keep the
            // scale they had.
            if (animating) {
                strokeTwo.setScale(pulseTween.getValue());
            }
            else {
                flipTween.update();
                float flipScale = flipTween.getValue();

                replayImage.setScale(flipScale);
                continueImage.setScale(flipScale);

                strokeTwo.setScale(flipScale);
            }
        }
        else {
            float alpha = replayImage.getColor().a;
            strokeOne.setColor(fades[0], fades[1], fades[2], alpha);
            replayImage.setColor(fades[0], fades[1], fades[2], alpha);

            if (!leftGlow.isPaused()) {
                replayButton.setSpriteY(leftGlow.getValue());
            }

            // Only the single stroke shakes; the two-button layout uses particles instead.
            strokeOne.setRotation(shakeTween.getValue());

            if (animating) {
                strokeOne.setScale(pulseTween.getValue());
            }
            else {
                flipTween.update();
                float flipScale = flipTween.getValue();
                replayImage.setScale(flipScale);
                strokeOne.setScale(flipScale);
            }

        }

        // Once ringEffect is paused, playerView keeps the colour setState gave it.
        if (!ringEffect.isPaused()) {
            float[] values = ringEffect.getValues();
            playerView.setColor(values[0], values[1], values[2]);
        }

        playerView.setScale(idleTween.getValue());
    }

    /**
     * Centres the labels and parks the magnets one screen width to the right, then enters the idle
     * phase. alpha is zeroed here; the setAlpha call that follows in setState sets it again.
     */
    private void startIdle() {
        alpha = 0;
        phaseElapsed = 0;

        for (byte i = 0; i < effects.size; i++) {
            effects.get(i).setCenterX(GameConstants.halfWidth);
        }
        MagnetSystem.setX(GameConstants.halfWidth + GameConstants.screenWidth);

        phase = 2;
    }

    /**
     * The loop lasts 4 s: phase 1 (0.5 s), then 2 (1.5 s), then 4 (0.5 s), then 5 (1.5 s), then
     * back to 1. Each phase snaps everything to its end position when its time runs out, so a
     * large step cannot leave items halfway.
     */
    private void updatePhase() {
        phaseElapsed += GameConstants.targetFrameTime;
        switch (phase) {
            case 1: //swipe in
            {
                // In the slide-in, the magnets move from halfWidth to halfWidth - screenWidth
                // while the labels arrive from the right at halfWidth.
                if (phaseElapsed >= 0.5F) {
                    // Transition to idle
                    float endX = GameConstants.halfWidth - GameConstants.screenWidth;
                    MagnetSystem.setX(endX);
                    MagnetSystem.setStarAlpha(0);
                    for (byte i = 0; i < effects.size; i++) {
                        effects.get(i).setCenterX(GameConstants.halfWidth);
                        effects.get(i).setAlpha(alpha);
                    }
                    phaseElapsed = 0;
                    phase = 2;
                }
                else {
                    // For example, at 0.25 s the ratio 0.5 goes through exp5 to give v. The offset
                    // is then -screenWidth * v, the magnets sit at halfWidth + offset, and the
                    // labels sit one screen width further right.
                    float v = Interpolation.exp5.apply(phaseElapsed / 0.5F);
                    //replace NaN with 1
                    if (Float.isNaN(v) || v == Float.NaN) {
                        v = 1;
                    }

                    float offset = slideDistance * v; //0 to -screenWidth
                    // The stars fade out while the labels fade in. Both are scaled by alpha so
                    // they follow the screen-wide fade from setAlpha.
                    float starAlpha = (1 - v) * alpha;


                    MagnetSystem.setX(GameConstants.halfWidth + offset);
                    MagnetSystem.setStarAlpha(starAlpha);
                    float fade = alpha * v;
                    for (byte i = 0; i < effects.size; i++) {
                        effects.get(i).setCenterX(GameConstants.halfWidth + GameConstants.screenWidth + offset);
                        effects.get(i).setAlpha(fade);
                    }
                }
            }
            break;
            case 2: //idle
                // The idle phase moves nothing. When it ends, the magnets jump off the right edge,
                // ready to slide back in during phase 4.
                if (phaseElapsed >= 1.5F) {
                    // Transition to swipe out
                    float endX = GameConstants.halfWidth + GameConstants.screenWidth;

                    MagnetSystem.setX(endX);
                    MagnetSystem.setStarAlpha(0);
                    phaseElapsed = 0;
                    phase = 4;
                }
                break;
            case 4: //swipe out
            {
                // In the slide-out, the magnets return from the right edge to the centre while the
                // labels leave to the left, with star alpha rising as alpha * v and label alpha
                // falling as alpha * (1 - v).
                if (phaseElapsed >= 0.5F) {
                    MagnetSystem.setX(GameConstants.halfWidth);
                    MagnetSystem.setStarAlpha(alpha);

                    float endX = GameConstants.halfWidth + slideDistance;
                    for (byte i = 0; i < effects.size; i++) {
                        effects.get(i).setCenterX(endX);
                        effects.get(i).setAlpha(0);
                    }
                    phaseElapsed = 0;
                    phase = 5;
                }
                else {
                    float v = Interpolation.exp5.apply(phaseElapsed / 0.5F);
                    //replace NaN with 1
                    if (Float.isNaN(v) || v == Float.NaN) {
                        v = 1;
                    }

                    float offset = slideDistance * v; //0 to -screenWidth
                    float starAlpha = (alpha) * v;

                    MagnetSystem.setX(GameConstants.halfWidth + GameConstants.screenWidth + offset);
                    MagnetSystem.setStarAlpha(starAlpha);
                    float fade = alpha * (1-v);

                    for (byte i = 0; i < effects.size; i++) {
                        effects.get(i).setCenterX(GameConstants.halfWidth + offset);
                        effects.get(i).setAlpha(fade);
                    }
                }
            }
            break;
            // Waits 1.5 s with the labels hidden, then places them off the right edge as the
            // starting point for phase 1.
            case 5: //move to swipe-in start position
                if (phaseElapsed >= 1.5F) {
                    float endX = GameConstants.halfWidth + GameConstants.screenWidth;

                    for (byte i = 0; i < effects.size; i++) {
                        effects.get(i).setCenterX(endX);
                        effects.get(i).setAlpha(0);
                    }

                    phaseElapsed = 0;
                    phase = 1;
                }
                break;
        }

        // Runs every frame, whichever phase is active.
        MagnetSystem.updateTotal();
    }

    @Override
    public void reset() {
        // reusing GeneralFont. Size it properly before using
        overlay = new Label(null, null, Label.generalFont, 1);
        // generalFont is shared, so this label sets its own density scale before use.
        overlay.setDensityScaled(0.45F, true);
        overlay.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);
        overlay.setPosition(GameConstants.halfWidth, 0.7F * 20);

        strokeOne = SoundManager.menuAtlas.createSprite("btnstroke1");
        strokeTwo = SoundManager.menuAtlas.createSprite("btnstroke2");

        // The strokes use different sizes: 5 times aspectScale for one button, 6 times for two.
        // setOriginCenter makes scale and rotation pivot on the centre.
        float size = 5 * GameConstants.aspectScale;
        strokeOne.setSize(size, size);
        strokeOne.setOriginCenter();

        size = 6 * GameConstants.aspectScale;
        strokeTwo.setSize(size, size);
        strokeTwo.setOriginCenter();

        // Reads the menu panel's centerY at reset time. The stroke heights stay fixed until the
        // next reset.
        float centerY = MainMenuPanel.instance.centerY;
        strokeOne.setCenterY(centerY + 3.5F);
        strokeTwo.setCenterY(centerY + 3.5F);

        replayImage = SoundManager.menuAtlas.createSprite("replay");
        continueImage = SoundManager.menuAtlas.createSprite("contad");

        // The release is ignored once the fade-out has begun. Otherwise it records action 0 and
        // moves both the menu and this screen to state 4, and update then fades them out.
        replayButton = new MagnetSprite(replayImage, new MagnetBase.Listener() {
            @Override
            public boolean canActivate() {
                return false;
            }

            @Override
            public void onRelease() {
                if (state != 4) {
                    pendingAction = 0;
                    MainMenuPanel.instance.setState((byte) 4);
                    state = 4;
                }
            }

            @Override
            public void onChanged() {
                replayButton.setState((byte) 2, false);
            }
        });
        replayButton.setAnimated(false);
        replayButton.setTinted(false);
        // Both glow heights are 12% of their button size. For example, if aspectScale is 1, the
        // large button is 3.5 and rises 0.42.
        buttonSize = 3.5F * GameConstants.aspectScale;
        buttonGlowSize = buttonSize * 0.12F;
        smallButtonSize = 2.5F * GameConstants.aspectScale;
        smallButtonGlowSize = smallButtonSize * 0.12F;

        listener = new Handler.Marker() {
        };

        continueButton = new MagnetSprite(continueImage, new MagnetBase.Listener() {
            @Override
            public boolean canActivate() {
                return false;
            }

            @Override
            public void onRelease() {
                if (state != 4) {
                }
            }

            @Override
            public void onChanged() {
                continueButton.setState((byte) 2, false);
            }
        });
        continueButton.setAnimated(false);
        continueButton.setTinted(false);
        // The continue button's touch area is twice as wide as its picture, for example 6 by 3
        // when aspectScale is 1.
        size = 3 * GameConstants.aspectScale;
        continueButton.setVisualSize(size, size);
        continueGlowSize = 0.12f * size;
        continueButton.setSize(size * 2, size);

        // A gentle breathing scale between 0.97 and 1.03.
        pulseTween = new FloatTween(Interpolation.exp5, 1.4F, 1.7F, false, 0.97F, 1.03F);
        // Swings the image scale from 0 to 1 in 0.4 s, with a slight overshoot from swingOut.
        flipTween = new FloatTween(Interpolation.swingOut, 0.4F, 0.4F, false, 0, 1);

        // When the flip turns back, it is paused at its current value and the pulse restarts from
        // 1, so the stroke changes from popping in to breathing.
        Tweenable.Callback callback = new Tweenable.Callback() {
            @Override
            public boolean onTurn(boolean reversed) {
                if (reversed) {
                    flipTween.setPaused(true);
                    pulseTween.setValue(1);
                    animating = true;
                }

                return true;
            }

            @Override
            public void onCompleted() {
                animating = false;
            }
        };
        flipTween.setCallback(callback);

        background = new PathTween(Interpolation.linear, 2, 2, false, false,
                GameUi.colorAqua, GameUi.colorLime);
        // The range stays empty until setState sets it from the button's Y.
        leftGlow = new FloatTween(Interpolation.exp5, 0.1f, 0.1f, false, 0, 0);
        // Counts forward turns, and after every second one holds the tween for 2.2 s, so the
        // button bobs up and down and then rests. Completion resets the count.
        Tweenable.Callback cb = new Tweenable.Callback() {
            private byte turns;

            @Override
            public void onCompleted() {
                turns = 0;
            }

            @Override
            public boolean onTurn(boolean reversed) {
                if (!reversed && ++turns >= 2) {
                    leftGlow.holdFor(2.2f, 2.2f);
                    turns = 0;
                }
                return true;
            }
        };
        leftGlow.setCallback(cb);

        // Same timing as leftGlow, applied to the continue button.
        rightGlow = new FloatTween(Interpolation.exp5, 0.1F, 0.1F, false, 0, 0);
        cb = new Tweenable.Callback() {
            private byte turns;

            @Override
            public void onCompleted() {
                turns = 0;
            }

            @Override
            public boolean onTurn(boolean reversed) {
                if (!reversed && ++turns >= 2) {
                    rightGlow.holdFor(2.2f, 2.2f);
                    turns = 0;
                }
                return true;
            }
        };
        rightGlow.setCallback(cb);

        shakeTween = new FloatTween(Interpolation.exp5, 1.8F, 2.2F, false, -2, 2);

        // The orbit is centred on this camera's position with a radius of 0.05 times aspectScale.
        com.badlogic.gdx.graphics.OrthographicCamera camera = ClipStack.createCamera();

        size = 0.05F * GameConstants.aspectScale;
        particles = new TweenManager(camera, new Effect.OrbitEffect(Interpolation.sine,
                camera.position.x, camera.position.y, size, size, 1.8F, 2.2F));

        scoreView = new Label(Label.generalFont);

        playerView = new Label(null, null, Label.generalFont, 1);
        playerView.setColor(colorLime[0], colorLime[1], colorLime[2]);

        // Unordered arrays with room for two items, matching the largest layout.
        effects = new Array<Label>(false, 2);
        panels = new Array<MagnetBase>(false, 2);

        ringEffect = new PathTween(Interpolation.exp5, 1, 1.5F, false, false,
                GameUi.colorAqua, GameUi.colorLime, GameUi.colorRose);

        idleTween = new FloatTween(Interpolation.exp5, 1, 1.5F, false, 0.92f, 1.15F);

        slideDistance = -GameConstants.screenWidth;
        // The screen starts inactive until setState is called.
        state = -1;
    }

    @Override
    public void setState(byte s) {
        // These three values are cleared for every state, before the switch runs.
        phaseTimer = 0;
        variant = -1;
        pendingAction = -1;
        MainMenuPanel menu;


        switch (s) {
            case -1:
            case 0:
                phaseTimer = 0;
                variant = -1;
                pendingAction = -1;

                // The second button appears only when rewarded ads accept type 2 and the current
                // game flow is active.
                twoButtons = GameScreen.instance.rewardedAds.accept((byte) 2) && GameFlow.current.active;
                panels.clear();
                if (twoButtons) {
                    panels.add(continueButton);
                    panels.add(replayButton);

                    replayButton.setVisualSize(smallButtonSize, smallButtonSize);
                    replayButton.setSize(smallButtonSize * 2, smallButtonSize);

                    // The continue button sits at 70% of the stroke's height and the replay button
                    // at 25%. For example, a stroke at Y 10 with height 6 puts them at 14.2 and
                    // 11.5.
                    float topY = strokeTwo.getY();
                    float height = strokeTwo.getHeight();
                    buttonSpan = topY + height;
                    float midY = topY + height * 0.7f;
                    continueButton.setY(midY);
                    continueButton.setBoundsCenterY(midY);

                    midY = topY + (height * 0.25f);
                    replayButton.setY(midY);
                    replayButton.setBoundsCenterY(midY);
                    particles.start();

                    // reset glow bounds
                    midY = continueButton.getY();
                    // Each bob restarts at the button's own Y. The replay bob waits 0.44 s longer,
                    // so the two buttons do not move together.
                    rightGlow.setRange(midY, midY + continueGlowSize);
                    rightGlow.setValue(midY);
                    rightGlow.holdFor(2.2f, 2.2f);

                    midY = replayButton.getY();
                    leftGlow.setRange(midY, midY + smallButtonGlowSize);
                    leftGlow.setValue(midY);
                    leftGlow.holdFor(2.2f + 0.44f, 2.2f + 0.44f);
                }
                else {
                    panels.add(replayButton);

                    replayButton.setVisualSize(buttonSize, buttonSize);
                    // In the one-button layout the touch area matches the stroke rather than the
                    // picture.
                    replayButton.setSize(strokeOne.getWidth(), strokeOne.getHeight());
                    buttonSpan = strokeOne.getY() + strokeOne.getHeight();

                    float centerY = strokeOne.getY() + strokeOne.getHeight() / 2;
                    replayButton.setY(centerY);
                    replayButton.setBoundsCenterY(centerY);
                    shakeTween.restartRandom();

                    // reset glow bounds
                    centerY = replayButton.getY();
                    leftGlow.setRange(centerY, centerY + buttonGlowSize);
                    leftGlow.setValue(centerY);
                    leftGlow.holdFor(2.2f, 2.2f);
                }

                background.setColor(null);

                // Restarts the pop-in from scale 0, with the pulse paused until the flip turns
                // back.
                flipTween.setValue(0);
                pulseTween.setPaused(true);
                // Returns each button to state 0 at once, before the fade starts.
                for (byte i1 = 0; i1 < panels.size; i1++) {
                    panels.get(i1).setState((byte) 0, true);
                }
                effects.clear();

                GameFlow.current.phase.stop();
                menu = MainMenuPanel.instance;

                if (variant == 2) {
                    ringEffect.setColor(null);

                    idleTween.restartRandom();
                }
                else {
                    playerView.setColor(colorAqua[0], colorAqua[1], colorAqua[2]);
                    ringEffect.setPaused(true);
                    idleTween.restartRandom();
                }

                layoutButtons();

                // The MagnetSystem total is larger (4.5) when placed between the score and player
                // text for a new record, and 4.0 when placed over the score.
                if (newRecord) {
                    //Position between the score and player text
                    float y = (scoreView.getBaseline() + playerView.getBottom()) / 2.0F;
                    MagnetSystem.showTotal(GameConstants.halfWidth, y, 4.5f);
                }
                else {
                    //Position directly over score text
                    float y = scoreView.getCenterY();
                    MagnetSystem.showTotal(GameConstants.halfWidth, y, 4.0f);
                }

                // State -1 lays everything out again without touching the menu panel. State 0 also
                // puts the menu into state 1.
                if (s != -1) {
                    menu.setState((byte) 1);
                }

                // setCenterX forwards its argument as the panels' X, so this centres the buttons on
                // halfWidth.
                setCenterX(GameConstants.halfWidth);
                setCenterY(7.5F);
                startIdle();
                // Last, so everything starts hidden. advanceTimer fades it back in.
                setAlpha(0);
                break;

            // Hidden: alpha stays 0 and the buttons are told to refresh.
            case 1:
                setAlpha(0);
                for (byte i = 0; i < panels.size; i++) {
                    panels.get(i).notifyChanged();
                }
                break;

            // Shown: the menu panel targets this screen, touch zones are re-initialised and alpha
            // goes to full.
            case 2:
                MainMenuPanel.instance.setTarget(this, false);
                ZoneTouchHandler.instance.init();
                setAlpha(1);

                for (byte i = 0; i < panels.size; i++) {
                    panels.get(i).notifyChanged();
                }
                break;
        }

        // Stored last, so the checks in the switch above still see the previous state.
        state = s;
    }

    /**
     * Moves the menu panel, both strokes and each active button to the same X. Vertical positions
     * are not changed.
     */
    @Override
    public void setCenterX(float x) {
        MainMenuPanel.instance.setCenterX(x);
        strokeOne.setCenterX(x);
        strokeTwo.setCenterX(x);

        for (byte i = 0; i < panels.size; i++) {
            panels.get(i).setX(x);
            panels.get(i).setBoundsCenterX(x);
        }
    }

    /**
     * The first button that returns true takes the touch, and the rest are skipped.
     */
    @Override
    public void touchDown(float screenX, float screenY, byte pointer) {
        if (state != -1) {
            for (byte i = 0; i < panels.size; i++) {
                if (panels.get(i).touchDown(screenX, screenY, pointer)) {
                    break;
                }
            }
        }
    }

    /**
     * Tweens advance first, then layoutButtons reads them, then the swipe cycle and the buttons
     * update, and last the fade transitions are checked.
     */
    @Override
    public void update() {
        if (state != -1) {
            ringEffect.update();
            idleTween.update();
            pulseTween.update();
            background.update();
            leftGlow.update();
            if (twoButtons) {
                particles.update();
                rightGlow.update();
            }
            else {
                shakeTween.update();
            }

            layoutButtons();
            updatePhase();

            for (byte i = 0; i < panels.size; i++) {
                panels.get(i).update();
            }

            // State changes wait until the menu panel's own transition has ended, so both fade
            // together.
            if (!MainMenuPanel.instance.isTransitioning()) {
                switch (state) {
                    case 0:
                        // When the fade-in ends, the matching sound plays once, then the menu and
                        // this screen both move to state 2.
                        if (advanceTimer(true)) {
                            switch (variant) {
                                case 1: //game over
                                    SoundManager.endGame.play(0);
                                    break;
                                case 2: //high score
                                    SoundManager.endGameHS.play(0);
                                    break;
                            }
                            variant = -1;
                            MainMenuPanel.instance.setState((byte) 2);
                            setState((byte) 2);
                        }
                        break;
                    case 4:
                        // onStageChanged is called before setState(-1) because setState clears
                        // pendingAction to -1.
                        if (advanceTimer(false)) {
                            MainMenuPanel.instance.setState((byte) -1);
                            GameFlow.current.onStageChanged(pendingAction);
                            setState((byte) -1);
                        }
                }
            }
        }
    }

    /**
     * Clamps its input, so for example 1.2 becomes 1 and -0.3 becomes 0.
     */
    @Override
    public void setAlpha(float s) {
        if (s > 1) {
            s = 1;
        }
        else if (s < 0) {
            s = 0;
        }

        overlay.setAlpha(s);
        for (byte i = 0; i < panels.size; i++) {
            panels.get(i).setAlpha(s);
        }

        strokeOne.setAlpha(s);
        strokeTwo.setAlpha(s);

        alpha = s;
        // Labels and stars follow the fade only in the idle and wait phases. During the slides,
        // updatePhase scales them by alpha itself.
        if (phase == 2 || phase == 5) {
            for (byte i = 0; i < effects.size; i++) {
                effects.get(i).setAlpha(alpha);
            }
            MagnetSystem.setStarAlpha(alpha);
        }
    }

    @Override
    public void touchUp(float screenX, float screenY, byte pointer) {
        if (state != -1) {
            for (byte i = 0; i < panels.size; i++) {
                if (panels.get(i).touchUp(screenX, screenY, pointer)) {
                    break;
                }
            }
        }
    }

    @Override
    public byte getState() {
        return state;
    }

    /**
     * Only the menu panel moves; the strokes keep the Y set in reset.
     */
    public void setCenterY(float y) {
        MainMenuPanel.instance.setCenterY(y);
    }

    /**
     * Switches the music and sends the menu panel to the magnet package's GameScreen instance.
     */
    @Override
    public void onBack() {
        MusicCrossfader.crossfadeToTrack2();
        MainMenuPanel.instance.transitionTo(com.weltavex.polarity.magnet.GameScreen.instance, true, true, true);
    }

    /**
     * The label text comes from the hint of the current game flow's phase.
     */
    @Override
    public String getLabel() {
        return GameFlow.current.phase.getHint();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * This draws the active screen each call: magnets, overlay, labels, then the
     * stroke. draw on each panel comes last.
     */
    @Override
    public void draw() {
        if (state != -1) {

            MagnetSystem.drawTotal();

            overlay.draw();

            for (byte i = 0; i < effects.size; i++) {
                effects.get(i).draw();
            }

            if (twoButtons) {
                particles.clear();
                strokeTwo.draw(GameScreen.instance.batch);

                // After strokeTwo is drawn, the batch is set back to the game camera's combined
                // matrix, and the panels are drawn with it.
                GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
            }
            else {
                strokeOne.draw(GameScreen.instance.batch);
            }

            for (byte i4 = 0; i4 < panels.size; i4++) {
                panels.get(i4).draw();
            }
        }
    }

}
