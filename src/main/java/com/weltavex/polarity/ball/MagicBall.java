/*
 * Runs each lane's physics ball through its life: a launch beyond a side edge with a random
 * element, polarity, shape and speed; a flight in which the velocity is rewritten every frame with
 * a polarity-dependent vertical pull; and a finish that plays hit effects and then relaunches or
 * parks the ball. Each frame, update handles the pending event first and then steps the phase (1
 * entering, 2 in play, 3 finishing, 0 idle); the draw methods read the same fields. Static state
 * is shared by all balls: the grab lists that drawRings reads, the single enchanted ball and the
 * balls its selection converts, and the spawn and chain counters. init must run before resetAll or
 * any launch, because launch and setGrabMode use the static lists, joint definitions and effects
 * that init builds.
 */
package com.weltavex.polarity.ball;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.joints.MouseJoint;
import com.badlogic.gdx.physics.box2d.joints.MouseJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.PumpingGame;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.GuideTrail;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.game.TapHint;
import com.weltavex.polarity.game.TrailMesh;
import com.weltavex.polarity.element.effect.ElementState;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.CommentManager;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class MagicBall {
	/**
	 * Scratch vector built in init and reused by applyBlast to set a mouse joint's target without
	 * allocating.
	 */
	private static Vector2 tmpVector;
	
	/**
	 * Raised by every launch. handleEvent lowers it again when an event 4 finishes a ball off
	 * screen, so that launch is not counted.
	 */
	public static int launchCount;
	
	/**
	 * One definition shared by all balls; setGrabMode mode 4 sets bodyB and target each time
	 * before creating a joint from it.
	 */
	private static MouseJointDef mouseJointDef;
	/**
	 * Shared revolute definition whose bodyA is the main body from init. localAnchorA and bodyB
	 * are overwritten before each createJoint, so it can pin any ball where it currently stands.
	 */
	private static RevoluteJointDef jointDef;
	
	/**
	 * Upper bound for chargeLevel, the inner ring radius; init sets it to 0.95 × aspectScale.
	 */
	private static float chargeLimit;
	
	/**
	 * Counts balls that have made their first moving frame and not yet finished: updateEntering
	 * adds one and finish takes one away. Below 1 a new ball skips its start delay, and enchant
	 * can only happen from 1 up.
	 */
	private static byte chainCount;
	public static int comboCount;
	public static int missCount;
	
	private static com.badlogic.gdx.graphics.g2d.Sprite shadowSprite;
	
	/**
	 * Five labels built in init; the n-th ball pulled in a selection uses label n.
	 */
	private static Array<Label> magicLabels;
	/**
	 * Label flash step: 1 fading in, 4 fading out, -1 off.
	 */
	private static byte flashState;
	
	public static TapHint tapHint;
	
	/**
	 * Step of the selection sequence run by updateSelection: 0 set up, 1 shrink the pulled balls,
	 * 2 grow them past full size, 3 settle back, 10 nothing to pull so only the shadow plays.
	 */
	private static byte selectState;
	/**
	 * Scratch flags rebuilt by every enchant call: true where that element's counter is 0 or less.
	 */
	private static boolean[] pressedEmpty;
	private static boolean[] releasedEmpty;
	/**
	 * Balls converted by the running selection; cleared when the sequence returns to step 0.
	 */
	private static Array<MagicBall> pulledBalls;
	
	/**
	 * The enchanted ball. enchant sets it, and it is cleared when its selection ends or the ball
	 * finishes.
	 */
	private static MagicBall selectedBall;
	
	/**
	 * Sprite scale shared by all pulled balls: steps 1 to 3 take it from 1 down to 0, up to 1.25
	 * and back to 1.
	 */
	private static float selectTimer;
	
	/**
	 * Shared by every ball: four emitters, one per element colour, started when an element 10 ball
	 * scores.
	 */
	private static ParticleEffect starBurst;
	/**
	 * Only one ball is enchanted at a time, so these two effects are shared and follow whichever
	 * ball is in state 2 or 3.
	 */
	private static ParticleEffect raysEffect;
	private static ParticleEffect dotsEffect;
	
	/**
	 * Turned about the enchanted ball in updateEffects so the rays are drawn rotated with it.
	 */
	private static OrthographicCamera rotationCamera;
	
	public static byte spawnMin;
	public static byte spawnMax;
	
	/**
	 * Segments per ring circle: the pixel count of one centimetre, truncated to an int.
	 */
	private static int ringSegments;
	
	/**
	 * Balls whose charge ring is drawn. A ball joins on mode 2 and leaves only when setGrabMode(0)
	 * runs.
	 */
	private static Array<MagicBall> activeBalls;
	/**
	 * Balls frozen in mode 3. At levels 1 and 2 the first entry is released when another ball is
	 * frozen.
	 */
	private static Array<MagicBall> heldBalls;
	/**
	 * Balls dragged in mode 4 by a mouse joint.
	 */
	private static Array<MagicBall> draggedBalls;
	
	/**
	 * 0 normal, 1 being converted by a selection, 2 enchanted and tapped so its selection runs, 3
	 * enchanted and waiting for a tap.
	 */
	public byte state;
	
	/**
	 * 1 entering from a side edge, 2 in play, 3 finishing its effects, 0 idle and skipped by the
	 * draw methods.
	 */
	private byte phase;
	
	//bang effects, one of them is picked at random for the next hit
	private ParticleEffect[] bangEffects;
	//the bang effect picked for the next hit
	private ParticleEffect currentBang;
	/**
	 * 1 while currentBang is playing; pickBangEffect sets it back to 0.
	 */
	private byte hitPlaying;
	public byte lastCommentKind;
	public Body body;
	private Vector2 position;
	private Fixture fixture;
	/**
	 * 1 asks updateSpeed to check speed against minSpeed, 2 ramps speed up to targetSpeed, 0 does
	 * nothing.
	 */
	public byte lerpPhase;
	public float elapsed;
	public float speed;
	/**
	 * Seconds left before this ball starts moving; -1 means it is not waiting.
	 */
	private float delay;
	
	/**
	 * False until the first moving frame, where updateEntering counts the ball in exactly once.
	 */
	private boolean launched;
	
	private ParticleEffect okEffect;
	private ParticleEffect breakEffect;
	/**
	 * Which finish effect is running: 1 okEffect, 2 breakEffect, 11 starBurst, 0 none. Phase 3
	 * cannot end until it is 0 again.
	 */
	private byte effectSlot;
	
	public Target target;
	
	/**
	 * The lane's ElementState chosen by launch. reset clears it so that the next launch links
	 * nothing.
	 */
	private ElementState animation;
	public ElementState[] elementStates;
	
	private float spinImpulse;
	private float pushForce;
	
	public GuideTrail guideTrail;
	public com.badlogic.gdx.graphics.g2d.Sprite arrowSprite;
	/**
	 * 2 while the rope plays out after a pull ends; finishRope returns it to 0.
	 */
	public byte recallPhase;
	/**
	 * Above 0 runs updateOrbitPull and below 0 runs updateLinePull; both set it back to 0 when
	 * their 0.42 s are over.
	 */
	public byte pullPhase;
	/**
	 * Seconds since the ball entered play: set to 0 on that frame and raised by frameTime while in
	 * phase 2.
	 */
	public float flightTime;
	/**
	 * Time into the current pull, capped at 0.42 s.
	 */
	public float recallTime;
	/**
	 * Start point of both pulls. The line pull moves the arrow from here by endDx and endDy, and
	 * the orbit pull circles the label around it at orbitRadius.
	 */
	public float anchorX;
	public float anchorY;
	public float endDx;
	public float endDy;
	/**
	 * Start angle of the orbit pull in radians; orbitSpeed is the angle added by the time the pull
	 * ends.
	 */
	public float orbitAngle;
	public float orbitRadius;
	public float orbitSpeed;
	
	/**
	 * Thin line drawn from the selected ball to this ball while it is being pulled.
	 */
	private com.badlogic.gdx.graphics.g2d.Sprite whiteSprite;
	/**
	 * Spinning sector drawn in mode 1. blurCopy starts turned 180 degrees, so the two point
	 * opposite ways.
	 */
	private com.badlogic.gdx.graphics.g2d.Sprite blurSprite;
	private com.badlogic.gdx.graphics.g2d.Sprite blurCopy;
	/**
	 * Size factor drawn on each launch, 0.88 to 1.11 × aspectScale. It scales the radius, divides
	 * the density and multiplies each spin and push applied to the body.
	 */
	private float sizeScale;
	/**
	 * Radius of the innermost charge ring, kept between 0 and chargeLimit.
	 */
	private float chargeLevel;
	/**
	 * In mode 1 it counts up to 3 s and sets the ring arc. Modes 3 and 4 count it down from 3 to
	 * 0, and in mode 2 it times the 0.6 s fade.
	 */
	private float holdTimer;
	/**
	 * Alpha of the innermost ring, at most 0.3.
	 */
	private float energy;
	public float radius;
	
	/**
	 * Modes are described at setGrabMode; grabStep is the sub-step inside a mode and is reset to 0
	 * on each change.
	 */
	private byte grabMode;
	private byte grabStep;
	public TrailMesh rope;
	
	/**
	 * Velocity written to the body by applyVelocity. updateEntering sets the X part, and
	 * applyGravity sets both parts.
	 */
	private float targetX;
	private float targetY;
	/**
	 * Speed drawn by pickSpeed. launch copies it into speed, and updateSpeed ramps towards it.
	 */
	private float targetSpeed;
	
	/**
	 * At most one of each exists per ball; destroyJoints removes both.
	 */
	private MouseJoint mouseJoint;
	private RevoluteJoint joint;
	
	/**
	 * Pointer index that grabbed the ball, -1 after modes 0 and 1. applyBlast and touchUp act on a
	 * drag only for a matching index.
	 */
	private byte grabSource;
	/**
	 * Set when a charge starts and cleared by the next touchUp in modes 3 or 4, so the touch that
	 * started the grab does not also release it.
	 */
	private boolean grabbed;
	
	private MagnetSystem magnet;
	
	/**
	 * Compared in touchUp mode 3 with the index passed in.
	 */
	public final byte index;
	
	/**
	 * Ranges for random speeds: launch draws from minSpeed to maxSpeed, and the recovery in
	 * updateSpeed draws from resumeSpeed to maxSpeed.
	 */
	public static float minSpeed;
	public static float resumeSpeed;
	public static float maxSpeed;
	/**
	 * Balls allowed in the current round. resetAll launches this many, event 3 adds one while it
	 * is below maxSpawn, and park takes one away.
	 */
	public static byte spawnCount;
	public static byte maxSpawn;
	/**
	 * Lowered by one each time a pull completes.
	 */
	public static byte recallCount;
	/**
	 * When true, an event 5 on screen plays the ok or star effect instead of the break effect.
	 */
	public static boolean failed;
	/**
	 * While true, finish relaunches the ball instead of parking it, and event 3 can add a ball.
	 */
	public static boolean spawning;
	public static byte difficulty;
	
	/**
	 * Index of the ok sound to play; below 0 a random one plays.
	 */
	public static byte soundIndex;
	
	/**
	 * Launches left until the special launch. resetSpawnCountdown sets it to 14 to 20, and it
	 * becomes -1 once that launch has used it.
	 */
	private static byte spawnCountdown;
	/**
	 * Balls in phase 2: raised on the frame a ball enters play and lowered in finish, never below
	 * 0.
	 */
	public static byte ballsInPlay;
	
	/**
	 * Builds the body at (-5, 0) with a unit circle fixture that launch replaces, then loads this
	 * ball's own effects and sprites. elementStates is left with four empty slots, so they must be
	 * filled before launch calls setup on one of them.
	 */
	public MagicBall(World world, byte index) {
		this.index = index;
		phase = 0;
		delay = -1;
		launched = false;
		lerpPhase = 0;
		effectSlot = 0;
		bangEffects = new ParticleEffect[5];
		hitPlaying = 0;
		recallPhase = 0;
		pullPhase = 0;
		
		com.badlogic.gdx.physics.box2d.BodyDef def = new com.badlogic.gdx.physics.box2d.BodyDef();
		def.type = com.badlogic.gdx.physics.box2d.BodyDef.BodyType.DynamicBody;
		def.position.set(-5f, 0);
		
		body = world.createBody(def);
		body.setAngularDamping(1.15f);
		body.setLinearDamping(0.3f);
		// The ball itself is stored as the body's user data.
		body.setUserData(this);
	
		FixtureDef fixtureDef = new FixtureDef();
		CircleShape shape = new CircleShape();
		shape.setRadius(1);
		fixtureDef.shape = shape;
		
		fixture = body.createFixture(fixtureDef);
		shape.dispose();
		
		// The sensor filter holds until updateEntering switches to ballFilter on the first moving
		// frame.
		body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.sensorFilter);
		
		// Slot 4 uses the "bang4" sprite, and the loop below builds slots 0 to 3 from "bang0" to
		// "bang3", so pickBangEffect can choose any of the five.
		bangEffects[4] = new ParticleEffect();
		bangEffects[4].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementBangPE"));
		Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
		sprites.add(SoundManager.ingameAtlas0.createSprite("bang4"));
		
		bangEffects[4].getEmitters().first().setSprites(sprites);
		
		// The X scale ranges are multiplied by aspectScale and written to both X and Y scale, so
		// particles grow with the screen and stay as tall as they are wide. A low minimum of 0.5
		// with aspectScale 2 becomes 1.0.
		float x = bangEffects[4].getEmitters().first().getXScale().getLowMin();
		float xMin = x * GameConstants.aspectScale;
		float y = bangEffects[4].getEmitters().first().getXScale().getLowMax();
		float yMin = y * GameConstants.aspectScale;
		float x2 = bangEffects[4].getEmitters().first().getXScale().getHighMin();
		float xMax = x2 * GameConstants.aspectScale;
		float y2 = bangEffects[4].getEmitters().first().getXScale().getHighMax();
		float yMax = y2 * GameConstants.aspectScale;
		bangEffects[4].getEmitters().first().getXScale().setLow(xMin, yMin);
		bangEffects[4].getEmitters().first().getXScale().setHigh(xMax, yMax);
		bangEffects[4].getEmitters().first().getYScale().setLow(xMin, yMin);
		bangEffects[4].getEmitters().first().getYScale().setHigh(xMax, yMax);
		
		for (byte bang = 0; bang < 4; bang++) {
			bangEffects[bang] = new ParticleEffect();
			bangEffects[bang].loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementBangPE"));
			sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
			sprites.add(SoundManager.ingameAtlas0.createSprite("bang" + bang));
			
			bangEffects[bang].getEmitters().first().setSprites(sprites);
			
			x = bangEffects[bang].getEmitters().first().getXScale().getLowMin();
			xMin = x * GameConstants.aspectScale;
			y = bangEffects[bang].getEmitters().first().getXScale().getLowMax();
			yMin = y * GameConstants.aspectScale;
			x2 = bangEffects[bang].getEmitters().first().getXScale().getHighMin();
			xMax = x2 * GameConstants.aspectScale;
			y2 = bangEffects[bang].getEmitters().first().getXScale().getHighMax();
			yMax = y2 * GameConstants.aspectScale;
			bangEffects[bang].getEmitters().first().getXScale().setLow(xMin, yMin);
			bangEffects[bang].getEmitters().first().getXScale().setHigh(xMax, yMax);
			bangEffects[bang].getEmitters().first().getYScale().setLow(xMin, yMin);
			bangEffects[bang].getEmitters().first().getYScale().setHigh(xMax, yMax);
		}
		
		okEffect = new ParticleEffect();
		okEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementPE_ok"));
		sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
		sprites.add(SoundManager.ingameAtlas1.createSprite("starpe"));
		
		okEffect.getEmitters().first().setSprites(sprites);
		
		x = okEffect.getEmitters().first().getXScale().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = okEffect.getEmitters().first().getXScale().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = okEffect.getEmitters().first().getXScale().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = okEffect.getEmitters().first().getXScale().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		okEffect.getEmitters().first().getXScale().setLow(xMin, yMin);
		okEffect.getEmitters().first().getXScale().setHigh(xMax, yMax);
		okEffect.getEmitters().first().getYScale().setLow(xMin, yMin);
		okEffect.getEmitters().first().getYScale().setHigh(xMax, yMax);
		
		breakEffect = new ParticleEffect();
		breakEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementPE_break"));
		sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
		sprites.add(SoundManager.ingameAtlas1.createSprite("break"));
		
		breakEffect.getEmitters().first().setSprites(sprites);
		// The break effect is tinted grey instead of an element colour.
		breakEffect.getEmitters().first().getTint().setColors(new float[]{0.65f, 0.65f, 0.65f});
		
		x = breakEffect.getEmitters().first().getXScale().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = breakEffect.getEmitters().first().getXScale().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = breakEffect.getEmitters().first().getXScale().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = breakEffect.getEmitters().first().getXScale().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		breakEffect.getEmitters().first().getXScale().setLow(xMin, yMin);
		breakEffect.getEmitters().first().getXScale().setHigh(xMax, yMax);
		breakEffect.getEmitters().first().getYScale().setLow(xMin, yMin);
		breakEffect.getEmitters().first().getYScale().setHigh(xMax, yMax);
		
		elementStates = new ElementState[4];
		
		target = new Target();
		
		guideTrail = new GuideTrail(this);
		
		arrowSprite = SoundManager.ingameAtlas1.createSprite("arrow");
		// Red arrow for the line pull, parked at (-screenWidth, -15), the same off-screen point
		// where park puts bodies.
		arrowSprite.setColor(1, 0.2f, 0.2f, 1);
		arrowSprite.setSize(1.1f * GameConstants.aspectScale, 1.33f * GameConstants.aspectScale);
		arrowSprite.setOriginCenter();
		arrowSprite.setPosition(-GameConstants.screenWidth, -15);
		
		whiteSprite = SoundManager.ingameAtlas1.createSprite("8by8white");
		whiteSprite.setPosition(-GameConstants.screenWidth, -15);
		
		blurSprite = SoundManager.ingameAtlas1.createSprite("sectorblur");
		blurSprite.setSize(2 * GameConstants.aspectScale, 2 * GameConstants.aspectScale);
		blurSprite.setOriginCenter();
		blurSprite.setPosition(-GameConstants.screenWidth, -15);
		
		// A second sprite with the same region and size, turned separately in setGrabMode.
		blurCopy = new com.badlogic.gdx.graphics.g2d.Sprite(blurSprite);
		
		// Polyline used by both pulls, whose points the pull methods rewrite each frame.
		rope = new TrailMesh();
		magnet = new MagnetSystem(this);
		
		// -1 means no comment is recorded; launch and park reset it.
		lastCommentKind = -1;
	}
	
	/**
	 * Over 0.42 s, moves the arrow from the anchor to the anchor plus (endDx, endDy), eased with
	 * exp5In and fading in with progress, and lays the rope points evenly from the anchor to the
	 * arrow. At half time, 0.21 s, exp5In gives about 0.15, so the arrow has covered 15% of the
	 * way.
	 */
	private void updateLinePull() {
		if (pullPhase < 0) {
			recallTime += GameConstants.frameTime;
			boolean done;
			// Clamping makes the last frame land exactly at progress 1.
			if (recallTime >= 0.42f) {
				recallTime = 0.42f;
				done = true;
			} else {
				done = false;
			}
			
			float progress = com.badlogic.gdx.math.Interpolation.exp5In.apply(recallTime / 0.42f);
			float arrowX = anchorX + endDx * progress;
			float arrowY = anchorY + endDy * progress;
			arrowSprite.setCenter(arrowX, arrowY);
			arrowSprite.setAlpha(progress);
			
			// Each point lies one segment further from the anchor than the one before.
			float stepX = (arrowX - anchorX) / TrailMesh.getSegments();
			float stepY = (arrowY - anchorY) / TrailMesh.getSegments();
			float[] points = rope.getPositions();
			float x = anchorX;
			float y = anchorY;
			
			for (int point = 0; point < points.length; point += 2) {
				points[point] = x;
				points[point + 1] = y;
				x += stepX;
				y += stepY;
			}
			
			rope.updateVertices();
			
			// On completion the target is released to the mode's particles and recallCount drops.
			// recallPhase 2 then waits in finishRope for the rope.
			if (done) {
				recallPhase = 2;
				rope.reset();
				pullPhase = 0;
				GameFlow.current.particles.onRelease(target);
				target.timestamp = 0;
				recallCount--;
			}
		}
	}
	
	/**
	 * The rope is deactivated once its update reports the play-out done. This also clears
	 * recallPhase, which phase 3 waits on.
	 */
	private void finishRope() {
		if (recallPhase == 2 && rope.update()) {
			rope.deactivate();
			recallPhase = 0;
		}
	}
	
	/**
	 * Each joint field is nulled after it is destroyed, so calling this twice, or with no joints,
	 * does nothing.
	 */
	private void destroyJoints() {
		if (joint != null) {
			GameWorld.INSTANCE.world.destroyJoint(joint);
			joint = null;
		}
		
		if (mouseJoint != null) {
			GameWorld.INSTANCE.world.destroyJoint(mouseJoint);
			mouseJoint = null;
		}
	}
	
	/**
	 * Steps the charge ring and blur each frame in phase 2, for modes 1 to 4. Mode 1 spins the
	 * blur, fades it in to 0.75 and fills the ring while holdTimer runs to 3 s, then shrinks the
	 * ring by 5 per second and goes to mode 0 when it would reach 0. Mode 2 grows the ring to
	 * chargeLimit, fades energy out over 0.6 s and returns to mode 0. Modes 3 and 4 keep the ring
	 * full while holdTimer counts down, then go to mode 1.
	 */
	private void updateCharge() {
		if (grabMode < 1) return;
		
		// During a selection the ring stays as it is.
		switch (state) {
			case 1:
			case 2:
				return;
		}
		
		switch (grabMode) {
			case 1: {
				switch (grabStep) {
					// Step 0 only advances, then leaves the inner switch, so the growth code below
					// also runs on this frame.
					case 0:
						grabStep++;
						break;
					case 1:
						break;
					case 2: {
						float shrink = 5 * GameConstants.frameTime;
						// At 60 fps shrink is about 0.083, so a ring of radius 0.05 goes straight
						// to mode 0.
						if (chargeLevel - shrink <= 0) {
							setGrabMode((byte) 0);
							return;
						}
						chargeLevel -= shrink;
						
						float blurAlpha = blurSprite.getColor().a;
						// The blur fades 1.2 times as fast as the ring shrinks.
						float fade = shrink * 1.2f;
						if (blurAlpha - fade <= 0.01f) {
							blurSprite.setAlpha(0);
							blurCopy.setAlpha(0);
						} else {
							blurSprite.setAlpha(blurAlpha - fade);
							blurCopy.setAlpha(blurAlpha - fade);
						}
						
						float turn = 530 * GameConstants.frameTime;
						blurSprite.rotate(turn);
						blurCopy.rotate(turn);
						return;
					}
					default:
						return;
				}
				
				float spin = 530 * GameConstants.frameTime;
				blurSprite.rotate(spin);
				blurCopy.rotate(spin);
				
				float blurAlpha = blurSprite.getColor().a;
				if (blurAlpha < 0.75f) {
					float adder = 3.5f * GameConstants.frameTime;
					if (blurAlpha + adder > 0.75f) {
						blurSprite.setAlpha(0.75f);
						blurCopy.setAlpha(0.75f);
					} else {
						blurSprite.setAlpha(blurAlpha + adder);
						blurCopy.setAlpha(blurAlpha + adder);
					}
				}
				
				if (energy <= 0.3f) {
					float adder = 5 * GameConstants.frameTime;
					if (energy + adder >= 0.3f) energy = 0.3f;
					else energy = adder + energy;
				}
				
				if (chargeLevel <= chargeLimit) {
					float adder = 5 * GameConstants.frameTime;
					if (chargeLevel + adder >= chargeLimit) chargeLevel = chargeLimit;
					else chargeLevel = adder + chargeLevel;
				}
				
				holdTimer += GameConstants.frameTime;
				// After 3 s the ball moves on to step 2, and drawRings switches from arcs to full
				// circles.
				if (holdTimer >= 3) {
					holdTimer = 3;
					grabStep++;
				}
				break;
			}
			case 2: {
				switch (grabStep) {
					case 0:
						// The charge restarts from radius 0 at full ring alpha.
						chargeLevel = 0;
						energy = 0.3f;
						grabStep++;
						break;
					case 1:
						break;
					case 2:
						holdTimer += GameConstants.frameTime;
						if (holdTimer >= 0.6f) setGrabMode((byte) 0);
						// Energy falls linearly with time: at holdTimer 0.3 it is 0.15.
						energy = (1 - holdTimer / 0.6f) * 0.3f;
						return;
					default:
						return;
				}
				
				float adder = 5 * GameConstants.frameTime;
				if (chargeLevel + adder >= chargeLimit) {
					chargeLevel = chargeLimit;
					holdTimer = 0;
					grabStep++;
				} else {
					chargeLevel = adder + chargeLevel;
				}
				break;
			}
			case 3:
			case 4: {
				if (energy <= 0.3f) {
					float adder = 5 * GameConstants.frameTime;
					if (energy + adder >= 0.3f) energy = 0.3f;
					else energy = adder + energy;
				}
				
				if (chargeLevel <= chargeLimit) {
					float adder = 5 * GameConstants.frameTime;
					if (chargeLevel + adder >= chargeLimit) chargeLevel = chargeLimit;
					else chargeLevel = adder + chargeLevel;
				}
				
				// touchDown sets holdTimer to 3 before mode 3, so a freeze lasts 3 s unless a
				// touch ends it first.
				holdTimer -= GameConstants.frameTime;
				if (holdTimer <= 0) setGrabMode((byte) 1);
				break;
			}
		}
	}
	
	private static void resetSpawnCountdown() {
		// Draws from 14 to 20 inclusive.
		spawnCountdown = (byte) MathUtils.random(14, 20);
	}
	
	/**
	 * Runs once per frame from the selected ball's update while that ball is in state 2. Step 0
	 * pins the selected ball and each eligible lane ball to the main body, draws a line to each
	 * and starts the labels. Steps 1 to 3 shrink the pulled balls, convert them to the selected
	 * ball's element and polarity, grow them back, and then free them all. The lines, shadow and
	 * labels after the switch fade during steps 1 to 3 and on the frame that returns to 0; step 10
	 * handles its own shadow and returns early.
	 */
	private static void updateSelection() {
		switch (selectState) {
			case 0: {
				selectedBall.body.setLinearVelocity(0, 0);
				selectedBall.targetX = 0;
				selectedBall.targetY = 0;
				selectedBall.destroyJoints();
				
				selectedBall.position = selectedBall.body.getPosition();
				// The anchor is the ball's offset from the main body's position, so the joint is
				// created where the ball stands now.
				jointDef.localAnchorA.set(selectedBall.position.x - jointDef.bodyA.getPosition().x, selectedBall.position.y - jointDef.bodyA.getPosition().y);
				jointDef.bodyB = selectedBall.body;
				selectedBall.joint = (RevoluteJoint) GameWorld.INSTANCE.world.createJoint(jointDef);
				
				shadowSprite.setCenter(selectedBall.body.getPosition().x, selectedBall.body.getPosition().y);
				shadowSprite.setScale(0);
				shadowSprite.setAlpha(1);
				
				// Rays and dots stop looping and run out.
				raysEffect.getEmitters().first().setContinuous(false);
				dotsEffect.getEmitters().first().setContinuous(false);
				
				byte count = 0;
				for (byte lane = 0; lane < GameWorld.INSTANCE.lanes.length; lane++) {
					MagicBall ball = GameWorld.INSTANCE.lanes[lane];
					// A ball is pulled only when it is in play, not already in a selection and not
					// element 10, and when it differs from the selected ball in element or
					// polarity. Labels are taken in order from magicLabels, which init fills with
					// five.
					if (ball.phase == 2 && ball.state == 0 && ball.target.element != 10 && (ball.target.element != selectedBall.target.element || ball.target.polarity != selectedBall.target.polarity)) {
						ball.guideTrail.fadeOut();
						
						pulledBalls.add(ball);
						ball.body.setLinearVelocity(0, 0);
						ball.targetX = 0;
						ball.targetY = 0;
						
						// Labels are handed out in pull order and start at the ball with alpha 0
						// and a random scale from 0.37 to 0.63.
						Label label = magicLabels.get(count++);
						label.setPosition(ball.body.getPosition().x, ball.body.getPosition().y);
						label.setDensityScaled(MathUtils.random(0.37f, 0.63f), true);
						
						// The label takes the selected ball's element colour, the colour the
						// pulled ball is about to turn.
						switch (selectedBall.target.element) {
							case 0:
								label.setColor(GameConstants.colorPinkRgb[0], GameConstants.colorPinkRgb[1], GameConstants.colorPinkRgb[2], 0); break;
							case 1:
								label.setColor(GameConstants.colorGreenRgb[0], GameConstants.colorGreenRgb[1], GameConstants.colorGreenRgb[2], 0); break;
							case 2:
								label.setColor(GameConstants.colorBlueRgb[0], GameConstants.colorBlueRgb[1], GameConstants.colorBlueRgb[2], 0); break;
							case 3:
								label.setColor(GameConstants.colorYellowRgb[0], GameConstants.colorYellowRgb[1], GameConstants.colorYellowRgb[2], 0);
						}
						
						ball.destroyJoints();
						ball.position = ball.body.getPosition();
						jointDef.localAnchorA.set(ball.position.x - jointDef.bodyA.getPosition().x, ball.position.y - jointDef.bodyA.getPosition().y);
						jointDef.bodyB = ball.body;
						ball.joint = (RevoluteJoint) GameWorld.INSTANCE.world.createJoint(jointDef);
						
						ball.animation.pause();
						
						float x = ball.position.x - selectedBall.position.x;
						float y = ball.position.y - selectedBall.position.y;
						float distance = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
						
						// Rotation in degrees that turns the upward line towards the pulled ball.
						// A ball straight to the right gives acos(0) = 90, negated to -90, turning
						// the line clockwise to point right; a ball down and to the left at 45
						// degrees gives 90 + 45 = 135.
						float angle;
						
						if (y >= 0) {
							angle = (float) Math.toDegrees(Math.acos(Math.abs(y / distance)));
							if (x >= 0) angle = -angle;
						} else {
							float right = (float) Math.toDegrees(Math.acos(Math.abs(x / distance)));
							if (x >= 0) angle = -90 - right;
							else angle = right + 90;
						}
						
						//a thin line from the selected ball to the pulled ball
						ball.whiteSprite.setRotation(0);
						// The line starts at the selected ball, centred on its 0.08 width, and is
						// as long as the distance.
						ball.whiteSprite.setSize(0.08f, Math.abs(distance));
						ball.whiteSprite.setPosition(selectedBall.position.x - (0.08f / 2), selectedBall.position.y);
						ball.whiteSprite.setOrigin(0.08f / 2, 0);
						ball.whiteSprite.setRotation(angle);
						ball.whiteSprite.setAlpha(1);
						
						ball.state = 1;
					}
				}
				
				// With nothing to pull, only the shadow plays under step 10, and the labels never
				// show.
				if (count == 0) {
					flashState = -1;
					selectState = 10;
					return;
				}
				
				flashState = 1;
				selectState++;
				return;
			}
			case 1: {
				// At 4.5 per second the scale falls from 1 to 0 in about 0.22 s.
				float subtractor = 4.5f * GameConstants.frameTime;
				if (selectTimer - subtractor <= 0) {
					selectTimer = 0;
					selectState++;
				} else {
					selectTimer -= subtractor;
				}
				
				for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
					MagicBall ball = pulledBalls.get(pulled);
					ball.animation.setSpriteScale(selectTimer);
					// On the frame the scale reaches 0, each ball moves from its old pressed or
					// released counter to the one for its new element and polarity, so the
					// counters stay in step with the balls in play.
					if (selectState == 2) {
						switch (ball.target.polarity) {
							case 0:
								if (GameWorld.INSTANCE.released[ball.target.element] > 0) GameWorld.INSTANCE.released[ball.target.element]--; break;
							case 1:
								if (GameWorld.INSTANCE.pressed[ball.target.element] > 0) GameWorld.INSTANCE.pressed[ball.target.element]--;
						}
						
						ball.target.polarity = selectedBall.target.polarity;
						ball.target.element = selectedBall.target.element;
						
						switch (ball.target.polarity) {
							case 0:
								GameWorld.INSTANCE.released[ball.target.element]++; break;
							case 1:
								GameWorld.INSTANCE.pressed[ball.target.element]++;
						}
						
						ball.animation.setElementType(ball.target.element);
						// The ok effect is re-tinted for the new element.
						ball.resetHitEffect();
					}
				}
				
				if (selectTimer <= 0 && selectState == 1) selectState++;
				
				break;
			}
			case 2: {
				// Grows past full size to 1.25 at 4.7 per second, then step 3 settles back to 1 at
				// 2.4 per second.
				float addend = 4.7f * GameConstants.frameTime;
				if (selectTimer + addend >= 1.25f) {
					selectTimer = 1.25f;
					selectState++;
				} else {
					selectTimer = addend + selectTimer;
				}
				
				for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
					MagicBall ball = pulledBalls.get(pulled);
					ball.animation.setSpriteScale(selectTimer);
				}
				
				break;
			}
			case 3: {
				float step = 2.4f * GameConstants.frameTime;
				if (selectTimer - step <= 1) {
					selectTimer = 1;
					// The selected ball is unpinned and returns to state 0, and the loop below
					// frees every pulled ball on the same frame.
					selectedBall.destroyJoints();
					selectedBall.state = 0;
					selectedBall = null;
					selectState = 0;
				} else {
					selectTimer -= step;
				}
				
				for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
					MagicBall ball = pulledBalls.get(pulled);
					ball.animation.setSpriteScale(selectTimer);
					if (selectState == 0) {
						ball.animation.resume();
						
						ball.state = 0;
						ball.destroyJoints();
						ball.guideTrail.update(false);
					}
				}
				
				break;
			}
			// The shadow grows at 4 per second, then fades at 2.5 per second, and the selection
			// ends once the shadow is nearly invisible.
			case 10: {
				float shadowScale = shadowSprite.getScaleX();
				if (shadowScale < 1) {
					float adder = 4 * GameConstants.frameTime;
					if (shadowScale + adder >= 1) {
						shadowSprite.setScale(1);
						return;
					}
					shadowSprite.setScale(shadowScale + adder);
					return;
				}
				
				float shadowAlpha = shadowSprite.getColor().a;
				float delta = 2.5f * GameConstants.frameTime;
				if (shadowAlpha - delta <= 0.01f) {
					shadowSprite.setAlpha(0);
					selectedBall.destroyJoints();
					selectedBall.state = 0;
					selectedBall = null;
					resetSpawnCountdown();
					selectState = 0;
				} else {
					shadowSprite.setAlpha(shadowAlpha - delta);
				}
				
				if (shadowSprite.getColor().a < 0.01f && selectState != 0) {
					shadowSprite.setAlpha(0);
					selectedBall.destroyJoints();
					selectedBall.state = 0;
					selectedBall = null;
					resetSpawnCountdown();
					selectState = 0;
				}
				
				return;
			}
		}
		 
		// The line alpha is read from the first pulled ball and written to all of them, falling
		// 1.75 per second. A count of 0 never reaches here, because step 10 returns early.
		float whiteAlpha = pulledBalls.get(0).whiteSprite.getColor().a - 1.75f * GameConstants.frameTime;
		
		if (whiteAlpha < 0.01f || selectState == 0) whiteAlpha = 0;
		
		for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
			MagicBall ball = pulledBalls.get(pulled);
			ball.whiteSprite.setAlpha(whiteAlpha);
		}
		
		// The same grow-then-fade shadow as step 10, but without ending the selection.
		float shadowScale = shadowSprite.getScaleX();
		if (shadowScale < 1) {
			float adder = 4 * GameConstants.frameTime;
			if (shadowScale + adder >= 1) {
				shadowSprite.setScale(1);
			} else {
				shadowScale += adder;
				shadowSprite.setScale(shadowScale);
			}
		} else {
			float shadowAlpha = shadowSprite.getColor().a;
			float delta = 2.5f * GameConstants.frameTime;
			if (shadowAlpha - delta <= 0.01f) {
				shadowSprite.setAlpha(0);
			} else {
				shadowAlpha -= delta;
				shadowSprite.setAlpha(shadowAlpha);
			}
		}
		
		if (flashState != -1) {
			// The first label drives the alpha and the others copy it; all of them rise 3 units
			// per second.
			Label label = magicLabels.get(0);
			float alpha = label.getAlpha();
			float riseStep = 3 * GameConstants.frameTime;
			
			switch (flashState) {
				case 1:
					alpha += 3.5f * GameConstants.frameTime;
					if (alpha >= 0.99f) {
						alpha = 1;
						flashState = 4;
					}
					
					label.setAlpha(alpha);
					label.setY(label.getBottom() + riseStep);
					
					break;
				case 4:
					alpha -= 3.5f * GameConstants.frameTime;
					if (alpha <= 0.01f) {
						alpha = 0;
						flashState = -1;
					}
					
					label.setAlpha(alpha);
					label.setY(label.getBottom() + riseStep);
					break;
			}
			
			for (byte pulled = 1; pulled < pulledBalls.size; pulled++) {
				label = magicLabels.get(pulled);
				label.setAlpha(alpha);
				label.setY(label.getBottom() + riseStep);
			}
		}
		
		// Clearing after the fades lets the returning frame set the line alpha to 0 first.
		if (selectState == 0) {
			pulledBalls.clear();
			resetSpawnCountdown();
		}
	}
	
	/**
	 * Builds the effects, lists, joint definitions, labels and tap hint shared by all balls, and
	 * zeroes the counters. mainBody becomes bodyA of both joint definitions, so every held,
	 * dragged or pulled ball is jointed to it.
	 */
	public static void init(Body mainBody) {
		starBurst = new ParticleEffect();
		starBurst.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementPE_ok_multi"));
		
		// The star burst has one emitter per element colour, and each gets the star sprite and the
		// aspect scaling.
		for (byte emitter = 0; emitter < 4; emitter++) {
			Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
			sprites.add(SoundManager.ingameAtlas1.createSprite("starpe"));
			
			starBurst.getEmitters().get(emitter).setSprites(sprites);
			
			float x = starBurst.getEmitters().get(emitter).getXScale().getLowMin();
			float xMin = x * GameConstants.aspectScale;
			float y = starBurst.getEmitters().get(emitter).getXScale().getLowMax();
			float yMin = y * GameConstants.aspectScale;
			float x2 = starBurst.getEmitters().get(emitter).getXScale().getHighMin();
			float xMax = x2 * GameConstants.aspectScale;
			float y2 = starBurst.getEmitters().get(emitter).getXScale().getHighMax();
			float yMax = y2 * GameConstants.aspectScale;
			starBurst.getEmitters().get(emitter).getXScale().setLow(xMin, yMin);
			starBurst.getEmitters().get(emitter).getXScale().setHigh(xMax, yMax);
			starBurst.getEmitters().get(emitter).getYScale().setLow(xMin, yMin);
			starBurst.getEmitters().get(emitter).getYScale().setHigh(xMax, yMax);
		}
		
		// Colours follow the element order 0 pink, 1 green, 2 blue, 3 yellow, as in
		// resetHitEffect.
		starBurst.getEmitters().get(0).getTint().setColors(GameConstants.colorPinkRgb);
		starBurst.getEmitters().get(1).getTint().setColors(GameConstants.colorGreenRgb);
		starBurst.getEmitters().get(2).getTint().setColors(GameConstants.colorBlueRgb);
		starBurst.getEmitters().get(3).getTint().setColors(GameConstants.colorYellowRgb);
		
		raysEffect = new ParticleEffect();
		raysEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementPE_enchanted_rays"));
		Array<com.badlogic.gdx.graphics.g2d.Sprite> sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
		sprites.add(SoundManager.ingameAtlas1.createSprite("line128"));
		
		raysEffect.getEmitters().first().setSprites(sprites);
		
		float x = raysEffect.getEmitters().first().getXScale().getLowMin();
		float xMin = x * GameConstants.aspectScale;
		float y = raysEffect.getEmitters().first().getXScale().getLowMax();
		float yMin = y * GameConstants.aspectScale;
		float x2 = raysEffect.getEmitters().first().getXScale().getHighMin();
		float xMax = x2 * GameConstants.aspectScale;
		float y2 = raysEffect.getEmitters().first().getXScale().getHighMax();
		float yMax = y2 * GameConstants.aspectScale;
		raysEffect.getEmitters().first().getXScale().setLow(xMin, yMin);
		raysEffect.getEmitters().first().getXScale().setHigh(xMax, yMax);
		raysEffect.getEmitters().first().getYScale().setLow(xMin, yMin);
		raysEffect.getEmitters().first().getYScale().setHigh(xMax, yMax);
		
		// Rays scale their spawn area and velocity as well as particle size; the spawn sizes have
		// no Y copy.
		float sx = raysEffect.getEmitters().first().getSpawnWidth().getLowMin();
		float sxMin = sx * GameConstants.aspectScale;
		float sy = raysEffect.getEmitters().first().getSpawnWidth().getLowMax();
		float syMin = sy * GameConstants.aspectScale;
		float sx2 = raysEffect.getEmitters().first().getSpawnWidth().getHighMin();
		float sxMax = sx2 * GameConstants.aspectScale;
		float sy2 = raysEffect.getEmitters().first().getSpawnWidth().getHighMax();
		float syMax = sy2 * GameConstants.aspectScale;
		raysEffect.getEmitters().first().getSpawnWidth().setLow(sxMin, syMin);
		raysEffect.getEmitters().first().getSpawnWidth().setHigh(sxMax, syMax);
		
		x = raysEffect.getEmitters().first().getSpawnHeight().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = raysEffect.getEmitters().first().getSpawnHeight().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = raysEffect.getEmitters().first().getSpawnHeight().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = raysEffect.getEmitters().first().getSpawnHeight().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		raysEffect.getEmitters().first().getSpawnHeight().setLow(xMin, yMin);
		raysEffect.getEmitters().first().getSpawnHeight().setHigh(xMax, yMax);
		
		x = raysEffect.getEmitters().first().getVelocity().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = raysEffect.getEmitters().first().getVelocity().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = raysEffect.getEmitters().first().getVelocity().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = raysEffect.getEmitters().first().getVelocity().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		raysEffect.getEmitters().first().getVelocity().setLow(xMin, yMin);
		raysEffect.getEmitters().first().getVelocity().setHigh(xMax, yMax);
		
		dotsEffect = new ParticleEffect();
		dotsEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/elementPE_enchanted_dots"));
		sprites = new Array<com.badlogic.gdx.graphics.g2d.Sprite>(false, 1);
		sprites.add(SoundManager.ingameAtlas1.createSprite("s0trail0"));
		
		dotsEffect.getEmitters().first().setSprites(sprites);
		
		x = dotsEffect.getEmitters().first().getXScale().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = dotsEffect.getEmitters().first().getXScale().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = dotsEffect.getEmitters().first().getXScale().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = dotsEffect.getEmitters().first().getXScale().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		dotsEffect.getEmitters().first().getXScale().setLow(xMin, yMin);
		dotsEffect.getEmitters().first().getXScale().setHigh(xMax, yMax);
		dotsEffect.getEmitters().first().getYScale().setLow(xMin, yMin);
		dotsEffect.getEmitters().first().getYScale().setHigh(xMax, yMax);
		
		x = dotsEffect.getEmitters().first().getSpawnWidth().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = dotsEffect.getEmitters().first().getSpawnWidth().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = dotsEffect.getEmitters().first().getSpawnWidth().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = dotsEffect.getEmitters().first().getSpawnWidth().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		dotsEffect.getEmitters().first().getSpawnWidth().setLow(xMin, yMin);
		dotsEffect.getEmitters().first().getSpawnWidth().setHigh(xMax, yMax);
		
		x = dotsEffect.getEmitters().first().getSpawnHeight().getLowMin();
		xMin = x * GameConstants.aspectScale;
		y = dotsEffect.getEmitters().first().getSpawnHeight().getLowMax();
		yMin = y * GameConstants.aspectScale;
		x2 = dotsEffect.getEmitters().first().getSpawnHeight().getHighMin();
		xMax = x2 * GameConstants.aspectScale;
		y2 = dotsEffect.getEmitters().first().getSpawnHeight().getHighMax();
		yMax = y2 * GameConstants.aspectScale;
		dotsEffect.getEmitters().first().getSpawnHeight().setLow(xMin, yMin);
		dotsEffect.getEmitters().first().getSpawnHeight().setHigh(xMax, yMax);
		
		rotationCamera = ClipStack.createCamera();
		
		pressedEmpty = new boolean[4];
		releasedEmpty = new boolean[4];
		ringSegments = (int) GameConstants.pixelsPerCm;
		
		activeBalls = new Array<MagicBall>(true, 6);
		heldBalls = new Array<MagicBall>(true, 6);
		draggedBalls = new Array<MagicBall>(true, 6);
		tmpVector = new Vector2();
		
		mouseJointDef = new MouseJointDef();
		mouseJointDef.bodyA = mainBody;
		mouseJointDef.collideConnected = true;
		// Caps the force a drag can exert on a ball.
		mouseJointDef.maxForce = 300f;
		
		jointDef = new RevoluteJointDef();
		jointDef.bodyA = mainBody;
		jointDef.collideConnected = true;
		jointDef.localAnchorB.set(0, 0);
		
		shadowSprite = SoundManager.ingameAtlas1.createSprite("shadowRound");
		// 37.5 units wide and high, scaled from 0 in updateSelection.
		shadowSprite.setSize(75f / 2, 75f / 2);
		shadowSprite.setOriginCenter();
		shadowSprite.setPosition(-GameConstants.screenWidth, -15);
		
		magicLabels = new Array<Label>(true, 6);
		
		for (byte effect = 0; effect < 5; effect++) {
			Label magicLabel = new Label(new LocalText("magic"), "", Label.generalFont, 1);
			magicLabels.add(magicLabel);
		}
		
		tapHint = new TapHint(-1f);
		
		pulledBalls = new Array<MagicBall>(false, 6);
		
		minSpeed = 0;
		maxSpeed = 0;
		launchCount = 0;
		comboCount = 0;
		missCount = 0;
		
		spawnMin = 0;
		spawnMax = 0;
		
		// In world units, like the ring radius it limits.
		chargeLimit = 0.95f * GameConstants.aspectScale;
	}
	
	/**
	 * Points the enchanted ball at a counter with no ball in play: pressed counters go with
	 * polarity 1 and released ones with 0. If both kinds have gaps, MathUtils.randomBoolean() chooses between them;
	 * with no gaps a normal reroll is used.
	 */
	private static void enchant(MagicBall ball) {
		byte releasedEmptyCount = 0;
		byte pressedEmptyCount = 0;
		
		for (byte element = 0; element < pressedEmpty.length; element++) {
			pressedEmpty[element] = GameWorld.INSTANCE.pressed[element] <= 0;
			if (pressedEmpty[element]) pressedEmptyCount++;
			
			releasedEmpty[element] = GameWorld.INSTANCE.released[element] <= 0;
			if (releasedEmpty[element]) releasedEmptyCount++;
		}
		
		if (pressedEmptyCount > 0 && releasedEmptyCount > 0) {
			if (MathUtils.randomBoolean()) {
				ball.target.element = (byte) GameConstants.pickRandomTrueIndex(pressedEmpty);
				ball.target.polarity = 1;
			} else {
				ball.target.element = (byte) GameConstants.pickRandomTrueIndex(releasedEmpty);
				ball.target.polarity = 0;
			}
		} else if (pressedEmptyCount > 0) {
			ball.target.element = (byte) GameConstants.pickRandomTrueIndex(pressedEmpty);
			ball.target.polarity = 1;
		} else if (releasedEmptyCount > 0) {
			ball.target.element = (byte) GameConstants.pickRandomTrueIndex(releasedEmpty);
			ball.target.polarity = 0;
		} else {
			ball.target.reroll();
			if (MathUtils.randomBoolean()) ball.target.polarity = 1;
			else ball.target.polarity = 0;
		}
		
		switch (ball.target.element) {
			case 0: 
				dotsEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb); break;
			case 1: 
				dotsEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb); break;
			case 2: 
				dotsEffect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb); break;
			case 3: 
				dotsEffect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb); 
		}
		
		// Both loop until updateSelection turns looping off after the tap.
		raysEffect.getEmitters().first().setContinuous(true);
		dotsEffect.getEmitters().first().setContinuous(true);
		raysEffect.start();
		dotsEffect.start();
		ball.state = 3;
		tapHint.start(ball.body.getPosition(), 0, true, 0, -1, 2, 0.75f, true, true);
		// Only one enchanted ball exists at a time, and launch checks it to keep other new balls
		// off its element.
		selectedBall = ball;
	}
	
	/**
	 * Turns this ball into a new arrival in phase 1: it picks the start delay, element, lane,
	 * polarity and speed, rebuilds the fixture for the lane and places the ball beyond a side
	 * edge. withEffects is true from resetAll and event 3; finish passes false so the hit effects
	 * already running are not reset.
	 */
	private void launch(boolean withEffects) {
		phase = 1;
		launched = false;
		delay = 0;
		
		// The start delay follows the latest pending one: with other balls waiting 0.5 and 1.2 s,
		// this one waits 1.2 s plus 0.7 to 1.35 s.
		for (byte lane = 0; lane < GameWorld.INSTANCE.lanes.length; lane++) {
			MagicBall ball = GameWorld.INSTANCE.lanes[lane];
			if (ball.delay >= 0 && ball.delay > delay) delay = ball.delay;
		}
		
		delay += MathUtils.random(0.7f, 1.35f);
		state = 0;
		
		// When the countdown reaches 0 the launch is special: with 30% chance, and only if a ball
		// is already moving, the ball is enchanted; otherwise it becomes element 10.
		if (--spawnCountdown == 0) {
			if (!(MathUtils.random() < 0.7f) && chainCount >= 1) enchant(this);
			else target.element = 10;
			
			spawnCountdown = -1;
		} else if (selectedBall != null && selectedBall.state == 3) {
			// While an enchanted ball waits for a tap, new balls take a different element from it.
			target.element = (byte) GameConstants.randomIntExcluding(0, 3, selectedBall.target.element);
		} else {
			target.reroll();
		}
		
		target.lane = (byte) MathUtils.random(0, 3);
		ElementState next = elementStates[target.lane];
		// When the lane changes, the previous animation is linked to the new one.
		if (animation != null && animation != next) next.linkedState = animation;
		
		animation = next;
		animation.setup();
		
		// enchant sets state 3 together with a polarity, which this keeps; every other ball gets a
		// random polarity.
		if (state != 3) {
			if (MathUtils.randomBoolean()) target.polarity = 1;
			else target.polarity = 0;
		}
		
		pickSpeed(true);
		speed = targetSpeed;
		lerpPhase = 0;
		targetX = 0;
		targetY = 0;
		spinImpulse = 0;
		pushForce = 0;
		body.setLinearVelocity(targetX, targetY);
		body.setAngularVelocity(0f);
		// The old fixture is destroyed and replaced by one shaped for the lane.
		body.destroyFixture(fixture);
		
		FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.restitution = MathUtils.random(0.1f, 0.3f);
		sizeScale = GameConstants.aspectScale * MathUtils.random(0.88f, 1.11f);
		radius = 0.6f * sizeScale;
		
		// The lane decides the fixture: lane 0 is a circle of radius 0.6 × sizeScale, and lanes 1
		// to 3 are polygons with 3, 4 and 5 corners and a slightly larger radius. The value put in
		// fixtureDef.density is divided by sizeScale, so it falls as the ball grows.
		switch (target.lane) {
			case 0: {
				// With sizeScale 1.1 the circle gets radius 0.66 and density about 0.68.
				fixtureDef.density = 0.75f / sizeScale;
				CircleShape shape = new CircleShape();
				shape.setRadius(radius);
				fixtureDef.shape = shape;
				fixture = body.createFixture(fixtureDef);
				shape.dispose();
				break;
			}
			default: {
				switch (target.lane) {
					case 1:
						radius = 0.7f * sizeScale;
						fixtureDef.density = 1.35f / sizeScale;
						break;
					case 2:
						radius = 0.69f * sizeScale;
						fixtureDef.density = 0.89f / sizeScale;
						break;
					case 3:
						radius = 0.645f * sizeScale;
						fixtureDef.density = 0.85f / sizeScale;
						break;
				}
				
				//regular polygon with lane + 2 corners
				Vector2[] vertices = new Vector2[target.lane + 2];
				for (byte corner = 0; corner < vertices.length; corner++) {
					// Corner 0 sits at 270 degrees with Y negated, straight above the centre, and
					// the rest follow clockwise; lane 1 gives a triangle and lane 3 a pentagon.
					double angle = 2 * Math.PI * corner / (target.lane + 2) + Math.toRadians(270);
					vertices[corner] = new Vector2();
					vertices[corner].x = (float) (vertices[corner].x + radius * Math.cos(angle));
					vertices[corner].y = (float) (vertices[corner].y - Math.sin(angle) * radius);
				}
				
				PolygonShape shape = new PolygonShape();
				shape.set(vertices);
				fixtureDef.shape = shape;
				fixture = body.createFixture(fixtureDef);
				shape.dispose();
				break;
			}
		}
		
		// Starts 6 units beyond the right or left edge at height 7.5; updateEntering steers it
		// inwards.
		if (MathUtils.randomBoolean()) body.setTransform(GameConstants.screenWidth + 6, 7.5f, 0);
		else body.setTransform(-6, 7.5f, 0);
		
		animation.place();
		// Back to the sensor filter until the first moving frame.
		body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.sensorFilter);
		// Ends any earlier grab and removes the ball from activeBalls.
		setGrabMode((byte) 0);
		
		if (withEffects) {
			resetHitEffect();
			pickBangEffect();
			animation.deactivate();
		}
		
		// Placed again after deactivate so the animation matches the new body position.
		animation.place();
		magnet.randomizeDirection();
		lastCommentKind = -1;
		launchCount++;
	}
	
	/**
	 * Modes: 0 idle, 1 releasing (the blur fades out, then mode 0), 2 charging after the first
	 * touch, 3 held in place by a joint to the main body, 4 dragged by a MouseJoint. activeBalls
	 * holds a ball from mode 2 until mode 0, heldBalls holds those in mode 3 and draggedBalls
	 * those in mode 4.
	 */
	private void setGrabMode(byte mode) {
		switch (mode) {
			// Mode 0 clears the charge and leaves activeBalls, then falls through into mode 1's
			// cleanup.
			case 0:
				holdTimer = 0;
				chargeLevel = 0;
				energy = 0;
				activeBalls.removeValue(this, true);
			case 1:
				heldBalls.removeValue(this, true);
				draggedBalls.removeValue(this, true);
				grabSource = -1;
				blurSprite.setRotation(0);
				blurSprite.setAlpha(0);
				blurCopy.setRotation(180);
				blurCopy.setAlpha(0);
				destroyJoints();
				// Only an actual release to mode 1 stops the body and plays the unfreeze sound.
				if (mode == 1) {
					body.setLinearVelocity(0, 0);
					SoundManager.unfreeze.play(0);
				}
				break;
			case 2:
				if (!activeBalls.contains(this, true)) activeBalls.add(this);
				grabbed = true;
				break;
			case 3: {
				destroyJoints();
				position = body.getPosition();
				float x = position.x - jointDef.bodyA.getPosition().x;
				float y = position.y - jointDef.bodyA.getPosition().y;
				// Anchor at the ball's current offset from the main body, so the freeze holds it
				// in place.
				jointDef.localAnchorA.set(x, y);
				jointDef.bodyB = body;
				joint = (RevoluteJoint) GameWorld.INSTANCE.world.createJoint(jointDef);
				draggedBalls.removeValue(this, true);
				if (!heldBalls.contains(this, true)) heldBalls.add(this);
				body.setLinearVelocity(0, 0);
				pushForce = 0;
				break;
			}
			case 4:
				destroyJoints();
				mouseJointDef.bodyB = body;
				position = body.getPosition();
				// The drag starts with its target on the ball, so the ball does not jump.
				mouseJointDef.target.set(position.x, position.y);
				mouseJoint = (MouseJoint) GameWorld.INSTANCE.world.createJoint(mouseJointDef);
				heldBalls.removeValue(this, true);
				if (!draggedBalls.contains(this, true)) draggedBalls.add(this);
				pushForce = 0;
		}
		
		grabMode = mode;
		grabStep = 0;
	}
	
	/**
	 * true draws between minSpeed and maxSpeed for a launch; false draws from resumeSpeed upwards
	 * for the recovery ramp in updateSpeed.
	 */
	private void pickSpeed(boolean random) {
		if (random) {
			targetSpeed = MathUtils.random(minSpeed, maxSpeed);
		} else {
			targetSpeed = MathUtils.random(resumeSpeed, maxSpeed);
		}
	}
	
	/**
	 * Starts a round: resets every lane ball, clears the grab lists and the selection, and
	 * launches maxSpawn balls from lane 0 upwards, so maxSpawn must not exceed the number of
	 * lanes.
	 */
	public static void resetAll() {
		for (byte lane = 0; lane < GameWorld.INSTANCE.lanes.length; lane++) {
			GameWorld.INSTANCE.lanes[lane].reset();
		}
		
		activeBalls.clear();
		heldBalls.clear();
		draggedBalls.clear();
		
		spawnCount = maxSpawn;
		chainCount = 0;
		ballsInPlay = 0;
		spawning = true;
		selectTimer = 1;
		recallCount = 0;
		selectState = 0;
		selectedBall = null;
		pulledBalls.clear();
		tapHint.stop(false);
		flashState = -1;
		// The countdown is set before the launches, because each launch counts it down.
		resetSpawnCountdown();
		soundIndex = -1;
		failed = false;

		for (byte lane = 0; lane < spawnCount; lane++) {
			GameWorld.INSTANCE.lanes[lane].launch(true);
		}
	}
	
	/**
	 * Draws the selection shadow and lines, then the trails and charge rings in one shape pass.
	 * batch.end() comes before the GL state changes, and batch.begin() with the GL state restored runs
	 * on every exit.
	 */
	public static void drawRings() {
		if (selectState > 0) {
			shadowSprite.draw(GameScreen.instance.batch);
			
			for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
				MagicBall ball = pulledBalls.get(pulled);
				ball.whiteSprite.draw(GameScreen.instance.batch);
			}
		}
		
		if (TrailMesh.getActiveCount() > 0) {
			GameScreen.instance.batch.end();
			com.badlogic.gdx.Gdx.gl.glDepthMask(false);
			//GL_BLEND with GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
			com.badlogic.gdx.Gdx.gl.glEnable(3042);
			com.badlogic.gdx.Gdx.gl.glBlendFunc(770, 771);
			
			TrailMesh.renderAll();
			
			// With no charging ball, drawing stops after the trails.
			if (activeBalls.size == 0) {
				com.badlogic.gdx.Gdx.gl.glDisable(3042);
				com.badlogic.gdx.Gdx.gl.glDepthMask(true);
				GameScreen.instance.batch.begin();
				return;
			}
		} else {
			// With neither trails nor rings, the batch is left running.
			if (activeBalls.size <= 0) return;
			
			GameScreen.instance.batch.end();
			com.badlogic.gdx.Gdx.gl.glDepthMask(false);
			com.badlogic.gdx.Gdx.gl.glEnable(3042);
			com.badlogic.gdx.Gdx.gl.glBlendFunc(770, 771);
		}
		
		GameScreen.instance.shapeRenderer.setProjectionMatrix(GameScreen.instance.camera.combined);
		GameScreen.instance.shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		
		for (byte active = 0; active < activeBalls.size; active++) {
			MagicBall ball = activeBalls.get(active);
			float startAlpha = ball.energy;
			float startRadius = ball.chargeLevel;
			// Three rings per ball, each 1% of chargeLevel wider and half as opaque: energy 0.3
			// and chargeLevel 1 give radii 1, 1.01 and 1.02 at alphas 0.3, 0.15 and 0.075.
			float stepSize = ball.chargeLevel / 100f;
			ball.position = ball.body.getPosition();
			
			float centerX = ball.position.x;
			float centerY = ball.position.y;
			
			// Full circles while charging in mode 2 or after 3 s of hold; otherwise arcs start at
			// 90 degrees and sweep 120 degrees per second of holdTimer, 180 degrees at 1.5 s.
			if (ball.grabMode == 2 || ball.holdTimer >= 3) {
				for (byte ring = 0; ring < 3; ring++) {
					GameScreen.instance.shapeRenderer.setColor(1, 1, 1, startAlpha);
					GameScreen.instance.shapeRenderer.circle(centerX, centerY, startRadius, ringSegments);
					startAlpha *= 0.5f;
					startRadius += stepSize;
				}
			} else {
				float degrees = ball.holdTimer * 360f / 3f; 
				for (byte ring = 0; ring < 3; ring++) {
					GameScreen.instance.shapeRenderer.setColor(1, 1, 1, startAlpha);
					GameScreen.instance.shapeRenderer.arc(centerX, centerY, startRadius, 90, degrees, ringSegments);
					startRadius += stepSize;
					startAlpha *= 0.5f;
				}
			}
		}
		
		GameScreen.instance.shapeRenderer.end();
		com.badlogic.gdx.Gdx.gl.glDisable(3042);
		com.badlogic.gdx.Gdx.gl.glDepthMask(true);
		GameScreen.instance.batch.begin();
	}
	
	public static void drawLabels() {
		if (selectState > 0) {
			// Labels show only while the flash runs, one per pulled ball.
			if (flashState != -1) {
				for (byte pulled = 0; pulled < pulledBalls.size; pulled++) {
					Label label = magicLabels.get(pulled);
					label.draw();
				}
			}
		}
		
		// The tap hint is drawn every time.
		tapHint.draw();
	}
	
	/**
	 * Tints okEffect with the target element's colour and frees the effect slot; element 10
	 * matches no case and keeps the old tint.
	 */
	private void resetHitEffect() {
		switch (target.element) {
			case 0:
				okEffect.getEmitters().first().getTint().setColors(GameConstants.colorPinkRgb);
				break;
			case 1:
				okEffect.getEmitters().first().getTint().setColors(GameConstants.colorGreenRgb);
				break;
			case 2:
				okEffect.getEmitters().first().getTint().setColors(GameConstants.colorBlueRgb);
				break;
			case 3:
				okEffect.getEmitters().first().getTint().setColors(GameConstants.colorYellowRgb);
				break;
		}
		
		effectSlot = 0;
	}
	
	private void pickBangEffect() {
		// Any of the five bangs may be chosen for the next hit, and none is marked as playing.
		currentBang = bangEffects[MathUtils.random(0, 4)];
		hitPlaying = 0;
	}
	
	/**
	 * spinImpulse collects spin from updateEntering, kick and applyBlast. It is scaled by
	 * sizeScale, handed to the body once and cleared.
	 */
	private void applySpinImpulse() {
		if (spinImpulse != 0) {
			spinImpulse *= sizeScale;
			body.applyAngularImpulse(spinImpulse, true);
			spinImpulse = 0;
		}
	}
	
	/**
	 * pushForce is consumed the same way, once per update.
	 */
	private void applyPushForce() {
		if (pushForce != 0) {
			pushForce *= sizeScale;
			body.applyForceToCenter(pushForce, 0, true);
			pushForce = 0;
		}
	}
	
	private void applyVelocity() {
		// The body's velocity is replaced outright, so the result of the physics step is lost
		// unless applyGravity read it back first.
		body.setLinearVelocity(targetX, targetY);
	}
	
	/**
	 * Runs phase 1 each frame: it waits out the start delay, counts the ball in on its first
	 * moving frame, and drives it inwards from the edge until it is fully on screen, where phase
	 * becomes 2.
	 */
	private void updateEntering() {
		if (delay >= 0) {
			// With no ball moving, this one starts now and every other waiting ball is rescheduled
			// as a fresh chain: the first waits 0.7 to 1.35 s, and each later one that much more
			// again. The local delay hides the field here.
			if (chainCount < 1) {
				delay = -1;
				float delay = 0;
				
				for (byte lane = 0; lane < GameWorld.INSTANCE.lanes.length; lane++) {
					MagicBall ball = GameWorld.INSTANCE.lanes[lane];
					if (ball.delay >= 0) {
						ball.delay = delay + MathUtils.random(0.7f, 1.35f);
						delay = ball.delay;
					}
				}
			} else {
				delay -= GameConstants.frameTime;
				if (delay <= 0) delay = -1;
				else return;
			}
		}
		
		// On the first frame of movement the ball is counted into chainCount and, unless it is
		// element 10, into the pressed/released counter that finish later takes back. While it
		// crosses the edge the filter is ballFilter.
		if (!launched) {
			launched = true;
			chainCount++;

			if (target.element != 10) {
				switch (target.polarity) {
					case 0:
						GameWorld.INSTANCE.released[target.element]++; break;
					case 1:
						GameWorld.INSTANCE.pressed[target.element]++;
				}
			}
			
			body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.ballFilter);
			
			// Entry spin of 0.7 to 1 with a random sign.
			float direction = MathUtils.random(0.7f, 1);
			spinImpulse = (MathUtils.randomBoolean() ? -direction : direction) + spinImpulse;
		}
		
		animation.tryStart();
		
		float x = body.getPosition().x;
		// X speed eases down as the ball comes in: (speed / 2.7) × (1 + distance past the 0.5
		// margin). With speed 2.7 and screenWidth 10, a ball at x = 16 moves left at 7.5 and one
		// at x = 9.5 at 1.
		if (x >= GameConstants.halfWidth) {
			targetX = x - (GameConstants.screenWidth - 0.5f);
			targetX = speed / 2.7f + (speed / 2.7f) * targetX;
			
			// Once the whole radius is inside, the ball enters phase 2 with the trail filter.
			if (x + radius < GameConstants.screenWidth) {
				phase = 2;
				body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.trailFilter);
			}
			
			targetX = -targetX;
		} else {
			targetX = 0.5f - x;
			targetX = speed / 2.7f + (speed / 2.7f) * targetX;
			
			if (x - radius > 0) {
				phase = 2;
				body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.trailFilter);
			}
		}
	}
	
	/**
	 * Skipped during a selection. Starts from body.getLinearVelocity() and moves the Y part by speed × 1.3 per
	 * second: down when the magnet field polarity matches the target's, up otherwise. When Y is on
	 * the other side of 0 the step is nine times larger, so the ball turns round fast. Speed 2 at
	 * 60 fps gives about 0.043 per frame, or 0.39.
	 */
	private void applyGravity() {
		switch (state) {
			case 1:
			case 2:
				break;
			default:
				position = body.getLinearVelocity();
				targetX = position.x;
				targetY = position.y;
	
				float reduced = GameConstants.frameTime * speed * 1.3f;
	
				if (GameWorld.INSTANCE.northPole.polarity == target.polarity) {
					if (targetY > 0) reduced *= 9;
					targetY -= reduced;
				} else {
					if (targetY < 0) reduced *= 9;
					targetY = reduced + targetY;
				}
		}
	}
	
	/**
	 * Acts on the event left in target.event and then clears it, so each event is handled on one
	 * frame only. Events 1, 2 and 5 finish the ball; 3 relaunches an idle one while spawning is on
	 * and below maxSpawn; 4 finishes it only if its animation is already off screen, and the event
	 * is dropped otherwise.
	 */
	private void handleEvent() {
		// During stage 2, an idle ball turns itself into a relaunch request.
		if (phase == 0 && GameFlow.getStage() == 2) target.event = 3;
		
		switch (target.event) {
			case 1:
			case 2:
			case 5:
				finish();
				break;
			case 3:
				if (spawning && spawnCount < maxSpawn) {
					spawnCount++;
					launch(true);
				}
				break;
			case 4:
				if (!animation.isOnScreen()) {
					target.event = 4;
					launchCount--;
					finish();
				}
		}
		
		target.event = 0;
	}
	
	/**
	 * Ends a ball: it enters phase 3, plays the hit effect for its event, and is then relaunched
	 * or parked. chainCount and ballsInPlay never drop below 0.
	 */
	private void finish() {
		phase = 3;
		// Receives the event before handleEvent clears it.
		CommentManager.trySpawnOfType(this, target.event);
		LightningArc.detachFrom(this);
		magnet.launch();
		
		if (chainCount > 0) chainCount--;
		if (ballsInPlay > 0) ballsInPlay--;
		position = body.getPosition();
		float effectX = position.x;
		float effectY = position.y;
		
		boolean processEvent = false;
		
		// Element 10 balls use the star burst and touch no pressed or released counter, matching
		// updateEntering, which never added to one for them.
		if (target.element == 10) {
			switch (target.event) {
				case 1:
					for (byte emitter = 0; emitter < 4; emitter++) {
						starBurst.getEmitters().get(emitter).setPosition(effectX, effectY);
					}

					starBurst.start();
					effectSlot = 11;

					// Mode parameters are applied on events 1 and 2 only.
					GameFlow.current.params.applyTo(this);

					if (soundIndex < 0) SoundManager.elementOk.playRandom();
					else SoundManager.elementOk.play(soundIndex);

					processEvent = true;
					break;
				case 2:
					GameFlow.current.params.applyTo(this);
					breakEffect.getEmitters().first().setPosition(effectX, effectY);
					breakEffect.start();
					effectSlot = 2;
					SoundManager.elementBreak.play(0);
					processEvent = true;
					break;
				case 5:
					// Event 5 plays its effect only on screen; off screen the ball just stops
					// emitting and no bang follows.
					if (animation.isOnScreen()) {
						if (failed) {
							for (byte emitter = 0; emitter < 4; emitter++) {
								starBurst.getEmitters().get(emitter).setPosition(effectX, effectY);
							}

							starBurst.start();
							effectSlot = 11;

							SoundManager.elementOk.playRandom();
						} else {
							breakEffect.getEmitters().first().setPosition(effectX, effectY);
							breakEffect.start();
							effectSlot = 2;
							SoundManager.elementBreak.play(0);
						}

						processEvent = true;
						break;
					}
					
					animation.stopEmitting(false);
					break;
				default:
					break;
			}
			
			resetSpawnCountdown();
		} else {
			switch (target.event) {
				case 1:
					okEffect.getEmitters().first().setPosition(effectX, effectY);
					okEffect.start();
					effectSlot = 1;
					GameFlow.current.params.applyTo(this);

					if (soundIndex < 0) SoundManager.elementOk.playRandom();
					else SoundManager.elementOk.play(soundIndex);

					processEvent = true;
					break;
				case 2:
					GameFlow.current.params.applyTo(this);
					breakEffect.getEmitters().first().setPosition(effectX, effectY);
					breakEffect.start();
					effectSlot = 2;
					SoundManager.elementBreak.play(0);
					processEvent = true;
					break;
				case 5:
					if (animation.isOnScreen()) {
						if (failed) {
							okEffect.getEmitters().first().setPosition(effectX, effectY);
							okEffect.start();
							effectSlot = 1;

							SoundManager.elementOk.playRandom();
						} else {
							breakEffect.getEmitters().first().setPosition(effectX, effectY);
							breakEffect.start();
							effectSlot = 2;
							SoundManager.elementBreak.play(0);
						}

						processEvent = true;
						break;
					}
					
					animation.stopEmitting(false);
					break;
				default:
					break;
			}
			
			// Takes back the count updateEntering added, never going below 0.
			switch (target.polarity) {
				case 0:
					if (GameWorld.INSTANCE.released[target.element] > 0) GameWorld.INSTANCE.released[target.element]--; break;
				case 1:
					if (GameWorld.INSTANCE.pressed[target.element] > 0) GameWorld.INSTANCE.pressed[target.element]--;
			}
			
			// Finishing the enchanted ball, or any ball in state 2 or 3, drops the tap hint and
			// the selection and restarts the countdown.
			if (this == selectedBall || state > 1) {
				state = 0;
				tapHint.stop(false);
				selectedBall = null;
				resetSpawnCountdown();
			}
		}
		
		// The bang plays at the ball's last position as well.
		if (processEvent) {
			animation.stopEmitting(false);
			currentBang.getEmitters().first().setPosition(effectX, effectY);
			currentBang.start();
			hitPlaying = 1;
		}
		
		// Stage 4 always parks. Otherwise the ball is relaunched at once while spawning and
		// spawnCount is at most maxSpawn. launch sets phase 1 straight away, and the finish
		// effects keep running because update also advances them in phases 1 and 2; park leaves
		// phase 3, so update waits for them.
		switch (GameFlow.getStage()) {
			case 4:
				park();
				break;
			default:
				if (spawning && spawnCount <= maxSpawn) launch(false);
				else park();
		}
	}
	
	/**
	 * Stops the ball, moves it to the off-screen point (-screenWidth, -15) as a sensor and gives
	 * up one spawn slot; the phase is left unchanged.
	 */
	private void park() {
		targetX = 0;
		targetY = 0;
		pushForce = 0;
		spinImpulse = 0;
		body.setLinearVelocity(targetX, targetY);
		body.setTransform(-GameConstants.screenWidth, -15, 0);
		body.setAngularVelocity(0f);
		
		body.getFixtureList().get(0).setFilterData(GameWorld.INSTANCE.sensorFilter);
		if (spawnCount > 0) spawnCount--;
		
		state = 0;
		setGrabMode((byte) 0);
		lastCommentKind = -1;
	}
	
	/**
	 * Step 1 ends at once if speed is at least minSpeed; otherwise it draws a new target from
	 * resumeSpeed to maxSpeed, and step 2 ramps up by 2 per second, so going from 1 to 2 takes 0.5
	 * s.
	 */
	private void updateSpeed() {
		switch (lerpPhase) {
			case 1:
				if (speed >= minSpeed) lerpPhase = 0;
				else { 
					pickSpeed(false);
					lerpPhase++;
				}
				break;
			case 2:
				speed += GameConstants.frameTime * 2; 
				if (speed >= targetSpeed) {
					speed = targetSpeed;
					lerpPhase = 0;
				}
		}
	}
	
	private void moveBlur() {
		position = body.getPosition();
		float x = position.x;
		float y = position.y;
		
		// Both blur sprites stay centred on the body.
		blurSprite.setCenter(x, y);
		blurCopy.setCenter(x, y);
	}
	
	/**
	 * Advances whichever finish effect and bang are running and clears their flags when they
	 * complete, which phase 3 waits for. The shared rays and dots follow this ball only in state
	 * 3, looping, or state 2, running out; other states return before the camera is turned.
	 */
	private void updateEffects() {
		switch (effectSlot) {
			case 1:
				if (okEffect.isComplete()) resetHitEffect();
				else okEffect.update(GameConstants.frameTime);
				break;
			case 2:
				if (breakEffect.isComplete()) resetHitEffect();
				else breakEffect.update(GameConstants.frameTime);
				break;
			case 11:
				if (starBurst.isComplete()) resetHitEffect();
				else starBurst.update(GameConstants.frameTime);
		}
		
		if (hitPlaying == 1) {
			if (currentBang.isComplete()) pickBangEffect();
			else currentBang.update(GameConstants.frameTime);
		}
		
		switch (state) {
			case 2:
				position = body.getPosition();
				if (!raysEffect.isComplete()) {
					raysEffect.setPosition(position.x, position.y);
					raysEffect.update(GameConstants.frameTime);
				}
				if (!dotsEffect.isComplete()) {
					dotsEffect.setPosition(position.x, position.y);
					dotsEffect.update(GameConstants.frameTime);
				}
				break;
			case 3:
				position = body.getPosition();
				raysEffect.setPosition(position.x, position.y);
				raysEffect.update(GameConstants.frameTime);
				dotsEffect.setPosition(position.x, position.y);
				dotsEffect.update(GameConstants.frameTime);
				break;
			default:
				return;
		}
		
		// The value is converted from radians to degrees and rotationCamera is rotated about the
		// ball, so drawEnchantment draws the rays turned with it.
		ClipStack.rotateCameraAround(position.x, position.y, (float) Math.toDegrees(body.getTransform().getRotation()), rotationCamera);
	}
	
	/**
	 * Full reset used by resetAll: it parks the ball, resets its lane animations, pulls, rope,
	 * target, trail and magnet, and sets phase 0 so nothing is drawn.
	 */
	private void reset() {
		park();
		for (byte lane = 0; lane < elementStates.length; lane++) {
			elementStates[lane].reset();
		}
		animation = null;
		launched = false;
		effectSlot = 0;
		hitPlaying = 0;
		phase = 0;
		pullPhase = 0;
		recallPhase = 0;
		rope.deactivate();
		recallTime = 0;
		target.timestamp = 0;
		target.pending = false;
		target.event = 0;
		guideTrail.reset();
		magnet.reset();
	}
	
	/**
	 * Over 0.42 s, swings the target label around the anchor from orbitAngle by orbitSpeed ×
	 * exp5In progress, and lays the rope along the arc swept so far. The extra π/2 puts angle 0
	 * straight above the anchor, since cos(π/2) = 0 and sin(π/2) = 1.
	 */
	private void updateOrbitPull() {
		if (pullPhase > 0) {
			recallTime += GameConstants.frameTime;
			boolean done;
			if (recallTime >= 0.42f) {
				recallTime = 0.42f;
				done = true;
			} else {
				done = false;
			}
			
			float progress = com.badlogic.gdx.math.Interpolation.exp5In.apply(recallTime / 0.42f);
			float angle = orbitAngle + orbitSpeed * progress;
			float labelX = anchorX + orbitRadius * MathUtils.cos(angle + 1.5707964f);
			float labelY = anchorY + orbitRadius * MathUtils.sin(angle + 1.5707964f);
			target.label.setPosition(labelX, labelY);
			
			float step = (angle - orbitAngle) / TrailMesh.getSegments();
			float[] points = rope.getPositions();
			float pointAngle = orbitAngle;
			
			for (int point = 0; point < points.length; point += 2) {
				points[point] = anchorX + orbitRadius * MathUtils.cos(pointAngle + 1.5707964f);
				points[point + 1] = anchorY + orbitRadius * MathUtils.sin(pointAngle + 1.5707964f);
				pointAngle += step;
			}
			
			rope.updateVertices();
			// The label shrinks from scale 1 to 0.2; at half time, with progress about 0.15, it is
			// about 0.88.
			target.label.setScale((1 - progress) * 0.8f + 0.2f);
			
			if (done) {
				recallPhase = 2;
				rope.reset();
				pullPhase = 0;
				GameFlow.current.particles.onRelease(target);
				target.timestamp = 0;
				recallCount--;
			}
		}
	}
	
	public byte getPhase() {
		return phase;
	}
	
	/**
	 * Pushes and spins a ball in play with a blast at (x, y) of strength (sourceX, sourceY),
	 * scaled down linearly to nothing at 12 units; at distance 6 both parts are halved.
	 */
	public void applyBlast(float x, float y, float sourceX, float sourceY, byte grabIndex) {
		if (phase != 2) {
			return;
		}
		
		position = body.getPosition();
		float ballX = position.x;
		float ballY = position.y;
		float diff = (float) Math.sqrt(Math.pow(ballX - x, 2) + Math.pow(ballY - y, 2));
		diff = 1 - (diff / 12.0f);
		
		if (diff <= 0) return;
		
		sourceX *= diff;
		sourceY = diff * sourceY;
		
		// push is taken here, before the signs are flipped below.
		float push = 2 * sourceX;
		
		// The spin depends on which side of the blast the ball is on. Dragged balls (mode
		// 4) get none.
		if (grabMode < 4) {
			// A ball right of and below the blast gets both parts negated.
			if (ballX >= x) sourceY = -sourceY;
			if (ballY < y) sourceX = -sourceX;
			spinImpulse = (sourceY + sourceX) / 130f + spinImpulse;
		}
		
		switch (state) {
			case 1:
			case 2:
				break;
			default:
				// The push goes on pushForce only for modes below 3 and only outside a selection.
				if (grabMode < 3) pushForce += push;
		
				// A dragged ball whose grab matches grabIndex has its mouse joint target moved to
				// (x, y).
				if (grabMode >= 4 && grabIndex == grabSource) {
					tmpVector.set(x, y);
					mouseJoint.setTarget(tmpVector);
				}
		}
	}
	
	/**
	 * Handles a touch on this ball. An enchanted ball waiting in state 3 starts its selection.
	 * Otherwise, at PumpingGame.level above 0, mode 0 starts a charge and a second touch in mode 2
	 * freezes the ball for 3 s, and level 4 moves on to a drag. It returns false only after a
	 * freeze or on a touch in mode 3; every other path returns true.
	 */
	public boolean touchDown(byte index) {
		if (phase != 2) return true;
		
		switch (state) {
			case 1:
			case 2:
				return true;
			case 3:
				SoundManager.enchantment.play(0);
				tapHint.stop(false);
				state = 2;
				return true;
		}
		
		if (PumpingGame.level <= 0) {
			return true;
		}
		
		switch (grabMode) {
			case 0:			
				grabSource = index;
				setGrabMode((byte) 2);
				return true;
			case 2:
				// At level 1 one heldBalls entry is sent to mode 1 as soon as any ball is held; at
				// level 2 this happens only once two are held.
				switch (PumpingGame.level) {
					case 1:
						if (heldBalls.size > 0) heldBalls.first().setGrabMode((byte) 1);
						break;
					case 2:
						if (heldBalls.size > 1) heldBalls.first().setGrabMode((byte) 1);
				}
				holdTimer = 3;
				grabSource = index;
				setGrabMode((byte) 3);
				SoundManager.freeze.play(0);
				break;
			case 3:
				break;
			default:
				return true;
		}
	
		if (PumpingGame.level == 4) {
			grabSource = index;
			setGrabMode((byte) 4);
		}
		return false;
	}
	
	/**
	 * Ends a touch on a held ball and returns true when it changed or consumed the grab. In mode
	 * 4, and only for the grabbing pointer, a non-last touch without the grabbed flag releases the
	 * ball to mode 1; otherwise the flag is cleared and the ball falls back to a freeze. In mode
	 * 3, for a matching index and not the last touch, the first release only clears the flag and
	 * the next one releases the ball.
	 */
	public boolean touchUp(byte index, boolean last, byte grabIndex) {
		if (phase != 2) return false;
		
		switch (state) {
			case 1:
			case 2:
				return false;
		}
		
		if (PumpingGame.level <= 0) {
			return false;
		}
		
		switch (grabMode) {
			case 4:
				if (grabIndex != grabSource) return false;
				if (!last && !grabbed) {
					setGrabMode((byte) 1);
					return true;
				}
				grabbed = false;
				setGrabMode((byte) 3);
				return true;
			case 3:
				if (index != this.index || last) return false;
				if (grabbed) grabbed = false;
				else setGrabMode((byte) 1);
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Per-frame entry point. The event is handled first, so a finish or relaunch takes effect on
	 * this frame. Then phase 1 steers the entry, phase 2 flies the ball, and phase 3 only runs
	 * effects until everything is idle.
	 */
	public void update() {
		handleEvent();
		
		switch (phase) {
			case 1:
				animation.update();
				magnet.updateMagneto();
				// Stage 3 skips the steering, while animation, magnet, effects and pulls still
				// update.
				if (GameFlow.getStage() == 3) break;
				
				updateEntering();
				applySpinImpulse();
				// Held balls (mode 3 or 4) skip the push force and velocity, so their joint alone
				// controls the body.
				if (grabMode <= 2) {
					applyPushForce();
					applyVelocity();
				}
				moveBlur();
				animation.place();
				updateSpeed();
				guideTrail.advance();
				
				// This detects the frame in which updateEntering moved the ball into phase 2. Its
				// timers are reset and it is counted in ballsInPlay.
				if (phase == 2) {
					flightTime = 0;
					elapsed = 0;
					ballsInPlay++;
					guideTrail.update(false);
				}
				break;
			case 2:
				animation.update();
				magnet.updateMagneto();
				if (GameFlow.getStage() != 3) {
					flightTime += GameConstants.frameTime;
					elapsed += GameConstants.frameTime;
					CommentManager.trySpawn(this);
					updateCharge();
					applySpinImpulse();
					if (grabMode <= 2) {
						applyPushForce();
						applyGravity();
						applyVelocity();
					}
					moveBlur();
					animation.place();
					updateSpeed();
					
					switch (state) {
						case 2:
							updateSelection();
							break;
						case 3:
							tapHint.update(body.getPosition());
							break;
					}
					
					guideTrail.advance();
				}
				break;
			case 3: {
				animation.stopEmitting(true);
				animation.place();
				magnet.updateMagneto();
				updateEffects();
				updateOrbitPull();
				updateLinePull();
				finishRope();
				guideTrail.advance();
				
				boolean animationDone = animation.isFinished();
				boolean commentsDone = CommentManager.isIdleFor(this);
				boolean magnetDone = magnet.isIdle();
				// Phase 3 ends only when these four are all 0 and the animation, comments and magnet all
				// report done. Only then does the ball go back to phase 0, where draw and
				// drawEnchantment skip it.
				if ((effectSlot | hitPlaying | pullPhase | recallPhase) == 0 && animationDone && commentsDone && magnetDone) {
					phase = 0;
					guideTrail.reset();
				}
				return;
			}
			default:
				return;
		}
		
		updateEffects();
		updateOrbitPull();
		updateLinePull();
		finishRope();
	}
	
	/**
	 * Adds to spinImpulse and pushForce, which applySpinImpulse and applyPushForce hand to the body on
	 * the next update. Ignored unless the ball is in play, not held and not in a selection.
	 */
	public void kick() {
		// Spin is 0.5 to 1 and ends negative with 75% chance in both branches. The push of 15 to
		// 20 points left when a random x across the screen falls left of the ball, so a ball at
		// three quarters of the width is pushed left three times in four.
		if (phase != 2 || grabMode > 2) return;
		
		switch (state) {
			case 1:
			case 2:
				return;
		}
		
		float spin = MathUtils.random(0.5f, 1);
			
		if (body.getAngularVelocity() >= 0) {
			if (MathUtils.random() < 0.75f) spin = -spin;
		} else if (MathUtils.random() >= 0.25f) {
			spin = -spin;
		}
		
		spinImpulse = spin + spinImpulse;
		
		float push = MathUtils.random(15, 20);
		
		if (MathUtils.random(0, GameConstants.screenWidth) < body.getPosition().x) {
			push *= -1;
		}
		
		pushForce = push + pushForce;
	}
	
	/**
	 * Draws the lane animation's effect and, for the enchanted ball only, the shared rays and
	 * dots: looping in state 3, and in state 2 only until they run out.
	 */
	public void drawEnchantment() {
		if (phase == 0) return;
		
		animation.drawEffect();
	
		switch (state) {
			case 2:
				if (!raysEffect.isComplete()) {
					// Rays are drawn with rotationCamera's matrix so they turn with the ball. The
					// camera matrix is restored right after for the rest of the batch.
					GameScreen.instance.batch.setProjectionMatrix(rotationCamera.combined);
					raysEffect.draw(GameScreen.instance.batch);
					GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
				}
				if (!dotsEffect.isComplete()) dotsEffect.draw(GameScreen.instance.batch);
				break;
			case 3:
				GameScreen.instance.batch.setProjectionMatrix(rotationCamera.combined);
				raysEffect.draw(GameScreen.instance.batch);
				GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
				dotsEffect.draw(GameScreen.instance.batch);
				break;
		}
	}
	
	public void draw() {
		// Phases 1 and 2 fall through from default into case 3: they draw the blur (mode 1 only)
		// and the animation, then the finish effect and magnet. Phase 3 draws only the effect and
		// the magnet.
		switch (phase) {
			case 0:
				return;
			default:
				if (grabMode == 1) {
					blurSprite.draw(GameScreen.instance.batch);
					blurCopy.draw(GameScreen.instance.batch);
				}
				animation.draw();
			case 3:
				switch (effectSlot) {
					case 1:
						okEffect.draw(GameScreen.instance.batch);
						break;
					case 2:
						breakEffect.draw(GameScreen.instance.batch);
						break;
					case 11:
						starBurst.draw(GameScreen.instance.batch);
				}
				
				magnet.draw();
		}
	}
	
	public void drawPullIndicator() {
		// The orbit pull shows the target label, and the line pull shows the arrow.
		if (pullPhase > 0) target.label.draw();
		else if (pullPhase < 0) arrowSprite.draw(GameScreen.instance.batch);
	}
	
	/**
	 * The bang keeps drawing after a relaunch until it completes.
	 */
	public void drawBang() {
		if (phase != 0) {
			switch (hitPlaying) {
				case 1:
					currentBang.draw(GameScreen.instance.batch);
			}
		}
	}
	
	/**
	 * True in modes 3 and 4, the modes in which update leaves the body's motion to its joint.
	 */
	public boolean isHeld() {
		switch (grabMode) {
			case 3:
			case 4:
				return true;
		}
		
		return false;
	}
	
	/**
	 * Per-ball record of the current element, polarity and lane and of the event to handle next.
	 * launch sets element 10 when the spawn countdown fires.
	 */
	public class Target {
		/**
		 * Set to 0 when a pull completes and on reset.
		 */
		public long timestamp;
		
		public boolean pending;
		public byte event;
		
		public byte polarity;
		public byte element;
		public byte lane;
		public Label label;
		
		/**
		 * Starts with a random element and lane from 0 to 3 and a label at density 1.4.
		 */
		private Target() {
			label = new Label(null, "", Label.generalFont, 1);
			label.setDensityScaled(1.4f, true);
			
			timestamp = 0;
			element = (byte) MathUtils.random(0, 3);
			lane = (byte) MathUtils.random(0, 3);
			event = 0;
		}
		
		/**
		 * From element 10 any element 0 to 3 may come out; from any other element, a different
		 * element from the current one.
		 */
		private void reroll() {
			if (element == 10) element = (byte) MathUtils.random(0, 3);
			else element = (byte) GameConstants.randomIntExcluding(0, 3, element);
		}
	}
}
