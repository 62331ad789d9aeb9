/*
 * Tracks one finger from touch-down to release: start and last position, last step, total travel,
 * a velocity, a moved flag, whether it began near a pole base, and a touch-marker sprite that
 * fades in and out. InputManager calls start, drag and release from input events, and update and
 * draw each frame. timer links the two sides by counting time since start or the last drag, so
 * that drag can turn a step into a velocity.
 */
package com.weltavex.polarity.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.game.GameWorld;

public class Pointer {
    public boolean moved;
    public boolean onButton;
    public float startX, startY;
    public float lastX, lastY;
    public float deltaX, deltaY;
    public float totalX, totalY;
    public float velocityX, velocityY;
    /**
     * 0 hidden, 1 fading in, 2 fading out.
     */
    private byte state;
    /**
     * Built from SoundManager.menuAtlas when the Pointer is created, so the atlas must be loaded
     * before InputManager.init().
     */
    private Sprite sprite = SoundManager.menuAtlas.createSprite("touch");
    /**
     * Time since start or the last drag; it is -1 while released.
     */
    private float timer;

    Pointer() {
        // The marker side is pixelsPerCm divided by the screen height, times 15.
        float size = (GameConstants.pixelsPerCm / Gdx.graphics.getHeight()) * 15;
        sprite.setSize(size, size);
        sprite.setOriginCenter();
        timer = -1f;
    }

    public void update() {
        // After release the timer is -1 and fails this test, so it stays frozen until the next
        // start sets it to 0.
        if (timer >= -.5f)
            timer += GameConstants.targetFrameTime;
        if (state != 0) {
            float alpha = sprite.getColor().a;
            // With a frame time of 1/60 the step is about 0.128, so fading in takes eight updates:
            // after seven, alpha is about 0.90, and the eighth would pass 0.99, so alpha is set to
            // 1 and state moves to 2. Sprite.scale adds to the current scale, so the marker grows
            // by step * 0.65 per update in both phases.
            float step = GameConstants.targetFrameTime * 7.7f;
            // state 1 fades the touch marker in, state 2 fades it back out
            switch (state) {
                case 1:
                    if ((alpha + step) >= .99f) {
                        sprite.setAlpha(1f);
                        state++;
                    } else {
                        sprite.setAlpha(alpha + step);
                    }
                    sprite.scale(step * .65f);
                    break;
                case 2:
                    if ((alpha - step) <= .01f) {
                        sprite.setAlpha(0f);
                        state = 0;
                    } else {
                        sprite.setAlpha(alpha - step);
                    }
                    sprite.scale(step * .65f);
            }
        }
    }

    void start(float x, float y) {
        // Scale and alpha start at 0, so the marker grows and fades in from nothing at the touch
        // point.
        sprite.setScale(0);
        sprite.setAlpha(0f);
        sprite.setCenter(x, y);
        timer = 0f;
        state = 1;
        startX = x;
        startY = y;
        lastX = x;
        lastY = y;
        deltaX = 0;
        deltaY = 0;
        velocityX = 0;
        velocityY = 0;
        totalX = 0;
        totalY = 0;

        moved = false;
        onButton = GameWorld.INSTANCE.northPole.isNearBase(y)
                || GameWorld.INSTANCE.southPole.isNearBase(y);
    }

    void draw() {
        if (state > 0) {
            sprite.draw(GameScreen.instance.batch);
        }
    }

    void release(float x, float y) {
        timer = -1;
        lastX = x;
        lastY = y;
    }

    void drag(float x, float y) {
        // If no update has run since start or the last drag, timer is still 0, so the velocity
        // keeps its old value instead of dividing by zero; right after start it stays 0.
        if (timer > 0) {
            // This is the last step scaled by rowHeight / pixelsPerCm, divided by the time since
            // the previous event.
            float dx = (x - lastX) * GameConstants.rowHeight / (GameConstants.pixelsPerCm);
            float dy = (y - lastY) * GameConstants.rowHeight / (GameConstants.pixelsPerCm);
            velocityX = dx / timer;
            velocityY = dy / timer;
            // Resetting here makes the next velocity measure only the time since this event.
            timer = 0;
        }
        deltaX = x - lastX;
        deltaY = y - lastY;
        lastX = x;
        lastY = y;
        totalX = x - startX;
        totalY = y - startY;

        // For example, totals of 0.15 and 0.2 give a distance of 0.25, so moved turns true; it
        // stays true until the next start.
        if (!moved && (float) Math.sqrt(Math.pow(totalX, 2) + Math.pow(totalY, 2)) >= 0.2f) {
            moved = true;
        }
    }
}
