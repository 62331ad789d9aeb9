/*
 * Looks up its key in the current bundle each time localize runs.
 */
package com.weltavex.polarity.text;

public class LocalText {
	String key;

	protected LocalText() {
	}

	public LocalText(String key) {
		this.key = key;
	}

	public String localize() {
		return Localization.bundle.get(key);
	}
}
