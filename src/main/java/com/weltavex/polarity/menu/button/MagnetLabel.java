/*
 * Shows a text label as a four-state magnet button. Its scale eases toward the current state's
 * rest value, then swings slowly within a narrow band around it. The constructor sizes the hit
 * bounds from the label and calls reset, which places the label at the state's scale partway
 * through a random idle swing. Each update advances stepMove by one frame step and, outside state
 * 1, chains a fresh swing from computeTarget when the current one ends. setState retints the label
 * and starts a move from its present scale.
 */
package com.weltavex.polarity.menu.button;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class MagnetLabel extends MagnetBase
{
    private Label label;
    private boolean tinted, animated;

    public MagnetLabel(LocalText localText, String text, int baseSize, Listener listener)
    {
        label = new Label(localText, text, Label.generalFont, baseSize);
        label.setRotatable(true);

        // Bounds start at the label's own size so the text is touchable before any setVisualSize.
        bounds = new Rectangle(0f, 0f, label.getWidth(), label.getHeight());
        state = 0;

        minusColor = MINUS_COLOR;
        zeroColor = ZERO_COLOR;
        plusColor = PLUS_COLOR;
        doubleColor = DOUBLE_COLOR;

        offsetX = 0f;
        offsetY = 0f;

        this.listener = listener;
        positionMinus = 0.75f;
        positionZero = 0.75f;
        positionPlus = 1.4f;
        positionDouble = 1.0f;
        targetWidth = 0.1f;
        minDuration = 0.65f;
        maxDuration = 1.0f;
        tinted = true;
        animated = true;

        state = 0;

        // reset reads the positions and durations, so it has to run after they are assigned.
        reset();

        pointer = -1;
        soundEnabled = true;
    }

    private void reset()
    {
        // duration is drawn once here and reused for every later move.
        duration = MathUtils.random(minDuration, maxDuration);

        // positional stuff
        moveSpeed = 1f;
        // The random sign only picks the first swing's direction: computeTarget(false) turns +1
        // into -targetWidth and -1 into +targetWidth.
        moveDelta = MathUtils.randomBoolean() ? 1f : -1f;
        computeTarget(false);

        switch(state)
        {
            case -1:
                position = positionMinus;
                break;
            case 0:
                position = positionZero;
                break;
            case 1:
                position = positionPlus;
                break;
            case 2:
                position = positionDouble;
                break;
        }

        // This overrides the zero set by computeTarget; halfway gives exp5 a ratio of 0.5, so the
        // first update shows close to position + moveDelta / 2, e.g. 0.75 - 0.05 = 0.70.
        elapsed = duration / 2f;

        if(animated)
            label.setScale(position);
    }

    private boolean stepMove()
    {
        // elapsed grows by GameConstants.targetFrameTime times moveSpeed per call, so timing
        // follows how often update runs.
        elapsed += GameConstants.targetFrameTime * moveSpeed;

        if(elapsed >= duration)
        {
            // done
            label.setScale(position + moveDelta);
            return true;
        }
        else
        {
            float ratio = Interpolation.exp5.apply(elapsed / duration);
            float scale = position + ratio * moveDelta;

            label.setScale(scale);

            return false;
        }
    }

    public float getY()
    {
        return label.getBottom();
    }

    public void setText(String text)
    {
        label.setText(text);
    }

    @Override
    public void setState(byte newState, boolean instant)
    {
        // A newState outside -1..2 keeps the previous color and target but is still stored.
        switch(newState)
        {
            case -1:
                currentColor = minusColor;
                targetPosition = positionMinus;
                break;
            case 0:
                currentColor = zeroColor;
                targetPosition = positionZero;
                break;
            case 1:
                currentColor = plusColor;
                targetPosition = positionPlus;
                break;
            case 2:
                currentColor = doubleColor;
                targetPosition = positionDouble;
                break;
        }

        this.state = newState;

        // Tinting reads currentColor, which only a matching case above assigns.
        if(tinted)
            label.setColor(currentColor[0], currentColor[1], currentColor[2]);

        if(animated)
        {
            if(instant)
            {
                // teleport there
                label.setScale(targetPosition);
            }
            else
            {
                // animate there
                position = label.getScaleX();

                computeTarget(true);
            }
        }
    }

    @Override
    public void setVisualSize(float width, float height)
    {
        // The width argument is ignored: the label is scaled to the height and the bounds take its
        // resulting size, growing but never shrinking, e.g. bounds 100x30 and a label of 80x40
        // give 100x40.
        label.setDensityScaled(height, true);

        width = label.getWidth();
        height = label.getHeight();

        if(width > bounds.getWidth())
            bounds.width = width;

        if(height > bounds.getHeight())
            bounds.height = height;
    }

    @Override
    public float getCenterX()
    {
        return label.getCenterX();
    }

    @Override
    public void setX(float x)
    {
        label.setCenterX(x + offsetX);
    }

    @Override
    public void alignToBounds()
    {
        label.setPosition(bounds.x + bounds.width / 2f, bounds.y + bounds.height / 2f);
    }

    @Override
    public void setY(float y)
    {
        label.setCenterY(y + offsetY);
    }

    @Override
    public float getHeight()
    {
        return label.getHeight();
    }

    @Override
    public void setAlpha(float alpha)
    {
        label.setAlpha(alpha);
    }

    @Override
    public void update()
    {
        if(animated)
        {
            // In state 1 a finished move is not replaced, so the label rests at the band edge it
            // reached, e.g. 1.45 after rising from 0.75.
            if(state == 1)
            {
                stepMove();
            }
            else if(stepMove())
            {
                // restart intervals and change position
                position = label.getScaleX();
                // In other states a settled move turns into swings between the band edges, e.g.
                // 0.70 and 0.80 for state 0.
                computeTarget(false);
            }
        }
    }

    @Override
    public void draw()
    {
        label.draw();
    }


}
