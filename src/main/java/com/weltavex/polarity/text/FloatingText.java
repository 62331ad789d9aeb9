/*
 * A Label carrying the animation state that CommentManager drives; phase -1 marks it idle and free
 * for reuse.
 */
package com.weltavex.polarity.text;

public class FloatingText extends Label {
	public float startX;
	public float startY;
	public float deltaX;
	public float deltaY;
	public float duration;
	public byte phase = -1;
	public float elapsed = 0;

	public FloatingText(LocalText source, String text, Font font, int alignment) {
		super(source, text, font, alignment);
	}
}
