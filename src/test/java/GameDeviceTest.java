/*
 * Drives the emulated MIDlet through Emulator, which starts it once per JVM. Each test begins at
 * the main menu, and those that enter a game quit back to it. The tests cover the start menu, the
 * level message gate, wrapping and reveal in MessageBox, Continue in the in-game menu, and
 * resuming a quit board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameDeviceTest {
	@Before
	public void start() {
		Emulator.start();
	}

	@Test
	public void startShowsMainMenu() {
		assertEquals(1, GameDevice.menu);
		assertNull(GameDevice.screen);
	}

	@Test
	public void levelMessageTakesSelectOnlyOnceItsTextIsDone() {
		Emulator.newGame(1);
		// Select while the text is still revealing leaves the level message showing.
		Emulator.press(Emulator.SELECT);
		assertEquals(6, Emulator.intField("screenState"));
		Emulator.waitFor(() -> ((MessageBox) Emulator.field("messageBox")).isDone());
		Emulator.press(Emulator.SELECT);
		assertEquals(1, Emulator.intField("screenState"));
		Emulator.quit();
	}

	@Test
	public void messageBoxWrapsToItsWidthAndRevealsACharacterEveryHoldTime() {
		// The wrap widths below are measured in this font.
		GameUtil.setFontSize(8);
		MessageBox box = new MessageBox(0, 156, 208, -1, -16777216, -14671840, 0);
		String text = "turn the pipes so that a chain joins the left edge to the right edge of the board";
		box.setText(text);
		box.holdTime = 3;
		String[] lines = (String[]) Emulator.field(box, "lines");
		assertTrue(lines.length > 1);
		for (String line : lines) {
			assertTrue(GameUtil.textWidth(line) <= 156);
		}
		Image image = Image.createImage(240, 320);
		int shown = 0;
		while (!box.isDone()) {
			box.draw(image.getGraphics(), 0, 0);
			shown++;
		}
		// Each character takes holdTime draws, and one space per line break is not counted.
		assertEquals(3 * (text.length() - lines.length + 1), shown);
	}

	@Test
	public void inGameMenuContinueReturnsToPlay() {
		Emulator.saveBoard(1, 2);
		Emulator.play(1);
		// The left soft key opens the in-game menu, which the screen reports as state 2.
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(2, Emulator.intField("screenState"));
		Emulator.press(Emulator.SELECT);
		assertEquals(0, Emulator.intField("screenState"));
		// The right soft key also picks Continue, whatever item is highlighted.
		Emulator.press(Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.intField("screenState"));
		Emulator.quit();
	}

	@Test
	public void quitThenResumeGivesBackSavedBoard() {
		Emulator.newGame(1);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.inState(1) && Emulator.intField("subState") == 0);
		Emulator.quit();
		assertEquals(1, GameDevice.getInt(383));
		int[][] saved = new int[9][6];
		for (int i = 0; i < 54; i++) {
			// Packs each cell as kind % 5 * 4 + rotation, so kind and rotation are compared
			// together after resuming.
			saved[i / 6][i % 6] = GameDevice.getInt(48 + i) % 5 * 4 + GameDevice.getInt(158 + i);
		}

		Emulator.startGame(1);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(() -> Emulator.inState(1));
		assertEquals(0, Emulator.intField("subState"));
		int[][] kinds = (int[][]) Emulator.field("cellKind");
		int[][] rotations = (int[][]) Emulator.field("cellRotation");
		for (int i = 0; i < 54; i++) {
			assertEquals(saved[i / 6][i % 6], kinds[i / 6][i % 6] % 5 * 4 + rotations[i / 6][i % 6]);
		}
		Emulator.quit();
	}
}
