/*
 * Declares a single no-argument update method for implementing types.
 */
package com.weltavex.polarity.effects;

public interface Updatable {
	void update();
}
