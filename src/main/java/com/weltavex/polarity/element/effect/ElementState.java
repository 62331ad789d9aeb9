/*
 * Base for the ball skin renderers: createStates() fills a static table with one instance of each
 * of eleven kinds for every lane. Each instance offers the setup, update, place and draw lifecycle
 * plus a Phase inner class for standalone display. createStates() needs GameWorld.INSTANCE.lanes
 * to exist, and must run before any Phase.initState(), which reads the table.
 */
package com.weltavex.polarity.element.effect;

import com.badlogic.gdx.utils.Array;

public abstract class ElementState {

	public static Array<Array<ElementState>> states;
	
	public static void createStates() {
		// The outer index is the lane; the inner index equals the number passed to each
		// constructor, 0 to 10.
		states = new Array<Array<ElementState>>(true, 6);
		for (int i = 0; i < com.weltavex.polarity.game.GameWorld.INSTANCE.lanes.length; i++) {
			states.add(new Array<ElementState>(true, 11));
			states.get(i).add(new ElementView(0));
			states.get(i).add(new ElementTrailActor(1));
			states.get(i).add(new ElementEffect(2));
			states.get(i).add(new ElementEffect2(3));
			states.get(i).add(new ElementActor(4));
			states.get(i).add(new ElementView3(5));
			states.get(i).add(new ElementTrailActor2(6));
			states.get(i).add(new ElementOrbEffect(7));
			states.get(i).add(new ElementActor2(8));
			states.get(i).add(new ElementActor3(9));
			states.get(i).add(new ElementView2(10));
		}
		// Slot preferences load only after every lane's states exist.
		com.weltavex.polarity.effects.GamePrefs.loadSlots();
		com.weltavex.polarity.effects.GamePrefs.loadSlotChoices();
	}
	
	public int elementIndex;
	public com.weltavex.polarity.ball.MagicBall entity;
	/**
	 * Optional second state that subclasses update, place and draw alongside this one.
	 */
	public ElementState linkedState;
	public boolean[] unlocked;
	
	public abstract void reset();
	
	public abstract void setElementType(byte value);
	public abstract void setSpriteScale(float value);
	public abstract void stopEmitting(boolean withLinked);
	public abstract Phase getPhase(byte index);
	
	public abstract void setup();
	public abstract void update();
	public abstract void place();
	public abstract void deactivate();
	public abstract void tryStart();
	public abstract void start();
	public abstract void pause();
	public abstract void resume();
	public abstract void drawEffect();
	public abstract void draw();
	public abstract boolean isFinished();
	public abstract boolean isOnScreen();
	
	public abstract class Phase {
		
		/**
		 * initState() sets mode 0 for locked and 1 for unlocked; alphaFactor scales the alpha a
		 * phase draws with.
		 */
		byte mode;
		float alphaFactor;
		
		public abstract int getPrice();
		public abstract void play(byte elemType);
		public abstract void setScale(float value);
		
		/**
		 * Only lane 0 is read, so the unlock flags of lane 0's states apply to every lane.
		 * Unlocked gives mode 1 and alphaFactor 1; locked gives mode 0 and alphaFactor 0.4.
		 */
		void initState(int index, byte elemType) {
			if (states.get(0).get(index).unlocked[elemType]) {
				mode = 1;
				alphaFactor = 1;
			} else {
				mode = 0;
				alphaFactor = 0.4f;
			}
		}
		
		abstract void updateRotation();
		public abstract int getIndex();
		public abstract float getCenterX();
		public abstract void setX(float value);
		public abstract float getCenterY();
		
		public void setMode(byte value) {
			mode = value;
			// Modes other than 0 and 1 keep the previous alphaFactor; setAlpha(1) runs in every
			// case.
			switch (mode) {
			case 0:
				alphaFactor = 0.4f;
				break;
			case 1:
				alphaFactor = 1;
				break;
			}
			setAlpha(1);
		}
		
		public abstract void setAlpha(float value);
		
		public abstract void updateAll();
		public abstract void setY(float value);
		public abstract void offset(float value);
		public abstract void draw();
		/**
		 * Returns a new tween on each call; ElementActor3 uses its value as a rotation in degrees
		 * and keeps one per phase.
		 */
		com.weltavex.polarity.tween.FloatTween createPulse() {
			return new com.weltavex.polarity.tween.FloatTween(com.badlogic.gdx.math.Interpolation.sine, 15, 19, false, -360, 360);
		}
		public byte getMode() {
			return mode;
		}
		
	}
	
}
