/*
 * Localizes a bundle pattern filled with TextArg values, resolving each argument anew on every
 * localize call into one reused array.
 */
package com.weltavex.polarity.text;

public class FormatText extends LocalText {
	private Object[] args;
	private TextArg[] parts;

	public FormatText(String key, TextArg... parts) {
		this.key = key;
		this.args = new Object[parts.length];
		this.parts = parts;
	}

	@Override
	public String localize() {
		for (int i = 0; i < parts.length; i++)
			args[i] = parts[i].resolve();

		return Localization.bundle.format(key, args);
	}
}
