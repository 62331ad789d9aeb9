/*
 * Runs Time Rush as a GameFlow: init plugs in the mode's parameter, ticker, phase, HUD, particle
 * and board objects, and the later callbacks route input and stage changes to them. onStageChanged
 * with state 0 starts a round and with state 1 ends it. Each call of it reloads the best time,
 * counts an attempt and starts the screen transition. onEnter grades the finished run against the
 * saved best and banks points from frameCount.
 */
package com.weltavex.polarity.timerush;

import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.ParticlePool;
import com.weltavex.polarity.endless.InitialState;
import com.weltavex.polarity.text.LocalText;

/**
 * Single shared mode object. init wires the time-rush collaborators, sets count and reloads saved
 * best time, points total and attempt count, then returns itself so the call can be chained.
 */
public class TimeRushMode extends GameFlow {
    public static TimeRushMode instance = new TimeRushMode();

    private TimeRushMode() {
    }

    /**
     * init must run before the callbacks below, which call the objects it assigns; count takes the
     * argument and meter the gm_timerush text.
     */
    public TimeRushMode init(int timeRushCount) {
        count = timeRushCount;
        label = "YOUR_LEADERBOARD_ID";
        params = MagnetLogic.instance;
        ticker = InitialState.instance;
        phase = TimeRushShare.instance;
        hud = SlidingPanel.instance;
        particles = TimeAttackMode.instance;
        board = TimeRushScreen.instance;
        meter = new LocalText("gm_timerush");
        GamePrefs.loadTimeRushBest();
        GamePrefs.loadTimeRushPoints();
        GamePrefs.loadAttempts();
        return this;
    }

    @Override
    public void handleInput(MagicBall.Target target) {
        // Event 1 goes to the hit handler, 2 to the miss handler, and any other value is ignored.
        switch (target.event) {
            case 1:
                particles.onHitParticle(target);
                return;
            case 2:
                particles.onMiss(target);
                return;
            default:
                return;
        }
    }

    @Override
    public void onStageChanged(byte state) {
        // These two calls run for every state, including unknown ones, before the switch.
        GamePrefs.loadTimeRushBest();
        GamePrefs.incrementAttempts();
        switch (state) {
            case 0:
                active = true;
                Haptics.onRoundStart();
                // params.apply resets the MagicBall spawn, speed and counter statics before the
                // ticker, HUD and particles start.
                params.apply();
                ticker.update();
                hud.onStart();
                particles.onStartParticles();
                break;
            case 1:
                active = false;
                // Ending a round drops maxSpawn back to spawnMin and missCount to 0, then restarts
                // the time-attack object.
                MagnetLogic.instance.restoreSpeed();
                hud.onStart();
                TimeAttackMode.instance.restart();
                break;
            default:
                break;
        }
        GameScreen.instance.startTransition(state);
    }

    @Override
    protected void onEnter() {
        // phaseIndex is 2 for a new best, 1 when within 5000 of the saved best, else 0. With
        // savedBest 16000: 12000 gives 1, 10000 gives 0. A tickCount of 0 or less always gives 0.
        if (ParticlePool.tickCount > 0L) {
            if (GamePrefs.saveTimeRushBest(ParticlePool.tickCount)) {
                TimeRushShare.instance.phaseIndex = 2;
            } else if (ParticlePool.tickCount + 5000L > TimeAttackMode.instance.savedBest) {
                TimeRushShare.instance.phaseIndex = 1;
            } else {
                TimeRushShare.instance.phaseIndex = 0;
            }
        } else {
            TimeRushShare.instance.phaseIndex = 0;
        }
        // Integer division keeps whole thousands and writes them back into frameCount, so 2999
        // becomes 2, and that amount is added to the points total.
        ParticlePool.frameCount /= 1000L;
        GamePrefs.addTimeRushPoints(ParticlePool.frameCount);
    }

    @Override
    public void onUpdate() {
        hud.onRelease();
        particles.onDraw();
    }

    @Override
    public void onExit() {
        hud.onReset();
        particles.onFinish();
    }

    public void refreshRing() {
        // Counts an attempt, then swaps the indicator ring sprite; the screen's transition
        // callback calls this when an unlock transition starts.
        GamePrefs.incrementAttempts();
        TimeRushScreen.instance.refreshRingButton();
    }
}
