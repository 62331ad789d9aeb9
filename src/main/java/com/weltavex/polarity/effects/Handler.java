/*
 * Declares a resettable handler that accepts or rejects a byte, plus an empty nested Marker
 * interface.
 */
package com.weltavex.polarity.effects;

public interface Handler {
	public static interface Marker {
	}

	boolean accept(byte instance);
	void reset();
}
