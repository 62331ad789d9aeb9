/*
 * Abstract game phase with an index, start and stop hooks, and display texts.
 */
package com.weltavex.polarity.state;

public abstract class Phase
{
	public byte phaseIndex;

	public abstract void start();

	public abstract void stop();

	public abstract String getTitle();

	public abstract String getHint();

	public abstract String getSubtitle();
}
