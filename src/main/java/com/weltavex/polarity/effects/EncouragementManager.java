/*
 * Shows short encouragement texts when hits come in quick succession, and plays a one-off hiscore
 * popup with particles. init loads the text pools, particle effect and popup sprite from
 * SoundManager's atlases, so it has to run after SoundManager.load. show arms a new round: it
 * resets the streak, places the label and decides whether the popup may fire. registerHit then
 * counts hits and may start a text, and startHiscore launches the popup. tick advances the streak
 * timer and both animations each frame, and draw renders whatever is active, all through shared
 * static fields.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.text.FloatingText;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class EncouragementManager {
	
	/**
	 * Single label reused for every message; its phase is -1 when idle, 1 while growing in and 4
	 * while fading out.
	 */
	private static FloatingText label;
	private static Array<LocalText> lvl1Texts, lvl2Texts, lvl3Texts;
	/**
	 * Index of the last text picked from each pool, passed to randomIntExcluding as the value to
	 * exclude on the next pick.
	 */
	private static byte lvl1Index, lvl2Index, lvl3Index;
	/**
	 * Hits counted in the current streak; tick clears it once timer passes 0.5 s.
	 */
	private static byte hitCounter;
	private static float timer;
	private static ParticleEffect particles;
	/**
	 * Popup state: -1 off, 0 armed and waiting for startHiscore, 1 growing in, 4 fading out.
	 */
	private static StateSprite hiscoreSprite;
	/**
	 * y the popup grows from, captured in show.
	 */
	private static float popupY;
	
	// vertical offset of the hiscore popup above its start y
	private static float spacing;
	
	public static void init() {
		lvl1Texts = new Array<LocalText>(false, 6);
		lvl2Texts = new Array<LocalText>(false, 6);
		lvl3Texts = new Array<LocalText>(false, 6);
		
		// Keys are built as prefix plus 0..5, e.g. encourag_lvl_2_4, giving six texts per pool.
		for (int a = 0; a < 6; a++) {
			lvl1Texts.add(new LocalText("encourag_lvl_1_" + a));
			lvl2Texts.add(new LocalText("encourag_lvl_2_" + a));
			lvl3Texts.add(new LocalText("encourag_lvl_3_" + a));
		}
		
		label = new FloatingText(null, "", Label.generalFont, 1);
		
		particles = new ParticleEffect();
		particles.loadEmitters(com.badlogic.gdx.Gdx.files.internal("particleEffects/hiscoreIngamePE"));
		// the emitter's image is taken from the atlas
		Array<Sprite> shapes = new Array<Sprite>(false, 1);
		shapes.add(SoundManager.ingameAtlas0.createSprite("bgshape0"));
		// Replaces the first emitter's sprites with the single atlas shape.
		particles.getEmitters().first().setSprites(shapes);
		
		hiscoreSprite = new StateSprite(SoundManager.menuAtlas.findRegion("hiscore"));
		// The popup is four times wider than tall, with its height at 19% of maxSize; the centered
		// origin makes scaling grow it from the middle.
		float side = GameConstants.maxSize * .19f;
		hiscoreSprite.setSize(side * 4f, side);
		hiscoreSprite.setOriginCenter();
		hiscoreSprite.setColor(GameUi.colorGold[0], GameUi.colorGold[1], GameUi.colorGold[2], 1f);
		hiscoreSprite.setCenterX(GameConstants.halfWidth);
		
		spacing = GameConstants.maxSize * .14f;
	}
	
	public static void show(float sy, boolean hiscoreActive, boolean justPassed) {
		// Forces the label idle, so a text still animating from the previous round is cut off.
		label.phase = -1;
		
		// Seeds each pool's last pick at random; the next pick then avoids that index.
		lvl1Index = (byte) com.badlogic.gdx.math.MathUtils.random(0, lvl1Texts.size - 1);
		lvl2Index = (byte) com.badlogic.gdx.math.MathUtils.random(0, lvl2Texts.size - 1);
		lvl3Index = (byte) com.badlogic.gdx.math.MathUtils.random(0, lvl3Texts.size - 1);
		hitCounter = 0;
		timer = 0f;
		
		label.setPosition(GameConstants.halfWidth, sy + spacing/2f);
		
		// hiscore system
		if ((hiscoreActive && justPassed) || (!hiscoreActive && justPassed && hiscoreSprite.state == 0)) {
			popupY = sy;
			
			// Particles start where the popup ends up, spacing above popupY.
			particles.setPosition(GameConstants.halfWidth, popupY + spacing);
			
			hiscoreSprite.state = 0; // flagged as idle
		} else hiscoreSprite.state = -1;
	}
	
	/**
	 * Restarts the label at scale 0 in phase 1, with a font size between 6.3% and 7% of maxSize,
	 * for updateLabel to grow in. Prefix and suffix are cleared, so any suffix must be set after
	 * this call.
	 */
	private static void showText(LocalText text) {
		label.setSource(text);
		label.setAlpha(1f);
		label.setScale(0f);
		label.setDensityScaled(GameConstants.maxSize * com.badlogic.gdx.math.MathUtils.random(.063f, .07f), false);
		label.setPrefix(null);
		label.setSuffix(null);
		label.elapsed = 0f;
		label.phase = 1;
	}
	
	/**
	 * Classifies the streak. A third hit within the window gives category 3, a level-3 text. A
	 * second hit gives category 1 on difficulty 0, since random() stays below 1, and on other
	 * difficulties about 30% of the time, otherwise 0. A first hit gives 0. A firing category
	 * clears the streak, and a text only starts if the label is idle.
	 */
	public static void registerHit() {
		byte category = 2;
		hitCounter++;
		if (timer <= .5f) {
	    	// E.g. hits at 0.0, 0.2 and 0.4 s on a non-zero difficulty where the 30% draw fails:
	    	// the second hit gives 0 and keeps counting, and the third gives 3.
	    	if (hitCounter >= 3) {
	    		category = 3;
	    		hitCounter = 0;
	    		timer = 0f;
	    	} else if (hitCounter >= 3) {
	    		if (MagicBall.difficulty == 0) {
		    		if (com.badlogic.gdx.math.MathUtils.random() <= 1f) {
		    			hitCounter = 0;
		    			timer = 0f;
		    		} else category = 0;
	    		} else {
		    		if (com.badlogic.gdx.math.MathUtils.random() <= .3f) {
		    			hitCounter = 0;
		    			timer = 0f;
		    		} else category = 0;
	    		}
	    	} else if (hitCounter >= 2) {
	    		if (MagicBall.difficulty == 0) {
		    		if (com.badlogic.gdx.math.MathUtils.random() <= 1f) {
		    			category = 1;
		    			hitCounter = 0;
		    			timer = 0f;
		    		} else category = 0;
	    		} else {
		    		if (com.badlogic.gdx.math.MathUtils.random() <= .3f) {
		    			category = 1;
		    			hitCounter = 0;
		    			timer = 0f;
		    		} else category = 0;
	    		}
	    	} else category = 0;
		} else category = 0;
    	switch (category) {
    	case 3:
    		if (label.phase == -1) {
    			// The previous index goes in as the value to exclude, and the new one is stored
    			// for the next hit.
    			lvl3Index = (byte) GameConstants.randomIntExcluding(0, lvl3Texts.size - 1, lvl3Index);
	    		showText(lvl3Texts.get(lvl3Index));
    		}
    		break;
    	case 2:
    		if (label.phase == -1) {
	    		if (com.badlogic.gdx.math.MathUtils.randomBoolean()) {
	    			lvl1Index = (byte) GameConstants.randomIntExcluding(0, lvl1Texts.size - 1, lvl1Index);
	    			showText(lvl1Texts.get(lvl1Index));
	    		} else {
	    			lvl2Index = (byte) GameConstants.randomIntExcluding(0, lvl2Texts.size - 1, lvl2Index);
	    			showText(lvl2Texts.get(lvl2Index));
	    		}
	    		if (com.badlogic.gdx.math.MathUtils.random() < .5f) label.setSuffix(":)");
    		}
    		break;
    	case 1:
    		if (label.phase == -1) {
    			lvl1Index = (byte) GameConstants.randomIntExcluding(0, lvl1Texts.size - 1, lvl1Index);
    			showText(lvl1Texts.get(lvl1Index));
        		// Half the time a smiley suffix is added, after showText has cleared it.
        		if (com.badlogic.gdx.math.MathUtils.random() < .5f) label.setSuffix(":)");
    		}
    		break;
    	}
	}
	
	/**
	 * Clears only the streak; running animations and the popup state are left as they are.
	 */
	public static void reset() {
		hitCounter = 0;
		timer = 0f;
	}
	
	/**
	 * Launches the popup only when show armed it (state 0), and returns whether it did. The sprite
	 * starts invisible at popupY, while the particles and sound start together. A second call
	 * returns false, because the state is by then 1 or later.
	 */
	public static boolean startHiscore() {
		boolean hiscore = true;
		if (hiscoreSprite.state == 0) {
			hiscoreSprite.setY(popupY);
			hiscoreSprite.setScale(0f);
			hiscoreSprite.setAlpha(0f);
			hiscoreSprite.timer = 0f;
			hiscoreSprite.state = 1;
			
			particles.start();
			
			SoundManager.scoreUpHS.play(0);
		} else hiscore = false;
		return hiscore;
	}
	
	public static boolean isIdle() {
		// true when neither a regular nor a hiscore message is playing
		return label.phase == -1 && (hiscoreSprite.state == -1 || hiscoreSprite.state == 0);
	}
	
	/**
	 * Call once per frame. Hits in registerHit do not reset the timer unless a text fires, so the 0.5 s
	 * window runs from the first hit of a streak.
	 */
	public static void tick() {
		if (hitCounter > 0) {
			timer += GameConstants.frameTime;
			if (timer > .5f) {
				timer = 0f;
				hitCounter = 0;
			}
		}
		
		updateLabel();
		updateHiscore();
	}
	
	public static void draw() {
		if (label.phase != -1) label.draw();
		
        // Only the animating states draw; particles go first so the sprite sits on top, and they
        // stop drawing once complete.
        if (hiscoreSprite.state == 1 || hiscoreSprite.state == 4) {
        	if (!particles.isComplete()) particles.draw(GameScreen.instance.batch);
        	hiscoreSprite.draw(GameScreen.instance.batch);
        }
	}
	
	private static void updateLabel() {
		float progress = 0f, size = 1f, alpha = 0f;
		switch (label.phase) {
		case 1: // growing out
			label.elapsed += GameConstants.frameTime;
			// Growth takes 0.75 s of swingOut scale, which overshoots past 1 before settling; e.g.
			// at elapsed 0.375, progress is 0.5. At the end scale and alpha are pinned to 1, and
			// the label enters phase 4 with elapsed reset.
			if (label.elapsed >= .75f) {
				label.setScale(1f);
				label.setAlpha(1f);
				label.elapsed = 0f;
				label.phase = 4;
			} else {
				progress = label.elapsed / .75f;
				float easeOutBack = com.badlogic.gdx.math.Interpolation.swingOut.apply(progress);
				size = Float.isNaN(easeOutBack) || Float.isNaN(easeOutBack) ? 1f : easeOutBack;
				label.setScale(size);
			}
			break;
		case 4: // fading out
			label.elapsed += GameConstants.frameTime;
			// The fade takes 0.45 s with alpha at 1 minus elasticIn(progress); at the end the
			// label goes idle.
			if (label.elapsed >= .45f) {
				label.setAlpha(0f);
				label.phase = -1;
			} else {
				progress = label.elapsed / .45f;
				alpha = com.badlogic.gdx.math.Interpolation.elasticIn.apply(progress);
				if (Float.isNaN(alpha) || alpha == Float.NaN) alpha = 1f;
				label.setAlpha(1f - alpha);
			}
			break;
		}
	}
	
	private static void updateHiscore() {
		float progress = 0f;
		float size = 1f, alpha = 0f;
		switch (hiscoreSprite.state) {
		case 1: // growing from the y
			if (!particles.isComplete()) particles.update(GameConstants.frameTime);
			
			hiscoreSprite.timer += GameConstants.frameTime;
			// Growth lasts 0.6 s: bounceOut drives both the scale and the rise from popupY to
			// popupY + spacing, with alpha following the scale capped at 1. E.g. at timer 0.3,
			// progress is 0.5.
			if (hiscoreSprite.timer >= .6f) {
				hiscoreSprite.setScale(1f);
				hiscoreSprite.setY(popupY + spacing);
				
				hiscoreSprite.setAlpha(1f);
				
				hiscoreSprite.timer = 0f;
				hiscoreSprite.state = 4;
			} else {
				progress = hiscoreSprite.timer / .6f;
				size = com.badlogic.gdx.math.Interpolation.bounceOut.apply(progress);
				hiscoreSprite.setScale(size);
				hiscoreSprite.setY(popupY + (spacing * size));
				
				alpha = size > 1f ? 1f : size;
				hiscoreSprite.setAlpha(alpha);
			}
			break;
		case 4: // fading out
			// Particles keep updating during the fade, so the burst can run past the growth phase.
			if (!particles.isComplete()) particles.update(GameConstants.frameTime);
			
			hiscoreSprite.timer += GameConstants.frameTime;
			if (hiscoreSprite.timer >= .6f) {
				hiscoreSprite.setAlpha(0f);
				// Ends at -1, so the popup stays off until show arms it again.
				hiscoreSprite.state = -1;
			} else {
				progress = hiscoreSprite.timer / .6f;
				alpha = com.badlogic.gdx.math.Interpolation.elasticIn.apply(progress);
				if (Float.isNaN(alpha) || alpha == Float.NaN) alpha = 1f;
				hiscoreSprite.setAlpha(1f - alpha);
			}
			break;
		}
	}
}
