/*
 * Builds four corner markers from one atlas sprite and draws them at the screen corners.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;

public class HudCorners {
	
	private static Sprite topLeft, topRight, bottomRight, bottomLeft;
	
	public static void createCorners() {
		// Each corner is a square with side pad = screenWidth / 30; the top pair sits with its top
		// edge at y 15.
		final float pad = GameConstants.screenWidth / 30f;
		topLeft = SoundManager.menuAtlas.createSprite("crnr");
		topLeft.setSize(pad, pad);
		topLeft.setPosition(0f, 15f - pad);
		
		// Each copy turns a further quarter clockwise from the one before, so topRight,
		// bottomRight and bottomLeft are turned once, twice and three times from topLeft.
		topRight = new Sprite(topLeft);
		topRight.rotate90(true);
		topRight.setPosition(GameConstants.screenWidth - pad, 15f - pad);
		
		bottomRight = new Sprite(topRight);
		bottomRight.rotate90(true);
		bottomRight.setPosition(GameConstants.screenWidth - pad, 0f);
		
		bottomLeft = new Sprite(bottomRight);
		bottomLeft.rotate90(true);
		bottomLeft.setPosition(0f, 0f);
	}
	/**
	 * Draws the four corners onto the shared batch; createCorners must run first, or the fields
	 * are still null.
	 */
	public static void applyTint() {
		topLeft.draw(GameScreen.instance.batch);
		topRight.draw(GameScreen.instance.batch);
		bottomRight.draw(GameScreen.instance.batch);
		bottomLeft.draw(GameScreen.instance.batch);
	}
}
