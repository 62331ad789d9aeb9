/*
 * Static HUD drawing state for the play screen: the main circle and its shadow, progress sprites,
 * five pulse rings, a fading glow, a health label and camera tweens for combos. initHud builds
 * every sprite once from the in-game atlas and resetHud prepares them for each round. advanceRing
 * and finishRings start or cancel ring pulses, updateRings steps them per frame and drawRings
 * draws the visible ones. adjustRings fades the circle and shadow in or out, and updateFade fades
 * the glow. Subclasses supply the round lifecycle through the abstract instance methods.
 */
package com.weltavex.polarity.state;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.BooleanArray;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.ball.MagicBall;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.tween.Effect;
import com.weltavex.polarity.tween.PathTween;
import com.weltavex.polarity.tween.TweenManager;

public abstract class HudRenderer
{
	/**
	 * Five pulse ring sprites. Each StateSprite state is -1 idle, 0 waiting, 1 expanding or 4
	 * fading, as set by advanceRing, finishRings and updateRings.
	 */
	private static StateSprite[] rings;
	/**
	 * Final scale per ring. initHud adds 0.1 before each store, which gives 1.22, 1.32, 1.42, 1.52
	 * and 1.62.
	 */
	private static float[] ringScales;
	private static boolean[] ringActive;
	/**
	 * Pulse clock. -2 means idle, and any value below -0.5 counts as idle; while running it
	 * measures the time since the last waiting ring started.
	 */
	private static float pulseTime;
	/**
	 * Ring level from 1 to 5. advanceRing raises it on every fifth pulse, and resetHud and
	 * finishRings set it back to 1.
	 */
	public static byte level;
	private static byte pulseCount;

	protected static Sprite circleMain, roundProgress, roundHelper, roundFill, roundHalo, roundGlow;
	protected static PathTween glowEffect;
	protected static Sprite shadowCircle, shadowRound;
	protected static float glowTime, glowAlpha;
	protected static float scaleValue;
	protected static Sprite sectorBlur;
	protected static float speedValue;
	protected static byte ringStep;
	protected static BooleanArray lifeChanges;
	protected static float sparkTime;
	protected static int ringCount;
	protected static byte ringLimit;
	protected static float bonusX, bonusY;
	protected static byte bonusCount;
	protected static byte bonusState;
	protected static float lifeTime;
	protected static float ringGap;
	protected static Label healthBar;
	protected static float healthSaved, healthY, healthStartY;
	/**
	 * While healthVisible is 0, updateHealth, saveHealth and restoreHealth leave the label
	 * untouched.
	 */
	protected static byte healthVisible, healthPhase;
	protected static float comboTimer;
	protected static TweenManager comboMeter, comboGlow;

	/*
	 * Scales the health label's alpha by the given factor.
	 */
	public static void updateHealth(float factor)
	{
		if(HudRenderer.healthVisible != 0)
		{
			HudRenderer.healthBar.setAlpha(HudRenderer.healthSaved * factor);
		}
	}

	/**
	 * Steps circleMain toward alpha 0.8 and shadowCircle toward 0.5 when toLevel is true, or both
	 * toward 0 otherwise, one step per call. Starting from zero, both need 0.5 seconds of summed
	 * frameTime (0.8 / 1.6 and 0.5 / 1.0). Returns true only once both sprites sit at their end
	 * value, so callers can poll it every frame.
	 */
	protected static boolean adjustRings(boolean toLevel)
	{
		boolean done1, done2;
		float delta = GameConstants.frameTime * 1.6F;
		float alpha;

		done1 = done2 = true;
		alpha = HudRenderer.circleMain.getColor().a; // current alpha of the main circle
		if(toLevel)
		{
			if(alpha + delta >= 0.8F)
			{
				HudRenderer.circleMain.setAlpha(0.8F); // clamps to the target alpha
			}
			else
			{
				HudRenderer.circleMain.setAlpha(alpha + delta); // set alpha of the outer circle
				done1 = false;
			}
		}
		else if(alpha - delta <= 0.01F)
		{
			HudRenderer.circleMain.setAlpha(0.0F);
		}
		else
		{
			HudRenderer.circleMain.setAlpha(alpha - delta);
			done1 = false;
		}
		delta = GameConstants.frameTime * 1.0F; // maximum speed that the value can change (interpolation)
		alpha = HudRenderer.shadowCircle.getColor().a;
		if(toLevel)
		{
			if(alpha + delta >= 0.5F)
			{
				HudRenderer.shadowCircle.setAlpha(0.5F);
			}
			else
			{
				HudRenderer.shadowCircle.setAlpha(alpha + delta); // set alpha of background shadow
				done2 = false;
			}
		}
		else if(alpha - delta <= 0.01F)
		{
			HudRenderer.shadowCircle.setAlpha(0.0F);
		}
		else
		{
			HudRenderer.shadowCircle.setAlpha(alpha - delta);
			done2 = false;
		}
		// Same as done1 && done2.
		return !((!done1) || (!done2));
	}

	protected static byte fadeStage;
	protected static byte shadowPhase;

	/*
	 * Initializing the visual display of the hud.
	 */
	protected static void initHud()
	{
		float paramRingSize;
		float ringScale;
		float centerY;
		float paramBlurRatio;

		HudRenderer.scaleValue = 1.0F;

		// ring sector sprites
		HudRenderer.circleMain = SoundManager.ingameAtlas0.createSprite("circle_main");
		HudRenderer.roundProgress = SoundManager.ingameAtlas0.createSprite("round_progress");
		HudRenderer.roundHelper = SoundManager.ingameAtlas0.createSprite("round_progress_helper");
		// roundFill, roundHalo and roundGlow reuse the progress region as separate sprites, so
		// each keeps its own color, size and alpha; roundFill is tinted black.
		HudRenderer.roundFill = SoundManager.ingameAtlas0.createSprite("round_progress");
		HudRenderer.roundHalo = SoundManager.ingameAtlas0.createSprite("round_progress");
		HudRenderer.roundGlow = SoundManager.ingameAtlas0.createSprite("round_progress");
		HudRenderer.roundFill.setPackedColor(GameConstants.colorBlack);
		// Sine-eased color path through three stops running from blue to violet.
		HudRenderer.glowEffect = new PathTween(Interpolation.sine, 3.5F, 3.5F, false, false, new float[] { 62/255F, 181/255F, 241/255F },
				new float[] { 100/255F, 120/255F, 241/255F }, new float[] { 161/255F, 62/255F, 241/255F });

		OrthographicCamera camera = ClipStack.createCamera();
		Effect.OrbitEffect fx1 = new Effect.OrbitEffect(Interpolation.swing, camera.position.x, camera.position.y, GameConstants.maxSize / 55.0F,
				GameConstants.maxSize / 50.0F, 2.5F, 3.5F);
		Effect.ShakeEffect fx2 = new Effect.ShakeEffect(null, camera.zoom, 0.97F, 1.0F, 2.0F, 3.0F);
		Effect.ShakeEffect fx3 = new Effect.ShakeEffect(null, camera.zoom, 1.0F, 1.04F, 1.5F, 2.0F);
		// comboMeter drives the camera with an orbit and a zoom shake. comboGlow has no camera and
		// shares the same orbit instance fx1 alongside its own shake.
		HudRenderer.comboMeter = new TweenManager(camera, fx1, fx2);
		HudRenderer.comboGlow = new TweenManager(null, fx3);
		HudRenderer.comboGlow.add(fx1, false);
		// The progress, helper, fill, halo and sector blur sprites are 0.9 of maxSize, while
		// circleMain, roundGlow and the rings use the full size. All of them are centered at
		// (halfWidth, 7.5).
		paramRingSize = GameConstants.maxSize * 0.9F;
		HudRenderer.circleMain.setSize(GameConstants.maxSize, GameConstants.maxSize);
		HudRenderer.roundProgress.setSize(paramRingSize, paramRingSize);
		HudRenderer.roundHelper.setSize(paramRingSize, paramRingSize);
		HudRenderer.roundFill.setSize(paramRingSize, paramRingSize);
		HudRenderer.roundHalo.setSize(paramRingSize, paramRingSize);
		HudRenderer.roundGlow.setSize(GameConstants.maxSize, GameConstants.maxSize);
		centerY = 7.5F;
		HudRenderer.circleMain.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundProgress.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundHelper.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundFill.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundHalo.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundGlow.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.roundProgress.setOriginCenter();
		HudRenderer.roundHelper.setOriginCenter();
		HudRenderer.roundFill.setOriginCenter();
		HudRenderer.roundHalo.setOriginCenter();
		HudRenderer.roundHelper.setAlpha(0.0F);

		// sector blur sprites
		HudRenderer.sectorBlur = SoundManager.ingameAtlas0.createSprite("sectorblur");
		HudRenderer.sectorBlur.setSize(paramRingSize, paramRingSize);
		HudRenderer.sectorBlur.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.sectorBlur.setOriginCenter();
		HudRenderer.sectorBlur.setColor(1.0F, 1.0F, 0.0F, 1.0F);

		// level color sprites
		HudRenderer.rings = new StateSprite[5];
		HudRenderer.ringScales = new float[5];
		HudRenderer.ringActive = new boolean[5];
		ringScale = 1.12F;
		StateSprite wedge;
		// Each ring is a full-size cyan copy of the main circle with its origin at the center, so
		// pulse scaling grows it evenly around the HUD center.
		for(byte i = 0; i < 5; i++)
		{
			wedge = new StateSprite(SoundManager.ingameAtlas0.findRegion("circle_main"));
			wedge.setSize(GameConstants.maxSize, GameConstants.maxSize);
			wedge.setOriginCenter();
			wedge.setCenter(GameConstants.halfWidth, centerY);
			wedge.setPackedColor(GameConstants.colorCyan);
			HudRenderer.rings[i] = wedge;
			ringScale += 0.1F;
			HudRenderer.ringScales[i] = ringScale;
		}
		HudRenderer.lifeChanges = new BooleanArray(false, 6);

		// shadow sprites
		paramBlurRatio = 1.15F;
		HudRenderer.shadowRound = SoundManager.ingameAtlas0.createSprite("shadowRound");
		// shadowRound is 1.15 times the progress size, about 1.035 of maxSize; shadowCircle below
		// uses 1.1 of maxSize.
		HudRenderer.shadowRound.setSize(paramRingSize * paramBlurRatio, paramRingSize * paramBlurRatio);
		HudRenderer.shadowRound.setCenter(GameConstants.halfWidth, centerY);
		HudRenderer.shadowRound.setOriginCenter();
		HudRenderer.shadowRound.setPackedColor(GameConstants.colorWhite);
		paramBlurRatio = 1.1F;

		HudRenderer.shadowCircle = SoundManager.ingameAtlas0.createSprite("shadowCircle");
		HudRenderer.shadowCircle.setSize(GameConstants.maxSize * paramBlurRatio, GameConstants.maxSize * paramBlurRatio);
		HudRenderer.shadowCircle.setCenter(GameConstants.halfWidth, centerY);
		// These equal the targets of adjustRings, so the HUD starts fully faded in; resetHud later
		// sets both to 0.
		HudRenderer.circleMain.setAlpha(0.8F);
		HudRenderer.shadowCircle.setAlpha(0.5F);

		// health bar
		HudRenderer.ringGap = GameConstants.maxSize / 10.0F;
		HudRenderer.healthBar = new Label(new LocalText("health"), null, Label.generalFont, 1);
		HudRenderer.healthBar.setDensityScaled(GameConstants.maxSize * 0.06F, false);
		HudRenderer.healthBar.setColor(164/255F, 1.0F, 207/255F);
		// Placeholder alpha that stays until saveHealth records the label's real alpha.
		HudRenderer.healthSaved = -2.0F;
		// The health label sits 0.27 of maxSize above the ring center.
		HudRenderer.healthY = centerY + (GameConstants.maxSize * 0.27F);
		HudRenderer.healthVisible = HudRenderer.healthPhase = 0;
	}

	/**
	 * Records the label's current alpha as the base that updateHealth scales and restoreHealth
	 * puts back.
	 */
	public static void saveHealth()
	{
		if(HudRenderer.healthVisible != 0)
		{
			HudRenderer.healthSaved = HudRenderer.healthBar.getAlpha();
		}
	}

	/**
	 * Prepares a new round. It hides the circle, shadow and glow, recenters them horizontally,
	 * stops the ring pulse and the glow fade, sets level 1, idles all five rings and starts the
	 * combo meter tweens.
	 */
	protected static void resetHud()
	{
		HudRenderer.bonusState = 0;
		HudRenderer.circleMain.setCenterX(GameConstants.halfWidth);
		HudRenderer.shadowCircle.setCenterX(GameConstants.halfWidth);
		HudRenderer.circleMain.setAlpha(0.0F);
		HudRenderer.shadowCircle.setAlpha(0.0F);
		HudRenderer.roundGlow.setAlpha(0.0F);
		HudRenderer.roundGlow.setCenterX(GameConstants.halfWidth);

		HudRenderer.shadowPhase = 0;
		HudRenderer.comboTimer = 0.0F;
		HudRenderer.pulseTime = -2.0F;
		HudRenderer.pulseCount = 0;
		HudRenderer.level = 1;
		for(byte i = 0; i < HudRenderer.rings.length; i++)
		{
			HudRenderer.rings[i].state = -1;
			HudRenderer.ringActive[i] = false;
		}
		HudRenderer.comboMeter.start();
	}

	protected static void drawRings()
	{
		// Only rings in state 1 or 4 (expanding or fading) are drawn; waiting and idle rings are
		// skipped.
		if(isPulsing())
		{
			for(byte ringIndex = 0; ringIndex < HudRenderer.rings.length; ringIndex++)
			{
				if(HudRenderer.rings[ringIndex].state > 0)
				{
					HudRenderer.rings[ringIndex].draw(GameScreen.instance.batch);
				}
			}
		}
	}

	/**
	 * pulseCount runs from 1 to 5. The fifth call wraps it to 0 and raises level, which is capped
	 * at 5. Returns true only when level actually rose. For example, the fifth call gives shownRings 5 and
	 * soundIndex 4.
	 */
	public static boolean advanceRing()
	{
		byte shownRings = 5;
		boolean advanced = false;

		if(++HudRenderer.pulseCount >= 5)
		{
			if(++HudRenderer.level > 5)
			{
				HudRenderer.level = 5;
			}
			else
			{
				advanced = true;
			}
			HudRenderer.pulseCount = 0;
		}
		shownRings = (byte)(HudRenderer.pulseCount != 0 ? HudRenderer.pulseCount : 5);
		StateSprite ring;
		MagicBall.soundIndex = (byte)(shownRings - 1);
		// With no pulse running, rings below shownRings wait and ring 0 expands at once.
		if(HudRenderer.pulseTime < -0.5F)
		{
			for(byte i = 0; i < HudRenderer.rings.length; i++)
			{
				ring = HudRenderer.rings[i];
				ring.setAlpha(0.0F);
				ring.setScale(1.0F);
				ring.timer = 0.0F;
				if(i < shownRings)
				{
					ring.state = 0;
				}
				else
				{
					ring.state = -1;
				}
			}
			HudRenderer.rings[0].state = 1;
			HudRenderer.pulseTime = 0.0F;
		}
		else if(shownRings == 1)
		{
			ring = HudRenderer.rings[0];
			if(ring.state == -1)
			{
				ring.setAlpha(0.0F);
				ring.setScale(1.0F);
				ring.timer = 0.0F;
				ring.state = 0;
			}
		}
		else
		{
			// Otherwise only the newest ring is rearmed to wait; updateRings starts it once 0.06
			// seconds have passed since the previous start.
			ring = HudRenderer.rings[shownRings - 1];
			ring.setAlpha(0.0F);
			ring.setScale(1.0F);
			ring.timer = 0.0F;
			ring.state = 0;
		}
		return advanced;
	}

	/**
	 * Cancels the ring cycle: level goes back to 1, pulseCount to 0 and the ball sound index to
	 * -1.
	 */
	public static void finishRings()
	{
		HudRenderer.pulseCount = 0;
		HudRenderer.level = 1;
		MagicBall.soundIndex = -1;
		// Waiting rings are dropped and expanding rings switch to fading. timer is preset from the
		// current alpha so the fade picks up where the ring is: at alpha 0.6, timer becomes 0.18
		// and updateRings computes 1 - 0.18 / 0.45 = 0.6. Rings that are already fading carry on
		// unchanged.
		if(!(HudRenderer.pulseTime < -0.5F))
		{
			StateSprite ring;
			for(byte i = 0; i < HudRenderer.rings.length; i++)
			{
				ring = HudRenderer.rings[i];
				switch(ring.state)
				{
				case 0:
					ring.state = -1;
					break;
				case 1:
					ring.timer = (1.0F - ring.getColor().a) * 0.45F;
					ring.state = 4;
					break;
				}
			}
		}
	}

	/*
	 * Whether the ring pulse animation is running.
	 */
	protected static boolean isPulsing()
	{
		return HudRenderer.pulseTime > -0.5F;
	}

	/**
	 * Advances every ring by one frame and parks the clock at -2 once no ring is waiting,
	 * expanding or still fading.
	 */
	protected static void updateRings()
	{
		if(!(HudRenderer.pulseTime < -0.5F))
		{
			HudRenderer.pulseTime += GameConstants.frameTime;
			boolean pulseEnd = true;
			float alpha;
			float lerp;
			StateSprite ring;
			for(byte ringIndex = 0; ringIndex < HudRenderer.rings.length; ringIndex++)
			{
				ring = HudRenderer.rings[ringIndex];
				switch(ring.state)
				{
				case 0:
					// The first waiting ring in index order to see 0.06 seconds starts expanding
					// and zeroes pulseTime. Later waiting rings in the same frame therefore keep
					// waiting, so the rings start one by one, 0.06 seconds apart.
					if(HudRenderer.pulseTime >= 0.06F)
					{
						ring.state = 1;
						HudRenderer.pulseTime = 0.0F;
						pulseEnd = false;
					}
					else
					{
						pulseEnd = false;
					}
					break;
				case 1:
					ring.timer += GameConstants.frameTime;
					if(ring.timer >= 0.17F)
					{
						ring.state = 4;
						ring.timer = 0.0F;
						lerp = 1.0F;
					}
					else
					{
						// Expansion lasts 0.17 seconds; scale goes from 1 to ringScales and alpha
						// from 0 to 1 along a circleOut curve.
						lerp = Interpolation.circleOut.apply(ring.timer / 0.17F);
						if(Float.isNaN(lerp) || lerp == Float.NaN)
						{
							lerp = 1.0F;
						}
					}
					ring.setScale(1.0F + (HudRenderer.ringScales[ringIndex] - 1.0F) * lerp);
					alpha = lerp;
					ring.setAlpha(alpha);
					pulseEnd = false;
					break;
				case 4:
					ring.timer += GameConstants.frameTime;
					if(ring.timer >= 0.45F)
					{
						ring.state = -1;
						ring.timer = 0.0F;
						lerp = 0.0F;
					}
					else
					{
						// Fading lasts 0.45 seconds with alpha falling linearly from 1 to 0. After
						// that the ring goes idle and no longer keeps the pulse alive.
						lerp = 1.0F - Interpolation.linear.apply(ring.timer / 0.45F);
						pulseEnd = false;
					}
					alpha = lerp;
					ring.setAlpha(alpha);
					break;
				}
			}
			if(pulseEnd)
			{
				HudRenderer.pulseTime = -2.0F;
			}
		}
	}

	/**
	 * Fades roundGlow out while shadowPhase is 1, 2 or 3, at 1.296, 1.2 or 0.5 alpha per second of
	 * frameTime; phases above 3 hold the alpha. From full alpha, phase 3 takes about 2 seconds.
	 * Once the alpha would reach 0.01 or less it snaps to 0 and shadowPhase returns to 0, which
	 * stops further updates.
	 */
	protected static void updateFade()
	{
		if(HudRenderer.shadowPhase >= 1)
		{
			float fadeAmount, newAlpha;

			newAlpha = HudRenderer.roundGlow.getColor().a;
			switch(HudRenderer.shadowPhase)
			{
			case 1:
				fadeAmount = GameConstants.frameTime * 1.296F;
				break;
			case 2:
				fadeAmount = GameConstants.frameTime * 1.2F;
				break;
			case 3:
				fadeAmount = GameConstants.frameTime * 0.5F;
				break;
			default:
				fadeAmount = 0.0F;
				break;
			}
			if(newAlpha - fadeAmount <= 0.01F)
			{
				HudRenderer.roundGlow.setAlpha(0.0F);
				HudRenderer.shadowPhase = 0;
			}
			else
			{
				HudRenderer.roundGlow.setAlpha(newAlpha - fadeAmount);
			}
			// Keeps the glow horizontally aligned with circleMain while it fades.
			HudRenderer.roundGlow.setX(HudRenderer.circleMain.getX());
		}
	}

	/**
	 * Puts back the alpha recorded by saveHealth.
	 */
	public static void restoreHealth()
	{
		if(HudRenderer.healthVisible != 0)
		{
			HudRenderer.healthBar.setAlpha(HudRenderer.healthSaved);
		}
	}

	public abstract void onReset();

	public abstract void onStart();

	protected abstract void onHit();

	public abstract boolean isComplete();

	public abstract boolean isFailed();

	public abstract void onRelease();
}
