/*
 * Shows four columns of eleven magnet entries, each scrolling up and down inside a clipped strip
 * between minY and maxY, where the row nearest centerY is the column's selection and every entry
 * still in mode 0 shows its price label and a buy button. A touch goes through three methods:
 * touchDown binds a pointer to one column through pendingTouch, drag puts that column into
 * dragging and offsets its rows by the pointer's deltaY, and touchUp hands the pointer's vertical
 * velocity to spinColumn. Each frame, update moves the columns: a swipe decays until it is slow,
 * then a snap carries the target row onto centerY and the column rests. reset must run first
 * because it builds every array, sprite and listener; setState then loads selections from
 * GameWorld and fades the panel. Selections of mode 1 magnets are saved through GamePrefs when a
 * snap starts and on state changes.
 */
package com.weltavex.polarity.magnet;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ByteArray;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.effects.GamePrefs;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.effects.TransitionManager;
import com.weltavex.polarity.game.GameWorld;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.element.effect.ElementState;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class MagnetMenu extends MenuPanel
{
	/**
	 * The one shared instance, also selected by the indicator button built in createIndicator.
	 */
	public static MagnetMenu INSTANCE=new MagnetMenu();
	
	private Label titleLabel;
	/**
	 * -1 until setState is called; 0 and 1 reload selections and hide the panel, and 2 shows it
	 * and is the only state in which touches and drags are handled.
	 */
	private byte state;
	private Sprite gradientSprite;
	/**
	 * Vertical bounds of the scroll strip, with centerY midway between them; a column rests when
	 * one row's centre lies on centerY.
	 */
	private float minY,maxY,centerY;
	private int clipHandle;
	/**
	 * Indexed [column][row]; row 0 sits highest and each later row sits cellSpacing below the one
	 * before.
	 */
	private ElementState.Phase[][] magnets;
	private MagnetSprite[][] buttons;
	private Label[][] labels;
	private float cellSize,cellSpacing,buttonSize;
	private float originX,originY;
	private float labelOffsetX,buttonOffsetX;
	
	//per column: 2 resting, 3 swiping, 5 snapping, 10 dragging
	private byte[] columnStates;
	/**
	 * Pointer index that owns each column since touchDown, or -1 when none; touchUp and drag act
	 * only on columns whose entry matches their pointer.
	 */
	private byte[] pendingTouch;
	/**
	 * Row nearest centerY in each column, or the row a snap is moving onto.
	 */
	private int[] selectedIndex;
	/**
	 * swipeRemaining drops by targetFrameTime every frame, so swipeDuration is a duration rather
	 * than a length.
	 */
	private float[] swipeDuration,swipeRemaining,swipeVelocity;
	/**
	 * Snap velocity per time unit, positive moving rows up and negative moving them down; being
	 * static, it is one value for all columns, set by whichever column last starts a snap.
	 */
	private static float snapSpeed;
	/**
	 * Holds 0 to 3 after reset; setState shuffles it and passes each column a different value.
	 */
	private ByteArray shuffledElementTypes;
	private Array<MagnetBase> columnButtons;
	
	/**
	 * -1 means no page index.
	 */
	private int pageIndex;
	
	private Sprite topShadow,bottomShadow,mirroredShadow;
	
	/**
	 * The x last passed to setCenterX, returned by getScrollPosition.
	 */
	private float scrollPosition;
	
	/**
	 * The constructor leaves every field empty; reset builds them.
	 */
	private MagnetMenu() {
		
	}
	
	//helper method
	private void layoutColumn(float y,byte col) {
		// Puts the selected row at y, then steps outward, earlier rows cellSpacing higher each and
		// later rows cellSpacing lower. With selectedIndex 3, y 0 and spacing 1.53, row 2 goes to
		// 1.53, row 0 to 4.59 and row 4 to -1.53.
		magnets[col][selectedIndex[col]].setY(y);
		buttons[col][selectedIndex[col]].setY(y);
		buttons[col][selectedIndex[col]].setBoundsCenterY(y);
		labels[col][selectedIndex[col]].setCenterY(y);
		
		float curY=y;
		for(int row=selectedIndex[col]-1;row>=0;row--) {
			curY+=cellSpacing;
			magnets[col][row].setY(curY);
			buttons[col][row].setY(curY);
			buttons[col][row].setBoundsCenterY(curY);
			labels[col][row].setCenterY(curY);
		}
		curY=y;
		for(int row=selectedIndex[col]+1;row<magnets[col].length;row++) {
			curY-=cellSpacing;
			magnets[col][row].setY(curY);
			buttons[col][row].setY(curY);
			buttons[col][row].setBoundsCenterY(curY);
			labels[col][row].setCenterY(curY);
		}
	}
	
	//helper method
	//return whether or not column has scrolled too far and was clamped to the centerY value
	private boolean scrollColumn(float y,byte col,boolean findNearest) {
		// Clamping stops the last row from rising above centerY and the first row from sinking
		// below it, so the column never scrolls past its ends. Example: centerY 0, last row centre
		// -2 and y 3 give last+y 1, so y becomes 2. Buttons and labels then follow each magnet's
		// new centre.
		float first=magnets[col][0].getCenterY();
		float last=magnets[col][magnets[col].length-1].getCenterY();
		
		boolean clamped=false;
		if(y>=0) {
			if(last+y>centerY) {
				clamped=true;
				y=centerY-last;
			}
		}
		else {
			if(first+y<centerY) {
				clamped=true;
				y=centerY-first;
			}
		}
		for(int row=0;row<magnets[col].length;row++) {
			magnets[col][row].offset(y);
			float modY=magnets[col][row].getCenterY();
			buttons[col][row].setY(modY);
			buttons[col][row].setBoundsCenterY(modY);
			labels[col][row].setCenterY(modY);
		}
		// update passes false while snapping, which keeps selectedIndex on the row being snapped
		// onto.
		if(findNearest) {
			findNearestIndex(col);
			columnButtons.get(col).notifyChanged();
		}
		return clamped;
	}
	
	//another helper method
	private void spinColumn(float velocity,byte col) {
		// An offset of 0 only refreshes selectedIndex and the column button before the swipe or
		// snap starts.
		scrollColumn(0f,col,true);
		if(Math.abs(velocity)>.1f) {
			swipeVelocity[col]=velocity;
			// A swipe lasts half its speed in time units: velocity 4 gives swipeDuration 2,
			// counted down in update.
			swipeDuration[col]=Math.abs(velocity)*.5f;
			swipeRemaining[col]=swipeDuration[col];
			columnStates[col]=3;
		}
		else {
			// The snap step is .1 per frame. It goes down when the selected row is at or above
			// centerY and up otherwise, so the row moves toward the centre.
			snapSpeed=.1f/GameConstants.targetFrameTime;
			if(magnets[col][selectedIndex[col]].getCenterY()>=centerY)
				snapSpeed*=-1f;
			notifySelections();
			columnStates[col]=5;
		}
	}
	
	/**
	 * Scans rows from the top and stops once the distance to centerY grows, since evenly spaced
	 * rows get closer and then farther. With centres 3, 1.47, -.06, -1.59 and centerY 0 it keeps
	 * row 2 and breaks at row 3; on a tie the earlier row stays.
	 */
	private void findNearestIndex(byte col) {
		int index=0;
		float closest=1000000f;
		
		for(int row=0;row<magnets[col].length;row++) {
			float dist=Math.abs(magnets[col][row].getCenterY()-centerY);
			if(dist<closest) {
				closest=dist;
				index=row;
			}
			else break;
		}
		
		selectedIndex[col]=index;
	}
	
	/**
	 * Saves each column's selected row through GamePrefs, but only where that magnet is in mode 1.
	 * Any exception is caught inside the loop, so later columns are still tried.
	 */
	private void notifySelections() {
		for(byte col=0;col<selectedIndex.length;col++) {
			if(selectedIndex[col]>=0) {
				try {
					if(magnets[col][selectedIndex[col]].getMode()==1)
						GamePrefs.saveSlotAssignment(col,selectedIndex[col]);
				}
				catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Builds the panel: strip bounds and clip region, sizes, four columns of eleven magnets with
	 * price labels and buy buttons, one column-wide button per column, shadows and gradient. It
	 * must run before setState, update or draw, since all of them read these arrays.
	 */
	@Override
	public void reset() {
		float labelScale=.43f*GameConstants.aspectScale;
		titleLabel=new Label(new LocalText("m_styles"),"",Label.generalFont,8);
		titleLabel.setDensityScaled(labelScale,false);
		titleLabel.setColor(GameConstants.colorGrayArray[0],GameConstants.colorGrayArray[1],GameConstants.colorGrayArray[2]);
		titleLabel.setX(GameScreen.instance.gap);
		titleLabel.setCenterY(GameScreen.instance.titleCenterY);
		
		pageIndex=-1;
		minY=MainMenuPanel.instance.centerY;
		maxY=GameScreen.instance.controlsCenterY;
		centerY=(minY+maxY)*.5f;
		
		float height=maxY-minY;
		// Scissor region covering the full width of the strip; draw pushes it so rows scrolled
		// beyond minY or maxY are cut off.
		clipHandle=ClipStack.addScissorRegion(0f,minY,GameConstants.screenWidth,height);
		// Every size derives from cellSize. With aspectScale 1 it is .51, giving buttons 1.785
		// wide, rows 1.53 apart and label and button offsets of .306 and -.375.
		cellSize=.51f*GameConstants.aspectScale;
		buttonSize=3.5f*cellSize;
		cellSpacing=3f*cellSize;
		float buttonScale=2.1f*cellSize;
		float labelOffset=cellSize*2f;
		buttonOffsetX=-(.35f*buttonScale);
		labelOffsetX=.3f*(labelOffset);
		
		magnets=new ElementState.Phase[4][];
		labels=new Label[magnets.length][];
		buttons=new MagnetSprite[magnets.length][];
		columnButtons=new Array<MagnetBase>(false,magnets.length);
		shuffledElementTypes=new ByteArray(false,4);
		selectedIndex=new int[magnets.length];
		columnStates=new byte[magnets.length];
		pendingTouch=new byte[magnets.length];
		swipeVelocity=new float[magnets.length];
		swipeRemaining=new float[magnets.length];
		swipeDuration=new float[magnets.length];
		
		for(byte col=0;col<magnets.length;col++) {
			shuffledElementTypes.add(col);
			selectedIndex[col]=0;
			magnets[col]=new ElementState.Phase[11];
			labels[col]=new Label[magnets[col].length];
			buttons[col]=new MagnetSprite[magnets[col].length];
			for(int row=0;row<magnets[col].length;row++) {
				// Each magnet comes from ElementState.states, indexed by column and then row.
				magnets[col][row]=ElementState.states.get(col).get(row).getPhase(col);
				magnets[col][row].setScale(cellSize);
				// The label text is the magnet's price.
				labels[col][row]=new Label(null,""+magnets[col][row].getPrice(),Label.generalFont,8);
				labels[col][row].setDensityScaled(labelOffset*.4f,false);
				
				final int rowIndex=row;
				final byte columnIndex=col;
				
				buttons[col][row]=new MagnetSprite(SoundManager.ingameAtlas1.createSprite("magneto"),new MagnetBase.Listener() {
					@Override
					public void onChanged() {
						// Mode 0 puts the row button in state 2 and mode 1 in state -1; draw shows
						// the button only in mode 0.
						switch(magnets[columnIndex][rowIndex].getMode()) {
							case 0:buttons[columnIndex][rowIndex].setState((byte)2,false);break;
							case 1:buttons[columnIndex][rowIndex].setState((byte)-1,false);break;
						}
					}
					
					@Override
					public void onRelease() {
						// An unlocked magnet switches to mode 1 at once. Otherwise it is paid for
						// through MagnetSystem.addCoins with its negative frame count, and
						// nothing changes if that returns false.
						if(ElementState.states.get(0).get(rowIndex).unlocked[columnIndex]) {
							magnets[columnIndex][rowIndex].setMode((byte)1);
							// Every column button is refreshed, since each one's look depends on
							// its selected row's mode.
							for(int x=0;x<columnButtons.size;x++)
								columnButtons.get(x).notifyChanged();
						}
						else {
							if(MagnetSystem.addCoins(-magnets[columnIndex][rowIndex].getPrice())) {
								GamePrefs.resetSlot(magnets[columnIndex][rowIndex].getIndex(),columnIndex);
								//check for currently selected magnet of column and save selection
								if(rowIndex==selectedIndex[columnIndex])
									GamePrefs.saveSlotAssignment(columnIndex,rowIndex);
								// The mode changes to 1 only in swap, partway through the
								// transition started at the magnet's centre; the row and column
								// buttons refresh after it.
								TransitionManager.startTransition(magnets[columnIndex][rowIndex].getCenterX(),magnets[columnIndex][rowIndex].getCenterY(),
										new TransitionManager.Callback() {
											@Override
											public void start() {
												
											}
											@Override
											public void swap() {
												magnets[columnIndex][rowIndex].setMode((byte)1);
												buttons[columnIndex][rowIndex].notifyChanged();
												columnButtons.get(columnIndex).notifyChanged();
											}
											@Override
											public void finish() {
												
											}
									
								});
							}
						}
					}
					
					@Override
					public boolean canActivate() {
						// Row buttons never activate; purchases happen in onRelease.
						return false;
					}
				});
				buttons[col][row].setVisualSize(2.1f*cellSize,2.1f*cellSize);
				buttons[col][row].setSize(buttonSize,cellSize*2f);
				buttons[col][row].setTinted(false);
			}
			final byte columnIndex=col;
			final MagnetSprite magnetButton=new MagnetSprite(SoundManager.menuAtlas.createSprite("btnstroke1"),null);
			magnetButton.setListener(new MagnetBase.Listener() {
				@Override
				public void onChanged() {
					// Reflects the selected row: state 0 for mode 0, state 2 for mode 1.
					switch(magnets[columnIndex][selectedIndex[columnIndex]].getMode()) {
						case 0:magnetButton.setState((byte)0,false);break;
						case 1:magnetButton.setState((byte)2,false);break;
					}
				}
				
				@Override
				public void onRelease() {
					
				}
				
				@Override
				public boolean canActivate() {
					// Pressing the column button puts the column into dragging, which drag
					// and touchUp then act on.
					columnStates[columnIndex]=10;
					onChanged();
					return true;
				}
			});
			
			magnetButton.setVisualSize(buttonSize,buttonSize);
			magnetButton.setX(originX);
			magnetButton.setSpriteX(originX);
			magnetButton.setSpriteY(originY);
			magnetButton.setFlipRange(4f,5f);
			magnetButton.setY(centerY);
			magnetButton.setSoundEnabled(false);
			// The touch area is buttonSize wide and spans the full strip from minY, so a touch
			// anywhere in the column can reach this button and start a drag.
			magnetButton.setSize(buttonSize,maxY-minY);
			magnetButton.setBoundsY(minY);
			columnButtons.add(magnetButton);
			// Each column starts resting, with no owning pointer.
			columnStates[col]=2;
			pendingTouch[col]=-1;
		}
		float panelCenterX=GameConstants.halfWidth;
		float endingX=GameConstants.screenWidth;
		distributeButtons(0f,panelCenterX,endingX,columnButtons);
		
		topShadow=SoundManager.ingameAtlas1.createSprite("eshadow3");
		// Shadows are .3 wide and as tall as the strip; the other two are copies of this one,
		// placed by setCenterX.
		topShadow.setSize(.3f*GameConstants.aspectScale,height);
		topShadow.setCenterY(centerY);
		bottomShadow=new Sprite(topShadow);
		mirroredShadow=new Sprite(topShadow);
		gradientSprite=SoundManager.menuAtlas.createSprite("gradient1");
		gradientSprite.setSize(GameConstants.screenWidth,height);
		gradientSprite.setPosition(0f,minY);
		gradientSprite.setPackedColor(GameConstants.colorBlack);
		// -1 keeps update() and draw() idle until setState is called.
		state=-1;
	}

	/**
	 * Cases 0 and -1 reset every column from lane 0's element indices, replay the magnets and hide
	 * the panel. Case 1 does the same only when coming from -1 or 0, and otherwise just refreshes
	 * the buttons; case 2 shows the panel. Every branch resets the touch handler and clears
	 * inputConsumed, and 0, -1 and 1 call notifySelections first, so current choices are saved
	 * before selectedIndex is overwritten.
	 */
	@Override
	public void setState(byte newState) {
		switch(newState) {
			case -1:
			case 0:
				notifySelections();
				shuffledElementTypes.shuffle();
				for(byte col=0;col<magnets.length;col++) {
					selectedIndex[col]=GameWorld.INSTANCE.lanes[0].elementStates[col].elementIndex;
					for(int row=0;row<magnets[col].length;row++)
						magnets[col][row].play(shuffledElementTypes.get(col));
					columnStates[col]=2;
					pendingTouch[col]=-1;
					columnButtons.get(col).notifyChanged();
					for(int row=0;row<buttons[col].length;row++)
						buttons[col][row].notifyChanged();
				}
				setCenterX(GameConstants.halfWidth);
				layoutAll(centerY);
				setAlpha(0f);
				PlayfieldTouchHandler.instance.init();
				GameScreen.instance.inputConsumed=false;
			break;
			case 1:
				notifySelections();
				if(state!=-1&&state!=0) {
					for(byte col=0;col<magnets.length;col++) {
						columnButtons.get(col).notifyChanged();
						for(int row=0;row<buttons[col].length;row++)
							buttons[col][row].notifyChanged();
					}
				}
				else {
					shuffledElementTypes.shuffle();
					for(byte col=0;col<magnets.length;col++) {
						selectedIndex[col]=GameWorld.INSTANCE.lanes[0].elementStates[col].elementIndex;
						for(int row=0;row<magnets[col].length;row++)
							magnets[col][row].play(shuffledElementTypes.get(col));
						columnStates[col]=2;
						pendingTouch[col]=-1;
						columnButtons.get(col).notifyChanged();
						for(int row=0;row<buttons[col].length;row++)
							buttons[col][row].notifyChanged();
					}
					setCenterX(GameConstants.halfWidth);
					layoutAll(centerY);
					setAlpha(0f);
				}
				PlayfieldTouchHandler.instance.init();
				GameScreen.instance.inputConsumed=false;
			break;
			case 2:
				setAlpha(1f);
				PlayfieldTouchHandler.instance.init();
				GameScreen.instance.inputConsumed=false;
			break;
		}
		state=newState;
	}

	/**
	 * Runs only after setState. Swiping columns scroll by a decaying speed until it falls to .1,
	 * and snapping columns step .1 per frame until the target row reaches centerY; all parts are
	 * then updated whatever the column state.
	 */
	@Override
	public void update() {
		if(state!=-1) {
			for(byte col=0;col<magnets.length;col++) {
				switch(columnStates[col]) {
					case 3:
						swipeRemaining[col]-=GameConstants.targetFrameTime;
						if(swipeRemaining[col]<0)
							swipeRemaining[col]=0f;
						// swipeDuration is always above .05 here, because only spinColumn starts a
						// swipe and only above velocity .1. The ratio therefore falls from 1 to 0
						// without dividing by zero.
						float percentSwiped=swipeRemaining[col]/swipeDuration[col];
						// exp5In gives 1 before any of the swipe has elapsed and falls steeply
						// toward 0, so speed starts at swipeVelocity and decays; it is added to
						// the rows as a per-frame offset.
						float speed=Interpolation.exp5In.apply(percentSwiped)*swipeVelocity[col];
						float snapThreshold=.1f;
						// Once slow, the swipe turns into a snap in the same direction, moving .1
						// this frame.
						if(Math.abs(speed)<=snapThreshold) {
							snapSpeed=snapThreshold/GameConstants.targetFrameTime;
							//snap in the direction of the swipe
							if(swipeVelocity[col]>=0) {
								speed=snapThreshold;
							}
							else {
								snapSpeed*=-1f;
								speed=-snapThreshold;
							}
							notifySelections();
							columnStates[col]=5;
						}
						boolean scrollClamped=scrollColumn(speed,col,true);
						// Reaching the first or last row ends the motion at once, with state 2.
						if(scrollClamped)
							columnStates[col]=2;
						else {
							// On the frame the snap begins, if the selected row has already passed
							// centerY in the snap's direction, the row following behind it becomes
							// the target, clamped to the column's ends.
							if(columnStates[col]==5) {
								float y=magnets[col][selectedIndex[col]].getCenterY();
								//find if return to center
								if(snapSpeed>=0) {//returning to center from bottom up
									if(y>=centerY) {
										selectedIndex[col]++;
										if(selectedIndex[col]>=magnets[col].length)
											selectedIndex[col]=magnets[col].length-1;
										columnButtons.get(col).notifyChanged();
									}
								}
								else {//returning to center from top down
									if(y<centerY) {
										selectedIndex[col]--;
										if(selectedIndex[col]<0)
											selectedIndex[col]=0;
										columnButtons.get(col).notifyChanged();
									}
								}
							}
						}
					break;
					case 5:
						// newY is where the target row would be after this frame's step; once it
						// would reach or pass centerY, the column is laid out exactly on centerY
						// instead. Example: a target at -.25 with step .1 moves to -.15 and then
						// -.05, and the next newY of .05 lands it on 0.
						float newY=magnets[col][selectedIndex[col]].getCenterY()+snapSpeed*GameConstants.targetFrameTime;
						if(snapSpeed>=0) {//returning to center from bottom up
							//find if return to center
							if(newY>=centerY) {
								layoutColumn(centerY,col);
								columnStates[col]=2;
							}
							else {
								// findNearest is false, so selectedIndex stays on the target row.
								if(scrollColumn(snapSpeed*GameConstants.targetFrameTime,col,false))
									columnStates[col]=2;
							}
						}
						else {//returning to center from top down
							if(newY<centerY) {
								layoutColumn(centerY,col);
								columnStates[col]=2;
							}
							else {
								if(scrollColumn(snapSpeed*GameConstants.targetFrameTime,col,false))
									columnStates[col]=2;
							}
						}
					break;
				}
				columnButtons.get(col).update();
				for(int row=0;row<magnets[col].length;row++) {
					magnets[col][row].updateAll();
					buttons[col][row].update();
				}
			}
		}
	}

	/**
	 * Acts only in state 2 and inside the strip. The pointer is bound to the first column whose
	 * button accepts it: moving columns offer only their column button, resting ones offer row
	 * buttons before the column button, and dragging columns take nothing. inputConsumed is true
	 * while any column is moving or when a moving column takes the touch.
	 */
	@Override
	public void touchDown(float x, float y, byte pointerIndex) {
		if(state==2) {
			if(y<minY||y>maxY)
				return;
			boolean anyMoving=false;
			for(byte col=0;col<magnets.length;col++) {
				if(columnStates[col]!=2) {
					anyMoving=true;
					break;
				}
			}
			GameScreen.instance.inputConsumed=anyMoving;
			for(byte col=0;col<magnets.length;col++) {
				// selectedIndex is refreshed first because the column button's listeners read it.
				findNearestIndex(col);
				switch(columnStates[col]) {
					case 3:
					case 5:
						if(columnButtons.get(col).touchDown(x,y,pointerIndex)) {
							pendingTouch[col]=pointerIndex;
							GameScreen.instance.inputConsumed=true;
							return;
						}
					break;
					case 2:
						for(int row=0;row<buttons[col].length;row++) {
							if(buttons[col][row].touchDown(x,y,pointerIndex)) {
								pendingTouch[col]=pointerIndex;
								return;
							}
						}
						if(columnButtons.get(col).touchDown(x,y,pointerIndex)) {
							pendingTouch[col]=pointerIndex;
							return;
						}
					break;
				}
			}
			// Reached only when no button took the touch.
			GameScreen.instance.inputConsumed=anyMoving;
		}
	}

	/**
	 * Releases the columns owned by this pointer. A dragging column gets the pointer's vertical
	 * velocity, which spinColumn turns into a swipe or a snap; otherwise the release goes to the
	 * first row button that takes it, or else to the column button. inputConsumed is set while
	 * another column is still being dragged.
	 */
	@Override
	public void touchUp(float x, float y, byte pointerIndex) {
		if(state==2) {
			for(byte col=0;col<magnets.length;col++) {
				if(pointerIndex==pendingTouch[col]) {
					findNearestIndex(col);
					switch(columnStates[col]) {
						case 2:
						case 3:
						case 5:
							boolean buttonUp=false;
							for(int row=0;row<buttons[col].length;row++) {
								if(buttons[col][row].touchUp(x,y,pointerIndex)) {
									buttonUp=true;
									break;
								}
							}
							if(buttonUp)
								break;
							columnButtons.get(col).touchUp(x,y,pointerIndex);
						break;
						case 10:
							spinColumn(InputManager.instance.pointers.get(pointerIndex).velocityY,col);
						break;
					}
					pendingTouch[col]=-1;
				}
			}
			for(byte col=0;col<magnets.length;col++) {
				if(columnStates[col]==10) {
					GameScreen.instance.inputConsumed=true;
					return;
				}
			}
		}
	}

	@Override
	public void onBack() {
		
	}

	@Override
	public byte getState() {
		return state;
	}
	
	/**
	 * Acts only in state 2, when GameScreen reports nothing pressed, and once the pointer has
	 * moved at least relativeScale vertically in total or input is already consumed; shorter
	 * movements do not scroll.
	 */
	@Override
	public void drag(byte pointerIndex) {
		if(!GameScreen.instance.isAnyPressed()&&state==2&&(Math.abs(InputManager.instance.pointers.get(pointerIndex).totalY)>=GameConstants.relativeScale||GameScreen.instance.inputConsumed)) {
			
			float deltaY=InputManager.instance.pointers.get(pointerIndex).deltaY;
			
			for(byte col=0;col<magnets.length;col++) {
				if(pendingTouch[col]==pointerIndex) {
					switch(columnStates[col]) {
						case 2:
						case 3:
						case 5:
							for(int row=0;row<buttons[col].length;row++)
								buttons[col][row].notifyChanged();
							// The first qualifying drag switches the column to dragging and
							// refreshes its row buttons; there is no break, so the same call also
							// reaches case 10 and scrolls by deltaY.
							columnStates[col]=10;
						case 10:
							if(!GameScreen.instance.inputConsumed)
								GameScreen.instance.inputConsumed=true;
							scrollColumn(deltaY,col,true);
					}
				}
			}
		}
	}

	@Override
	public void setAlpha(float alpha) {
		// Clamped to the range 0 to 1. At full alpha the gradient reaches .75 opacity and the
		// shadows .5.
		if(alpha>1f)
			alpha=1f;
		else if(alpha<0f)
			alpha=0f;
		
		titleLabel.setAlpha(alpha);
		gradientSprite.setAlpha(.75f*alpha);
		topShadow.setAlpha(.5f*alpha);
		bottomShadow.setAlpha(.5f*alpha);
		mirroredShadow.setAlpha(.5f*alpha);
		for(byte col=0;col<magnets.length;col++) {
			columnButtons.get(col).setAlpha(alpha);
			for(int row=0;row<magnets[col].length;row++) {
				magnets[col][row].setAlpha(alpha);
				labels[col][row].setAlpha(alpha);
				buttons[col][row].setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Same arrangement as layoutColumn, applied to every column. setState calls it with centerY so
	 * each loaded selection starts centred.
	 */
	public void layoutAll(float y) {
		for(byte col=0;col<magnets.length;col++) {
			magnets[col][selectedIndex[col]].setY(y);
			buttons[col][selectedIndex[col]].setY(y);
			buttons[col][selectedIndex[col]].setBoundsCenterY(y);
			labels[col][selectedIndex[col]].setCenterY(y);
			
			float curY=y;
			for(int row=selectedIndex[col]-1;row>=0;row--) {
				curY+=cellSpacing;
				magnets[col][row].setY(curY);
				buttons[col][row].setY(curY);
				buttons[col][row].setBoundsCenterY(curY);
				labels[col][row].setCenterY(curY);
			}
			curY=y;
			for(int row=selectedIndex[col]+1;row<magnets[col].length;row++) {
				curY-=cellSpacing;
				magnets[col][row].setY(curY);
				buttons[col][row].setY(curY);
				buttons[col][row].setBoundsCenterY(curY);
				labels[col][row].setCenterY(curY);
			}
		}
	}
	
	/**
	 * Moves every column sideways. Rows follow their column button's centre, labels sit
	 * labelOffsetX to its right and row button sprites buttonOffsetX to its left, while row button
	 * bounds stay centred on it.
	 */
	@Override
	public void setCenterX(float x) {
		scrollPosition=x;
		for(byte col=0;col<magnets.length;col++) {
			columnButtons.get(col).setX(x);
			columnButtons.get(col).setBoundsCenterX(x);
			float modX=columnButtons.get(col).getCenterX();
			for(int row=0;row<magnets[col].length;row++) {
				magnets[col][row].setX(modX);
				labels[col][row].setCenterX(modX+labelOffsetX);
				buttons[col][row].setX(modX+buttonOffsetX);
				buttons[col][row].setBoundsCenterX(modX);
			}
		}
		bottomShadow.setCenterX(x);
		//find mirror shadow1 and shadow2
		topShadow.setCenterX((columnButtons.get(0).getCenterX()+columnButtons.get(1).getCenterX())/2f);
		mirroredShadow.setCenterX((columnButtons.get(2).getCenterX()+columnButtons.get(3).getCenterX())/2f);
	}

	@Override
	public float getScrollPosition() {
		return scrollPosition;
	}
	
	/**
	 * Only the first index after reset is kept; later calls are ignored until reset sets it back
	 * to -1.
	 */
	@Override
	public void setPageIndex(int index) {
		if(pageIndex<0)
			pageIndex=index;
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}
	
	@Override
	public boolean isVisible() {
		return false;
	}

	/**
	 * Draws nothing until setState has run. The gradient and title sit outside the clip, while
	 * shadows, rows and column buttons are clipped to the strip; a row's price label and buy
	 * button appear only while its magnet is in mode 0, and each column button is drawn after its
	 * rows, on top of them.
	 */
	@Override
	public void draw() {
		if(state!=-1) {
			gradientSprite.draw(com.weltavex.polarity.GameScreen.instance.batch);
			ClipStack.pushScissor(clipHandle);
			topShadow.draw(com.weltavex.polarity.GameScreen.instance.batch);
			bottomShadow.draw(com.weltavex.polarity.GameScreen.instance.batch);
			mirroredShadow.draw(com.weltavex.polarity.GameScreen.instance.batch);
			for(byte col=0;col<magnets.length;col++) {
				for(int row=0;row<magnets[col].length;row++) {
					magnets[col][row].draw();
					if(magnets[col][row].getMode()==0) {
						labels[col][row].draw();
						buttons[col][row].draw();
					}
				}
				columnButtons.get(col).draw();
			}
			ClipStack.popScissor();
			titleLabel.draw();
		}
	}

	@Override
	public String getLabel() {
		return getShareMessage();
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void makeCurrent() {
		
	}

	/**
	 * Builds the page indicator button: releasing it selects this panel with -1, and changes
	 * refresh the screen's indicators.
	 */
	@Override
	public MagnetBase createIndicator() {
		return new MagnetSprite(SoundManager.menuAtlas.createSprite("styles"),new MagnetBase.Listener() {
			@Override
			public void onChanged() {
				GameScreen.instance.refreshIndicators();
			}
			
			@Override
			public void onRelease() {
				GameScreen.instance.select(MagnetMenu.INSTANCE,-1);
			}
			
			@Override
			public boolean canActivate() {
				return false;
			}
		});
	}
	
}
