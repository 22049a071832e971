import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class NameEntryTest {
	/** The main menu, with an empty timed table. */
	@Before
	public void start() {
		Emulator.start();
		for (int i = 0; i < 5; i++) {
			GameDevice.putInt(8 + i, 0);
			GameDevice.setText(i, "");
		}
	}

	/** A saved timed game with the score that runs out of time at once. */
	private static void endTimedGame(int score) {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(378, score);
		GameDevice.putInt(379, 3);
		GameDevice.putInt(158 + 4 * 6, 0);
		Emulator.play(1);
		Emulator.toEndScreen();
	}

	@Test
	public void rankingScoresTakeNamesIntoTheTableInOrder() {
		endTimedGame(100);
		assertEquals(1, Emulator.intField("curState"));
		// A, then B, B deleted, confirmed
		Emulator.press(Emulator.SELECT, Emulator.RIGHT, Emulator.SELECT, Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.intField("curState"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> GameDevice.menu == 1);

		endTimedGame(50);
		// H, from the second row of the grid
		Emulator.press(Emulator.DOWN, Emulator.SELECT, Emulator.LEFT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> GameDevice.menu == 1);
		// the table is read back from the record store, as at the next start
		GameDevice.setText(0, "");
		GameDevice.putInt(8, 0);
		new GameDevice();
		assertEquals("A", GameDevice.getText(0));
		assertEquals(100, GameDevice.getInt(8));
		assertEquals("H", GameDevice.getText(1));
		assertEquals(50, GameDevice.getInt(9));
	}

	@Test
	public void nameGridWrapsSkipsBlankCellsAndKeepsSixLettersOrTheDefault() {
		endTimedGame(30);
		// confirming an empty name fills in the default, and one letter is deleted from it
		Emulator.press(Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT);
		// up and left wrap to the blank last cells, which add nothing
		Emulator.press(Emulator.UP, Emulator.LEFT, Emulator.SELECT, Emulator.LEFT, Emulator.SELECT);
		// T, then no seventh letter
		Emulator.press(Emulator.UP, Emulator.SELECT, Emulator.SELECT, Emulator.LEFT_SOFT);
		assertEquals(0, Emulator.intField("curState"));
		assertEquals("SOTODT", GameDevice.getText(0));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> GameDevice.menu == 1);
	}

	@Test
	public void coinScoreThatDoesNotRankShowsTheCoinTableAtOnce() {
		for (int i = 0; i < 5; i++) {
			GameDevice.putInt(13 + i, 100 - i);
		}
		Emulator.saveBoard(2, 2);
		GameDevice.putInt(390, 5);
		GameDevice.putInt(391, 0);
		Emulator.play(2);
		Emulator.toEndScreen();
		assertEquals(0, Emulator.intField("curState"));
		assertEquals(-1, Emulator.intField("selectedRow"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> GameDevice.menu == 1);
	}

	@Test
	public void coinScoresFromTheMainMenuListTheCoinTable() {
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		Emulator.waitFor(() -> GameDevice.screen instanceof NameEntryCanvas);
		assertEquals(0, Emulator.intField("curState"));
		assertEquals(13, Emulator.intField("listStart"));
		assertEquals(5, Emulator.intField("valueStart"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(() -> GameDevice.menu == 1);
	}
}
