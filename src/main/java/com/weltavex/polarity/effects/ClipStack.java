/*
 * Keeps one shared ExtendViewport for world-to-screen conversion and a stack of GL scissor regions
 * for nested clipping, and init must run before anything else. Regions are registered once and
 * addressed by index, and pushScissor and popScissor flush GameScreen's batch so that sprites
 * already queued keep the old clip. Methods that swap the viewport's camera set the base camera
 * back afterwards, and resizeAll updates every camera and every region together.
 */
package com.weltavex.polarity.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.weltavex.polarity.GameConstants;
import com.weltavex.polarity.GameScreen;

/**
 * Scissor regions are registered in world units. Their pixel bounds are cached and recomputed in
 * resizeAll, because they depend on the window size.
 */
public class ClipStack {
	public static ExtendViewport viewport;
	private static Array<OrthographicCamera> cameraStack;
	/**
	 * The map is ordered, so each entry's index stays fixed and serves as that region's handle.
	 */
	private static ArrayMap<Rectangle, int[]> scissorMap;
	/**
	 * These are the same int arrays that scissorMap holds, so recomputed bounds appear here too,
	 * but GL only sees them on the next push or pop.
	 */
	private static Array<int[]> scissorStack;
	private static OrthographicCamera baseCamera;
	public static Vector2 tmpVector;
	private static boolean scissorEnabled;

	public static int addScissorRegion(float x, float y, float width, float height) {
		Rectangle rect = new Rectangle(x, y, width, height);
		int[] bounds = new int[4];
		computeScissorBounds(rect, bounds);
		scissorMap.put(rect, bounds);
		// The returned value is the handle that pushScissor and resizeScissor take.
		return scissorMap.size - 1;
	}

	/**
	 * Must follow a matching pushScissor, because on an empty stack removeIndex is given -1 and
	 * throws.
	 */
	public static void popScissor() {
		scissorStack.removeIndex(scissorStack.size - 1);
		if (GameScreen.instance.batch.isDrawing()) {
			GameScreen.instance.batch.flush();
		}

		if (scissorStack.size > 0) {
			int[] bounds = scissorStack.peek();
			Gdx.gl.glScissor(bounds[0], bounds[1], bounds[2], bounds[3]);
		} else if (scissorEnabled) {
			Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
			scissorEnabled = false;
		}
	}

	/**
	 * Rotates the camera about its view axis, then shifts it so the world point (x, y) keeps the
	 * screen pixel it has under the base camera; if that pixel now unprojects to (x + 0.5, y -
	 * 0.2), the camera moves by (-0.5, 0.2).
	 */
	public static void rotateCameraAround(float x, float y, float degrees, OrthographicCamera camera) {
		tmpVector.set(x, y);
		viewport.project(tmpVector);
		float screenX = tmpVector.x;
		// project gives y-up pixels but unproject expects y-down screen coordinates, hence the
		// flip.
		float screenY = Gdx.graphics.getHeight() - tmpVector.y;

		// Both vectors are reset on every call, so the rotation by degrees does not stack on the
		// previous call.
		camera.up.set(0, 1, 0);
		camera.direction.set(0, 0, -1);
		camera.rotate(degrees);
		camera.update(true);

		viewport.setCamera(camera);
		tmpVector.set(screenX, screenY);
		viewport.unproject(tmpVector);
		camera.translate(x - tmpVector.x, y - tmpVector.y);
		camera.update(true);

		// The base camera is restored so that later conversions through viewport use it.
		viewport.setCamera(baseCamera);
	}

	/**
	 * The pushed region replaces the outer one outright rather than being intersected with it.
	 */
	public static void pushScissor(int index) {
		int[] bounds = scissorMap.getValueAt(index);
		scissorStack.add(bounds);
		if (GameScreen.instance.batch.isDrawing()) {
			GameScreen.instance.batch.flush();
		}

		if (!scissorEnabled) {
			Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
			scissorEnabled = true;
		}

		Gdx.gl.glScissor(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public static void resizeScissor(int index, float width, float height) {
		Rectangle rect = scissorMap.getKeyAt(index);
		rect.width = width;
		rect.height = height;

		computeScissorBounds(rect, scissorMap.getValueAt(index));
	}

	/**
	 * centerCamera false keeps each camera's position, and the scissor bounds are recomputed last
	 * because they are projected through the updated base camera.
	 */
	public static void resizeAll(int screenWidth, int screenHeight) {
		int index;
		for (index = 0; index < cameraStack.size; ++index) {
			viewport.setCamera(cameraStack.get(index));
			viewport.update(screenWidth, screenHeight, false);
		}

		viewport.setCamera(baseCamera);
		viewport.update(screenWidth, screenHeight, false);

		for (index = 0; index < scissorMap.size; ++index) {
			computeScissorBounds(scissorMap.getKeyAt(index), scissorMap.getValueAt(index));
		}
	}

	public static void init(OrthographicCamera baseCamera) {
		ClipStack.baseCamera = baseCamera;
		tmpVector = new Vector2();
		// Minimum world size is screenWidth by 15 units, and the zero maximums leave the extended
		// side unbounded.
		viewport = new ExtendViewport(GameConstants.screenWidth, 15.0f, 0.0f, 0.0f, ClipStack.baseCamera);
		viewport.setCamera(ClipStack.baseCamera);
		viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

		cameraStack = new Array<OrthographicCamera>(false, 20);
		scissorMap = new ArrayMap<Rectangle, int[]>(true, 2);
		scissorStack = new Array<int[]>(true, 2);
		scissorEnabled = false;

		resizeAll(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	// Converts the rectangle into scissor bounds: x, y, width, height in screen pixels
	private static void computeScissorBounds(Rectangle rect, int[] bounds) {
		// Both corners are projected through the base camera into bottom-up pixels, as glScissor
		// expects; corners landing at (10.7, 20.3) and (110.2, 80.9) give 10, 20, 100, 60.
		tmpVector.x = rect.x;
		tmpVector.y = rect.y;

		viewport.project(tmpVector);
		bounds[0] = (int)tmpVector.x;
		bounds[1] = (int)tmpVector.y;

		tmpVector.x = rect.x + rect.width;
		tmpVector.y = rect.y + rect.height;
		viewport.project(tmpVector);

		bounds[2] = (int)tmpVector.x - bounds[0];
		bounds[3] = (int)tmpVector.y - bounds[1];
	}

	public static void resetScissor() {
		if (scissorStack.size > 0) {
			scissorStack.clear();
		}

		if (scissorEnabled) {
			Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
			scissorEnabled = false;
		}
	}

	/**
	 * The world result is left in tmpVector, which the next call that uses it overwrites.
	 */
	public static void setScreenPoint(int x, int y) {
		tmpVector.x = x;
		tmpVector.y = y;
		viewport.unproject(tmpVector);
	}

	/**
	 * Every created camera stays in cameraStack and is resized by resizeAll.
	 */
	public static OrthographicCamera createCamera() {
		OrthographicCamera camera = new OrthographicCamera();
		cameraStack.add(camera);

		viewport.setCamera(camera);
		viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		viewport.setCamera(baseCamera);

		return camera;
	}
}
