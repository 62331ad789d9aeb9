/*
 * Draws one line of localized or plain text with a shared Font and rebuilds its GlyphLayout
 * lazily. Setters only set dirty, and most getters and positioners call relayout first, which
 * re-localizes the source, applies scale and color and lays the text out again. posX is the x of
 * the alignment anchor and posY is the top edge of the text. Every label joins the static
 * allLabels, so loadFonts must run before the first one is built. Labels with a source also join
 * Localization.labels, so Localization.init must run first too.
 */
package com.weltavex.polarity.text;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.ClipStack;

@SuppressWarnings("WeakerAccess")
public class Label {
	private static Array<Label> allLabels;

	public static Font generalFont;
	public static Font digitFont;

	private OrthographicCamera rotationCamera;
	private int alignment;
	/**
	 * 1, 2 or 3 for left, center or right; posX is the x of that point of the text.
	 */
	private byte anchor;
	/**
	 * Package-visible so Localization can mark labels for rebuild after a bundle change.
	 */
	boolean dirty;
	/**
	 * Font scale from the last relayout, re-applied in draw because the Font is shared.
	 */
	private float viewWidth;
	private float viewHeight;
	private float offsetX = 0;
	private float offsetY = 0;
	private Font font;
	private LocalText source;
	private String text;
	private float posX;
	private float posY;
	private float textWidth;
	private float textHeight;
	private GlyphLayout layout;
	private String prefix;
	private String suffix;
	/**
	 * Font scale that makes the sample "123" one unit tall, times the factor given to
	 * setDensityScaled.
	 */
	private float baseSize;
	private float scaleX;
	private float scaleY;
	private Color color;
	private boolean densityScaled;
	private boolean culled;
	private float rotation;
	private boolean rotatable;

	public Label(LocalText source, String text, Font font, int alignment) {
		this.font = font;
		this.source = source;
		this.text = text == null ? "" : text;
		posX = 0;
		posY = 0;
		textWidth = 0;
		textHeight = 0;
		layout = new GlyphLayout(this.font, "123");
		prefix = null;
		suffix = null;
		baseSize = this.font.invLineHeight;
		scaleX = 1.0f;
		scaleY = 1.0f;
		color = new Color(1, 1, 1, 1);
		densityScaled = true;
		culled = false;

		// setAlignment also sets dirty, without which this first relayout would do nothing.
		setAlignment(alignment);
		relayout();

		if (this.source != null) {
			Localization.labels.add(this);
		}

		allLabels.add(this);

		rotation = 0;
		rotatable = false;
	}

	public Label(Font font) {
		this(null, "", font, Align.center);
	}

	public static void loadFonts() {
		generalFont = new Font("fonts/fontGeneral.fnt");
		digitFont = new Font("fonts/digits.fnt");
		// Digits share one width so changing numbers keep a steady spacing.
		digitFont.setFixedWidthGlyphs("0123456789");

		allLabels = new Array<>(false, 180);
	}

	/**
	 * Only labels already marked dirty are rebuilt; relayout returns at once otherwise.
	 */
	public static void relayoutAll() {
		if (allLabels.size != 0) {
			for (int i = 0; i < allLabels.size; i++) allLabels.get(i).relayout();
		}
	}

	public static void disposeAll() {
		for (int i = 0; i < allLabels.size; i++) allLabels.get(i).layout.reset();
		generalFont.dispose();
		digitFont.dispose();
	}

	/**
	 * Example: setDensityScaled(0.35, true) with scale 1 and aspectScale 1 gives a font scale of
	 * 0.35 / h, where h is the height of "123" at load, so that sample is drawn 0.35 units tall. A
	 * non-positive scale marks the label culled instead of reaching the font.
	 */
	private void relayout() {
		if (dirty) {
			// Keep the vertical center in place when the text changes
			float centerY = posY - layout.height * 0.5f;

			if (densityScaled) {
				viewWidth = baseSize * scaleX * GameConstants.aspectScale;
				viewHeight = baseSize * scaleY * GameConstants.aspectScale;
			} else {
				viewWidth = baseSize * scaleX;
				viewHeight = baseSize * scaleY;
			}

			if (viewWidth > 0 && viewHeight > 0) {
				font.getData().setScale(viewWidth, viewHeight);
				culled = false;
			} else culled = true;
			// Color is baked into the layout by setText below, which is why setColor and setAlpha
			// set dirty.
			font.setColor(color);

			String value;
			if (source != null) this.text = source.localize();
			value = this.text;

			if (prefix != null) value = prefix + value;
			if (suffix != null) value = value + suffix;

			layout.setText(font, value, 0, value.length(), color, 0, alignment, false, null);

			textWidth = layout.width;
			textHeight = layout.height;
			posY = centerY + textHeight * 0.5f;

			dirty = false;
		}
	}

	/**
	 * Treats value as the left edge, adding zero, half or all of the width to reach the anchor.
	 */
	public void setX(float value) {
		relayout();

		switch (anchor) {
			case 1:
				posX = value;
				break;
			case 2:
				posX = value + textWidth * 0.5f;
				break;
			case 3:
				posX = value + textWidth;
				break;
		}

		posX += offsetX;
	}

	/**
	 * x and y are the center; posY ends up half the height above y, at the top.
	 */
	public void setPosition(float x, float y) {
		relayout();

		switch (anchor) {
			case 1:
				posX = x - textWidth * 0.5f;
				break;
			case 2:
				posX = x;
				break;
			case 3:
				posX = x + textWidth * 0.5f;
				break;
		}

		posX += offsetX;
		posY = y + textHeight * 0.5f + offsetY;
	}

	public void setColor(float r, float g, float b) {
		color.r = r;
		color.g = g;
		color.b = b;

		dirty = true;
	}

	public void setColor(float r, float g, float b, float a) {
		color.r = r;
		color.g = g;
		color.b = b;
		color.a = a;

		dirty = true;
	}

	/**
	 * value multiplies the font's base size; scaled decides whether aspectScale also applies.
	 */
	public void setDensityScaled(float value, boolean scaled) {
		baseSize = font.invLineHeight * value;
		densityScaled = scaled;

		dirty = true;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;

		switch (alignment) {
			case Align.left:
			case Align.topLeft:
			case Align.bottomLeft:
				anchor = 1;
				break;
			case Align.right:
			case Align.topRight:
			case Align.bottomRight:
				anchor = 3;
				break;
			case Align.center:
			case Align.top:
			case Align.bottom:
				anchor = 2;
				break;
		}

		dirty = true;
	}

	/**
	 * Keeps Localization.labels membership in step with having a source.
	 */
	public void setSource(LocalText source) {
		this.source = source;
		dirty = true;

		if (this.source == null) Localization.labels.removeValue(this, true);
		else if (!Localization.labels.contains(this, true)) Localization.labels.add(this);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		dirty = true;
	}

	/**
	 * The rotation camera is created on the first enable and kept after disabling.
	 */
	public void setRotatable(boolean value) {
		if (value && rotationCamera == null) rotationCamera = ClipStack.createCamera();
		rotatable = value;
	}

	/**
	 * value is the bottom edge; posY is set one height above it.
	 */
	public void setY(float value) {
		relayout();
		posY = value + textHeight + offsetY;
	}

	public void setOffset(float x, float y) {
		offsetY = x - y;
	}

	public void setPrefix(String value) {
		prefix = value;
		dirty = true;
	}

	public void setSuffix(String value) {
		suffix = value;
		dirty = true;
	}

	public void setCenterX(float value) {
		relayout();

		switch (anchor) {
			case 1:
				posX = value - textWidth * 0.5f;
				break;
			case 2:
				posX = value;
				break;
			case 3:
				posX = value + textWidth * 0.5f;
				break;
		}

		posX += offsetX;
	}

	public void setCenterY(float value) {
		relayout();
		posY = value + textHeight * 0.5f + offsetY;
	}


	/**
	 * Calls relayout first so a sourced label returns its current localized text with prefix and
	 * suffix.
	 */
	public String getFullText() {
		relayout();

		String value = "" + text;

		if (prefix != null) value = prefix + value;
		if (suffix != null) value = value + suffix;

		return value;
	}

	/**
	 * Dividing by scaleX gives the width at X scale 1: text 4 wide at scaleX 0.5 reports 8.
	 */
	public float getWidth() {
		relayout();
		return textWidth / scaleX;
	}

	public void setAlpha(float value) {
		color.a = value;
		dirty = true;
	}

	public float getHeight() {
		relayout();
		return textHeight / scaleY;
	}

	/**
	 * Rotates rotationCamera about the current center; the camera stays null until
	 * setRotatable(true).
	 */
	public void setRotation(float value) {
		rotation = value;

		ClipStack.rotateCameraAround(getCenterX(), getCenterY(), value, rotationCamera);
	}

	public float getCenterX() {
		relayout();

		float value;

		switch (anchor) {
			case 1:
				value = posX + textWidth * 0.5f;
				break;
			case 2:
				value = posX;
				break;
			case 3:
				value = posX - textWidth * 0.5f;
				break;
			default:
				value = -1;
				break;
		}

		return value;
	}

	public void setScale(float value) {
		scaleX = value;
		scaleY = value;

		dirty = true;
	}

	/**
	 * Returns -1 when anchor was never set, as for an alignment setAlignment does not list.
	 */
	public float getLeft() {
		relayout();

		float value;

		switch (anchor) {
			case 1:
				value = posX;
				break;
			case 2:
				value = posX - textWidth * 0.5f;
				break;
			case 3:
				value = posX - textWidth;
				break;
			default:
				value = -1;
				break;
		}

		return value;
	}

	public void setScaleX(float value) {
		scaleX = value;

		dirty = true;
	}

	public float getBottom() {
		relayout();
		return posY - textHeight;
	}

	public void setScaleY(float value) {
		scaleY = value;

		dirty = true;
	}

	public float getCenterY() {
		relayout();
		return posY - textHeight * 0.5f;
	}

	public float getBaseline() {
		relayout();
		return posY;
	}

	public float getRotation() {
		return rotation;
	}

	public float getAlpha() {
		relayout();
		return color.a;
	}

	public Color getColor() {
		relayout();
		return color;
	}

	public float getScaleX() {
		relayout();
		return scaleX;
	}

	public float getScaleY() {
		relayout();
		return scaleY;
	}

	public void draw() {
		if (!culled) {
			// Re-applied because another label sharing this Font may have changed its scale and
			// color since relayout.
			font.getData().setScale(viewWidth, viewHeight);
			font.setColor(color);

			if (!rotatable) font.draw(GameScreen.instance.batch, layout, posX, posY);
			else {
				// A rotatable label draws under its own rotationCamera, then the batch gets the game
				// camera's combined matrix back.
				GameScreen.instance.batch.setProjectionMatrix(rotationCamera.combined);
				font.draw(GameScreen.instance.batch, layout, posX, posY);
				GameScreen.instance.batch.setProjectionMatrix(GameScreen.instance.camera.combined);
			}
		}
	}

	/**
	 * Stores the inverse height of "123" at load, the basis of each label's baseSize.
	 */
	public static class Font extends BitmapFont {
		private float invLineHeight;

		private Font(final String location) {
			super(Gdx.files.internal(location));

			// Labels are scaled and placed at fractional coordinates, so integer snapping is off
			// and the texture filters linearly.
			setUseIntegerPositions(false);
			getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

			GlyphLayout glyphLayout = new GlyphLayout(this, "123");
			invLineHeight = 1.0f / glyphLayout.height;
			glyphLayout.reset();
		}
	}
}
