/*
 * Stand-in for the rewarded-ad service that the platform launcher hands to GameScreen as
 * rewardedAds. The desktop never has an ad: accept (is an ad loaded?) answers false and reset
 * does nothing.
 */
package com.weltavex.polarity.stubs;

import com.weltavex.polarity.effects.Handler;

public class RewardedAdStub implements Handler {
	@Override
	public boolean accept(byte instance) {
		return false;
	}

	@Override
	public void reset() {
	}
}
