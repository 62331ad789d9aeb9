/*
 * Captures the last rendered frame, flashes the screen, shrinks and tilts the captured image, then
 * writes it as a PNG to external storage and passes the file and a message to the share service.
 * All state is static: start begins a cycle, update advances it by a fixed frame step, draw
 * renders the current phase and cancel drops it. If capture is skipped, start reports a null file
 * at once. disposeAssets clears the previous cycle's pixmap, texture and storage folder.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.StateSprite;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

import java.io.File;

public abstract class ScreenshotOverlay 
{
	private static Sprite backdrop;
	private static Sprite snapshotImage;
	private static Pixmap snapshot;
	private static Texture snapshotTexture;
	private static StateSprite flash;
	
	// -1 idle, 1 flash, 4 shrinking snapshot
	private static byte phase;
	/**
	 * Final tilt in degrees, 3 to 5 with a random sign.
	 */
	private static float shakeSpeed;
	private static float phaseTime;
	/**
	 * Reset only in init, so file names keep rising within a run while each start deletes the
	 * older files.
	 */
	private static int shotCount;
	private static String pendingMessage;
	private static Label messageLabel;
	
	public abstract void onScreenshotReady(File file, String message);
	
	public static void init()
	{
		flash = new StateSprite(SoundManager.menuAtlas.findRegion("8by8white"));
		flash.setSize(GameConstants.screenWidth, 15.0f);
		flash.setPosition(0.0f, 0.0f);
		flash.setAlpha(0.0f);
		
		backdrop = SoundManager.menuAtlas.createSprite("8by8white");
		backdrop.setSize(GameConstants.screenWidth, 15.0f);
		backdrop.setPosition(0.0f, 0.0f);
		// A pivot at 70% of the height, shared with the snapshot sprite, makes both scale and turn
		// about the same point.
		backdrop.setOrigin(backdrop.getWidth() * 0.5f, backdrop.getHeight() * 0.7f);
		
		phase = -1;
		
		messageLabel = new Label(new LocalText("one_moment"), null, Label.generalFont, 1);
		messageLabel.setDensityScaled(0.6f, true);
		messageLabel.setColor(1f, 1f, 0.3f, 1f);
		messageLabel.setPosition(GameConstants.halfWidth, 2.25f);
		
		shotCount = 0;
		disposeAssets();
	}
	
	static void start(String message)
	{
		// A null message does nothing. Capture needs the preloader check to pass and the game to
		// be unpaused; otherwise the share service gets a null file right away.
		if (message != null)
		{
			pendingMessage = message;
			disposeAssets(); //ensure that any files leftover from a previous cycle are all gone
			if (GameScreen.instance.preloader.matches(1503750927) && !GameScreen.instance.paused)
			{
				int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
				
				//get the screen pixels as they were in the last rendered frame
				byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
				
				//prepare a pixmap to hold the pixels
				snapshot = new Pixmap(w, h, Pixmap.Format.RGBA8888);
				// The pixel array has four bytes per pixel, matching the RGBA8888 buffer, so one
				// copy fills it.
				BufferUtils.copy(pixels, 0, snapshot.getPixels(), pixels.length);
				
				//create a Sprite with the updated pixmap
				snapshotTexture = new Texture(snapshot);
				snapshotImage = new Sprite(snapshotTexture);
				
				snapshotImage.setSize(GameConstants.screenWidth, 15.0f);
				snapshotImage.setPosition(0.0f, 0.0f);
				snapshotImage.setOrigin(snapshotImage.getWidth() * 0.5f, snapshotImage.getHeight() * 0.7f);
				
				// The backdrop stays 5% larger than the snapshot, showing as a border behind it.
				backdrop.setScale(1.05f);
				backdrop.setRotation(0f);
				
				flash.setAlpha(0f);
				flash.timer = 0f;
				flash.state = 1;
				shakeSpeed = MathUtils.random(3f, 5f);
				if (MathUtils.randomBoolean()) shakeSpeed = -shakeSpeed;
				
				messageLabel.setScale(0f);
				SoundManager.screenshot.play(0);
				phase = 1;
			}
			else
			{
				GameScreen.instance.shareService.onScreenshotReady(null, pendingMessage);
				phase = -1;
			}
		}
	}
	
	public static void update()
	{
		switch (phase)
		{
		// The flash fades in to half alpha over 0.1 s, out over 0.35 s, then phase 4 starts.
		case 1:
			flash.timer += GameConstants.targetFrameTime;
			switch (flash.state)
			{
			case 1:
			{
				float scale = 1f;
				if (flash.timer >= 0.1f) 
				{
					flash.state = 4;
					flash.timer = 0f;
				}
				else
				{
					scale = Interpolation.linear.apply(flash.timer/0.1f);
				}
				
				flash.setAlpha(scale * 0.5f);
				break;
			}
				
			case 4:
			{
				float scale;
				if (flash.timer >= 0.35f) 
				{
					flash.state = -1;
					phase = 4;
					phaseTime = 0f;
					scale = 0f;
				}
				else
				{
					scale = 1f - Interpolation.linear.apply(flash.timer/0.35f);
				}
				
				flash.setAlpha(scale * 0.5f);
				break;
			}
			}
			
			break;
			
		// Example: at phaseTime 0.25, circleOut(0.5) is about 0.866, so the snapshot scale is 1 -
		// 0.866 * 0.4 ≈ 0.65; it ends at 0.6.
		case 4:
			phaseTime += GameConstants.targetFrameTime;
			if (phaseTime >= 0.5f) 
			{
				GameScreen.instance.shareService.onScreenshotReady(captureScreenshot(), pendingMessage);
				phase = -1;
			}
			else 
			{
				float alpha = Interpolation.circleOut.apply(phaseTime/0.5f);
				if (Float.isNaN(alpha) || alpha == Float.NaN) alpha = 1f;
				snapshotImage.setScale(1f - alpha * 0.4f);
				backdrop.setScale(snapshotImage.getScaleX() * 1.05f);
				snapshotImage.setRotation(alpha * shakeSpeed);
				backdrop.setRotation(alpha * shakeSpeed);
				messageLabel.setScale(alpha);
			}
			
			break;
		}
	}
	
	public static void draw()
	{
		switch (phase)
		{
		case 1:
			flash.draw(GameScreen.instance.batch);
			break;
			
		case 4:
			backdrop.draw(GameScreen.instance.batch);
			snapshotImage.draw(GameScreen.instance.batch);
			messageLabel.draw();
			break;
		}
	}
	
	/**
	 * Only stops updating and drawing: assets stay until the next disposeAssets and the share
	 * service is not called.
	 */
	public static void cancel()
	{
		phase = -1;
	}
	
	/**
	 * Each step is guarded so one failure does not stop the rest.
	 */
	public static void disposeAssets() {
		FileHandle folder = null;
		try
		{
			folder = Gdx.files.external("com.weltavex.polarity/");
		}
		catch (Exception ex)
		{
			//ignored, the folder may not exist
		}
		
		try
		{
			if (folder != null) folder.deleteDirectory();
		}
		catch (Exception ex)
		{
			//not critical, continue
		}
		
		if (snapshot != null) 
		{
			try
			{
				snapshot.dispose();
			}
			catch (Exception ex)
			{
				//not critical, continue
			}
			
			snapshot = null;
		}
		
		if (snapshotTexture != null)
		{
			try
			{
				snapshotTexture.dispose();
			}
			catch (Exception ex)
			{
				//not critical, continue
			}
			
			snapshotTexture = null;
		}
		
		snapshotImage = null;
	}
	
	/**
	 * Reads the snapshot pixmap, so it must run before disposeAssets; any write error gives null.
	 */
	private static File captureScreenshot()
	{
		File retVal = null;
		try
		{
			final String path = "com.weltavex.polarity/screenshot" + (++shotCount) + ".png";
			final FileHandle f = Gdx.files.external(path);
			PixmapIO.writePNG(f, snapshot);
			retVal = f.file();
		}
		catch (Exception ex)
		{
			//not critical, a null file is passed on
		}
		
		return retVal;
	}
}
