/*
 * Runs a bottom row of four magnet buttons that switch between a services panel and a settings
 * panel, cross-fading from the panel on show to a newly chosen one. Three references track the
 * panels: target is the panel back navigation returns to, current is the panel shown, and pending
 * is the panel fading in. Button releases go through updateSelection and back presses through
 * onBack. Both call transitionTo to start a fade, and update then advances phaseTime each frame
 * through phase 1 and phase 4 before committing pending as current. After input the buttons are
 * refreshed, and their listeners read the menu and panel states back through updateButton; reset
 * must run first because it builds the buttons.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.TouchRouter;
import com.weltavex.polarity.state.GameFlow;

/**
 * Extends GameUi, so the game can drive it like any other panel while it also hosts two panels of
 * its own.
 */
public class MainMenuPanel extends GameUi {
    /**
     * Single shared instance; the constructor is private and empty, so all setup happens in reset,
     * and buttons stays null until reset runs.
     */
    public static MainMenuPanel instance = new MainMenuPanel();
    /**
     * Menu state as set through setState: -1 hidden, 1 entering, 2 interactive, 4 refresh only;
     * touches and listener updates act only in 2.
     */
    private byte state;
    /**
     * When true, touchDown ignores touches, while touchUp and onBack only refresh the buttons
     * instead of acting.
     */
    private boolean inputLocked;
    /**
     * Fade phase: -1 idle, 1 before the cross-fade midpoint, 4 after it; update moves 1 to 4 once
     * phaseTime reaches 0.15.
     */
    private byte phase;
    /**
     * Fade progress from 0 up to 0.3; the cross-fade ratio is phaseTime / 0.3.
     */
    private float phaseTime;

    /**
     * Vertical centre of the button row, derived in reset from the button height and its offset.
     */
    public float centerY;

    private MagnetSprite cloudButton;
    private MagnetSprite shareButton;
    private MagnetSprite starButton;
    private MagnetSprite settingsButton;

    /**
     * Holds the four buttons in the order reset adds them; touch loops stop at the first button
     * that claims the event, so earlier buttons win overlaps.
     */
    private Array<MagnetBase> buttons;

    private GameUi target;
    private GameUi current;
    private GameUi pending;

    private MainMenuPanel() {

    }

    /**
     * Maps the menu state and a panel's state onto its button, so the button of the panel on show
     * or fading in gets state 2 and the others get 0.
     */
    private void updateButton(GameUi item, MagnetBase button) {
        if (state != 2) {
            button.setState((byte) -1, false);
        } else {
            // Panel state -1 means hidden, so the button drops to 0; states 1 and 3 are mid-fade,
            // where only the pending panel (fading in) earns 2; a shown panel (2) always gets 2.
            switch (item.getState()) {
                case -1:
                    button.setState((byte) 0, false);
                    break;
                case 1:
                case 3:
                    if (item == pending) {
                        button.setState((byte) 2, false);
                    } else {
                        button.setState((byte) 0, false);
                    }
                    break;
                case 2:
                    button.setState((byte) 2, false);
                    break;

            }
        }
    }

    /**
     * Reacts to a release of a panel button, picking a transition by fade phase: when idle it
     * toggles the panel, and during a fade it either reverses the running fade or drops the less
     * visible panel and resets the selected one in.
     */
    private void updateSelection(GameUi selected) {
        switch (phase) {
            case -1:
                // Idle case: a hidden selection is faded in at once, unless it is already current,
                // in which case it is simply set to shown.
                switch (selected.getState()) {
                    case -1:
                        if (selected == current) {
                            selected.setState((byte) 2);
                        } else {
                            transitionTo(selected, true, false, true);
                        }
                        break;
                    // Selected panel is already shown: if it is not current it is hidden and
                    // current is shown and made the target; if it is current, the menu heads back
                    // to target.
                    case 2:
                        if (selected != current) {
                            selected.setState((byte) -1);
                            if (target != current) {
                                target = current;
                            }
                            current.setState((byte) 2);
                        } else {
                            transitionTo(target, true, false, true);
                        }
                        break;
                }
                break;
            case 1:
                // Before the midpoint pending is under half alpha (phaseTime below 0.15 gives less
                // than 0.5), so the branches that restart a fade hide pending and keep current.
                if (selected == current) {
                    // Tapping the fading-out panel while it is the target reverses the fade:
                    // current and pending swap roles and the mirrored phaseTime in transitionTo
                    // keeps both alphas steady.
                    if (pending == target) {
                        current = target;
                        transitionTo(selected, false, false, false);
                    } else {
                        pending.setState((byte) -1);
                        transitionTo(target, true, false, false);
                    }
                } else if (selected == pending) {
                    if (current == target) {
                        current = selected;
                        transitionTo(target, false, false, false);
                    } else {
                        selected.setState((byte) -1);
                        transitionTo(target, true, false, false);
                    }
                } else {
                    pending.setState((byte) -1);
                    transitionTo(selected, true, false, false);
                }
                break;
            case 4:
                // Past the midpoint pending is the more visible panel, so the restarting branches
                // hide current and promote pending to current before the next fade.
                if (selected == current) {
                    if (pending == target) {
                        current = target;
                        transitionTo(selected, false, false, false);
                    } else {
                        selected.setState((byte) -1);
                        current = pending;
                        transitionTo(target, true, false, false);
                    }
                } else if (selected == pending) {
                    if (current == target) {
                        current = selected;
                        transitionTo(target, false, false, false);
                    } else {
                        current.setState((byte) -1);
                        current = selected;
                        transitionTo(target, true, false, false);
                    }
                } else {
                    current.setState((byte) -1);
                    current = pending;
                    transitionTo(selected, true, false, false);
                }
                break;
        }
    }


    /**
     * Rebuilds every button and clears the panel references, then lays out the row and ends hidden
     * with no fade running.
     */
    @Override
    public void reset() {
        target = null;
        current = null;
        pending = null;
        cloudButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("cloud"),
                new MagnetBase.Listener() {
                    @Override
                    public boolean canActivate() {
                        // Each of the four listeners returns false here; releases and changes
                        // route to updateSelection and updateButton for the matching panel.
                        return false;
                    }

                    @Override
                    public void onRelease() {
                        updateSelection(ServicesScreen.INSTANCE);
                    }

                    @Override
                    public void onChanged() {
                        updateButton(ServicesScreen.INSTANCE, cloudButton);
                    }
                });
        cloudButton.setPlusColor(colorMint);
        cloudButton.setDoubleColor(colorMint);
        cloudButton.setZeroColor(colorLime);
        cloudButton.setPositionDouble(1.4f);
        cloudButton.setPositionZero(1);
        shareButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("share"),
                new MagnetBase.Listener() {
                    @Override
                    public boolean canActivate() {
                        return false;
                    }

                    @Override
                    public void onRelease() {
                        // Starts the screenshot overlay with the label of the panel shown now.
                        ScreenshotOverlay.start(current.getLabel());
                    }

                    @Override
                    public void onChanged() {
                        // Share and star follow no panel, so they are simply 0 while the menu is
                        // interactive and -1 otherwise.
                        if (state != 2) {
                            shareButton.setState((byte) -1, false);
                        } else {
                            shareButton.setState((byte) 0, false);
                        }
                    }
                });
        shareButton.setPlusColor(colorPink);
        shareButton.setZeroColor(colorRose);
        shareButton.setPositionDouble(1.4f);
        shareButton.setPositionZero(1);
        starButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("starfull"),
                new MagnetBase.Listener() {
                    @Override
                    public boolean canActivate() {
                        return false;
                    }

                    @Override
                    public void onRelease() {
                    }

                    @Override
                    public void onChanged() {
                        if (state != 2) {
                            starButton.setState((byte) -1, false);
                        } else {
                            starButton.setState((byte) 0, false);
                        }
                    }
                });
        starButton.setPlusColor(colorPeach);
        starButton.setZeroColor(colorGold);
        starButton.setPositionDouble(1.4f);
        starButton.setPositionZero(1);
        settingsButton = new MagnetSprite(SoundManager.menuAtlas.createSprite("settings"),
                new MagnetBase.Listener() {
                    @Override
                    public boolean canActivate() {
                        return false;
                    }

                    @Override
                    public void onRelease() {
                        updateSelection(SettingsScreen.INSTANCE);
                    }

                    @Override
                    public void onChanged() {
                        updateButton(SettingsScreen.INSTANCE, settingsButton);
                    }
                });
        settingsButton.setPlusColor(colorSky);
        settingsButton.setDoubleColor(colorSky);
        settingsButton.setZeroColor(colorAqua);
        settingsButton.setPositionDouble(1.4f);
        settingsButton.setPositionZero(1);
        buttons = new Array<MagnetBase>(false, 4);
        buttons.add(cloudButton);
        buttons.add(shareButton);
        buttons.add(starButton);
        buttons.add(settingsButton);
        // Splits the screen width evenly; with four buttons each gets a quarter.
        float width = GameConstants.screenWidth / (float) buttons.size;
        // Worked values: size = 1.22 * 1.25 = 1.525, bounds = 0.33 + 0.625 = 0.955, so centerY =
        // 0.7625 + 0.955 = 1.7175.
        float size = 1.22f * 1.25f;
        float bounds = 0.33f + 1.25f / 2.0f;
        centerY = size / 2 + bounds;

        // The sprite is drawn at 1.25 square, while setSize below gives each button width by
        // 1.525.
        cloudButton.setVisualSize(1.25f, 1.25f);
        shareButton.setVisualSize(1.25f, 1.25f);
        starButton.setVisualSize(1.25f, 1.25f);
        settingsButton.setVisualSize(1.25f, 1.25f);

        cloudButton.setSize(width, size);
        shareButton.setSize(width, size);
        starButton.setSize(width, size);
        settingsButton.setSize(width, size);

        GameUi.distributeButtons(0, GameConstants.halfWidth,
                GameConstants.screenWidth, buttons);

        cloudButton.setOffsetY(bounds, 7.5f);
        shareButton.setOffsetY(bounds, 7.5f);
        starButton.setOffsetY(bounds, 7.5f);
        settingsButton.setOffsetY(bounds, 7.5f);
        cloudButton.setBoundsCenterX(GameConstants.halfWidth);
        cloudButton.setBoundsCenterY(7.5f);
        shareButton.setBoundsCenterX(GameConstants.halfWidth);
        shareButton.setBoundsCenterY(7.5f);
        starButton.setBoundsCenterX(GameConstants.halfWidth);
        starButton.setBoundsCenterY(7.5f);
        settingsButton.setBoundsCenterX(GameConstants.halfWidth);
        settingsButton.setBoundsCenterY(7.5f);
        // Ends hidden (-1) and idle (-1), so setState(1) or setState(2) is needed before the menu
        // draws or takes input.
        inputLocked = false;
        state = -1;
        phase = -1;
        phaseTime = 0;
    }

    @Override
    public void setState(byte newState) {
        state = newState;
        switch (state) {
            case -1:
                // Hidden: alpha 0 also scales particles to 1 through setAlpha, each button is
                // hidden, and particles resume.
                setAlpha(0);
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).setState((byte) -1, true);
                }
                GameFlow.current.particles.onResume();
                break;
            // Entering: both panels are hidden, particles paused and the fade reset; current
            // restarts as target, or null when there is none, and pending is cleared.
            case 1:
                // set menu to inactive
                ServicesScreen.INSTANCE.setState((byte) -1);
                SettingsScreen.INSTANCE.setState((byte) -1);
                GameFlow.current.particles.onPause();
                phase = -1;
                phaseTime = 0;
                if (target == null) {
                    current = null;
                } else {
                    current = target;
                }
                pending = null;
                setAlpha(0);
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
                inputLocked = false;
                break;
            // Interactive: full alpha, row placed at x halfWidth and y 7.5, touch routing
            // registered, and each button refreshed so its listener reapplies the state mapping.
            case 2:
                phase = -1;
                phaseTime = 0;
                setAlpha(1);
                setCenterX(GameConstants.halfWidth);
                setCenterY(7.5f);
                TouchRouter.instance.register();
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
                inputLocked = false;
                break;
            // State 4 changes nothing else; it only refreshes the buttons.
            case 4:
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
                break;
        }
    }

    @Override
    public void setCenterX(float x) {
        // Passes the same x to each button's setX.
        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).setX(x);
        }
    }

    @Override
    public void touchDown(float x, float y, byte id) {
        // Only while interactive and unlocked; the first button that accepts the touch stops the
        // search.
        if (state == 2 && !inputLocked) {
            for (byte i = 0; i < buttons.size; i++) {
                if (buttons.get(i).touchDown(x, y, id)) {
                    break;
                }
            }
        }
    }

    /**
     * Does nothing while the menu is hidden. The screen passed in is not drawn.
     */
    public void drawExcept(GameUi except) {
        if (state == -1) {
            return;
        }
        if (current != null && current != except) {
            current.draw();
        }
        if (pending != null && pending != except) {
            pending.draw();
        }
        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).draw();
        }
    }

    /**
     * Sets the panel back navigation returns to; with makeCurrent the shown panel is hidden and
     * replaced by target at once, with no fade, and pending is left as it is.
     */
    public void setTarget(GameUi newTarget, boolean makeCurrent) {
        target = newTarget;
        if (makeCurrent) {
            if (current != null) {
                current.setState((byte) -1);
            }
            current = target;
        }
    }

    /**
     * Starts a cross-fade from current to item, which becomes pending; current must be non-null
     * because it is always set to 3. With reset the item is forced through -1 to 1; otherwise an
     * item in 1 to 4 or 10 goes to 3 and any other to 1. modifyTarget makes item the target only
     * if it reports itself visible.
     */
    public void transitionTo(GameUi item, boolean reset, boolean modifyTarget, boolean instant) {
        InputManager.instance.listener = null;

        if (reset) {
            item.setState((byte) -1);
            item.setState((byte) 1);
        } else {
            switch (item.getState()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                    item.setState((byte) 3);
                    break;
                default:
                    item.setState((byte) 1);
                    break;
            }
        }
        if (modifyTarget && item.isVisible()) {
            target = item;
        }
        pending = item;
        current.setState((byte) 3);
        // instant restarts at 0; otherwise time is mirrored so a reversed fade keeps its alphas:
        // at 0.1 the old pending shows 0.333; after the swap phaseTime is 0.2, the new pending
        // (old current) shows 0.667 and the new current keeps 0.333.
        if (instant) {
            phaseTime = 0;
        } else {
            phaseTime = 0.3f - phaseTime;
        }
        inputLocked = false;
        // Always restarts in phase 1, even when mirrored time is already past 0.15; the next
        // update then moves it to 4.
        phase = 1;
    }

    public void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    @Override
    public void update() {
        if (state == -1) {
            return;
        }

        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).update();
        }
        if (current != null) {
            current.update();
        }

        switch (phase) {
            case 1:
                pending.update();
                // phaseTime grows by a fixed per-frame step, so the 0.3 fade is counted in frames
                // of targetFrameTime rather than measured time.
                phaseTime += GameConstants.targetFrameTime;
                if (phaseTime >= 0.15f) {
                    phase = 4;
                }
                break;
            case 4:
                pending.update();
                phaseTime += GameConstants.targetFrameTime;
                // The fade is complete, so pending becomes the shown panel. The early return skips
                // the fading below so the new current is not faded by a stale ratio.
                if (phaseTime >= 0.3f) {
                    current.setState((byte) -1);
                    current = pending;
                    current.setState((byte) 2);
                    pending = null;
                    phase = -1;
                    return;
                }
                break;
            // Idle: no fade to apply, so the alphas left by the last commit stay.
            default:
                return;
        }
        // cross-fade the current panel out and the pending one in
        float position = com.badlogic.gdx.math.Interpolation.linear.apply(phaseTime / 0.3f);
        current.setAlpha(1.0f - position);
        pending.setAlpha(position);
    }

    @Override
    public void setAlpha(float alpha) {
        if (alpha > 1) {
            alpha = 1;
        } else if (alpha < 0) {
            alpha = 0;
        }
        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).setAlpha(alpha);
        }
        GameFlow.current.particles.onScale(1 - alpha);
    }

    @Override
    public void touchUp(float x, float y, byte id) {
        if (state == 2) {
            if (!inputLocked) {
                for (byte i = 0; i < buttons.size; i++) {
                    if (buttons.get(i).touchUp(x, y, id)) {
                        break;
                    }
                }

                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
            } else {
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
            }
        }
    }

    @Override
    public byte getState() {
        return state;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * In this class it is called only from setState(2), with y 7.5, and passes y to each button's
     * setY.
     */
    public void setCenterY(float y) {
        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).setY(y);
        }
    }

    /**
     * Hides both panels; with no target the whole menu is hidden, otherwise only the panel
     * references are dropped and the menu keeps its own state.
     */
    public void cancel() {
        ServicesScreen.INSTANCE.setState((byte) -1);
        SettingsScreen.INSTANCE.setState((byte) -1);

        if (target == null) {
            setState((byte) -1);
        } else {
            if (pending != null) {
                pending.setState((byte) -1);
                pending = null;
            }
            if (current != null) {
                current.setState((byte) -1);
                current = null;
            }
            target.setState((byte) -1);
        }
    }

    /**
     * Shows target at once with no fade by stepping it through 1 to 2, then makes the menu
     * interactive; target must be non-null.
     */
    public void activateTarget() {
        current = target;
        current.setState((byte) 1);
        current.setState((byte) 2);
        GameFlow.current.particles.onResume();
        GameFlow.current.particles.onPause();
        setState((byte) 2);
    }

    @Override
    public void onBack() {
        if (state == 2) {
            if (inputLocked) {
                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
            } else {
                switch (phase) {
                    case -1:
                        if (current == target) {
                            current.onBack();
                        } else {
                            PanelFrame.hide(false);
                            transitionTo(target, true, false, true);
                        }
                        break;
                    case 1:
                        if (target == current) {
                            current = pending;
                            transitionTo(target, false, false, false);
                        } else {
                            if (target != pending) {
                                pending.setState((byte) -1);
                                transitionTo(target, true, false, true);
                            }
                        }
                        break;
                    case 4:
                        if (target == current) {
                            current = pending;
                            transitionTo(target, false, false, false);
                        } else {
                            if (target != pending) {
                                current.setState((byte) -1);
                                current = pending;
                                transitionTo(target, true, false, true);
                            }
                        }
                        break;
                    default:
                        break;
                }

                for (byte i = 0; i < buttons.size; i++) {
                    buttons.get(i).notifyChanged();
                }
            }
        }
    }

    @Override
    public void draw() {
        if (state == -1) {
            return;
        }
        if (current != null) {
            current.draw();
        }
        if (pending != null) {
            pending.draw();
        }
        for (byte i = 0; i < buttons.size; i++) {
            buttons.get(i).draw();
        }
    }

    /**
     * True when the menu is interactive and some button is in state 1.
     */
    public boolean hasPressed() {
        if (state == 2) {
            for (byte i = 0; i < buttons.size; i++) {
                if (buttons.get(i).getState() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the three references without changing any panel's state, so transitionTo needs current
     * set again first, for example through setTarget with makeCurrent or activateTarget.
     */
    public void clearSelection() {
        target = null;
        current = null;
        pending = null;
    }

    /**
     * True from a transitionTo call until update() commits the pending panel.
     */
    public boolean isTransitioning() {
        return phase != -1;
    }
}
