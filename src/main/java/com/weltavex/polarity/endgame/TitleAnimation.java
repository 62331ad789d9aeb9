/*
 * Drives an animated title made of a two-part word label (polar and ity) and a plus and a minus
 * button, all taken from the menu atlas and held in static fields that init() must fill before any
 * other call. show() parks both labels off-screen, and step(), called once per frame, slides the
 * polar label in from the left and then the ity label from the right; only after that do the ity
 * label's rotation and the buttons' flash scale start running. hide() skips the slide-in and jumps
 * straight to the final layout. Each step() advances every tween, refresh() copies their values
 * onto the sprites, and draw() renders the sprites along with lightning arcs between the buttons.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.ball.LightningArc;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.tween.Tweenable.Callback;

public class TitleAnimation {
    private static StateSprite polarLabel, ityLabel;
    private static Sprite plusButton, minusButton;
    private static com.badlogic.gdx.math.Vector2 polarPos, ityPos, plusPos, minusPos;
    /**
     * flipped is true while each button sits on its own spot (plus at plusPos), and the next
     * backward flash turn swaps the buttons and clears it. needsPulse forces an arc on the next
     * forward flash turn.
     */
    private static boolean flipped, needsPulse;
    private static PathTween glow;
    private static FloatTween fader;

    /**
     * positiveTween and negativeTween hand control to each other through their callbacks, and
     * currentTween points at whichever one is driving the ity label's rotation.
     */
    private static FloatTween positiveTween, negativeTween, currentTween;
    private static FloatTween plusTween, minusTween, flashTween;

    private static final float[]
        greenColor = {60f / 255, 1f, 0},
        orangeColor = {1f, 210f / 255, 0};
    /**
     * Start x positions for the slide-in: one polar-label width left of the screen, and the right
     * screen edge.
     */
    private static float polarOffsetX, ityOffsetX;
    public static float centerY;
    /**
     * Only setAlpha reads this.
     */
    private static boolean paused;

    /**
     * All state is static, so instances carry none.
     */
    public TitleAnimation() {
    }

    // Label states: 0 idle, 1 "polar" sliding in, 5 "ity" sliding in, -1 fully shown.
    public static void init() {
        polarLabel = new StateSprite(SoundManager.menuAtlas.findRegion("polar"));
        ityLabel = new StateSprite(SoundManager.menuAtlas.findRegion("ity"));
        plusButton = SoundManager.menuAtlas.createSprite("plus");
        minusButton = SoundManager.menuAtlas.createSprite("minus");

        ityLabel.setColor(greenColor[0], greenColor[1], greenColor[2], 1f);

        // With aspectScale 1, labelSize is 2.15, the polar label is 6.45 by 2.15, and each button
        // is about 1.567 square.
        float labelSize = 2.15f * GameConstants.aspectScale;
        float polarWidth = 3f * labelSize;
        float buttonSize = 0.729f * labelSize;
        polarLabel.setSize(polarWidth, labelSize);
        ityLabel.setSize(labelSize, labelSize);
        plusButton.setSize(buttonSize, buttonSize);
        minusButton.setSize(buttonSize, buttonSize);
        // The origin is at the middle of the right edge, so the fader's x scale in refresh()
        // stretches and shrinks the label toward its right end, which is where plusPos sits.
        polarLabel.setOrigin(polarWidth, labelSize / 2);
        ityLabel.setOriginCenter();
        plusButton.setOriginCenter();
        minusButton.setOriginCenter();

        polarOffsetX = -polarWidth;
        ityOffsetX = GameConstants.screenWidth;

        // With aspectScale 1, this y is 12.375 - 0.187 = 12.188, and the ity label's y below comes
        // to 12.375 - 1.963 = 10.412.
        polarPos = new com.badlogic.gdx.math.Vector2(
            GameConstants.halfWidth - polarWidth * 0.675f,
            12.375f + labelSize * -0.087f
        );
        ityPos = new com.badlogic.gdx.math.Vector2(
            GameConstants.halfWidth + labelSize * 0.629f,
            12.375f + labelSize * -0.913f
        );
        // plusPos centers the plus button on the polar label's right edge, half a button above
        // 12.375; minusPos puts the minus button half a button left of the ity label's left edge
        // and half a button below 12.375.
        plusPos = new com.badlogic.gdx.math.Vector2(polarPos.x + polarWidth, 12.375f + buttonSize / 2);
        minusPos = new com.badlogic.gdx.math.Vector2(ityPos.x - buttonSize / 2, 12.375f - buttonSize / 2);
        // Midway between ityPos.y and the bottom edge of the minus button.
        centerY = (ityPos.y + (minusPos.y - buttonSize / 2)) / 2;

        // glow supplies the polar label's color from greenColor and orangeColor, and fader
        // supplies its x scale.
        glow = new PathTween(Interpolation.linear, 2, 2f, false, false, greenColor, orangeColor);
        fader = new FloatTween(Interpolation.sine, 1.2f, 1.2f, false, 0.92f, 1);

        // Each turn of a rotation tween passes control to the other tween, seeds it with the
        // label's current angle so it does not jump, and calls holdFor(0.7f, 1f).
        Callback toNegative = new Callback() {
            @Override
            public void onCompleted() {
            }

            @Override
            public boolean onTurn(boolean forward) {
                currentTween = negativeTween;
                currentTween.setValue(ityLabel.getRotation());
                currentTween.holdFor(0.7f, 1f);
                return false;
            }
        };

        Callback toPositive = new Callback() {
            @Override
            public void onCompleted() {
            }

            @Override
            public boolean onTurn(boolean forward) {
                currentTween = positiveTween;
                // The sign given by MathUtils.randomBoolean() sets which way the next swing turns.
                if (MathUtils.randomBoolean()) currentTween.setRange(180, 180);
                else currentTween.setRange(-180, -180);
                currentTween.setValue(ityLabel.getRotation());
                currentTween.holdFor(0.7f, 1f);
                return false;
            }
        };

        // Both rotation tweens are built with a range of 0 to 0; only positiveTween's range is
        // ever changed, to 180 or -180, by toPositive and hide().
        positiveTween = new FloatTween(Interpolation.swing, 0.55f, 0.8f, false, 0, 0);
        positiveTween.setCallback(toNegative);

        negativeTween = new FloatTween(Interpolation.swing, 0.55f, 0.8f, false, 0, 0);
        negativeTween.setCallback(toPositive);

        // Wobble angles for the two buttons, applied in refresh().
        plusTween = new FloatTween(Interpolation.sine, 0.6f, 1f, false, -7, 7);
        minusTween = new FloatTween(Interpolation.sine, 0.6f, 1f, false, -7, 7);

        Callback flashCallback = new Callback() {
            @Override
            public void onCompleted() {
            }

            @Override
            public boolean onTurn(boolean forward) {
                // A forward turn switches to a slower exp5 phase and may fire an arc; the other
                // turn swaps the buttons' places and goes back to the 0.42 overshoot phase.
                if (forward) {
                    flashTween.setInterpolation(Interpolation.exp5);
                    flashTween.setDurationRange(0.55f, 0.55f);
                    flashTween.holdFor(2f, 2.5F);
                    // The first forward turn after needsPulse is set always fires an arc; later
                    // ones fire only when MathUtils.random() is at most 0.7.
                    if (needsPulse) {
                        LightningArc.connect(plusPos, minusPos);
                        needsPulse = false;
                    } else if (MathUtils.random() <= 0.7f) {
                        LightningArc.connect(plusPos, minusPos);
                    }
                } else {
                    // When flipped is true, each button leaves its own spot for the other's: plus
                    // goes from plusPos to minusPos, and flipped then becomes false.
                    if (flipped) {
                        plusButton.setCenter(minusPos.x, minusPos.y);
                        minusButton.setCenter(plusPos.x, plusPos.y);
                    } else {
                        plusButton.setCenter(plusPos.x, plusPos.y);
                        minusButton.setCenter(minusPos.x, minusPos.y);
                    }
                    flashTween.setInterpolation(GameConstants.overshootInterpolation);
                    flashTween.setDurationRange(0.42f, 0.42f);
                    flipped = !flipped;
                }

                return true;
            }
        };

        // Built with no interpolation and zero duration; show() and hide() both set the overshoot
        // interpolation and the 0.42 duration before it is used. Its value, between 0 and 1,
        // becomes the buttons' scale.
        flashTween = new FloatTween(null, 0, 0, false, 0, 1);
        flashTween.setCallback(flashCallback);

        // With state 0, step() moves neither label until show() or hide() changes the state.
        polarLabel.state = ityLabel.state = 0;
    }

    /**
     * Skipped while paused, so a caller's alpha changes do not reach the sprites during that time.
     */
    public static void setAlpha(float alpha) {
        if (!paused) {
            polarLabel.setAlpha(alpha);
            ityLabel.setAlpha(alpha);
            plusButton.setAlpha(alpha);
            minusButton.setAlpha(alpha);
        }
    }

    public static void setPaused(boolean paused) {
        TitleAnimation.paused = paused;
    }

    /**
     * Resets the title to its off-screen starting state; the rotation and flash tweens stay paused
     * until step() finishes the slide-in.
     */
    public static void show() {
        polarLabel.setPosition(polarOffsetX, polarPos.y);
        ityLabel.setPosition(ityOffsetX, ityPos.y);
        // The timer measures the polar label's slide from zero.
        polarLabel.timer = 0;
        polarLabel.state = 1;
        ityLabel.state = 0;

        fader.setValue(1);
        glow.setColor((com.badlogic.gdx.graphics.Color) null);

        // Picks a random starting side: the ity label is turned to 180 or -180, and the buttons
        // are placed to match flipped.
        currentTween = negativeTween;
        if (MathUtils.randomBoolean()) {
            ityLabel.setRotation(180);
            plusButton.setCenter(plusPos.x, plusPos.y);
            minusButton.setCenter(minusPos.x, minusPos.y);
            flipped = true;
        } else {
            ityLabel.setRotation(-180);
            plusButton.setCenter(minusPos.x, minusPos.y);
            minusButton.setCenter(plusPos.x, plusPos.y);
            flipped = false;
        }

        // Seeds the paused tween with the chosen angle so that, once resumed, it starts from
        // there.
        currentTween.setValue(ityLabel.getRotation());
        currentTween.setPaused(true);

        plusTween.restartRandom();
        minusTween.restartRandom();

        // The buttons take the flash tween's minimum as their scale, and the tween is then seeded
        // from that scale so it resumes where the sprites already are.
        flashTween.moveToMin();

        plusButton.setScale(flashTween.getValue());
        minusButton.setScale(flashTween.getValue());
        flashTween.setInterpolation(GameConstants.overshootInterpolation);
        flashTween.setDurationRange(0.42f, 0.42f);
        flashTween.setValue(plusButton.getScaleX());
        flashTween.setPaused(true);

        refresh();

        // Run one sprite update, then keep the sprites paused.
        paused = false;
        setAlpha(1);
        paused = true;
    }

    /**
     * True once state -1 is reached, either when step() ends the slide-in or after hide().
     */
    public static boolean isDismissed() {
        return polarLabel.state == -1;
    }

    /**
     * Places both labels at their final spots at once. Unlike show(), it holds the flash tween for
     * 0.4f instead of pausing it, and it clears paused so setAlpha works again.
     */
    public static void hide() {
        polarLabel.state = ityLabel.state = -1;
        polarLabel.setPosition(polarPos.x, polarPos.y);
        ityLabel.setPosition(ityPos.x, ityPos.y);

        fader.restartRandom();
        glow.setColor((com.badlogic.gdx.graphics.Color) null);

        // One branch starts the ity label at angle 0 with positiveTween's range set to 180 or
        // -180; the other starts it at 180 or -180 under negativeTween.
        if (MathUtils.randomBoolean()) {
            currentTween = positiveTween;
            if (MathUtils.randomBoolean()) currentTween.setRange(180, 180);
            else currentTween.setRange(-180, -180);
            ityLabel.setRotation(0);
            plusButton.setCenter(plusPos.x, plusPos.y);
            minusButton.setCenter(minusPos.x, minusPos.y);
            flipped = true;
        } else {
            currentTween = negativeTween;
            if (MathUtils.randomBoolean()) ityLabel.setRotation(180);
            else ityLabel.setRotation(-180);
            plusButton.setCenter(minusPos.x, minusPos.y);
            minusButton.setCenter(plusPos.x, plusPos.y);
            flipped = false;
        }
        currentTween.setValue(ityLabel.getRotation());

        plusTween.restartRandom();
        minusTween.restartRandom();

        flashTween.moveToMin();

        plusButton.setScale(flashTween.getValue());
        minusButton.setScale(flashTween.getValue());
        flashTween.setInterpolation(GameConstants.overshootInterpolation);
        flashTween.setDurationRange(0.42f, 0.42f);
        flashTween.setValue(plusButton.getScaleX());
        flashTween.holdFor(0.4f, 0.4f);

        refresh();

        // Clears any arcs and sets needsPulse, so the first forward flash turn fires a fresh arc.
        LightningArc.deactivate();
        needsPulse = true;

        paused = false;
    }

    /**
     * Advances by one fixed targetFrameTime per call, whatever the real elapsed time, so the 0.6
     * second polar slide takes 0.6 / targetFrameTime calls.
     */
    public static void step() {
        float progress, percent;
        switch (polarLabel.state) {
            case 1:
                polarLabel.timer += GameConstants.targetFrameTime;
                if (polarLabel.timer < 0.6f) {
                    // For example, a timer of 0.3 gives progress 0.5. If swingOut returns NaN,
                    // percent falls back to 1, the end position.
                    progress = polarLabel.timer / 0.6f;
                    percent = Interpolation.swingOut.apply(progress);
                    if (Float.isNaN(percent)) {
                        percent = 1;
                    }
                    // percent 0 puts the label at polarOffsetX, its full width past the left edge;
                    // percent 1 puts it at polarPos.x.
                    polarLabel.setX(polarOffsetX + (polarPos.x - polarOffsetX) * percent);
                } else {
                    // Snaps the label to its exact end spot, because the last eased frame can fall
                    // short, and then starts the ity label's slide.
                    polarLabel.setX(polarPos.x);
                    ityLabel.timer = 0;
                    ityLabel.state = 1;
                    polarLabel.state = 5;
                }
                break;

            case 5:
                ityLabel.timer += GameConstants.targetFrameTime;
                if (ityLabel.timer < 0.45f) {
                    progress = ityLabel.timer / 0.45f;
                    percent = Interpolation.swingOut.apply(progress);
                    if (Float.isNaN(percent)) {
                        percent = 1;
                    }
                    // Uses the same easing to move from the right screen edge to ityPos.x over
                    // 0.45.
                    ityLabel.setX(ityOffsetX + (ityPos.x - ityOffsetX) * percent);
                } else {
                    ityLabel.setX(ityPos.x);

                    // The ity rotation and the button flash start only at this point.
                    currentTween.setPaused(false);
                    flashTween.setPaused(false);

                    // Clears any arcs and sets needsPulse, so the first forward flash turn fires
                    // an arc.
                    LightningArc.deactivate();
                    needsPulse = true;

                    // Setting -1 makes isDismissed() true and turns on arc updates here and arc
                    // drawing in draw().
                    ityLabel.state = polarLabel.state = -1;
                }
                break;

            case -1:
                LightningArc.updateAll();
                break;
        }

        // Every tween advances on every call, in any state, and refresh() then applies the new
        // values.
        glow.update();
        fader.update();
        currentTween.update();
        plusTween.update();
        minusTween.update();
        flashTween.update();
        refresh();
    }

    /**
     * Arcs are rendered only in state -1 and before the sprites; the sprites are drawn with
     * GameScreen.instance.batch, buttons first and labels last.
     */
    public static void draw() {
        if (polarLabel.state == -1) {
            LightningArc.renderAll();
        }

        plusButton.draw(GameScreen.instance.batch);
        minusButton.draw(GameScreen.instance.batch);
        polarLabel.draw(GameScreen.instance.batch);
        ityLabel.draw(GameScreen.instance.batch);
    }

    /**
     * Copies the current tween values onto the sprites; it runs after each step() update and after
     * show() and hide() reset the tweens.
     */
    private static void refresh() {
        float[] colorData;

        colorData = glow.getValues();
        // The fourth argument keeps polarLabel.getColor().a, so only the color comes from glow.
        polarLabel.setColor(colorData[0], colorData[1], colorData[2], polarLabel.getColor().a);
        polarLabel.setScale(fader.getValue(), 1f);

        // While the tween is paused, the angle set directly through setRotation stays in place.
        if (!currentTween.isPaused()) {
            ityLabel.setRotation(currentTween.getValue());
        }

        plusButton.setRotation(plusTween.getValue());
        minusButton.setRotation(minusTween.getValue());

        // While flashTween is paused, the button scale set in show() stays in place.
        if (!flashTween.isPaused()) {
            plusButton.setScale(flashTween.getValue());
            minusButton.setScale(flashTween.getValue());
        }
    }
}
