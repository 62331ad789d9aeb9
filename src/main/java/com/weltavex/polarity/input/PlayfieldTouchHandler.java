/*
 * Passes play-screen touches to magnet.GameScreen while MainMenuPanel reports no press. Down and
 * up events carry the pointer's last position, while drags pass only the index. In state 10 a
 * release from selectedPointer ends the drag through finishDrag() instead of being reported as a
 * touch-up.
 */
package com.weltavex.polarity.input;

import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.magnet.GameScreen;

/**
 * Routes touches to GameScreen. Everything is ignored while MainMenuPanel reports a press.
 */
public class PlayfieldTouchHandler implements InputListener {
    public static PlayfieldTouchHandler instance = new PlayfieldTouchHandler();
    /**
     * -1 means no pointer owns the drag; in this class only init() and a matching state-10 release
     * write it, and both set it to -1.
     */
    public byte selectedPointer;

    private PlayfieldTouchHandler() {
    }

    public void init() {
        selectedPointer = -1;
        InputManager.instance.listener = this;
    }

    @Override
    public void onTouchDown(byte pointer) {
        if (!MainMenuPanel.instance.hasPressed()) {
            float x = InputManager.instance.pointers.get(pointer).lastX;
            float y = InputManager.instance.pointers.get(pointer).lastY;
            GameScreen.instance.touchDown(x, y, pointer);
        }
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
        if (!MainMenuPanel.instance.hasPressed()) {
            // In state 10, releases from other pointers are dropped without any call.
            if (GameScreen.instance.getState() == 10) {
                if (selectedPointer == pointer) {
                    selectedPointer = -1;
                    GameScreen.instance.finishDrag();
                }
            } else {
                float x = InputManager.instance.pointers.get(pointer).lastX;
                float y = InputManager.instance.pointers.get(pointer).lastY;
                // Outside state 10 every release reaches GameScreen, including one that ends a
                // drag.
                GameScreen.instance.touchUp(x, y, pointer);
            }
        }
    }

    @Override
    public void onKeyUp(int keycode) {

    }

    @Override
    public void onTouchDragged(byte pointer) {
        // Drags are also ignored while any GameScreen element is pressed.
        if (!MainMenuPanel.instance.hasPressed() && !GameScreen.instance.isAnyPressed()) {
            GameScreen.instance.drag(pointer);
        }
    }

    @Override
    public void onScrolled(int amount) {

    }
}
