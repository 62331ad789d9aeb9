/*
 * Drives the running game through the main menu's share button and checks what the share step
 * prints to standard output: the share text, then on the next line the path of a PNG whose size
 * matches the back buffer. Before any test runs, a tee replaces System.out and copies every byte
 * both to the real console and to an in-memory buffer. The test can then poll the buffer while
 * output still reaches the console. The original stream is put back after all tests.
 */
package com.weltavex.polarity.endgame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.weltavex.polarity.effects.ClipStack;
import com.weltavex.polarity.input.InputManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static com.weltavex.polarity.GameDriver.*;
import static com.weltavex.polarity.MenuHelper.*;
import static org.junit.jupiter.api.Assertions.*;

/** Share on the main menu: a flash, a PNG of the screen, and the text for the share stand-in. */
class ShareTest {
	private static final PrintStream console = System.out;
	/**
	 * Nothing clears this buffer, so everything printed since the tee was installed stays in it
	 * and can still be matched.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		launch();
		// Waits for the menu to reach state 2 before the tee is installed and before the test
		// reads the share button's position.
		waitFor(() -> MainMenuPanel.instance.getState() == 2, 10);
		// The share stand-in prints the text and the PNG's path.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			@Override
			public synchronized void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
	}

	@AfterAll
	static void stop() {
		System.setOut(console);
	}

	private static synchronized String printed() {
		return printed.toString();
	}

	@Test
	void shareOnTheMenuHandsOverTheScreenAsPngWithTheText() throws Exception {
		float[] share = centre(field(MainMenuPanel.instance, "shareButton"));
		// One-element arrays let the lambda run through run() store the back-buffer size where the
		// test thread can read it afterwards.
		int[] width = {0}, height = {0};
		run(() -> {
			width[0] = Gdx.graphics.getBackBufferWidth();
			height[0] = Gdx.graphics.getBackBufferHeight();
		});
		touch(share);
		// The stand-in gets the text only after the flash and the shrinking snapshot.
		assertFalse(printed().contains("Polarity"));
		String text = "My best in Polarity: 0 points!";
		waitFor(() -> printed().contains(text + "\n"), 10);

		// The path starts just after the text's newline: its index, plus the text length, plus one
		// for the newline. The split keeps that line alone, so a text "…points!\n" followed by
		// "a.png\nmore" yields "a.png".
		String path = printed().substring(printed().indexOf(text + "\n") + text.length() + 1).split("\n")[0];
		File png = new File(path);
		// Canonical paths are compared so that separators, relative parts or links in the printed
		// path do not matter.
		assertEquals(new File(System.getProperty("user.home"), "com.weltavex.polarity/screenshot1.png").getCanonicalPath(), png.getCanonicalPath());
		byte[] bytes = Files.readAllBytes(png.toPath());
		// Decoding the file as a Pixmap shows it is a readable image, and its size must equal the
		// back buffer read before the tap.
		Pixmap image = call(() -> new Pixmap(bytes, 0, bytes.length));
		assertEquals(width[0], image.getWidth());
		assertEquals(height[0], image.getHeight());
	}

	/** A tap that returns as soon as the finger is lifted. */
	private static void touch(float[] at) throws InterruptedException {
		// The world point is projected through the viewport, and the y is then subtracted from the
		// screen height to turn it into a top-down touch coordinate.
		Vector2 point = call(() -> ClipStack.viewport.project(new Vector2(at[0], at[1])));
		int x = (int) point.x, y = call(Gdx.graphics::getHeight) - (int) point.y;
		run(() -> InputManager.instance.touchDown(x, y, 0, 0));
		// The 0.1 s hold between down and up gives the game frames in which the press is seen
		// before the release.
		pause(0.1f);
		run(() -> InputManager.instance.touchUp(x, y, 0, 0));
	}
}
