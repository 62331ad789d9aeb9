/*
 * Reports a feature switch that is hard-wired on: isEnabled always returns true.
 */
package com.weltavex.polarity.effects;

public class Flags {
	public static boolean isEnabled() {
		return true;
	}
}
