/*
 * Turns one-finger drags into PlayState drag calls and snaps on release, but only while
 * MainMenuPanel reports no press. init() makes this the InputManager listener and clears the held
 * pointer. onTouchDragged claims the first dragging pointer in selectedPointer, and onTouchUp
 * releases it, calling PlayState.snapToSide() only in state 10. All other events are ignored.
 */
package com.weltavex.polarity.input;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PlayState;

public class ActionTouchHandler implements InputListener {
    public static ActionTouchHandler instance = new ActionTouchHandler();
    /**
     * Index of the pointer that owns the drag, or -1 when none; the first drag sets it and that
     * pointer's release clears it.
     */
    private byte selectedPointer;

    private ActionTouchHandler() {
    }

    public void init() {
        // Clears any claim left from an earlier screen so the next drag can take ownership.
        selectedPointer = -1;
        InputManager.instance.listener = this;
    }

    @Override
    public void onTouchDown(byte pointer) {

    }

    @Override
    public void onKeyTyped(char character) {

    }

    @Override
    public void onKeyDown(int keycode) {

    }

    @Override
    public void onMouseMoved(int x, int y) {

    }

    @Override
    public void onTouchUp(byte pointer) {
        // Only a release in state 10 with no panel press snaps; in every other case the claim is
        // still dropped so a later drag can claim again.
        if (PlayState.instance.getState() == 10 && !MainMenuPanel.instance.hasPressed()) {
            if (selectedPointer == pointer) {
                selectedPointer = -1;
                PlayState.instance.snapToSide();
            }
        } else if (selectedPointer == pointer) {
            selectedPointer = -1;
        }
    }

    @Override
    public void onKeyUp(int keycode) {

    }

    @Override
    public void onTouchDragged(byte pointer) {
        if (!MainMenuPanel.instance.hasPressed()) {
            if (PlayState.instance.getState() == 2 ||
                    PlayState.instance.getState() == 10) {
                // only the first dragging pointer controls the drag
                if (selectedPointer == -1) {
                    selectedPointer = pointer;
                }
                if (selectedPointer == pointer) {
                    float startX = InputManager.instance.pointers.get(pointer).startX;
                    float x = InputManager.instance.pointers.get(pointer).lastX;
                    float dx = InputManager.instance.pointers.get(pointer).deltaX;
                    // In state 2 a drag starts only once the horizontal travel from touch-down
                    // reaches relativeScale in either direction, so a totalX of -relativeScale
                    // passes; in state 10 every move is forwarded.
                    if (PlayState.instance.getState() == 2) {
                        if (Math.abs(InputManager.instance.pointers.get(pointer).totalX) >= GameConstants.relativeScale) {
                            PlayState.instance.beginDrag(startX, x, dx);
                        }
                    } else {
                        PlayState.instance.beginDrag(startX, x, dx);
                    }
                }
            }
        }
    }

    @Override
    public void onScrolled(int amount) {

    }
}
