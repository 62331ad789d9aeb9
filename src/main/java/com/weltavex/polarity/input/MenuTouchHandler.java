/*
 * Handles level-select input. Touches away from a pole base go to GameWorld as presses, drags and
 * releases, while a swipe that starts on a pole base, or a back key, picks a level through
 * GameScreen.showLevel. register() makes this the listener and removes the TouchRouter. Presses
 * call Tutorial.completeStep(true) and PumpingGame.finish(true); level changes first call both
 * with false.
 */
package com.weltavex.polarity.input;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.PumpingGame;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.Tutorial;

public class MenuTouchHandler implements InputListener {
    public static MenuTouchHandler instance = new MenuTouchHandler();

    private MenuTouchHandler() {
    }

    public void register() {
        InputManager.instance.listener = this;
        // With keyHandler cleared, touches and keys reach only this listener.
        InputManager.instance.keyHandler = null;
    }


    @Override
    public void onTouchDown(byte pointer) {
        // Pointer.start fixed onButton at touch-down, from whether the touch y was near either
        // pole base.
        if (!InputManager.instance.pointers.get(pointer).onButton) {
            float x = InputManager.instance.pointers.get(pointer).lastX;
            float y = InputManager.instance.pointers.get(pointer).lastY;
            GameWorld.INSTANCE.onPress(x, y, pointer);
            Tutorial.completeStep(true);
            PumpingGame.finish(true);
        }
    }

    @Override
    public void onKeyTyped(char character) {

    }

    @Override
    public void onKeyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.MENU:
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
                Tutorial.completeStep(false);
                PumpingGame.finish(false);
                // MathUtils.random(1, 4) includes both ends, so any of the four levels may be
                // chosen.
                GameScreen.instance.showLevel((byte) MathUtils.random(1, 4));
                break;
        }
    }

    @Override
    public void onMouseMoved(int x, int y) {

    }

    @Override
    public void onTouchUp(byte pointer) {
        float x = InputManager.instance.pointers.get(pointer).lastX;
        float y = InputManager.instance.pointers.get(pointer).lastY;
        boolean moved = InputManager.instance.pointers.get(pointer).moved;
        boolean onButton = InputManager.instance.pointers.get(pointer).onButton;
        // Every release is passed on, and moved and onButton let GameWorld tell a tap from the end
        // of a drag or a base swipe.
        GameWorld.INSTANCE.onTouch(x, y, moved, onButton, pointer);
    }

    @Override
    public void onKeyUp(int keycode) {

    }

    @Override
    public void onTouchDragged(byte pointer) {
        if (InputManager.instance.pointers.get(pointer).onButton) {
            // Nothing happens until the finger has travelled 0.2 from its start; after that, every
            // further drag event calls showLevel again.
            if (InputManager.instance.pointers.get(pointer).moved) {
                Tutorial.completeStep(false);
                PumpingGame.finish(false);

                float x = InputManager.instance.pointers.get(pointer).totalX;
                float y = InputManager.instance.pointers.get(pointer).totalY;

                // the dominant swipe axis and its sign pick the level
                if (Math.abs(y) >= Math.abs(x)) {
                    // Ties go to the vertical axis. Totals of (0.3, -0.5) give |y| >= |x| with y <
                    // 0, so level 1, while (-0.6, 0.2) give level 4.
                    if (y < 0) {
                        GameScreen.instance.showLevel((byte) 1);
                    } else {
                        GameScreen.instance.showLevel((byte) 2);
                    }
                } else {
                    if (x < 0) {
                        GameScreen.instance.showLevel((byte) 4);
                    } else {
                        GameScreen.instance.showLevel((byte) 3);
                    }
                }
            }
        } else {
            float x = InputManager.instance.pointers.get(pointer).lastX;
            float y = InputManager.instance.pointers.get(pointer).lastY;
            float vx = InputManager.instance.pointers.get(pointer).velocityX;
            float vy = InputManager.instance.pointers.get(pointer).velocityY;
            // Off a base, the drag goes to GameWorld with the current position and the velocity
            // measured in Pointer.drag.
            GameWorld.INSTANCE.onDrag(x, y, vx, vy, pointer);
        }
    }

    @Override
    public void onScrolled(int amount) {

    }
}
