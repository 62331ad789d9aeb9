/*
 * Holds the shared touch handling and scale-animation planning for a menu button with four states:
 * -1, 0, 1 and 2. Each state has its own tint and rest scale. touchDown claims a pointer when a
 * touch lands inside bounds, and touchUp on that same pointer reports to the Listener while the
 * state is 1. The two subclasses here fill the color, position and duration fields in their
 * constructors. They call computeTarget from setState and update to plan each scale move, and
 * advance elapsed toward duration themselves. The hit rectangle is placed separately from the
 * visual through the offset-aware bounds setters.
 */
package com.weltavex.polarity.menu.button;

import com.badlogic.gdx.math.Rectangle;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.SoundManager;

public abstract class MagnetBase
{
    /**
     * Shared default tints as RGB triples; the constructors and color setters store these array
     * references, not copies, so writing into one changes every button holding it.
     */
    public static final float[] MINUS_COLOR = new float[] { 0.15f, 0.15f, 0.15f };
    public static final float[] ZERO_COLOR = new float[] { 0.6f, 0.6f, 0.6f };
    public static final float[] PLUS_COLOR = new float[] { 0.85f, 0.8f, 0.1f };
    public static final float[] DOUBLE_COLOR = new float[] { 1.0f, 1.0f, 1.0f };

    /**
     * -1 makes touchDown ignore touches, 1 is the only state in which touchUp answers, and the
     * subclasses map -1..2 to a color and a scale.
     */
    byte state;
    Listener listener;
    Rectangle bounds;
    boolean soundEnabled;

    float offsetX, offsetY;

    float[] currentColor;
    float minusColor[];
    float zeroColor[];
    float plusColor[];
    float doubleColor[];

    /**
     * Id of the pointer that went down inside bounds; -1 means no pointer is tracked.
     */
    byte pointer;

    /**
     * Public so callers can set it directly; 0 leaves sound and vibration feedback exactly as
     * configured.
     */
    public byte inputMode = 0;

    float targetWidth;

    /**
     * Rest scales the visual settles around for states -1, 0, 1 and 2.
     */
    float positionMinus, positionZero, positionPlus, positionDouble;

    /**
     * Range for the random length of one move, drawn in the subclasses' reset.
     */
    float minDuration, maxDuration;
    float elapsed, duration;
    /**
     * position is the scale a move starts from and moveDelta what it adds by the end;
     * targetPosition is the rest scale picked in setState.
     */
    float position, targetPosition, moveDelta;
    /**
     * Multiplies each frame's time step, so 5.5 makes a long move finish 5.5 times sooner.
     */
    float moveSpeed;

    /**
     * touchDown and touchUp call this without a null check, while notifyChanged tolerates a null
     * listener.
     */
    public interface Listener
    {
        boolean canActivate();

        void onRelease();

        void onChanged();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setZeroColor(float[] zeroColor)
    {
        this.zeroColor = zeroColor;
    }

    public abstract void setState(byte newState, boolean instant);

    public abstract void setVisualSize(float width, float height);

    public abstract float getCenterX();

    /**
     * A true result marks the touch as consumed; the stored pointer makes touchUp answer only the
     * finger that began inside.
     */
    public boolean touchDown(float x, float y, byte pointer)
    {
        if(state == -1)
            return false;

        if(bounds.contains(x, y))
        {
            if(!listener.canActivate())
            {
                setState((byte) 1, false);
            }

            if(soundEnabled)
            {
                // inputMode inverts one feedback condition each: mode 1 flips the soundOn test and
                // mode 2 flips the vibrationLevel == 2 test.
                if(GameConstants.soundOn ^ (inputMode == 1))
                    SoundManager.button.playAt(0);
                if((GameConstants.vibrationLevel == 2) ^ (inputMode == 2))
                    SoundManager.button.buzz();
            }

            this.pointer = pointer;
            return true;
        }

        return false;
    }

    public boolean touchUp(float x, float y, byte pointer)
    {
        // Only the tracked pointer releasing in state 1 counts; clearing pointer first means a
        // repeated touchUp for that finger does nothing.
        if(state == 1 && pointer == this.pointer)
        {
            this.pointer = -1;

            // Releasing inside bounds fires onRelease before onChanged; dragging out and releasing
            // fires only onChanged.
            if(bounds.contains(x, y))
            {
                listener.onRelease();
                listener.onChanged();
            }
            else
            {
                listener.onChanged();
            }

            return true;
        }

        return false;
    }

    public void setPlusColor(float[] plusColor)
    {
        this.plusColor = plusColor;
    }

    /**
     * Stores how far the hit area sits from the visual, e.g. desired 110 and current 100 give 10,
     * which the bounds setters and the subclasses' setX add.
     */
    public void setOffsetX(float desired, float current)
    {
        offsetX = desired - current;
    }

    public void setDoubleColor(float[] doubleColor)
    {
        this.doubleColor = doubleColor;
    }

    public void setSoundEnabled(boolean b)
    {
        this.soundEnabled = b;
    }

    public abstract void setX(float x);

    public abstract void alignToBounds();

    public void setOffsetY(float desired, float current)
    {
        offsetY = desired - current;
    }

    public abstract void setY(float y);

    /**
     * Changes only the hit-area size; its position and the visual stay as they are.
     */
    public void setSize(float width, float height)
    {
        bounds.width = width;
        bounds.height = height;
    }

    public abstract float getHeight();

    public abstract void setAlpha(float alpha);

    public abstract void update();

    public void setBoundsX(float x)
    {
        bounds.setX(x + offsetX);
    }

    public void setBoundsPosition(float x, float y)
    {
        bounds.setPosition(x + offsetX, y + offsetY);
    }

    public abstract void draw();

    public void setBoundsY(float y)
    {
        bounds.setY(y + offsetY);
    }

    public void setDurationRange(float minDuration, float maxDuration)
    {
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    public byte getState()
    {
        return state;
    }

    /**
     * Centers the hit area on x plus the offset, e.g. x 100, offsetX 0 and width 40 put bounds.x
     * at 80.
     */
    public void setBoundsCenterX(float x)
    {
        bounds.setX(x + offsetX - bounds.getWidth() / 2f);
    }

    public float getBoundsWidth()
    {
        return bounds.width;
    }

    public void setBoundsCenterY(float y)
    {
        bounds.setY(y + offsetY - bounds.getHeight() / 2f);
    }

    public float getBoundsHeight()
    {
        return bounds.height;
    }

    public void setPositionZero(float positionZero)
    {
        this.positionZero = positionZero;
    }

    public void notifyChanged()
    {
        if(listener != null)
            listener.onChanged();
    }

    public void setPositionPlus(float positionPlus)
    {
        this.positionPlus = positionPlus;
    }

    public float getBoundsX()
    {
        return bounds.x;
    }

    public void setPositionDouble(float positionDouble)
    {
        this.positionDouble = positionDouble;
    }

    public float getBoundsCenterY()
    {
        return bounds.y + bounds.height / 2f;
    }

    public void setTargetWidth(float targetWidth)
    {
        this.targetWidth = targetWidth;
    }

    /**
     * With towardState, the move overshoots into the target band and lands on its far edge. Without
     * it, an idle swing of targetWidth starts in the opposite direction at normal speed.
     */
    void computeTarget(boolean towardState)
    {
        if(towardState)
        {
            // These locals shadow the targetPosition field, so the field set by setState is left
            // untouched here.
            float targetPosition, targetMin, targetMax;

            switch(state)
            {
                case -1:
                    targetPosition = positionMinus;
                    break;
                case 0:
                    targetPosition = positionZero;
                    break;
                case 1:
                    targetPosition = positionPlus;
                    break;
                case 2:
                    targetPosition = positionDouble;
                    break;
                // A state outside -1..2 aims at scale 0.
                default:
                    targetPosition = 0f;
                    break;
            }

            targetMin = targetPosition - targetWidth / 2f;
            targetMax = targetPosition + targetWidth / 2f;

            // cross the target and stop at the opposite edge of its band
            if(position >= targetPosition)
            {
                // E.g. moving from 0.75 to state 1 (1.4, width 0.1): moveDelta = 1.45 - 0.75 =
                // 0.7.
                moveDelta = targetMin - position;
            }
            else
            {
                moveDelta = targetMax - position;
            }

            // Only a move longer than the band width, such as the 0.7 above, switches to fast
            // speed; shorter ones keep whatever speed was left.
            if(Math.abs(moveDelta) > targetWidth)
                moveSpeed = 5.5f;
        }
        else
        {
            // A zero moveDelta counts as positive and swings down.
            if(moveDelta >= 0)
                moveDelta = -targetWidth;
            else
                moveDelta = targetWidth;

            // Idle swings run at normal speed and, with the flipped sign, bounce between the two
            // band edges once a state move has landed on one.
            moveSpeed = 1f;
        }

        // Restarting elapsed makes the next stepMove begin the new ease from its start.
        elapsed = 0f;
    }
}
