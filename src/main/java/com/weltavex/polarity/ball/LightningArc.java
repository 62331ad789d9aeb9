package com.weltavex.polarity.ball;

import com.badlogic.gdx.math.c;
import com.badlogic.gdx.math.d;
import com.badlogic.gdx.math.j;
import com.badlogic.gdx.utils.a_2;
import com.badlogic.gdx.utils.e;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;

public class LightningArc {
    /**
     * state is the shared value that marks an arc as idle: 0 after activate(), -1 after
     * deactivate(). activeCount is kept below 2 before a new arc starts.
     */
    private static byte activeCount, state;
    private static a_2<LightningArc> all;

    private final float shortRatio, midRatio, longRatio;
    private static float minSegmentLength, maxSegmentLength;

    private final MagicBall owner;
    private LightningArc partner;
    private a_2<StateSprite> shortSegments, shortShadows;
    private a_2<StateSprite> midSegments, midShadows;
    private a_2<StateSprite> longSegments, longShadows;
    private a_2<StateSprite> arcSegments, arcShadows;
    private e segmentIndex;

    private float segmentLength;
    // -1 off, 0 idle, 2 arcing
    private byte arcState;
    private float timer;
    private int soundId;
    /**
     * Has 6 slots and updateArc indexes it by position in all, so there can be at most 6 arcs.
     */
    private boolean[] segmentHit;
    private boolean anchoredToOwner;
    private j anchor;

    public LightningArc(MagicBall owner) {
        this.owner = owner;
        shortSegments = new a_2<StateSprite>(false, 8);
        shortShadows = new a_2<StateSprite>(false, 8);
        midSegments = new a_2<StateSprite>(false, 8);
        midShadows = new a_2<StateSprite>(false, 8);
        longSegments = new a_2<StateSprite>(false, 8);
        longShadows = new a_2<StateSprite>(false, 8);
        segmentIndex = new e(false, 8);

        for (byte i = 0; i < 8; i++) {
            shortSegments.a(new StateSprite(SoundManager.ingameAtlas0.a("lsrt"+i)));
            shortShadows.a(new StateSprite(SoundManager.ingameAtlas0.a("lsrt"+i+"sh")));
            midSegments.a(new StateSprite(SoundManager.ingameAtlas0.a("lmid"+i)));
            midShadows.a(new StateSprite(SoundManager.ingameAtlas0.a("lmid"+i+"sh")));
            longSegments.a(new StateSprite(SoundManager.ingameAtlas0.a("llng"+i)));
            longShadows.a(new StateSprite(SoundManager.ingameAtlas0.a("llng"+i+"sh")));

            segmentIndex.a(i);
        }
        // Each ratio is multiplied by the end-to-end distance to get the segment length.
        shortRatio = shortSegments.a(0).f()/ shortSegments.a(0).g();
        midRatio = midSegments.a(0).f()/ midSegments.a(0).g();
        longRatio = longSegments.a(0).f()/ longSegments.a(0).g();

        arcSegments = new a_2<StateSprite>(false, 8);
        arcShadows = new a_2<StateSprite>(false, 8);
        segmentHit = new boolean[6];
        anchor = new j();
        arcState = -1;
        all.a(this);
    }

    public static void init() {
        // With screenWidth 9 the result is sqrt(225 + 81) ≈ 17.49, giving thresholds of about 4.37
        // and 8.75.
        float screenDiagonal = (float)Math.sqrt(Math.pow(15.0, 2.0)+Math.pow(GameConstants.screenWidth, 2.0));
        minSegmentLength = .25f*screenDiagonal;
        maxSegmentLength = .5f*screenDiagonal;
        all = new a_2<LightningArc>(false, 6);
    }

    // Arcs the first two idle arcs between two fixed points
    public static void connect(j position1, j position2) {
        LightningArc arc1 = null, arc2 = null;
        for (byte i = 0; i < all.b; i++) {
            if (all.a(i).arcState == state && arc1 == null) {
                arc1 = all.a(i);
            } else if (all.a(i).arcState == state && all.a(i) != arc1) {
                arc2 = all.a(i);
                break;
            }
        }
        if (arc1 != null && arc2 != null) {
            arc1.arc(arc2, position1, position2, -1);
        }
    }
    private void arc(LightningArc arc, j pos1, j pos2, int soundId) {
        partner = arc;
        arcSegments.d();
        arcShadows.d();

        // If pos1 is provided, this arc is anchored to a point in the world and not its owner
        j ballPos1, ballPos2;
        // An anchor is copied into this arc's own vector, so later changes to the caller's vector
        // do not move the end.
        if (pos1 != null) {
            anchoredToOwner = false;
            anchor.a(pos1);
            ballPos1 = anchor;
        } else {
            anchoredToOwner = true;
            ballPos1 = owner.body.b();
        }

        if (pos2 != null) {
            arc.anchoredToOwner = false;
            arc.anchor.a(pos2);
            ballPos2 = arc.anchor;
        } else {
            arc.anchoredToOwner = true;
            ballPos2 = arc.owner.body.b();
        }
        float distX = ballPos2.d-ballPos1.d, distY = ballPos2.e-ballPos1.e;
        float distance = (float)Math.sqrt(Math.pow(distX, 2)+Math.pow(distY, 2));
        float length = segmentLength*distance;
        // The angle is measured from straight up and is negative when the partner lies to the
        // right. For distX = 3 and distY = 0 it is 90, which turns into -90.
        float angle = (float)Math.toDegrees(Math.acos(distY/distance));
        if (ballPos2.d > ballPos1.d) angle *= -1;

        a_2<StateSprite> segments, shadows;
        // Distances of at least maxSegmentLength use the long set and distances from
        // minSegmentLength use the mid set; shorter ones use the short set.
        if (distance >= maxSegmentLength) {
            segments = longSegments;
            shadows = longShadows;
            this.segmentLength = longRatio;
        } else if (distance >= minSegmentLength) {
            segments = midSegments;
            shadows = midShadows;
            this.segmentLength = midRatio;
        } else {
            segments = shortSegments;
            shadows = shortShadows;
            this.segmentLength = shortRatio;
        }
        segmentIndex.a();

        byte count = (byte)d.a(2, 5);
        for (byte i = 0; i < count; i++) {
            StateSprite segment = segments.a(segmentIndex.a((int) i));
            StateSprite shadow = shadows.a(segmentIndex.a((int) i));
            boolean flipX = d.a(), flipY = d.a();

            segment.a(flipX, flipY);
            segment.a(length, distance);
            segment.e(length/2f, 0);
            segment.c(ballPos1.d);
            segment.b(ballPos1.e);
            segment.i(angle);
            segment.g(0);
            segment.timer = 0;
            segment.state = 0;

            shadow.a(flipX, flipY);
            shadow.a(length, distance);
            shadow.e(length/2f, 0);
            shadow.c(ballPos1.d);
            shadow.b(ballPos1.e);
            shadow.i(angle);
            shadow.g(0);
            shadow.timer = 0;
            shadow.state = 0;

            arcSegments.a(segment);
            arcShadows.a(shadow);
        }
        // Only the first segment starts; each one starts the next as it finishes fading in, so the
        // bolt runs out segment by segment.
        arcSegments.a(0).state = 1;
        arcShadows.a(0).state = 1;

        arcState = 2;

        if (soundId >= 0) {
            this.soundId = soundId;
            SoundManager.electro.a(this.soundId);
        } else {
            this.soundId = SoundManager.electro.a();
        }
        // Every arc() counts one active arc. The count drops again when updateArc sees every
        // segment and shadow done, or is reset by activate and deactivate.
        activeCount++;
    }

    /**
     * Freezes the owner-side end of any arc owned by this ball at the ball's current position, so
     * the arc keeps drawing after the ball moves on.
     */
    static void detachFrom(MagicBall ball) {
        for (byte i = 0; i < all.b; i++) {
            all.a(i).anchorToOwner(ball);
        }
    }

    // Called by ParticleCollision when two balls collide.
    static void tryConnect(MagicBall ball1, MagicBall ball2, int soundId) {
        // Starts at most one arc and only between balls whose target.c differs. It tries ball1's
        // arc first, then ball2's.
        if (activeCount < 2 && ball1.target.c != ball2.target.c) {
            LightningArc arc1 = all.a(ball1.index);
            LightningArc arc2 = all.a(ball2.index);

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
        for (byte i = 0; i < all.b; i++) {
            LightningArc arc = all.a(i);

            // Each arc waits a random 5 to 15 seconds before it may spark on its own.
            arc.timer = d.a(5f, 15f);
            arc.arcState = state;
        }
    }

    private void anchorToOwner(MagicBall owner) {
        // Detaches the arc from 'owner', leaving its end at the owner's current position
        if (owner == this.owner && anchoredToOwner) {
            anchor.a(owner.body.b());
            anchoredToOwner = false;
        }
    }
    public static void deactivate() {
        activeCount = 0;
        state = -1;
        for (byte i = 0; i < all.b; i++) {
            LightningArc arc = all.a(i);
            arc.arcState = state;
        }
    }

    public static void updateAll() {
        for (byte i = 0; i < all.b; i++) {
            all.a(i).updateArc();
        }
    }
    private void updateArc() {
        float strength, eased;
        boolean completed, shadowCompleted;
        com.badlogic.gdx.math.j ballPos1, ballPos2;
        StateSprite segment, shadow;
        float distX, distY, distance, length, angle;

        switch (arcState) {
            case -1:
                return;
            case 2:
                completed = true;
                shadowCompleted = true;

                // While anchored to its owner, each end follows that ball's position
                if (anchoredToOwner) {
                    ballPos1 = owner.body.b();
                } else {
                    ballPos1 = anchor;
                }
                if (partner.anchoredToOwner) {
                    ballPos2 = partner.owner.body.b();
                } else {
                    ballPos2 = partner.anchor;
                }
                distX = ballPos2.d - ballPos1.d;
                distY = ballPos2.e - ballPos1.e;

                distance = (float)Math.sqrt(Math.pow(distX, 2) + Math.pow(distY, 2));
                length = segmentLength*distance;

                angle = (float)Math.toDegrees(Math.acos(distY/distance));
                if (ballPos2.d > ballPos1.d) angle *= -1;

                for (byte i = 0; i < arcSegments.b; i++) {
                    segment = arcSegments.a(i);
                    shadow = arcShadows.a(i);

                    segment.a(length, distance);
                    segment.e(length/2f, 0);
                    segment.c(ballPos1.d);
                    segment.b(ballPos1.e);
                    segment.i(angle);

                    shadow.a(length, distance);
                    shadow.e(length/2f, 0);
                    shadow.c(ballPos1.d);
                    shadow.b(ballPos1.e);
                    shadow.i(angle);

                    // Segment states: 0 waiting, 1 fading in, 4 fading out, -1 done
                    switch (segment.state) {
                        case 0:
                            completed = false;
                            shadowCompleted = false;
                            break;
                        case 1:
                            segment.timer += GameConstants.frameTime;
                            // A segment fades in over 0.07 s and then starts fading out, while its
                            // shadow holds at 0.6 and begins its own 0.35 s fade.
                            if (segment.timer >= .07f) {
                                segment.g(1);
                                segment.timer = 0;
                                segment.state = 4;

                                shadow.g(.6f);
                                shadow.timer = 0;
                                shadow.state = 4;

                                // If this isn't the last segment and the next one is still waiting, start it
                                if (i < arcSegments.b-1 && arcSegments.a(i+1).state == 0) {
                                    arcSegments.a(i+1).state = 1;
                                    arcSegments.a(i+1).timer = 0;
                                    arcShadows.a(i+1).state = 1;
                                    arcShadows.a(i+1).timer = 0;
                                    // Replays the same sound id for every further segment.
                                    SoundManager.electro.a(soundId);
                                }
                            } else {
                                strength = segment.timer/.07f;
                                eased = c.G.a(strength);
                                // The NaN guard treats a failed easing result as a finished step.
                                if (Float.isNaN(eased)) eased = 1f;

                                segment.g(eased);
                                shadow.g(.6f*eased);
                            }
                            completed = false;
                            shadowCompleted = false;
                            break;
                        case 4:
                            segment.timer += GameConstants.frameTime;
                            // Segments fade out over 0.1 s; the arc counts as finished only when
                            // every segment and shadow has reached -1.
                            if (segment.timer >= .1f) {
                                segment.g(0);
                                segment.timer = 0;
                                segment.state = -1;
                            } else {
                                strength = segment.timer/.1f;
                                eased = c.F.a(strength);
                                if (Float.isNaN(eased)) eased = 1f;

                                segment.g(1f-eased);

                                completed = false;
                            }
                            break;
                    }
                    if (shadow.state == 4) {
                        shadow.timer += GameConstants.frameTime;
                        if (shadow.timer >= .35f) {
                            shadow.g(0);
                            shadow.timer = 0;
                            shadow.state = -1;
                        } else {
                            strength = shadow.timer/.35f;
                            eased = c.w.a(strength);
                            if (Float.isNaN(eased)) eased = 1f;

                            shadow.g((1f-eased)*.6f);
                            shadowCompleted = false;
                        }
                    }
                }
                if (completed && shadowCompleted) {
                    // Arcing complete
                    arcState = state;
                    activeCount--;
                }
                return;
            case 0:
                timer -= GameConstants.frameTime;
                if (timer <= 0) {
                    timer = d.a(5f, 15f);
                    if (activeCount < 2 && owner.getState() == 2) {
                        for (byte i = 0; i < all.b; i++) {
                            LightningArc secondary = all.a(i);
                            // Marks as candidates the other idle arcs whose owner is in state 2
                            // and has a different target.c. A negative index below means none
                            // qualified.
                            segmentHit[i] =
                                    secondary != this &&
                                            secondary.arcState == state &&
                                            secondary.owner.getState() == 2 &&
                                            secondary.owner.target.c != owner.target.c;
                        }
                        byte index = (byte)GameConstants.pickRandomTrueIndex(segmentHit);
                        if (index >= 0) {
                            arc(all.a(index), null, null, -1);
                        }
                    }
                }
        }
    }
    public static void renderAll() {
        for (byte i = 0; i < all.b; i++) {
            all.a(i).renderArc();
        }
    }
    private void renderArc() {
        if (arcState != -1) {
            switch (arcState) {
                case 2:
                    // Shadows are drawn before segments so the bolts sit on top; only the
                    // fading-in and fading-out states are drawn.
                    for (byte i = 0; i < arcShadows.b; i++) {
                        switch (arcShadows.a(i).state) {
                            case 1:
                            case 4:
                                arcShadows.a(i).a(GameScreen.instance.batch);
                                break;
                        }
                    }
                    for (byte i = 0; i < arcSegments.b; i++) {
                        switch (arcSegments.a(i).state) {
                            case 1:
                            case 4:
                                arcSegments.a(i).a(GameScreen.instance.batch);
                                break;
                        }
                    }
                    return;
            }
        }
    }
}
