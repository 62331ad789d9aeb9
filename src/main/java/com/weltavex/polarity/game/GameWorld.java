package com.weltavex.polarity.game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.PumpingGame;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.ball.LightningArc;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.ball.ParticleCollision;
import com.weltavex.polarity.element.effect.ElementState;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.state.Timing;
import com.weltavex.polarity.text.CommentManager;

/**
 * Singleton -- Game object handling interface.
 */
public class GameWorld implements ContactListener {
	/**
	 * Created eagerly; createWorld() must run before any input, step or render call, since the
	 * fields are null until then.
	 */
	public static GameWorld INSTANCE = new GameWorld();
	
	/* States */
	/**
	 * input states of the four buttons
	 */
	public byte[] pressed, released;
	
	/* Controls and objects */
	public World world;
	public Filter trailFilter, ballFilter, sensorFilter;
	public MagicBall[] lanes;
	public Pole northPole, southPole;
	
	/* Helpers */
	private Vector2 tmpVector;
	private float nearestDistance;
	private byte nearestLane;
	private static float pickRadius;

	private GameWorld() { }
	
	/**
	 * Only state-2 balls are candidates. A direct hit on the display fixture wins at once;
	 * otherwise the nearest center within pickRadius wins, with later lanes winning ties.
	 * nearestLane stays -1 when nothing qualifies. Callers use it as an index into lanes, so a
	 * ball's index must match its slot.
	 */
	private void selectLane(float touchX, float touchY) {
		nearestDistance = 1000000f;
		nearestLane = -1;
		
		for (byte i = 0; i < lanes.length; i++) {
			if (lanes[i].getPhase() == 2) {
				final Fixture displayFixture = lanes[i].body.getFixtureList().first();
				
				if (displayFixture.testPoint(touchX, touchY)) {
					nearestLane = lanes[i].index;
					break;
				} else {
					tmpVector = lanes[i].body.getPosition();
					final float distance = (float) Math.sqrt(
							Math.pow(touchX - tmpVector.x, 2.0) +
							Math.pow(touchY - tmpVector.y, 2.0));
					
					if (!(distance > pickRadius) && !(distance > nearestDistance)) {
						nearestDistance = distance;
						nearestLane = lanes[i].index;
					}
				}
			}
		}
	}
	
	/**
	 * Both poles must accept a new variant; with && the south pole isn't asked when the north one
	 * refuses.
	 */
	private void tryRestart() {
		if (northPole.chooseVariant() && southPole.chooseVariant()) {
			northPole.resetFlipCounter();
			southPole.resetFlipCounter();
			if (Timing.active) Pole.advanceFlipCounter();
			SoundManager.changePolarity.play(0);
			
			for (byte i = 0; i < lanes.length; i++) {
				lanes[i].kick();
				if (lanes[i].getPhase() == 2)
					lanes[i].guideTrail.update(true);
			}
		}
	}

	/**
	 * Prepare all game objects.
	 */
	public void createWorld() {
		/* create the world without gravity and register events */
		tmpVector = new Vector2(0.0f, 0.0f);
		world = new World(tmpVector, true);
		world.setContactListener(this);
		
		/* borders factory */
		final BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		// All side walls hang off this one body at (halfWidth, 7.5).
		bodyDef.position.set(GameConstants.halfWidth, 7.5f);
		final FixtureDef fixtureDef = new FixtureDef();
		fixtureDef.filter.categoryBits = 1;
		fixtureDef.filter.maskBits = 2;
		
		PolygonShape shape = new PolygonShape();
		
		/* vertical borders */
		{
			// Half thickness 0.05, centered 0.05 beyond halfWidth, puts the inner faces at x = 0
			// and x = 2 * halfWidth; half height 7.5 spans y 0 to 15.
			tmpVector.x = -(GameConstants.halfWidth + 0.05f);
			tmpVector.y = 0.0f;
			shape.setAsBox(0.05f, 7.5f, tmpVector, 0.0f);
		}
		
		fixtureDef.shape = shape;
		
		Body border = world.createBody(bodyDef);
		border.createFixture(fixtureDef);
		
		tmpVector.x = +(GameConstants.halfWidth + 0.05f);
		shape.setAsBox(0.05f, 7.5f, tmpVector, 0.0f);
		
		border.createFixture(fixtureDef);
		shape.dispose();
		
		shape = new PolygonShape();
		// On each side the bars at y 8.85 and 6.15, with half height 0.05, leave a gap from 6.2 to
		// 8.8 centered on 7.5. With half width 3.5 at x -3.7 they span -7.2 to -0.2, outside the
		// screen.
		shape.setAsBox(3.5f, 0.05f);
		
		fixtureDef.shape = shape;
		fixtureDef.filter.categoryBits = 8;
		fixtureDef.filter.maskBits = 38;
		
		/* upper border */
		bodyDef.position.set(-3.7f, 8.85f);
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		
		/* lower border */
		bodyDef.position.set(-3.7f, 6.15f);
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		
		bodyDef.position.set(GameConstants.screenWidth + 3.7f, 8.85f);
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		bodyDef.position.set(GameConstants.screenWidth + 3.7f, 6.15f);
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		shape.dispose();
		
		shape = new PolygonShape();
		shape.setAsBox(0.05f, 1.4f);
		
		fixtureDef.shape = shape;
		
		/* left border */
		bodyDef.position.set(-7.3f, 7.5f);
		// End cap at x -7.3 with half height 1.4 spans y 6.1 to 8.9 and closes the outer end of
		// that channel; the right side mirrors it past screenWidth.
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		
		/* right border */
		bodyDef.position.set(GameConstants.screenWidth + 7.3f, 7.5f);
		world.createBody(bodyDef)
			.createFixture(fixtureDef);
		shape.dispose();
		
		/* initialize input buffers */
		pressed = new byte[4];
		released = new byte[4];
		for (byte i = 0; i < 4; i++) {
			pressed[i] = 0;
			pressed[i] = 0;
		}
		Pole.measureGroundHeights();
		
		/* generate poles*/
		northPole = new Pole(world, true);
		southPole = new Pole(world, false);
		
		/* create filters for collision detection and relevance checks */
		trailFilter = new Filter();
		trailFilter.categoryBits = 2;
		trailFilter.maskBits = 15;
		ballFilter = new Filter();
		ballFilter.categoryBits = 4;
		ballFilter.maskBits = 14;
		sensorFilter = new Filter();
		sensorFilter.categoryBits = 32;
		sensorFilter.maskBits = 9;
		
		/* initialize static information for renderables */
		GuideTrail.initSizes();
		// Must precede any TrailMesh construction, which reads the sizes and index set made here
		// and adds itself to the list created here.
		TrailMesh.initialize();
		ParticleCollision.init();
		LightningArc.init();
		// Receives the body carrying the two side walls.
		MagicBall.init(border);
		
		/* create balls */
		lanes = new MagicBall[6];
		for (byte i = 0; i < lanes.length; i++) {
			lanes[i] = new MagicBall(world, i);
			new ParticleCollision();
			new LightningArc(lanes[i]);
		}
		
		/* create element states */
		ElementState.createStates();
		
		/* initialize all comment related information */
		CommentManager.init();
		
		/* maximum distance for selecting a ball next to the touch point */
		pickRadius = 1.0f * GameConstants.aspectScale;
	}

	/**
	 * Handle a press: grab the selected ball or try to restart.
	 */
	public void onPress(float touchX, float touchY, byte pointer) {
		// Input only acts in stage 2. Touching empty space, or a ball whose touchDown returns true,
		// tries a restart.
		switch (GameFlow.getStage()) {
		case 2:
			selectLane(touchX, touchY);
			boolean touchEffect = true;
			
			if (nearestLane >= 0) {
				touchEffect = lanes[nearestLane].touchDown(pointer);
			}
			
			if (touchEffect) {
				tryRestart();
			}
			
			break;
		}
	}

	/**
	 * Pass a drag movement to all balls.
	 */
	public void onDrag(float fromX, float fromY, float velocityX, float velocityY, byte pointer) {
		switch (GameFlow.getStage()) {
		case 2:			
			for (byte i = 0; i < lanes.length; i++) {
				lanes[i].applyBlast(fromX, fromY, velocityX, velocityY, pointer);
			}
			break;
		}
	}

	/**
	 * Handle a touch event and release the selected ball.
	 */
	public void onTouch(float posX, float posY, boolean moved, boolean onButton, byte pointer) {
		switch (GameFlow.getStage()) {
		case 2:
			// A moved release off the pole bases tries a restart first; afterwards the release is
			// offered to each ball until one takes it.
			if (moved && !onButton) {
				tryRestart();
			}
			
			selectLane(posX, posY);
			
			for (int i = 0; i < lanes.length; i++) {
				if (lanes[i].touchUp(nearestLane, moved, pointer)) break;
			}
			
			break;
		}
	}
	
	/* Collision handling (box2d interface) */
	@Override
	public void beginContact(Contact contact) {
		MagicBall ball = null;
		Pole player = null;
		// Exactly one side must be a MagicBall and the other a Pole. Ball-ball, pole-pole or any
		// other pair returns, so both are non-null below.
		Object data = contact.getFixtureA().getBody().getUserData();		
		
		if (data instanceof MagicBall) {
			ball = (MagicBall) data;
		} else if (data instanceof Pole) {
			player = (Pole) data;
		} else {
			return;
		}
		
		data = contact.getFixtureB().getBody().getUserData();
		
		if (data instanceof MagicBall) {
			if (ball != null) return;
			else ball = (MagicBall) data;
		} else if (data instanceof Pole) {
			if (player != null) return;
			else player = (Pole) data;
		} else {
			return;
		}
		
		// Only state-2 balls score. In stage 4 the result is 5 and the pole action, flow record
		// and tweens are skipped.
		if (ball.getPhase() == 2) {
			switch (GameFlow.getStage()) {
			case 4:
				ball.target.event = 5;
				break;
			default:
				// 2 when the pole's variant differs from the ball's and the ball's variant isn't
				// 10, otherwise 1.
				ball.target.event = player.variant != ball.target.element && ball.target.element != 10 ?
					(byte) 2 :
					(byte) 1;
			
				player.triggerAction(ball.target.event);
				
				GameFlow.current.handleInput(ball.target);
				if (Timing.active) Pole.decreaseSwitchChance();
				Timing.updateTweens();
				
				// The stage was not 4 on entry to this branch, so this fires only when a call
				// above moved it there.
				if (GameFlow.getStage() == 4)
					resumeGame();
				break;
			}

			ball.guideTrail.update(true);
		}
	}

	@Override
	public void endContact(Contact contact) { }

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
		Object dataA = contact.getFixtureA().getBody().getUserData();
		
		if (dataA instanceof MagicBall) {
			Object dataB = contact.getFixtureB().getBody().getUserData();
			
			if (dataB instanceof MagicBall) {
				WorldManifold manifold = contact.getWorldManifold();
				
				// Ball-ball contacts with at least one point only; strength sums the absolute
				// impulses reported.
				if (manifold.getNumberOfContactPoints() >= 1) {
					float[] accumulatedImpulses = impulse.getNormalImpulses();
					float strength = 0f;
					for (int i = 0; i < impulse.getCount(); i++) {
						strength += Math.abs(accumulatedImpulses[i]);
					}
					
					ParticleCollision.collide((MagicBall)dataA, (MagicBall)dataB,
							manifold.getPoints()[0], strength);
				}				
			}
		}
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) { }

	/**
	 * Reset all game objects.
	 */
	public void reset() {
		for (byte i = 0; i < pressed.length; i++) {
			pressed[i] = 0;
			released[i] = 0;
		}
		
		MagicBall.resetAll();
		ParticleCollision.resetAll();
		LightningArc.activate();
		
		Pole.resetDifficulty();
		// Assigned after Pole.resetDifficulty() so this value holds when timing is off.
		if (!Timing.active) Pole.switchChance = 0.1f;
		northPole.reset();
		southPole.reset();
		
		CommentManager.reset();
		nearestDistance = 1000000f;
		nearestLane = -1;
		
		/* combo time */
		Timing.comboTime = 0f;
	}
	
	/**
	 * Progress game logic.
	 */
	public void step() {
		switch (GameFlow.getStage()) {
		case 1:
			if (GameFlow.checkDone()) {
				// Fixed step of frameTime with 6 velocity and 3 position iterations, the same in
				// stages 1, 2 and 4. Stage 3 updates balls and poles without advancing physics.
				world.step(GameConstants.frameTime, 6, 3);
				
				for (byte i = 0; i < lanes.length; i++) {
					lanes[i].update();
				}
				
				northPole.update();
				southPole.update();
				
				// Leaves for stage 2 once the north pole reaches phase 4 and any of the first
				// MagicBall.spawnCount balls is in state 2. The return skips the particle, arc and
				// comment updates for this frame.
				if (northPole.getPhase() == 4) {
					for (byte i = 0; i < MagicBall.spawnCount; i++) {
						if (lanes[i].getPhase() == 2) {
							GameFlow.setStage((byte) 2);
							Tutorial.tryBegin();
							PumpingGame.show();
							return;
						}
					}
				}
			}
			
			break;
		case 2:
			world.step(GameConstants.frameTime, 6, 3);
			
			for (byte i = 0; i < lanes.length; i++) {
				lanes[i].update();
			}
			
			northPole.update();
			southPole.update();
			
			break;
		case 3:
			for (byte i = 0; i < lanes.length; i++) {
				lanes[i].update();
			}
			
			northPole.update();
			southPole.update();
			
			break;
		case 4:
			world.step(GameConstants.frameTime, 6, 3);
			
			for (byte i = 0; i < lanes.length; i++) {
				lanes[i].update();
			}
			
			northPole.update();
			southPole.update();
			
			final boolean comboDone = Timing.checkCombos();
			final boolean commentaryDone = CommentManager.isIdle();
			// The flow advances only when the north pole is back in phase 0 and both combos and
			// commentary have finished.
			GameFlow.updateFlow(northPole.getPhase() == 0 && comboDone && commentaryDone);
			
			break;
		}
		
		ParticleCollision.updateAll();
		LightningArc.updateAll();
		
		/* update comments */
		CommentManager.update();
	}
	
	/**
	 * Render all game objects.
	 */
	public void render() {
		/* render guide trails */
		for (byte i = 0; i < lanes.length; i++) {
			// Draw order is back to front: guide trails first, commentary last on top.
			lanes[i].guideTrail.render();
		}
		
		/* render custom trails */
		for (byte i = 0; i < lanes.length; i++) {
			lanes[i].drawEnchantment();
		}
		
		/* render lightning arcs */
		LightningArc.renderAll();
		
		/* render player pole objects */
		northPole.draw();
		southPole.draw();
		
		/* render balls and trails */
		MagicBall.drawRings();
		
		for (byte i = 0; i < lanes.length; i++) {
			lanes[i].draw();
		}
		
		for (byte i = 0; i < lanes.length; i++) {
			lanes[i].drawPullIndicator();
		}
		
		for (byte i = 0; i < lanes.length; i++) {
			lanes[i].drawBang();
		}
		
		MagicBall.drawLabels();
		
		/* render collision particles */
		ParticleCollision.renderAll();
		
		/* render commentary */
		CommentManager.render();
	}

	/**
	 * Kill native resources and close this level.
	 */
	public void dispose() {
		TrailMesh.disposeAll();
		world.dispose();
	}

	/**
	 * Trigger the players' action and unpause the balls.
	 */
	public void resumeGame() {
		southPole.triggerAction((byte) 2);
		northPole.triggerAction((byte) 2);

		MagicBall.spawning = false;
	}
}
