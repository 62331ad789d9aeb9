/*
 * Sprite carrying a public state byte, starting at -1, and a timer for callers' animations.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;

public class StateSprite extends Sprite {
	public StateSprite(AtlasRegion region) {
		super(region);
	}
	public byte state = -1;
	public float timer = 0f;
}
