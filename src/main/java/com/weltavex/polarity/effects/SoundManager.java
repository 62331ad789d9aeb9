/*
 * Loads the game's texture atlases, sound effects and two music tracks, and wraps each effect in a
 * SoundEvent that adds variants, volume, vibration and bulk pause, resume and stop. load queues
 * everything on an AssetManager, blocks in finishLoading, caches the atlases, then builds the
 * events, each of which registers itself in soundEvents. The static bulk methods walk that list,
 * while pause, resume and pitch updates reach only each event's most recently started instance.
 * The atlases, events and music are only set once load has run.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;

public class SoundManager {
	
	/**
	 * Owns the atlases and Sound objects once load finishes.
	 */
	private static com.badlogic.gdx.assets.AssetManager assets;
	public static com.badlogic.gdx.graphics.g2d.TextureAtlas ingameAtlas0, ingameAtlas1, menuAtlas;
	
	/**
	 * Opened directly in load and driven by MusicCrossfader, which shares this package.
	 */
	protected static com.badlogic.gdx.audio.Music musicTrack2, musicTrack3;
	
	// sounds that also vibrate
	public static SoundEvent elementOk, elementBreak, changePolarity, scoreUp, scoreUpHS, scoreDown, freeze, unfreeze,
	enchantment, button, screenshot, endGame, endGameHS, achievement, hpUp;
	
	// sounds without vibration
	public static SoundEvent eeCollide, electro;

	private static Array<SoundEvent> soundEvents;

    public static void load()
    {
    	// Each of these arrays becomes one multi-variant event, and the same paths are queued for
    	// loading below.
    	String[] elementOkFiles = new String[] {"sounds/elementOk1.wav", "sounds/elementOk2.wav", "sounds/elementOk3.wav", "sounds/elementOk4.wav",
    			"sounds/elementOk5.wav"};
    	
    	String[] collideFiles = new String[] {"sounds/ee_collide0.wav", "sounds/ee_collide1.wav", "sounds/ee_collide2.wav", "sounds/ee_collide3.wav",
    			"sounds/ee_collide4.wav"};
    	
    	String[] electroFiles = new String[] {"sounds/electro0.wav", "sounds/electro1.wav", "sounds/electro2.wav", "sounds/electro3.wav",
    			"sounds/electro4.wav"};
    	
    	// Music is opened directly rather than through the AssetManager, so dispose disposes it
    	// on its own.
    	musicTrack2 = com.badlogic.gdx.Gdx.audio.newMusic(com.badlogic.gdx.Gdx.files.internal("music/Artist - Polarity 2.mp3"));
    	musicTrack2.setLooping(true);
    	
    	musicTrack3 = com.badlogic.gdx.Gdx.audio.newMusic(com.badlogic.gdx.Gdx.files.internal("music/Artist - Polarity 3.mp3"));
    	musicTrack3.setLooping(true);

		assets = new com.badlogic.gdx.assets.AssetManager();
		 
        assets.load("ingame0.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);
        assets.load("ingame1.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);
        assets.load("menu.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);

        for (int a = 0; a < elementOkFiles.length; a++) assets.load(elementOkFiles[a], com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/elementBreak.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/changePolarity.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/scoreUp.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/scoreUpHS.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/scoreDown.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/freeze.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/unfreeze.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/enchantment.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/button.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/screenshot.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/endGame.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/endGameHS.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/achievement.wav", com.badlogic.gdx.audio.Sound.class);
        assets.load("sounds/hpUp.wav", com.badlogic.gdx.audio.Sound.class);
        // electroFiles is indexed by collideFiles's length, so the two arrays must stay the same size. A
        // shorter electroFiles throws here; a longer one leaves files unloaded.
        for (int a = 0; a < collideFiles.length; a++) {
        	assets.load(collideFiles[a], com.badlogic.gdx.audio.Sound.class);
        	assets.load(electroFiles[a], com.badlogic.gdx.audio.Sound.class);
        }
        // Blocks until every queued asset is loaded; the assets.get calls after this and in the
        // SoundEvent constructor rely on it.
        assets.finishLoading();
        
        // cache references
        ingameAtlas0 = assets.get("ingame0.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);
        ingameAtlas1 = assets.get("ingame1.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);
        menuAtlas = assets.get("menu.pack", com.badlogic.gdx.graphics.g2d.TextureAtlas.class);
        
        // Created before any SoundEvent, because each constructor adds itself here; 17 matches the
        // events built below.
        soundEvents = new Array<SoundEvent>(false, 17);

        // Constructor arguments are vibrate, looping and the paths; vibrateMs stays 60 and volume
        // 1 unless set here, as with achievement.
        elementOk = new SoundEvent(true, true, elementOkFiles);
        elementOk.volume = .7f;
        elementBreak = new SoundEvent(true, true, new String[] {"sounds/elementBreak.wav"});
        elementBreak.volume = .75f;
        changePolarity = new SoundEvent(true, true, new String[] {"sounds/changePolarity.wav"});
        changePolarity.vibrateMs = 35;
        changePolarity.volume = .5f;
        scoreUp = new SoundEvent(true, true, new String[] {"sounds/scoreUp.wav"});
        scoreUp.vibrateMs = 35;
        scoreUp.volume = .75f;
        scoreUpHS = new SoundEvent(true, true, new String[] {"sounds/scoreUpHS.wav"});
        scoreUpHS.vibrateMs = 50;
        scoreUpHS.volume = .75f;
        scoreDown = new SoundEvent(true, true, new String[] {"sounds/scoreDown.wav"});
        scoreDown.vibrateMs = 35;
        scoreDown.volume = .8f;
        freeze = new SoundEvent(true, true, new String[] {"sounds/freeze.wav"});
        freeze.volume = .5f;
        unfreeze = new SoundEvent(true, true, new String[] {"sounds/unfreeze.wav"});
        unfreeze.volume = .6f;
        enchantment = new SoundEvent(true, true, new String[] {"sounds/enchantment.wav"});
        enchantment.volume = .9f;
        button = new SoundEvent(true, false, new String[] {"sounds/button.wav"});
        button.vibrateMs = 25;
        button.volume = .55f;
        screenshot = new SoundEvent(true, true, new String[] {"sounds/screenshot.wav"});
        screenshot.volume = .8f;
        endGame = new SoundEvent(true, false, new String[] {"sounds/endGame.wav"});
        endGame.volume = .8f;
        endGameHS = new SoundEvent(true, false, new String[] {"sounds/endGameHS.wav"});
        endGameHS.volume = .8f;
        achievement = new SoundEvent(true, false, new String[] {"sounds/achievement.wav"});
        hpUp = new SoundEvent(true, true, new String[] {"sounds/hpUp.wav"});
        hpUp.vibrateMs = 35;
        hpUp.volume = .85f;
        
        // These two have vibrate false, so play, playRandom and buzz never vibrate for them.
        eeCollide = new SoundEvent(false, true, collideFiles);
        eeCollide.volume = .5f;
        electro = new SoundEvent(false, true, electroFiles);
        electro.volume = .4f;
    }
    
    /**
     * Only runs while GameConstants.soundOn is set. Only looping events that have already
     * played are affected.
     */
    public static void updateSounds(float delta) {
    	if (GameConstants.soundOn) {
    		for (SoundEvent soundEvent : soundEvents) {
            	soundEvent.updatePitch(delta);
            }
    	}
    }

    public static void dispose()
    {
    	assets.dispose();
    	try { // disposing the music may throw on some platforms
	    	musicTrack2.dispose();
	    	musicTrack3.dispose();
    	} catch (Exception exc) {}
    	// Each event catches failures per sound, so the loop reaches every event.
    	for (byte a = 0; a < soundEvents.size; a++) soundEvents.get(a).dispose();
    }
    
    /**
     * Only events flagged looping are paused. Like pauseAll and resumeAll, this is gated on
     * soundOn, while stopAll and stopLooping always run.
     */
    public static void pauseLooping() {
    	if (GameConstants.soundOn) {
	    	// The looping flag is read only by these loops and updatePitch; it is never passed to
	    	// the Sound, which plays once per play call.
	    	for (byte a = 0; a < soundEvents.size; a++) if (soundEvents.get(a).looping) soundEvents.get(a).pause();
    	}
    }
    
    public static void pauseAll() {
    	if (GameConstants.soundOn) {
	    	for (byte a = 0; a < soundEvents.size; a++) soundEvents.get(a).pause();
    	}
    }
    
    public static void resumeAll() {
    	if (GameConstants.soundOn) {
	    	for (byte a = 0; a < soundEvents.size; a++) soundEvents.get(a).resume();
    	}
    }
    
    public static void stopAll() {
    	for (byte a = 0; a < soundEvents.size; a++) soundEvents.get(a).stop();
    }
    
    public static void stopLooping() {
    	for (byte a = 0; a < soundEvents.size; a++) if (soundEvents.get(a).looping) soundEvents.get(a).stop();
    }
    
    /**
     * Reads two internal files, joins them into one array, XORs every byte with a rolling key and
     * the constant 46, and returns the bytes as a String in the platform default charset.
     */
    public static String readScrambledAssets() {
		byte[] filesBytes1 = com.badlogic.gdx.Gdx.files.internal("particleEffects/particles_compiled").readBytes();
		byte[] filesBytes2 = com.badlogic.gdx.Gdx.files.internal("loadScreen2.png").readBytes();
		
		byte[] filesBytes = new byte[filesBytes1.length + filesBytes2.length];
		
		System.arraycopy(filesBytes1, 0, filesBytes, 0, filesBytes1.length);
		System.arraycopy(filesBytes2, 0, filesBytes, filesBytes1.length, filesBytes2.length);

		// xor with a key counting down from 127 to -127, then wrapping back to 127
		byte u = 127;
		// The key takes 255 values before repeating.
		for (int a = 0; a < filesBytes.length; a++) {
			filesBytes[a] = (byte)(filesBytes[a] ^ u ^ 46);
			if (u - 1 == -128) u = 127;
			else u--;
		}
		return new String(filesBytes);
	}
    
    /**
     * Groups one or more variants of a sound under one volume and vibration setting.
     */
    public static class SoundEvent {
    	
    	private com.badlogic.gdx.audio.Sound[] sounds;
        /**
         * Instance id per variant from Sound.play, used to pause, resume or repitch that instance.
         */
        private long[] ids;
        /**
         * Loop counter kept as a field and reused by several methods.
         */
        private int index;
    	private boolean vibrate, looping;
    	private int vibrateMs;
    	private float volume;

        /**
         * Variant last started, -1 before any; pause, resume and updatePitch act only once it is
         * set.
         */
        private int current;

    	/**
    	 * Looks up each path in assets, so load must already have finished, and registers the
    	 * event in soundEvents.
    	 */
    	private SoundEvent(boolean vibrate, boolean looping, String... paths) {
    		sounds = new com.badlogic.gdx.audio.Sound[paths.length];
    		ids = new long[paths.length];

            index = 0;
            while (index < sounds.length) {
            	sounds[index] = assets.get(paths[index], com.badlogic.gdx.audio.Sound.class);
            	index++;
            }

    		this.vibrate = vibrate;
    		this.looping = looping;

            vibrateMs = 60;
            volume = 1f;
            current = -1;
    		
            soundEvents.add(this);
    	}
    	
    	/**
    	 * Returns the variant started; this is 0 for a single-sound event, which goes through
    	 * play. Vibration needs vibrationLevel 2 and vibrate set, even when sound is off.
    	 */
    	public int playRandom() {
    		int nextIndex = 0;
    		if (sounds.length == 1) play(0);
    		else {
    			// current goes in as the value to exclude. When sound is off playAt is skipped, so
    			// current keeps its old value while nextIndex is still returned.
    			nextIndex = GameConstants.randomIntExcluding(0, sounds.length - 1, current);
    			if (GameConstants.soundOn) {
    				index = 0;
    				while (index < sounds.length) {
    					// Stops every variant, so the new one does not overlap an earlier one.
    					sounds[index].stop();
    					index++;
    				}
                    playAt(nextIndex);
    			}
            	if (GameConstants.vibrationLevel == 2 && vibrate) com.badlogic.gdx.Gdx.input.vibrate(vibrateMs);
    		}
    		return nextIndex;
    	}
    	
    	/**
    	 * Applies the argument as pitch to the current instance, for looping events only.
    	 */
    	void updatePitch(float pitch) {
    		if (looping && current >= 0) sounds[current].setPitch(ids[current], pitch);
    	}
    	
    	/**
    	 * The sound is gated on soundOn, but vibration is checked separately.
    	 */
    	public void play(int index) {
    		if (GameConstants.soundOn) playAt(index);
        	if (GameConstants.vibrationLevel == 2 && vibrate) com.badlogic.gdx.Gdx.input.vibrate(vibrateMs);
    	}
    	
    	/**
    	 * Unlike play, which needs vibrationLevel 2, any level above 0 vibrates here.
    	 */
    	public void buzz() {
    		// vibrates without playing the sound
    		if (GameConstants.vibrationLevel > 0 && vibrate) {
    			com.badlogic.gdx.Gdx.input.vibrate(vibrateMs);
    		}
    	}
    	
        /**
         * Not gated on soundOn. Sound.stop() ends every instance of this variant before it
         * restarts at the event volume, and the new id and variant are recorded.
         */
        public void playAt(int index) {
	        sounds[index].stop();
	        ids[index] = sounds[index].play(volume);
	        current = index;
        }

    	void pause() {
    		if (current >= 0)
    			sounds[current].pause(ids[current]);
    	}
    	
    	void resume() {
    		if (current >= 0)
    			sounds[current].resume(ids[current]);
    	}
    	
    	/**
    	 * Stops all variants, not just current, and leaves current unchanged.
    	 */
    	void stop() {
    		index = 0;
    		while (index < sounds.length) {
    			sounds[index].stop();
    			index++;
    		}
    	}
    	
    	/**
    	 * Each dispose is wrapped, so one failure still lets the rest be disposed.
    	 */
    	void dispose() {
    		index = 0;
    		while (index < sounds.length) {
    			try {
    			sounds[index].dispose();
    			} catch (Exception exc) {}
    			index++;
    		}
    	}
    }
}
