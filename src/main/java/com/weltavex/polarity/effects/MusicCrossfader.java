/*
 * Switches the looping background music between two tracks with a 0.5 s linear crossfade. start
 * makes track 2 current at full volume, crossfadeToTrack2 and crossfadeToTrack3 begin a fade, and
 * updateFade, called repeatedly, advances it by targetFrameTime until the new track takes over.
 * pause, resume and stopAll act on both tracks while a fade runs, and a reversal mid-fade swaps
 * the tracks instead of restarting.
 */
package com.weltavex.polarity.effects;

import com.weltavex.polarity.GameConstants;

public class MusicCrossfader {
	
	private static com.badlogic.gdx.audio.Music currentTrack;
	private static com.badlogic.gdx.audio.Music nextTrack;
	private static float fadeProgress;
	private static byte fadeState; // -1 = idle, 1 = crossfading
	
	public static void start() {
		// selects track 2 as the current track
		fadeState = -1;
		
		// Playback does not start here; resume plays the track when musicOn is set.
		currentTrack = SoundManager.musicTrack2;
		currentTrack.setVolume(1f);
	}
	
	public static void updateFade() {
		if (fadeState == 1) { // crossfading to a music track
    		fadeProgress += GameConstants.targetFrameTime;
    		// mul runs from 0 to 1 over 0.5 s; e.g. at fadeProgress 0.25 both tracks sit at volume
    		// 0.5.
    		float mul = fadeProgress / .5f;
    		if (fadeProgress >= .5f || mul >= 1f) {
    			// On completion the old track is stopped, and the incoming one becomes current at
    			// full volume.
    			currentTrack.setVolume(0f);
    			currentTrack.stop();
    			currentTrack = nextTrack;
    			currentTrack.setVolume(1f);
    			nextTrack = null;
    			fadeState = -1;
    		} else {
    			currentTrack.setVolume(1f - mul);
                nextTrack.setVolume(mul);
    		}
    	}
	}
	
	public static void resume() {
		// Pause and resume only act while GameConstants.musicOn is set.
		if (GameConstants.musicOn) {
			switch (fadeState) {
			case -1:
				// idle
				currentTrack.play();
				break;
			case 1:
				// fading
				currentTrack.play();
				if (nextTrack != null) nextTrack.play();
				break;
			}
		}
	}
	
	public static void pause() {
		if (GameConstants.musicOn) {
			switch (fadeState) {
			case -1:
				// idle
				currentTrack.pause();
				break;
			case 1:
				// fading
				currentTrack.pause();
				if (nextTrack != null) nextTrack.pause();
				break;
			}
		}
	}
	
	/**
	 * While fading, the incoming track is stopped and becomes current, so a later resume plays the
	 * fade's target.
	 */
	static void stopAll() {
		currentTrack.stop();
		if (fadeState == 1) {
			if (nextTrack != null) {
	        	nextTrack.stop();
	        	currentTrack = nextTrack;
	        	nextTrack = null;
			}
        	fadeState = -1;
		}
	}
	
	public static void crossfadeToTrack3() {
		switch (fadeState) {
		case -1: // idle
			if (currentTrack == SoundManager.musicTrack2) {
				nextTrack = SoundManager.musicTrack3;
				nextTrack.setVolume(0f);
				// The incoming track starts silent and only plays when music is on; updateFade
				// ramps its volume either way.
				if (GameConstants.musicOn) nextTrack.play();
				fadeProgress = 0f;
				fadeState = 1;
			} else if (currentTrack == SoundManager.musicTrack3) {
				if (nextTrack != null) {
	                nextTrack.stop();
	                nextTrack = null;
	            }
			}
			break;
		case 1: // crossfading
			// already crossfading the other way: swap the tracks and mirror the progress
			if (currentTrack == SoundManager.musicTrack3) {
				nextTrack = currentTrack;
				currentTrack = SoundManager.musicTrack2;
				fadeProgress = .5f - fadeProgress;
			}
			break;
		}
	}
	
	public static void crossfadeToTrack2() {
		switch (fadeState) {
		case -1: // idle
			if (currentTrack == SoundManager.musicTrack3) {
				nextTrack = SoundManager.musicTrack2;
				nextTrack.setVolume(0f);
				if (GameConstants.musicOn) nextTrack.play();
				fadeProgress = 0f;
				fadeState = 1;
			} else if (currentTrack == SoundManager.musicTrack2) {
				if (nextTrack != null) {
	                nextTrack.stop();
	                nextTrack = null;
	            }
			}
			break;
		case 1: // crossfading
			// already crossfading the other way: swap the tracks and mirror the progress
			if (currentTrack == SoundManager.musicTrack2) {
				nextTrack = currentTrack;
				currentTrack = SoundManager.musicTrack3;
				// Mirroring keeps the volumes continuous. At 0.2 into a fade from 2 to 3, track 2
				// is at 0.6 and track 3 at 0.4. The reversal gives 0.3, so current track 3 stays
				// at 0.4 and next track 2 at 0.6.
				fadeProgress = .5f - fadeProgress;
			}
			break;
		}
	}
}
