/*
 * Builds and animates one pole: a static Box2D body spanning the screen width at the top (north)
 * or bottom (south), drawn as a bar, shadow, glow, a plus or minus sign and two particle effects.
 * A phase value drives update. Phase 3 slides the pole out over about 0.65 s and 4 holds it
 * raised. Phase 2 slides it back, switches polarity and extends it again, and 1 slides it back and
 * leaves it hidden in 0, where draw skips it. chooseVariant picks the next colour variant from
 * GameWorld's per-slot pressed and released flags, and static fields shared by both poles tune how
 * often that pick follows input. measureGroundHeights must run before any pole is built, and the
 * north pole's reset must run before the south pole's.
 */
package com.weltavex.polarity.game;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.state.GameFlow;

public class Pole{
	
	/**
	 * Position of the body when hidden: 0.575, half the pole height, outward from baseY.
	 */
	private float tipY;
	/**
	 * Body y when fully extended; isNearBase measures against it.
	 */
	private float baseY;
	/**
	 * Rest size of the sign sprite, 0.75 of the 1.15 pole height; action 1 grows it toward 1.5
	 * times this.
	 */
	private float baseHeight;
	/**
	 * Probability, shared by both poles, that chooseVariant follows another slot's input; starts
	 * at 0.25 and is lowered toward 0.1.
	 */
	static float switchChance;
	private Body body;
	private byte phase;
	/**
	 * Length in seconds of the current slide; progress is time elapsed in it, clamped by slide and
	 * then zeroed.
	 */
	private float duration;
	private float progress;
	private Sprite minusSprite;
	private Sprite plusSprite;
	private Sprite poleSprite;
	private Sprite glowSprite;
	private Sprite shadowSprite;
	private Sprite currentSprite;
	private boolean flipSide;
	private float actionTime;
	public byte polarity;
	/**
	 * 0 for none, 1 for a grow-and-green flash, 2 for a red swing; updateAction clears it when the
	 * animation ends.
	 */
	private byte pendingAction;
	private boolean north;
	byte variant;
	private byte nextVariant;
	/**
	 * Glow alpha that slide scales; triggerAction sets it to 0.5 and chooseVariant captures it
	 * from the glow when a retraction starts.
	 */
	private float peakAlpha;
	/**
	 * Set after seven advanceFlipCounter calls; makes the next pick follow another slot's input
	 * whenever there is some.
	 */
	private static boolean forceFlip;
	private static byte flipCounter;
	/**
	 * Flags rebuilt by chooseVariant: every slot except the current variant, and among those the
	 * ones whose input matches this polarity.
	 */
	private boolean[] otherSlots = new boolean[4];
	private boolean[] matchingSlots = new boolean[4];
	/**
	 * Heights of the pole's drawn edge at three texture columns, in world units, filled by
	 * measureGroundHeights and read by the constructor for the collision polygon.
	 */
	static private float[] groundHeights = new float[3];
	private com.badlogic.gdx.graphics.g2d.ParticleEffect minusEffect;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect plusEffect;
	private com.badlogic.gdx.graphics.g2d.ParticleEffect activeEffect;
	
	
	/**
	 * Needs measureGroundHeights to have run, since the polygon's y values come from
	 * groundHeights.
	 */
	Pole(World world, boolean isNorth){
		for(byte i = 0; i < 4; i++){
			otherSlots[i] = false;
			matchingSlots[i] = false;
		}
		BodyDef bdefPole = new BodyDef();
		bdefPole.type = BodyDef.BodyType.StaticBody;
		body = world.createBody(bdefPole);
		body.setUserData(this);
		com.badlogic.gdx.physics.box2d.FixtureDef fdefPole =
				new com.badlogic.gdx.physics.box2d.FixtureDef();
		PolygonShape shapePole = new PolygonShape();
		fdefPole.shape = shapePole;
		// With category 1 and mask 2 the pole only meets fixtures whose category includes bit 2,
		// subject to their own mask.
		fdefPole.filter.categoryBits = 1;
		fdefPole.filter.maskBits = 2;
		north = isNorth;
		poleSprite = SoundManager.ingameAtlas0.createSprite("pole");
		float maxHeight = poleSprite.getHeight();
		poleSprite.setSize(GameConstants.screenWidth, 1.15f);
		glowSprite = SoundManager.ingameAtlas0.createSprite("pole");
		glowSprite.setSize(GameConstants.screenWidth, 1.15f);
		shadowSprite = SoundManager.ingameAtlas0.createSprite("poleshadow");
		// Keeps the shadow texture's ratio to the pole texture at the 1.15 world height, doubled:
		// a shadow texture half as tall as the pole texture comes out 1.15 tall.
		float shadowHeight = shadowSprite.getHeight() * 2 * 1.15f /
				maxHeight;
		shadowSprite.setSize(GameConstants.screenWidth, shadowHeight);
		minusSprite = SoundManager.ingameAtlas0.createSprite("minus");
		plusSprite = SoundManager.ingameAtlas0.createSprite("plus");
		baseHeight = 1.15f * 0.75f;
		float x1 = -GameConstants.halfWidth;
		float x2 = 0.3f * -GameConstants.screenWidth;
		float x3 = 0.13f * -GameConstants.screenWidth;
		float y1;
		float y2;
		float y3;
		float tipOffset;
		if(isNorth){
			poleSprite.setY(15f);
			// Raised, the north pole sits 0.575 below y 15; hidden, 0.575 above it.
			baseY = 15f - 0.575f;
			tipY = 15f + 0.575f;
			minusEffect = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			minusEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal(
					"particleEffects/pole_north_PE"));
			plusEffect = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			plusEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal(
					"particleEffects/pole_north_PE"));
			// Effects sit one full pole height from baseY toward the play area.
			minusEffect.setPosition(GameConstants.halfWidth, baseY - 1.15f);
			plusEffect.setPosition(GameConstants.halfWidth, baseY - 1.15f);
			// Turns each measured height into an offset from the body's centre, mirrored for the
			// south pole.
			y1 = 0.575f - groundHeights[0];
			y2 = 0.575f - groundHeights[1];
			y3 = 0.575f - groundHeights[2];
			tipOffset = -0.575f;
		} else{
			poleSprite.setY(-poleSprite.getHeight());
			baseY = 0.575f;
			tipY = -0.575f;
			minusEffect = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			minusEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal(
					"particleEffects/pole_south_PE"));
			plusEffect = new com.badlogic.gdx.graphics.g2d.ParticleEffect();
			plusEffect.loadEmitters(com.badlogic.gdx.Gdx.files.internal(
					"particleEffects/pole_south_PE"));
			minusEffect.setPosition(GameConstants.halfWidth, baseY + 1.15f);
			plusEffect.setPosition(GameConstants.halfWidth, baseY + 1.15f);
			poleSprite.flip(false, true);
			glowSprite.flip(false, true);
			shadowSprite.flip(false, true);
			y1 = groundHeights[0] - 0.575f;
			y2 = groundHeights[1] - 0.575f;
			y3 = groundHeights[2] - 0.575f;
			tipOffset = 0.575f;
		}
		// Eight points symmetric about x 0 across the full screen width: three measured columns on
		// each side, a tip at the centre toward the play area, and one point 1.15 on the far side;
		// Box2D builds their convex hull.
		com.badlogic.gdx.math.Vector2[] polygon = new com.badlogic.gdx.math.Vector2[] {
				new com.badlogic.gdx.math.Vector2(x1, y1),
				new com.badlogic.gdx.math.Vector2(x2, y2),
				new com.badlogic.gdx.math.Vector2(x3, y3),
				new com.badlogic.gdx.math.Vector2(0, tipOffset),
				new com.badlogic.gdx.math.Vector2(-x3, y3),
				new com.badlogic.gdx.math.Vector2(-x2, y2),
				new com.badlogic.gdx.math.Vector2(-x1, y1),
				new com.badlogic.gdx.math.Vector2(0, -2 * tipOffset)
		};
		shapePole.set(polygon);
		body.createFixture(fdefPole);
		// The fixture holds its own copy of the shape, so the shape can be released here.
		shapePole.dispose();
		
		poleSprite.setCenterX(GameConstants.halfWidth);
		glowSprite.setCenterX(GameConstants.halfWidth);
		shadowSprite.setCenterX(GameConstants.halfWidth);
		
		com.badlogic.gdx.utils.Array<Sprite> spriteMinus =
				new com.badlogic.gdx.utils.Array<Sprite>(false, 1);
		spriteMinus.add(SoundManager.ingameAtlas0.createSprite("minuspe"));
		minusEffect.getEmitters().first().
		setSprites(spriteMinus);
		minusEffect.getEmitters().first().getSpawnWidth().
		setHigh(GameConstants.screenWidth);
		minusEffect.getEmitters().first().getSpawnWidth().
		setLow(GameConstants.screenWidth);
		minusEffect.getEmitters().first().getSpawnHeight().
		setHigh(0.92f);
		minusEffect.getEmitters().first().getSpawnHeight().
		setLow(0.92f);
		float lowMin = minusEffect.getEmitters().
				first().getXScale().getLowMin();
		// The Y scale is later set from these scaled X ranges, so particles keep equal scale on
		// both axes.
		lowMin = lowMin * GameConstants.aspectScale;
		float lowMax = minusEffect.getEmitters().
				first().getXScale().getLowMax();
		lowMax = lowMax * GameConstants.aspectScale;
		float highMin = minusEffect.getEmitters().
				first().getXScale().getHighMin();
		highMin = highMin * GameConstants.aspectScale;
		float highMax = minusEffect.getEmitters().
				first().getXScale().getHighMax();
		highMax = highMax * GameConstants.aspectScale;
		minusEffect.getEmitters().first().getXScale().
		setLow(lowMin, lowMax);
		minusEffect.getEmitters().first().getXScale().
		setHigh(highMin, highMax);
		minusEffect.getEmitters().first().getYScale().
		setLow(lowMin, lowMax);
		minusEffect.getEmitters().first().getYScale().
		setHigh(highMin, highMax);
		
		com.badlogic.gdx.utils.Array<Sprite> spritePlus =
				new com.badlogic.gdx.utils.Array<Sprite>(false, 1);
		spritePlus.add(SoundManager.ingameAtlas0.createSprite("pluspe"));
		plusEffect.getEmitters().first().
		setSprites(spritePlus);
		plusEffect.getEmitters().first().getSpawnWidth().
		setHigh(GameConstants.screenWidth);
		plusEffect.getEmitters().first().getSpawnWidth().
		setLow(GameConstants.screenWidth);
		plusEffect.getEmitters().first().getSpawnHeight().
		setHigh(0.92f);
		plusEffect.getEmitters().first().getSpawnHeight().
		setLow(0.92f);
		lowMin = plusEffect.getEmitters().
				first().getXScale().getLowMin();
		lowMin = lowMin * GameConstants.aspectScale;
		lowMax = plusEffect.getEmitters().first().
				getXScale().getLowMax();
		lowMax = lowMax * GameConstants.aspectScale;
		highMin = plusEffect.getEmitters().first().
				getXScale().getHighMin();
		highMin = highMin * GameConstants.aspectScale;
		highMax = plusEffect.getEmitters().first().
				getXScale().getHighMax();
		highMax = highMax * GameConstants.aspectScale;
		plusEffect.getEmitters().first().getXScale().
		setLow(lowMin, lowMax);
		plusEffect.getEmitters().first().getXScale().
		setHigh(highMin, highMax);
		plusEffect.getEmitters().first().getYScale().
		setLow(lowMin, lowMax);
		plusEffect.getEmitters().first().getYScale().
		setHigh(highMin, highMax);
	}
	
	
	
	/**
	 * Restores the shared pick tuning for a new run.
	 */
	static void resetDifficulty(){
		switchChance = 0.25f;
		forceFlip = false;
		flipCounter = 0;
	}
	
	
	
	/**
	 * Advances progress by one frame and maps it to alpha rising 0 to 1 (exp5Out) when ascending
	 * or falling 1 to 0 (1 − exp5In) otherwise. Alpha 0 puts the body at tipY and 1 at baseY, and
	 * every layer fades with it: for north, alpha 0.5 gives 15.575 − 1.15 × 0.5 = 15.0. Returns
	 * true on the frame progress reaches duration, with progress reset to 0 for the next slide.
	 */
	private boolean slide(boolean ascending){
		boolean finished = false;
		progress += GameConstants.frameTime;
		if(progress >= duration){
			progress = duration;
			finished = true;
		}
		float alpha = 0;
		if(ascending){
			alpha = Interpolation.exp5Out.apply(progress / duration);
		} else{
			alpha = (1 - Interpolation.exp5In.apply(progress / duration));
		}
		if(north){
			setHeight(tipY - (tipY - baseY) * alpha);
		} else{
			setHeight(tipY + (baseY - tipY) * alpha);
		}
		// Clamped only after positioning, for the colour and scale calls below.
		if(alpha < 0){
			alpha = 0;
		} else if(alpha > 1){
			alpha = 1;
		}
		poleSprite.setAlpha(alpha);
		shadowSprite.setAlpha(0.85f * alpha);
		glowSprite.setAlpha(peakAlpha * alpha);
		currentSprite.setScale(alpha);
		activeEffect.getEmitters().first().getTransparency().
			setHigh(alpha);
		if(finished){
			progress = 0;
		}
		return finished;
	}
	
	
	
	/**
	 * Lowers the chance by 0.002 while it is above 0.1, so from 0.25 about 75 calls reach the
	 * floor.
	 */
	static void decreaseSwitchChance(){
		if(switchChance > 0.1f){
			switchChance -= 0.002f;
		}
	}
	
	
	
	/**
	 * Sizes the sign to a square and recentres it on the body, so rotation and scaling act about
	 * its centre.
	 */
	private void setScale(float scale){
		currentSprite.setSize(scale, scale);
		currentSprite.setOriginCenter();
		com.badlogic.gdx.math.Vector2 pos = body.getPosition();
		currentSprite.setCenter(pos.x, pos.y);
	}
	
	
	
	/**
	 * Moves the body to the screen's centre x and the given y, then centres every sprite
	 * vertically on it.
	 */
	private void setHeight(float height){
		body.setTransform(GameConstants.halfWidth, height, 0);
		float posY = body.getPosition().y;
		poleSprite.setCenterY(posY);
		glowSprite.setCenterY(posY);
		shadowSprite.setCenterY(posY);
		currentSprite.setCenterY(posY);
	}
	
	
	
	/**
	 * Every seventh call arms forceFlip; resetFlipCounter clears it once a pick has followed
	 * input.
	 */
	static void advanceFlipCounter(){
		flipCounter++;
		if(flipCounter >= 7){
			forceFlip = true;
			flipCounter = 0;
		}
	}
	
	
	
	static void measureGroundHeights(){
		// Scan three columns of the pole texture from the top for the first opaque pixel.
		Sprite baseSprite = SoundManager.ingameAtlas0.createSprite("pole");
		// Loads the atlas page's pixels into a Pixmap, which is disposed after the scan.
		baseSprite.getTexture().getTextureData().prepare();
		Pixmap pixmap =
				baseSprite.getTexture().getTextureData().consumePixmap();
		int originX = baseSprite.getRegionX();
		int originY = baseSprite.getRegionY();
		int w = baseSprite.getRegionWidth();
		int h = baseSprite.getRegionHeight();
		// Columns at 0, 20 and 37 percent of the region width; the integer division rounds first,
		// so w 250 gives 0, 40 and 74.
		int[] samplePoints = new int[] {0, w / 100 * 20, w / 100 * 37};
		for(byte i = 0; i < samplePoints.length; i++){
			int x = originX + samplePoints[i];
			for(int y = originY + h - 1; y >= originY; y--){
				int pxl = pixmap.getPixel(x, y);
				if(pxl != 0){
					// Row offset of the first non-zero pixel as a fraction of the region height,
					// scaled to 1.15: row 60 of 100 gives 0.69. A column with no such pixel keeps
					// its previous value.
					groundHeights[i] = ((float)(y - originY)) / h;
					groundHeights[i] *= 1.15f;
					break;
				}
			}
		}
		pixmap.dispose();
	}
	
	
	
	/**
	 * Action 1 tints the sign green over 0.2 s while growing it toward 1.5 times baseHeight, then
	 * eases colour and size back by 0.5 s. Action 2 swings it up to 45 degrees to a random side,
	 * with a red tint that fades over 0.7 s. Both fade the glow from 1 to 0 with circleOut and
	 * clear pendingAction at the end.
	 */
	private void updateAction(){
		if(pendingAction != 0){
			actionTime += GameConstants.frameTime;
			float alpha = 0;
			switch(pendingAction){
			case 1:
				if(actionTime <= 0.2f){
					alpha = Interpolation.linear.apply(actionTime / 0.2f);
					float tint = 1 - 0.9f * alpha;
					currentSprite.setColor(
							tint,
							1,
							tint,
							currentSprite.getColor().a);
				} else if(actionTime < 0.5f){
					alpha = Interpolation.circleOut.apply((actionTime -
							0.2f) /
							0.3f);
					alpha = 1 - (Float.isNaN(alpha) ||
							alpha == Float.NaN ? 1 : alpha);
					float tint = 1 - 0.9f * alpha;
					currentSprite.setColor(
							tint,
							1,
							tint,
							currentSprite.getColor().a);
				} else if(actionTime >= 0.5f){
					actionTime = 0.5f;
					currentSprite.setColor(1, 1, 1,
							currentSprite.getColor().a);
					pendingAction = 0;
				}
				// Example: 0.1 s in, alpha 0.5 gives 0.8625 × 1.25 ≈ 1.08. Once finished, alpha
				// stays 0 and the sign is back at baseHeight.
				setScale(alpha * (baseHeight * 1.5f - baseHeight) +
						baseHeight);
				alpha = Interpolation.circleOut.apply(actionTime / 0.5f);
				alpha = 1 - (Float.isNaN(alpha) ||
						alpha == Float.NaN ? 1 : alpha);
				glowSprite.setAlpha(alpha);
			break;
			case 2:
				float angle = 0;
				if(actionTime < 0.7f){
					// On the final frame angle stays 0, so the sign ends upright.
					angle = GameConstants.lightningInterpolation.
							apply(actionTime / 0.7f) - 1;
					if(flipSide){
						angle = -angle;
					}
				} else{
					actionTime = 0.7f;
					pendingAction = 0;
				}
				currentSprite.setRotation(angle * 45);
				alpha = Interpolation.circleOut.apply(
						actionTime /
						0.7f);
				alpha = 1 - (Float.isNaN(alpha) ||
						alpha == Float.NaN ? 1 : alpha);
				glowSprite.setAlpha(alpha);
				float tint = 1 - alpha * 0.9f;
				currentSprite.setColor(
						1,
						tint,
						tint,
						currentSprite.getColor().a);
			break;
			}
		}
	}
	
	
	
	/**
	 * Clears glow, tint, rotation and any slide scale and returns the sign to baseHeight;
	 * pendingAction is left to the caller.
	 */
	private void resetVisuals(){
		glowSprite.setAlpha(0);
		peakAlpha = 0;
		currentSprite.setColor(1, 1, 1, 1);
		currentSprite.setRotation(0);
		currentSprite.setScale(1);
		setScale(baseHeight);
	}
	
	
	
	/**
	 * Runs when a retraction finishes. It swaps polarity and sign, applies the variant chosen
	 * earlier by chooseVariant, clears visuals and any action, and selects the matching effect.
	 */
	private void switchPolarity(){
		switch(polarity){
		case 0:
			polarity = 1;
			currentSprite = plusSprite;
		break;
		
		case 1:
			polarity = 0;
			currentSprite = minusSprite;
		break;
		}
		variant = nextVariant;
		applyVariantSprites();
		resetVisuals();
		pendingAction = 0;
		selectEffect();
	}
	
	
	
	/**
	 * Variants 0 to 3 each colour bar and shadow; other values leave the colours as they were. The
	 * shadow starts hidden until slide fades it in.
	 */
	private void applyVariantSprites(){
		switch(variant){
		case 0:
			poleSprite.setPackedColor(GameConstants.colorDeepPink);
			shadowSprite.setPackedColor(GameConstants.colorLightPink);
		break;
		case 1:
			poleSprite.setPackedColor(GameConstants.colorGreenBright);
			shadowSprite.setPackedColor(GameConstants.colorLightGreen);
		break;
		case 2:
			poleSprite.setPackedColor(GameConstants.colorBlueDeep);
			shadowSprite.setPackedColor(GameConstants.colorLightBlue);
		break;
		case 3:
			poleSprite.setPackedColor(GameConstants.colorGold);
			shadowSprite.setPackedColor(GameConstants.colorLightYellow);
		break;
		}
		shadowSprite.setAlpha(0);
	}
	
	
	
	/**
	 * Polarity 0, shown with the minus sign, uses plusEffect and polarity 1 uses minusEffect; the
	 * chosen effect starts transparent and slide raises it.
	 */
	private void selectEffect(){
		switch(polarity){
		case 0:
			activeEffect = plusEffect;
		break;
		case 1:
			activeEffect = minusEffect;
		break;
		}
		activeEffect.getEmitters().first().getTransparency().
				setHigh(0.f);
	}
	
	
	
	/**
	 * Effects advance by targetFrameTime every frame, stage 3 included, whereas slides and actions
	 * use frameTime.
	 */
	private void updateEffects(){
		minusEffect.update(GameConstants.targetFrameTime);
		plusEffect.update(GameConstants.targetFrameTime);
	}
	
	
	
	/**
	 * In stage 2 it starts action 1 or 2, first clearing a running one so their tints do not mix.
	 * In stage 4 it starts a retraction to hidden. Other stages ignore the call.
	 */
	void triggerAction(byte action){
		switch(GameFlow.getStage()){
		case 2:
			if(pendingAction != 0){
				resetVisuals();
			}
			actionTime = 0;
			peakAlpha = 0.5f;
			switch(action){
			case 1:
				glowSprite.setColor(1, 1, 1, peakAlpha);
			break;
			case 2:
				currentSprite.setColor(1, 0.1f, 0.1f, currentSprite.getColor().a);
				glowSprite.setColor(0, 0, 0, peakAlpha);
				flipSide = com.badlogic.gdx.math.MathUtils.randomBoolean();
			break;
			}
			pendingAction = action;
			break;
		
		case 4:
			if(phase == 3){
				// Mirroring progress keeps the pole at its current height, because 1 − exp5In(1 −
				// x) equals exp5Out(x): 0.2 s into the 0.6475 s extension becomes 0.4475 s.
				progress = duration - progress;
			}
			phase = 1;
		break;
		}
	}
	
	
	
	/**
	 * True when y is within half the pole height of the raised position.
	 */
	public boolean isNearBase(float y){
		if(Math.abs(y - baseY) <= 0.575f) return true;
		return false;
	}
	
	
	
	/**
	 * currentSprite is only set here and in switchPolarity, so reset has to run before update or
	 * draw. The south pole takes the opposite of northPole's polarity.
	 */
	public void reset(){
		if(north){
			polarity = com.badlogic.gdx.math.MathUtils.randomBoolean() ? (byte)1 : 0;
		} else{
			// Reads the north pole's polarity and, below, its variant, so the north pole must be
			// reset first.
			polarity = GameWorld.INSTANCE.northPole.polarity ==
					1 ?
					(byte)0 : (byte)1;
		}
		poleSprite.setAlpha(0);
		shadowSprite.setAlpha(0);
		selectEffect();
		minusEffect.getEmitters().first().getTransparency().
				setHigh(0);
		plusEffect.getEmitters().first().getTransparency().
				setHigh(0);
		minusEffect.start();
		plusEffect.start();
		switch(polarity){
		case 0:
			currentSprite = minusSprite;
		break;
		case 1:
			currentSprite = plusSprite;
		break;
		}
		// Starts hidden at tipY; phase 3 below then extends it over 0.6475 s.
		setHeight(tipY);
		resetVisuals();
		pendingAction = 0;
		// In the tutorial the variant avoids lane 0's variant. Outside it the south pole
		// avoids northPole's variant instead.
		if(Tutorial.finished){
			if(north){
				variant = (byte)com.badlogic.gdx.math.MathUtils.random(0, 3);
			} else{
				variant = (byte)GameConstants.randomIntExcluding(
						0, 3, GameWorld.INSTANCE.northPole.variant);
			}
		} else{
			variant = (byte)GameConstants.randomIntExcluding(
					0, 3, GameWorld.INSTANCE.lanes[0].target.element);
		}
		// nextVariant matches variant so that a switch before any chooseVariant call keeps the
		// colour.
		nextVariant = variant;
		applyVariantSprites();
		phase = 3;
		progress = 0;
		duration = 0.64750004f;
	}
	
	
	
	byte getPhase(){
		return phase;
	}
	
	
	
	/**
	 * Starts a retract-and-return over 0.185 s and decides the variant the pole shows when it
	 * comes back. It returns false and keeps the phase unless the pole is extending (3) or raised
	 * (4).
	 */
	boolean chooseVariant(){
		boolean accepted = true;
		float extension = duration;
		duration = 0.185f;
		switch(phase){
		case 3:
			// Mirrors progress against the extension's length so the retraction starts near the
			// current height: 0.05 s into 0.185 s becomes 0.135 s.
			progress = duration - progress * duration / extension;
			// falls through
		case 4:
			phase = 2;
			// Captures the glow's current alpha so the retraction fades it from there.
			peakAlpha = glowSprite.getColor().a;
			if(Tutorial.finished ||
					GameWorld.INSTANCE.lanes[0].target.polarity !=
					polarity){
				byte totalSwitches = 0;
				byte ownSlotInput = 0;
				// For polarity 0 the pole's own slot counts a press and other slots count a
				// release; polarity 1 swaps them. Other slots with such input become matching.
				for(byte i = 0; i < otherSlots.length; i++){
					otherSlots[i] = false;
					matchingSlots[i] = false;
					if(i == variant){
						switch(polarity){
						case 0:
							if(GameWorld.INSTANCE.pressed[i] !=
								0){
								ownSlotInput = 1;
							}
						break;
						case 1:
							if(GameWorld.INSTANCE.released[i] !=
								0){
								ownSlotInput = 1;
							}
						break;
						}
					} else{
						otherSlots[i] = true;
						switch(polarity){
						case 0:
							if(GameWorld.INSTANCE.released[i] !=
								0){
								matchingSlots[i] = true;
								totalSwitches++;
							}
						break;
						case 1:
							if(GameWorld.INSTANCE.pressed[i] !=
								0){
								matchingSlots[i] = true;
								totalSwitches++;
							}
						break;
						}
					}
				}
				// Picks in order: a matching slot when forced; any other slot when the own slot
				// had input; a matching slot with probability switchChance; otherwise any other
				// slot.
				if(forceFlip && totalSwitches > 0){
					nextVariant =
							(byte)GameConstants.pickRandomTrueIndex(
									matchingSlots);
				} else{
					if(ownSlotInput != 0){
						nextVariant =
								(byte)GameConstants.pickRandomTrueIndex(
										otherSlots);
					} else if(totalSwitches > 0){
						float r = com.badlogic.gdx.math.MathUtils.random();
						if(r <= switchChance){
							nextVariant =
									(byte)GameConstants.pickRandomTrueIndex(
											matchingSlots);
						} else{
							nextVariant =
									(byte)GameConstants.pickRandomTrueIndex(
											otherSlots);
						}
					} else{
						nextVariant =
								(byte)GameConstants.pickRandomTrueIndex(
										otherSlots);
					}
				}
			} else{
				// In the tutorial, when lane 0's target shares this polarity, the pole takes that
				// target's element as its variant, and element 10 gives a random one.
				if(GameWorld.INSTANCE.lanes[0].target.element ==
						10){
					nextVariant =
							(byte)com.badlogic.gdx.math.MathUtils.random(0, 3);
				} else{
					nextVariant =
						GameWorld.INSTANCE.lanes[0].target.element;
				}
			}
		break;
		default:
			accepted = false;
		}
		return accepted;
	}
	
	
	
	/**
	 * Reads the flags from the latest chooseVariant, so it must follow that call. A pick that
	 * followed input clears the forced flip and restarts the count.
	 */
	void resetFlipCounter(){
		if(matchingSlots[nextVariant]){
			forceFlip = false;
			flipCounter = 0;
		}
	}
	
	
	
	float getBaseY(){
		return baseY;
	}
	
	
	
	/**
	 * In stage 3 only the effects advance. Otherwise the action animation runs and the current
	 * phase's slide advances.
	 */
	public void update(){
		updateEffects();
		
		if(GameFlow.getStage() != 3){
			updateAction();
		} else{
			return;
		}
		
		switch(phase){
		case 1:
			// Retract, switch polarity and stay hidden.
			if(slide(false)){
				switchPolarity();
				phase = 0;
			}
		break;
		case 2:
			// Retract, switch polarity and extend again.
			if(slide(false)){
				switchPolarity();
				phase = 3;
			}
		break;
		case 3:
			// Extend until fully raised.
			if(slide(true)){
				phase = 4;
				if(north){
					// Only the north pole stops the lanes' tap hints, so they are stopped once
					// even though both poles finish extending.
					for(byte i = 0; i < GameWorld.INSTANCE.
							lanes.length; i++){
						GameWorld.INSTANCE.lanes[i].tapHint.
								stop(true);
					}
				}
			}
		break;
		}
	}
	
	
	
	/**
	 * Draws back to front: shadow, bar, glow, sign, then both effects.
	 */
	void draw(){
		if(phase == 0) return;
		shadowSprite.draw(GameScreen.instance.batch);
		poleSprite.draw(GameScreen.instance.batch);
		glowSprite.draw(GameScreen.instance.batch);
		currentSprite.draw(GameScreen.instance.batch);
		minusEffect.draw(GameScreen.instance.batch);
		plusEffect.draw(GameScreen.instance.batch);
	}
}
