/*
 * Runs a countdown mode for the HUD: the player starts with 15 s on mainMeter, each hit adds a
 * random bonus and each miss subtracts a penalty, while scoreMeter shows elapsed play time.
 * onHitParticle and onMiss store a signed millisecond amount in the target, onRelease adds it to
 * the pending lastTick, and animateGain or animateLoss later applies it to remainingMs in the
 * middle of a squash-and-stretch bump, clamped to maxTimeMs. onDraw drives everything per frame by
 * GameFlow stage, and only stage 2 advances the clocks. When remainingMs runs out,
 * updateRoundState stops spawning and waits for live balls, bumps and busy lanes to settle before
 * switching to stage 4. The unit fields seconds, minutes, hours and centiseconds are shared
 * scratch space that every formatter overwrites.
 */
package com.weltavex.polarity.timerush;

import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.EncouragementManager;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.HudRenderer;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.text.FloatingText;

public class TimeAttackMode extends ParticlePool {
    /**
     * Single shared instance; the constructor is private, so other code reaches this mode only
     * through this field.
     */
    public static TimeAttackMode instance = new TimeAttackMode();

    /**
     * Countdown value loaded by onStartParticles and restart; 15000 ms shows as "15.00".
     */
    private final long startTimeMs = 15000L;
    /**
     * Upper cap for remainingMs after any gain; 59990 ms displays as "59.99", and since the
     * countdown starts at 15000 and otherwise only drops, mainMeter stays in the
     * seconds.centiseconds form.
     */
    private final long maxTimeMs = 59990L;

    /**
     * Countdown left in milliseconds; frame subtraction or a penalty can push it below zero, which
     * showCountdown renders as "--:--" and updateRoundState treats as time up.
     */
    private long remainingMs;

    /**
     * Whole elapsed second last written to scoreMeter, so updateClock refreshes that text once per
     * second instead of every frame.
     */
    private long lastSecond;
    private long seconds;
    private long minutes;
    private long hours;
    private long centiseconds;

    /**
     * Target colour per palette index, split by channel across these three arrays: index 2 is used
     * with at least 10500 ms left, 1 with at least 5500 ms, 0 below that, and updateColors blends
     * mainMeter toward the chosen column.
     */
    private final float[] paletteRed  = {240f / 255f, 220f / 255f,  55f / 255f};
    private final float[] paletteGreen  = { 85f / 255f, 210f / 255f, 240f / 255f};
    private final float[] paletteBlue  = { 85f / 255f,  50f / 255f,  90f / 255f};

    /**
     * paletteIndex starts at -1 so the first updateColors call sees a change; paletteStep is 0
     * when idle, 1 to recompute the blend deltas from the current colour, and 2 while blending.
     */
    private byte paletteIndex;
    private byte paletteStep;
    /**
     * Full per-channel distance from the colour at blend start to the target, applied as a
     * fraction each frame, with flags that stop each channel once it reaches its target.
     */
    private float redStep, greenStep, blueStep;
    private boolean redDone, greenDone, blueDone;

    /**
     * Direction of the idle scale pulse: true grows toward maxScale, false shrinks toward
     * minScale.
     */
    private boolean scaleToggle;
    private boolean moveUp;
    private float targetAngle;

    /**
     * Bounds of the idle pulse; maxScale is also the end scale of the fade-in in isDone.
     */
    private final float maxScale = 1.07f;
    private final float minScale = 0.93f;

    private TimeAttackMode() {
    }

    /**
     * Turns a positive millisecond amount into the floating label text, dropping leading fields
     * that are zero. For example 5500 gives 550 centiseconds, then 5 s and 50 cs, "05.50"; 65000
     * gives "01:05.00".
     */
    private String formatTime(long ms) {
        // Integer division truncates below 10 ms, so 2995 ms formats with 99 centiseconds.
        centiseconds = ms / 10;
        seconds = centiseconds / 100;
        centiseconds %= 100;
        minutes = seconds / 60;
        seconds %= 60;
        hours = minutes / 60;
        minutes %= 60;

        String hStr = hours + "";
        if (hStr.length() == 1) hStr = "0" + hours;
        String mStr = minutes + "";
        if (mStr.length() == 1) mStr = "0" + minutes;
        String sStr = seconds + "";
        if (sStr.length() == 1) sStr = "0" + seconds;
        String cStr = centiseconds + "";
        if (cStr.length() == 1) cStr = "0" + centiseconds;

        String result;
        if (hours == 0) {
            if (minutes == 0)
                result = sStr + "." + cStr;
            else
                result = mStr + ":" + sStr + "." + cStr;
        } else
            result = hStr + ":" + mStr + ":" + sStr + "." + cStr;

        // Only the first character is stripped, so 5500 shows as "5.50", 65000 as "1:05.00", and
        // 500 ms gives "00.50" shown as "0.50".
        if (result.startsWith("0"))
            result = result.substring(1);
        return result;
    }

    /**
     * Per-frame clock step used only in stage 2: the countdown always drains, while elapsed time
     * in tickCount and frameCount grows only while MagicBall.spawning is set.
     */
    private void updateClock() {
        // Frame time becomes whole milliseconds by truncation, so a 0.0166 s frame removes 16 ms.
        remainingMs -= (long) (GameConstants.frameTime * 1000.0f);
        updateRoundState();
        // The countdown text is written after updateRoundState, which may set a negative
        // remainingMs to 0 when the round ends, so the final text reads "00.00".
        showCountdown();

        if (MagicBall.spawning) {
            tickCount += (long) (GameConstants.frameTime * 1000.0f);
            frameCount += (long) (GameConstants.frameTime * 1000.0f);
            // seconds is recomputed from tickCount here because showCountdown has just overwritten
            // it with the countdown's seconds.
            seconds = tickCount / 1000L;
            if (seconds != lastSecond) {
                lastSecond = seconds;
                showClock();
                // Once the elapsed time passes a stored savedBest above zero, this is called again
                // on every new second.
                if (tickCount > savedBest && savedBest > 0L)
                    EncouragementManager.startHiscore();
            }
        }
    }

    /**
     * Keeps balls spawning while time remains; once remainingMs is zero or less it either ends the
     * round or holds it open until play settles, checked again each frame.
     */
    private void updateRoundState() {
        if (remainingMs > 0) {
            if (!MagicBall.spawning)
                MagicBall.spawning = true;
        } else {
            // Time is up, but the round ends only when no ball is live, no time change is still
            // animating (bumpStage 0), and no lane target is in state 1 or 2.
            boolean allClear = MagicBall.spawnCount == 0 && bumpStage == 0;

            if (allClear) {
                // Any lane whose target event is 1 or 2 keeps the round open; the loop stops at
                // the first such lane.
                for (byte i = 0; i < GameWorld.INSTANCE.lanes.length; i = (byte) (i + 1)) {
                    switch (GameWorld.INSTANCE.lanes[i].target.event) {
                        case 1:
                        case 2:
                            allClear = false;
                            break;
                    }
                    if (!allClear) break;
                }
            }

            if (allClear) {
                // Clamping to 0 means any later countdown text reads "00.00" rather than "--:--".
                remainingMs = 0;
                // Stage 4 makes onDraw skip updateClock, so neither clock ticks after this while
                // bumps, particles and colours still animate.
                GameFlow.setStage((byte) 4);
                GameWorld.INSTANCE.resumeGame();
                // MagicBall.failed records whether the elapsed play time exceeded the stored
                // savedBest.
                MagicBall.failed = tickCount > savedBest;
            } else {
                // While waiting, spawning stays off, so tickCount stops growing, and each frame
                // every lane in phase 1 or 2 gets target event 4.
                MagicBall.spawning = false;
                for (byte i = 0; i < GameWorld.INSTANCE.lanes.length; i++) {
                    switch (GameWorld.INSTANCE.lanes[i].getPhase()) {
                        case 1:
                        case 2:
                            GameWorld.INSTANCE.lanes[i].target.event = 4;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Writes elapsed time to scoreMeter as space-separated two-digit fields without centiseconds,
     * with hours only when nonzero: tickCount 125000 gives 125 s, then 2 min 5 s, "02 05".
     */
    private void showClock() {
        seconds = tickCount / 1000L;
        minutes = seconds / 60L;
        seconds %= 60L;
        hours = minutes / 60L;
        minutes %= 60L;

        String hStr = hours + "";
        if (hStr.length() == 1) hStr = "0" + hours;
        String mStr = minutes + "";
        if (mStr.length() == 1) mStr = "0" + minutes;
        String sStr = seconds + "";
        if (sStr.length() == 1) sStr = "0" + seconds;

        String result = (hours == 0L) ? (mStr + " " + sStr) : (hStr + " " + mStr + " " + sStr);
        scoreMeter.setText(result);
    }

    /**
     * Writes remainingMs to mainMeter in the same layout as formatTime but keeps the leading zero,
     * so 5500 ms shows "05.50" and 15000 ms shows "15.00".
     */
    private void showCountdown() {
        if (remainingMs < 0L) {
            mainMeter.setText("--:--");
            return;
        }
        centiseconds = remainingMs / 10;
        seconds = centiseconds / 100;
        centiseconds %= 100;
        minutes = seconds / 60;
        seconds %= 60;
        hours = minutes / 60;
        minutes %= 60;

        String hStr = hours + "";
        if (hStr.length() == 1) hStr = "0" + hours;
        String mStr = minutes + "";
        if (mStr.length() == 1) mStr = "0" + minutes;
        String sStr = seconds + "";
        if (sStr.length() == 1) sStr = "0" + seconds;
        String cStr = centiseconds + "";
        if (cStr.length() == 1) cStr = "0" + centiseconds;

        String result;
        if (hours == 0) {
            if (minutes == 0)
                result = sStr + "." + cStr;
            else
                result = mStr + ":" + sStr + "." + cStr;
        } else
            result = hStr + ":" + mStr + ":" + sStr + "." + cStr;

        mainMeter.setText(result);
    }

    /**
     * Spawns a floating label beside mainMeter for the amount being applied, read from the pending
     * lastTick, so callers run it before clearing lastTick. Positive amounts get "+" and green,
     * negative ones "-" and red with the magnitude passed to formatTime, which expects a positive
     * value; zero shows nothing.
     */
    @Override
    protected void onClear() {
        if (lastTick != 0L) {
            FloatingText ft = obtainParticle();
            if (lastTick > 0)
                ft.setText("+" + formatTime(lastTick));
            else
                ft.setText("-" + formatTime(-lastTick));

            if (lastTick > 0)
                ft.setColor(0.4f, 1.0f, 0.4f, 1.0f);
            else
                ft.setColor(1.0f, 0.3f, 0.3f, 1.0f);

            // Offsets are fractions of GameConstants.maxSize: 0.15 to the right of mainMeter's
            // centre and 0.12 lower in y.
            ft.setDensityScaled(GameConstants.maxSize * 0.09f, false);
            ft.startX = mainMeter.getCenterX() + GameConstants.maxSize * 0.15f;
            ft.setPosition(ft.startX, mainMeter.getCenterY() - GameConstants.maxSize * 0.12f);
            ft.elapsed = 1.2f;
        }
    }

    /**
     * bumpStage is the stage: 0 idle, 1 to 4 gain, -1 to -4 loss. Stage 1 re-checks the sign of
     * lastTick. Stage 2 squashes Y to 70% over 0.084 s, then applies the time. Stage 3 stretches
     * to 130% over 0.15 s. Stage 4 settles back over 0.084 s. It then loops to stage 1 if more
     * time has built up.
     */
    private void animateGain() {
        // Acts only for positive stages, so animateGain and animateLoss can both run every frame
        // while at most one of them does anything.
        if (bumpStage >= 1) {
            bumpTime += GameConstants.frameTime;
            switch (bumpStage) {
                case 1:
                    // A release between bumps can flip the sign of the pending sum; stage 1 then
                    // hands over to the loss sequence or goes idle instead of bumping with the
                    // wrong sign.
                    if (lastTick < 0L) { bumpStage = -1; return; }
                    if (lastTick == 0L) { bumpStage = 0; return; }
                    // setActive(true) records the current Y scale as baseScaleY, and every stage
                    // below scales relative to it.
                    setActive(true);
                    bumpStage = (byte)(bumpStage + 1);
                    // fall through: the shrink step starts in the same frame
                case 2:
                    if (bumpTime < 0.084f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.084f);
                        // Linear blend from baseScaleY toward 70% of it; halfway through t is 0.5
                        // and the scale is 85% of baseScaleY.
                        mainMeter.setScaleY(baseScaleY - t * (baseScaleY - baseScaleY * 0.7f));
                    } else {
                        // Snaps to the exact end value because the last frame's bumpTime usually
                        // overshoots 0.084.
                        mainMeter.setScaleY(baseScaleY * 0.7f);
                        mainMeter.setColor(1.0f, 1.0f, 1.0f);
                        // The meter flashes white, and paletteStep 1 makes updateColors blend it
                        // back to the current palette colour from there.
                        paletteStep = 1;
                        // Clamp example: with 57000 ms left and 5000 pending, the sum 62000
                        // exceeds 59990, so lastTick is cut to 2990 and the floating label reads
                        // "+2.99".
                        if (remainingMs + lastTick > maxTimeMs) {
                            lastTick = maxTimeMs - remainingMs;
                            remainingMs = maxTimeMs;
                        } else
                            remainingMs += lastTick;
                        // onClear must run before lastTick is zeroed because it builds its label
                        // from lastTick.
                        onClear();
                        lastTick = 0L;
                        showCountdown();
                        // bumpTime restarts at zero so each stage times its own duration.
                        bumpTime = 0.0f;
                        bumpStage = (byte)(bumpStage + 1);
                    }
                    break;
                case 3:
                    if (bumpTime < 0.15f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.15f);
                        mainMeter.setScaleY(baseScaleY * 0.7f + t * (baseScaleY * 1.3f - baseScaleY * 0.7f));
                    } else {
                        mainMeter.setScaleY(baseScaleY * 1.3f);
                        bumpTime = 0.0f;
                        bumpStage = (byte)(bumpStage + 1);
                    }
                    break;
                case 4:
                    if (bumpTime < 0.084f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.084f);
                        mainMeter.setScaleY(baseScaleY * 1.3f - t * (baseScaleY * 1.3f - baseScaleY));
                    } else {
                        mainMeter.setScaleY(baseScaleY);
                        // Releases that arrived during the bump leave a nonzero lastTick, which
                        // restarts the gain sequence at 1 or switches to the loss sequence at -1.
                        if (lastTick > 0L)
                            bumpStage = 1;
                        else if (lastTick < 0L)
                            bumpStage = -1;
                        else
                            bumpStage = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Mirror of animateGain for negative stages: it bumps the X scale to 80%, then 120%, then
     * back, instead of Y, and flashes palette colour 0 instead of white.
     */
    private void animateLoss() {
        if (bumpStage <= -1) {
            bumpTime += GameConstants.frameTime;
            switch (bumpStage) {
                case -1:
                    // Like stage 1, hands over to the gain sequence or goes idle if the pending
                    // sum is no longer negative.
                    if (lastTick > 0L) { bumpStage = 1; return; }
                    if (lastTick == 0L) { bumpStage = 0; return; }
                    setActive(false);
                    bumpStage = (byte)(bumpStage - 1);
                    // fall through: the shrink step starts in the same frame
                case -2:
                    if (bumpTime < 0.084f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.084f);
                        mainMeter.setScaleX(baseScaleX - t * (baseScaleX - baseScaleX * 0.8f));
                    } else {
                        mainMeter.setScaleX(baseScaleX * 0.8f);
                        // The meter flashes the low-time colour at palette index 0, then
                        // paletteStep 1 blends it back to the current palette colour.
                        mainMeter.setColor(paletteRed[0], paletteGreen[0], paletteBlue[0]);
                        paletteStep = 1;
                        // With a negative lastTick the else branch subtracts the penalty, and
                        // remainingMs may drop below zero, which showCountdown shows as "--:--".
                        if (remainingMs + lastTick > maxTimeMs) {
                            lastTick = maxTimeMs - remainingMs;
                            remainingMs = maxTimeMs;
                        } else
                            remainingMs += lastTick;
                        onClear();
                        lastTick = 0L;
                        showCountdown();
                        bumpTime = 0.0f;
                        bumpStage = (byte)(bumpStage - 1);
                    }
                    break;
                case -3:
                    if (bumpTime < 0.15f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.15f);
                        mainMeter.setScaleX(baseScaleX * 0.8f + t * (baseScaleX * 1.2f - baseScaleX * 0.8f));
                    } else {
                        mainMeter.setScaleX(baseScaleX * 1.2f);
                        bumpTime = 0.0f;
                        bumpStage = (byte)(bumpStage - 1);
                    }
                    break;
                case -4:
                    if (bumpTime < 0.084f) {
                        float t = com.badlogic.gdx.math.Interpolation.linear.apply(bumpTime / 0.084f);
                        mainMeter.setScaleX(baseScaleX * 1.2f - t * (baseScaleX * 1.2f - baseScaleX));
                    } else {
                        mainMeter.setScaleX(baseScaleX);
                        if (lastTick > 0L)
                            bumpStage = 1;
                        else if (lastTick < 0L)
                            bumpStage = -1;
                        else
                            bumpStage = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Per-frame cosmetic pass: fades scoreMeter's grey level, blends mainMeter toward the palette
     * colour for the time left, swings its rotation, and pulses its scale when no bump is running.
     */
    private void updateColors(){
        // Only the red channel is read because scoreMeter is kept grey; it rises to 1 at 1.5 per
        // second while time remains and falls to 0.45 once time is up.
        float grey = scoreMeter.getColor().r;
        float speed = 1.5f * GameConstants.frameTime;
        if (remainingMs > 0) {
            if (grey < 1.0f) {
                grey += speed;
                if (grey >= 1.0f) grey = 1.0f;
                scoreMeter.setColor(grey, grey, grey);
            }
        } else if (grey > 0.45f) {
            grey -= speed;
            if (grey <= 0.45f) grey = 0.45f;
            scoreMeter.setColor(grey, grey, grey);
        }

        int newPalette;
        // For example 10499 ms left picks index 1 and 5499 ms picks 0; a change sets paletteStep
        // to 1 so the blend restarts.
        if (remainingMs >= 10500L)
            newPalette = 2;
        else if (remainingMs >= 5500L)
            newPalette = 1;
        else
            newPalette = 0;

        if (newPalette != paletteIndex) {
            paletteIndex = (byte) newPalette;
            paletteStep = 1;
        }

        if (paletteStep > 0) {
            float currentRed = mainMeter.getColor().r;
            float currentGreen = mainMeter.getColor().g;
            float currentBlue = mainMeter.getColor().b;
            switch (paletteStep) {
                case 1:
                    // Deltas come from the current colour, so a blend interrupted by a new palette
                    // starts from wherever the colour stands.
                    redStep = paletteRed[paletteIndex] - currentRed;
                    greenStep = paletteGreen[paletteIndex] - currentGreen;
                    blueStep = paletteBlue[paletteIndex] - currentBlue;
                    redDone = false;
                    greenDone = false;
                    blueDone = false;
                    paletteStep = (byte)(paletteStep + 1);
                    // fall through: start blending in the same frame
                case 2:
                    if (!redDone) {
                        // Each frame moves redStep × 1.5 × frameTime, so a channel covers its
                        // whole distance in about 0.67 s whatever its size; the sign check stops
                        // it at the target on overshoot.
                        currentRed += redStep * speed;
                        if (redStep >= 0) {
                            if (currentRed >= paletteRed[paletteIndex]) { currentRed = paletteRed[paletteIndex]; redDone = true; }
                        } else {
                            if (currentRed <= paletteRed[paletteIndex]) { currentRed = paletteRed[paletteIndex]; redDone = true; }
                        }
                    }
                    if (!greenDone) {
                        currentGreen += greenStep * speed;
                        if (greenStep >= 0) {
                            if (currentGreen >= paletteGreen[paletteIndex]) { currentGreen = paletteGreen[paletteIndex]; greenDone = true; }
                        } else {
                            if (currentGreen <= paletteGreen[paletteIndex]) { currentGreen = paletteGreen[paletteIndex]; greenDone = true; }
                        }
                    }
                    if (!blueDone) {
                        currentBlue += blueStep * speed;
                        if (blueStep >= 0) {
                            if (currentBlue >= paletteBlue[paletteIndex]) { currentBlue = paletteBlue[paletteIndex]; blueDone = true; }
                        } else {
                            if (currentBlue <= paletteBlue[paletteIndex]) { currentBlue = paletteBlue[paletteIndex]; blueDone = true; }
                        }
                    }
                    // The blend ends only after all three channels have arrived, each clamped to
                    // its exact target.
                    if (redDone && greenDone && blueDone) paletteStep = 0;
                    break;
            }
            mainMeter.setColor(currentRed, currentGreen, currentBlue);
        }

        // targetAngle is the rotation to reach. The meter turns toward it at 3 per second, then
        // pickTargetAngle sets a new target on the other side.
        float angle = mainMeter.getRotation();
        float oscillate = 3.0f * GameConstants.frameTime;
        if (moveUp) {
            if (angle + oscillate >= targetAngle) {
                mainMeter.setRotation(targetAngle);
                pickTargetAngle();
            } else
                mainMeter.setRotation(angle + oscillate);
        } else {
            if (angle - oscillate <= targetAngle) {
                mainMeter.setRotation(targetAngle);
                pickTargetAngle();
            } else
                mainMeter.setRotation(angle - oscillate);
        }

        // The idle pulse runs only outside a bump, since bumps write scale per axis; it reads Y,
        // sets both axes, and moves 0.12 per second between 0.93 and 1.07.
        if (bumpStage == 0) {
            float scale = mainMeter.getScaleY();
            float pulse = 0.12f * GameConstants.frameTime;
            if (scaleToggle) {
                if (scale + pulse > maxScale) {
                    mainMeter.setScale(maxScale);
                    scaleToggle = !scaleToggle;
                } else
                    mainMeter.setScale(scale + pulse);
            } else {
                if (scale - pulse < minScale) {
                    mainMeter.setScale(minScale);
                    scaleToggle = !scaleToggle;
                } else
                    mainMeter.setScale(scale - pulse);
            }
        }
    }

    /**
     * Sign alternates each call and the size comes from MathUtils.random(2.0f, 4.0f). moveUp records which way
     * the next swing goes.
     */
    private void pickTargetAngle() {
        float mag = com.badlogic.gdx.math.MathUtils.random(2.0f, 4.0f);
        if (moveUp) {
            targetAngle = -mag;
            moveUp = false;
        } else {
            targetAngle = mag;
            moveUp = true;
        }
    }

    /**
     * Resets the mode for a new run: elapsed time to zero, countdown to 15 s, both meters
     * transparent at scale 0.1 for isDone to fade and grow in, and live particles recycled.
     * poolTime gets the -2 sentinel meaning no paused alpha is stored.
     */
    @Override
    public void onStartParticles() {
        poolTime = -2.0f;

        scoreMeter.setDensityScaled(GameConstants.maxSize * 0.165f, false);
        scoreMeter.setPosition(GameConstants.halfWidth, 7.5f + GameConstants.maxSize * 0.075f);
        scoreMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        scoreMeter.setScaleY(1.0f);
        // The last argument tells EncouragementManager whether a best time exists; restart passes
        // false as the second argument where this passes true.
        EncouragementManager.show(scoreMeter.getBaseline(), true, savedBest > 0L);

        // -1 matches no palette, so the first updateColors call starts a blend toward the right
        // colour.
        paletteIndex = -1;
        paletteStep = 0;
        mainMeter.setDensityScaled(GameConstants.maxSize * 0.12f, false);
        mainMeter.setPosition(GameConstants.halfWidth, 7.5f - GameConstants.maxSize * 0.12f);
        mainMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mainMeter.setScale(0.1f);
        mainMeter.setRotation(0.0f);
        recycleParticles();

        tickCount = 0L;
        seconds = tickCount;
        lastSecond = tickCount;
        lastTick = 0L;
        remainingMs = startTimeMs;
        showClock();
        showCountdown();

        scaleToggle = false;
        // A random first swing direction; pickTargetAngle flips it and aims at the matching side.
        moveUp = com.badlogic.gdx.math.MathUtils.randomBoolean();
        pickTargetAngle();
        bumpStage = 0;
        pooling = false;
    }

    /**
     * Applies factor, clamped to 0..1, to the alphas saved by onPause: poolTime for both meters
     * and each particle's startY. A factor of 0.5 with a saved alpha of 0.8 gives 0.4.
     */
    @Override
    public void onScale(float factor) {
        float level = factor > 1.0f ? 1.0f : factor;
        if (level < 0.0f) level = 0.0f;
        scoreMeter.setAlpha(poolTime * level);
        mainMeter.setAlpha(poolTime * level);
        for (byte idx = 0; idx < activeParticles.size; idx++)
            activeParticles.get(idx).setAlpha(activeParticles.get(idx).startY * level);
    }

    /**
     * Before a bump, copies the scale of the axis the bump animates onto the other axis so both
     * start equal; gain bumps Y and keeps baseScaleY, loss bumps X and keeps baseScaleX.
     * scaleToggle true makes the idle pulse grow first once the bump ends.
     */
    @Override
    protected void setActive(boolean gain) {
        // equalise both scale axes before the bump animation starts
        if (gain) {
            baseScaleY = mainMeter.getScaleY();
            if (baseScaleY != mainMeter.getScaleX()) {
                mainMeter.setScaleX(baseScaleY);
            }
        } else {
            baseScaleX = mainMeter.getScaleX();
            if (baseScaleX != mainMeter.getScaleY()) {
                mainMeter.setScaleY(baseScaleX);
            }
        }
        scaleToggle = true;
    }

    /**
     * Fade-in, called until it returns true, after which it returns true at once while pooling
     * stays set.
     */
    @Override
    public boolean isDone() {
        if (pooling) return true;
        float alpha = scoreMeter.getAlpha();
        float step = 2.0f * GameConstants.frameTime;
        // Near zero the alpha gets a double step, so with frameTime 1/60 the first call moves from
        // 0 to about 0.067.
        if (alpha <= 0.01f) alpha += step;
        alpha += step;
        // Scale is alpha to the power 0.9 times maxScale, and alpha is stored back as
        // scale/maxScale, which the next call reads; it ends when that reaches 1 and the meter
        // sits at maxScale.
        float scale = (float) Math.pow(alpha, 0.9f);
        scale *= maxScale;
        if (scale >= maxScale) {
            scoreMeter.setAlpha(1.0f);
            mainMeter.setAlpha(1.0f);
            mainMeter.setScale(maxScale);
            pooling = true;
        } else {
            scoreMeter.setAlpha(scale / maxScale);
            mainMeter.setAlpha(scale / maxScale);
            mainMeter.setScale(scale);
        }
        return pooling;
    }

    /**
     * Fade-out: both meters lose alpha at 2 per second, snapping to 0 near the end, and the mode
     * counts as ready only when both are invisible, no bump runs, no particles are alive and
     * EncouragementManager is idle.
     */
    @Override public boolean isReady() {
        boolean mainGone = false, statsGone = false;
        float alpha = mainMeter.getColor().a;
        float step = 2.0f * GameConstants.frameTime;
        if (alpha - step <= 0.01f) {
            mainMeter.setAlpha(0.0f);
            mainGone = true;
        } else
            mainMeter.setAlpha(alpha - step);
        alpha = scoreMeter.getColor().a;
        if (alpha - step <= 0.01f) {
            scoreMeter.setAlpha(0.0f);
            statsGone = true;
        } else
            scoreMeter.setAlpha(alpha - step);
        return mainGone && statsGone && bumpStage == 0 && activeParticles.size == 0 && EncouragementManager.isIdle();
    }

    /**
     * Stage 2 is the only stage that runs updateClock; stages 1 and 4 keep the animations moving
     * with frozen clocks, and other stages do nothing here.
     */
    @Override
    public void onDraw() {
        switch (GameFlow.getStage()) {
            case 1:
                animateGain();
                animateLoss();
                updateParticles();
                updateColors();
                break;
            case 2:
                updateClock();
                animateGain();
                animateLoss();
                updateParticles();
                updateColors();
                break;
            case 4:
                animateGain();
                animateLoss();
                updateParticles();
                updateColors();
                break;
        }
    }

    /**
     * Same reset as onStartParticles except tickCount is kept, so elapsed time carries over, and
     * EncouragementManager.show gets false as its second argument.
     */
    void restart() {
        poolTime = -2.0f;

        scoreMeter.setDensityScaled(GameConstants.maxSize * 0.165f, false);
        scoreMeter.setPosition(GameConstants.halfWidth, GameConstants.maxSize * 0.075f + 7.5f);
        scoreMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        scoreMeter.setScaleY(1.0f);
        EncouragementManager.show(scoreMeter.getBaseline(), false, savedBest > 0L);

        paletteIndex = -1;
        paletteStep = 0;
        mainMeter.setDensityScaled(GameConstants.maxSize * 0.12f, false);
        mainMeter.setPosition(GameConstants.halfWidth, 7.5f - GameConstants.maxSize * 0.12f);
        mainMeter.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        mainMeter.setScale(0.1f);
        mainMeter.setRotation(0.0f);
        recycleParticles();

        // lastSecond comes from the kept tickCount, so updateClock leaves scoreMeter alone until
        // the next whole second passes.
        seconds = tickCount / 1000L;
        lastSecond = seconds;
        lastTick = 0L;
        remainingMs = startTimeMs;
        showClock();
        showCountdown();

        scaleToggle = false;
        moveUp = com.badlogic.gdx.math.MathUtils.randomBoolean();
        pickTargetAngle();
        bumpStage = 0;
        pooling = false;
    }

    /**
     * Reads savedBest after GamePrefs.loadTimeRushBest(). With padded set, 125000 ms gives "02 : 05".
     */
    String formatLabel(boolean padded){
        GamePrefs.loadTimeRushBest();
        String hStr, mStr, sStr;
        seconds = savedBest / 1000L;
        minutes = seconds / 60L;
        seconds %= 60L;
        hours = minutes / 60L;
        minutes %= 60L;
        hStr = hours + "";
        if (hStr.length() == 1)
            hStr = "0" + hours;
        mStr = minutes + "";
        if (mStr.length() == 1)
            mStr = "0" + minutes;
        sStr = seconds + "";
        if (sStr.length() == 1)
            sStr = "0" + seconds;
        // Without padded the fields are joined by single spaces, as on scoreMeter, so 125000 ms
        // gives "02 05".
        String sep = padded ? " : " : " ";
        return hours == 0L ? mStr + sep + sStr : hStr + sep + mStr + sep + sStr;
    }

    /**
     * Saves alphas once: poolTime below -1 means nothing is saved yet, so a second onPause keeps
     * the first values; scoreMeter's alpha goes to poolTime and each particle's to its startY.
     */
    @Override public void onPause() {
        if (poolTime < -1.0f) {
            poolTime = scoreMeter.getColor().a;
            for (byte idx = 0; idx < activeParticles.size; idx++)
                activeParticles.get(idx).startY = activeParticles.get(idx).getAlpha();
        }
    }

    /**
     * Restores the saved alphas only when poolTime holds a saved value, then puts back the -2
     * sentinel so a repeated call does nothing.
     */
    @Override public void onResume() {
        if (poolTime >= 0.0f) {
            scoreMeter.setAlpha(poolTime);
            mainMeter.setAlpha(poolTime);
            for (byte idx = 0; idx < activeParticles.size; idx++)
                activeParticles.get(idx).setAlpha(activeParticles.get(idx).startY);
            poolTime = -2.0f;
        }
    }

    @Override
    public void onFinish() {
        scoreMeter.draw();
        mainMeter.draw();
        for (byte idx = 0; idx < activeParticles.size; idx++)
            activeParticles.get(idx).draw();
    }

    /**
     * Scores a hit: every fifth combo hit triggers a haptic tap, and a random time bonus is
     * written to the target's label and stored in t.timestamp for onRelease to apply.
     */
    @Override
    public void onHitParticle(MagicBall.Target t) {
        if (++MagicBall.comboCount % 5 == 0) Haptics.tap();
        t.pending = HudRenderer.advanceRing();
        // MathUtils.random(40, 50) × 100 ms plus 500 ms per level above 1. For example 45 × 100 at level 3
        // gives 5500, shown as "+5.50".
        long bonus = com.badlogic.gdx.math.MathUtils.random(40, 50) * 100;
        bonus += (HudRenderer.level - 1) * 500;
        seconds = bonus / 1000L;
        // bonus is a multiple of 100, so centiseconds is 0, 10 and so on up to 90; the zero case
        // needs the extra 0, so 4000 at level 1 gives "+4.00" rather than "+4.0".
        centiseconds = bonus % 1000L / 10L;
        if (centiseconds == 0L)
            t.label.setText("+" + seconds + ".0" + centiseconds);
        else
            t.label.setText("+" + seconds + "." + centiseconds);
        t.timestamp = bonus;
        SlidingPanel.instance.onTimeChange(true);
    }

    /**
     * A miss ends the ring chain via HudRenderer.finishRings and stores a penalty of 8000 to 12000
     * ms in steps of 100, as a negative timestamp, for onRelease.
     */
    @Override
    public void onMiss(MagicBall.Target t) {
        HudRenderer.finishRings();
        t.timestamp = com.badlogic.gdx.math.MathUtils.random(80, 120) * -100;
        SlidingPanel.instance.onTimeChange(false);
    }

    /**
     * Adds the target's signed amount to the pending lastTick and starts or redirects a bump for
     * the sign of the total; a bump already running that way keeps its stage, and bumpTime
     * restarts the current stage's timer.
     */
    @Override
    public void onRelease(MagicBall.Target t) {
        lastTick += t.timestamp;
        if (lastTick >= 0L) {
            if (bumpStage <= 0) bumpStage = 1;
        } else {
            if (bumpStage >= 0) bumpStage = -1;
        }
        bumpTime = 0.0f;
        // Sound and encouragement follow this target's own sign, not the total, so a hit during a
        // larger pending loss still plays scoreUp; a zero timestamp plays nothing.
        if (t.timestamp > 0L) {
            SoundManager.scoreUp.play(0);
            EncouragementManager.registerHit();
        } else if (t.timestamp < 0L) {
            SoundManager.scoreDown.play(0);
            EncouragementManager.reset();
        }
    }
}
