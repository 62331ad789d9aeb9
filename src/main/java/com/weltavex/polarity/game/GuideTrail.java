package com.weltavex.polarity.game;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;
import com.weltavex.polarity.ball.MagicBall;

/**
 * Trail of arrows from a ball to the player it is aimed at. Arrow states: -1 hidden, 0 placed and
 * waiting, 1 appearing, 4 fading. Trail state 1 means animating, -1 idle.
 */
public class GuideTrail {
    /** Начальное количество стрелок */
    private static int arrowCount;
    /** Фактический размер стрелки */
    private static float arrowSize;
    /** Расстояние между стрелками */
    private static float arrowSpacing;

    /** Массив стрелок */
    private Array<StateSprite> arrows;

    /** Шар, к которому привязан этот след */
    private final MagicBall ball;
    /** Текущее состояние */
    private byte state;
    /** Задает прогресс анимации */
    private float progress;

    /**
     * Конструктор следа.
     * Привязан к заданному шару
     * @param ball шар
     */
    public GuideTrail(MagicBall ball) {
        this.ball = ball;
        state = -1;

        // Pre-allocates arrowCount arrows, so initSizes must run before the first trail is
        // created.
        arrows = new Array<StateSprite>(true, arrowCount);
        for (byte i = 0; i < arrowCount; i++) {
            addArrow();
        }

        progress = 0;
    }

    /**
     * Эта процедура, в зависимости от текущего аспекта,
     * определяет количество стрелок, которое следует создать заранее
     */
    static void initSizes() {
        arrowSize = 1.0f * GameConstants.aspectScale;
        arrowSpacing = arrowSize * 0.8f;

        float areaHeight = 15;
        float areaWidth = GameConstants.screenWidth;

        // Enough arrows for the diagonal of a screenWidth by 15 area. With screenWidth 9 and
        // aspectScale 1, spacing is 0.8, the diagonal is sqrt(81 + 225) ≈ 17.49, and the count is
        // 21.
        arrowCount = (int)((float)Math.sqrt(Math.pow(areaWidth, 2.0) + Math.pow(areaHeight, 2.0)) / arrowSpacing);

        if (arrowCount < 1) arrowCount = 1;
    }

    /** Добавить еще одну стрелку в этот след */
    private void addArrow() {
        StateSprite arrow = new StateSprite(SoundManager.ingameAtlas0.findRegion("guidearrow"));
        arrow.setSize(arrowSize, arrowSize);
        arrow.setOriginCenter();
        arrows.add(arrow);
    }

    /**
     * Находит мишень.
     * Выбирается полюс, чья полярность отличается от полярности цели шара,
     * если его вариант совпадает с вариантом цели (10 - любой вариант).
     * @return полюс, который является мишенью, или null
     */
    private Pole findTarget() {
        // If the north pole's polarity differs from the target's, only the north pole is
        // checked. Otherwise the south pole is chosen by variant alone.
        if (GameWorld.INSTANCE.northPole.polarity != ball.target.polarity) {
            if (GameWorld.INSTANCE.northPole.variant == ball.target.element || ball.target.element == 10) {
                return GameWorld.INSTANCE.northPole;
            } else {
                return null;
            }
        } else {
            if (GameWorld.INSTANCE.southPole.variant == ball.target.element || ball.target.element == 10) {
                return GameWorld.INSTANCE.southPole;
            } else {
                return null;
            }
        }
    }

    /**
     * Строит след стрелок от шара к мишени и запускает его анимацию
     * @param useBall true - проверять состояние шара, false - фазу северного полюса
     */
    public void update(boolean useBall) {
        // Hides every arrow first, so an early return below leaves none of the previous trail
        // visible.
        for (byte i = 0; i < arrows.size; i++) {
            arrows.get(i).state = 0 - 1;
            arrows.get(i).timer = 0;
        }

        if (useBall) {
            if (ball.getPhase() != 2) return;
        } else {
            if (GameWorld.INSTANCE.northPole.getPhase() != 4) return;
        }

        Pole target = findTarget();
        if (target == null) return;

        Vector2 ballPosition = ball.body.getPosition();
        // The aim point is shifted from ballPosition by the ball's x velocity on x and lies on the
        // target's base line on y.
        float tx = ballPosition.x + ball.body.getLinearVelocity().x, ty = target.getBaseY();

        // Keeps the aim point 0.65 inside each screen edge.
        if (tx < 0.65f) tx = 0.65f;
        if (tx > GameConstants.screenWidth - 0.65f) tx = GameConstants.screenWidth - 0.65f;

        float dx = tx - ballPosition.x, dy = ty - ballPosition.y;
        float length = (float)Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0));

        // A path no longer than two spacings produces no trail. With length 4 and spacing 0.8,
        // arrows land at 0.8, 1.6, 2.4 and 3.2, and the loop stops there.
        float remaining = length - arrowSpacing * 2.0f;
        if (remaining <= 0) return;

        // Each step moves exactly arrowSpacing along the path.
        float stepX = dx / (length / arrowSpacing);
        float stepY = dy / (length / arrowSpacing);
        // Angle between the path and the vertical, from 0 to 90 degrees. The sign and mirroring
        // are set by the branches below.
        float arrowRotation = (float)Math.toDegrees(Math.acos(Math.abs(dy) / length));

        if (ty >= 7.5f) {
            if (ballPosition.x >= tx)
                arrowRotation = 180.0f + arrowRotation;
            else arrowRotation = 180.0f - arrowRotation;
        } else {
            if (ballPosition.x >= tx)
                arrowRotation = -arrowRotation;
        }

        // The first arrow sits one step from the ball, not on it.
        float arrowX = ballPosition.x, arrowY = ballPosition.y;
        for (byte i = 0; i < arrows.size; i++) {
            StateSprite arrow = arrows.get(i);

            arrowX += stepX;
            arrowY += stepY;

            arrow.setCenter(arrowX, arrowY);
            arrow.setRotation(arrowRotation);
            arrow.setScale(0);
            arrow.setAlpha(0);
            arrow.state = 0;
            arrow.timer = 0;

            remaining -= arrowSpacing;
            if (remaining < 0) break;
            // Grows the array when the path is longer than the pre-allocated count. The loop
            // rereads arrows.size, so the new arrow is filled on the next pass.
            if (i + 1 >= arrows.size) addArrow();
        }

        // Only the first arrow starts appearing, and advance passes the start along the chain.
        arrows.get(0).state = 1;
        state = 1;
    }

    /**
     * Анимация стрелок. Вызывается в основном цикле!
     */
    public void advance() {
        if (state == 1) {
            boolean complete = true;

            // An appearing arrow grows for 0.03334 s, then fades for 0.19 s and starts the next
            // waiting arrow. The trail goes idle once no arrow is waiting, appearing or fading.
            for (int i = 0; i < arrows.size; i++) {
                StateSprite arrow = arrows.get(i);

                switch (arrow.state) {
                    case 0:
                        complete = false;
                        break;
                    case 1:
                        arrow.timer += GameConstants.frameTime;
                        if (arrow.timer >= 0.03334f) {
                            progress = 1.0f;
                            arrow.state = 4;
                            arrow.timer = 0;

                            if (i + 1 < arrows.size) {
                                // Only a waiting arrow is started. Hidden arrows past the end of
                                // the path end the chain.
                                if (arrows.get(i + 1).state == 0)
                                    arrows.get(i + 1).state = 1;
                            }
                        } else {
                            progress = Interpolation.circleOut.apply(arrow.timer / 0.03334f);
                            // A NaN from the curve counts as fully grown.
                            if (Float.isNaN(progress) || progress == Float.NaN) progress = 1.0f;
                        }
                        arrow.setScale(progress);
                        arrow.setAlpha(progress * 0.75f);
                        complete = false;
                        break;
                    case 4:
                        arrow.timer += GameConstants.frameTime;
                        if (arrow.timer >= 0.38f / 2.0f) {
                            progress = 0;
                            arrow.state = 0 - 1;
                            arrow.timer = 0;
                        } else {
                            progress = 1.0f - Interpolation.linear.apply(arrow.timer / (0.38f / 2.0f));
                            complete = false;
                        }
                        arrow.setScale(progress);
                        arrow.setAlpha(progress * 0.75f);
                        break;
                }
            }

            if (complete) state = 0 - 1;
        }
    }

    /** Ускоренное исчезновение */
    public void fadeOut() {
        // Waiting arrows are dropped and appearing ones switch straight to fading. Arrows already
        // shown finish, but no new ones start.
        if (state == 1) {
            for (byte i = 0; i < arrows.size; i++) {
                StateSprite arrow = arrows.get(i);

                switch (arrow.state) {
                    case 0:
                        arrow.state = 0 - 1;
                        break;
                    case 1:
                        // The elapsed appear time carries into the fade, which shortens it.
                        arrow.timer = arrow.timer / (0.38f / 2.0f) * (0.38f / 2.0f);
                        arrow.state = 4;
                        break;
                }
            }
        }
    }

    /** Сброс в неактивное состояние */
    public void reset() {
        state = 0 - 1;
        for (byte i = 0; i < arrows.size; i++) {
            arrows.get(i).state = 0 - 1;
        }
    }

    /** Вызывается в основном цикле, когда она анимируется */
    void render() {
        // Nothing is drawn while the ball state is 0. Hidden and waiting arrows (state <= 0) are
        // skipped.
        if (ball.getPhase() != 0) {
            if (state == 1) {
                for (byte i = 0; i < arrows.size; i++) {
                    if (arrows.get(i).state > 0) arrows.get(i).draw(GameScreen.instance.batch);
                }
            }
        }
    }
}
