/*
 * Sends touches to MainMenuPanel, and handles keys while the panel is in state 2. Once register()
 * has installed it, InputManager calls it before the active listener.
 */
package com.weltavex.polarity.input;

import com.badlogic.gdx.Input;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;

public class TouchRouter {
    public static TouchRouter instance = new TouchRouter();

    private TouchRouter() {
    }

    public void register() {
        InputManager.instance.keyHandler = this;
    }

    void touchDown(byte pointer) {

        // Every touch first calls PanelFrame.hide(false), before the panel sees it.
        PanelFrame.hide(false);
        float x = InputManager.instance.pointers.get(pointer).lastX;
        float y = InputManager.instance.pointers.get(pointer).lastY;

        MainMenuPanel.instance.touchDown(x, y, pointer);
    }

    void handleKey(int keycode) {
        // In other panel states keys are ignored here, but they still reach the listener.
        if (MainMenuPanel.instance.getState() == 2) {
            switch (keycode) {
                case Input.Keys.MENU:
                case Input.Keys.BACK:
                case Input.Keys.ESCAPE:
                    MainMenuPanel.instance.onBack();
                    break;
                default:
                    // Any other key calls PanelFrame.hide(false), just as a touch does.
                    PanelFrame.hide(false);
            }
        }
    }

    void touchUp(byte pointer) {

        float x = InputManager.instance.pointers.get(pointer).lastX;
        float y = InputManager.instance.pointers.get(pointer).lastY;
        MainMenuPanel.instance.touchUp(x, y, pointer);
    }
}
