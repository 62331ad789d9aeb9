/*
 * Receives libGDX input, converts touch coordinates through ClipStack, keeps a Pointer record per
 * finger, and passes each event to an optional TouchRouter and then to the single current
 * InputListener. init() must run before any event arrives, because it creates the pointer list and
 * installs this processor. Touch events update the Pointer first, so the router and listener both
 * read the fresh position. update() and draw() drive each Pointer's touch marker once per frame.
 */
package com.weltavex.polarity.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.SoundManager;

public class InputManager implements InputProcessor {

    public static InputManager instance = new InputManager();
    /**
     * Only one listener is active at a time; each handler's init or register replaces it.
     */
    public InputListener listener;
    public Array<Pointer> pointers;
    /**
     * Package-private; TouchRouter.register() sets it and MenuTouchHandler.register() clears it.
     */
    TouchRouter keyHandler;

    private InputManager() {
    }

    public void init() {
        // Ordered array with room for ten pointers; slot 0 is added up front, so pointer 0 exists
        // before any touch.
        pointers = new Array<Pointer>(true, 10);
        pointers.add(new Pointer());
        Gdx.input.setInputProcessor(this);
    }

    @Override
    public boolean keyTyped(char character) {
        if (listener != null) {
            listener.onKeyTyped(character);
        }
        // Every callback returns false, which reports the event as not handled.
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        // The button sound plays for every key press, before the key is routed.
        SoundManager.button.play(0);
        if (keyHandler != null) {
            keyHandler.handleKey(keycode);
        }

        if (listener != null) {
            listener.onKeyDown(keycode);
        }
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        if (listener != null) {
            listener.onMouseMoved(screenX, screenY);
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // setScreenPoint leaves the converted point in the shared tmpVector, so both coordinates
        // are copied out at once, before another conversion can overwrite them.
        ClipStack.setScreenPoint(screenX, screenY);
        float x = ClipStack.tmpVector.x;
        float y = ClipStack.tmpVector.y;
        pointers.get(pointer).drag(x, y);
        if (listener != null) {
            listener.onTouchDragged((byte) pointer);
        }
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        ClipStack.setScreenPoint(screenX, screenY);
        float x = ClipStack.tmpVector.x;
        float y = ClipStack.tmpVector.y;
        // grow the list so this pointer index has an entry
        while (pointer >= pointers.size) {
            // For example, a first touch on pointer 2 with only slot 0 present adds two Pointers.
            pointers.add(new Pointer());
        }
        pointers.get(pointer).start(x, y);

        // The router sees the touch before the listener, so MainMenuPanel receives it ahead of
        // listeners that check hasPressed().
        if (keyHandler != null) {
            keyHandler.touchDown((byte) pointer);
        }

        if (listener != null) {
            listener.onTouchDown((byte) pointer);
        }
        return false;
    }

    public void update() {
        for (byte i = 0; i < pointers.size; i++) {
            pointers.get(i).update();
        }
    }

    @Override
    public boolean keyUp(int keycode) {
        if (listener != null) {
            listener.onKeyUp(keycode);
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        ClipStack.setScreenPoint(screenX, screenY);
        float x = ClipStack.tmpVector.x;
        float y = ClipStack.tmpVector.y;
        pointers.get(pointer).release(x, y);
        if (keyHandler != null) {
            keyHandler.touchUp((byte) pointer);
        }
        if (listener != null) {
            listener.onTouchUp((byte) pointer);
        }
        return false;
    }

    public void draw() {
        for (byte i = 0; i < pointers.size; i++) {
            pointers.get(i).draw();
        }
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (listener != null) {
            // Only the vertical amount is passed on, truncated toward zero, so 0.5 becomes 0 and
            // -1.5 becomes -1.
            listener.onScrolled((int) amountY);
        }
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // A cancelled touch is handled exactly like a release at the given point.
        return touchUp(screenX, screenY, pointer, button);
    }
}
