/*
 * Callbacks that InputManager forwards input to; touches name a byte index into
 * InputManager.pointers, and scrolls arrive as whole steps.
 */
package com.weltavex.polarity.input;

public interface InputListener {
    void onTouchDown(byte pointer);

    void onKeyTyped(char character);

    void onKeyDown(int keycode);

    void onMouseMoved(int x, int y);

    void onTouchUp(byte pointer);

    void onKeyUp(int keycode);

    void onTouchDragged(byte pointer);

    void onScrolled(int amount);
}
