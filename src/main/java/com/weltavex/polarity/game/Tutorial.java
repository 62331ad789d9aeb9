/*
 * Shows a one-time tutorial panel through PanelFrame: a dialog label, two wobbling arrows and a
 * tap hint. start reads the saved flag and builds these objects only when the tutorial is not
 * finished. tryBegin then opens the frame at flow stage 2, clears game input and scales the game
 * out. tutorialState moves from INITIALIZED, to ACTIVE when the frame starts showing, to DISMISSED
 * through onShowEnd or completeStep, and to INACTIVE through onHideEnd or stop. update drives the
 * tweens and the tap hint while the state is not INACTIVE.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.MenuTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.tween.FloatTween;

public class Tutorial {
    /**
     * This class never assigns it. start, tryBegin and onHideEnd read it.
     */
    public static boolean finished;

    private static Sprite topArrow, bottomArrow;
    private static FloatTween topArrowWobble, bottomArrowWobble;
    private static FloatTween topArrowRotation, bottomArrowRotation;
    private static com.badlogic.gdx.math.Vector2 tmpVector;
    private static PanelFrame.FrameTarget frameTarget;
    private static Label dialog;
    private static TapHint tapHint;
    private static final byte
            STATE_INACTIVE = -1,
            STATE_INITIALIZED = 1,
            STATE_ACTIVE = 2,
            STATE_DISMISSED = 4;
    /**
     * update, stop and completeStep act only in the states they check, so calls made outside those
     * states are ignored.
     */
    private static byte tutorialState;

    /**
     * Loads the saved flag before anything checks finished. Everything below is built only while
     * finished is false, and tryBegin and update rely on those objects.
     */
    public static void start() {
        GamePrefs.loadFlag();

        // Set even when finished is true, so update and stop do nothing when the objects were
        // never built.
        tutorialState = STATE_INACTIVE;
        if (!finished) {
            topArrow = SoundManager.menuAtlas.createSprite("arrow2");
            bottomArrow = SoundManager.menuAtlas.createSprite("arrow2");

            // Flipping both axes turns the bottom arrow half a turn, so it points the opposite way
            // from the top one.
            bottomArrow.setFlip(true, true);
            topArrow.setSize(2.3f, 2.3f);
            bottomArrow.setSize(2.3f, 2.3f);

            topArrow.setOriginCenter();
            bottomArrow.setOriginCenter();

            // Each arrow is 2.3 tall. The top centre sits 13.85 minus 1.38, about 12.47, and the
            // bottom centre sits 1.38 plus 1.15, about 2.53.
            topArrow.setCenter(GameConstants.halfWidth, 13.85f - 0.6f*2.3f);
            bottomArrow.setCenter(GameConstants.halfWidth, 2.3f*0.6f + 1.15f);

            tapHint = new TapHint(-1f);
            tmpVector = new com.badlogic.gdx.math.Vector2();
            // Each arrow has its own scale tween and rotation tween, which syncArrows copies onto
            // the sprites.
            topArrowWobble = new FloatTween(Interpolation.sine, 1.2f, 2f, false, .95f, 1.05f);
            bottomArrowWobble = new FloatTween(Interpolation.sine, 1.2f, 2f, false, .95f, 1.05f);
            topArrowRotation = new FloatTween(Interpolation.sine, 1.2f, 2f, false, -5f, 5f);
            bottomArrowRotation = new FloatTween(Interpolation.sine, 1.2f, 2f, false, -5f, 5f);

            dialog = new Label(new LocalText("tutorial_std"), "", Label.generalFont, 1);
            dialog.setDensityScaled(.5f, true);
            dialog.setCenterX(GameConstants.halfWidth);

            // The frame's setBottom moves the dialog vertically, and its setAlpha fades the
            // dialog and both arrows together with one value.
            frameTarget = new PanelFrame.FrameTarget() {
                @Override
                public float getWidth() {
                    return dialog.getWidth();
                }

                @Override
                public void setBottom(float value) {
                    dialog.setY(value);
                }

                @Override
                public float getHeight() {
                    return dialog.getHeight();
                }

                @Override
                public void setAlpha(float value) {
                    dialog.setAlpha(value);
                    topArrow.setAlpha(value);
                    bottomArrow.setAlpha(value);
                }

                @Override
                public float getMinOpenY() {
                    return 7.5f;
                }

                @Override
                public float getDuration() {
                    return 60f;
                }

                // The frame calls draw, so the dialog, arrows and tap hint are only
                // drawn while this frame is shown.
                @Override
                public void draw() {
                    dialog.draw();
                    topArrow.draw(GameScreen.instance.batch);
                    bottomArrow.draw(GameScreen.instance.batch);
                    tapHint.draw();
                }

                @Override
                public void onShowStart() {
                    // Registers the menu touch handler again, since tryBegin cleared the game's
                    // input listener.
                    MenuTouchHandler.instance.register();
                    tutorialState = STATE_ACTIVE;
                }

                @Override
                public void onShowEnd() {
                    // onShowEnd and completeStep both mark the tutorial finished and set
                    // DISMISSED.
                    GamePrefs.markTutorialFinished();
                    tutorialState = STATE_DISMISSED;
                }

                @Override
                public void onHideEnd() {
                    // The game is scaled back in only if finished is set by the time the hide ends.
                    if (finished) {
                        // beginScaleIn(0, .5) in tryBegin shrank the game, and this brings it back
                        // to full scale.
                        GameScreen.instance.beginScaleIn(1f, .2f);
                    }
                    tapHint.stop(false);
                    tutorialState = STATE_INACTIVE;
                }
            };
        }
    }

    public static void completeStep(boolean showNext) {
        // Acts only while ACTIVE, so a call before the frame starts showing, or after dismissal,
        // is ignored. The saved flag is set only when showNext is true.
        if (tutorialState == STATE_ACTIVE) {
            PanelFrame.hide(showNext);
            if (showNext) {
                GamePrefs.markTutorialFinished();
            }
            tutorialState = STATE_DISMISSED;
        }
    }

    /**
     * Starts only if the tutorial is not finished and the flow is at stage 2. It needs start() to
     * have run with finished false, or frameTarget and tmpVector are null.
     */
    public static boolean tryBegin() {
        if (!finished && GameFlow.getStage() == 2) {
            PanelFrame.show(frameTarget);

            // The hint starts at y -7.5, below the screen, and update then keeps moving it to the
            // dialog's bottom edge.
            tmpVector.x = GameConstants.halfWidth;
            tmpVector.y = -7.5f;
            tapHint.start(tmpVector, 20, false, 0, 2, 9999999, .45f, false, false);

            topArrowWobble.restartRandom();
            bottomArrowWobble.restartRandom();
            topArrowRotation.restartRandom();
            bottomArrowRotation.restartRandom();

            syncArrows();

            // Clearing the listener stops game input while the tutorial is up, and the menu touch
            // handler is registered later.
            InputManager.instance.listener = null;
            GameScreen.instance.beginScaleIn(0f, .5f);

            tutorialState = STATE_INITIALIZED;
            return true;
        } else {
            tutorialState = STATE_INACTIVE;
            return false;
        }
    }

    public static void stop() {
        if (tutorialState != STATE_INACTIVE) {
            // Registers the menu touch handler because tryBegin cleared the input listener.
            PanelFrame.dismiss(false);
            MenuTouchHandler.instance.register();

            tutorialState = STATE_INACTIVE;
        }
    }

    public static void update() {
        if (tutorialState != STATE_INACTIVE) {
            // Keeps the tap hint horizontally centred and pinned to the dialog's bottom
            // edge while it moves.
            tmpVector.x = GameConstants.halfWidth;
            tmpVector.y = dialog.getBottom();
            tapHint.update(tmpVector);

            topArrowWobble.update();
            bottomArrowWobble.update();
            topArrowRotation.update();
            bottomArrowRotation.update();

            // Runs after the tweens update, so the arrows use this frame's values.
            syncArrows();
        }
    }

    /**
     * Also called from tryBegin, so the arrows show the restarted tween values before the first
     * update.
     */
    private static void syncArrows() {
        topArrow.setScale(topArrowWobble.getValue());
        topArrow.setRotation(topArrowRotation.getValue());

        bottomArrow.setScale(bottomArrowWobble.getValue());
        bottomArrow.setRotation(bottomArrowRotation.getValue());
    }
}
