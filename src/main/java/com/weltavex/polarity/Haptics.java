/*
 * Draws one violet wash over the whole world from a 1x1 white texture, its opacity set by a glow
 * level that game events raise and update lowers each frame. init must run before draw and dispose
 * after it. beginDraw turns the current glow into the alpha that draw uses, so it must be called
 * first within a frame.
 */
package com.weltavex.polarity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * The background layer behind the title and the game: a soft glow that is updated and drawn first
 * every frame, flashes on game events and follows the HUD shake.
 */
public class Haptics {
	private static Texture texture;
	private static float glow, offset, alpha;

	public static void init() {
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		texture = new Texture(pixmap);
		pixmap.dispose();
	}

	/** The glow fades out over half a second. */
	public static void update() {
		glow = Math.max(0f, glow - 2f * Gdx.graphics.getDeltaTime());
	}

	public static void beginDraw() {
		// Alpha runs from 0.05 at rest to 0.2 at full glow; a vibrate alone gives 0.05 + 0.15 ×
		// 0.5 = 0.125.
		alpha = 0.05f + 0.15f * glow;
	}

	public static void draw() {
		GameScreen.instance.batch.setColor(0.45f, 0.25f, 1f, alpha);
		// The quad extends one unit past every edge of the screen-wide, 15-unit-high world, so a
		// shake offset of up to a unit never uncovers an edge.
		GameScreen.instance.batch.draw(texture, offset - 1f, -1f, GameConstants.screenWidth + 2f, 17f);
		// Resetting the tint keeps it from colouring whatever the batch draws next.
		GameScreen.instance.batch.setColor(Color.WHITE);
	}

	public static void dispose() {
		texture.dispose();
	}

	public static void onRoundStart() {
		glow = 0f;
		offset = 0f;
	}

	/** The HUD shake starts. */
	public static void vibrate() {
		// Taking the max preserves a stronger flash already running: after tap, vibrate leaves the
		// glow at 1.
		glow = Math.max(glow, 0.5f);
	}

	/** Every fifth hit. */
	public static void tap() {
		glow = 1f;
	}

	/** A menu page swap commits. */
	public static void trigger() {
		glow = Math.max(glow, 0.3f);
	}

	/** Follows the HUD's shake offset. */
	public static void setShakeOffset(float shift) {
		offset = shift;
	}
}
