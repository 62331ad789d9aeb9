/*
 * Animates and draws magnets at two levels. Static members hold one shared magnet counter with its
 * icon and floating "+n" labels, and a total display made of a star, a magnet and a count label.
 * Instance members belong to one ball: a magnet that spins around it, and a magnet that flies off
 * with a trail and a particle burst. resetAll builds the shared sprites and labels. update and
 * updateTotal then animate them each frame, and drawCounter and drawTotal draw them. For a ball,
 * randomizeDirection may start a spin, updateMagneto advances it every frame, launch ends it and
 * may start the flying magnet, and draw renders everything still active.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.tween.FloatTween;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.text.FloatingText;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

/**
 * Управление системой магнитов: позиция, эффекты, анимация
 */
public class MagnetSystem {
    /** Вспомогательная переменная, используемая в нескольких функциях */
    private static float tweenValue;

    /** Текущий множитель прозрачности наклеек */
    private static float labelAlpha;
    /** Значок магнита рядом со счётчиком */
    private static Sprite coinIcon;
    /** Счётчик магнитов */
    private static FloatingText coinLabel;
    /**
     * Bottom edge of the counter, read once in initState after the counter is placed at y 14.3;
     * createLabel puts every floating label just below it.
     */
    private static float coinLabelBottom;
    /** Анимации масштаба и поворота значка */
    private static FloatTween iconScaleAnim, iconRotationAnim;
    /** Накопленное изменение количества магнитов для всплывающей наклейки */
    private static long bonus;
    /** Отступ счётчика от правого края */
    private static float labelMargin;
    /** Отступ значка от счётчика */
    private static float iconOffset;
    /** Начальная точка индикатора и длина хода */
    private static float iconStart, iconTravel;

    /** Пул всплывающих наклеек */
    private static Array<FloatingText> labelPool;
    /**
     * Floating labels now animating; update returns each finished one to labelPool.
     */
    private static Array<FloatingText> activeLabels;

    /** Звезда и магнит для отображения общего количества */
    private static Sprite starSprite, magnetoSprite;
    /** Метка с количеством */
    private static Label totalLabel;
    /** Эффект цвета */
    private static PathTween starColorAnim;
    /**
     * Star rotation plus the total display's magnet scale and rotation, advanced in updateTotal
     * and written to the sprites by applyEffects.
     */
    private static FloatTween rotationAnim, magnetScaleAnim, magnetRotationAnim;

    /** Шар, к которому относится этот магнит */
    private MagicBall ball;

    /**
     * Balance tested by addCoins and printed by the counter; this class reads it but never assigns
     * it.
     */
    public static long coins;
    /**
     * Magnets won by launch in the current game; endGame adds them to the stored total and then
     * clears them.
     */
    private static long gameCoins;
    /**
     * Magnets won by launch since resetAll or resetLevel(0); showTotal prints this value.
     */
    private static long totalCoins;
    /**
     * Calls to randomizeDirection since the last spin began; it is static, so calls from every
     * ball count toward the same spin.
     */
    private static byte flipCounter;

    /**
     * Panel content that addCoins shows when the balance is too low; built in initState.
     */
    private static PanelFrame.FrameTarget listener;
    private Sprite magnetoBody, flipTrail;
    private Sprite trailRight, trailLeft;
    /**
     * Spin state of the magnet around the ball: -1 none, 1 turns by a positive angle with
     * trailRight, 4 turns by a negative angle with trailLeft.
     */
    private byte direction;
    /**
     * Launch point of the flying magnet (the ball's position at launch) and the vertical distance
     * it travels.
     */
    private float magnetX, magnetY, swingOffset;
    /**
     * True when the launch point is at or above y 7.5; the magnet then flies down instead of up.
     */
    private boolean flipSide;
    /**
     * Flying magnet: state -1 hidden, 1 swinging away, 4 fading out.
     */
    private StateSprite magnetoEffect;
    private Sprite trailSprite, trailSpriteA, trailSpriteB;

    private ParticleEffect particleFx;
    /**
     * -1 while the particle effect is not running, 2 from its start until isComplete.
     */
    private byte particleState;

    /**
     * Конструктор магнитной системы
     * @param master шар, которому принадлежит эта система
     */
    public MagnetSystem(MagicBall master) {
        ball = master;

        magnetoBody = SoundManager.ingameAtlas1.createSprite("magneto");
        magnetoBody.flip(false, true);
        magnetoBody.setSize(0.8f, 0.8f);
        // The origin sits 1.1 below the sprite's centre, and updateMagneto places the centre 1.1
        // above the ball, so rotating the sprite makes it orbit the ball's centre.
        magnetoBody.setOrigin(0.4f, 0.4f - 1.1f);

        trailRight = SoundManager.ingameAtlas1.createSprite("magnetotrail0");
        trailRight.setSize(2.66f, 2.66f);
        trailRight.setOriginCenter();
        trailRight.setAlpha(0.7f);

        //зеркальная
        trailLeft  = SoundManager.ingameAtlas1.createSprite("magnetotrail0");
        trailLeft.flip(true, false);
        trailLeft.setSize(2.66f, 2.66f);
        trailLeft.setOriginCenter();
        trailLeft.setAlpha(0.7f);

        // No spin until randomizeDirection picks one.
        direction = 0 - 1;

        magnetoEffect = new StateSprite(SoundManager.ingameAtlas1.findRegion("magneto"));
        magnetoEffect.setSize(1.0f, 1.0f);
        magnetoEffect.setOriginCenter();

        trailSpriteA = SoundManager.ingameAtlas1.createSprite("magnetotrail1");
        trailSpriteB = SoundManager.ingameAtlas1.createSprite("magnetotrail1");
        trailSpriteB.flip(false, true);

        particleFx = new ParticleEffect();
        particleFx.loadEmitters(Gdx.files.internal("particleEffects/magnetoPE_ok"));

        Array<Sprite> sprites = new Array<Sprite>(false, 1);
        sprites.add(SoundManager.ingameAtlas1.createSprite("eshadow0"));
        // The first emitter draws the "eshadow0" region in place of the sprites set in the effect
        // file.
        particleFx.getEmitters().first().setSprites(sprites);

        // All three animation states start at -1, so isIdle is true for a new system.
        particleState = 0 - 1;

        magnetoEffect.state = 0 - 1;
    }

    /** Полный сброс: загрузка итогов, создание счётчика, наклеек и спрайтов */
    public static void resetAll() {
        // Creates coinLabel, coinIcon and the star sprites. Every other static method needs
        // resetAll to have run first.
        GamePrefs.loadTotal();

        gameCoins = 0;
        totalCoins = 0;

        // initState must come first: it sets coinLabelBottom, and createLabel reads it when it
        // fills the label pool.
        initState();
        initEffects();
    }

    /** Сброс счётчиков уровня; при level == 0 сбрасывается и общий счётчик */
    public static void resetLevel(byte level) {
        gameCoins = 0;

        // Level 0 also clears the total shown by showTotal.
        if(level == 0) {
            totalCoins = 0;
        }

        // The spin count starts over on each level.
        flipCounter = 0;
    }

    /**
     * Устанавливает прозрачность счётчика и значка
     * @param value Новое значение (0..1)
     */
    public static void setCounterAlpha(float value) {
        // Clamped to 0..1. labelAlpha also scales the alpha of floating labels in update.
        if (value < 0) value = 0;
        else if (value > 1) value = 1;

        // Only the counter and icon get this alpha directly; floating labels take it through
        // labelAlpha.
        coinLabel.setAlpha(value);
        coinIcon.setAlpha(value);

        labelAlpha = value;
    }

    // -------------------------------- Метка и индикатор --------------------------------

    /**
     * Подготовка звезды и метки с количеством собранных магнитов
     * @param x X-координата звезды
     * @param y Координата Y звезды
     * @param scale масштаб звезды
     */
    public static void showTotal(float x, float y, float scale) {
        // Example: scale 2 with aspectScale 1 gives a star of 2, a magnet of 1.88, a label density
        // of 0.376 and a label offset of 0.47.
        float size = GameConstants.aspectScale * scale;

        //настраиваем начальное состояние
        starSprite.setSize(size, size);
        starSprite.setOriginCenter();

        size *= 0.94f;
        magnetoSprite.setSize(size, size);
        magnetoSprite.setOriginCenter();

        totalLabel.setText("" + totalCoins);
        totalLabel.setDensityScaled(0.2f * size, false);
        totalLabel.setOffset(0, size * 0.25f);

        setStarAlpha(1.0f);

        setX(x);
        setY(y);

        // The animations restart and their values are applied at once, so the first frame drawn
        // already shows the new state.
        starColorAnim.setColor((com.badlogic.gdx.graphics.Color) null);
        rotationAnim.restartRandom();
        magnetScaleAnim.restartRandom();
        magnetRotationAnim.restartRandom();
        applyEffects();
    }

    /**
     * Изменяет количество магнитов; при нехватке показывает сообщение
     * @return true, если изменение принято
     */
    public static boolean addCoins(int modifier) {
        // A rejected change alters nothing: it only shows the panel and returns false.
        if (coins + modifier < 0) {
            PanelFrame.show(listener);
        } else {
            // An accepted change goes into the stored total at once, while bonus collects it for
            // the next floating label.
            GamePrefs.addTotal(modifier);

            bonus += modifier;

            // Only the resting phase 2 restarts the animation. During phase 1 the new bonus joins
            // the pending label, and during phase 4 it triggers another round when that phase
            // ends.
            if (coinLabel.phase == 2) coinLabel.phase = 0;
            return true;
        }
        return false;
    }

    /**
     * Подводит итог текущей игры
     */
    public static void endGame() {
        System.out.println("Всего собрано за игру: " + gameCoins);
        // Only the game's own count goes to the stored total; totalCoins is kept for showTotal.
        GamePrefs.addTotal(gameCoins);

        gameCoins = 0;
        restart();
    }

    public static void setStarAlpha(float value) {
        starSprite.setAlpha(value);
        magnetoSprite.setAlpha(value);
        totalLabel.setAlpha(value);
    }

    /**
     * Анимация счётчика, значка и всплывающих наклеек.
     * Вызывается в каждом цикле
     */
    public static void update() {
        // Counter phases: -1 idle until restart, 0 start, 1 shrink, 4 grow back with the icon
        // sliding, 2 rest. Phase 2 skips both switches.
        if (coinLabel.phase != 2) {
            switch (coinLabel.phase) {
                case 0:
                    // Phase 0 sets phase 1, and the second switch then runs phase 1 in the same
                    // call, so the shrink starts on this frame.
                    coinLabel.setScale(coinLabel.startX);

                    coinLabel.elapsed = 0;
                    coinLabel.phase = 1;
                    break;
                case 1:
                    break;
                case 4:
                    coinLabel.elapsed += GameConstants.targetFrameTime;

                    if (coinLabel.elapsed >= 0.6f) {
                        coinLabel.setScale(1.0f);
                        coinIcon.setX(iconStart + iconTravel);

                        // A nonzero bonus means addCoins ran during the animation, so a new round
                        // starts to show it.
                        if (bonus == 0) {
                            coinLabel.phase = 2;
                        } else {
                            coinLabel.phase = 0;
                        }
                    } else {
                        // Scale grows back from startY 0.3 to 0.3 + 0.7 = 1.0 over 0.6 s while the
                        // icon slides from iconStart.
                        tweenValue = Interpolation.swingOut.apply(coinLabel.elapsed / 0.6f);
                        if (Float.isNaN(tweenValue) || tweenValue == Float.NaN ) tweenValue = 1.0f;

                        coinLabel.setScale(coinLabel.startY + (coinLabel.deltaY * tweenValue));

                        tweenValue = Interpolation.circleOut.apply(coinLabel.elapsed / 0.6f);
                        if (Float.isNaN(tweenValue) || tweenValue == Float.NaN ) tweenValue = 1.0f;
                        coinIcon.setX(iconStart + ((iconTravel) * tweenValue));
                    }
                    break;
                default:
                    break;
            }

            switch (coinLabel.phase) {
                case 1:
                    coinLabel.elapsed += GameConstants.targetFrameTime;

                    // Example: the scale falls linearly from 1.0 to 0.3 over 0.08 s, so at 0.04 s
                    // it is 0.65.
                    if (coinLabel.elapsed >= 0.08f) {
                        spawnFloatingLabel();

                        bonus = 0;
                        coinLabel.setScale(coinLabel.startX + coinLabel.deltaX);
                        coinLabel.setText("" + coins);
                        // The counter is right-aligned. With screenWidth 10 and a text width of 2
                        // it sits at x 7.4, and with aspectScale 1 the icon's target is 6.4.
                        float newX = GameConstants.screenWidth - coinLabel.getWidth() - labelMargin;
                        coinLabel.setX(newX);

                        newX -= iconOffset;

                        // The slide starts from the icon's current position and ends iconOffset
                        // left of the counter.
                        iconStart = coinIcon.getX();
                        iconTravel = newX - iconStart;

                        coinLabel.elapsed = 0;
                        coinLabel.phase = 4;
                    } else {
                        tweenValue = Interpolation.linear.apply(coinLabel.elapsed / 0.08f);
                        if (Float.isNaN(tweenValue) || tweenValue == Float.NaN) tweenValue = 1.0f;
                        coinLabel.setScale(coinLabel.startX + (coinLabel.deltaX * tweenValue));
                    }
                    break;
            }
        }

        // The icon's wobble runs every frame, whatever the phase.
        iconScaleAnim.update();
        iconRotationAnim.update();

        coinIcon.setScale(iconScaleAnim.getValue());
        coinIcon.setRotation(iconRotationAnim.getValue());

        if (activeLabels.size > 0) {
            for (int i = 0; i < activeLabels.size; i++) {
                FloatingText label = activeLabels.get(i);

                if (label.phase != 0 - 1) {
                    label.elapsed += GameConstants.targetFrameTime;

                    // A finished label goes back to the pool. Stepping i back one keeps the label
                    // that moves into slot i from being skipped.
                    if (label.elapsed >= label.duration) {
                        label.phase = 0 - 1;
                        labelPool.add(label);
                        activeLabels.removeValue(label, true);
                        i -= 1;
                    } else {
                        tweenValue = Interpolation.circleOut.apply(label.elapsed / label.duration);
                        if (Float.isNaN(tweenValue) || tweenValue == Float.NaN) tweenValue = 1.0f;

                        // Over 0.8 s the label moves right by 0.6 * aspectScale and its alpha goes
                        // from 1 to 0, scaled by labelAlpha.
                        label.setX(label.startX + (label.deltaX * tweenValue));
                        label.setAlpha((label.startY + (label.deltaY * tweenValue)) * labelAlpha);
                    }
                }
            }
        }
    }

    public static void setX(float x) {
        starSprite.setCenterX(x);
        magnetoSprite.setCenterX(x);
        totalLabel.setX(x);
    }

    /** Сброс счётчика, значка и всплывающих наклеек */
    public static void restart() {
        // Every active label goes back to the pool; the contains check keeps a label from being
        // added to it twice.
        if (activeLabels.size > 0) {
            for (byte i = 0; i < activeLabels.size; i++) {
                FloatingText label = activeLabels.get(i);
                label.phase = 0 - 1;

                if (!labelPool.contains(label, true)) labelPool.add(label);
            }
            activeLabels.clear();
        }

        coinLabel.setText("" + coins);
        coinLabel.setScale(1.0f);
        // Same right-aligned layout as the end of phase 1, but applied at once at full scale.
        float newX = GameConstants.screenWidth - coinLabel.getWidth() - labelMargin;
        coinLabel.setX(newX);
        // Rest phase, so update leaves the counter still until addCoins starts a new round.
        coinLabel.phase = 2;

        bonus = 0;
        newX -= iconOffset;
        coinIcon.setX(newX);

        iconScaleAnim.restartRandom();
        iconRotationAnim.restartRandom();

        coinIcon.setScale(iconScaleAnim.getValue());
        coinIcon.setRotation(iconRotationAnim.getValue());
    }

    public static void setY(float y) {
        starSprite.setCenterY(y);
        magnetoSprite.setCenterY(y);
        totalLabel.setY(y);
    }

    /** Отрисовка значка, счётчика и всплывающих наклеек */
    public static void drawCounter() {
        coinIcon.draw(GameScreen.instance.batch);
        coinLabel.draw();

        for (int i = 0; i < activeLabels.size; i++) {
            activeLabels.get(i).draw();
        }
    }

    /**
     * Размещение следа улетающего магнита: высота следа растёт с коэффициентом
     * @param factor прогресс анимации (0..1)
     */
    private void positionTrail(float factor) {
        // Height is swingOffset * factor - 0.35, floored at 0. With swingOffset 2.5: factor 0.5
        // gives 0.9, and factor 0.1 gives 0.
        float height = swingOffset * factor - 0.35f < 0 ? 0 : swingOffset * factor - 0.35f;
        trailSprite.setSize(0.7f, height);
        trailSprite.setCenterX(magnetX);

        // When flying down, the trail hangs below the launch point; otherwise it rises from it.
        if (flipSide) trailSprite.setY(magnetY - height);
        else trailSprite.setY(magnetY);
    }

    // -------------------------------- Спрайты и различные эффекты --------------------------------

    public static void updateTotal() {
        starColorAnim.update();
        rotationAnim.update();
        magnetScaleAnim.update();
        magnetRotationAnim.update();

        applyEffects();
    }

    /** Отрисовка звезды, магнита и метки */
    public static void drawTotal() {
        starSprite.draw(GameScreen.instance.batch);
        magnetoSprite.draw(GameScreen.instance.batch);

        totalLabel.draw();
    }

    // -------------------------------- Частные функции ----------------------------------

    /** Инициализация текстовых полей и индикаторов */
    private static void initState() {
        // Counter font and icon size both scale with aspectScale.
        float fontScale = 0.57f * GameConstants.aspectScale;

        coinLabel = new FloatingText(null, "", Label.generalFont, 1);
        coinLabel.setDensityScaled(fontScale, false);
        coinLabel.setColor(GameConstants.colorGrayArray[0], GameConstants.colorGrayArray[1], GameConstants.colorGrayArray[2]);

        // Here these fields are scales, not positions: phase 1 shrinks from startX 1.0 by deltaX
        // to 0.3, and phase 4 grows from startY 0.3 by deltaY to 1.0.
        coinLabel.startX = 1.0f;
        coinLabel.deltaX = -0.7f;
        coinLabel.startY = 0.3f;
        coinLabel.deltaY = 0.7f;
        // Idle until restart moves the counter to the rest phase.
        coinLabel.phase = 0 - 1;

        labelMargin = 0.6f;

        float coinSize = GameConstants.aspectScale * 1.0f;
        iconOffset = coinSize;

        coinIcon = SoundManager.menuAtlas.createSprite("magneto");
        coinIcon.setSize(coinSize, coinSize);
        coinIcon.setOriginCenter();

        coinLabel.setY(14.3f);
        coinIcon.setCenterY(14.3f);

        coinLabelBottom = coinLabel.getBottom();

        // Scale wobbles between 0.95 and 1.05 and rotation between -8 and 8 degrees.
        iconScaleAnim = new FloatTween(Interpolation.sine, 1, 1.2f, false, 0.95f, 1.05f);
        iconRotationAnim = new FloatTween(Interpolation.elasticOut, 1.4f, 1.8f, false, 0 - 8.0f, 8.0f);

        bonus = 0;

        // Two labels are made ahead of time; spawnFloatingLabel makes more when both are in use.
        labelPool = new Array<FloatingText>(true, 2);
        labelPool.add(createLabel());
        labelPool.add(createLabel());

        activeLabels = new Array<FloatingText>(true, 2);

        // Floating labels stay transparent until setCounterAlpha raises labelAlpha.
        labelAlpha = 0;

        // The panel's message text comes from the "bkey_msg_not_enough_magnets" key and is centred
        // on the screen.
        final Label notEnoughLabel = new Label(new LocalText("bkey_msg_not_enough_magnets"), "", Label.generalFont, 1);
        notEnoughLabel.setDensityScaled(0.35f, true);
        notEnoughLabel.setCenterX(GameConstants.halfWidth);

        // The getters return the message's width and height. setBottom moves the message on Y, and setAlpha
        // sets its alpha.
        listener = new PanelFrame.FrameTarget() {
            private Label label = notEnoughLabel;

            @Override public float getWidth() {
                return label.getWidth();
            }

            @Override public void setBottom(float value) {
                label.setY(value);
            }

            @Override public float getHeight() {
                return label.getHeight();
            }

            @Override public void setAlpha(float value) {
                label.setAlpha(value);
            }

            @Override public float getMinOpenY() {
                return -1;
            }

            @Override public float getDuration() {
                return -1;
            }

            @Override public void draw() {
                label.draw();
            }

            @Override public void onShowStart() {}
            @Override public void onShowEnd() {}
            @Override public void onHideEnd() {}
        };
    }

    /** Создает плавающую наклейку и позиционирует ее соответствующим образом */
    private static void spawnFloatingLabel() {
        FloatingText label;

        // With the pool empty, a new label is made on the spot instead of dropping the message.
        if (labelPool.size == 0) {
            label = createLabel();
            activeLabels.add(label);
        } else {
            label = labelPool.pop();
            activeLabels.add(label);
        }

        // A bonus of 0 shows "+0" in green; a negative bonus already carries its minus sign and
        // shows in red.
        if (bonus >= 0) {
            label.setText("+" + bonus);
            // The alpha follows labelAlpha at spawn time; update then scales it down over the
            // label's life.
            label.setColor(0.4f, 1.0f, 0.4f, labelAlpha);
        } else {
            label.setText(bonus + "");
            label.setColor(1.0f, 0.3f, 0.3f, labelAlpha);
        }

        // update calls this before changing the counter text, so the label starts at the counter's
        // left edge as it was before the change.
        label.startX = coinLabel.getLeft();

        label.setX(label.startX);
        label.elapsed = 0;

        label.phase = 1;
    }

    /** Создайте новую наклейку */
    private static FloatingText createLabel() {
        FloatingText label = new FloatingText(null, "0", Label.generalFont, 1);

        float scale2Factor = 0.5f * GameConstants.aspectScale;
        label.setDensityScaled(scale2Factor, false);

        // Example: with aspectScale 1 the font scale is 0.5, so the label sits 0.1 below
        // coinLabelBottom.
        scale2Factor *= 0.2F;
        // Sits 0.2 of the font scale below coinLabelBottom.
        label.setY(coinLabelBottom - scale2Factor);

        // The label drifts right by 0.6 * aspectScale, while startY and deltaY fade its alpha from
        // 1 to 0.
        label.deltaX = 0.6f * GameConstants.aspectScale;

        label.startY = 1.0f;
        label.deltaY = -1.0f;
        label.duration = 0.8f;

        return label;
    }

    /** Инициализация звезды, магнита, метки и их анимаций */
    private static void initEffects() {
        starSprite = SoundManager.menuAtlas.createSprite("star7");
        magnetoSprite = SoundManager.menuAtlas.createSprite("magneto");

        // "+" is a placeholder; showTotal sets the real count.
        totalLabel = new Label(null, "+", Label.generalFont, 8);

        // The star colour moves between white and light yellow, and the star turns between -180
        // and 180 degrees.
        starColorAnim = new PathTween(Interpolation.exp5, 1, 1.2f, false, false, GameConstants.colorWhiteArray, GameConstants.colorYellowLightArray);
        rotationAnim = new FloatTween(Interpolation.exp5, 7.0f, 7.5f, false, 0 - 180.0f, 180.0f);
        // Same curves and ranges as iconScaleAnim and iconRotationAnim.
        magnetScaleAnim = new FloatTween(Interpolation.sine, 1, 1.2f, false, 0.95f, 1.05f);
        magnetRotationAnim = new FloatTween(Interpolation.elasticOut, 1.4f, 1.8f, false, 0 - 8.0f, 8.0f);
    }

    /** Установить цвета и вращение изображений на основе значений полученные анимации */
    private static void applyEffects() {
        float[] colorValues = starColorAnim.getValues();
        // Only the RGB parts come from the animation; the alpha set by setStarAlpha is kept.
        starSprite.setColor(colorValues[0], colorValues[1], colorValues[2], starSprite.getColor().a);

        starSprite.setRotation(rotationAnim.getValue());

        magnetoSprite.setScale(magnetScaleAnim.getValue());
        magnetoSprite.setRotation(magnetRotationAnim.getValue());
    }

    // -------------------------------- Фон и изображения --------------------------------

    /**
     * Анимация вращающегося магнита над шаром, улетающего магнита и частиц.
     * Вызывается в каждом цикле
     */
    public void updateMagneto() {
        if (direction != 0 - 1) {
            // The spin is 300 degrees per second; direction 4 reverses it.
            float value = 300 * GameConstants.targetFrameTime;
            if(direction == 4) value *= -1;
            Vector2 position = ball.body.getPosition();

            magnetoBody.rotate(value);
            flipTrail.rotate(value);
            // Magnet and trail follow the ball each frame while they turn.
            magnetoBody.setCenter(position.x, position.y + 1.1f);
            flipTrail.setCenter(position.x, position.y);
        }

        if (magnetoEffect.state != 0 - 1) {
            switch (magnetoEffect.state) {
                case 1:
                    magnetoEffect.timer += GameConstants.frameTime;

                    // At the end of the swing the trail and magnet snap to the full offset, and
                    // the fade begins.
                    if (magnetoEffect.timer >= 0.5f) {
                        positionTrail(1.0f);

                        if (flipSide) magnetoEffect.setCenter(magnetX, magnetY - swingOffset);
                        else magnetoEffect.setCenter(magnetX, magnetY + swingOffset);

                        magnetoEffect.timer = 0;
                        magnetoEffect.state = 4;
                    } else {
                        // swingOut can go past 1 before settling, so the magnet briefly overshoots
                        // swingOffset.
                        float tween = Interpolation.swingOut.apply(magnetoEffect.timer / 0.5f);
                        if (Float.isNaN(tween) || tween == Float.NaN) tween = 1.0f;

                        positionTrail(tween);
                        if (flipSide) magnetoEffect.setCenter(magnetX, magnetY - (swingOffset * tween));
                        else magnetoEffect.setCenter(magnetX, magnetY + (swingOffset * tween));

                        // Particles start once, at 45% of the swing (0.225 s), at the magnet's
                        // current point. Setting particleState to 2 stops them from starting
                        // again.
                        if (particleState == 0 - 1) {
                            if (magnetoEffect.timer / 0.5f >= 0.45f) {
                                if (flipSide) particleFx.setPosition(magnetX, magnetY - (swingOffset * tween));
                                else particleFx.setPosition(magnetX, magnetY + tween * swingOffset);

                                particleFx.start();
                                particleState = 2;
                            }
                        }
                    }
                    break;
                case 4:
                    magnetoEffect.timer += GameConstants.frameTime;

                    // The fade lasts 0.4 s. At 0.1 s the magnet's alpha is 0.75 and the trail's is
                    // 0.525.
                    if (magnetoEffect.timer >= 0.4f) {
                        magnetoEffect.state = 0 - 1;
                    } else {
                        float fade = Interpolation.linear.apply(magnetoEffect.timer / 0.4f);

                        float value = 1.0f - (Float.isNaN(fade) || fade == Float.NaN ? 1.0f : fade);
                        magnetoEffect.setAlpha(value);
                        trailSprite.setAlpha(value * 0.7f);
                    }
                    break;
            }
        }

        // The particles are updated apart from the magnet, so they can run on after it hides.
        if (particleState != 0 - 1) {
            particleFx.update(GameConstants.frameTime);

            if (particleFx.isComplete()) particleState = 0 - 1;
        }
    }

    /**
     * Случайно запускает вращение магнита над шаром:
     * не реже чем каждые 6 вызовов, с шансом 10% после 4
     */
    public void randomizeDirection() {
        // A call while a spin is already running still counts, and may restart that spin from
        // rotation 0.
        flipCounter += 1;

        // Calls 1 to 3 never spin, calls 4 and 5 each spin with a 10% chance, and call 6 always
        // spins.
        if (flipCounter >= 6 || (com.badlogic.gdx.math.MathUtils.random() < 0.1f && flipCounter >= 4)) {
            flipCounter = 0;
            direction = com.badlogic.gdx.math.MathUtils.randomBoolean() ? (byte) 1 : (byte)4;

            switch (direction) {
                case 1:
                    flipTrail = trailRight;
                    flipTrail.setRotation(-56.0f);
                    break;
                case 4:
                    flipTrail = trailLeft;
                    flipTrail.setRotation(56.0f);
                    break;
            }

            // The magnet and trail are placed at once, so they appear in place on the first drawn
            // frame.
            magnetoBody.setRotation(0);

            Vector2 position = ball.body.getPosition();
            magnetoBody.setCenter(position.x, position.y + 1.1f);
            flipTrail.setCenter(position.x, position.y);
        }
    }

    /**
     * Завершает вращение магнита; если цель шара несёт магнит,
     * засчитывает его и запускает анимацию улетающего магнита
     */
    public void launch() {
        // With no spin running, launch does nothing.
        if (direction != 0 - 1) {
            direction = 0 - 1;

            // Only targets with event 1 award a magnet. For any other target the spin just
            // ends.
            if (ball.target.event == 1) {
                gameCoins += 1;
                totalCoins += 1;

                Vector2 position = ball.body.getPosition();

                magnetX = position.x;
                magnetY = position.y;

                magnetoEffect.setRotation(com.badlogic.gdx.math.MathUtils.random(-180.0f, 180.0f));
                magnetoEffect.setAlpha(1.0f);
                magnetoEffect.setCenter(magnetX, magnetY);

                // The swing distance is random, between 2.3 and 3.1.
                swingOffset = com.badlogic.gdx.math.MathUtils.random(2.3f, 3.1f);
                flipSide = magnetY >= 7.5f;

                if (flipSide) {
                    trailSprite = trailSpriteA;

                    // The emitter's high angle range is set differently for each side, to match
                    // the direction of the swing.
                    particleFx.getEmitters().first().getAngle().setHigh(10, -180 - 10);
                } else {
                    trailSprite = trailSpriteB;

                    particleFx.getEmitters().first().getAngle().setHigh(-10, 180 + 10);
                }

                trailSprite.setAlpha(0.7f);
                // The trail starts at zero height, because factor 0 makes the height negative and
                // it is floored at 0.
                positionTrail(0);

                magnetoEffect.timer = 0;
                magnetoEffect.state = 1;
            }
        }
    }

    /** Нет активных анимаций */
    public boolean isIdle() {
        // True only when the spin, the flying magnet and the particles have all stopped.
        return direction == 0 - 1 && magnetoEffect.state == 0 - 1 && particleState == 0 - 1;
    }

    /** Вызывается в основном цикле, когда она анимируется*/
    public void draw() {
        // Particles are drawn first, so the spinning and flying magnets appear on top of them.
        if (particleState != 0 - 1) particleFx.draw(GameScreen.instance.batch);

        if (direction != 0 - 1) {
            flipTrail.draw(GameScreen.instance.batch);
            magnetoBody.draw(GameScreen.instance.batch);
        }

        if (magnetoEffect.state != 0 - 1) {
            trailSprite.draw(GameScreen.instance.batch);
            magnetoEffect.draw(GameScreen.instance.batch);
        }
    }

    /** Сброс всех переменных анимации */
    public void reset(){
        // Only the states are cleared; sprites and particles keep their values until they are
        // started again.
        direction = 0 - 1;
        magnetoEffect.state = 0 - 1;
        particleState = 0 - 1;
    }
}
