/*
 * Shows short localized remarks near a MagicBall. init fills fixed pools of FloatingText for four
 * categories. trySpawn and trySpawnOfType roll a chance and claim an idle pool entry, update
 * animates the claimed entries each frame, and render draws them. Running comments live in the
 * parallel active, followOwner and owners arrays, at most two at once. Each text goes from phase 1
 * (X scale grows in) to phase 4 (alpha fades out) and back to -1, idle. Localization.init and
 * Label.loadFonts must run before init, and init must run before any other call.
 */
package com.weltavex.polarity.text;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.ball.MagicBall;

public class CommentManager {
	private static FloatingText[] commentGeneral;
	private static FloatingText[] commentDisturb;
	private static FloatingText[] commentBreak;
	private static FloatingText[] commentSave;

	/**
	 * followOwner[i] and owners[i] belong to the comment in active[i]; the length of 2 caps how
	 * many comments run at once.
	 */
	private static FloatingText[] active;
	private static boolean[] followOwner;
	private static MagicBall[] owners;

	/**
	 * Rebuilt before each pick: true where the pool entry is idle and was not the previous pick.
	 */
	private static boolean[] freeGeneral;
	private static boolean[] freeDisturb;
	private static boolean[] freeBreak;
	private static boolean[] freeSave;

	/**
	 * Previous pick per category, excluded next time so one line never shows twice in a row; reset
	 * randomizes them.
	 */
	private static int lastGeneral;
	private static int lastDisturb;
	private static int lastBreak;
	private static int lastSave;

	private static byte activeCount;
	private static float margin;

	public static void init() {
		commentGeneral = new FloatingText[21];
		commentDisturb = new FloatingText[11];
		commentBreak = new FloatingText[11];
		commentSave = new FloatingText[11];

		freeGeneral = new boolean[21];
		freeDisturb = new boolean[11];
		freeBreak = new boolean[11];
		freeSave = new boolean[11];

		active = new FloatingText[2];

		followOwner = new boolean[2];
		owners = new MagicBall[2];

		for (byte i = 0; i < 21; i++) {
			FloatingText general = new FloatingText(new LocalText("comment_general_" + i), "", Label.generalFont, Align.center);
			// Size is 0.35 of the font's base size, scaled by aspectScale. startX/deltaX drive the
			// X scale from 0 to 1 in phase 1, and startY/deltaY drive alpha from 1 to 0 in phase
			// 4.
			general.setDensityScaled(0.35f, true);
			general.startX = 0.0f;
			general.deltaX = 1.0f;
			general.startY = 1.0f;
			general.deltaY = -1.0f;

			commentGeneral[i] = general;

			if (i < 11) {
				FloatingText disturb = new FloatingText(new LocalText("comment_disturb_" + i), "", Label.generalFont, Align.center);
				disturb.setDensityScaled(0.35f, true);
				disturb.startX = 0.0f;
				disturb.deltaX = 1.0f;
				disturb.startY = 1.0f;
				disturb.deltaY = -1.0f;

				commentDisturb[i] = disturb;

				FloatingText breaker = new FloatingText(new LocalText("comment_break_" + i), "", Label.generalFont, Align.center);
				breaker.setDensityScaled(0.35f, true);
				breaker.startX = 0.0f;
				breaker.deltaX = 1.0f;
				breaker.startY = 1.0f;
				breaker.deltaY = -1.0f;

				commentBreak[i] = breaker;

				FloatingText save = new FloatingText(new LocalText("comment_save_" + i), "", Label.generalFont, Align.center);
				save.setDensityScaled(0.35f, true);
				save.startX = 0.0f;
				save.deltaX = 1.0f;
				save.startY = 1.0f;
				save.deltaY = -1.0f;

				commentSave[i] = save;
			}
		}

		margin = 0.2f * GameConstants.aspectScale;

		activeCount = 0;
	}

	/**
	 * Rolls for an in-flight remark about ball: a general one while flightTime is at most 7, a
	 * disturbance one above that. lastCommentKind keeps the same category from firing twice in a
	 * row for one ball.
	 */
	public static void trySpawn(MagicBall ball) {
		if (activeCount >= active.length) return;
		if (ball.elapsed < 1) return;

		boolean willSpawn = false;
		FloatingText spawnedText = null;
		float rate;

		// Reset before the roll, so a failed roll also waits until elapsed reaches 1 again.
		ball.elapsed = 0;

		if (ball.flightTime <= 7.0f) {
			// General comments
			if (ball.lastCommentKind != 1) {
				// Chance grows with flight time: flightTime 3.5 gives 0.276 * 0.5 = 0.138.
				rate = 0.276f * (ball.flightTime / 7.0f);

				if (MathUtils.random() < rate) {
					for (int i = 0; i < commentGeneral.length; i++) {
						freeGeneral[i] = commentGeneral[i].phase == -1 && i != lastGeneral;
					}

					lastGeneral = GameConstants.pickRandomTrueIndex(freeGeneral);
					spawnedText = commentGeneral[lastGeneral];
					// Blocks further general comments for this ball until lastCommentKind changes.
					ball.lastCommentKind = 1;

					willSpawn = true;
				}
			}
		} else if (ball.flightTime > 7.0f && ball.lastCommentKind != 2) {
			// Disturbance comments
			rate = 0.44f * ((ball.flightTime - 7.0f) / 15.0f);

			// Chance is 0.44 per 15 units past 7: flightTime 14.5 gives 0.44 * 7.5 / 15 = 0.22.
			if (MathUtils.random() < rate) {
				for (int i = 0; i < commentDisturb.length; i++) {
					freeDisturb[i] = commentDisturb[i].phase == -1 && i != lastDisturb;
				}

				lastDisturb = GameConstants.pickRandomTrueIndex(freeDisturb);
				spawnedText = commentDisturb[lastDisturb];
				ball.lastCommentKind = 2;

				willSpawn = true;
			}
		}

		if (willSpawn) {
			Vector2 pos = ball.body.getPosition();

			// Placed 0.8 above the ball and clamped while scale is 1, so clamp measures the
			// full-size width; only then does scaleX drop to startX for the grow-in.
			spawnedText.setPosition(pos.x, pos.y + 0.8f);
			spawnedText.setScale(1.0f);
			clamp(spawnedText);
			spawnedText.setScaleX(spawnedText.startX);
			spawnedText.setAlpha(spawnedText.startY);
			spawnedText.duration = 0.75f;
			spawnedText.elapsed = 0;
			spawnedText.phase = 1;

			activeCount++;

			for (int i = 0; i < active.length; i++) {
				if (active[i] == null || active[i].phase == -1) {
					active[i] = spawnedText;
					followOwner[i] = true;
					owners[i] = ball;

					break;
				}
			}
		}
	}

	/**
	 * Rolls a one-off remark for an event on ball: type 1 gives a save comment and type 2 a break
	 * comment, each with chance 0.33, and other types spawn nothing. Every running comment of ball
	 * first stops following it, even if nothing spawns.
	 */
	public static void trySpawnOfType(MagicBall ball, byte type) {
		for (int i = 0; i < owners.length; i++) {
			if (owners[i] == ball) {
				followOwner[i] = false;
			}
		}

		if (activeCount >= active.length) return;
		// lastCommentKind 3 allows one save or break comment per ball until the value changes.
		if (ball.lastCommentKind == 3) return;

		boolean willSpawn;
		FloatingText spawnedText;
		float rate;

		switch (type) {
			case 1:
				// Save comments
				rate = 0.33f;

				if (MathUtils.random() < rate) {
					for (int i = 0; i < commentSave.length; i++) {
						freeSave[i] = commentSave[i].phase == -1 && i != lastSave;
					}

					lastSave = GameConstants.pickRandomTrueIndex(freeSave);
					spawnedText = commentSave[lastSave];
					willSpawn = true;
				} else {
					willSpawn = false;
					spawnedText = null;
				}

				break;
			case 2:
				// Break comments
				rate = 0.33f;

				if (MathUtils.random() < rate) {
					for (int i = 0; i < commentBreak.length; i++) {
						freeBreak[i] = commentBreak[i].phase == -1 && i != lastBreak;
					}

					lastBreak = GameConstants.pickRandomTrueIndex(freeBreak);
					spawnedText = commentBreak[lastBreak];
					willSpawn = true;
				} else {
					willSpawn = false;
					spawnedText = null;
				}

				break;

			default:
				willSpawn = false;
				spawnedText = null;

				break;
		}

		if (willSpawn) {
			// Set only on success, so after a failed roll the next event can try again.
			ball.lastCommentKind = 3;

			Vector2 pos = ball.body.getPosition();

			spawnedText.setScale(1.0f);
			spawnedText.setPosition(pos.x, pos.y);
			clamp(spawnedText);
			spawnedText.setScaleX(spawnedText.startX);
			spawnedText.setAlpha(spawnedText.startY);
			spawnedText.duration = 0.75f;
			spawnedText.elapsed = 0;
			spawnedText.phase = 1;

			activeCount++;

			for (int i = 0; i < active.length; i++) {
				if (active[i] == null || active[i].phase == -1) {
					active[i] = spawnedText;
					followOwner[i] = false;
					owners[i] = ball;

					break;
				}
			}
		}
	}

	/**
	 * Keeps the left edge at least margin from 0, the right edge at least margin from screenWidth,
	 * and the vertical center within 1.15 to 13.85. Example: margin 0.2 and a left edge of -0.5
	 * give a left edge of 0.2. setX takes a left edge, hence the right-side case subtracts width
	 * and margin.
	 */
	private static void clamp(FloatingText target) {
		float left = target.getLeft();

		if (left < margin) target.setX(margin);
		else if (left > GameConstants.screenWidth - target.getWidth() - margin) {
			target.setX(GameConstants.screenWidth - target.getWidth() - margin);
		}

		float centerY = target.getCenterY();

		if (centerY < 1.15f) target.setCenterY(1.15f);
		else if (centerY > 13.85f) target.setCenterY(13.85f);
	}

	/**
	 * Advances each running comment by one frameTime step; following comments are re-placed 0.8
	 * above their owner and clamped in both phases.
	 */
	public static void update() {
		if (activeCount <= 0) return;

		Interpolation rise = Interpolation.elasticOut;
		Interpolation fall = Interpolation.circleOut;

		for (byte i = 0; i < active.length; i++) {
			if (active[i] == null) continue;

			FloatingText comment = active[i];
			MagicBall owner = owners[i];
			Vector2 pos;

			switch (comment.phase) {
				// Spawn
				case 1:
					comment.elapsed += GameConstants.frameTime;

					// Once elapsed passes duration the exact final scale is set, since the eased
					// steps rarely land on it, and phase 4 gets 0.6 to run.
					if (comment.elapsed >= comment.duration) {
						comment.setScaleX(comment.startX + comment.deltaX);
						comment.elapsed = 0;
						comment.duration = 0.6f;
						comment.phase = 4;
					} else {
						comment.setScaleX(comment.startX + comment.deltaX * rise.apply(comment.elapsed / comment.duration));
					}

					if (followOwner[i]) {
						pos = owner.body.getPosition();
						comment.setPosition(pos.x, pos.y + 0.8f);
						clamp(comment);
					}

					break;

				// Fade down
				case 4:
					comment.elapsed += GameConstants.frameTime;

					if (comment.elapsed >= comment.duration) {
						comment.setAlpha(comment.startY + comment.deltaY);
						comment.elapsed = 0;
						// Phase -1 returns the text to its pool; the break skips repositioning it.
						comment.phase = -1;
						active[i] = null;

						if (activeCount > 0) activeCount--;

						break;
					} else {
						comment.setAlpha(comment.startY + comment.deltaY * fall.apply(comment.elapsed / comment.duration));
					}

					if (followOwner[i]) {
						pos = owner.body.getPosition();
						comment.setPosition(pos.x, pos.y + 0.8f);
						clamp(comment);
					}

					break;
			}
		}
	}

	public static boolean isIdleFor(MagicBall ball) {
		if (activeCount <= 0) return true;

		boolean isIdle = true;

		for (byte i = 0; i < active.length; i++) {
			if (active[i] != null && active[i].phase != -1 && owners[i] == ball) {
				isIdle = false;
				break;
			}
		}

		return isIdle;
	}

	/**
	 * Marks every slotted text idle and empties the slots, then randomizes each previous pick so
	 * the first pick afterwards excludes a random entry.
	 */
	public static void reset() {
		if (activeCount > 0) {
			for (byte i = 0; i < active.length; i++) {
				if (active[i] != null) active[i].phase = -1;
				active[i] = null;
			}
		}

		activeCount = 0;

		lastGeneral = MathUtils.random(0, commentGeneral.length - 1);
		lastDisturb = MathUtils.random(0, commentDisturb.length - 1);
		lastBreak = MathUtils.random(0, commentBreak.length - 1);
		lastSave = MathUtils.random(0, commentSave.length - 1);
	}

	public static boolean isIdle() {
		return activeCount == 0;
	}

	public static void render() {
		if (activeCount <= 0) return;

		for (byte i = 0; i < active.length; i++) {
			if (active[i] != null && active[i].phase != -1) active[i].draw();
		}
	}
}
