/*
 * Runs a screen that shows one menu panel at a time from a wrapping carousel, with a left and a
 * right arrow magnet and one indicator magnet per page below it. reset() builds the pages and
 * controls and must run before anything else, because setState, update and draw dereference them.
 * enter() starts a 0.3 s fade-in and setState(4) a 0.3 s fade-out. Page changes run as a 0.45 s
 * slide of current out and incoming in, started by select(), the arrow listeners or a horizontal
 * drag and advanced by update(). The byte fields state and phase, shared by every method, decide
 * which step runs on each call.
 */
package com.weltavex.polarity.magnet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.weltavex.polarity.Haptics;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.effects.MusicCrossfader;
import com.weltavex.polarity.effects.SoundManager;
import com.weltavex.polarity.endgame.GameUi;
import com.weltavex.polarity.endgame.MainMenuPanel;
import com.weltavex.polarity.endgame.PanelFrame;
import com.weltavex.polarity.endgame.TitleAnimation;
import com.weltavex.polarity.menu.button.MagnetBase;
import com.weltavex.polarity.menu.button.MagnetSprite;
import com.weltavex.polarity.game.MagnetSystem;
import com.weltavex.polarity.input.InputManager;
import com.weltavex.polarity.input.PlayfieldTouchHandler;
import com.weltavex.polarity.state.GameFlow;
import com.weltavex.polarity.text.Label;
import com.weltavex.polarity.text.LocalText;

public class GameScreen extends GameUi {

	/**
	 * Created eagerly; the private constructor leaves every field unset until reset() runs.
	 */
	public static GameScreen instance = new GameScreen();
	/**
	 * Pressing the left arrow brings the previous page in from the left (side 2); the right arrow
	 * brings the next page in from the right (side 1).
	 */
	private MagnetSprite leftArrow;
	private MagnetSprite rightArrow;
	/**
	 * Pages in carousel order; index i here pairs with index i of indicators, which
	 * refreshIndicators relies on.
	 */
	private Array<MenuPanel> items;
	/**
	 * Panel centered while idle; during a swap it slides out as incoming slides in.
	 */
	private MenuPanel current;
	/**
	 * Panel sliding in, or null once a swap has finished or been dropped.
	 */
	private MenuPanel incoming;
	/**
	 * Left arrow, then one indicator per page, then right arrow, in layout order.
	 */
	private Array<MagnetBase> controls;
	// controls
	private Array<MagnetBase> indicators;
	/**
	 * Neighbor chosen by pickNeighbor when an arrow is pressed, then used and cleared on release.
	 */
	private MenuPanel leftTarget;
	private MenuPanel rightTarget;

	/**
	 * Set in reset() to one ninth of the screen width.
	 */
	public float gap;
	// internals
	private byte state;
	/**
	 * Side picked by the running drag (1 incoming from the right, 2 from the left), or -1; drag()
	 * restarts the swap only when this changes.
	 */
	private byte pendingSide;
	/**
	 * -1 idle, 1 first half of the slide (progress below 0.225 s), 4 second half up to 0.45 s.
	 */
	private byte phase;
	/**
	 * Elapsed slide time in seconds, 0 to 0.45; drag() and finishDrag() also derive it from a
	 * position.
	 */
	private float swapProgress;
	/**
	 * Center x where incoming starts, one screen width to the left or right of halfWidth.
	 */
	private float incomingPos;
	/**
	 * Signed distance both panels travel over a full slide, for example -screenWidth when incoming
	 * comes from the right.
	 */
	private float slideDir;
	/**
	 * Slide alphas kept so setAlpha can multiply them by the screen alpha; -1 outside a swap.
	 */
	private float currentAlpha;
	private float incomingAlpha;
	/**
	 * Seconds into the 0.3 s fade-in or fade-out.
	 */
	private float timer;
	public float titleCenterY;
	public float controlsCenterY;

	private PanelFrame.FrameTarget exitPrompt;
	/**
	 * Cleared at each touch. If it is still false after the panel has handled the touch, the touch
	 * goes on to the controls and a drag may turn into a swipe.
	 */
	boolean inputConsumed;

	private GameScreen() {
	}

	/**
	 * Makes target the incoming panel and places it one screen width to one side. Side 1 gives
	 * incomingPos = halfWidth + screenWidth and slideDir = -screenWidth, and side 2 the mirror of
	 * that. Any other side is chosen by page index, so an equal or higher index comes from the
	 * right. A panel already sliding in is first set to -1, which cancels it.
	 */
	private void startSwap (MenuPanel target, boolean modify, boolean reset, int side) {
		if (modify) {
			target.setState((byte) -1);
		}
		// cancel any running
		if (incoming != null) {
			incoming.setState((byte) -1);
		}
		incoming = target;
		incoming.setState((byte) 1);
		current.setState((byte) 1);
		switch (side) {
			case 1: {
				incomingPos = GameConstants.halfWidth + GameConstants.screenWidth;
				slideDir = -GameConstants.screenWidth;
			}
			break;
			case 2: {
				incomingPos = GameConstants.halfWidth - GameConstants.screenWidth;
				slideDir = GameConstants.screenWidth;
			}
			break;
			default: {
				if (incoming.getPageIndex() >= current.getPageIndex()) {
					incomingPos = GameConstants.halfWidth + GameConstants.screenWidth;
					slideDir = -GameConstants.screenWidth;
				} else {
					incomingPos = GameConstants.halfWidth - GameConstants.screenWidth;
					slideDir = GameConstants.screenWidth;
				}
			}
			break;
		}
		current.setCenterX(GameConstants.halfWidth);
		incoming.setCenterX(incomingPos);
		currentAlpha = 1;
		incomingAlpha = 0;
		current.setAlpha(currentAlpha);
		incoming.setAlpha(incomingAlpha);
		if (reset) {
			swapProgress = 0;
		} else {
			// Mirrors the progress so a reversed slide resumes at the matching point: 0.30 s done
			// becomes 0.15 s, leaving 0.30 s to run back.
			swapProgress = 0.45f - swapProgress;
		}
		// Every slide begins in phase 1; update() moves to phase 4 once progress passes 0.225 s,
		// at once if the mirrored value already has.
		inputConsumed = false;
		PlayfieldTouchHandler.instance.init();
		// switch phase
		phase = 1;
	}

	/**
	 * Finds the wrapping neighbor for an arrow and lights its indicator by setting it to state 1.
	 * While idle the neighbor is counted from current; mid-slide it is counted from whichever
	 * panel lies on that side. With 3 pages and current at index 0, the left neighbor is 0 - 1 + 3
	 * = 2.
	 */
	private void pickNeighbor (boolean left) {
		int index = -1;
		switch (phase) {
			case -1: {
				if (left) {
					leftTarget = null;
					index = current.getPageIndex() - 1;
					if (index < 0) {
						index += items.size;
					}
					leftTarget = items.get(index);
				} else {
					rightTarget = null;
					index = current.getPageIndex() + 1;
					if (index >= items.size) {
						index -= items.size;
					}
					rightTarget = items.get(index);
				}
			}
			break;
			default: {
				// slideDir below zero means incoming sits right of current, so the right neighbor
				// is counted from incoming.
				if (slideDir < 0) {
					if (left) {
						leftTarget = null;
						index = current.getPageIndex() - 1;
						if (index < 0) {
							index += items.size;
						}
						leftTarget = items.get(index);
					} else {
						rightTarget = null;
						index = incoming.getPageIndex() + 1;
						if (index >= items.size) {
							index -= items.size;
						}
						rightTarget = items.get(index);
					}
				} else {
					if (left) {
						leftTarget = null;
						index = incoming.getPageIndex() - 1;
						if (index < 0) {
							index += items.size;
						}
						leftTarget = items.get(index);
					} else {
						rightTarget = null;
						index = current.getPageIndex() + 1;
						if (index >= items.size) {
							index -= items.size;
						}
						rightTarget = items.get(index);
					}
				}
			}
		}
		indicators.get(index).setState((byte) 1, false);
	}

	/**
	 * Fades in over 0.3 s. At timer 0.15 the curve gets 0.5. The main menu is only faded while it
	 * is not yet in state 2.
	 */
	private void updateEnter() {
		// Advances by a fixed frame step per call, so the fade lasts a set number of calls rather
		// than wall time.
		timer += GameConstants.targetFrameTime;
		if (timer >= 0.3f) {
			timer = 0;
			// setState(2) sets the screen alpha to 1, so the fade ends fully opaque.
			setState((byte) 2);
			if (MainMenuPanel.instance.getState() != 2) {
				MainMenuPanel.instance.setState((byte) 2);
			}
		} else {
			float alpha = com.badlogic.gdx.math.Interpolation.linear.apply(timer / 0.3f);
			setAlpha(alpha);
			if (MainMenuPanel.instance.getState() != 2) {
				MainMenuPanel.instance.setAlpha(alpha);
			}
			// Holds the panel centered while it fades in.
			current.setCenterX(GameConstants.halfWidth);
		}
	}

	private void updateExit() {
		// Alpha falls linearly from 1 to 0, reaching 0.5 at 0.15 s. Unlike the fade-in, the main
		// menu fades along whatever its state.
		timer += GameConstants.targetFrameTime;
		if (timer >= 0.3f) {
			timer = 0;
			MainMenuPanel.instance.setState((byte) -1);
			setState((byte) -1);
			// The flow is told to move to stage 0 only after both the menu and this screen are
			// hidden.
			GameFlow.current.onStageChanged((byte) 0);
		} else {
			float alpha = 1.0f - com.badlogic.gdx.math.Interpolation.linear.apply(timer / 0.3f);
			setAlpha(alpha);
			MainMenuPanel.instance.setAlpha(alpha);
		}
	}

	@Override
	public void reset() {
		// Rebuilds every page, indicator and control, and leaves no swap running.
		items = new Array<MenuPanel>(true, 3);
		indicators = new Array<MagnetBase>(true, 3);
		// controls
		controls = new Array<MagnetBase>(true, 5);

		gap = GameConstants.screenWidth / 9;
		titleCenterY = TitleAnimation.centerY;
		// Arrow visuals are 1.25 times aspectScale, and their touch bounds 1.25 times that again,
		// 1.5625 times aspectScale tall.
		float baseSize = GameConstants.aspectScale;
		float magnetSizeLarge = baseSize * 1.25f;
		float magnetSize = baseSize * 1.25f;
		float arrowBoundsHeight = magnetSizeLarge * 1.25f;
		float controlsY = TitleAnimation.centerY - magnetSizeLarge;

		// Turned a quarter clockwise for the left arrow.
		Sprite arrowRegion = SoundManager.menuAtlas.createSprite("arrow");
		arrowRegion.rotate90(true);
		// Each activation check picks the left neighbor and lights its indicator, but returns
		// false; the page changes only in onRelease.
		leftArrow = new MagnetSprite(arrowRegion, new MagnetBase.Listener() {

			@Override
			public boolean canActivate () {
				pickNeighbor(true);
				return false;
			}

			@Override
			public void onRelease () {
				if (leftTarget != null) {
					select(leftTarget, 2);
					leftTarget = null;
				}
			}

			@Override
			public void onChanged () {
				refreshIndicators();
			}
		});
		leftArrow.setVisualSize(baseSize, magnetSizeLarge);
		leftArrow.setSize(magnetSize, arrowBoundsHeight);
		leftArrow.setOffsetY(controlsY, 7.5f);
		leftArrow.setPositionPlus(1.25f);

		// The copy keeps the quarter turn already applied, and two more turns make it point
		// opposite to the left arrow.
		Sprite arrowRegion2 = new Sprite(arrowRegion);
		arrowRegion2.rotate90(true);
		arrowRegion2.rotate90(true);
		rightArrow = new MagnetSprite(arrowRegion2, new MagnetBase.Listener() {

			@Override
			public boolean canActivate () {
				pickNeighbor(false);
				return false;
			}

			@Override
			public void onRelease () {
				if (rightTarget != null) {
					// Side 1 slides the chosen page in from the right.
					select(rightTarget, 1);
					rightTarget = null;
				}
			}

			@Override
			public void onChanged () {
				refreshIndicators();
			}
		});
		rightArrow.setVisualSize(baseSize, magnetSizeLarge);
		rightArrow.setSize(magnetSize, arrowBoundsHeight);
		rightArrow.setOffsetY(controlsY, 7.5f);
		rightArrow.setPositionPlus(1.25f);

		// MagnetMenu is page 0 with its own indicator; buildBoard receives both lists and returns
		// the panel shown first.
		items.add(MagnetMenu.INSTANCE);
		indicators.add(MagnetMenu.INSTANCE.createIndicator());

		current = GameFlow.buildBoard(items, indicators);

		// Indicators are drawn at aspectScale but take touches over 1.1 times that.
		float magnetScale = GameConstants.aspectScale;
		float magnetScaleBig = magnetScale * 1.1f;

		// controls are ordered left arrow, indicators, right arrow. distributeButtons lays them out
		// in that order.
		controls.add(leftArrow);
		for (byte i = 0; i < indicators.size; i++) {
			MagnetBase p = indicators.get(i);
			p.setVisualSize(magnetScale, magnetScale);
			p.setSize(magnetScaleBig, magnetScaleBig);
			p.setOffsetY(controlsY, 7.5f);
			p.setZeroColor(MagnetBase.DOUBLE_COLOR);
			p.setDoubleColor(MagnetBase.PLUS_COLOR);
			p.setPositionPlus(1.2f);
			p.setPositionDouble(1.2f);
			this.controls.add(p);
		}
		controls.add(rightArrow);

		// distribute controls
		float indicatorStart = GameConstants.screenWidth / 12;
		// Controls are spread between one twelfth of the width in from each edge, around the
		// center.
		distributeButtons(indicatorStart, GameConstants.halfWidth, GameConstants.screenWidth - indicatorStart, controls);
		// setup view
		for (byte i = 0; i < controls.size; i++) {
			MagnetBase b = controls.get(i);
			b.setBoundsPosition(GameConstants.halfWidth, 7.5f);
			b.alignToBounds();
		}
		// Read from the left arrow after layout; every control shares controlsY as its vertical
		// offset.
		controlsCenterY = leftArrow.getCenterY();

		// Page index 0 matches MagnetMenu's place at the front of items.
		MagnetMenu.INSTANCE.reset();
		MagnetMenu.INSTANCE.setPageIndex(0);

		// no swap in progress
		currentAlpha = -1;
		// -1 marks each swap field as unused, and state -1 keeps update and draw off until
		// enter().
		incomingAlpha = -1;
		pendingSide = -1;
		phase = -1;
		state = -1;

		// Exit prompt text for onBack, drawn at density scale 0.35 and centered horizontally.
		Label exitLabel = new Label(new LocalText("bkey_msg_app_exit"), "", Label.generalFont, 1);
		exitLabel.setDensityScaled(0.35f, true);
		exitLabel.setCenterX(GameConstants.halfWidth);
		// Adapts the label to PanelFrame: size, position, alpha and drawing go to the label, and
		// the show and hide hooks do nothing.
		exitPrompt = new PanelFrame.FrameTarget() {

			private Label label = exitLabel;

			@Override
			public float getWidth () {
				return label.getWidth();
			}

			@Override
			public void setBottom (float y) {
				label.setY(y);
			}

			@Override
			public float getHeight () {
				return label.getHeight();
			}

			@Override
			public void setAlpha (float alpha) {
				label.setAlpha(alpha);
			}

			@Override
			public float getMinOpenY () {
				return -1;
			}

			@Override
			public float getDuration () {
				return -1;
			}

			@Override
			public void draw () {
				label.draw();
			}

			@Override
			public void onShowStart () {
			}

			@Override
			public void onShowEnd () {
			}

			@Override
			public void onHideEnd () {
			}
		};
	}

	@Override
	public void setState (byte state) {
		// States 0 and 10 are only stored here. Setting -1 first settles an unfinished swap: past
		// the halfway point incoming becomes current, and before it incoming is dropped.
		this.state = state;
		inputConsumed = false;
		switch (state) {
			case -1: {
				for (byte i = 0; i < controls.size; i++) {
					controls.get(i).setState((byte) 0, true);
				}
				MagnetSystem.restart();
				TitleAnimation.hide();
				switch (phase) {
					case 4: {
						// replace current with incoming
						if (incoming != null) {
							current = incoming;
						}
					}
					break;
					case 1: {
						// keep current and drop incoming
						incoming = null;
					}
					break;
				}
				// Every page, current included, goes to -1 before current.onShow().
				for (byte i = 0; i < items.size; i++) {
					MenuPanel p = items.get(i);
					p.setState(state);
				}
				current.onShow();
				currentAlpha = -1;
				incomingAlpha = -1;
				pendingSide = -1;
				phase = -1;
				// phase is reset before this call; otherwise setAlpha would reach incoming, which
				// may just have been set to null.
				setAlpha(0);
			}
			break;
			case 1:
				// set immediately
				current.setState(state);
				TitleAnimation.setPaused(false);
				for (byte i = 0; i < controls.size; i++) {
					controls.get(i).notifyChanged();
				}
				setAlpha(0);
				break;
			case 2:
				// set immediately
				current.setState(state);
				TitleAnimation.setPaused(false);
				// Clearing phase below stops update() from moving any slide further.
				setAlpha(1);
				PlayfieldTouchHandler.instance.init();
				currentAlpha = -1;
				incomingAlpha = -1;
				pendingSide = -1;
				phase = -1;
				for (byte i = 0; i < controls.size; i++) {
					controls.get(i).notifyChanged();
				}
				break;
			case 4:
				TitleAnimation.setPaused(false);
				MusicCrossfader.crossfadeToTrack3();
				// set immediately
				current.setState(state);
				// The exit fade then runs through updateExit while state stays 4.
				timer = 0;
				break;
		}
	}

	/**
	 * Ignored: panels are placed only by the centering, swap and drag code.
	 */
	@Override
	public void setCenterX (float x) {
	}

	@Override
	public void touchDown (float x, float y, byte pointer) {
		// Touches are dropped outside state 2. The panel gets the touch first, and the controls
		// are tried in order only if nothing set inputConsumed, stopping at the first that takes
		// it.
		inputConsumed = false;
		PlayfieldTouchHandler.instance.init();
		if (state == 2) {
			current.touchDown(x, y, pointer);
			// check for magnets
			if (!inputConsumed) {
				for (byte i = 0; i < controls.size; i++) {
					MagnetBase li = controls.get(i);
					if (li.touchDown(x, y, pointer)) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Replaces current without changing any state or position.
	 */
	public void setCurrent (MenuPanel panel) {
		this.current = panel;
	}

	/**
	 * Starts or redirects a slide toward target. Choosing current again mid-slide reverses it:
	 * incoming becomes current and target slides back with mirrored progress. In the second half,
	 * choosing a third page first drops the old current to -1 and promotes incoming. When idle,
	 * only a page in state -1 is acted on, and current itself is simply set to 2.
	 */
	public void select (MenuPanel target, int side) {
		switch (phase) {
			case 1: {
				if (target == current) {
					// spring back
					current = incoming;
					startSwap(target, true, false, side);
				} else {
					if (target != incoming) {
						startSwap(target, true, false, side);
					}
					// else current is in transition -> let finish
				}
			}
			break;
			case 4: {
				if (target == current) {
					// spring back
					current = incoming;
					startSwap(target, true, false, side);
				} else {
					if (target != incoming) {
						current.setState((byte) -1);
						current = incoming;
						startSwap(target, true, false, side);
					}
					// else current is in transition -> let finish
				}
			}
			break;
			case -1: {
				if (target.getState() == -1) {
					if (target == current) {
						// activate without transition
						target.setState((byte) 2);
					} else {
						// else transition
						startSwap(target, true, true, side);
					}
				}
			}
			break;
		}
	}

	/**
	 * Starts the fade-in: state is set to 0 directly, every page goes to -1, then current goes to
	 * 0, and alpha starts at 0 for updateEnter to raise. The main menu is attached and centered;
	 * showMenu also sets it to state 1.
	 */
	public void enter (boolean showMenu, boolean hide) {
		state = 0;
		MainMenuPanel.instance.setTarget(this, true);
		MainMenuPanel.instance.setCenterX(GameConstants.halfWidth);
		MainMenuPanel.instance.setCenterY(7.5f);
		MagnetSystem.restart();
		if (hide) {
			TitleAnimation.hide();
		}
		for (byte i = 0; i < items.size; i++) {
			MenuPanel p = items.get(i);
			p.setState((byte) -1);
		}
		current.setState(state);
		current.onShow();
		current.setCenterX(GameConstants.halfWidth);
		timer = 0;
		for (byte i = 0; i < controls.size; i++) {
			controls.get(i).notifyChanged();
		}
		setAlpha(0);
		if (showMenu) {
			MainMenuPanel.instance.setState((byte) 1);
		}
	}

	@Override
	public void update () {
		// Controls, title, magnets and current advance on each call, but fades and slides wait
		// while the main menu is transitioning.
		if (state != -1) {
			// update magnets
			for (byte i = 0; i < controls.size; i++) {
				controls.get(i).update();
			}
			TitleAnimation.step();
			MagnetSystem.update();

			current.update();
			if (!MainMenuPanel.instance.isTransitioning()) {
				switch (state) {
					case 0: {
						updateEnter();
						return;
					}
					case 4: {
						updateExit();
						return;
					}
					// During a drag, positions come from drag(), so only incoming is updated and
					// progress does not advance.
					case 10: {
						incoming.update();
						return;
					}
					// State 1 re-centers current, then falls through to the slide steps.
					case 1: {
						current.setCenterX(GameConstants.halfWidth);
					}
				}
				switch (phase) {
					case -1: {
						// idle
					}
					return;
					case 1: {
						// first half of the slide
						incoming.update();
						swapProgress += GameConstants.targetFrameTime;
						if (swapProgress >= 0.225f) {
							phase = 4;
						}
					}
					break;
					case 4: {
						// second half of the slide
						incoming.update();
						swapProgress += GameConstants.targetFrameTime;
						// At 0.45 s the swap completes: the old current goes to -1 and incoming
						// takes its place in state 2.
						if (swapProgress >= 0.45f) {
							current.setState((byte) -1);
							current = incoming;
							current.setState((byte) 2);
							incoming = null;
							currentAlpha = -1;
							incomingAlpha = -1;
							Haptics.trigger();
							phase = -1;
							inputConsumed = false;
							PlayfieldTouchHandler.instance.init();
							return;
						}
					}
					break;
					default: {
						return;
					}
				}
				// show
				float alpha = com.badlogic.gdx.math.Interpolation.exp5.apply(swapProgress / 0.45f);
				// At 0.225 s exp5 gives 0.5, so each panel has moved half a screen and both show
				// at half alpha. At 1, incoming lands on halfWidth because incomingPos + slideDir
				// cancel to it.
				float panelX = GameConstants.halfWidth + slideDir * alpha;
				current.setCenterX(panelX);
				panelX = incomingPos + slideDir * alpha;
				incoming.setCenterX(panelX);
				currentAlpha = 1 - alpha;
				incomingAlpha = alpha;
				current.setAlpha(currentAlpha);
				incoming.setAlpha(incomingAlpha);
			}
		}
	}

	/**
	 * Only the first pointer counts, and in state 2 it must move at least relativeScale
	 * horizontally in total before state becomes 10.
	 */
	public void drag (byte pointer) {
		if (state == 2 && phase == -1) {
			current.drag(pointer);
		}
		if (!inputConsumed) {
			if (PlayfieldTouchHandler.instance.selectedPointer == -1) {
				// no pointer selected yet
				PlayfieldTouchHandler.instance.selectedPointer = pointer;
			} else if (PlayfieldTouchHandler.instance.selectedPointer != pointer) {
				// only handle first pointer
				return;
			}
			if (state == 2) {
				// check for horizontal movement
				if (Math.abs(InputManager.instance.pointers.get(pointer).totalX) < GameConstants.relativeScale) {
					return;
				}
				// take over
				state = 10;
			}
			// Adds twice the finger's deltaX, clamped to one screen width either side of the
			// middle.
			float middle = current.getScrollPosition();
			// emulate position with active point
			middle += InputManager.instance.pointers.get(pointer).deltaX * 2;
			if (middle < GameConstants.halfWidth - GameConstants.screenWidth) {
				middle = GameConstants.halfWidth - GameConstants.screenWidth;
			} else if (middle > GameConstants.halfWidth + GameConstants.screenWidth) {
				middle = GameConstants.halfWidth + GameConstants.screenWidth;
			}
			// Dragging left of the middle brings the next page in from the right; switching sides
			// cancels the page from the other side.
			if (middle < GameConstants.halfWidth) {
				// right is next
				if (pendingSide != 1) {
					pendingSide = 1;
					int index = current.getPageIndex() + 1;
					if (index >= items.size) {
						index -= items.size;
					}
					startSwap(items.get(index), true, true, pendingSide);
					refreshIndicators();
				}
			} else {
				// left is next
				if (pendingSide != 2) {
					pendingSide = 2;
					int index = current.getPageIndex() - 1;
					if (index < 0) {
						index += items.size;
					}
					startSwap(items.get(index), true, true, pendingSide);
					refreshIndicators();
				}
			}
			// adjust current
			current.setCenterX(middle);
			// adjust incoming
			middle -= slideDir;
			// Keeps incoming one screen width from current: with slideDir -screenWidth it sits at
			// middle + screenWidth.
			incoming.setCenterX(middle);
			// adjust progress
			float alpha = Math.abs((middle - incomingPos) / slideDir);
			if (alpha > 1) {
				alpha = 1;
			} else if (alpha < 0) {
				alpha = 0;
			}
			// Drag progress is mapped onto the same 0.45 s timeline, so update() can finish the
			// slide from here.
			swapProgress = GameConstants.smoothInterpolation.apply(alpha) * 0.45f;
			alpha = com.badlogic.gdx.math.Interpolation.exp5.apply(swapProgress / 0.45f);
			currentAlpha = 1 - alpha;
			incomingAlpha = alpha;
			current.setAlpha(currentAlpha);
			incoming.setAlpha(incomingAlpha);
		}
	}

	@Override
	public void setAlpha (float alpha) {
		// Alpha is clamped to 0..1. During a swap it multiplies each panel's own slide alpha
		// rather than replacing it.
		if (alpha > 1) {
			alpha = 1;
		} else if (alpha < 0) {
			alpha = 0;
		}
		MagnetSystem.setCounterAlpha(alpha);
		TitleAnimation.setAlpha(alpha);
		for (byte i = 0; i < controls.size; i++) {
			controls.get(i).setAlpha(alpha);
		}
		// Outside a swap incoming may be null, so only current is touched.
		if (phase != -1) {
			current.setAlpha(currentAlpha * alpha);
			incoming.setAlpha(incomingAlpha * alpha);
		} else {
			current.setAlpha(alpha);
		}
	}

	@Override
	public void touchUp (float x, float y, byte pointer) {
		// Routes releases the same way touchDown routes presses.
		inputConsumed = false;
		PlayfieldTouchHandler.instance.init();
		if (state == 2) {
			current.touchUp(x, y, pointer);
			// check for magnets
			if (!inputConsumed) {
				for (byte i = 0; i < controls.size; i++) {
					MagnetBase li = controls.get(i);
					if (li.touchUp(x, y, pointer)) {
						break;
					}
				}
			}
		}
	}

	@Override
	public byte getState () {
		return state;
	}

	@Override
	public void onBack () {
		// The app exits only when PanelFrame.show reports true for the exit prompt.
		if (PanelFrame.show(exitPrompt)) {
			Gdx.app.exit();
		}
	}

	@Override
	public String getLabel () {
		// Follows current, so it changes when a swap completes.
		return current.getLabel();
	}

	@Override
	public boolean isVisible () {
		return true;
	}

	@Override
	public void draw () {
		// Panels are drawn before the controls, so the control row stays on top, and incoming is
		// drawn over current.
		if (state != -1) {
			MagnetSystem.drawCounter();
			TitleAnimation.draw();
			// During a swap, both panels are drawn.
			if (phase != -1) {
				current.draw();
				incoming.draw();
			} else {
				current.draw();
			}
			for (byte i = 0; i < controls.size; i++) {
				controls.get(i).draw();
			}
		}
	}

	/**
	 * Each indicator copies its page's state: 2 stays 2 and -1 shows 0. A page in state 1 shows 2
	 * only if it is incoming, so mid-swap the arriving page lights up. Pages in other states leave
	 * their indicator unchanged.
	 */
	public void refreshIndicators () {
		if (state == 2 || state == 10) {
			leftArrow.setState((byte) 2, false);
			rightArrow.setState((byte) 2, false);
			for (byte i = 0; i < indicators.size; i++) {
				MagnetBase d = indicators.get(i);
				MenuPanel panel = items.get(i);
				switch (panel.getState()) {
					case 2: {
						d.setState((byte) 2, false);
					}
					break;
					case -1: {
						d.setState((byte) 0, false);
					}
					break;
					case 1: {
						if (panel == incoming) {
							d.setState((byte) 2, false);
						} else {
							d.setState((byte) 0, false);
						}
					}
					break;
				}
			}
		} else {
			for (byte i = 0; i < controls.size; i++) {
				controls.get(i).setState((byte) -1, false);
			}
		}
	}

	/**
	 * Settles a released drag and hands it to update(). If incoming has not crossed its threshold
	 * (still beyond screenWidth from the right, below 0 from the left), roles swap and the old
	 * current slides back from the other side. Progress is then derived from where the sliding
	 * panel lies.
	 */
	public void finishDrag () {
		if (state == 10) {
			// check for fixing
			float scrollPosition = incoming.getScrollPosition();
			switch (pendingSide) {
				case 1: {
					// incoming is current during drag
					// check current
					if (scrollPosition > GameConstants.screenWidth) {
						// can fix
						scrollPosition = current.getScrollPosition();
						// The old current's position is read before startSwap recenters it. For
						// example, at halfWidth - screenWidth/4, with incomingPos now halfWidth -
						// screenWidth, alpha is 0.75.
						MenuPanel oldCurrent = current;
						current = incoming;
						// setup new transition
						startSwap(oldCurrent, false, true, 2);
					}
				}
				break;
				case 2: {
					// incoming is current during drag
					// check current
					if (scrollPosition < 0) {
						// can fix
						scrollPosition = current.getScrollPosition();
						MenuPanel oldCurrent = current;
						current = incoming;
						// setup new transition
						startSwap(oldCurrent, false, true, 1);
					}
				}
				break;
				default:
					// end drag
					setState((byte) 1);
					setState((byte) 2);
					return;
			}
			refreshIndicators();
			// adjust progress
			float alpha = Math.abs((scrollPosition - incomingPos) / slideDir);
			if (alpha > 1) {
				alpha = 1;
			} else if (alpha < 0) {
				alpha = 0;
			}
			pendingSide = -1;
			swapProgress = GameConstants.smoothInterpolation.apply(alpha) * 0.45f;
			// This is assigned directly, not through setState, which would clear the swap that
			// update() still has to finish.
			state = 2;
		}
	}

	/**
	 * Returns true in state 2 while any control is in state 1, the state pickNeighbor gives an
	 * indicator.
	 */
	public boolean isAnyPressed () {
		if (state == 2) {
			for (byte i = 0; i < controls.size; i++) {
				if (controls.get(i).getState() == 1) {
					return true;
				}
			}
		}
		return false;
	}
}
