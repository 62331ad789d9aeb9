/*
 * Declares an abstract action that can run and can test whether given integers match it.
 */
package com.weltavex.polarity.effects;

public abstract class Action {
	public abstract void run();
	public abstract boolean matches(int ... values);
}
