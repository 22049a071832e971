import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	@Before
	public void start() {
		Emulator.start();
	}

	private static int slotLevels() {
		int sum = 0;
		for (int[] slot : (int[][]) Emulator.field("slotState")) {
			sum += slot[0];
		}
		return sum;
	}

	/** A saved coin game with the coins and no supply, its row-4 chain broken at the cursor cell (4, 3). */
	private static void saveCoinBoard(int coins) {
		Emulator.saveBoard(2, 2);
		GameDevice.putInt(213 + 4 * 6 + 3, 0);
		GameDevice.putInt(389, 0);
		GameDevice.putInt(391, coins);
		GameDevice.putInt(392, 0);
	}

	/** A cell of the saved timed board: kind 0 straight, 1 corner, 2 tee, 3 cross, and its rotation. */
	private static void cell(int r, int c, int kind, int rotation) {
		GameDevice.putInt(48 + r * 6 + c, kind);
		GameDevice.putInt(158 + r * 6 + c, rotation);
	}

	private static int tier(int r, int c) {
		return ((int[][]) Emulator.field("cellKind"))[r][c] / 5;
	}

	@Test
	public void chainFlowsToItsExitLoweringTheGoalAndRaisingTheScore() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(378, 0);
		GameDevice.putInt(379, 1000);
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.intField("remainingGoal") < 5);
		assertTrue(Emulator.intField("score") >= 10 + 6);
		Emulator.quit();
	}

	@Test
	public void turnAfterARefillFindsTheChainItCompletes() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(379, 1000);
		// row 7 flows at once; row 4, broken at the cursor cell (4, 3), is row 5 after the refill
		for (int c = 0; c < 6; c++) {
			cell(7, c, 0, 1);
		}
		cell(4, 3, 0, 0);
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.intField("remainingGoal") < 5);
		Emulator.waitFor(() -> Emulator.intField("subState") == 0 && Emulator.intField("resolveStep") == -1);
		Emulator.press(Emulator.DOWN, Emulator.SELECT);
		assertTrue(Emulator.intField("resolveStep") >= 0);
		Emulator.quit();
	}

	@Test
	public void turningACellAgainDuringTheFlowUncoloursWhatItJoined() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(379, 1000);
		// the chain runs from (8, 0) along rows 8, 7 and 6 to the right edge; the tee at (5, 4)
		// opens up into column 4 and not yet down into the cross at (6, 4)
		for (int c = 0; c < 6; c++) {
			cell(4, c, 0, 0);
			cell(6, c, 0, 1);
			cell(7, c, 0, 1);
			cell(8, c, 0, 1);
		}
		cell(8, 5, 1, 0);
		cell(7, 5, 1, 1);
		cell(7, 0, 1, 3);
		cell(6, 0, 1, 2);
		cell(6, 4, 3, 0);
		cell(5, 4, 2, 0);
		Emulator.play(1);
		Emulator.press(Emulator.DOWN, Emulator.RIGHT);
		Emulator.waitFor(() -> Emulator.intField("resolveStep") == 11);
		// turned while the flow runs, the tee joins the cross and column 4 takes the flow's tier;
		// turned once more, it leaves column 4, which loses it again
		Emulator.press(Emulator.SELECT);
		assertEquals(3, tier(0, 4));
		Emulator.press(Emulator.SELECT);
		assertEquals(0, tier(0, 4));
		Emulator.quit();
	}

	@Test
	public void timeRunningOutEndsTheRound() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(378, 0);
		GameDevice.putInt(379, 5);
		GameDevice.putInt(158 + 4 * 6, 0);
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.inState(5));
		// select lets the overlay go; the score ranks nowhere, so the table shows
		Emulator.toEndScreen();
		assertEquals(0, GameDevice.getInt(2));
		Emulator.press(Emulator.RIGHT_SOFT);
	}

	@Test
	public void reachingTheGoalClearsTheRoundAndStartsTheNextLevel() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(379, 1000);
		GameDevice.putInt(382, 1);
		// two upgrades' worth of spare power points
		GameDevice.putInt(380, 10);
		for (int i = 0; i < 9; i++) {
			GameDevice.putInt(28 + i, 0);
		}
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.inState(4));
		// select lets the overlay go and, once the fireworks run, starts the next level
		Emulator.waitFor(() -> {
			Emulator.press(Emulator.SELECT);
			return Emulator.inState(1);
		});
		assertEquals(3, Emulator.intField("level"));
		assertEquals(120000 / GameUtil.frameMillis - 1, Emulator.intField("timeLeft"));
		assertEquals(9 + 3, Emulator.intField("remainingGoal"));
		assertEquals(2, slotLevels());
		assertEquals(0, Emulator.intField("powerPoints"));
		Emulator.quit();
	}

	@Test
	public void itemOnTheChainFiresWhenTheFlowEntersIt() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(379, 1000);
		// item 6 adds gauge time
		GameDevice.putInt(268 + 4 * 6 + 2, 6);
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.intField("timeLeft") > 1000);
		assertEquals(-1, ((int[][]) Emulator.field("cellItem"))[4][2]);
		Emulator.quit();
	}

	@Test
	public void coinPurchasesNeedEnoughCoins() {
		saveCoinBoard(3);
		for (int i = 0; i < 9; i++) {
			GameDevice.putInt(38 + i, 0);
		}
		Emulator.play(2);
		// clearing the board needs 4 coins
		Emulator.press('0');
		assertEquals(3, Emulator.intField("coins"));
		// a slot upgrade needs 3 and costs 2 when it lands
		Emulator.press('1');
		Emulator.waitFor(() -> Emulator.intField("coins") == 1);
		Emulator.press('1');
		Emulator.ticks(15);
		assertEquals(1, Emulator.intField("coins"));
		assertEquals(1, slotLevels());
		Emulator.quit();
	}

	@Test
	public void coinTurnMakingAChainCostsACoinAndKeyZeroClearsForThree() {
		saveCoinBoard(10);
		Emulator.play(2);
		assertEquals(10, Emulator.intField("coins"));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor(() -> Emulator.intField("movesMade") == 1);
		assertEquals(9, Emulator.intField("coins"));
		Emulator.waitFor(() -> Emulator.intField("subState") == 0 && Emulator.intField("resolveStep") == -1);
		Emulator.press('0');
		assertEquals(6, Emulator.intField("coins"));
		Emulator.waitFor(() -> Emulator.intField("subState") == 0);
		Emulator.quit();
	}

	@Test
	public void aClearFallingTakesNoMoreCoinsAndIsSavedDoneOnQuit() {
		saveCoinBoard(10);
		Emulator.play(2);
		Emulator.press('0', '0');
		assertEquals(7, Emulator.intField("coins"));
		Emulator.quit();
		assertEquals(-1, GameDevice.getInt(103));
	}

	@Test
	public void pauseStopsTheTimer() {
		Emulator.saveBoard(1, 2);
		GameDevice.putInt(379, 1000);
		GameDevice.putInt(158 + 4 * 6, 0);
		Emulator.play(1);
		Emulator.press(Emulator.RIGHT_SOFT);
		int time = Emulator.intField("timeLeft");
		Emulator.ticks(10);
		assertEquals(time, Emulator.intField("timeLeft"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.ticks(10);
		assertTrue(Emulator.intField("timeLeft") < time);
		Emulator.quit();
	}

	@Test
	public void timedGameWithALowGaugeStartsAgainAfterACoinGame() {
		Emulator.saveBoard(1, 2);
		// about 20 s left: the gauge bursts as the board is drawn
		GameDevice.putInt(379, 296);
		Emulator.startGame(1);
		Emulator.waitFor(() -> Emulator.inState(1));
		Emulator.quit();
		Emulator.saveBoard(2, 2);
		Emulator.startGame(2);
		Emulator.waitFor(() -> Emulator.inState(1));
		Emulator.quit();
		Emulator.startGame(1);
		Emulator.waitFor(() -> Emulator.inState(1));
		Emulator.quit();
	}
}
