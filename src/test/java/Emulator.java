import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's Headless, presses keys on
 * the GameDevice canvas and waits for ticks.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static GameDevice device;

	static void start() {
		if (device == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
			waitFor(() -> GameUtil.midlet != null && Display.getDisplay(GameUtil.midlet).getCurrent() instanceof GameDevice);
			device = (GameDevice) Display.getDisplay(GameUtil.midlet).getCurrent();
		}
		waitFor(() -> GameDevice.menu == 1);
	}

	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			device.keyPressed(keyCode);
			// the tick after the press has run through once a third starts
			ticks(3);
		}
	}

	static void ticks(int n) {
		int end = GameUtil.frameCounter + n;
		waitFor(() -> GameUtil.frameCounter >= end);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + GameDevice.screen + (GameDevice.screen instanceof PuzzleScreen ? " in state " + intField("screenState") : ""));
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A private field of the current screen (or, for a static field, of its class). */
	static int intField(String name) {
		return ((Number) field(name)).intValue();
	}

	static Object field(String name) {
		return field(GameDevice.screen, name);
	}

	static Object field(Object obj, String name) {
		try {
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** From the main menu: the game of the given mode (1 timed, 2 coin), waiting for its screen. */
	static void startGame(int mode) {
		press(mode == 1 ? new int[] { SELECT } : new int[] { DOWN, SELECT });
		waitFor(() -> GameDevice.screen instanceof PuzzleScreen);
	}

	/** From the main menu: a new game of the mode, up to its level message. */
	static void newGame(int mode) {
		GameDevice.putInt(mode == 1 ? 2 : 388, 0);
		startGame(mode);
		waitFor(() -> inState(6));
	}

	/**
	 * Saves a game of the mode (1 timed, 2 coin) on the level, to resume at once: row 4 is one
	 * straight chain from edge to edge, every other cell an upright straight, no items; goal 5.
	 */
	static void saveBoard(int mode, int level) {
		for (int i = 0; i < 54; i++) {
			GameDevice.putInt((mode == 1 ? 48 : 103) + i, 0);
			GameDevice.putInt((mode == 1 ? 158 : 213) + i, i / 6 == 4 ? 1 : 0);
			GameDevice.putInt((mode == 1 ? 268 : 323) + i, -1);
		}
		GameDevice.putInt(mode == 1 ? 2 : 388, level);
		GameDevice.putInt(mode == 1 ? 383 : 394, 1);
		GameDevice.putInt(mode == 1 ? 382 : 393, 5);
	}

	/** From the main menu: the saved game of the mode, played from its ready screen. */
	static void play(int mode) {
		startGame(mode);
		waitFor(() -> inState(1) && intField("subState") == 0);
		press(SELECT);
		waitFor(() -> !inState(1));
	}

	/** Once the round-ended overlay holds, select ends the game: the name entry or score table shows. */
	static void toEndScreen() {
		waitFor(() -> inState(5) && intField("transitionState") == 1);
		press(SELECT);
		waitFor(() -> GameDevice.screen instanceof NameEntryCanvas);
	}

	/** Quit from the in-game menu, back to the main menu. */
	static void quit() {
		press(LEFT_SOFT, DOWN, SELECT);
		waitFor(() -> GameDevice.menu == 1);
	}

	static boolean inState(int state) {
		return GameDevice.screen instanceof PuzzleScreen && intField("screenState") == state;
	}
}
