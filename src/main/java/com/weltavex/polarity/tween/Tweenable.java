/*
 * Type for tweens, holding the Callback they notify at leg ends and restarts.
 */
package com.weltavex.polarity.tween;

public abstract interface Tweenable {

	public static interface Callback {

		public void onCompleted();
		
		public boolean onTurn(boolean direction);

	}

}
