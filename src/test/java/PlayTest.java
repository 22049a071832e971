import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	@Before
	public void start() {
		Emulator.start();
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
		Emulator.play(1);
		Emulator.waitFor(() -> Emulator.inState(4));
		// select lets the overlay go and, once the fireworks run, starts the next level
		Emulator.waitFor(() -> {
			Emulator.press(Emulator.SELECT);
			return Emulator.inState(1);
		});
		assertEquals(3, Emulator.intField("level"));
		assertEquals(120000 / GameUtil.pixelGap - 1, Emulator.intField("timeLeft"));
		assertEquals(9 + 3, Emulator.intField("remainingGoal"));
		Emulator.quit();
	}

	@Test
	public void coinTurnMakingAChainCostsACoinAndKeyZeroClearsForThree() {
		Emulator.saveBoard(2, 2);
		GameDevice.putInt(213 + 4 * 6 + 3, 0);
		GameDevice.putInt(389, 0);
		GameDevice.putInt(391, 10);
		GameDevice.putInt(392, 0);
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
}
