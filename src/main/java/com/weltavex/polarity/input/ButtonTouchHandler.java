/*
 * Forwards touch-down and touch-up positions to SettingsScreen while MainMenuPanel reports no
 * press; init() makes this the InputManager listener, and keys, drags, mouse moves and scrolls are
 * ignored.
 */
package com.weltavex.polarity.input;

import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.SettingsScreen;

public class ButtonTouchHandler implements InputListener{
    public static ButtonTouchHandler instance = new ButtonTouchHandler();
    private ButtonTouchHandler() {
    }

    public void init() {
        InputManager.instance.listener = this;
    }

    @Override
    public void onTouchDown(byte pointer) {
        // A press held by the main menu panel keeps this touch from reaching the settings screen.
        if(!MainMenuPanel.instance.hasPressed()) {
            float x = InputManager.instance.pointers.get(pointer).lastX;
            float y = InputManager.instance.pointers.get(pointer).lastY;
            SettingsScreen.INSTANCE.touchDown(x, y, pointer);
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
        // The release is checked on its own, so a panel press that begins after touch-down also
        // blocks the matching touch-up.
        if(!MainMenuPanel.instance.hasPressed()) {
            float x = InputManager.instance.pointers.get(pointer).lastX;
            float y = InputManager.instance.pointers.get(pointer).lastY;
            SettingsScreen.INSTANCE.touchUp(x, y, pointer);
        }
    }

    @Override
    public void onKeyUp(int keycode) {

    }

    @Override
    public void onTouchDragged(byte pointer) {

    }

    @Override
    public void onScrolled(int amount) {

    }
}
