/*
 * Holds UI state shared by the game's panels and the helpers they use: localized texts and RGB
 * colour triples as static fields, and routines that space buttons, labels and sprites evenly
 * across a span. Each layout routine makes two passes, first summing item sizes, then placing
 * items so the leftover space splits into equal gaps before, between and after them. initialize
 * assigns the texts, builds a framed message target and resets each screen singleton. The abstract
 * methods give every panel the same reset, input, state, update and draw contract.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.magnet.GameScreen;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;
import com.weltavex.polarity.text.Localization;

public abstract class GameUi 
{
	/**
	 * All shared texts here stay null until initialize assigns them.
	 */
	public static LocalText btnYes;
	public static LocalText btnNo;
	public static LocalText btnLater;
	public static LocalText buyNow;
	public static LocalText rateUs;
	public static LocalText locked;
	public static PanelFrame.FrameTarget frameTarget;
	public static LocalText score, time, timeLeft;
	public static LocalText 
		hiscoreCongrats, 
		hiscoreCongratsAlmost;
	public static LocalText btnOk, btnCancel;
	
	public abstract void reset();
	public abstract boolean isVisible();
	public abstract byte getState();
	public abstract String getLabel();
	
	public abstract void touchDown(float x, float y, byte pointer);
	public abstract void setState(byte state);
	public abstract void setAlpha(float alpha);
	public abstract void setCenterX(float x);
	
	public abstract void update();
	public abstract void onBack();	
	
	public abstract void touchUp(float x, float y, byte pointer);
	
	public abstract void draw();
	
	public static String getShareMessage() {
		return Localization.bundle.get("share_else");
	}
	
	/**
	 * Channels are in 0..1; all but colorSlate are written as 8-bit values over 255.
	 */
	public static final float[] 
	                  colorLime = { 100f / 255f, 255f / 255f, 40f / 255f }, 
	                  colorMint = { 140f / 255f, 255f / 255f, 140f / 255f }, 
	                  colorRose = { 255f / 255f, 50f / 255f, 130f / 255f }, 
	                  colorPink = { 255f / 255f, 110f / 255f, 200f / 255f }, 
	                  colorGold = { 255f / 255f, 220f / 255f, 0f / 255f },
	                  colorPeach = { 255f / 255f, 210f / 255f, 130f / 255f },
	                  colorAqua = { 20f / 255f, 230f / 255f, 255f / 255f },
	                  colorSky = { 150f / 255f, 240f / 255f, 255f / 255f },
	                  colorSlate = { 0.3f, 0.5f, 0.6f };
	
	/**
	 * Passes each button's centre x and currentX to setOffsetX; a null array does nothing.
	 * Example: left 0, right 10, two buttons 2 wide: widths sum to 4, gap (10-0-4)/3 = 2, centres
	 * at 0+0+2+1 = 3 and 3+1+2+1 = 7.
	 */
	public static void distributeButtons(float left, float currentX, float right, Array<MagnetBase> buttons)
	{
		if (buttons != null)
		{
			float prev = 0f;
			
			float n = 0;
			for (byte i = 0; i < buttons.size; i++)
			{
				n += buttons.get(i).getBoundsWidth();
			}
			
			float offset = (right - left - n) / (buttons.size + 1);
			
			for (byte i = 0; i < buttons.size; i++)
			{
				MagnetBase btn = buttons.get(i);
				// left always ends at the current centre: previous half width, then the gap, then
				// this half width.
				left += prev + offset + btn.getBoundsWidth()/2f;
				btn.setOffsetX(left, currentX);
				prev = btn.getBoundsWidth() / 2f;
			}
		}
	}
	
	/**
	 * Same spacing along the span from right to left using heights, placing from right downward; y
	 * goes unchanged to each setter. Any type other than Label or MagnetBase makes the first pass
	 * return before anything is placed. Example: right 10, left 0, one label 4 high: gap
	 * (10-0-4)/2 = 3, centre 10-(0+3+2) = 5.
	 */
	public static void distributeObjects(float right, float y, float left, Object ... objects)
	{
		if (objects != null)
		{
			float prev = 0f;
			
			float n = 0;
			for (byte i = 0; i < objects.length; i++)
			{
				Object obj = objects[i];
				if (obj instanceof Label)
				{
					Label label = (Label)obj;
					n += label.getHeight();
				}
				else if (obj instanceof MagnetBase)
				{
					MagnetBase btn = (MagnetBase)obj;
					n += btn.getHeight();
				}
				else return;
			}
			
			float offset = (right - left - n) / (float)(objects.length + 1);
			
			// place from the right edge towards the left
			for (byte i = 0; i < objects.length; i++)
			{
				Object obj = objects[i];
				if (obj instanceof Label)
				{
					Label label = (Label)obj;
					right -= prev + offset + label.getHeight()/2f;
					label.setOffset(right, y);
					prev = label.getHeight() / 2f;
				}
				else if (obj instanceof MagnetBase)
				{
					MagnetBase btn = (MagnetBase)obj;
					// The step uses the height, as the spacing was summed from heights.
					right -= prev + offset + btn.getHeight()/2f;
					btn.setOffsetY(right, y);
					prev = btn.getHeight() / 2f;
				}
				else return;
			}
		}
	}
	
	/**
	 * Stacks items downward from top, centring each on its computed y. An unsupported type ends
	 * the first pass before anything moves. Example: top 12, bottom 0, sprites 2 and 4 high: gap
	 * (12-6)/3 = 2, centres 12-(0+2+1) = 9 and 9-(1+2+2) = 4, leaving 2 units above, between and
	 * below.
	 */
	public static void stackObjects(float top, float bottom, Object ... objects)
	{
		if (objects != null)
		{
			float prev = 0f, dist = top - bottom, height = 0f;
			
			float n = 0;
			for (byte i = 0; i < objects.length; i++)
			{
				Object obj = objects[i];
				if (obj instanceof Label) height = ((Label)obj).getHeight();
				else if (obj instanceof MagnetBase) height = ((MagnetBase)obj).getHeight();
				else if (obj instanceof Sprite) height = ((Sprite)obj).getHeight();
				else return;
				
				n += height;
			}
			
			float offset = (dist - n) / (float)(objects.length + 1);
			for (byte i = 0; i < objects.length; i++)
			{
				Object draw = objects[i];
				if (draw instanceof Label)
				{
					height = ((Label)draw).getHeight();
					top -= prev + offset + height/2f;
					((Label)draw).setCenterY(top);
				}
				else if (draw instanceof MagnetBase)
				{
					height = ((MagnetBase)draw).getHeight();
					top -= prev + offset + height/2f;
					((MagnetBase)draw).setY(top);
					((MagnetBase)draw).setBoundsCenterY(top);
				}
				else if (draw instanceof Sprite)
				{
					height = ((Sprite)draw).getHeight();
					top -= prev + offset + height/2f;
					((Sprite)draw).setCenterY(top);
				}
				else return;
				
				prev = height / 2f;
			}
		}
	}
	
	/**
	 * Assigns every static text and frameTarget, so it must run before they are read.
	 */
	public static void initialize()
	{
		score = new LocalText("score");
		time = new LocalText("time");
		timeLeft = new LocalText("time_left");
		hiscoreCongrats = new LocalText("hiscore_congrats");
		hiscoreCongratsAlmost = new LocalText("hiscore_congrats_almost");
		btnOk = new LocalText("btn_ok");
		btnCancel = new LocalText("btn_cancel");
		btnYes = new LocalText("btn_yes");
		btnNo = new LocalText("btn_no");
		btnLater = new LocalText("btn_later");
		rateUs = new LocalText("rate_us");
		buyNow = new LocalText("buy_now");
		locked = new LocalText("locked");
		
		final Label oopsLabel = new Label(new LocalText("bkey_msg_oops"), "", Label.generalFont, 1);
		oopsLabel.setDensityScaled(0.35f, true);
		oopsLabel.setCenterX(GameConstants.halfWidth);
		// Its -1 from getMinOpenY and getDuration lets PanelFrame.show keep its computed open
		// height and fall back to a 1.4 s hold; the label's y comes from setBottom.
		frameTarget = new PanelFrame.FrameTarget()
		{
			private Label label;
			{
				label = oopsLabel;
			}

			@Override
			public float getWidth() {
				return label.getWidth();
			}

			@Override
			public void setBottom(float y) {
				label.setY(y);
			}

			@Override
			public float getHeight() {
				return label.getHeight();
			}

			@Override
			public void setAlpha(float alpha) {
				label.setAlpha(alpha);
			}

			@Override
			public float getMinOpenY() {
				return -1f;
			}

			@Override
			public float getDuration() {
				return -1f;
			}

			@Override
			public void draw() {
				label.draw();
			}

			@Override
			public void onShowStart() {
			}

			@Override
			public void onShowEnd() {
			}

			@Override
			public void onHideEnd() {
			}
		};
		
		TitleAnimation.init();
		MainMenuPanel.instance.reset();
		ServicesScreen.INSTANCE.reset();
		SettingsScreen.INSTANCE.reset();
		PlayState.instance.reset();
		ResultScreen.instance.reset();
		GameScreen.instance.reset();
	}
}
