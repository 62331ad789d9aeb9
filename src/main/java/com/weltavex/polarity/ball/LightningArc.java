/*
 * Animates lightning between pairs of balls, or between fixed points, with one instance per ball
 * kept in a static list. init must run before any instance is built, because the constructor
 * appends to that list. activate makes every arc idle with a random countdown, and updateAll ticks
 * each one. An idle arc counts down and may start an arc to a random eligible partner. An arcing
 * arc moves its chosen segment sprites to the current end points each frame and runs a chained
 * fade. tryConnect and the idle countdown start an arc only while fewer than two are running, and
 * renderAll draws shadows under segments.
 */
package com.weltavex.polarity.ball;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ByteArray;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;

public class LightningArc {
    /**
     * activeCount counts arcs started and not yet finished. state is the idle value that arcState
     * is compared with: 0 after activate and -1 after deactivate.
     */
    private static byte activeCount, state;
    private static Array<LightningArc> all;

    /**
     * Width-to-height ratio of the first sprite of each length class. It lets a segment's width
     * grow in proportion to the distance it spans.
     */
    private final float shortRatio, midRatio, longRatio;
    /**
     * Distance thresholds set by init that choose the short, mid or long sprite class.
     */
    private static float minSegmentLength, maxSegmentLength;

    private final MagicBall owner;
    private LightningArc partner;
    /**
     * Each class holds eight sprites with a shadow at the same index, so one shuffled index picks
     * a matching pair.
     */
    private Array<StateSprite> shortSegments, shortShadows;
    private Array<StateSprite> midSegments, midShadows;
    private Array<StateSprite> longSegments, longShadows;
    /**
     * The sprites picked for the current arc, in the order they fire.
     */
    private Array<StateSprite> arcSegments, arcShadows;
    /**
     * Holds the indices 0 to 7. arc shuffles it and takes the first entries, so the picked sprites
     * are distinct.
     */
    private ByteArray segmentIndex;

    /**
     * Ratio of the class chosen in arc, reused by updateArc when it resizes the sprites.
     */
    private float segmentRatio;
    // -1 off, 0 idle, 2 arcing
    private byte arcState;
    /**
     * Seconds left before the next arc attempt while idle.
     */
    private float timer;
    private int soundId;
    /**
     * One flag per position in all, filled each time the idle countdown runs out.
     */
    private boolean[] partnerCandidates;
    /**
     * When false, this end stays at anchor instead of following the owner's body.
     */
    private boolean anchoredToOwner;
    private Vector2 anchor;

    public LightningArc(MagicBall owner) {
        this.owner = owner;
        shortSegments = new Array<StateSprite>(false, 8);
        shortShadows = new Array<StateSprite>(false, 8);
        midSegments = new Array<StateSprite>(false, 8);
        midShadows = new Array<StateSprite>(false, 8);
        longSegments = new Array<StateSprite>(false, 8);
        longShadows = new Array<StateSprite>(false, 8);
        segmentIndex = new ByteArray(false, 8);

        for (byte i = 0; i < 8; i++) {
            shortSegments.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("lsrt"+i)));
            shortShadows.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("lsrt"+i+"sh")));
            midSegments.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("lmid"+i)));
            midShadows.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("lmid"+i+"sh")));
            longSegments.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("llng"+i)));
            longShadows.add(new StateSprite(SoundManager.ingameAtlas0.findRegion("llng"+i+"sh")));

            segmentIndex.add(i);
        }
        // Only sprite 0 is measured, so all eight sprites of a class are taken to share one aspect
        // ratio.
        shortRatio = shortSegments.get(0).getWidth()/ shortSegments.get(0).getHeight();
        midRatio = midSegments.get(0).getWidth()/ midSegments.get(0).getHeight();
        longRatio = longSegments.get(0).getWidth()/ longSegments.get(0).getHeight();

        arcSegments = new Array<StateSprite>(false, 8);
        arcShadows = new Array<StateSprite>(false, 8);
        partnerCandidates = new boolean[6];
        anchor = new Vector2();
        arcState = -1;
        // Fails if init has not run. An arc's position in all is the order of construction, which
        // tryConnect treats as the ball's index.
        all.add(this);
    }

    public static void init() {
        // Diagonal of a rectangle 15 tall and screenWidth wide. For example, a width of 20 gives a
        // diagonal of 25, so spans under 6.25 use short sprites, 6.25 to under 12.5 use mid
        // sprites, and 12.5 or more use long ones.
        float screenDiagonal = (float)Math.sqrt(Math.pow(15.0, 2.0)+Math.pow(GameConstants.screenWidth, 2.0));
        minSegmentLength = .25f*screenDiagonal;
        maxSegmentLength = .5f*screenDiagonal;
        all = new Array<LightningArc>(false, 6);
    }

    // Arcs the first two idle arcs between two fixed points
    public static void connect(Vector2 position1, Vector2 position2) {
        // arc1 is the first arc in list order whose arcState equals state, and arc2 is the next
        // such arc. If fewer than two are found, nothing starts. It passes -1, so a random sound
        // plays.
        LightningArc arc1 = null, arc2 = null;
        for (byte i = 0; i < all.size; i++) {
            if (all.get(i).arcState == state && arc1 == null) {
                arc1 = all.get(i);
            } else if (all.get(i).arcState == state && all.get(i) != arc1) {
                arc2 = all.get(i);
                break;
            }
        }
        if (arc1 != null && arc2 != null) {
            arc1.arc(arc2, position1, position2, -1);
        }
    }
    private void arc(LightningArc arc, Vector2 pos1, Vector2 pos2, int soundId) {
        // updateArc reads the far end through partner's own anchor fields each frame.
        partner = arc;
        arcSegments.clear();
        arcShadows.clear();

        // If pos1 is provided, this arc is anchored to a point in the world and not its owner
        Vector2 ballPos1, ballPos2;
        if (pos1 != null) {
            anchoredToOwner = false;
            anchor.set(pos1);
            ballPos1 = anchor;
        } else {
            anchoredToOwner = true;
            ballPos1 = owner.body.getPosition();
        }

        if (pos2 != null) {
            arc.anchoredToOwner = false;
            arc.anchor.set(pos2);
            ballPos2 = arc.anchor;
        } else {
            arc.anchoredToOwner = true;
            ballPos2 = arc.owner.body.getPosition();
        }
        float distX = ballPos2.x-ballPos1.x, distY = ballPos2.y-ballPos1.y;
        float distance = (float)Math.sqrt(Math.pow(distX, 2)+Math.pow(distY, 2));
        // acos gives the angle from the +y axis, from 0 to 180 degrees. It is negated when the
        // target lies to the right, because positive rotation turns counterclockwise. For example,
        // a target straight to the right gives acos(0) = 90, which becomes -90 and points the
        // sprite along +x.
        float angle = (float)Math.toDegrees(Math.acos(distY/distance));
        if (ballPos2.x > ballPos1.x) angle *= -1;

        Array<StateSprite> segments, shadows;
        if (distance >= maxSegmentLength) {
            segments = longSegments;
            shadows = longShadows;
            this.segmentRatio = longRatio;
        } else if (distance >= minSegmentLength) {
            segments = midSegments;
            shadows = midShadows;
            this.segmentRatio = midRatio;
        } else {
            segments = shortSegments;
            shadows = shortShadows;
            this.segmentRatio = shortRatio;
        }
        // The sprite is distance tall and its width is ratio times distance, so its aspect ratio
        // is kept.
        float length = segmentRatio*distance;
        segmentIndex.shuffle();

        // Both bounds are inclusive, so 2 to 5 segments fire, each a different sprite because the
        // shuffled indices are distinct.
        byte count = (byte)MathUtils.random(2, 5);
        for (byte i = 0; i < count; i++) {
            StateSprite segment = segments.get(segmentIndex.get(i));
            StateSprite shadow = shadows.get(segmentIndex.get(i));
            boolean flipX = MathUtils.randomBoolean(), flipY = MathUtils.randomBoolean();

            segment.setFlip(flipX, flipY);
            segment.setSize(length, distance);
            // The origin at the bottom centre, placed on ballPos1 by setCenterX and setY, makes
            // the rotation pivot on the start point so the top reaches the far end.
            segment.setOrigin(length/2f, 0);
            segment.setCenterX(ballPos1.x);
            segment.setY(ballPos1.y);
            segment.setRotation(angle);
            // Every picked sprite starts invisible and waiting. Only the first is set to fade in
            // below, and updateArc starts the rest one after another.
            segment.setAlpha(0);
            segment.timer = 0;
            segment.state = 0;

            shadow.setFlip(flipX, flipY);
            shadow.setSize(length, distance);
            shadow.setOrigin(length/2f, 0);
            shadow.setCenterX(ballPos1.x);
            shadow.setY(ballPos1.y);
            shadow.setRotation(angle);
            shadow.setAlpha(0);
            shadow.timer = 0;
            shadow.state = 0;

            arcSegments.add(segment);
            arcShadows.add(shadow);
        }
        arcSegments.get(0).state = 1;
        arcShadows.get(0).state = 1;

        arcState = 2;

        // A non-negative id from a collision is stored and replayed. Otherwise playRandom supplies
        // the id that is reused for the chained segment sounds.
        if (soundId >= 0) {
            this.soundId = soundId;
            SoundManager.electro.play(this.soundId);
        } else {
            this.soundId = SoundManager.electro.playRandom();
        }
        // Undone in updateArc once every segment and shadow has finished.
        activeCount++;
    }

    /**
     * Every arc is checked, and only the one owned by ball freezes its end. Because arcs that
     * target this ball read its end through partner.anchor, their far ends freeze as well.
     */
    static void detachFrom(MagicBall ball) {
        for (byte i = 0; i < all.size; i++) {
            all.get(i).anchorToOwner(ball);
        }
    }

    // Called by ParticleCollision when two balls collide.
    static void tryConnect(MagicBall ball1, MagicBall ball2, int soundId) {
        // Starts at most one arc and only between balls whose target.polarity differs. It tries ball1's
        // arc first, then ball2's.
        if (activeCount < 2 && ball1.target.polarity != ball2.target.polarity) {
            // Assumes an arc's position in all equals its ball's index.
            LightningArc arc1 = all.get(ball1.index);
            LightningArc arc2 = all.get(ball2.index);

            if (arc1.arcState == state) {
                arc1.arc(arc2, null, null, soundId);

            } else if (arc2.arcState == state) {
                arc2.arc(arc1, null, null, soundId);
            }
        }
    }
    public static void activate() {
        activeCount = 0;
        state = 0;
        for (byte i = 0; i < all.size; i++) {
            LightningArc arc = all.get(i);

            // A random 5 to 15 second countdown staggers each arc's first attempt.
            arc.timer = MathUtils.random(5f, 15f);
            arc.arcState = state;
        }
    }

    private void anchorToOwner(MagicBall owner) {
        // Detaches the arc from 'owner', leaving its end at the owner's current position
        if (owner == this.owner && anchoredToOwner) {
            anchor.set(owner.body.getPosition());
            anchoredToOwner = false;
        }
    }
    /**
     * With state -1, idle arcs and the value restored after an arc finishes both mean off.
     * updateArc and renderArc then skip every arc, which also cuts off any arc already running.
     */
    public static void deactivate() {
        activeCount = 0;
        state = -1;
        for (byte i = 0; i < all.size; i++) {
            LightningArc arc = all.get(i);
            arc.arcState = state;
        }
    }

    public static void updateAll() {
        for (byte i = 0; i < all.size; i++) {
            all.get(i).updateArc();
        }
    }
    /**
     * Each case ends in a return, so one call advances exactly one stage. The off case does
     * nothing.
     */
    private void updateArc() {
        float strength, eased;
        boolean completed, shadowCompleted;
        com.badlogic.gdx.math.Vector2 ballPos1, ballPos2;
        StateSprite segment, shadow;
        float distX, distY, distance, length, angle;

        switch (arcState) {
            case -1:
                return;
            case 2:
                // These stay true only if no segment or shadow is still waiting, fading in or
                // fading out this frame.
                completed = true;
                shadowCompleted = true;

                // While anchored to its owner, each end follows that ball's position
                if (anchoredToOwner) {
                    // The end points are read again every frame, so the bolt stretches and turns
                    // to follow moving balls.
                    ballPos1 = owner.body.getPosition();
                } else {
                    ballPos1 = anchor;
                }
                if (partner.anchoredToOwner) {
                    ballPos2 = partner.owner.body.getPosition();
                } else {
                    ballPos2 = partner.anchor;
                }
                distX = ballPos2.x - ballPos1.x;
                distY = ballPos2.y - ballPos1.y;

                distance = (float)Math.sqrt(Math.pow(distX, 2) + Math.pow(distY, 2));
                length = segmentRatio*distance;

                angle = (float)Math.toDegrees(Math.acos(distY/distance));
                if (ballPos2.x > ballPos1.x) angle *= -1;

                for (byte i = 0; i < arcSegments.size; i++) {
                    segment = arcSegments.get(i);
                    shadow = arcShadows.get(i);

                    segment.setSize(length, distance);
                    segment.setOrigin(length/2f, 0);
                    segment.setCenterX(ballPos1.x);
                    segment.setY(ballPos1.y);
                    segment.setRotation(angle);

                    shadow.setSize(length, distance);
                    shadow.setOrigin(length/2f, 0);
                    shadow.setCenterX(ballPos1.x);
                    shadow.setY(ballPos1.y);
                    shadow.setRotation(angle);

                    // Segment states: 0 waiting, 1 fading in, 4 fading out, -1 done
                    switch (segment.state) {
                        case 0:
                            completed = false;
                            shadowCompleted = false;
                            break;
                        case 1:
                            // A fade-in lasts .07 seconds and uses circleOut. For example, at
                            // timer .035 the strength is .5, the segment alpha is about .87 and
                            // the shadow alpha about .52.
                            segment.timer += GameConstants.frameTime;
                            if (segment.timer >= .07f) {
                                segment.setAlpha(1);
                                segment.timer = 0;
                                segment.state = 4;

                                shadow.setAlpha(.6f);
                                shadow.timer = 0;
                                shadow.state = 4;

                                // If this isn't the last segment and the next one is still waiting, start it
                                if (i < arcSegments.size-1 && arcSegments.get(i+1).state == 0) {
                                    arcSegments.get(i+1).state = 1;
                                    arcSegments.get(i+1).timer = 0;
                                    arcShadows.get(i+1).state = 1;
                                    arcShadows.get(i+1).timer = 0;
                                    SoundManager.electro.play(soundId);
                                }
                            } else {
                                strength = segment.timer/.07f;
                                eased = Interpolation.circleOut.apply(strength);
                                if (Float.isNaN(eased)) eased = 1f;

                                segment.setAlpha(eased);
                                shadow.setAlpha(.6f*eased);
                            }
                            completed = false;
                            shadowCompleted = false;
                            break;
                        case 4:
                            // The segment fades out over .1 seconds using circleIn. Its shadow is
                            // handled below on its own timer.
                            segment.timer += GameConstants.frameTime;
                            if (segment.timer >= .1f) {
                                segment.setAlpha(0);
                                segment.timer = 0;
                                segment.state = -1;
                            } else {
                                strength = segment.timer/.1f;
                                eased = Interpolation.circleIn.apply(strength);
                                if (Float.isNaN(eased)) eased = 1f;

                                segment.setAlpha(1f-eased);

                                completed = false;
                            }
                            break;
                    }
                    // Shadows fade from .6 to 0 over .35 seconds with sineIn, which is longer than
                    // the segment fade. The end of an arc therefore usually waits on the shadows.
                    if (shadow.state == 4) {
                        shadow.timer += GameConstants.frameTime;
                        if (shadow.timer >= .35f) {
                            shadow.setAlpha(0);
                            shadow.timer = 0;
                            shadow.state = -1;
                        } else {
                            strength = shadow.timer/.35f;
                            eased = Interpolation.sineIn.apply(strength);
                            if (Float.isNaN(eased)) eased = 1f;

                            shadow.setAlpha((1f-eased)*.6f);
                            shadowCompleted = false;
                        }
                    }
                }
                // Once the arc ends, arcState goes back to the current idle value, not always 0.
                // After deactivate it becomes -1.
                if (completed && shadowCompleted) {
                    // Arcing complete
                    arcState = state;
                    activeCount--;
                }
                return;
            case 0:
                // When the countdown runs out it restarts with a new 5 to 15 seconds, whether or
                // not an arc begins.
                timer -= GameConstants.frameTime;
                if (timer <= 0) {
                    timer = MathUtils.random(5f, 15f);
                    if (activeCount < 2 && owner.getPhase() == 2) {
                        for (byte i = 0; i < all.size; i++) {
                            LightningArc secondary = all.get(i);
                            // Marks as candidates the other idle arcs whose owner is in state 2
                            // and has a different target.polarity. A negative index below means none
                            // qualified.
                            partnerCandidates[i] =
                                    secondary != this &&
                                            secondary.arcState == state &&
                                            secondary.owner.getPhase() == 2 &&
                                            secondary.owner.target.polarity != owner.target.polarity;
                        }
                        // pickRandomTrueIndex takes the flags indexed by position in all, so the
                        // result is used directly as an index into all.
                        byte index = (byte)GameConstants.pickRandomTrueIndex(partnerCandidates);
                        if (index >= 0) {
                            arc(all.get(index), null, null, -1);
                        }
                    }
                }
        }
    }
    /**
     * Draws nothing for arcs that are off or idle.
     */
    public static void renderAll() {
        for (byte i = 0; i < all.size; i++) {
            all.get(i).renderArc();
        }
    }
    private void renderArc() {
        if (arcState != -1) {
            switch (arcState) {
                case 2:
                    // All shadows are drawn before any segment, so segments appear on top. Sprites
                    // in state 0 or -1 are skipped.
                    for (byte i = 0; i < arcShadows.size; i++) {
                        switch (arcShadows.get(i).state) {
                            case 1:
                            case 4:
                                arcShadows.get(i).draw(GameScreen.instance.batch);
                                break;
                        }
                    }
                    for (byte i = 0; i < arcSegments.size; i++) {
                        switch (arcSegments.get(i).state) {
                            case 1:
                            case 4:
                                arcSegments.get(i).draw(GameScreen.instance.batch);
                                break;
                        }
                    }
                    return;
            }
        }
    }
}
